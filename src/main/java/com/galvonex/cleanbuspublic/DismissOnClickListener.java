/*
 * Cancels the dialog whose button was pressed, whichever button it was; the activity handed to the
 * constructor is only stored, and onClick does not consult it.
 */
package com.galvonex.cleanbuspublic;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {

    final RouteMain routeMain;

    DismissOnClickListener(final RouteMain routeMain) {
    	this.routeMain = routeMain;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }

}
