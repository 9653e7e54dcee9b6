/*
 * The start: plays the host's part under Robolectric, no more. It sends the on/off broadcast,
 * picks the side named by -Dside (MT or MO) in the dialog, presses OK, creates the service that
 * the receiver started (and the MoCallSetting screen that dbgPsClient starts) and prints them.
 * Run: mvn -q test -Dtest=VcatStart -Dside=MO
 */
package com.android.dbgPsService;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs as a JUnit test only so that Robolectric builds the application. It prints what it finds
 * instead of asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class VcatStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.sky.intent.action.SET_WIFI_P2P_DBG_SERVICE"));
        // idle runs the receiver, which is expected to leave an AlertDialog. Without one, the
        // shadowOf call below fails.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        // Any side other than MO, including no -Dside at all, picks item 0.
        shadowOf(dialog).clickOnItem("MO".equalsIgnoreCase(System.getProperty("side")) ? 1 : 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Takes the first queued service start. If OK started none, started is null and the next
        // line throws.
        Intent started = shadowOf(app).getNextStartedService();
        Class<? extends android.app.Service> side =
                Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
        // create runs onCreate, and startCommand then delivers the intent with flags 0 and start
        // id 1.
        android.app.Service service = Robolectric.buildService(side, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private mView field by reflection, so renaming it in the service breaks this
        // line.
        View overlay = org.robolectric.util.ReflectionHelpers.getField(service, "mView");
        System.out.println("Started " + side.getSimpleName() + ", overlay shown: " + overlay.isAttachedToWindow());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's RemoteViews. Every child of the root must be a Button for
        // the loop's cast.
        ViewGroup bar = (ViewGroup) n.contentView.apply(app, null);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            System.out.println("Notification button: " + ((Button) v).getText());
        }
        // Null when the started service opened no activity. Only then is MoCallSetting skipped.
        Intent screen = shadowOf(app).getNextStartedActivity();
        if (screen != null) {
            // setup takes the screen through create, start and resume before the property is read.
            MoCallSetting setting = Robolectric.buildActivity(MoCallSetting.class, screen).setup().get();
            System.out.println("Opened " + setting.getClass().getSimpleName() + ", gsm.radio.mocalltimer = "
                    + android.os.SystemProperties.get("gsm.radio.mocalltimer"));
        }
    }
}
