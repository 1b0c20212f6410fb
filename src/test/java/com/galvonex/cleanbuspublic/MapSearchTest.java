/*
 * Robolectric tests of the map screen in MainActivity against the stub server, with the platform
 * geocoder replaced by Geo. Each test calls start, which stores a device ID, sets the area fields
 * on the app, switches the GPS provider and waits until the map shows one range circle and several
 * markers; later steps drive searches, marker clicks and dialog buttons and check marker titles,
 * circles, toasts, stored preferences or the next started screen. Favourite stops are read from
 * MyFavoriteStop2 as ';'-separated entries whose fields are '/'-separated: run id, stop name, stop
 * id, days and a last flag.
 */
package com.galvonex.cleanbuspublic;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs Geo for every test in the class, so address searches resolve without the platform
 * geocoder.
 */
@Config(shadows = MapSearchTest.Geo.class)
public class MapSearchTest extends AppTestSupport {
    /** Every address but one with 無此 geocodes to 中正路口; no reverse lookups. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // A name containing 無此 gives no addresses, which the search reports as not found in
            // the 新竹市無此路段 step.
            if (name.contains("無此")) return new ArrayList<>();
            Address a = new Address(Locale.TAIWAN);
            // Every other name lands on one fixed point, 24.8294 / 121.0128, where the address
            // search step expects its circle.
            a.setLatitude(24.8294);
            a.setLongitude(121.0128);
            return Collections.singletonList(a);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Reverse lookups always give nothing.
            return new ArrayList<>();
        }
    }

    private MainActivity activity;

    /** Opens the map for an area with location off; "不需要" draws around the area position. */
    private GoogleMap start(String cid, String type, String lon, String lat) {
        return start(cid, type, lon, lat, false);
    }

    /** With gps on the map draws at once, without the "請開啟GPS" dialog. */
    private GoogleMap start(String cid, String type, String lon, String lat, boolean gps) {
        // Written before the activity is built so the values are present at its setup; dev-map is
        // the device later used to read push records.
        prefs().edit().putString("checkprivacy", "1").putString("MyDevice", "dev-map").commit();
        // cid, customer_type and the area position (clon, clat) are fields on the app object, so
        // they must be set before the activity is created.
        app.cid = cid; app.customer_type = type; app.clon = lon; app.clat = lat;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        // With the provider off the dialog appears first, and the map draws only after its
        // negative button is pressed.
        if (!gps) press(dialog("請開啟GPS"), BUTTON_NEGATIVE);
        // Exactly one circle and more than one marker count as a drawn map, for example the
        // position marker plus at least one stop.
        waitFor(() -> map.getCircles().size() == 1 && map.getMarkers().size() > 1);
        return map;
    }

    private static Location here() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.8240);
        here.setLongitude(121.0172);
        return here;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.EditText01)).setText(text);
        activity.findViewById(R.id.btnAdd).performClick();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    private static List<String> titles(GoogleMap map) {
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    private static boolean circleAt(GoogleMap map, double lat, double lon, double radius) {
        return map.getCircles().size() == 1 && map.getCircles().get(0).getRadius() == radius
                && map.getCircles().get(0).getCenter().equals(new LatLng(lat, lon));
    }

    @Test
    public void mapShowsStopsAroundAreaPlaceAddressDragAndCurrentPosition() {
        GoogleMap map = start("15", "0", "121.012852", "24.827914");
        assertTrue(circleAt(map, 24.827914, 121.012852, 200));
        assertEquals(Arrays.asList("現在位置", "建國一街", "區公所前,區公所前", "民權路口", "林森路口", "中正路口",
                "KEA-1021(清運中)", "KEB-2051(回收中)", "KEA-1022(清運中)"), titles(map));
        ((EditText) activity.findViewById(R.id.EditText01)).setText("圖書館");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // timed refresh before any search
        // A task queued on AsyncTask's serial executor runs only after tasks queued before it, so
        // once it has run the timed refresh's query is done and its result cannot overwrite the
        // search below.
        boolean[] queued = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued[0] = true); // runs after that refresh's query
        waitFor(() -> queued[0]);
        // Delivers the refresh's posted result to the map before the search begins.
        shadowOf(Looper.getMainLooper()).idle();
        search("圖書館");
        // The library search draws its circle at the found place, 24.8285 / 121.0135, with the
        // stored radius of 200.
        waitFor(() -> circleAt(map, 24.8285, 121.0135, 200));
        assertEquals("市立圖書館", map.getMarkers().get(0).getTitle());
        assertTrue(titles(map).containsAll(Arrays.asList("區公所前,區公所前", "民權路口", "中正路口")));
        search("路口");
        // 路口 matches several places, and each match gets its own circle, so six circles mark the
        // search as done.
        waitFor(() -> map.getCircles().size() == 6);
        assertTrue(titles(map).containsAll(Arrays.asList("建國一街", "青草湖口")));
        // An address search goes through Geo, so the circle must sit at 24.8294 / 121.0128.
        search("新竹市東區中正路");
        waitFor(() -> circleAt(map, 24.8294, 121.0128, 200));
        assertTrue(titles(map).containsAll(Arrays.asList("中正路口", "大學路口")));
        // Titles are saved to show that a failed search leaves the markers unchanged.
        List<String> found = titles(map);
        search("新竹市無此路段");
        waitFor(() -> "搜尋不到，請重新輸入!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(found, titles(map));
        // Dragging the first marker re-centres the search at the drop point and redraws the stops
        // around it.
        assertTrue(map.dragMarker(map.getMarkers().get(0), new LatLng(24.8258, 121.0131)));
        waitFor(() -> circleAt(map, 24.8258, 121.0131, 200));
        assertEquals(Arrays.asList("仁愛街口", "林森路口"), titles(map).subList(1, titles(map).size()));
        // Permission, an enabled GPS provider and a simulated fix let the reset button re-centre
        // on here() at 24.8240 / 121.0172.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here());
        activity.findViewById(R.id.img_reset).performClick();
        waitFor(() -> titles(map).size() == 3);
        assertTrue(circleAt(map, 24.8240, 121.0172, 200));
        assertEquals(Arrays.asList("現在位置", "光明里", "興隆橋"), titles(map));
    }

    @Test
    public void mapDrawsAtStartAroundTheDeviceOrTheAreaPositionWhileNoFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is on but no fix exists yet, so the first screen draws around the area position.
        assertTrue(circleAt(start("15", "0", "121.012852", "24.827914", true), 24.827914, 121.012852, 200));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here());
        // A second screen is built after the fix is simulated and draws around the device position
        // instead.
        GoogleMap map = start("15", "0", "121.012852", "24.827914", true);
        assertTrue(circleAt(map, 24.8240, 121.0172, 200));
        assertEquals(Arrays.asList("現在位置", "光明里", "興隆橋"), titles(map));
    }

    @Test
    public void stopMarkerAddsFavouritesWithAlertOrByRouteChoiceAndOpensTheSchedule() {
        GoogleMap map = start("15", "0", "121.012852", "24.827914");
        map.clickMarker(marker(map, "民權路口"));
        // The neutral button on a stop's dialog starts adding it to the favourites.
        press(dialog("民權路口"), BUTTON_NEUTRAL);
        // A positive answer to the alert question stores 1 as the last field; the neutral answer
        // below stores 0.
        press(dialog("是否需要到站提醒?"), BUTTON_POSITIVE);
        assertEquals("101/民權路口/S1504/週二四六/1", prefs().getString("MyFavoriteStop2", ""));
        // run 101's truck stands at 民權路口, so a registered alert has a push record at once
        waitFor(() -> !new showMsg().ReadShowMsg(app, "dev-map", app.website_name).isEmpty());

        map.clickMarker(marker(map, "區公所前,區公所前"));
        press(dialog("區公所前"), BUTTON_NEUTRAL);
        // A stop served by two routes first asks which route to add.
        AlertDialog routes = dialog("加入我的最愛");
        assertEquals(Arrays.asList("東區一線", "東區二線"), Arrays.asList(shadowOf(routes).getItems()));
        shadowOf(routes).clickOnItem(1);
        press(routes, BUTTON_POSITIVE);
        press(dialog("是否需要到站提醒?"), BUTTON_NEUTRAL);
        // The first entry stays as it was and the new ones are appended after it, each route as
        // its own entry with last field 0.
        assertEquals("101/民權路口/S1504/週二四六/1;101/區公所前/S1503/週二四六/0;102/區公所前/S1503/週一三五/0",
                prefs().getString("MyFavoriteStop2", ""));

        map.clickMarker(marker(map, "區公所前,區公所前"));
        // The negative button leads to the 查看 list; item 1 picks route 102, which is passed to
        // StopTimeSearch with its route name.
        press(dialog("區公所前"), BUTTON_NEGATIVE);
        AlertDialog view = dialog("查看");
        shadowOf(view).clickOnItem(1);
        press(view, BUTTON_POSITIVE);
        Intent next = nextScreen();
        assertEquals(StopTimeSearch.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("runId"));
        assertEquals("東區二線", next.getStringExtra("routeName"));
    }

    @Test
    public void recycleAreaStopIsSavedWithoutAlertAndOpensTheTruckMap() {
        // Customer type 1 is the recycle area, where the alert question is replaced by a plain
        // 是否加入我的最愛?.
        GoogleMap map = start("25", "1", "121.0100", "24.8392");
        map.clickMarker(marker(map, "縣政二路"));
        press(dialog("縣政二路"), BUTTON_NEUTRAL);
        press(dialog("是否加入我的最愛?"), BUTTON_NEUTRAL);
        // Saving from that question stores 2 as the last field, not 0 or 1.
        assertEquals("251/縣政二路/S2501/週一四/2", prefs().getString("MyFavoriteStop2", ""));
        map.clickMarker(marker(map, "縣政二路"));
        press(dialog("縣政二路"), BUTTON_NEGATIVE);
        Intent next = nextScreen();
        assertEquals(CarRoute.class.getName(), next.getComponent().getClassName());
        // The extra keys differ in case from the schedule screen's (RunId and StopId here, runId
        // there).
        assertEquals("251", next.getStringExtra("RunId"));
        assertEquals("S2501", next.getStringExtra("StopId"));
        assertEquals("回收A線", next.getStringExtra("runName"));
    }

    @Test
    public void searchRefusesEmptyTooLongAndUnsafeText() {
        start("15", "0", "121.012852", "24.827914");
        // Blank text is refused after trimming.
        search("   ");
        assertEquals("請輸入內容！", ShadowToast.getTextOfLatestToast());
        // 51 characters is over the length limit.
        search(String.join("", Collections.nCopies(51, "區")));
        assertEquals("輸入內容太長！", ShadowToast.getTextOfLatestToast());
        // A quote with OR 1=1 triggers the unsafe-text check.
        search("東門' OR 1=1");
        assertEquals("輸入字元可能有危險", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rangeDialogStoresTheChosenRadiusAndSearchesWithIt() {
        // A stored range replaces the default radius of 200 from the first draw.
        prefs().edit().putString("range", "300").commit();
        GoogleMap map = start("15", "0", "121.012852", "24.827914");
        assertTrue(circleAt(map, 24.827914, 121.012852, 300));
        search("圖書館");
        waitFor(() -> circleAt(map, 24.8285, 121.0135, 300));
        activity.findViewById(R.id.ItemSel).performClick();
        AlertDialog range = dialog("設定範圍");
        // The list checks the stored value, so position 3 stands for 300 and position 5 for 500.
        assertEquals(3, range.getListView().getCheckedItemPosition());
        shadowOf(range).clickOnItem(5);
        press(range, BUTTON_POSITIVE);
        assertEquals("500", prefs().getString("range", ""));
        assertEquals("範圍設定為:500", ShadowToast.getTextOfLatestToast());
        // The circle keeps the last search centre and only grows to 500, which brings 東門市場 into
        // range.
        waitFor(() -> circleAt(map, 24.8285, 121.0135, 500));
        assertTrue(titles(map).contains("東門市場"));
    }

    @Test
    public void startMigratesFourFieldFavouriteStopsAndTrimsLongerOnes() {
        // The first entry has four fields and the second six.
        prefs().edit().putString("MyFavoriteStop2", "101/民權路口/S1504/週二四六;102/區公所前/S1503/週一三五/1/old").commit();
        start("15", "0", "121.012852", "24.827914");
        // Four fields gain a last field of 0 and six are cut to five, so every entry ends up with
        // five fields.
        assertEquals("101/民權路口/S1504/週二四六/0;102/區公所前/S1503/週一三五/1",
                prefs().getString("MyFavoriteStop2", ""));
    }
}
