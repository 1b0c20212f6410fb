/*
 * Robolectric tests for RouteMain, the screen that lists an area's collection routes. Each test
 * either stores an area and the privacy flag before building the activity (through start) or goes
 * through the first-run area and consent dialogs. It then waits for the list adapter to fill from
 * the server's answers and reads rows through getView, checking texts, colours, status images and
 * the intents that taps start. server.moveTruck changes what the server reports for a truck, and
 * idling the main looper for 30 seconds brings the periodic reload. Started intents come off the
 * application's queue in order, so each test takes them off as it goes.
 */
package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class RouteMainTest extends AppTestSupport {
    /**
     * Area record in the comma-separated form the app saves under MyCustomerID: an id, the area
     * name, the title the screen shows, then two coordinates.
     */
    private static final String EAST = "15,新竹市東區,東區垃圾清運,121.012852,24.827914";

    /**
     * commit writes the values at once, so onCreate finds an area and checkprivacy "1" and shows
     * neither the area dialog nor the consent dialog. Rows load asynchronously after setup(), so
     * the method waits for at least one.
     */
    private ActivityController<RouteMain> start(String area) {
        prefs().edit().putString("MyCustomerID", area).putString("checkprivacy", "1").commit();
        ActivityController<RouteMain> c = Robolectric.buildActivity(RouteMain.class).setup();
        ListView list = c.get().findViewById(R.id.listall);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return c;
    }

    /**
     * A null convertView makes the adapter inflate a new row bound to its current data. Positions
     * count the day header rows too.
     */
    private static View row(RouteMain main, int i) {
        ListView list = main.findViewById(R.id.listall);
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String title(RouteMain main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * The cast fails the test if the row background is anything but a ColorDrawable.
     */
    private static int bg(View r) {
        return ((ColorDrawable) r.findViewById(R.id.RelativeLayoutList).getBackground()).getColor();
    }

    /**
     * Compares bitmap pixels with sameAs, because the row's drawable and one freshly loaded from
     * resources are different objects.
     */
    private boolean statusIs(View r, int drawable) {
        BitmapDrawable bg = (BitmapDrawable) r.findViewById(R.id.itemstatus).getBackground();
        return bg.getBitmap().sameAs(((BitmapDrawable) app.getDrawable(drawable)).getBitmap());
    }

    /**
     * Passing the row view, position and id goes through the list's OnItemClickListener, just as a
     * real tap would.
     */
    private static void tap(RouteMain main, int i) {
        ((ListView) main.findViewById(R.id.listall)).performItemClick(row(main, i), i, i);
    }

    /**
     * Clicking an item only checks it. The choice takes effect when the positive button is
     * pressed.
     */
    private static void pick(AlertDialog areas, int i) {
        ListView items = areas.getListView();
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        areas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Joins the six extras RouteMain sends to StopTimeSearch in a fixed order. A missing extra
     * shows as "null" and an empty one as nothing after "=", so the assertions can tell the two
     * apart.
     */
    private static String extras(Intent i) {
        String s = "";
        for (String k : new String[] {"runId", "routeName", "recycle", "status_id", "push", "car_no"}) s += k + "=" + i.getStringExtra(k) + ";";
        return s;
    }

    /** The next ACTION_VIEW intent started; drops the others (permission requests). */
    private Intent nextView() {
        // Every non-view intent taken off the queue here is lost to later reads.
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        return null;
    }

    /**
     * With no MyCustomerID saved, the area dialog opens on start. It offers three areas, and
     * picking item 1 saves that area's whole record and loads its routes.
     */
    @Test
    public void firstStartAsksForTheAreaAndListsItsRoutes() {
        RouteMain main = Robolectric.buildActivity(RouteMain.class).setup().get();
        AlertDialog areas = dialog("設定區域");
        assertEquals(3, areas.getListView().getAdapter().getCount());
        assertEquals("新竹市北區", areas.getListView().getAdapter().getItem(1));
        pick(areas, 1);
        ListView list = main.findViewById(R.id.listall);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The full comma record is saved, not only the name the dialog shows.
        assertEquals("16,新竹市北區,北區垃圾清運,121.0060,24.8330", prefs().getString("MyCustomerID", ""));
        assertEquals("北區垃圾清運", title(main));
        // Row 0 is a day header, so the first route is row 1. Its name carries the truck plate in
        // parentheses.
        assertEquals("北區一線(KEA-1601)", text(row(main, 1), R.id.itemroutename));
    }

    /**
     * ItemSel reopens the dialog with the saved area (EAST, item 0) checked. Choosing item 2
     * replaces the saved record, the title and app.customer_type, which becomes "1" for this
     * recycling area.
     */
    @Test
    public void areaIconReopensTheDialogOnTheSavedArea() {
        RouteMain main = start(EAST).get();
        main.findViewById(R.id.ItemSel).performClick();
        AlertDialog areas = dialog("設定區域");
        assertEquals(0, areas.getListView().getCheckedItemPosition());
        pick(areas, 2);
        // Waits for the new route name rather than for a non-empty adapter, because the old area's
        // rows are still in the list until the reload ends.
        waitFor(() -> text(row(main, 1), R.id.itemroutename).startsWith("回收A線"));
        assertEquals("25,竹北市資源回收,資源回收車,121.0100,24.8392", prefs().getString("MyCustomerID", ""));
        assertEquals("資源回收車", title(main));
        assertEquals("1", app.customer_type);
    }

    /**
     * Without checkprivacy the consent dialog shows. button3 stores "1" and closes it, and a
     * second start opens no new dialog: the latest AlertDialog is still the same object.
     */
    @Test
    public void privacyDialogAgreeIsRemembered() {
        prefs().edit().putString("MyCustomerID", EAST).commit();
        Robolectric.buildActivity(RouteMain.class).setup();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.button3).performClick();
        assertEquals("1", prefs().getString("checkprivacy", ""));
        assertFalse(consent.isShowing());
        Robolectric.buildActivity(RouteMain.class).setup();
        assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Each link button opens its page as a view intent and closes the dialog, so every pass builds
     * a new activity to get a fresh dialog. button4 then stores "0".
     */
    @Test
    public void privacyLinksOpenPagesAndDisagreeStoresZero() {
        prefs().edit().putString("MyCustomerID", EAST).commit();
        String[] pages = {"privacy", "personal"};
        int[] links = {R.id.button1, R.id.button2};
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(RouteMain.class).setup();
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            consent.findViewById(links[i]).performClick();
            assertEquals("https://www.service.example/PAGE/" + pages[i] + ".html", nextView().getDataString());
            assertFalse(consent.isShowing());
        }
        Robolectric.buildActivity(RouteMain.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button4).performClick();
        assertEquals("0", prefs().getString("checkprivacy", ""));
    }

    /**
     * The five rows are two day headers, each followed by the routes of that collection day.
     * Moving KEA-1022 to S1514 before start shows its route as "已達終點" with the status245 image. A
     * route whose truck is driving shows "清運中" and one with no truck out shows "未發車".
     */
    @Test
    public void routeListHasDayHeadersAndStatusesAndOpensTheSchedule() {
        server.moveTruck("KEA-1022", "S1514");
        RouteMain main = start(EAST).get();
        assertEquals(5, ((ListView) main.findViewById(R.id.listall)).getAdapter().getCount());
        View day1 = row(main, 0), east1 = row(main, 1), east3 = row(main, 2), day2 = row(main, 3), east2 = row(main, 4);
        assertEquals("清運日:週一三五", text(day1, R.id.addexam_list_item_text));
        assertEquals("清運日:週二四六", text(day2, R.id.addexam_list_item_text));
        // Header rows take the headerback colour and route rows take darkgreen.
        assertEquals(app.getColor(R.color.headerback), bg(day2));
        assertEquals(app.getColor(R.color.darkgreen), bg(east1));
        assertEquals("東區一線(KEA-1021,KEB-2051)", text(east1, R.id.itemroutename));
        assertEquals("回收日:週二四六", text(east1, R.id.itemtrash));
        assertEquals("清運中", text(east1, R.id.itemstatus));
        assertTrue(statusIs(east1, R.drawable.status2));
        assertEquals("未發車", text(east3, R.id.itemstatus));
        assertTrue(statusIs(east3, R.drawable.status0));
        assertEquals("已達終點", text(east2, R.id.itemstatus));
        assertTrue(statusIs(east2, R.drawable.status245));
        // The intent carries the route name without the plate suffix, the recycle text, the status
        // id, push and the plates as car_no.
        tap(main, 1);
        Intent open = nextScreen();
        assertEquals(StopTimeSearch.class.getName(), open.getComponent().getClassName());
        assertEquals("runId=101;routeName=東區一線;recycle=回收日:週二四六;status_id=2;push=True;car_no=KEA-1021,KEB-2051;", extras(open));
    }

    @Test
    public void routeTapSkipsHeadersAndSendsAnEmptyCarNumber() {
        RouteMain main = start(EAST).get();
        // Tapping header row 0 must start nothing: otherwise the next nextScreen would return that
        // intent instead of route 3's.
        tap(main, 0);
        tap(main, 2);
        assertEquals("runId=103;routeName=東區三線;recycle=回收日:週三六;status_id=0;push=True;car_no=;", extras(nextScreen()));
        // With KEC-2501 at no stop, the recycling route sends status_id 0 and an empty push and
        // car_no. Route 3, which has no truck out, also sends an empty car_no.
        server.moveTruck("KEC-2501", "");
        tap(start("25,竹北市資源回收,資源回收車,121.0100,24.8392").get(), 1);
        assertEquals("runId=251;routeName=回收A線;recycle=回收日:週一四;status_id=0;push=;car_no=;", extras(nextScreen()));
    }

    /**
     * Row 4 starts as "清運中". After S1514 it reads "已達終點", and after an empty stop it reads "未發车".
     */
    @Test
    public void routeListRefreshesEvery30Seconds() {
        RouteMain main = start(EAST).get();
        assertEquals("清運中", text(row(main, 4), R.id.itemstatus));
        server.moveTruck("KEA-1022", "S1514");
        // Idling 30 seconds runs the timed reload, and waitFor covers the request that reload
        // makes asynchronously.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> text(row(main, 4), R.id.itemstatus).equals("已達終點"));
        server.moveTruck("KEA-1022", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> text(row(main, 4), R.id.itemstatus).equals("未發車"));
    }

    /**
     * Registers an arrival alert for device rm-device on run 102, stop S1513, through the HTTP
     * API, then puts KEA-1022 at that stop. On start, RouteMain shows the "推播紀錄" dialog with the
     * arrival line. After OK, a pause and resume must not show it again.
     */
    @Test
    public void pushRecordsShowOnceOnResume() throws Exception {
        app.deviceID = "rm-device";
        Request add = new Request.Builder().post(RequestBody.create(new byte[0]))
                .url(app.website_name + "/xml/AppArrivalAlertAdd.ashx?device=rm-device&run=102&stop=S1513").build();
        // Sends the request with the app's own OkHttp client from HttpsUtils, so it reaches the
        // same server the screens use.
        try (Response r = HttpsUtils.getTrustedOkHttpClient(app).newCall(add).execute()) {
            assertTrue(r.isSuccessful());
        }
        server.moveTruck("KEA-1022", "S1513");
        ActivityController<RouteMain> c = start(EAST);
        AlertDialog shown = dialog("推播紀錄");
        assertTrue(String.valueOf(shadowOf(shown).getMessage()).contains("東區二線 清運車已到達 中正路口"));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The number of dialogs shown before the resume. An equal count afterwards means the
        // resume opened no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        c.pause().resume();
        boolean[] after = new boolean[1]; // AsyncTasks run one after another: this one ends after the resume's check
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
            protected void onPostExecute(Void v) { after[0] = true; }
        }.execute();
        waitFor(() -> after[0]);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Each bottom-bar button opens its screen and finishes RouteMain. A finished activity can't be
     * reused, so every pass builds a new one.
     */
    @Test
    public void bottomBarOpensEachScreen() {
        Class<?>[] screens = {MyFavorite.class, MainActivity.class, ShowRoute.class};
        int[] buttons = {R.id.ImageButton2, R.id.ImageButton3, R.id.ImageButton4};
        for (int i = 0; i < 3; i++) {
            RouteMain main = start(EAST).get();
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen().getComponent().getClassName());
            // isFinishing is true once finish() has been called, even though Robolectric does not
            // destroy the activity here.
            assertTrue(main.isFinishing());
        }
    }

    /**
     * ImageButton5 shows a PopupMenu. Each of its two items opens its screen and finishes
     * RouteMain.
     */
    @Test
    public void popupMenuOpensFeedbackAndGuide() {
        Class<?>[] screens = {ReplyInsert.class, UseGuide.class};
        String[] titles = {"意見回饋", "使用說明"};
        int[] items = {R.id.menu1, R.id.menu2};
        for (int i = 0; i < 2; i++) {
            RouteMain main = start(EAST).get();
            main.findViewById(R.id.ImageButton5).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(titles[i], popup.getMenu().findItem(items[i]).getTitle().toString());
            // Robolectric does not draw the menu, so the test calls the menu's click listener
            // directly with the item.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            assertEquals(screens[i].getName(), nextScreen().getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
    }
}
