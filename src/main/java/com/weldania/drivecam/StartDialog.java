/*
 * Builds a warning dialog that shows the start message; it is a builder, so the caller still has
 * to create or show it. OK only dismisses. The negative button commits true under
 * start_message_key in the package's "_preferences" file and then dismisses.
 */
package com.weldania.drivecam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class StartDialog extends AlertDialog.Builder {
    public StartDialog(final Context context) {
        super(context);
        setTitle(context.getString(R.string.warning));
        setMessage(context.getString(R.string.start_message));
        setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        setNegativeButton(context.getString(R.string.start_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(context.getString(R.string.start_message_key), true);
                editor.commit();
                dialogInterface.dismiss();
            }
        });
    }
}
