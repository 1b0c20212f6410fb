/*
 * Shows the message from the msg extra of the launching intent as an alert dialog with an open
 * button and a cancel button. onCreate reads the extra and calls dialog, which builds and shows
 * the AlertDialog. The open button brings FirstActivity forward. Both buttons then end this
 * activity through onDestroy, which dismisses the dialog and finishes.
 */
package com.galvonex.cleanbuspublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class DialogActivity extends Activity {

    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;
    Context mcontext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        mcontext = this;
        // getExtras returns null when the intent carries no extras, so this activity relies on
        // being started with a bundle holding msg, as FirstActivity's receiver does.
        Bundle bundle= this.getIntent().getExtras();
        String message = bundle.getString("msg");
        dialog(message);
    }

    protected void dialog (final String message) {
        dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle("清運e點通");
        dialogBuilder.setPositiveButton("開啟",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(DialogActivity.this, FirstActivity.class);
                        // REORDER_TO_FRONT moves an existing FirstActivity instance to the top of
                        // the task instead of creating a second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        onDestroy();
                    }
                });
        dialogBuilder.setNegativeButton("取消",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        onDestroy();
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // alertDialog is assigned in dialog, which onCreate always calls, so it is set by the time
        // this runs after a normal start.
        alertDialog.dismiss();
        super.onDestroy();
        finish();
    }
}
