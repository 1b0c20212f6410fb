// Stand-in for the app's server: answers the app's *.ashx endpoints (XML) and the guide page
// under https://localhost:PORT/MIS/subsystem, from stubs/server/data.xml and from what the app
// sends. Arrival alerts, feedback and push records live in memory. For tests and the start example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final File DATA = new File("stubs/server/data.xml");
    static final File KEY_STORE = new File("stubs/server/localhost.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String BASE = "/mis/subsystem";

    private final StubData data;
    private final HttpsServer server;
    private final ExecutorService pool;
    /** Arrival alerts; an alert whose stop its run's truck has reached carries a push record. */
    private final List<Alert> alerts = new ArrayList<>();
    /** Feedback sent through AppInsertReply, newest last. */
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private long pushCount;

    private static final class Alert {
        String device, run, stop;
        long seq;                      // 0 until the truck reaches the stop
        String sendTime, comment, msg; // the push record
    }

    private static final class Answer {
        final int code; final String type, body;
        Answer(int code, String type, String body) { this.code = code; this.type = type; this.body = body; }
    }

    private StubServer(StubData data, HttpsServer server, ExecutorService pool) {
        this.data = data; this.server = server; this.pool = pool;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static StubServer start() {
        try {
            StubData data = StubData.load(DATA);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            StubServer stub = new StubServer(data, server, pool);
            server.createContext("/", stub::handle);
            server.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String websiteName() { return "https://localhost:" + port() + "/MIS/subsystem"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Puts a truck (by plate) at a stop of its run; null or "" takes it off the road. */
    public synchronized void moveTruck(String carNo, String stopId) {
        data.moveTruck(carNo, stopId);
        recordPushes();
    }

    public static void main(String[] args) {
        System.out.println(start().websiteName());
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        // The JDK's own TLS, whatever provider the test runtime may have put first.
        SSLContext ctx = Security.getProvider("SunJSSE") != null
                ? SSLContext.getInstance("TLS", "SunJSSE") : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Map<String, String> q = params(ex);
            synchronized (this) {
                recordPushes();
                a = route(ex.getRequestURI().getPath().toLowerCase(Locale.ROOT), ex.getRequestMethod(), q);
            }
        } catch (IllegalArgumentException e) { // malformed %-escape or number
            a = new Answer(400, "text/plain; charset=utf-8", "Bad Request: " + e.getMessage());
        } catch (Exception e) {
            a = new Answer(500, "text/plain; charset=utf-8", "Server Error: " + e);
        }
        byte[] body = a.body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static final List<String> GETS = Arrays.asList("appcustomer", "approute", "scheduletime", "apprangestop",
            "apppoisearch", "apprunline", "appcarlocation", "appstopdetailinfo", "appstoparrivaltime", "appbulletin",
            "appsendmsg", "apppushrecord");
    private static final List<String> POSTS = Arrays.asList("apparrivalalertadd", "apparrivalalertdelete", "appinsertreply");

    private Answer route(String path, String method, Map<String, String> q) {
        if (path.equals(BASE + "/app/usedoc_android.htm"))
            return method.equals("GET") ? new Answer(200, "text/html; charset=utf-8", guide()) : notAllowed("GET");
        String prefix = BASE + "/xml/", name = path.startsWith(prefix) && path.endsWith(".ashx")
                ? path.substring(prefix.length(), path.length() - ".ashx".length()) : "";
        if (GETS.contains(name) && !method.equals("GET")) return notAllowed("GET");
        if (POSTS.contains(name) && !method.equals("POST")) return notAllowed("POST");
        switch (name) {
            case "appcustomer": return xml(customers());
            case "approute": return xml(routes(q));
            case "scheduletime": return xml(schedule(q));
            case "apprangestop": return xml(rangeStops(q));
            case "apppoisearch": return xml(poiSearch(q));
            case "apprunline": return xml(runLine(q));
            case "appcarlocation": return xml(carLocation(q));
            case "appstopdetailinfo": return xml(stopDetail(q));
            case "appstoparrivaltime": return xml(arrivalTime(q));
            case "appbulletin": return xml(bulletin(q));
            case "appsendmsg": return xml(sentFeedback(q));
            case "apppushrecord": return xml(pushRecords(q));
            case "apparrivalalertadd": return alertAdd(q);
            case "apparrivalalertdelete": return alertDelete(q);
            case "appinsertreply": return insertReply(q);
            default: return new Answer(404, "text/plain; charset=utf-8", "Not Found");
        }
    }

    private static Answer notAllowed(String method) {
        return new Answer(405, "text/plain; charset=utf-8", "Method Not Allowed: use " + method);
    }

    private static Answer xml(Xml x) { return new Answer(200, "text/xml; charset=utf-8", x.done()); }

    /** Query parameters, plus those of a form-encoded body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), q);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) decode(body.toString("UTF-8"), q);
        return q;
    }

    private static void decode(String raw, Map<String, String> q) throws UnsupportedEncodingException {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8").trim());
        }
    }

    private static String get(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    // ---- endpoints ----

    private Xml customers() {
        Xml x = new Xml();
        for (StubData.Area a : data.areas.values())
            x.el("Customer", "id", a.id, "name", a.name, "title", a.title, "lon", a.lon, "lat", a.lat, "customer_type", a.type);
        return x;
    }

    /** The area's runs, those of one trash day together. */
    private Xml routes(Map<String, String> q) {
        Xml x = new Xml();
        StubData.Area a = data.areas.get(get(q, "customer_id"));
        if (a == null) return x;
        List<StubData.Run> ordered = new ArrayList<>();
        for (StubData.Run r : a.runs)
            if (!ordered.contains(r)) for (StubData.Run s : a.runs) if (s.trashDay.equals(r.trashDay)) ordered.add(s);
        for (StubData.Run r : ordered) {
            String[] st = data.runState(r);
            String push = "", cars = "";
            for (StubData.At at : r.ats) if ("True".equals(at.push)) push = "True";
            for (StubData.Truck t : data.onRoad(r)) cars += (cars.isEmpty() ? "" : ",") + t.no;
            x.el("Item", "route_no", r.no, "route_branch", r.branch, "name", r.name, "count", String.valueOf(r.ats.size()),
                    "recycle_day", r.recycleDay, "trash_day", r.trashDay, "car_status", st[1], "status_id", st[0],
                    "customer_name", a.name, "group_id", a.id, "run_id", r.id, "push", push, "car_no", cars);
        }
        return x;
    }

    private Xml schedule(Map<String, String> q) {
        Xml x = new Xml();
        StubData.Run r = data.runs.get(get(q, "run_id"));
        if (r == null) return x;
        for (int i = 0; i < r.ats.size(); i++) {
            StubData.At at = r.ats.get(i);
            String[] st = data.stopState(r, i);
            x.el("ScheduleTime", "stop_id", at.stop.id, "name", at.stop.name, "lon", at.stop.lon, "lat", at.stop.lat,
                    "stime", at.time, "estimate", st[1], "status_id", st[0],
                    "stay_range", at.stay > 0 ? "停留" + at.stay + "分" : "", "push", at.push, "car_no", data.trucksAt(r, at.stop));
        }
        return x;
    }

    /** The area's runs, or every run when the area is unknown. */
    private List<StubData.Run> runsOf(String customerId) {
        StubData.Area a = data.areas.get(customerId);
        return a != null ? a.runs : new ArrayList<>(data.runs.values());
    }

    /** Stops (a stop on several runs once, with parallel lists) and trucks within range metres. */
    private Xml rangeStops(Map<String, String> q) {
        Xml x = new Xml();
        double lon = Double.parseDouble(get(q, "lon")), lat = Double.parseDouble(get(q, "lat"));
        double range = get(q, "range").isEmpty() ? 200 : Double.parseDouble(get(q, "range"));
        List<StubData.Run> runs = runsOf(get(q, "customer_id"));
        Map<StubData.Stop, List<StubData.Run>> found = new LinkedHashMap<>();
        for (StubData.Run r : runs)
            for (StubData.At at : r.ats)
                if (near(at.stop.lon, at.stop.lat, lon, lat, range)) {
                    if (!found.containsKey(at.stop)) found.put(at.stop, new ArrayList<>());
                    found.get(at.stop).add(r);
                }
        for (Map.Entry<StubData.Stop, List<StubData.Run>> e : found.entrySet()) {
            StubData.Stop s = e.getKey();
            List<String> ids = new ArrayList<>(), names = new ArrayList<>(), times = new ArrayList<>(),
                    runIds = new ArrayList<>(), days = new ArrayList<>(), pushes = new ArrayList<>();
            for (StubData.Run r : e.getValue()) {
                int i = StubData.index(r, s.id);
                ids.add(s.id); names.add(s.name); runIds.add(r.id); days.add(r.recycleDay);
                pushes.add(r.ats.get(i).push);
                times.add(r.name + "," + data.stopState(r, i)[1]);
            }
            x.el("Stop", "stop_id", String.join(",", ids), "name", String.join(",", names), "lon", s.lon, "lat", s.lat,
                    "time1", String.join(";", times), "run_id", String.join(",", runIds),
                    "recycle_day", String.join(",", days), "push", String.join(",", pushes));
        }
        for (StubData.Run r : runs)
            for (StubData.Truck t : data.onRoad(r))
                if (near(t.at.lon, t.at.lat, lon, lat, range)) car(x, t, true);
        return x;
    }

    private static boolean near(String lon, String lat, double lon0, double lat0, double range) {
        return StubData.metres(lon0, lat0, Double.parseDouble(lon), Double.parseDouble(lat)) <= range;
    }

    private void car(Xml x, StubData.Truck t, boolean withRun) {
        if (withRun)
            x.el("Car", "car_no", t.no, "name", t.run.name, "car_status", StubData.carStatus(t), "lon", t.at.lon,
                    "lat", t.at.lat, "direction", t.heading, "run_id", t.run.id, "type", t.type);
        else
            x.el("Car", "car_no", t.no, "name", t.run.name, "car_status", StubData.carStatus(t), "lon", t.at.lon,
                    "lat", t.at.lat, "direction", t.heading, "type", t.type);
    }

    /** Places of the data file and stops whose name contains the text, each name once. */
    private Xml poiSearch(Map<String, String> q) {
        Xml x = new Xml();
        String text = get(q, "name");
        if (text.isEmpty()) return x;
        List<String> seen = new ArrayList<>();
        for (Map<String, String> p : data.places)
            if (p.get("name").contains(text) && !seen.contains(p.get("name"))) {
                seen.add(p.get("name"));
                x.el("POI", "name", p.get("name"), "lon", p.get("lon"), "lat", p.get("lat"));
            }
        for (StubData.Run r : runsOf(get(q, "customer_id")))
            for (StubData.At at : r.ats)
                if (at.stop.name.contains(text) && !seen.contains(at.stop.name)) {
                    seen.add(at.stop.name);
                    x.el("POI", "name", at.stop.name, "lon", at.stop.lon, "lat", at.stop.lat);
                }
        return x;
    }

    /** The run's line (attr "1" ends a segment), then its stops ("y" = not yet passed). */
    private Xml runLine(Map<String, String> q) {
        Xml x = new Xml();
        StubData.Run r = data.runs.get(get(q, "run"));
        if (r == null) return x;
        for (List<String[]> seg : r.line)
            for (int i = 0; i < seg.size(); i++)
                x.el("RunData", "attr", i == seg.size() - 1 ? "1" : "0", "lon", seg.get(i)[0], "lat", seg.get(i)[1]);
        for (int i = 0; i < r.ats.size(); i++) {
            StubData.Stop s = r.ats.get(i).stop;
            x.el("StopData", "lon", s.lon, "lat", s.lat, "name", s.name, "stop_id", s.id,
                    "color", "245".equals(data.stopState(r, i)[0]) ? "n" : "y");
        }
        return x;
    }

    private Xml carLocation(Map<String, String> q) {
        Xml x = new Xml();
        StubData.Run r = data.runs.get(get(q, "run"));
        if (r == null) return x;
        int lead = data.lead(r);
        String time;
        if (lead < 0) {
            StubData.At first = r.ats.get(0);
            time = "未發車,首站 " + first.stop.name + " 預定" + first.time;
        } else {
            time = data.runState(r)[1] + ",目前 " + r.ats.get(lead).stop.name;
            if (lead + 1 < r.ats.size())
                time += ",下一站 " + r.ats.get(lead + 1).stop.name + " " + data.stopState(r, lead + 1)[1];
        }
        x.el("Info", "run", r.name, "time", time);
        for (StubData.Truck t : data.onRoad(r)) car(x, t, false);
        return x;
    }

    /** Each run at the stop with its label there, then those runs' trucks. */
    private Xml stopDetail(Map<String, String> q) {
        Xml x = new Xml();
        String stopId = get(q, "stop");
        List<StubData.Run> runs = new ArrayList<>();
        for (StubData.Run r : data.runs.values()) {
            int i = StubData.index(r, stopId);
            if (i < 0) continue;
            runs.add(r);
            x.el("Info", "run", r.name, "time", data.stopState(r, i)[1] + ",預定 " + r.ats.get(i).time);
        }
        for (StubData.Run r : runs) for (StubData.Truck t : data.onRoad(r)) car(x, t, false);
        return x;
    }

    /** stop=-1: the run as a whole (Run); else the run at that stop (Stop). */
    private Xml arrivalTime(Map<String, String> q) {
        Xml x = new Xml();
        StubData.Run r = data.runs.get(get(q, "run"));
        if (r == null) return x;
        String stopId = get(q, "stop");
        if (stopId.equals("-1")) {
            String[] st = data.runState(r);
            int lead = data.lead(r);
            x.el("Run", "run_id", r.id, "stop_id", lead < 0 ? "" : r.ats.get(lead).stop.id, "label", st[1],
                    "status", st[0], "run_name", r.name, "run_recycle", r.recycleDay);
            return x;
        }
        int i = StubData.index(r, stopId);
        if (i < 0) return x;
        StubData.At at = r.ats.get(i);
        String[] st = data.stopState(r, i);
        x.el("Stop", "run_id", r.id, "stop_id", at.stop.id, "status", st[0], "label", st[1], "lon", at.stop.lon,
                "lat", at.stop.lat, "scheduletime", at.time, "run_name", r.name, "run_recycle", r.recycleDay);
        return x;
    }

    /** device, run, stop (a stop of the run, or -1 for the whole run). */
    private Answer alertAdd(Map<String, String> q) {
        String device = get(q, "device"), run = get(q, "run"), stop = get(q, "stop");
        StubData.Run r = data.runs.get(run);
        if (r == null || !(stop.equals("-1") || StubData.index(r, stop) >= 0))
            return new Answer(400, "text/plain; charset=utf-8", "Bad Request: no stop " + stop + " on run " + run);
        if (find(device, run, stop) == null) {
            Alert a = new Alert();
            a.device = device; a.run = run; a.stop = stop;
            alerts.add(a);
            recordPushes();
        }
        return xml(new Xml().el("Result", "status", "OK", "alerts", String.valueOf(count(device))));
    }

    /** device with stop=all clears all its alerts; else the alert for run and stop. */
    private Answer alertDelete(Map<String, String> q) {
        String device = get(q, "device"), stop = get(q, "stop");
        int before = count(device);
        if (stop.equals("all")) {
            for (int i = alerts.size() - 1; i >= 0; i--) if (alerts.get(i).device.equals(device)) alerts.remove(i);
        } else {
            alerts.remove(find(device, get(q, "run"), stop));
        }
        return xml(new Xml().el("Result", "status", "OK", "deleted", String.valueOf(before - count(device)),
                "alerts", String.valueOf(count(device))));
    }

    private Alert find(String device, String run, String stop) {
        for (Alert a : alerts) if (a.device.equals(device) && a.run.equals(run) && a.stop.equals(stop)) return a;
        return null;
    }

    private int count(String device) {
        int n = 0;
        for (Alert a : alerts) if (a.device.equals(device)) n++;
        return n;
    }

    /** Gives a push record to every alert whose stop its run's truck has now reached. */
    private void recordPushes() {
        for (Alert a : alerts) {
            StubData.Run r = data.runs.get(a.run);
            int i = StubData.index(r, a.stop);
            if (a.seq != 0 || i < 0 || data.lead(r) < i) continue;
            StubData.Truck truck = null;
            for (StubData.Truck t : data.onRoad(r)) if (truck == null || StubData.pos(t) > StubData.pos(truck)) truck = t;
            String stopName = r.ats.get(i).stop.name, verb = StubData.pos(truck) == i ? "到達" : "經過";
            a.seq = ++pushCount;
            a.sendTime = now("yyyy/MM/dd HH:mm:ss");
            a.comment = r.name + " 清運車已" + verb + " " + stopName;
            a.msg = "車號 " + truck.no + " 於 " + now("HH:mm") + " 已" + verb + " " + stopName + "（預定 " + r.ats.get(i).time + "）。";
        }
    }

    private static String now(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

    /** The device's push records, newest first. */
    private Xml pushRecords(Map<String, String> q) {
        String device = get(q, "device");
        List<Alert> list = new ArrayList<>();
        for (Alert a : alerts) if (a.seq != 0 && a.device.equals(device)) list.add(a);
        list.sort((a, b) -> Long.compare(b.seq, a.seq));
        Xml x = new Xml();
        for (Alert a : list) x.el("Push", "send_time", a.sendTime, "comment", a.comment, "msg", a.msg, "isnew", "1");
        return x;
    }

    /** News of an area, newest first; customer_id 0 gives the system notices. */
    private Xml bulletin(Map<String, String> q) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> n : data.news) if (n.get("customer").equals(get(q, "customer_id"))) list.add(n);
        list.sort((a, b) -> b.get("start_time").compareTo(a.get("start_time")));
        Xml x = new Xml();
        for (Map<String, String> n : list)
            x.el("Msg", "start_time", n.get("start_time"), "title", n.get("title"), "sub_title", n.get("sub_title"),
                    "isnew", n.get("isnew"), "idx", n.get("idx"));
        return x;
    }

    /** Feedback the device sent (from the data file and sent since start) with answers, newest first. */
    private Xml sentFeedback(Map<String, String> q) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : data.replies) if (m.get("device").equals(get(q, "device"))) list.add(m);
        for (Map<String, String> m : feedback) if (m.get("device").equals(get(q, "device"))) list.add(m);
        Collections.reverse(list);
        list.sort((a, b) -> b.get("send_time").compareTo(a.get("send_time")));
        Xml x = new Xml();
        for (Map<String, String> m : list)
            x.el("Msg", "send_time", m.get("send_time"), "comment", m.get("comment"), "msg", m.get("msg"), "isnew", m.get("isnew"));
        return x;
    }

    /** Stores feedback (device, comment, run_id, customer_id); answered with the area's reply. */
    private Answer insertReply(Map<String, String> q) {
        String comment = get(q, "comment");
        if (comment.isEmpty()) return new Answer(400, "text/plain; charset=utf-8", "Bad Request: empty comment");
        StubData.Area a = data.areas.get(get(q, "customer_id"));
        StubData.Run r = data.runs.get(get(q, "run_id"));
        Map<String, String> m = new HashMap<>();
        m.put("device", get(q, "device"));
        m.put("send_time", now("yyyy/MM/dd HH:mm:ss"));
        m.put("comment", comment);
        m.put("msg", (r != null ? "路線：" + r.name + "。" : "") + (a != null ? a.reply : ""));
        m.put("isnew", "1");
        feedback.add(m);
        return xml(new Xml().el("Result", "status", "OK", "send_time", m.get("send_time")));
    }

    private String guide() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>使用說明</title></head><body>\n"
                + "<h1>使用說明</h1>\n<ol>\n<li>清運路線：先設定區域，點選路線可看各清運點的預定時間與預估到達。</li>\n"
                + "<li>清運點地圖：顯示目前位置附近的清運點與清運車，可拖曳位置或輸入地點搜尋。</li>\n"
                + "<li>我的最愛：加入路線或清運點，可設定到站提醒，清運車到達時會推播通知。</li>\n"
                + "<li>意見回覆：送出意見後可在回覆紀錄查看處理結果。</li>\n</ol>\n<h2>服務區域</h2>\n<ul>\n");
        for (StubData.Area a : data.areas.values()) {
            sb.append("<li>").append(Xml.esc(a.name)).append("：");
            for (int i = 0; i < a.runs.size(); i++)
                sb.append(i > 0 ? "、" : "").append(Xml.esc(a.runs.get(i).name)).append("（清運日 ")
                        .append(Xml.esc(a.runs.get(i).trashDay)).append("）");
            sb.append("</li>\n");
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    /** An XML answer: declaration, one root, empty elements with escaped attributes. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NewDataSet>\n");

        Xml el(String name, String... attrs) {
            sb.append("  <").append(name);
            for (int i = 0; i < attrs.length; i += 2)
                sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            sb.append("/>\n");
            return this;
        }

        String done() { return sb + "</NewDataSet>\n"; }

        static String esc(String s) {
            if (s == null) return "";
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        }
    }
}
