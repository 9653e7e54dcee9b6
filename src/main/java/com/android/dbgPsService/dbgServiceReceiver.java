/*
 * Starts or stops the call-test services when a custom broadcast arrives. If dbgPsServer or
 * dbgPsClient is running, it stops them and shows nothing. Otherwise it shows a system dialog
 * where the user picks termination or origination, and OK starts dbgPsServer or dbgPsClient to
 * match. The choiceIdx field passes the picked row from the list listener to the OK listener.
 */
package com.android.dbgPsService;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import java.util.List;

public class dbgServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if(intent.getAction().equals("android.sky.intent.action.SET_WIFI_P2P_DBG_SERVICE")) {
            SetDbgService(context);
        }
    }

    private boolean stopRunningService(Context context) {
        boolean found = false;
        ActivityManager am = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

        // The loop does not stop at the first match, so if both services run, both are stopped;
        // found is true if either was running.
        for (int i = 0; i<rs.size(); i++) {
            ActivityManager.RunningServiceInfo rsi = rs.get(i);
            if(rsi.service.getClassName().equals("com.android.dbgPsService.dbgPsServer")) {
                context.stopService(new Intent().setClassName("com.android.dbgPsService",
                        "com.android.dbgPsService.dbgPsServer"));
                found = true;
            }
            if(rsi.service.getClassName().equals("com.android.dbgPsService.dbgPsClient")) {
                context.stopService(new Intent().setClassName("com.android.dbgPsService",
                        "com.android.dbgPsService.dbgPsClient"));
                found = true;
            }
        }
        return found;
    }

    /**
     * A field, not a local, because the anonymous list listener has to change it. It is reset to 0
     * for each dialog to match the row that starts selected.
     */
    int choiceIdx = 0;
	private void SetDbgService(Context context)	{
        if(!stopRunningService(context)) {
            // Row 0 starts dbgPsServer and row 1 starts dbgPsClient.
            final String[] array_item = { "Mobile Termination", "Mobile Origination" };
            final Context mContext;

            choiceIdx = 0;
            mContext = context;
            AlertDialog.Builder alertDlg = new AlertDialog.Builder( context )
                    .setTitle("Voice Call Auto Test (VCAT 1.0)" )
                    .setCancelable(false)
                    .setSingleChoiceItems( array_item, 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                    choiceIdx = which;
                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(choiceIdx == 0) {
                                        mContext.startService(new Intent().setClassName("com.android.dbgPsService",
                                                "com.android.dbgPsService.dbgPsServer"));
                                    } else {
                                        mContext.startService(new Intent().setClassName("com.android.dbgPsService",
                                                "com.android.dbgPsService.dbgPsClient"));
                                    }
                                }
                            });
            AlertDialog dialog = alertDlg.create();
            // A receiver's context has no activity window, so the dialog is given a system window
            // type to be shown at all.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            dialog.show();
        }
	}
}
