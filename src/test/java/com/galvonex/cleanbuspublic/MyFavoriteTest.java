/*
 * Robolectric tests of the MyFavorite screen against the stub server. open stores favourite routes
 * and stops (entries separated by ';', fields by '/') for device fav-device before building the
 * activity, rows waits for a newly set adapter with a given row count and returns its row strings,
 * and tap clicks a row and returns the dialog titled after it. The tests check the row texts, the
 * clock button that switches a stop's arrival alert, removals, and that each edit changes only its
 * own entry in MyFavoriteStop2 or MyFavoriteRoute2.
 */
package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFavoriteTest extends AppTestSupport {

    private MyFavorite open(String routes, String stops) {
        prefs().edit().putString("MyDevice", "fav-device").putString("MyFavoriteRoute2", routes)
                .putString("MyFavoriteStop2", stops).putString("checkprivacy", "1").commit();
        app.cid = "15";
        app.customer_type = "0";
        return Robolectric.buildActivity(MyFavorite.class).setup().get();
    }

    /** Waits for a list other than {@code old} with {@code count} rows and gives its row strings. */
    private List<String> rows(MyFavorite f, ListAdapter old, int count) {
        ListView list = f.findViewById(R.id.list_fav);
        // Comparing with old makes sure a reload has replaced the adapter, not just left the
        // earlier list in place.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old && list.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static View row(MyFavorite f, int position) {
        ListView list = f.findViewById(R.id.list_fav);
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog tap(MyFavorite f, int position, String title) {
        ListView list = f.findViewById(R.id.list_fav);
        list.performItemClick(row(f, position), position, position);
        return dialog(title);
    }

    private void awaitStops(String expected) {
        waitFor(() -> expected.equals(prefs().getString("MyFavoriteStop2", "")));
    }

    @Test
    public void favouritesShowEstimatesAndTheClockTurnsTheArrivalAlertOn() {
        MyFavorite f = open("101/東區一線/週二四六", "101/東門市場/S1505/週二四六/0");
        // The list is a 路線 header, the route rows, a 清運點 header and the stop rows; in a stop row
        // the fifth ';' field is the alert flag, 0 here.
        assertEquals(List.of("路線", "東區一線;週二四六;清運中;2;-1;101;-1;null", "清運點",
                "東門市場;19:22;約6分;2;0;101;S1505;週二四六"), rows(f, null, 4));
        View route = row(f, 1);
        // Laying the row out at 480 px gives its children real sizes, so zero widths would mean
        // the route number or name got no space.
        route.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        route.layout(0, 0, 480, route.getMeasuredHeight());
        assertTrue(route.findViewById(R.id.itemfavoriteno).getWidth() > 0);
        assertTrue(route.findViewById(R.id.itemfavoritename).getWidth() > 0);
        View stop = row(f, 3);
        assertEquals("約6分", ((TextView) stop.findViewById(R.id.itemfavoritestatus)).getText().toString());

        ListAdapter before = ((ListView) f.findViewById(R.id.list_fav)).getAdapter();
        stop.findViewById(R.id.ItemAddPush).performClick();
        // The clock on a stop whose flag is 0 saves the flag as 1.
        awaitStops("101/東門市場/S1505/週二四六/1");
        assertEquals("東門市場;19:22;約6分;2;1;101;S1505;週二四六", rows(f, before, 4).get(3));
        // Once the truck stands at S1505, the alert just turned on yields exactly one push record
        // for this device.
        server.moveTruck("KEA-1021", "S1505");
        List<replyrecord> pushes = new showMsg().ReadShowMsg(app, "fav-device", app.website_name);
        assertEquals(1, pushes.size());
        assertEquals("東區一線 清運車已到達 東門市場", pushes.get(0).gettitle());

        AlertDialog menu = tap(f, 3, "東門市場");
        menu.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits for the menu to close so the next tap finds only the route dialog.
        waitFor(() -> !menu.isShowing());
        tap(f, 1, "東區一線").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent view = nextScreen();
        assertEquals(StopTimeSearch.class.getName(), view.getComponent().getClassName());
        assertEquals("101", view.getStringExtra("runId"));
    }

    @Test
    public void alertToggleAndRemovalsEditOnlyTheirEntry() {
        MyFavorite f = open("101/東區一線/週二四六;102/東區二線/週一三五;103/東區三線/週三六",
                "102/區公所前/S1503/週一三五/0;101/民權路口/S1504/週二四六/1;102/中正路口/S1513/週一三五/1");
        ListView list = f.findViewById(R.id.list_fav);
        // Eight rows are two headers, three routes and three stops, so row 6 is the second stored
        // stop, 民權路口.
        assertEquals("民權路口", rows(f, null, 8).get(6).split(";")[0]);

        ListAdapter old = list.getAdapter();
        f.CountdownTimer.run(); // a reload runs while the clock is tapped and rows are drawn
        row(f, 6).findViewById(R.id.ItemAddPush).performClick();
        row(f, 7);
        // Switching 民權路口 from 1 to 0 moves its entry to the end of the stored list while the other
        // two keep their order.
        awaitStops("102/區公所前/S1503/週一三五/0;102/中正路口/S1513/週一三五/1;101/民權路口/S1504/週二四六/0");
        assertEquals("東區二線", rows(f, old, 8).get(2).split(";")[0]);

        old = list.getAdapter();
        // The positive button on a route dialog removes that route.
        tap(f, 2, "東區二線").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "101/東區一線/週二四六;103/東區三線/週三六".equals(prefs().getString("MyFavoriteRoute2", "")));
        // Only the route section shrank to seven rows, so row 6 is still 民權路口, now the last stop.
        assertEquals("民權路口", rows(f, old, 7).get(6).split(";")[0]);

        f.CountdownTimer.run(); // the tap comes while a reload runs
        tap(f, 6, "民權路口").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStops("102/區公所前/S1503/週一三五/0;102/中正路口/S1513/週一三五/1");
        // Removing a stop leaves the stored routes untouched.
        assertEquals("101/東區一線/週二四六;103/東區三線/週三六", prefs().getString("MyFavoriteRoute2", ""));
    }

    @Test
    public void theClockTurnsOnAStopSavedWithoutThePushField() {
        // The first stop lacks the alert field and shows it as 0; the clock turns it to 1 and
        // moves the entry to the end.
        MyFavorite f = open("", "101/東門市場/S1505/週二四六;102/區公所前/S1503/週一三五/0");
        assertEquals("東門市場;19:22;約6分;2;0;101;S1505;週二四六", rows(f, null, 3).get(1));
        row(f, 1).findViewById(R.id.ItemAddPush).performClick();
        awaitStops("102/區公所前/S1503/週一三五/0;101/東門市場/S1505/週二四六/1");
    }
}
