/*
 * Tests the receiver for the TOGGLE broadcast. When no side is running, it offers a choice dialog
 * whose OK starts dbgPsServer (item 0, preselected) or dbgPsClient (item 1, which also opens
 * MoCallSetting). When a side is already running, it stops that side without asking. Each started
 * side is checked for an attached overlay and an ongoing foreground notification with its own
 * layout.
 */
package com.android.dbgPsService;

import static com.android.dbgPsService.Host.app;
import static com.android.dbgPsService.Host.dialog;
import static com.android.dbgPsService.Host.field;
import static com.android.dbgPsService.Host.idle;
import static com.android.dbgPsService.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The on/off broadcast: starting either side and stopping it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Broadcast action that starts or stops a side.
     */
    static final String TOGGLE = "android.sky.intent.action.SET_WIFI_P2P_DBG_SERVICE";

    /**
     * Picks item (0 leaves the preselected one) and confirms, then builds the service Robolectric
     * recorded with its start intent. It checks that the service's overlay is attached and that
     * its foreground notification is ongoing and uses the given layout. The caller must call
     * onDestroy on the returned service.
     */
    private <T extends Service> T choose(int item, Class<T> side, int layout) {
        app().sendBroadcast(new Intent(TOGGLE));
        idle();
        if (item > 0) {
            shadowOf(dialog()).clickOnItem(item);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(side.getName(), started.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(side, started).create();
        idle();
        View overlay = field(c.get(), "mView");
        assertTrue(overlay.isAttachedToWindow());
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(layout, n.contentView.getLayoutId());
        return c.get();
    }

    @Test
    public void okOnThePreselectedItemStartsTheMtSide() {
        choose(0, dbgPsServer.class, R.layout.dbg_noti_server).onDestroy();
    }

    @Test
    public void secondItemStartsTheMoSideAndItsSettings() {
        dbgPsClient client = choose(1, dbgPsClient.class, R.layout.dbg_noti_client);
        assertEquals(MoCallSetting.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        client.onDestroy();
    }

    /**
     * ActivityManager reports dbgPsServer as running, so the broadcast stops it and shows no
     * dialog.
     */
    @Test
    public void broadcastWhileASideRunsStopsItWithoutDialog() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), dbgPsServer.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
        app().sendBroadcast(new Intent(TOGGLE));
        idle();
        assertEquals(dbgPsServer.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
