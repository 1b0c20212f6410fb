/*
 * Tests StopTimeSearch (a route's stop schedule), StopRoute (one stop on a map) and CarRoute (a
 * truck's route on a map). open() sets the state RouteMain would leave and builds StopTimeSearch
 * with the extras a route tap sends. It keeps the controller in schedule, so row lookups and
 * lifecycle calls reach that activity. The map screens are checked through the MapFragment's
 * GoogleMap: polylines, markers, snippets and the camera target. Two tests hold the server's
 * monitor so that a tap lands while a timed refresh is still waiting for its answer.
 */
package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StopScreensTest extends AppTestSupport {

    /**
     * Set by the latest open(), so row() and the pause/resume calls need open() to run first.
     */
    private ActivityController<StopTimeSearch> schedule;

    /** The area as chosen in RouteMain, then StopTimeSearch with the extras RouteMain puts for a tapped route. */
    private StopTimeSearch open(String area, String type, String run, String name, String recycle,
                                String push, String carNo, String stopName) {
        // Only "15" selects the east record. Any other value, here "25", gets the recycling
        // record.
        String cust = area.equals("15") ? "15,新竹市東區,東區垃圾清運,121.012852,24.827914"
                : "25,竹北市資源回收,資源回收車,121.0100,24.8392";
        prefs().edit().putString("MyCustomerID", cust).putString("MyDevice", "test-device")
                .putString("checkprivacy", "1").commit();
        app.cid = area;
        app.customer_type = type;
        app.deviceID = "test-device";
        // The screen receives "回收日:" plus the days, yet the header row shows only the days. For
        // example, "週二四六" arrives as "回收日:週二四六" and row 0 reads "週二四六".
        Intent i = new Intent(app, StopTimeSearch.class).putExtra("runId", run).putExtra("routeName", name)
                .putExtra("recycle", "回收日:" + recycle).putExtra("status_id", "2").putExtra("push", push)
                .putExtra("car_no", carNo);
        // stopName is added only when a test wants a stop highlighted.
        if (stopName != null) i.putExtra("stopName", stopName);
        schedule = Robolectric.buildActivity(StopTimeSearch.class, i).setup();
        ListView list = schedule.get().findViewById(R.id.listda);
        // Waits for more than one row, because row 0 is the header and at least one stop row must
        // have loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return schedule.get();
    }

    private View row(int p) {
        ListView list = schedule.get().findViewById(R.id.listda);
        return list.getAdapter().getView(p, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the first polyline before returning, which shows the map's route data has been
     * drawn.
     */
    private static GoogleMap map(Activity a) {
        GoogleMap map = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        waitFor(() -> !map.getPolylines().isEmpty());
        return map;
    }

    /**
     * The failure message lists every marker title present.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title + " in " + map.getMarkers());
    }

    private static List<String> titles(GoogleMap map) {
        List<String> t = new ArrayList<>();
        for (Marker m : map.getMarkers()) t.add(m.getTitle());
        return t;
    }

    /** Waits until an app thread is inside the named method (stuck there while the test holds the server). */
    private static void waitForCallIn(String method) {
        // Matches any frame on any thread whose text contains the name, so the name has to be
        // specific enough to appear only in the awaited call.
        waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains(method)));
    }

    /**
     * The info window's ItemStopName is checked against the detail text (the snippet), not against
     * the stop name.
     */
    private static void tapShowsDetail(GoogleMap map, String stop, String detail) {
        Marker m = marker(map, stop);
        map.clickMarker(m);
        waitFor(() -> detail.equals(m.getSnippet()) && m.isInfoWindowShown());
        assertEquals(detail, text(map.getInfoWindowView(), R.id.ItemStopName));
    }

    /**
     * Six rows: the header and five stops. The chosen stop (row 3) is orange with its time and
     * stay, "19:10(停留5分)", and its estimate. Row 4 holds truck KEA-1021, shown by plate in light
     * green as "到站中".
     */
    @Test
    public void scheduleListsTheRunsStopsAndHighlightsTheChosenStop() {
        StopTimeSearch s = open("15", "0", "101", "東區一線", "週二四六", "True", "KEA-1021,KEB-2051", "區公所前");
        assertEquals(6, ((ListView) s.findViewById(R.id.listda)).getAdapter().getCount());
        assertEquals("週二四六", text(row(0), R.id.addexam_list_item_text));
        View chosen = row(3);
        assertEquals("區公所前", text(chosen, R.id.ItemStopName));
        assertEquals("19:10(停留5分)", text(chosen, R.id.ItemStopTime));
        assertEquals("約5分", text(chosen, R.id.Itemestimatestop));
        assertEquals(s.getColor(R.color.orange), ((ColorDrawable) chosen.getBackground()).getColor());
        View truck = row(4);
        assertEquals("民權路口", text(truck, R.id.ItemStopName));
        assertEquals("到站中", text(truck, R.id.Itemestimatestop));
        assertEquals("KEA-1021", text(truck, R.id.ItemCarOnStop));
        assertEquals(View.VISIBLE, truck.findViewById(R.id.ItemCarOnStop).getVisibility());
        assertEquals(s.getColor(R.color.lightgreen), ((ColorDrawable) truck.getBackground()).getColor());
        // For this east-area route the truck search icon stays hidden. The truck icon test shows
        // it visible for a type "1" route.
        assertEquals(View.GONE, s.findViewById(R.id.ItemSerchCar).getVisibility());
    }

    /**
     * The plus icon on row 5 (東門市場, S1505), answered with an alert, saves "run/stop/stop
     * id/days/1" in MyFavoriteStop2. With KEA-1021 at S1505, a resume shows the push record. The
     * route icon then saves "run/route/days" in MyFavoriteRoute2.
     */
    @Test
    public void plusSavesTheStopWithAlertAndRouteIconSavesTheRoute() {
        StopTimeSearch s = open("15", "0", "101", "東區一線", "週二四六", "True", "KEA-1021,KEB-2051", null);
        row(5).findViewById(R.id.ItemAdd).performClick();
        dialog("加入我的最愛 是否需要到站提醒?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save is asynchronous, so the test waits for the stored value.
        waitFor(() -> prefs().getString("MyFavoriteStop2", "").equals("101/東門市場/S1505/週二四六/1"));
        server.moveTruck("KEA-1021", "S1505");
        schedule.pause().resume();
        String pushes = shadowOf(dialog("推播紀錄")).getMessage().toString();
        assertTrue(pushes, pushes.contains("東區一線 清運車已到達 東門市場"));
        s.findViewById(R.id.ItemAddRoute).performClick();
        dialog("確定加入我的最愛?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs().getString("MyFavoriteRoute2", "").equals("101/東區一線/週二四六"));
    }

    /**
     * Row 3 opens StopRoute while a refresh is held mid-request. The map has two polylines, the
     * stop markers and only this run's trucks. Tapping a stop shows its estimate and centres on
     * it, and ItemCarCenter moves the camera again.
     */
    @Test
    public void scheduleRowOpensStopMapWithLineStopsAndTheRunsTrucks() {
        StopTimeSearch s = open("15", "0", "101", "東區一線", "週二四六", "True", "KEA-1021,KEB-2051", null);
        Intent next;
        synchronized (server) { // the server answers nothing yet: the 30 s refresh is loading at the tap
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // Makes sure the refresh thread is inside getBusList, blocked on the held server,
            // before the tap.
            waitForCallIn("getBusList");
            ((ListView) s.findViewById(R.id.listda)).performItemClick(row(3), 3, 3);
            next = nextScreen();
        }
        assertEquals(StopRoute.class.getName(), next.getComponent().getClassName());
        StopRoute stop = Robolectric.buildActivity(StopRoute.class, next).setup().get();
        // KEA-1022 is missing from the markers, while both of run 101's plates are present.
        GoogleMap map = map(stop);
        assertEquals(2, map.getPolylines().size());
        assertTrue(titles(map).toString(), titles(map).containsAll(Arrays.asList("和平路口", "建國一街", "區公所前", "民權路口", "東門市場", "KEA-1021", "KEB-2051")));
        assertFalse(titles(map).contains("KEA-1022"));
        assertEquals(new LatLng(24.8287, 121.0141), marker(map, "KEA-1021").getPosition());
        tapShowsDetail(map, "東門市場", "約6分 預定 19:22");
        // After the marker tap, the camera target is the tapped stop.
        assertEquals(new LatLng(24.8281, 121.0130), map.getCameraTarget());
        stop.findViewById(R.id.ItemCarCenter).performClick();
        assertEquals(new LatLng(24.8276, 121.0122), map.getCameraTarget());
        stop.findViewById(R.id.Itemruninfo).performClick(); // leaves the screen: no more refreshes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, stop.times);
    }

    /**
     * Recycling route 251 (type "1"). After the 30-second refresh puts in a new adapter,
     * ItemSerchCar is visible. Tapping it opens CarRoute with runName "回收A線(KEC-2501)". The map
     * has one polyline, a truck marker titled with the route name, and every stop.
     */
    @Test
    public void truckIconOpensTruckMapWithTrucksLineAndAllStops() {
        StopTimeSearch s = open("25", "1", "251", "回收A線", "週一四", "False", "KEC-2501", null);
        ListView list = s.findViewById(R.id.listda);
        Object first = list.getAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Compares adapter identity, since the refresh installs a new adapter instead of changing
        // the old one.
        waitFor(() -> list.getAdapter() != first);
        View car = s.findViewById(R.id.ItemSerchCar);
        assertEquals(View.VISIBLE, car.getVisibility());
        car.performClick();
        Intent next = nextScreen();
        assertEquals(CarRoute.class.getName(), next.getComponent().getClassName());
        assertEquals("回收A線(KEC-2501)", next.getStringExtra("runName"));
        CarRoute truckMap = Robolectric.buildActivity(CarRoute.class, next).setup().get();
        GoogleMap map = map(truckMap);
        assertEquals(1, map.getPolylines().size());
        assertEquals(new LatLng(24.8388, 121.0096), marker(map, "回收A線").getPosition());
        assertTrue(titles(map).toString(), titles(map).containsAll(Arrays.asList("縣政二路", "文化公園", "市民廣場", "博愛街口")));
        Marker tapped = marker(map, "博愛街口");
        synchronized (server) { // the server answers nothing yet: the 2 s refresh is loading at the tap
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Blocks until CarRoute's refresh thread is inside getRunList and held there.
            waitForCallIn("getRunList");
            map.clickMarker(tapped);
        }
        // The refresh replaces the markers. The tapped object gets the snippet but is no longer on
        // the map, so tapShowsDetail looks the stop up again by title to reach the new marker.
        waitFor(() -> "約14分 預定 18:50".equals(tapped.getSnippet()) && !map.getMarkers().contains(tapped));
        tapShowsDetail(map, "博愛街口", "約14分 預定 18:50");
        truckMap.findViewById(R.id.Itemruninfo).performClick(); // leaves the screen: no more refreshes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, truckMap.times);
    }

    /**
     * With S1505 already saved, row 5 offers no add. The header's icon adds nothing. Stop row 1,
     * one of the first two stops, asks without the alert question, and its neutral answer appends
     * the stop after ";" with final field 2.
     */
    @Test
    public void savedStopCannotBeAddedAgainAndFirstTwoStopsSaveWithoutAlert() {
        prefs().edit().putString("MyFavoriteStop2", "101/東門市場/S1505/週二四六/1").commit();
        open("15", "0", "101", "東區一線", "週二四六", "True", "KEA-1021,KEB-2051", null);
        // performClick returns false when no click listener is set, so the saved stop's icon has
        // none.
        assertFalse(row(5).findViewById(R.id.ItemAdd).performClick());
        row(0).findViewById(R.id.ItemAdd).performClick(); // the header's icon adds nothing
        row(1).findViewById(R.id.ItemAdd).performClick();
        dialog("前兩站無到站提醒 是否加入我的最愛?").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> prefs().getString("MyFavoriteStop2", "")
                .equals("101/東門市場/S1505/週二四六/1;101/和平路口/S1501/週二四六/2"));
    }
}
