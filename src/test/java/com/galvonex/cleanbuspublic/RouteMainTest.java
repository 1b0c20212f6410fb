package com.galvonex.cleanbuspublic;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RouteMainTest extends AppTestSupport {

    @Test
    public void firstStartAsksForTheAreaAndListsItsRoutes() {
        RouteMain main = Robolectric.buildActivity(RouteMain.class).setup().get();
        AlertDialog areas = dialog("設定區域");
        assertEquals(3, areas.getListView().getAdapter().getCount());
        areas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = main.findViewById(R.id.listall);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(prefs().getString("MyCustomerID", "").startsWith("15,新竹市東區,"));
        assertEquals("東區垃圾清運", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }
}
