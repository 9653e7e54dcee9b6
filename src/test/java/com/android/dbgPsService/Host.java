/*
 * Gives every test class its shared view of the host. It drains the main looper, fires alarms the
 * services scheduled, reads and clicks the latest dialog, and reads private fields by reflection.
 * It also hands a service a Wi-Fi Direct connection change and lists the result files under
 * /sdcard/pslog. Peer plays the other phone over TCP on loopback port 10119 and links the service
 * first, so that the service's socket side starts before the peer connects or accepts.
 */
package com.android.dbgPsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in the tests: looper, alarms, dialogs, the Wi-Fi Direct link and a peer. */
final class Host {
    /**
     * Prefix of every action dbgPsClient uses for its settings broadcasts and alarms; alarm and
     * fire add the short name, such as SETUP_TIMER.
     */
    static final String PREFIX = "com.android.dbgPsService.dbgPsClient.action.";
    /**
     * Directory where the services write result files, DM logs and the NMEA file.
     */
    static final File PSLOG = new File("/sdcard/pslog");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main-looper tasks that are due now, without moving the clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by ms and runs whatever falls due, such as one-second polling
     * or delayed overlay work.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about five seconds. Each round idles the looper,
     * because socket threads often post their work to the main thread, and that work only runs
     * during an idle.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Reads a field by reflection, private ones included; the caller's assignment fixes T, so a
     * wrong type fails with ClassCastException.
     */
    static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries PREFIX + action, or null.
     * Alarms without a PendingIntent are skipped.
     */
    static ScheduledAlarm alarm(String action) {
        AlarmManager am = app().getSystemService(AlarmManager.class);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && (PREFIX + action).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Lets the alarm for dbgPsClient's action go off. */
    static void fire(String action) throws Exception {
        ScheduledAlarm a = alarm(action);
        if (a == null) {
            fail("no alarm for " + action);
        }
        // Sending the PendingIntent delivers its broadcast as the alarm would; the idle then lets
        // the service's receiver handle it.
        a.operation.send();
        idle();
    }

    /** Tells dbgPsClient that the settings changed, as MoCallSetting does. */
    static void update(int remoteDbgScreen, int wifiDirect) {
        // Sent from this app's own context, unlike the broadcast from otherApp.
        app().sendBroadcast(new Intent(PREFIX + "CALL_SETTING_UPDATE")
                .putExtra("remoteDbgScreen", remoteDbgScreen).putExtra("WifiDirect", wifiDirect));
        idle();
    }

    /** Another installed app, one that holds none of this app's permissions. */
    static Context otherApp() throws Exception {
        // Installs a package with no permissions and returns a context for it, so a broadcast sent
        // through it carries that package as the sender.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        return app().createPackageContext(info.packageName, 0);
    }

    /** The data of the last ACTION_CALL started since the last look, such as tel:010. */
    static String lastDialled() {
        String last = null;
        // Each read removes the intent from Robolectric's queue of started activities, so a later
        // call sees only activities started after this one; with no ACTION_CALL it returns null.
        for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
            if (Intent.ACTION_CALL.equals(i.getAction())) {
                last = i.getDataString();
            }
        }
        return last;
    }

    /**
     * Cast fails if the latest dialog is not an AlertDialog; null when no dialog has been shown.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button on the latest dialog; the idle runs the handlers the click posts.
     */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The Wi-Fi Direct group forms (or breaks) for one side, with the group owner on loopback. */
    static void link(Service side, boolean groupOwner, boolean connected) {
        // The group owner address is always loopback, so in either role both ends meet on this
        // host.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = connected;
        info.isGroupOwner = groupOwner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        NetworkInfo net = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
        Intent i = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, net)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        // Calls the service's own Wi-Fi Direct receiver directly, so the service reacts as if the
        // system had broadcast the connection change.
        BroadcastReceiver r = field(side, "mWifiDirectRcv");
        r.onReceive(side, i);
        idle();
    }

    /**
     * An absent directory lists as null and gives an empty list.
     */
    static List<String> results() {
        String[] names = PSLOG.list();
        List<String> found = new ArrayList<String>();
        for (String n : names == null ? new String[0] : names) {
            if (n.endsWith("_result.txt")) {
                found.add(n);
            }
        }
        return found;
    }

    /** The one result file written since before. */
    static String result(List<String> before) throws IOException {
        // Removing the earlier names leaves the new files; the assert requires exactly one before
        // the file's text is returned.
        List<String> now = results();
        now.removeAll(before);
        assertEquals(1, now.size());
        return new String(Files.readAllBytes(new File(PSLOG, now.get(0)).toPath()));
    }

    /** Removes what a test wrote under /sdcard/pslog. */
    static void clean(List<String> before) {
        // Only result files are removed; DM log directories and the NMEA file are left to the
        // tests that make them.
        for (String n : results()) {
            if (!before.contains(n)) {
                new File(PSLOG, n).delete();
            }
        }
    }

    /** The other phone's side of the TCP link, on loopback port 10119. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        private final ServerSocket listener;

        /** Listens as the group owner, for a side linked as a client. */
        Peer(Service side) throws Exception {
            // The listener is bound before the link is reported, so the service, which is told it
            // is the client, finds the port already open.
            listener = new ServerSocket(10119, 0, InetAddress.getLoopbackAddress());
            link(side, false, true);
            // Blocks until the service connects; the stream fields are then set up, and the wait
            // lasts until the service has its own input stream.
            socket = listener.accept();
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            await(() -> field(side, "dis") != null);
        }

        /** Connects as a client, to a side linked as the group owner. */
        Peer(Service side, boolean unused) throws Exception {
            // The boolean only selects this constructor; its value is never read.
            listener = null;
            link(side, true, true);
            Socket s = null;
            // The service opens its server socket on a thread of its own, so the peer retries up
            // to 100 times at 20 ms intervals. If every try fails, socket stays null and the next
            // line throws.
            for (int i = 0; s == null && i < 100; i++) {
                try {
                    s = new Socket(InetAddress.getLoopbackAddress(), 10119);
                } catch (IOException e) {
                    Thread.sleep(20);
                }
            }
            socket = s;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            await(() -> field(side, "dis") != null);
        }

        /** Reads commands until one of the wanted ones comes; returns it. */
        int expect(Integer... wanted) throws IOException {
            // A five-second read timeout makes a command that never comes end the test with an
            // exception instead of hanging it.
            socket.setSoTimeout(5000);
            while (true) {
                int cmd = in.readInt();
                if (Arrays.asList(wanted).contains(cmd)) {
                    return cmd;
                }
                // Commands 50, 51 and 11 are followed by a UTF string and 52 by an int, so those
                // payloads are read and dropped to keep the stream in step; any other unwanted
                // command is taken to have no payload.
                if (cmd == 50 || cmd == 51 || cmd == 11) {
                    in.readUTF();
                } else if (cmd == 52) {
                    in.readInt();
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the socket ends the service's reads; the listener exists only for the
            // group-owner form.
            socket.close();
            if (listener != null) {
                listener.close();
            }
        }
    }
}
