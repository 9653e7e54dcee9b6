/*
 * Runs as a foreground service that pairs a phone over Wi-Fi Direct with a controlling peer,
 * exchanges int-coded commands with it over a TCP socket, and mirrors call-test progress in a
 * screen overlay. An SMS containing a marker string starts pairing: the last four characters of
 * its sender become the peer name to look for, and a matching peer triggers a P2P connect. When
 * the group forms, the group owner listens and the other side dials in, after which a CmdReceiver
 * thread reads commands while telephony callbacks push call events back. Every state change is
 * funnelled through mHandler on the main thread, and that is also where the OverlayView is
 * updated.
 */
package com.android.dbgPsService;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telecom.TelecomManager;
import android.telephony.DisconnectCause;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.ModemDb;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.qdminterface.DMMONInterface;
import com.android.qdminterface.QDMInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Only started, never bound; all work runs from callbacks registered in onCreate, plus the socket
 * threads they spawn.
 */
public class dbgPsServer extends Service {

    /**
     * Added to the WindowManager in onCreate and removed in onDestroy; many handler cases and
     * cancelTimeTick dereference it, so it must stay non-null while messages can still run.
     */
    private OverlayView mView;
    private WifiManager mWifiManager;
    private WifiP2pManager mWifiP2pManager;
    private IntentFilter intentFilter;
    private WifiP2pManager.Channel mChannel;
    /**
     * Snapshot from the last connection-change broadcast; serverSocketCreate and
     * clientSocketCreate read groupOwnerAddress from it on their own threads.
     */
    private WifiP2pInfo mWifiP2pInfo;
    /**
     * Loop guard for both clientSocketCreate's retry loop and CmdReceiver's read loop; clearing it
     * stops them at their next check.
     */
    private boolean p2pConnected = false;
    private Socket client = null;
    private ServerSocket serverSocket = null;
    private AlarmManager mAlarmManager;
    ToneGenerator mToneGenerator;
    private AlertDialog alertDlg = null;
    private PendingIntent mTimetickPoll;
    /**
     * Looper of the most recent socket thread, set before that thread posts EVENT_SOCKET_CONNECTED
     * so SocketConnected can quit it.
     */
    Looper mMyLooper = null;

    /**
     * Phase shown by the overlay's three timer circles; the peer selects it with commands 51 to
     * 54.
     */
    public enum CallTimerState {
        IDLE,
        SETUP,
        CONNECTED,
        PAUSE,
    }

    /**
     * Created in SocketConnected; dis is read only by the CmdReceiver thread, while dos is written
     * from both that thread and the main thread through synchronized methods, so replies do not
     * interleave on the wire.
     */
    DataInputStream dis;
    DataOutputStream dos;

    // Call Service Param

    private Phone phone = null;
    private CallManager cm = null;
    /**
     * Last four characters of the pairing SMS sender; compared with peer device names and cleared
     * once connected so later peer lists do not trigger another connect.
     */
    String mo_number = null;
    boolean is_dm_logging_on = false;
    boolean is_wifi_direct_on = false;

    /**
     * Call-test parameters and results, filled from the peer by readRemoteCallParam and
     * readRemoteCallResult and read directly by OverlayView.onDraw.
     */
    int call_setup_timer = 0;
    int call_attempt_cnt = 0;
    int curr_attempt_cnt = 0;
    int call_pause_timer = 0;
    int conv_duration = 0;
    int call_setup_fail_cnt = 0;
    int call_drop_cnt = 0;
    /**
     * Seconds elapsed in the current timer phase, incremented once per EVENT_TIME_TICK and reset
     * whenever a phase starts or the tick is cancelled.
     */
    int mTimetick_count = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mView = new OverlayView(this);

        // Full-width, wrap-height overlay that can neither take focus nor receive touches, so the
        // underlying UI stays usable.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_NAVIGATION_BAR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.setTitle("WifiP2p Dbg Server");

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.addView(mView, params);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        mWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (mWifiP2pManager != null) {
            // The channel delivers P2P callbacks on the main looper; if it cannot be created the
            // manager is dropped so later P2P calls are skipped.
            mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);
            if (mChannel == null) {
                Log.e("dbgServer", "Failed to set up connection with wifi p2p service");
                mWifiP2pManager = null;
            }
        } else {
            Log.e("dbgServer", "mWifiP2pManager is null !");
        }

        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // startForeground inside showServerNotification keeps the service running; it is skipped
        // only when no notification manager exists.
        if (mNotificationManager != null) {
            showServerNotification();
        }

        // Call Service Listener
        phone = PhoneFactory.getDefaultPhone();
        // The default phone must be registered with CallManager before registerCallEvent
        // subscribes to its call events.
        cm = CallManager.getInstance();
        cm.registerPhone(phone);

        registerClientService();
        registerCallEvent();
    }

    /**
     * Private broadcast action fired by the repeating alarm; it arrives in mWifiDirectRcv like the
     * P2P actions.
     */
    private static final String TIMETICK = "com.android.dbgPsService.dbgPsServer.action.TIME_TICK";
    private static final int TIMETICK_POLLING_PERIOD_MS = 1000;

    private void registerClientService() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(TIMETICK);

        // The same receiver takes the P2P and tick actions only from senders holding the service
        // permission; onDestroy's single unregisterReceiver removes both registrations.
        registerReceiver(mWifiDirectRcv, intentFilter, "com.android.dbgPsService.permission.DBG_SERVICE", null);
        // only the telephony stack, which holds BROADCAST_SMS, may deliver the pairing SMS
        registerReceiver(mWifiDirectRcv, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
                android.Manifest.permission.BROADCAST_SMS, null);
    }

    /**
     * Each event is delivered to mHandler with its own what code, and handleCallStateChange tells
     * them apart by that code.
     */
    private void registerCallEvent() {
        cm.registerForPreciseCallStateChanged(mHandler, EVENT_PRECISE_CALL_STATE_CHANGED, null);
        cm.registerForDisconnect(mHandler, EVENT_DISCONNECT, null);
        cm.registerForIncomingRing(mHandler, EVENT_INCOMING_RING, null);
        cm.registerForNewRingingConnection(mHandler, EVENT_NEW_RINGING_CONNECTION, null);
    }

    private void unregisterCallEvent() {
        cm.unregisterForPreciseCallStateChanged(mHandler);
        cm.unregisterForDisconnect(mHandler);
        cm.unregisterForIncomingRing(mHandler);
        cm.unregisterForNewRingingConnection(mHandler);
    }

    /**
     * Cancels any running alarm first so at most one repeating tick is active; the first tick
     * fires one period (1000 ms) after the call, then every period.
     */
    private void setTimeTick() {
        cancelTimeTick();
        Intent pollIntent = new Intent(TIMETICK, null);
        mTimetickPoll = PendingIntent.getBroadcast(this, 0, pollIntent, 0);
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TIMETICK_POLLING_PERIOD_MS,
                TIMETICK_POLLING_PERIOD_MS,
                mTimetickPoll);
    }

    /**
     * Also resets the displayed count to zero, which is why every phase start and the IDLE command
     * go through here.
     */
    private void cancelTimeTick() {
        if (mTimetickPoll != null) {
            mAlarmManager.cancel(mTimetickPoll);
            mTimetickPoll = null;
        }
        mTimetick_count = 0;
        mView.updateTimetickCount(mTimetick_count);
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: receivers and call callbacks are removed first so no new events
        // arrive, and cancelTimeTick runs while mView still exists.
        super.onDestroy();
        unregisterReceiver(mWifiDirectRcv);
        unregisterCallEvent();
        dmLoggingStateOff();
        cancelTimeTick();
        p2pConnected = false;

        // Closing the sockets makes CmdReceiver's blocking readInt throw, which ends that thread.
        try {
            if (serverSocket != null && serverSocket.isBound()) {
                serverSocket.close();
            }
            if (client != null && client.isConnected()) {
                client.close();
            }
        } catch (IOException e) {
        }

        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }

        // Pending messages are dropped before the view is removed and nulled, because handler
        // cases such as EVENT_TIME_TICK would dereference mView.
        mHandler.removeCallbacksAndMessages(null);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.removeView(mView);
        mView = null;
        
        ModemDb.getLocalDbInfo_String(999);
    }


    private NotificationManager mNotificationManager;



    /**
     * Builds an ongoing, maximum-priority notification with a custom layout whose exit button
     * fires a broadcast, then promotes the service to the foreground using the layout id as the
     * notification id.
     */
    private void showServerNotification() {
        Notification notification = new Notification();

        notification.when = 0;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.tickerText = null;
        notification.priority = Notification.PRIORITY_MAX;
        notification.icon = R.drawable.call_setting;

        RemoteViews rView = new RemoteViews(getPackageName(), R.layout.dbg_noti_server);
        notification.contentView = rView;

        Intent i = new Intent("android.sky.intent.action.SET_WIFI_P2P_DBG_SERVICE");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        rView.setOnClickPendingIntent(R.id.b_exit, pi);

        startForeground(R.layout.dbg_noti_server, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    CmdReceiver mCmdReceiver;
    Thread mCmdReceiverThread;

    /**
     * Starts a fresh reader thread per connection; it runs until the socket fails or p2pConnected
     * is cleared.
     */
    private void startCmdReceiver() {
        mCmdReceiver = new CmdReceiver();
        mCmdReceiverThread = new Thread(mCmdReceiver, "CmdReceiver");
        mCmdReceiverThread.start();
    }

    // Listener for wifi p2p
    private final BroadcastReceiver mWifiDirectRcv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Pairing path: only the first PDU is decoded for sender and body, so the marker must
            // appear in that part of a multipart message.
            if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                String origaddr = null;
                String msgbody = null;

                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];

                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }

                    origaddr = msgs[0].getOriginatingAddress();
                    msgbody = msgs[0].getMessageBody();
                    if (msgbody != null && msgbody.indexOf("#wifidirect-9434727#") != -1) {
                        if (origaddr != null && origaddr.length() > 4) {
                            Log.e("dbgServer", "SMS received...  wifi-direct auto configuration ------");
                            // Keeps the last four characters; for a sender "01012345678" the
                            // length is 11, so substring(7, 11) gives "5678", and any address of
                            // four or fewer characters is ignored.
                            mo_number = origaddr.substring(origaddr.length() - 4, origaddr.length());
                            WifiP2pInit(mo_number);
                        }
                    }
                }
            }

            // Alarm ticks are handed to mHandler so the counter and view change only on the main
            // thread.
            if (TIMETICK.equals(action)) {
                mHandler.sendEmptyMessage(EVENT_TIME_TICK);
            }

            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                mWifiP2pInfo = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);

                // A formed group moves on to socket setup; mo_number is cleared so further
                // peer-change broadcasts cannot request another connect.
                if (networkInfo.isConnected()) {
                    mHandler.sendEmptyMessage(EVENT_WIFI_P2P_CONNECTED);
                    mo_number = null;
                } else {
                    // On loss of the group the overlay shows Wi-Fi Direct off, sockets are torn
                    // down through the handler, and peer discovery restarts when Wi-Fi is on or
                    // unknown.
                    is_wifi_direct_on = false;
                    mView.setWifiDirectStatus(is_wifi_direct_on);
                    mHandler.sendEmptyMessage(EVENT_WIFI_P2P_DISCONNECTED);
                    if (mWifiManager == null || mWifiManager.isWifiEnabled()) {
                        if (mWifiP2pManager != null) {
                            mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    Log.d("dbgServer", " discover success ");
                                }

                                @Override
                                public void onFailure(int reasonCode) {
                                    Log.d("dbgServer", " discover fail " + reasonCode);
                                }
                            });
                        }
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

                if (mWifiP2pManager != null) {
                    // Each peer whose deviceName equals mo_number becomes currDevice and posts a
                    // connect request; with several matches the last one is left in currDevice by
                    // the time the requests are handled.
                    mWifiP2pManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            for (WifiP2pDevice device : peers.getDeviceList()) {
                                if (mo_number != null) {
                                    if (device.deviceName.equals(mo_number)) {
                                        currDevice = device;
                                        mHandler.sendEmptyMessage(EVENT_WIFI_P2P_REQ_CONNECT);
                                    }
                                }
                            }
                        }
                    });
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            }
        }
    };

    /**
     * Set from the peer-list callback and consumed by WifiP2pReqConnect.
     */
    WifiP2pDevice currDevice;

    /**
     * Handler codes: the 100s drive P2P and socket setup, the 200s call events, the 300s timer and
     * overlay updates, and 400 the one-second tick.
     */
    private static final int EVENT_CHECK_SERVER_BIND = 100;
    private static final int EVENT_CHECK_CLIENT_CONNECT = 101;
    private static final int EVENT_WIFI_P2P_DISCONNECTED = 102;
    private static final int EVENT_WIFI_P2P_CONNECTED = 103;
    private static final int EVENT_WIFI_P2P_REQ_CONNECT = 104;
    private static final int EVENT_SOCKET_CONNECTED = 105;
    private static final int EVENT_PRECISE_CALL_STATE_CHANGED = 200;
    private static final int EVENT_CALL_DIALING = 201;
    private static final int EVENT_INCOMING_RING = 202;
    private static final int EVENT_NEW_RINGING_CONNECTION = 203;
    private static final int EVENT_CALL_ACTIVE = 204;
    private static final int EVENT_DISCONNECT = 205;
    private static final int EVENT_AUTO_VOICE_ANSWER = 206;
    private static final int EVENT_CALL_TIMER_STATE = 300;
    private static final int EVENT_INIT_ATTEMPT_MAX = 301;
    private static final int EVENT_INIT_DM_LOGGING_STATE = 302;
    private static final int EVENT_TIME_TICK = 400;


    /**
     * Created in a field initializer without a looper argument, so it binds to the thread that
     * constructs the service, the main thread, where every message below is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_SERVER_BIND:
                    serverSocketCreate();
                    break;

                case EVENT_CHECK_CLIENT_CONNECT:
                    clientSocketCreate();
                    break;

                // Disconnect also stops the tick, so the overlay counter returns to zero.
                case EVENT_WIFI_P2P_DISCONNECTED:
                    WifiP2pDisconnected();
                    cancelTimeTick();
                    break;

                case EVENT_WIFI_P2P_CONNECTED:
                    WifiP2pConnected();
                    break;

                case EVENT_WIFI_P2P_REQ_CONNECT:
                    WifiP2pReqConnect();
                    break;

                // Posted even when accept or connect failed, so the Wi-Fi Direct indicator is
                // recomputed from the real socket state.
                case EVENT_SOCKET_CONNECTED:
                    SocketConnected();
                    is_wifi_direct_on = client != null && client.isConnected();
                    mView.setWifiDirectStatus(is_wifi_direct_on);
                    break;

                // All call events share one method; the derived DIALING and ACTIVE codes are
                // re-posted by that method and come back through here.
                case EVENT_PRECISE_CALL_STATE_CHANGED:
                case EVENT_CALL_DIALING:
                case EVENT_INCOMING_RING:
                case EVENT_NEW_RINGING_CONNECTION:
                case EVENT_CALL_ACTIVE:
                case EVENT_DISCONNECT:
                    handleCallStateChange(msg);
                    break;

                case EVENT_AUTO_VOICE_ANSWER:
                    voiceAutoAnswer();
                    break;

                case EVENT_CALL_TIMER_STATE:
                    receivedCallTimerState(msg.arg1);
                    break;

                case EVENT_INIT_ATTEMPT_MAX:
                    mView.setAttemptMaxCount(call_attempt_cnt);
                    break;

                case EVENT_INIT_DM_LOGGING_STATE:
                    mView.setDmloggingEnabled(is_dm_logging_on);
                    break;

                // Pre-increment: the first tick after a phase starts displays 1.
                case EVENT_TIME_TICK:
                    mView.updateTimetickCount(++mTimetick_count);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The group owner opens the listening socket and the other device connects to the owner's
     * address, so both ends run the same code with opposite roles.
     */
    private void WifiP2pConnected() {

        p2pConnected = true;

        if (mWifiP2pInfo.isGroupOwner) {
            mHandler.sendEmptyMessage(EVENT_CHECK_SERVER_BIND);
        } else {
            mHandler.sendEmptyMessage(EVENT_CHECK_CLIENT_CONNECT);
        }
    }

    /**
     * Clears p2pConnected before closing the sockets so the reader and retry loops also see the
     * stop condition, then turns DM logging off and updates the overlay.
     */
    private void WifiP2pDisconnected() {

        p2pConnected = false;
        try {
            if (serverSocket != null && serverSocket.isBound()) {
                serverSocket.close();
            }
            if (client != null && client.isConnected()) {
                client.close();
            }
        } catch (IOException e) {
        }

        dmLoggingStateOff();
        is_dm_logging_on = false;
        mHandler.sendEmptyMessage(EVENT_INIT_DM_LOGGING_STATE);
    }

    /**
     * Connects only when the matched peer is not already connected; success and failure are not
     * acted upon, since the outcome arrives later as a connection-change broadcast.
     */
    private void WifiP2pReqConnect() {

        if (currDevice != null) {
            if (currDevice.status != WifiP2pDevice.CONNECTED) {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = currDevice.deviceAddress;
                mWifiP2pManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int reason) {
                    }
                });
            }
        }
    }

    /**
     * Runs accept on a worker thread because it blocks until the peer connects; the thread then
     * keeps a Looper running until SocketConnected quits it.
     */
    private void serverSocketCreate() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                mMyLooper = Looper.myLooper();
                try {
                    // Binds port 10119 only on the group owner's P2P address; a backlog of 0
                    // leaves the queue length to the platform default.
                    serverSocket = new ServerSocket(10119, 0, mWifiP2pInfo.groupOwnerAddress);
                    client = serverSocket.accept();
                } catch (IOException e) {
                }

                mHandler.sendEmptyMessage(EVENT_SOCKET_CONNECTED);

                Looper.loop();  // Once we call quit() the loop will exit
            }
        });
        t.start();
    }

    /**
     * Retries once per second while the group is up, since the owner's listening socket may not
     * exist yet when this side starts.
     */
    private void clientSocketCreate() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                mMyLooper = Looper.myLooper();

                while (p2pConnected) {

                    try {
                        client = new Socket(mWifiP2pInfo.groupOwnerAddress.getHostAddress(), 10119);
                        if (client.isConnected()) {
                            break;
                        }
                    } catch (IOException e) {
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                // Reached on success or when p2pConnected was cleared; in the latter case the
                // handler finds no connected client and shows Wi-Fi Direct off.
                mHandler.sendEmptyMessage(EVENT_SOCKET_CONNECTED);

                Looper.loop();  // Once we call quit() the loop will exit
            }
        });
        t.start();
    }

    /**
     * Ends the socket thread by quitting its Looper, then wraps the socket streams and starts the
     * command reader only for a connected client.
     */
    private void SocketConnected() {

        mMyLooper.quit();

        if (client != null && client.isConnected()) {

            try {
                dis = new DataInputStream(client.getInputStream());
                dos = new DataOutputStream(client.getOutputStream());
            } catch (IOException e) {
            }
            startCmdReceiver();
        }
    }

    /**
     * Reads int commands until the stream fails; some commands carry extra payload that must be
     * read here before the next command, or the stream would lose sync.
     */
    class CmdReceiver implements Runnable {

        public void run() {
            int cmd;

            try {
                while (dis != null && p2pConnected) {
                    cmd = dis.readInt();
                    switch (cmd) {
                        case 10:
                            sendPhoneNumber();
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25: //disconnect
                            receivedCallState(cmd);
                            break;
                        case 30: //dmloggingstate on
                            dmLoggingStateOn();
                            is_dm_logging_on = true;
                            mHandler.sendEmptyMessage(EVENT_INIT_DM_LOGGING_STATE);
                            break;
                        case 31: //dmloggingstate commit
                            commitDMLogFiles();
                            break;
                        case 32: //dmloggingstate off
                            dmLoggingStateOff();
                            is_dm_logging_on = false;
                            mHandler.sendEmptyMessage(EVENT_INIT_DM_LOGGING_STATE);
                            break;
                        case 50: //set call param
                            readRemoteCallParam();
                            mHandler.sendEmptyMessage(EVENT_INIT_ATTEMPT_MAX);
                            break;
                        case CALL_TIMER_IDLE: //call timer
                        case CALL_TIMER_SETUP:
                        case CALL_TIMER_CONNECTED:
                        case CALL_TIMER_PAUSE:
                            // Command 52 is followed by an int with the current attempt number and
                            // 51 by a result string; 53 and 54 carry no payload.
                            if (cmd == CALL_TIMER_SETUP) {
                                try {
                                    curr_attempt_cnt = dis.readInt();
                                } catch (IOException e) {
                                }
                            } else if (cmd == CALL_TIMER_IDLE) {
                                readRemoteCallResult();
                            }
                            // The command value travels as arg1 so receivedCallTimerState can pick
                            // the phase on the main thread.
                            Message m = mHandler.obtainMessage(EVENT_CALL_TIMER_STATE, cmd, 0);
                            mHandler.sendMessage(m);
                            break;
                        case 100: //send modem debug info
                            sendModemDbgInfo();
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Maps call events to protocol codes sent to the peer (21 dialing, 23 ringing, 24 active, 25
     * disconnected); the current foreground call state decides which derived event a precise-state
     * change becomes.
     */
    private synchronized void handleCallStateChange(Message msg) {
        Call.State callState = cm.getActiveFgCallState();

        switch (msg.what) {
            case EVENT_PRECISE_CALL_STATE_CHANGED:
                if (callState == Call.State.DIALING) {
                    mHandler.sendEmptyMessage(EVENT_CALL_DIALING);
                } else if (callState == Call.State.ACTIVE) {
                    // A call that turns active before the delay expires must not be answered
                    // again, so the pending auto-answer is dropped.
                    if (mHandler.hasMessages(EVENT_AUTO_VOICE_ANSWER))
                        mHandler.removeMessages(EVENT_AUTO_VOICE_ANSWER);
                    mHandler.sendEmptyMessage(EVENT_CALL_ACTIVE);
                }
                break;

            // Writes are attempted only on a connected socket; IOExceptions are swallowed so a
            // broken link never interrupts call handling.
            case EVENT_CALL_DIALING:
                try {
                    if (client != null && client.isConnected()) {
                        dos.writeInt(21);
                    }
                } catch (IOException e) {
                }
                break;

            case EVENT_INCOMING_RING:
            case EVENT_NEW_RINGING_CONNECTION:
                try {
                    if (client != null && client.isConnected()) {
                        dos.writeInt(23);
                    }
                } catch (IOException e) {
                }
                // answer automatically unless the call becomes active first
                mHandler.sendEmptyMessageDelayed(EVENT_AUTO_VOICE_ANSWER, 3000);
                break;

            case EVENT_CALL_ACTIVE:
                try {
                    if (client != null && client.isConnected()) {
                        dos.writeInt(24);
                    }
                } catch (IOException e) {
                }
                break;

            // The AsyncResult carries the disconnected Connection, which onDisconnect reads for
            // the cause.
            case EVENT_DISCONNECT:
                onDisconnect((AsyncResult) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Answers whatever call is ringing through the telecom service; it runs three seconds after a
     * ring event unless the call became active first.
     */
    private void voiceAutoAnswer() {
        TelecomManager ts = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (ts != null) {
            ts.acceptRingingCall();
        }
    }


    /**
     * Reports every disconnect to the peer and sounds an alert locally only when the cause is a
     * missed incoming call.
     */
    private synchronized void onDisconnect(AsyncResult r) {
        Connection c = (Connection) r.result;
        int cause = c.getDisconnectCause();
        Log.e("dbgServer", "onDisconnect: connection '" + c + "', cause = " + cause);

        try {
            if (client != null && client.isConnected()) {
                dos.writeInt(25);
            }

            if (cause == DisconnectCause.INCOMING_MISSED) {
                AlertToneGenerate();
            }

        } catch (IOException e) {
        }
    }

    /**
     * With Wi-Fi off it only enables Wi-Fi; discovery is then left to the not-connected branch of
     * the connection-change handler, which calls discoverPeers once Wi-Fi is on.
     */
    private void WifiP2pInit(String devicename) {
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        } else if (mWifiP2pManager != null) {
            mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reasonCode) {
                }
            });
        }
    }

    /**
     * Reply to command 100: the header 100, an element count, then each string as modified UTF-8;
     * when no data is available a single 0 is sent instead of the header.
     */
    public synchronized void sendModemDbgInfo() {
         String[] dispText = ModemDb.getModemDb_strArray(1198);

        try {
            if (dispText != null) {
                dos.writeInt(100);
                dos.writeInt(dispText.length);
                for (int i = 0; i < dispText.length; i++) {
                    dos.writeUTF(dispText[i]);
                }
            } else {
                dos.writeInt(0);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Only command 22 gets a reply (21); 23, 24 and 25 are logged and otherwise ignored.
     */
    public synchronized void receivedCallState(int cmd) {

        Log.e("dbgServer", "receivedCallState : " + cmd);

        switch (cmd) {
            case 22:
                try {
                    dos.writeInt(21);
                } catch (IOException e) {
                }
                break;
            default:
                break;
        }
    }

    public void commitDMLogFiles() {

        QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();

        // Commits the DM log only while logging is on, and the ADB log only when it is also on.
        if (qif.getLogState() == QDMInterface.LogState.LOG_ON) {
            qif.commitLog("/sdcard/pslog/mt_dmlog");

            if (qif.getAdbLogState() == QDMInterface.LogState.LOG_ON) {
                qif.commitAdbLog();
            }
        }
    }

    public void dmLoggingStateOn() {

        QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();

        // Starting is skipped when logging is already on, so repeated 30 commands do not restart
        // the log.
        if (qif.getLogState() != QDMInterface.LogState.LOG_ON) {
            qif.startLog(qif.getLogSize() / 10);
        }
    }


    public void dmLoggingStateOff() {

        QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();

        if (qif.getLogState() == QDMInterface.LogState.LOG_ON) {
            // After stopping, the size is set to 30000000, so a later start requests a tenth of
            // whatever getLogSize then reports.
            qif.terminateLog();
            qif.setLogSize(30000000);
        }
    }

    /**
     * Reply to command 10: code 11 and the line number; nothing at all is sent when the number or
     * the operator code is empty, so the peer must not wait for a reply in that case.
     */
    public synchronized void sendPhoneNumber() {

        String msisdn = TelephonyManager.getDefault().getLine1Number();
        String simop = SystemProperties.get("gsm.sim.operator.numeric", "");

        if (TextUtils.isEmpty(msisdn) || TextUtils.isEmpty(simop)) {
            return;
        }

        String phoneNumber = msisdn;

        // For operators whose numeric code starts with "450", "+82" is replaced with "0":
        // "+821012345678" becomes "01012345678".
        if (simop.startsWith("450")) {
            phoneNumber = msisdn.replace("+82", "0");
        }

        try {
            dos.writeInt(11);
            dos.writeUTF(phoneNumber);
        } catch (IOException e) {
        }
    }

    /**
     * Wire command values for the timer phases, also used as arg1 of EVENT_CALL_TIMER_STATE.
     */
    private static final int CALL_TIMER_IDLE = 51;
    private static final int CALL_TIMER_SETUP = 52;
    private static final int CALL_TIMER_CONNECTED = 53;
    private static final int CALL_TIMER_PAUSE = 54;

    /**
     * Each phase start resets the count, loads that phase's length in seconds into the overlay,
     * switches the highlighted circle and restarts the one-second alarm.
     */
    private void startSetupTimer() {
        mTimetick_count = 0;
        mView.updateTimetickCount(mTimetick_count);
        mView.setTimetickDuration(call_setup_timer);
        mView.setCallTimerState(CallTimerState.SETUP);
        setTimeTick();
    }

    private void startConvTimer() {
        mTimetick_count = 0;
        mView.updateTimetickCount(mTimetick_count);
        mView.setTimetickDuration(conv_duration);
        mView.setCallTimerState(CallTimerState.CONNECTED);
        setTimeTick();
    }

    private void startPauseTimer() {
        mTimetick_count = 0;
        mView.updateTimetickCount(mTimetick_count);
        mView.setTimetickDuration(call_pause_timer);
        mView.setCallTimerState(CallTimerState.PAUSE);
        setTimeTick();
    }

    /**
     * Runs on the main thread; after any phase change the attempt arc is refreshed with
     * curr_attempt_cnt, which the SETUP or IDLE payload may just have changed.
     */
    public void receivedCallTimerState(int cmd) {
        switch (cmd) {
            case CALL_TIMER_IDLE:
                cancelTimeTick();
                mView.setCallTimerState(CallTimerState.IDLE);
                break;

            case CALL_TIMER_SETUP:
                startSetupTimer();
                break;

            case CALL_TIMER_CONNECTED:
                startConvTimer();
                break;

            case CALL_TIMER_PAUSE:
                startPauseTimer();
                break;

            default:
                break;
        }
        mView.updateAttemptCount(curr_attempt_cnt);
    }

    /**
     * Payload of command 50, e.g. "10,30,60,5,0,0"; fields are assigned in order, so "10,30" sets
     * only attempt count and setup timer before the array index throws and the rest keep their old
     * values.
     */
    private void readRemoteCallParam() {
        try {
            // attempt_cnt, setup_timer, conv_duration, pause_timer, drop_cnt, setup_fail_cnt
            String[] params = dis.readUTF().split(",");
            call_attempt_cnt = Integer.parseInt(params[0]);
            call_setup_timer = Integer.parseInt(params[1]);
            conv_duration = Integer.parseInt(params[2]);
            call_pause_timer = Integer.parseInt(params[3]);
            call_drop_cnt = Integer.parseInt(params[4]);
            call_setup_fail_cnt = Integer.parseInt(params[5]);
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {

        }
    }

    /**
     * Payload of command 51, e.g. "12,1,2" gives attempt 12, one drop, two setup failures; partial
     * or malformed input updates only the fields before the failure.
     */
    private void readRemoteCallResult() {
        try {
            // attempt_cnt, drop_cnt, setup_fail_cnt
            String[] params = dis.readUTF().split(",");
            curr_attempt_cnt = Integer.parseInt(params[0]);
            call_drop_cnt = Integer.parseInt(params[1]);
            call_setup_fail_cnt = Integer.parseInt(params[2]);
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {

        }
    }


    /**
     * Plays the error tone on a separate thread so the 500 ms sleeps do not block the main thread;
     * the generator is created once and reused.
     */
    private void AlertToneGenerate() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                int count = 0;
                try {
                    if (mToneGenerator == null)
                        mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                } catch (RuntimeException e) {
                    Log.w("dbgServer", "Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }

                while (true) {
                    if (mToneGenerator != null) {
                        mToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR);
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    
                    // count is checked before incrementing, so the tone starts six times (count 0
                    // through 5), about three seconds, before stopTone.
                    if (count++ >= 5) {
                        if (mToneGenerator != null)	{
                            mToneGenerator.stopTone();
                        }	
                        break;
                    }
                }
            }
        });
        t.start();
    }


    /**
     * Draws the whole dashboard from its own fields and from the service's call counters; every
     * setter stores a value and invalidates so the next onDraw shows it.
     */
    private class OverlayView extends View {

        private final Paint.FontMetricsInt mTextMetrics = new Paint.FontMetricsInt();

        private int timetick_count = 0;
        private int timetick_duration = 0;
        private int attempt_max_count = 0;
        private int attempt_count = 0;
        private boolean is_wifidirect_connected = false;
        private boolean is_dmlogging_enabled = false;
        private boolean is_gps_enabled = false;
        private boolean showWarning = false;
        private int mHeaderBottom;
        CallTimerState mState = CallTimerState.IDLE;
        /**
         * Held across draws and recomputed only once per attempt cycle, controlled by
         * need_update_rate.
         */
        Float success_rate = 0.0f;
        boolean need_update_rate = false;

        /**
         * Holds the display density, so text sized 10 * textSize scales with the screen.
         */
        private float textSize = getResources().getDisplayMetrics().density;

        private Paint mTextPaint = new Paint();

        private Paint mTextBackgroundPaint;

        OverlayView(Context c) {
            super(c);

            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(10 * textSize);
            mTextPaint.setARGB(255, 0, 0, 0);

            mTextBackgroundPaint = new Paint();
            mTextBackgroundPaint.setAntiAlias(false);
            mTextBackgroundPaint.setARGB(128,206,251,201);

            updateDisplay();
        }

        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        /**
         * mHeaderBottom is one text line plus 2 pixels; onDraw builds every position and size as
         * multiples of it.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            mTextPaint.getFontMetricsInt(mTextMetrics);
            mHeaderBottom = -mTextMetrics.ascent + mTextMetrics.descent + 2;
        }

        /**
         * Layout uses bottom as a row unit and gapsize as a seventh of it; with bottom = 35,
         * gapsize is 5, timer circles have radius 60 and the attempt circle 80.
         */
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int w =  getWidth();
            int bottom = mHeaderBottom;
            int x_pos, y_pos;
            int gapsize = bottom / 7;
            int circle_size = 0;
            int base_x = 0;
            int base_y = 0;

            x_pos = w / 2;
            y_pos = bottom * 15;

            // Translucent panel from mid-screen to 2 * gapsize from the right edge, spanning rows
            // 15 to 33.
            canvas.drawRect(x_pos, y_pos, (w - (gapsize * 2)), y_pos + (bottom * 18), mTextBackgroundPaint);

            circle_size = gapsize * 12;

            Paint tpnt = new Paint();
            tpnt.setAntiAlias(true);
            tpnt.setTextSize(12 * textSize);
            tpnt.setARGB(255, 0, 0, 255);

            // Defaults show 0 elapsed; only the active phase below replaces its label with the
            // live count.
            String setup_t = "0/" + Integer.valueOf(call_setup_timer).toString();
            String conv_t = "0/" + Integer.valueOf(conv_duration).toString();
            String pause_t = "0/" + Integer.valueOf(call_pause_timer).toString();

            Paint pnt = new Paint();
            pnt.setAntiAlias(true);

            int s_x = x_pos + bottom * 3;
            int c_x = x_pos + bottom * 7;
            int p_x = x_pos + bottom * 11;
            base_y = y_pos + bottom * 2;

            pnt.setARGB(128, 0, 0, 0);
            canvas.drawCircle(s_x, base_y, circle_size + gapsize, pnt);
            canvas.drawCircle(c_x, base_y, circle_size + gapsize, pnt);
            canvas.drawCircle(p_x, base_y, circle_size + gapsize, pnt);

            float angle = 0.0f;

            // Remaining time as a sweep: duration 30 and count 10 give 360 - 12 * 10 = 240
            // degrees; a count past the duration goes negative and is clamped to 0.
            if (timetick_duration > 0)
                angle = 360.0f - (360.0f / timetick_duration) * timetick_count;
            else
                angle = 0.0f;

            if (angle <= 0.0f)
                angle = 0.0f;

            if (mState == CallTimerState.IDLE) {
                pnt.setARGB(128, 0, 0, 0);

            } else if (mState == CallTimerState.SETUP) {
                pnt.setARGB(128, 255, 0, 0);

                RectF rectf = new RectF(s_x - circle_size, base_y - circle_size, s_x + circle_size, base_y + circle_size);
                // Sweep starts at -90, the top of the circle, and shrinks clockwise as ticks
                // accumulate.
                canvas.drawArc(rectf, -90, angle, true, pnt);

                setup_t = Integer.valueOf(timetick_count).toString() + "/" + Integer.valueOf(call_setup_timer).toString();

            } else if (mState == CallTimerState.CONNECTED) {
                pnt.setARGB(128, 255, 255, 0);

                RectF rectf = new RectF(c_x - circle_size, base_y - circle_size, c_x + circle_size, base_y + circle_size);
                canvas.drawArc(rectf, -90, angle, true, pnt);
                conv_t = Integer.valueOf(timetick_count).toString() + "/" + Integer.valueOf(conv_duration).toString();
            } else if (mState == CallTimerState.PAUSE) {
                pnt.setARGB(128, 0, 200, 0);

                RectF rectf = new RectF(p_x - circle_size, base_y - circle_size, p_x + circle_size, base_y + circle_size);
                canvas.drawArc(rectf, -90, angle, true, pnt);

                pause_t = Integer.valueOf(timetick_count).toString() + "/" + Integer.valueOf(call_pause_timer).toString();
            }

            canvas.drawText(setup_t, s_x - circle_size + (gapsize * 4), base_y + circle_size + bottom, tpnt);
            canvas.drawText(pause_t, p_x - circle_size + (gapsize * 4), base_y + circle_size + bottom, tpnt);

            // Four-digit durations use the smaller font so the conversation label fits under its
            // circle.
            if (conv_duration >= 1000)
                tpnt.setTextSize(10 * textSize);

            canvas.drawText(conv_t, c_x - circle_size + (gapsize * 4), base_y + circle_size + bottom, tpnt);

            circle_size = gapsize * 16;

            int x = x_pos + bottom * 3;
            int y = y_pos + bottom * 8;

            pnt.setARGB(128, 0, 0, 0);
            canvas.drawCircle(x, y, circle_size + gapsize, pnt);
            canvas.drawText("Call drop", x + (bottom * 3) - (gapsize * 2), y - bottom, tpnt);
            canvas.drawText("setup failure", x + (bottom * 3) - (gapsize * 2), y, tpnt);
            canvas.drawText("success rate", x + (bottom * 3) - (gapsize * 2), y + bottom + (gapsize * 2), tpnt);

            if (call_drop_cnt > 0)
                tpnt.setARGB(255, 255, 0, 0);
            else
                tpnt.setARGB(255, 0, 0, 0);

            canvas.drawText(Integer.valueOf(call_drop_cnt).toString(), x + (bottom * 9) - (gapsize * 4), y - bottom, tpnt);

            if (call_setup_fail_cnt > 0)
                tpnt.setARGB(255, 255, 0, 0);
            else
                tpnt.setARGB(255, 0, 0, 0);

            canvas.drawText(Integer.valueOf(call_setup_fail_cnt).toString(), x + (bottom * 9) - (gapsize * 4), y, tpnt);

            tpnt.setARGB(255, 0, 0, 255);

            // Seeing SETUP arms the latch, and the first draw in IDLE afterwards computes the rate
            // once: 10 attempts, 1 setup failure and 1 drop give (10 - 2) / 10 * 100 = 80.0.
            if (mState == CallTimerState.SETUP) {
                need_update_rate = true;
            }

            if (mState == CallTimerState.IDLE && need_update_rate) {
                need_update_rate = false;
                success_rate = ((float) (curr_attempt_cnt - (call_setup_fail_cnt + call_drop_cnt)) / curr_attempt_cnt) * 100;
            }

            // Non-positive rates display as 0.0.
            canvas.drawText("( " + Float.valueOf((success_rate > 0) ? success_rate : 0.0f).toString() + " % )", x + (bottom * 3), y + (bottom * 2) + (gapsize * 2), tpnt);

            pnt.setARGB(128, 0, 153, 0);

            base_x = x;
            base_y = y;

            RectF rectf = new RectF(base_x - circle_size, base_y - circle_size, base_x + circle_size, base_y + circle_size);

            // Progress arc: max 20 and count 5 give angle 360 - 18 * 5 = 270, and drawing 360 -
            // angle sweeps 90 degrees, a quarter, for a quarter of the attempts done.
            if (attempt_max_count > 0)
                angle = 360.0f - (360.0f / attempt_max_count) * attempt_count;
            else
                angle = 0.0f;

            if (angle <= 0.0f)
                angle = 0.0f;

            canvas.drawArc(rectf, -90, 360 - angle, true, pnt);

            String attempt_t = Integer.valueOf(attempt_count).toString() + "/" + Integer.valueOf(attempt_max_count).toString();
            tpnt.setTextSize(12 * textSize);
            // Label offset shrinks as the numbers gain digits so the text stays centred under the
            // circle.
            int attempt_text_x = (attempt_max_count >= 10) ? gapsize * 6 : gapsize * 10;

            if (attempt_count >= 100)
                attempt_text_x = gapsize * 4;

            if (attempt_max_count >= 1000) {
                tpnt.setTextSize(10 * textSize);
                attempt_text_x = gapsize * 4;
            }

            canvas.drawText(attempt_t, x - circle_size + attempt_text_x, y + circle_size + bottom, tpnt);

            circle_size = gapsize * 4;

            // DM logging and wifi p2p state
            base_x = x_pos + bottom * 2;
            int dm_y = y_pos + bottom * 13;
            int wifi_y = y_pos + bottom * 15;

            pnt.setARGB(128, 0, 0, 0);

            canvas.drawCircle(base_x, dm_y, circle_size + gapsize, pnt);
            canvas.drawCircle(base_x, wifi_y, circle_size + gapsize, pnt);

            canvas.drawText("DM logging", base_x + bottom, (circle_size / 2) + dm_y, tpnt);
            canvas.drawText("WiFi-Direct", base_x + bottom, (circle_size / 2) + wifi_y, tpnt);

            pnt.setARGB(128, 255, 0, 0);

            if (is_dmlogging_enabled) {
                canvas.drawCircle(base_x, dm_y, circle_size, pnt);
            }

            if (is_wifidirect_connected) {
                canvas.drawCircle(base_x, wifi_y, circle_size, pnt);
            }

            // The line number is read on every draw rather than cached.
            String msisdn = TelephonyManager.getDefault().getLine1Number();
            if (msisdn == null)
                msisdn = "- msisdn is null -";

            tpnt.setARGB(255, 255, 0, 0);
            canvas.drawText(msisdn, base_x + bottom, (bottom * 17) + y_pos, tpnt);

        }

        void updateDisplay() {
            invalidate();
        }

        public void setWifiDirectStatus(boolean state) {
            is_wifidirect_connected = state;
            updateDisplay();
        }

        public void setDmloggingEnabled(boolean state) {
            is_dmlogging_enabled = state;
            updateDisplay();
        }

        /**
         * A new phase length also zeroes the displayed count.
         */
        public void setTimetickDuration(int tick_count) {
            timetick_duration = tick_count;
            timetick_count = 0;
            updateDisplay();
        }

        public void setCallTimerState(CallTimerState state) {
            mState = state;
            updateDisplay();
        }

        public void updateTimetickCount(int tick_count) {
            timetick_count = tick_count;
            updateDisplay();
        }

        public void setAttemptMaxCount(int attempt_count) {
            attempt_max_count = attempt_count;
            updateDisplay();
        }

        public void updateAttemptCount(int attempt_cnt) {
            attempt_count = attempt_cnt;
            updateDisplay();
        }
    }
}
