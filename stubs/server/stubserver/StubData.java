// Stand-in for the app's server: the data file behind StubServer (areas, runs, stops, trucks,
// news, earlier feedback) and the arrival states that follow from where the trucks stand.
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

final class StubData {

    static final class Stop { String id, name, lon, lat; }
    /** One stop of a run, in order. */
    static final class At { Stop stop; String time, push; int stay; }
    static final class Run {
        String id, no, branch, name, trashDay, recycleDay;
        Area area;
        final List<At> ats = new ArrayList<>();
        final List<List<String[]>> line = new ArrayList<>();
    }
    static final class Area {
        String id, name, title, type, lon, lat, reply;
        final List<Run> runs = new ArrayList<>();
    }
    static final class Truck { String no, type, heading; Run run; Stop at; }

    final Map<String, Stop> stops = new LinkedHashMap<>();
    final Map<String, Area> areas = new LinkedHashMap<>();
    final Map<String, Run> runs = new LinkedHashMap<>();
    final Map<String, Truck> trucks = new LinkedHashMap<>();
    final List<Map<String, String>> places = new ArrayList<>();
    final List<Map<String, String>> news = new ArrayList<>();
    final List<Map<String, String>> replies = new ArrayList<>();

    static StubData load(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        StubData d = new StubData();
        for (Element e : children(root, "stop")) {
            Stop s = new Stop();
            s.id = e.getAttribute("id"); s.name = e.getAttribute("name");
            s.lon = e.getAttribute("lon"); s.lat = e.getAttribute("lat");
            d.stops.put(s.id, s);
        }
        for (Element e : children(root, "area")) {
            Area a = new Area();
            a.id = e.getAttribute("id"); a.name = e.getAttribute("name"); a.title = e.getAttribute("title");
            a.type = e.getAttribute("type"); a.lon = e.getAttribute("lon"); a.lat = e.getAttribute("lat");
            a.reply = e.getAttribute("reply");
            d.areas.put(a.id, a);
            for (Element re : children(e, "run")) {
                Run r = new Run();
                r.id = re.getAttribute("id"); r.no = re.getAttribute("no"); r.branch = re.getAttribute("branch");
                r.name = re.getAttribute("name"); r.trashDay = re.getAttribute("trash_day");
                r.recycleDay = re.getAttribute("recycle_day"); r.area = a;
                for (Element ae : children(re, "at")) {
                    At at = new At();
                    at.stop = d.stop(ae.getAttribute("stop"));
                    at.time = ae.getAttribute("time"); at.push = ae.getAttribute("push");
                    at.stay = ae.getAttribute("stay").isEmpty() ? 0 : Integer.parseInt(ae.getAttribute("stay"));
                    r.ats.add(at);
                }
                for (Element le : children(re, "line")) {
                    List<String[]> seg = new ArrayList<>();
                    for (String p : le.getTextContent().trim().split("\\s+")) seg.add(p.split(","));
                    r.line.add(seg);
                }
                a.runs.add(r);
                d.runs.put(r.id, r);
            }
        }
        for (Element e : children(root, "truck")) {
            Truck t = new Truck();
            t.no = e.getAttribute("no"); t.type = e.getAttribute("type"); t.heading = e.getAttribute("heading");
            t.run = d.runs.get(e.getAttribute("run"));
            if (t.run == null) throw new IllegalArgumentException("truck " + t.no + ": unknown run");
            d.trucks.put(t.no, t);
            d.moveTruck(t.no, e.getAttribute("at"));
        }
        for (Element e : children(root, "place")) d.places.add(attributes(e));
        for (Element e : children(root, "news")) d.news.add(attributes(e));
        for (Element e : children(root, "reply")) d.replies.add(attributes(e));
        return d;
    }

    private Stop stop(String id) {
        Stop s = stops.get(id);
        if (s == null) throw new IllegalArgumentException("unknown stop " + id);
        return s;
    }

    /** Puts a truck at a stop of its run; null or "" takes it off the road. */
    void moveTruck(String carNo, String stopId) {
        Truck t = trucks.get(carNo);
        if (t == null) throw new IllegalArgumentException("unknown truck " + carNo);
        if (stopId == null || stopId.isEmpty()) { t.at = null; return; }
        if (index(t.run, stopId) < 0) throw new IllegalArgumentException(stopId + " is not on run " + t.run.id);
        t.at = stops.get(stopId);
    }

    static int index(Run r, String stopId) {
        for (int i = 0; i < r.ats.size(); i++) if (r.ats.get(i).stop.id.equals(stopId)) return i;
        return -1;
    }

    /** Index of the stop the truck stands at, -1 when it is off the road. */
    static int pos(Truck t) { return t.at == null ? -1 : index(t.run, t.at.id); }

    List<Truck> onRoad(Run r) {
        List<Truck> list = new ArrayList<>();
        for (Truck t : trucks.values()) if (t.run == r && t.at != null) list.add(t);
        return list;
    }

    /** Plates of the run's trucks standing at the stop, comma separated. */
    String trucksAt(Run r, Stop s) {
        StringBuilder sb = new StringBuilder();
        for (Truck t : onRoad(r)) if (t.at == s) sb.append(sb.length() > 0 ? "," : "").append(t.no);
        return sb.toString();
    }

    /** Index of the run's truck furthest along, -1 when none is on the road. */
    int lead(Run r) {
        int lead = -1;
        for (Truck t : onRoad(r)) lead = Math.max(lead, pos(t));
        return lead;
    }

    /**
     * {status_id, label} of the run's stop i: "0" 未發車 with no truck on the road; "245" 已清運
     * once every truck is past it; "23" 到站中 where a truck stands and 即將到站 up to 3 minutes
     * away; else "2" with the minutes from the nearest truck before it, from the scheduled gaps.
     */
    String[] stopState(Run r, int i) {
        List<Truck> road = onRoad(r);
        if (road.isEmpty()) return new String[] {"0", "未發車"};
        int from = -1;
        for (Truck t : road) if (pos(t) <= i) from = Math.max(from, pos(t));
        if (from < 0) return new String[] {"245", "已清運"};
        if (from == i) return new String[] {"23", "到站中"};
        int m = minutes(r, from, i);
        return m <= 3 ? new String[] {"23", "即將到站"} : new String[] {"2", "約" + m + "分"};
    }

    /** {status_id, label} of a whole run: "0" 未發車, "245" 已達終點 (lead truck at the last stop), "2" 清運中. */
    String[] runState(Run r) {
        int lead = lead(r);
        if (lead < 0) return new String[] {"0", "未發車"};
        if (lead == r.ats.size() - 1) return new String[] {"245", "已達終點"};
        return new String[] {"2", "清運中"};
    }

    static String carStatus(Truck t) {
        if (pos(t) == t.run.ats.size() - 1) return "已達終點";
        return "0".equals(t.type) ? "清運中" : "回收中";
    }

    /** Scheduled minutes from stop a to stop b; two per stop when a time is missing. */
    static int minutes(Run r, int a, int b) {
        int ta = clock(r.ats.get(a).time), tb = clock(r.ats.get(b).time);
        int m = ta < 0 || tb < 0 ? 2 * (b - a) : tb - ta;
        return Math.max(m, 1);
    }

    private static int clock(String hhmm) {
        String[] p = hhmm.split(":");
        try {
            return p.length == 2 ? Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(name)) list.add((Element) nl.item(i));
        return list;
    }

    private static Map<String, String> attributes(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        NamedNodeMap nm = e.getAttributes();
        for (int i = 0; i < nm.getLength(); i++) m.put(nm.item(i).getNodeName(), nm.item(i).getNodeValue());
        return m;
    }
}
