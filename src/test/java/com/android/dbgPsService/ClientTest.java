/*
 * Drives dbgPsClient, the MO side, through Robolectric: settings arrive as the
 * gsm.radio.mocalltimer property plus a CALL_SETTING_UPDATE broadcast, calls are placed and ended
 * through StandInRadio, and the service's alarms are fired by hand to step the call loop. Each
 * test reads the outcome from the service's private counters, its overlay fields, the latest
 * dialog and the result file it writes under /sdcard/pslog. Tests that need the MT side's answers
 * open a Host.Peer, which plays the other phone over a loopback socket.
 */
package com.android.dbgPsService;

import static com.android.dbgPsService.Host.PREFIX;
import static com.android.dbgPsService.Host.alarm;
import static com.android.dbgPsService.Host.app;
import static com.android.dbgPsService.Host.dialog;
import static com.android.dbgPsService.Host.field;
import static com.android.dbgPsService.Host.fire;
import static com.android.dbgPsService.Host.idle;
import static com.android.dbgPsService.Host.lastDialled;
import static com.android.dbgPsService.Host.message;
import static com.android.dbgPsService.Host.press;
import static com.android.dbgPsService.Host.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.SystemProperties;
import android.telephony.DisconnectCause;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.StandInRadio;
import com.android.qdminterface.DMMONInterface;
import com.android.qdminterface.QDMInterface;
import com.android.wifidirect.ShadowWifiP2pRadio;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** The MO side: applying the settings, the call loop, its failures and the MT state it uses. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    static final String NUMBER = "01077778888";
    /**
     * Result files that already exist before the test runs, so that Host.result can pick out the
     * one new file and tearDown removes only files this test wrote.
     */
    final List<String> before = Host.results();
    /**
     * The service is created but never started, so each test begins with dbgPsClient as onCreate
     * leaves it.
     */
    final ServiceController<dbgPsClient> controller = Robolectric.buildService(dbgPsClient.class).create();
    final dbgPsClient client = controller.get();
    /**
     * Read in the Wi-Fi tests to check that applying the settings switches Wi-Fi on or off.
     */
    final WifiManager wifi = app().getSystemService(WifiManager.class);

    /**
     * Destroys the service only while its overlay field is still set, then deletes the result
     * files this test added.
     */
    @After
    public void tearDown() {
        if (field(client, "mView") != null) {
            controller.destroy();
        }
        Host.clean(before);
    }

    /**
     * Reads a private field of the service's overlay view by reflection, for example attempt_count
     * or showWarning.
     */
    private <T> T overlay(String name) {
        return field(field(client, "mView"), name);
    }

    /**
     * Only writes the property; the service reads it when the next call starts or when a settings
     * update arrives.
     */
    private static void settings(String value) {
        SystemProperties.set("gsm.radio.mocalltimer", value);
    }

    /** The dialer places the call; the far end answers when answered is set. */
    static void dial(boolean answered) {
        StandInRadio.dial(NUMBER);
        idle();
        if (answered) {
            StandInRadio.answer();
            idle();
        }
    }

    /**
     * The fourth field becomes attempt_max_count (3) and a sixth field of 1 turns DM logging on,
     * and a WifiDirect extra of 0 leaves Wi-Fi off. After the sixth field goes back to 0, logging
     * stops, and with a first field of 30 the test expects a log size of 30 * 1000 * 1000.
     */
    @Test
    public void settingUpdateAppliesTimersAttemptsLoggingAndWifiOff() {
        settings("30,20,5,3,0,1,0");
        update(0, 0);
        assertEquals(3, (int) overlay("attempt_max_count"));
        assertTrue(overlay("is_dmlogging_enabled"));
        QDMInterface dm = DMMONInterface.getDMMONInterfaceInstance();
        assertEquals(QDMInterface.LogState.LOG_ON, dm.getLogState());
        assertFalse(wifi.isWifiEnabled());

        settings("30,20,5,3,0,0,0");
        update(0, 0);
        assertEquals(QDMInterface.LogState.LOG_OFF, dm.getLogState());
        assertEquals(30 * 1000 * 1000, dm.getLogSize());
    }

    /**
     * A settings broadcast from another package must change nothing, so Wi-Fi stays off. The first
     * real update only turns Wi-Fi on. The second names the device after the last four digits of
     * the line number and starts discovery, so a number ending in 5678 gives the name "5678".
     */
    @Test
    public void wifiDirectTurnsWifiOnThenNamesTheDeviceAndDiscovers() throws Exception {
        shadowOf(TelephonyManager.getDefault()).setLine1Number("01012345678");
        ShadowWifiP2pRadio radio = Shadow.extract(app().getSystemService(WifiP2pManager.class));
        wifi.setWifiEnabled(false);
        Host.otherApp().sendBroadcast(new Intent(PREFIX + "CALL_SETTING_UPDATE")
                .putExtra("remoteDbgScreen", 0).putExtra("WifiDirect", 1));
        idle();
        assertFalse(wifi.isWifiEnabled());
        update(0, 1);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(radio.isDiscovering());
        update(0, 1);
        assertEquals("5678", radio.getDeviceName());
        assertTrue(radio.isDiscovering());
    }

    /**
     * With two attempts, ending the first answered call's conversation shows no dialog but arms
     * the pause, and the pause alarm redials. Ending the second call reaches 2 of 2, so no pause
     * is armed. The Statistics dialog appears, and the result file reports a 100.0% success rate
     * because both calls connected.
     */
    @Test
    public void callLoopRedialsAfterThePauseAndSavesTheStatistics() throws Exception {
        settings("28,10,7,2,0,0,0");
        dial(true);
        assertNotNull(alarm("CONV_TIMER"));
        fire("CONV_TIMER");
        assertNull(ShadowDialog.getLatestDialog());
        fire("PAUSE_TIMER");
        assertEquals("tel:" + NUMBER, lastDialled());
        dial(true);
        assertEquals(2, (int) overlay("attempt_count"));
        fire("CONV_TIMER");
        assertNull(alarm("PAUSE_TIMER"));
        assertEquals("Statistics", shadowOf(dialog()).getTitle());
        assertTrue(message(dialog()).contains("Total Attempt (2/2)"));
        assertTrue(Host.result(before).contains("Success rate (100.0%)"));
    }

    /**
     * The fifth field is 0, so a setup-timer expiry counts one setup failure, turns the overlay's
     * warning on and finishes the test instead of pausing. Both the dialog and the result file
     * show the failure.
     */
    @Test
    public void setupTimerExpiryIsASetupFailureAndEndsTheTestWithoutRedial() throws Exception {
        settings("28,10,7,2,0,0,0");
        dial(false);
        fire("SETUP_TIMER");
        assertEquals(1, (int) field(client, "call_setup_fail_cnt"));
        assertTrue(overlay("showWarning"));
        assertNull(alarm("PAUSE_TIMER"));
        assertTrue(message(dialog()).contains("Setup Fail (1)"));
        assertTrue(Host.result(before).contains("Setup Fail("));

        // the user exits while the overlay still blinks red
        controller.destroy();
        // Runs the overlay's delayed work after the service is gone; the test passes only if none
        // of it throws.
        Host.idleFor(3000);
    }

    /**
     * The fifth field is 1, so failures redial. A NORMAL disconnect before the call is answered
     * counts as a setup failure, and one after the answer counts as a drop. Both arm the pause
     * timer for the next attempt.
     */
    @Test
    public void failuresRedialOnlyWithRedialUponFailure() throws Exception {
        settings("28,10,7,3,1,0,0");
        dial(false);
        StandInRadio.disconnect(DisconnectCause.NORMAL);
        idle();
        assertEquals(1, (int) field(client, "call_setup_fail_cnt"));
        assertNotNull(alarm("PAUSE_TIMER"));

        fire("PAUSE_TIMER");
        dial(true);
        StandInRadio.disconnect(DisconnectCause.NORMAL);
        idle();
        assertEquals(1, (int) field(client, "call_drop_cnt"));
        assertNotNull(alarm("PAUSE_TIMER"));
    }

    /**
     * A LOCAL disconnect counts neither as a failure nor as an attempt, and it neither pauses nor
     * ends the test.
     */
    @Test
    public void aCallTheUserCancelsIsNotCounted() {
        settings("28,10,7,2,0,0,0");
        dial(false);
        StandInRadio.disconnect(DisconnectCause.LOCAL);
        idle();
        assertEquals(0, (int) field(client, "call_setup_fail_cnt"));
        assertEquals(0L, (long) field(client, "curr_attempt_cnt"));
        assertNull(alarm("PAUSE_TIMER"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The CLEAR_ALL_TIMER broadcast only asks. The setup-failure count stays at 1 until the
     * positive button is pressed, and only then are the failure and attempt counts set to 0.
     */
    @Test
    public void clearAsksThenResetsTheCounts() throws Exception {
        settings("28,10,7,3,1,0,0");
        dial(false);
        fire("SETUP_TIMER");
        app().sendBroadcast(new Intent(PREFIX + "CLEAR_ALL_TIMER"));
        idle();
        assertEquals("Call history will be initialized...", message(dialog()));
        assertEquals(1, (int) field(client, "call_setup_fail_cnt"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, (int) field(client, "call_setup_fail_cnt"));
        assertEquals(0L, (long) field(client, "curr_attempt_cnt"));
    }

    /**
     * The peer waits for the client's command 10 and answers with 11 and its number, which the
     * client offers in a dialog. Start Now dials that number. If MO_START_TIMER then fires, the
     * client reports an unknown error; confirming it dials again and arms the timer once more.
     */
    @Test
    public void noCallAfterStartNowIsAnUnknownFailureAndRestartDialsAgain() throws Exception {
        try (Host.Peer mt = new Host.Peer(client)) {
            assertEquals(10, mt.expect(10));
            mt.out.writeInt(11);
            mt.out.writeUTF("01055556666");
            Host.await(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("Other side Number : 01055556666", message(dialog()));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("tel:01055556666", lastDialled());
            fire("MO_START_TIMER");
            assertEquals("Unknown MO Call Error !!!", message(dialog()));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("tel:01055556666", lastDialled());
            assertNotNull(alarm("MO_START_TIMER"));
        }
    }

    /**
     * After the unanswered dial the client sends 22, and the peer's reply of 23 leaves the
     * answered-then-ended call counted as a setup failure. On the second call the peer sends 24,
     * which moves Remote_mtcallstate to CONNECTED, and the same answer-and-disconnect sequence now
     * counts as a drop while the setup-failure count stays at 1.
     */
    @Test
    public void withAPeerTheMtStateTellsASetupFailureFromADrop() throws Exception {
        settings("28,10,7,3,1,0,0");
        try (Host.Peer mt = new Host.Peer(client)) {
            dial(false);
            assertEquals(22, mt.expect(22));
            mt.out.writeInt(23);
            StandInRadio.answer();
            idle();
            StandInRadio.disconnect(DisconnectCause.NORMAL);
            idle();
            assertEquals(1, (int) field(client, "call_setup_fail_cnt"));

            fire("PAUSE_TIMER");
            dial(false);
            mt.out.writeInt(24);
            // The peer's int arrives on the client's socket-reading thread, so the test polls
            // until that thread has updated the MT state.
            Host.await(() -> field(client, "Remote_mtcallstate") == dbgPsClient.MTcallstate.CONNECTED);
            StandInRadio.answer();
            idle();
            StandInRadio.disconnect(DisconnectCause.NORMAL);
            idle();
            assertEquals(1, (int) field(client, "call_drop_cnt"));
            assertEquals(1, (int) field(client, "call_setup_fail_cnt"));
        }
    }
}
