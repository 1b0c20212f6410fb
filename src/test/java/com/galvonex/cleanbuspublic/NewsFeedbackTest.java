/*
 * Robolectric tests of the news tabs, the feedback screen and the guide page against the stub
 * server. Tab1 lists the area's news, Tab2 lists answers to the device's feedback and Tab3 lists
 * system notices, each showing an empty-state text when nothing comes back. ReplyInsert loads a
 * route spinner, checks the message before sending and confirms with a dialog, and the answer then
 * appears in a newly built Tab2. Sends run on AsyncTask's serial executor, which sendsDone drains
 * before tests that check nothing was sent or shown.
 */
package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsFeedbackTest extends AppTestSupport {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView loaded(Activity tab) {
        ListView list = tab.findViewById(R.id.list_tabview);
        // The adapter is set only after the background load finishes.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String row(ListView list, int position) {
        return String.valueOf(list.getAdapter().getItem(position));
    }

    private static ExpandableListView answers() {
        // Each call builds a new Tab2, so it loads the answers as they stand on the server now.
        ExpandableListView list = Robolectric.buildActivity(Tab2.class).setup().get().findViewById(R.id.mExpandableListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    private static String groupText(ExpandableListAdapter a, ExpandableListView list) {
        // A null convertView makes the adapter inflate a new group view to read from.
        return ((TextView) a.getGroupView(0, true, null, list).findViewById(R.id.group_tv)).getText().toString();
    }

    private static String childText(ExpandableListAdapter a, ExpandableListView list) {
        return ((TextView) a.getChildView(0, 0, true, null, list).findViewById(R.id.child_tv)).getText().toString();
    }

    @Test
    public void newsTabsListAreaNewsAnswersToMyFeedbackAndSystemNotices() {
        app.cid = "15";
        app.deviceID = "demo-device";
        Activity tab1 = Robolectric.buildActivity(Tab1.class).setup().get();
        ListView areaNews = loaded(tab1);
        assertEquals(2, areaNews.getAdapter().getCount());
        // Rows are ';'-joined strings that start with the title and the date.
        assertEquals("年終大掃除加收大型垃圾;2026/12/10;1", row(areaNews, 0));
        areaNews.performItemClick(null, 1, 1);
        Intent page = shadowOf(tab1).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A click opens the news page in a viewer, with the item's idx and the area's cid in the
        // query.
        assertTrue(page.getDataString().endsWith("?idx=1502&cid=15"));

        ExpandableListView answers = answers();
        ExpandableListAdapter groups = answers.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        assertTrue(answers.expandGroup(0));
        assertEquals("清運車今天晚到二十分鐘", groupText(groups, answers));
        assertEquals("經查當日車輛故障更換，已請駕駛準時出車，造成不便敬請見諒。", childText(groups, answers));

        Activity tab3 = Robolectric.buildActivity(Tab3.class).setup().get();
        ListView notices = loaded(tab3);
        assertEquals(2, notices.getAdapter().getCount());
        assertEquals("系統維護公告;2026/12/12;1", row(notices, 0));
        notices.performItemClick(null, 1, 1);
        // System notices carry cid=0 rather than the area id.
        assertTrue(shadowOf(tab3).getNextStartedActivity().getDataString().endsWith("?idx=9002&cid=0"));
    }

    @Test
    public void newsTabsShowEmptyStateTextsWhenThereIsNothing() {
        // Adding /gone makes every request fail, so all three tabs fall back to their empty-state
        // texts.
        app.website_name = server.websiteName() + "/gone";
        Activity tab1 = Robolectric.buildActivity(Tab1.class).setup().get();
        Activity tab2 = Robolectric.buildActivity(Tab2.class).setup().get();
        Activity tab3 = Robolectric.buildActivity(Tab3.class).setup().get();
        waitFor(() -> !text(tab1, R.id.tview).isEmpty() && !text(tab2, R.id.tview).isEmpty() && !text(tab3, R.id.tview).isEmpty());
        assertEquals("目前無最新消息", text(tab1, R.id.tview));
        assertEquals("目前無意見回覆", text(tab2, R.id.tview));
        assertEquals("目前無系統公告", text(tab3, R.id.tview));
    }

    private ReplyInsert feedbackScreen(String device) {
        app.cid = "15";
        app.deviceID = device;
        ReplyInsert screen = Robolectric.buildActivity(ReplyInsert.class).setup().get();
        Spinner routes = screen.findViewById(R.id.spinner_start);
        // Four entries mean the routes have loaded, with 其他 placed first.
        waitFor(() -> routes.getAdapter().getCount() == 4);
        return screen;
    }

    private static void send(ReplyInsert screen, String message) {
        ((EditText) screen.findViewById(R.id.edMessage)).setText(message);
        screen.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void feedbackIsSentWithItsRouteAndItsAnswerAppearsForTheDevice() {
        ReplyInsert screen = feedbackScreen("fb-device");
        Spinner routes = screen.findViewById(R.id.spinner_start);
        assertEquals("其他", routes.getAdapter().getItem(0));
        // The route is picked by name, not by position.
        for (int i = 0; i < 4; i++) if ("東區二線".equals(routes.getAdapter().getItem(i))) routes.setSelection(i);
        send(screen, "垃圾車太早到了");
        assertEquals("已成功送出！", shadowOf(dialog("提醒")).getMessage().toString());
        // A successful send clears the message box.
        assertEquals("", text(screen, R.id.edMessage));

        ExpandableListView list = answers();
        ExpandableListAdapter answers = list.getExpandableListAdapter();
        assertEquals(1, answers.getGroupCount());
        assertEquals("垃圾車太早到了", groupText(answers, list));
        // The answer starts with the route chosen on the screen.
        assertEquals("路線：東區二線。感謝您的意見，東區清潔隊已收到並將儘速處理。", childText(answers, list));

        ((EditText) screen.findViewById(R.id.edMessage)).setText("abc");
        screen.findViewById(R.id.btnClear).performClick();
        assertEquals("", text(screen, R.id.edMessage));
    }

    @Test
    public void feedbackChecksRefuseBadMessagesAndSendNothing() {
        ReplyInsert screen = feedbackScreen("check-device");
        send(screen, "  ");
        assertEquals("請輸入內容！", ShadowToast.getTextOfLatestToast());
        // Five rounds of 一 to 十 plus one more 一 make 51 characters, over the limit.
        send(screen, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        assertEquals("輸入內容太長！", ShadowToast.getTextOfLatestToast());
        send(screen, "<script>alert(1)</script>");
        // The special-character refusal is a dialog, not a toast; it is dismissed so the next
        // refusal dialog is the latest.
        AlertDialog unsafe = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("輸入內容包含不允許的特殊字元，請修改後再送出！", shadowOf(unsafe).getMessage().toString());
        unsafe.dismiss();
        send(screen, "please DROP table routes");
        assertEquals("輸入內容包含敏感關鍵字，請修改內容再送出！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Drains any queued send first, so the empty Tab2 shows that no refused message reached
        // the server.
        sendsDone();
        Activity tab2 = Robolectric.buildActivity(Tab2.class).setup().get();
        waitFor(() -> !text(tab2, R.id.tview).isEmpty());
        assertEquals("目前無意見回覆", text(tab2, R.id.tview));
    }

    @Test
    public void feedbackAnswerIsNotShownOnAScreenAlreadyLeft() {
        ReplyInsert screen = feedbackScreen("left-device");
        send(screen, "垃圾車太早到了");
        // The screen is left before the send's answer is posted.
        screen.findViewById(R.id.ImagerBtn1).performClick();
        sendsDone();
        // No confirmation dialog is shown for a screen that is already gone.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void sendsDone() {
        AtomicBoolean drained = new AtomicBoolean();
        // A task on the serial executor runs only after the sends queued before it, and idling
        // afterwards delivers their posted results.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        waitFor(drained::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideLoadsTheGuidePageOfTheServer() {
        WebView page = Robolectric.buildActivity(UseGuide.class).setup().get().findViewById(R.id.webView1);
        // The guide page is website_name followed by /app/usedoc_android.htm.
        assertEquals(server.websiteName() + "/app/usedoc_android.htm", shadowOf(page).getLastLoadedUrl());
    }
}
