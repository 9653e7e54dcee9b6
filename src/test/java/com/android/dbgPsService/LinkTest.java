/*
 * Runs both services at once, with dbgPsServer as group owner and dbgPsClient as client over
 * loopback. The tests check that the MO gets the MT's number and dials it, and that the MT mirrors
 * the MO's call parameters, states and DM logging. They also check the remote debug screen, where
 * the MO polls the MT's modem lines once a second until it is turned off. Work arrives on socket
 * threads, so most checks use Host.await.
 */
package com.android.dbgPsService;

import static com.android.dbgPsService.Host.await;
import static com.android.dbgPsService.Host.dialog;
import static com.android.dbgPsService.Host.field;
import static com.android.dbgPsService.Host.fire;
import static com.android.dbgPsService.Host.idle;
import static com.android.dbgPsService.Host.link;
import static com.android.dbgPsService.Host.message;
import static com.android.dbgPsService.Host.press;
import static com.android.dbgPsService.Host.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemProperties;
import android.telephony.DisconnectCause;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.ModemDb;
import com.android.internal.telephony.StandInRadio;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Both sides linked over loopback port 10119: the number exchange, the MT mirror and the remote debug screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * The MT side, linked as group owner.
     */
    ServiceController<dbgPsServer> mt;
    /**
     * The MO side, linked as client.
     */
    ServiceController<dbgPsClient> mo;
    final List<String> before = Host.results();

    /**
     * Both services are created before either is linked, so the MT's listener and the MO's
     * connection start in the same run. The test waits for the number dialog, which shows that the
     * exchange has completed.
     */
    @Before
    public void linkBothSides() throws Exception {
        // The line number carries a country code; the MO is expected to show and dial it without
        // that prefix.
        shadowOf(TelephonyManager.getDefault()).setLine1Number("+821012345678");
        SystemProperties.set("gsm.sim.operator.numeric", "45005");
        SystemProperties.set("gsm.radio.mocalltimer", "28,10,7,4,1,0,0");
        mt = Robolectric.buildService(dbgPsServer.class).create();
        mo = Robolectric.buildService(dbgPsClient.class).create();
        idle();
        link(mt.get(), true, true);
        link(mo.get(), false, true);
        await(() -> ShadowDialog.getLatestDialog() != null);
    }

    @After
    public void tearDown() {
        idle();
        mt.destroy();
        mo.destroy();
        Host.clean(before);
    }

    /**
     * Reads a field of the MT side's overlay view by reflection.
     */
    private <T> T mtView(String name) {
        return field(field(mt.get(), "mView"), name);
    }


    /**
     * The MT's number reaches the MO in a dialog, and Start Now dials it.
     */
    @Test
    public void moAsksForTheMtNumberAndStartNowDialsIt() {
        assertEquals("Other side Number : 01012345678", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:01012345678", Host.lastDialled());
    }

    /**
     * Attempts (4) and the setup timer (28) reach the MT from the MO's settings. The MT overlay
     * then follows the MO's call from setup to connected to pause, and a NORMAL disconnect after
     * the answer counts as a drop on the MT too.
     */
    @Test
    public void mtMirrorsCallParametersTimerStatesAndResults() throws Exception {
        await(() -> (int) mtView("attempt_max_count") == 4);
        assertEquals(28, (int) field(mt.get(), "call_setup_timer"));
        StandInRadio.dial("01012345678");
        await(() -> mtView("mState") == dbgPsServer.CallTimerState.SETUP);
        assertEquals(1, (int) mtView("attempt_count"));
        StandInRadio.answer();
        await(() -> mtView("mState") == dbgPsServer.CallTimerState.CONNECTED);
        StandInRadio.disconnect(DisconnectCause.NORMAL);
        await(() -> (int) field(mt.get(), "call_drop_cnt") == 1);
        await(() -> mtView("mState") == dbgPsServer.CallTimerState.PAUSE);
    }

    /**
     * Turning DM logging on also switches it on in the MT's overlay. A setup failure then makes
     * the MT create mt_dmlog/adb, and turning it off switches the MT back.
     */
    @Test
    public void mtFollowsDmLoggingOnCommitAndOff() throws Exception {
        File mtLog = new File(Host.PSLOG, "mt_dmlog");
        File moLog = new File(Host.PSLOG, "mo_dmlog");
        try {
            SystemProperties.set("gsm.radio.mocalltimer", "28,10,7,4,1,1,0");
            update(0, 1);
            await(() -> mtView("is_dmlogging_enabled"));
            StandInRadio.dial("01012345678");
            idle();
            fire("SETUP_TIMER");
            await(() -> mtLog.isDirectory());
            assertTrue(new File(mtLog, "adb").isDirectory());
            SystemProperties.set("gsm.radio.mocalltimer", "28,10,7,4,1,0,0");
            update(0, 1);
            await(() -> !(boolean) mtView("is_dmlogging_enabled"));
        } finally {
            // Deletes children before their parents, since File.delete removes only empty
            // directories.
            for (File f : new File[] {new File(mtLog, "adb"), mtLog, new File(moLog, "adb"), moLog}) {
                f.delete();
            }
        }
    }

    /**
     * Turning the remote debug screen on makes the MO's overlay show the MT's modem lines, and a
     * change on the MT side shows up after the next one-second poll. Wrapping the MO's output
     * stream records what it sends during one second: exactly one int 100. Turning the screen off
     * removes pending message 107 from the handler and hides the lines.
     */
    @Test
    public void remoteDebugScreenPollsTheMtModemLinesUntilTurnedOff() throws Exception {
        String[] lines = {"RAT LTE", "Band 3", "RSRP -90", "SINR 12", "Cell 421"};
        ModemDb.set(1198, lines);
        update(1, 1);
        Object view = field(mo.get(), "mView");
        await(() -> Objects.deepEquals(field(view, "strDbgInfo"), lines));
        assertTrue(field(view, "dbgInfoEnabled"));
        ModemDb.set(1198, "RAT WCDMA", "Band 1", "RSCP -80", "EcIo -6", "Cell 7");
        Host.idleFor(1000);
        await(() -> "RAT WCDMA".equals(((String[]) field(view, "strDbgInfo"))[0]));
        update(1, 1);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        OutputStream toMt = field(mo.get(), "dos");
        // Copies each byte to sent and still forwards it to the MT, so the link keeps working.
        ReflectionHelpers.setField(mo.get(), "dos", new DataOutputStream(new FilterOutputStream(toMt) {
            @Override
            public void write(int b) throws IOException {
                sent.write(b);
                super.write(b);
            }
        }));
        Host.idleFor(1000);
        assertArrayEquals("one ask (int 100) a second", new byte[] {0, 0, 0, 100}, sent.toByteArray());
        update(0, 1);
        Handler handler = field(mo.get(), "mHandler");
        assertFalse(handler.hasMessages(107));
        assertFalse("overlay still shows the lines", field(view, "dbgInfoEnabled"));
    }
}
