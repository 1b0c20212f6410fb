// The start: does the host's part only. It starts the server stand-in, points the app at it,
// launches FirstActivity under Robolectric, lets the splash open RouteMain and prints what the
// screen shows. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.cleanbuspublic.FirstActivity;
import com.galvonex.cleanbuspublic.GlobalVariable;
import com.galvonex.cleanbuspublic.R;
import com.galvonex.cleanbuspublic.RouteMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Written as a JUnit test under Robolectric's runner so Maven can launch it. It starts and stops
 * its own StubServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // Set before FirstActivity is built, so every request the screens make goes to this
        // server.
        app.website_name = server.websiteName();
        System.out.println("server stand-in: " + app.website_name);

        ActivityController<FirstActivity> splash = Robolectric.buildActivity(FirstActivity.class).setup();
        Intent next = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, idling the main looper so delayed
        // posts run. It reads until an intent with a component arrives.
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity(); // the permission request comes first
        }
        // If no such intent came within the limit, next is null here and this line throws
        // NullPointerException.
        System.out.println("splash opened " + next.getComponent().getShortClassName()
                + ", splash finishing: " + splash.get().isFinishing());

        // Robolectric does not launch the started intent itself, so RouteMain is built from it.
        RouteMain main = Robolectric.buildActivity(RouteMain.class, next).setup().get();
        // No area is saved in this run, so RouteMain opens the area dialog.
        AlertDialog areas = waitForDialog("設定區域");
        System.out.println("area dialog: 設定區域");
        ListAdapter items = areas.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) System.out.println("  ( ) " + items.getItem(i));
        // Pressed without picking an item.
        areas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ListView list = main.findViewById(R.id.listall);
        // Waits the same way, up to about 10 seconds, for the first rows.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("title: " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("  ");
            // Header rows fill addexam_list_item_text and route rows fill the other three. Ids a
            // row's layout lacks give null, and empty texts are skipped, so each line holds only
            // what that row shows.
            for (int id : new int[] {R.id.addexam_list_item_text, R.id.itemroutename, R.id.itemtrash, R.id.itemstatus}) {
                TextView t = row.findViewById(id);
                if (t != null && t.getText().length() > 0) line.append(t.getText()).append("  ");
            }
            System.out.println(line);
        }
        // Not reached if an earlier step throws.
        server.stop();
    }

    /**
     * Each pass idles the main looper first so dialogs posted there are showing, then checks every
     * shown dialog. After 100 passes, about 10 seconds, it throws AssertionError.
     */
    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A match must be a showing AlertDialog whose title equals the given text exactly.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }
}
