/*
 * Runs a foreground service that places a series of outgoing calls, times each phase with alarms,
 * counts setup failures and drops, and draws the progress in a system overlay. Telephony events
 * from CallManager, alarm broadcasts and Wi-Fi Direct broadcasts all become messages on mHandler,
 * which runs on the main looper. That handler drives a cycle of start window, setup timer,
 * conversation timer and pause timer. Over a Wi-Fi Direct TCP link on port 10119, a peer can send
 * the number to call, report its own call state and return debug text, while this side sends its
 * parameters, timer phases and counters. OverlayView draws from values pushed through its setters
 * and from the service's fields. Registration of receivers, call listeners and locinfo waits for a
 * REGISTER_CLIENT_SERVICE message posted at the end of onCreate.
 */
package com.android.dbgPsService;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.DisconnectCause;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.CallStateException;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.qdminterface.DMMONInterface;
import com.android.qdminterface.QDMInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class dbgPsClient extends Service {

	/**
	 * Added to the window manager in onCreate and removed in onDestroy, after which it is null, so
	 * nothing that touches it may run after onDestroy.
	 */
	private OverlayView mView = null;
	
	/**
	 * Created only in registerClientService, so it is null until REGISTER_CLIENT_SERVICE has been
	 * handled; each use checks for null.
	 */
	dbgLocationInfo locinfo;
	
	/**
	 * Holds the one phase alarm (start, setup, conversation or pause) that cancelAlarmTimer can
	 * cancel; each setAlarmTimer call with a positive timer overwrites it.
	 */
	private PendingIntent mPendingPollIntent;
	private AlarmManager mAlarmManager;
	/**
	 * Repeating one-second alarm that advances the overlay's elapsed-seconds count; null when no
	 * phase is being timed.
	 */
	private PendingIntent mTimetickPoll;
	NotificationManager mNotificationManager;
	private CallManager mCM;
	private Phone phone=null;
	
	/**
	 * Input side of the peer socket, set in SocketConnected and read only by the CmdReceiver
	 * thread.
	 */
	DataInputStream dis;

	CmdReceiver mCmdReceiver;
	Thread mCmdReceiverThread;

	/**
	 * Reads commands from the peer on its own thread and passes results to mHandler, so state and
	 * view changes happen on the main thread. Each command is an int, optionally followed by a
	 * payload whose layout depends on the command.
	 */
	class CmdReceiver implements Runnable {
		public void run() {
			try {
				// p2pConnected is checked only between commands; a blocked read ends when the
				// socket closes, and any IOException, including end of stream, ends the thread
				// silently.
				while (dis != null && p2pConnected) {
					int cmd = dis.readInt();
					switch (cmd) {
					case 11: // remote side sends the number to call
						// The number is stored before the popup is posted, so the dialog and a
						// later startAutoMoCall both read this value.
						mo_number = dis.readUTF();
						if(mo_number != null && mo_number.length() > 0) {
							mHandler.sendEmptyMessage(AUTO_MOCALL_POPUP);
						}
						break;
					case 100: // remote debug info reply
						// The payload is a count followed by that many UTF strings; a negative
						// count ends the reader through the thrown IOException.
						int strlength = dis.readInt();
						if(strlength < 0) {
							throw new IOException("Invalid debug info count: " + strlength);
						}
						List<String> received = new ArrayList<String>();
						for(int i=0; i<strlength; i++) {
							received.add(dis.readUTF());
						}
						// dbginfo is assigned only after every string has been read, so it never
						// holds a partly filled array.
						dbginfo = received.toArray(new String[received.size()]);
						// Only replies with at least five entries are shown, because onDraw reads
						// indexes 0 to 4 without checking the length.
						if(strlength > 4) {
							mHandler.sendEmptyMessage(DBGINFO_DISP_CHANGE);
						}
						break;
					// These peer call-state reports carry no payload; the command value travels in
					// arg1 to ReceivedCallState.
					case 21:
					case 23:
					case 24:
					case 25:
						Message m = mHandler.obtainMessage(MTCALL_STATE_CHANGE, cmd, 0);
						mHandler.sendMessage(m);
						break;
					default:
						break;
					}
				}
			} catch(IOException e) {
				
			}
		}
	}
	private ServerSocket serverSocket = null;
	private Socket client = null;
	DataOutputStream dos;
	private WifiP2pInfo mWifiP2pInfo;
	private WifiManager mWifiManager;
	/**
	 * Set by WifiP2pConnected and cleared on disconnect or destroy; it keeps the client connect
	 * retry loop and the command reader running.
	 */
	private boolean p2pConnected = false;
	/**
	 * Last call state reported by the peer; while the socket is up, onDisconnect counts a setup
	 * failure when this is not CONNECTED.
	 */
	MTcallstate Remote_mtcallstate = MTcallstate.IDLE;
	/**
	 * IDLE until the first DIALING event of an attempt, SETUP until the call turns ACTIVE, then
	 * back to IDLE in onDisconnect.
	 */
	MOcallstate mocallstate = MOcallstate.IDLE;
	public enum MOcallstate {
		IDLE,
		SETUP,
		CONNECTED
	}
	public enum MTcallstate {
		IDLE,
		DIALING,
		INCOMING,
		CONNECTED,
		DISCONNECTED
	}
	/**
	 * Mirrored into the overlay to choose which phase circle is animated.
	 */
	public enum CallTimerState {
		IDLE,
		SETUP,
		CONNECTED,
		PAUSE
	}
	CallTimerState calltimerstate = CallTimerState.IDLE;
	/**
	 * Number dialled by startAutoMoCall; set by the peer's command 11 or taken from the first
	 * connection of a call seen dialling.
	 */
	String mo_number = null;
	/**
	 * Series counters; only clearStatusCount resets them to zero, while onDisconnect adjusts them
	 * per call.
	 */
	int call_setup_fail_cnt = 0;
	int call_drop_cnt = 0;
	/**
	 * Conversation phase length in seconds; 0 disables the conversation timer and drop counting.
	 */
	long conv_duration = 0;
	long curr_attempt_cnt = 0;
	long curr_pause_time = 0;
	boolean redial_upon_failure = false;
	boolean is_dm_logging_on = false;
	boolean is_wifi_direct_on = false;
	boolean is_use_location_info = false;
	boolean is_remote_dbgscreen_on = false;
	boolean local_hangup = false;

	/**
	 * Setup seconds, pause seconds and planned attempts of a series, all loaded from the system
	 * property by getAutoMoCallSetting.
	 */
	long call_setup_timer = 0;
	long call_attempt_cnt = 0;
	long call_pause_timer = 0;
	/**
	 * Set when the matching phase alarm fires and cleared in onDisconnect, so the disconnect that
	 * follows can tell a timed hang-up from a failure.
	 */
	boolean setup_timer_expired = false;
	boolean conv_timer_expired = false;
	/**
	 * Assumed true for each counted call and cleared when onDisconnect records a failure; together
	 * with redial_upon_failure it decides whether the series continues.
	 */
	boolean is_call_success = false;
	/**
	 * Set on the first DIALING event of an attempt; onDisconnect ignores disconnects while it is
	 * false, so only calls seen dialling here are counted.
	 */
	boolean is_local_dialing = false;
	
	boolean is_running_locInfo = false;
	/**
	 * Looper of the latest socket-connect thread; SocketConnected quits it.
	 */
	Looper mMyLooper = null;
	ToneGenerator mToneGenerator;
    /**
     * Last debug strings received from the peer, replaced as a whole by the reader thread.
     */
    String[] dbginfo = null;
    /**
     * One text line per counted failure, up to 100; the index is the failure number minus one.
     */
    String[] call_fail_detail = null;
    /**
     * Blink state of the red warning layer and how many toggles of the current blink have run.
     */
    boolean warning_disp = false;
    int warning_count = 0;
    /**
     * Seconds elapsed in the current timer phase, advanced by the one-second tick.
     */
    int mTimetick_count = 0;
	
	/**
	 * Sets up the overlay, telephony and Wi-Fi handles, then opens the settings screen; receivers
	 * and call listeners are registered later from REGISTER_CLIENT_SERVICE.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

		mView = new OverlayView(this);
		// The overlay fills the width, sizes itself to its content, and neither takes focus nor
		// receives touches, so it only displays.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_NAVIGATION_BAR,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.setTitle("WifiP2p Dbg Server");

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

		wm.addView(mView, params);

		// Fixed capacity of 100 failure descriptions; CallFailureReasonInfo skips any index at or
		// beyond it.
		call_fail_detail = new String[100];
		
		phone = PhoneFactory.getDefaultPhone();
		mCM = CallManager.getInstance();
		// The default phone is registered with CallManager before registerCallEvent adds any
		// listeners.
		mCM.registerPhone(phone);
		
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		mWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

		// When the manager is missing or no channel can be made, mWifiP2pManager is null from here
		// on and every later P2P call is skipped by its null check.
		if(mWifiP2pManager != null) {
			mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);
			if (mChannel == null) {
			//Failure to set up connection
				Log.e(TAG, "Failed to set up connection with wifi p2p service");
				mWifiP2pManager = null;
			}
			
		} else {
			Log.e(TAG, "mWifiP2pManager is null !");
		}
		
		startMoCallSetting();
	}

	/**
	 * Schedules a one-shot wakeup alarm timer seconds from now that broadcasts action; a timer of
	 * 0 or less schedules nothing. For timer 28 the alarm fires at elapsedRealtime plus 28000 ms.
	 */
	private void setAlarmTimer(long timer, String action) {
		if(timer > 0) {
			Intent i = new Intent(action, null);
			mPendingPollIntent = PendingIntent.getBroadcast(this, 0, i, 0);
			long nexttime = SystemClock.elapsedRealtime() + 1000 * timer;
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nexttime, mPendingPollIntent);
		}
	}

	/**
	 * Replaces any running tick with an alarm repeating every 1000 ms, first firing one second
	 * from now; each broadcast advances the overlay count by one.
	 */
	private void setTimeTick() {
		cancelTimeTick();
		Intent i = new Intent(TIME_TICK, null);
		mTimetickPoll = PendingIntent.getBroadcast(this, 0, i, 0);
		long nexttime = SystemClock.elapsedRealtime() + 1000;
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, nexttime, 1000, mTimetickPoll);
	}

	/**
	 * Also resets the elapsed count shown in the overlay, so mView must still be non-null.
	 */
	private void cancelTimeTick() {
		if(mTimetickPoll != null) {
			mAlarmManager.cancel(mTimetickPoll);
			mTimetickPoll = null;
		}
		mTimetick_count = 0;
	    mView.updateTimetickCount(mTimetick_count);
	}
	
	private void cancelAlarmTimer() {
		if(mPendingPollIntent != null) {
			mAlarmManager.cancel(mPendingPollIntent);
			mPendingPollIntent = null;
		}
	}
	
	/**
	 * Reloads the series parameters from the system property, applies location tracking, DM
	 * logging and overlay limits, then posts SEND_CALL_PARAM to pass them to the peer. The value
	 * holds seven comma-separated integers: setup, conversation and pause seconds, attempt count,
	 * then 0/1 flags for redial on failure, DM logging and location. The default gives setup 28 s,
	 * conversation 10 s, pause 7 s, one attempt and all flags off. A shorter or non-numeric value
	 * makes the indexing or parseInt throw.
	 */
	private void getAutoMoCallSetting() {

		String setting = SystemProperties.get("gsm.radio.mocalltimer", "28,10,7,1,0,0,0");

		String[] timer = setting.split(",");

		call_setup_timer = Integer.parseInt(timer[0]);
		conv_duration = Integer.parseInt(timer[1]);
		call_pause_timer = Integer.parseInt(timer[2]);
		call_attempt_cnt = Integer.parseInt(timer[3]);
		redial_upon_failure = Integer.parseInt(timer[4]) != 0;
		is_dm_logging_on = Integer.parseInt(timer[5]) != 0;
		is_use_location_info = Integer.parseInt(timer[6]) != 0;

		// Location changes are applied only once locinfo exists, so settings read before
		// registration leave tracking untouched.
		if(locinfo != null) {
			if(is_use_location_info) {
				if(!locinfo.isStartGetLocation()) {
					locinfo.startGetLocation();
				}
			} else {
				if(locinfo.isStartGetLocation()) {
					locinfo.stopGetLocation();
				}
			}
			mView.setGpsEnabled(is_use_location_info);
		}

		// Logging is switched on or off on every reload, which also tells a connected peer the
		// current state.
		if(is_dm_logging_on) {
			dmloggingStateOn();
		} else {
			dmloggingStateOff();
		}
		
		mView.setDmloggingEnabled(is_dm_logging_on);
		mView.setAttemptMaxCount((int)call_attempt_cnt);
		mHandler.sendEmptyMessage(SEND_CALL_PARAM);
	}

	/**
	 * Message codes for mHandler; each must differ from every other code handled in handleMessage,
	 * including those declared near the end of the class.
	 */
	private static final int PS_CALL_CONNECTED = 205;
	
	private static final int SERVER_SOCKET = 100;
	private static final int CLIENT_SOCKET = 101;
	private static final int DISCONNECTED_P2P = 102;
	private static final int CONNECTED_P2P = 103;
	private static final int SOCKET_CONNECTED = 104;
	private static final int DBGINFO_DISP_CHANGE = 105;
	private static final int REGISTER_CLIENT_SERVICE = 106;
	private static final int UPDATE_DBGINFO = 107;
	private static final int AUTO_MOCALL_POPUP = 108;
	private static final int SEND_CALL_PARAM = 109;
	private static final int MOCALL_START_TIMER = 301;
    private static final int ALERT_TONE = 304;
    private static final int TIME_TICK_UPDATE = 400;
    private static final int MTCALL_STATE_CHANGE = 300;
    
	/**
	 * Shows a persistent notification with three buttons and makes the service a foreground
	 * service. The settings button opens MoCallSetting, the clear button broadcasts
	 * CALL_CLEAR_ALL, which asks for confirmation before resetting counters, and the exit button
	 * broadcasts an action that is not in this service's filter.
	 */
	private void showCallSettingNotification() {
		Notification notification = new Notification();
		notification.when = 0;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.tickerText = null; 
		notification.priority = Notification.PRIORITY_MAX;
		notification.icon = R.drawable.call_setting;

		RemoteViews rView;
		rView = new RemoteViews(getPackageName(), R.layout.dbg_noti_client);
		notification.contentView = rView;
		Intent inow = new Intent(Intent.ACTION_MAIN);

        inow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        inow.setComponent(new ComponentName("com.android.dbgPsService", "com.android.dbgPsService.MoCallSetting"));

		PendingIntent pi = PendingIntent.getActivity(this, 0,
		inow,
		PendingIntent.FLAG_UPDATE_CURRENT);
		rView.setOnClickPendingIntent(R.id.b_call_setting, pi);
		Intent i = new Intent(CALL_CLEAR_ALL);
		// Request code 0 is reused, but the intents differ in action, so each button keeps its own
		// PendingIntent.
		pi = PendingIntent.getBroadcast(this, 0, i, 0);
		rView.setOnClickPendingIntent(R.id.b_clear_count, pi);
		
		Intent idbg = new Intent("android.sky.intent.action.SET_WIFI_P2P_DBG_SERVICE");
		pi = PendingIntent.getBroadcast(this, 0, idbg, 0);
		rView.setOnClickPendingIntent(R.id.b_exit, pi);
	
		startForeground(R.layout.dbg_noti_client, notification);
	}

	/**
	 * Opens the settings activity, shows the notification, and posts registration so that it runs
	 * on the handler after onCreate returns.
	 */
	private void startMoCallSetting() {
		Intent i = new Intent(this, MoCallSetting.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

		if(mNotificationManager != null) {
			showCallSettingNotification();
		}

		mHandler.sendEmptyMessage(REGISTER_CLIENT_SERVICE);
	}

	/**
	 * Broadcast actions handled by mWifiDirectRcv; the setup, conversation, pause and start ones
	 * are sent by phase alarms when a phase ends.
	 */
	private static final String TIME_TICK = "com.android.dbgPsService.dbgPsClient.action.TIME_TICK";
	private static final String CALL_SETUP_EVT = "com.android.dbgPsService.dbgPsClient.action.SETUP_TIMER";
	private static final String CALL_CONV_EVT = "com.android.dbgPsService.dbgPsClient.action.CONV_TIMER";
	private static final String CALL_PAUSE_EVT = "com.android.dbgPsService.dbgPsClient.action.PAUSE_TIMER";
	private static final String CALL_CLEAR_ALL = "com.android.dbgPsService.dbgPsClient.action.CLEAR_ALL_TIMER";
	private static final String MOCALL_START_EVT = "com.android.dbgPsService.dbgPsClient.action.MO_START_TIMER";
	private static final String CALL_SETTING_UPDATE = "com.android.dbgPsService.dbgPsClient.action.CALL_SETTING_UPDATE";

	/**
	 * Only senders holding the service's permission reach the receiver; one filter carries Wi-Fi
	 * Direct events, phase alarms, the tick, the clear button and settings updates.
	 */
	private void registerClientService() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(MOCALL_START_EVT);
		intentFilter.addAction(CALL_SETUP_EVT);
		intentFilter.addAction(CALL_CONV_EVT);
		intentFilter.addAction(CALL_PAUSE_EVT);
		intentFilter.addAction(CALL_CLEAR_ALL);
		intentFilter.addAction(CALL_SETTING_UPDATE);
		intentFilter.addAction(TIME_TICK);
		registerReceiver(mWifiDirectRcv, intentFilter, "com.android.dbgPsService.permission.DBG_SERVICE", null);
		
		registerCallEvent();
	
		locinfo = new dbgLocationInfo(this);
	}

	/**
	 * All three telephony events arrive on mHandler and are routed to handleCallStateChange.
	 */
	private void registerCallEvent() {
		mCM.registerForPreciseCallStateChanged(mHandler,
				AUTO_MO_CALL_STATE_CHANGE, null);
		mCM.registerForDisconnect(mHandler,
				AUTO_MO_DISCONNECT, null);
		mCM.registerForIncomingRing(mHandler,
				AUTO_MO_INCOMING_RING, null);

	}
	private void unregisterCallEvent() {
		mCM.unregisterForPreciseCallStateChanged(mHandler);
		mCM.unregisterForDisconnect(mHandler);
		mCM.unregisterForIncomingRing(mHandler);
		mCM.unregisterForPreciseCallStateChanged(mHandler);
	}
	
	/**
	 * Cancels timers while mView still exists, closes both sockets, turns Wi-Fi off if it is on,
	 * drops pending messages, and only then removes the overlay.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWifiDirectRcv != null) {
			unregisterReceiver(mWifiDirectRcv);
		}
		unregisterCallEvent();

		cancelAlarmTimer();
		cancelTimeTick();

		if(is_use_location_info && locinfo != null) {
			locinfo.stopGetLocation();				
		}

		if(is_dm_logging_on) {
			dmloggingStateOff();
		}

		// Clearing this stops the client connect loop and the command reader at their next check.
		p2pConnected = false;
		
		try {
			if(serverSocket != null && serverSocket.isBound()) {
				serverSocket.close();
			}
			if(client != null && client.isConnected()) {
				client.close();
			}
		} catch (IOException e) {
		}

		if(mWifiManager != null && mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}

		// Drops pending messages such as the debug poll and the blink, so none of them touches
		// mView after it is removed.
		mHandler.removeCallbacksAndMessages(null);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		wm.removeView(mView);
		mView = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Must run only after dis exists; each connection gets a new reader thread.
	 */
	private void startCmdReceiver() {

		mCmdReceiver = new CmdReceiver();

		mCmdReceiverThread = new Thread(mCmdReceiver, "CmdReceiver");
		mCmdReceiverThread.start();
	}
	
	/**
	 * Needs mWifiP2pInfo, which the receiver stores just before posting CONNECTED_P2P. The group
	 * owner listens and the other device connects, so both ends meet on port 10119.
	 */
	private void WifiP2pConnected() {

		p2pConnected = true;

		if(mWifiP2pInfo.isGroupOwner) {
			mHandler.sendEmptyMessage(SERVER_SOCKET);
		} else {
			mHandler.sendEmptyMessage(CLIENT_SOCKET);
		}
	}

	/**
	 * Closing the sockets makes a blocked accept or read throw, which ends the threads waiting on
	 * them.
	 */
	private void WifiP2pDisconnected() {

		p2pConnected = false;

		try {
			if(serverSocket != null && serverSocket.isBound()) {
				serverSocket.close();
			}
			if(client != null && client.isConnected()) {
				client.close();
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Listens on port 10119 on a new thread and waits for one peer; SOCKET_CONNECTED is posted
	 * even when accept fails, and SocketConnected checks the socket before using it.
	 */
	private void serverSocketCreate() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The thread prepares a looper only so that SocketConnected can end it through
				// mMyLooper.quit().
				Looper.prepare();
				mMyLooper = Looper.myLooper();
				try {
					serverSocket = new ServerSocket(10119);
					client = serverSocket.accept();					
				} catch (IOException e) {
				}
				mHandler.sendEmptyMessage(SOCKET_CONNECTED);
				Looper.loop();
			}
		});
		t.start();
	}
	
	/**
	 * Retries a connection to the group owner every second while p2pConnected is true, then posts
	 * SOCKET_CONNECTED whether or not it succeeded.
	 */
	private void clientSocketCreate() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				mMyLooper = Looper.myLooper();
				while(p2pConnected) {
					try {					
						client = new Socket(mWifiP2pInfo.groupOwnerAddress.getHostAddress(), 10119);
						if(client.isConnected()) {
							break;
						}
					} catch (IOException e) {
					} 
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				mHandler.sendEmptyMessage(SOCKET_CONNECTED);
				Looper.loop();
			}
		});
		t.start();
	}
	
	/**
	 * Quits the connect thread's looper, wraps the socket in data streams, starts the reader and
	 * sends command 10 as the first message to the peer. The handler then updates the link status
	 * and resends the logging state and the call parameters.
	 */
	private void SocketConnected() {
		mMyLooper.quit();

		if(client != null && client.isConnected()) {
			try {
				dis = new DataInputStream(client.getInputStream());
				dos = new DataOutputStream(client.getOutputStream());
			} catch (IOException e) {
			}
	
			startCmdReceiver();
	
			try {
				dos.writeInt(10);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends command 30 to a connected peer, then calls startLog with a tenth of getLogSize unless
	 * the log state is already LOG_ON.
	 */
	private void dmloggingStateOn() {
		if(client != null && client.isConnected()) {
			try {
				dos.writeInt(30);
			} catch (IOException e) {
			}
		}
		
		QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();
		if(qif.getLogState() != QDMInterface.LogState.LOG_ON){
			qif.startLog(qif.getLogSize()/10);
		}
	}
	
	/**
	 * Sends command 32 to a connected peer; terminateLog and the reset of the log size to
	 * 30,000,000 happen only when the log state was LOG_ON.
	 */
	private void dmloggingStateOff() {
		if(client != null && client.isConnected()) {
			try {
				dos.writeInt(32);
			} catch (IOException e) {
			}
		}
		
		QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();
		if(qif.getLogState() == QDMInterface.LogState.LOG_ON){
			qif.terminateLog();
			qif.setLogSize(30*1000*1000);
		}
	}
	
	/**
	 * Sends command 100 to request debug text; the reply arrives through CmdReceiver.
	 */
	private void getRemoteDbgInfo() {
		if(client != null && client.isConnected()) {
			try {
				dos.writeInt(100);
			} catch (IOException e) {
			}
		}	
	}
	
	/**
	 * Shows the peer's number; Start Now posts MOCALL_START_TIMER, Later does nothing. The system
	 * dialog window type lets a service show it without an activity.
	 */
	private void AutoMoCallPopUp() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage("Other side Number : " + mo_number)
		.setCancelable(false)
		.setPositiveButton("Start Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    mHandler.sendEmptyMessage(MOCALL_START_TIMER); 
			}
		})
		.setNegativeButton("Later", null )
		.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
									WindowManager.LayoutParams.FLAG_BLUR_BEHIND);		
		dialog.show(); 		
	}

	/**
	 * Clears local_hangup so the coming disconnect is judged on its own; with no known number
	 * nothing is dialled.
	 */
	private void startAutoMoCall() {
		local_hangup = false;

		if(mo_number != null) {
			Intent intent = new Intent(Intent.ACTION_CALL,
			Uri.fromParts("tel", mo_number, null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Sends command 50, then one text line with attempts, setup, conversation and pause seconds,
	 * drops and setup failures. With default settings and no failures the text is 1,28,10,7,0,0.
	 */
	private void remoteSendCallParam() {
		if(client != null && client.isConnected()) {
			try {
				dos.writeInt(MO_CALL_PARAM);
				String param = Integer.valueOf((int)call_attempt_cnt).toString()
							   + ","
							   + Integer.valueOf((int)call_setup_timer).toString()
							   + ","
							   + Integer.valueOf((int)conv_duration).toString()
							   + ","
							   + Integer.valueOf((int)call_pause_timer).toString()
							   + ","
							   + Integer.valueOf(call_drop_cnt).toString()
							   + ","
							   + Integer.valueOf(call_setup_fail_cnt).toString();
				
				dos.writeUTF(param);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Sends a phase code; 52 adds the attempt number as an int, 51 adds the attempt, drop and
	 * setup-failure counts as text, and other codes carry no payload.
	 */
	private void remoteSendCallTimerState(int state) {
		if(client != null && client.isConnected()) {
			try {
				dos.writeInt(state);	
                if(state == 52) {
                	dos.writeInt((int)curr_attempt_cnt);
                } else if(state == 51) {
					String param = Integer.valueOf((int)curr_attempt_cnt).toString()
						   		+ "," + Integer.valueOf(call_drop_cnt).toString()
						        + "," + Integer.valueOf(call_setup_fail_cnt).toString();
					dos.writeUTF(param);
                }
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Gives the dial five seconds to reach DIALING: startSetupTimer replaces this alarm, and if it
	 * fires first the receiver posts UNKNOWN_MOCALL_FAILURE.
	 */
	private void startMoTimer() {
		cancelAlarmTimer();
		setAlarmTimer(5, MOCALL_START_EVT);
		mTimetick_count = 0;
    	mView.updateTimetickCount(mTimetick_count);
	}
	
	/**
	 * Each phase start cancels the previous phase alarm, restarts the overlay count and the tick,
	 * and sends the phase code to the peer. With call_setup_timer 0 no expiry alarm is set, but
	 * the start alarm is still cancelled.
	 */
	private void startSetupTimer() {
		cancelAlarmTimer();
		setAlarmTimer(call_setup_timer, CALL_SETUP_EVT);
		mTimetick_count = 0;
    	mView.updateTimetickCount(mTimetick_count);
    	mView.setTimetickDuration((int)call_setup_timer);
    	mView.setCallTimerState(CallTimerState.SETUP);
    	setTimeTick();
		remoteSendCallTimerState(52);
	}
	
	/**
	 * Reached only when conv_duration is above 0; on expiry the receiver sets conv_timer_expired
	 * and hangs up, and onDisconnect then treats the end as normal.
	 */
	private void startConvTimer() {
		cancelAlarmTimer();
		setAlarmTimer(conv_duration, CALL_CONV_EVT);
		mTimetick_count = 0;
    	mView.updateTimetickCount(mTimetick_count);
    	mView.setTimetickDuration((int)conv_duration);
        mView.setCallTimerState(CallTimerState.CONNECTED);
        setTimeTick();
		remoteSendCallTimerState(53);
	}
	
	/**
	 * When the pause ends the receiver posts MOCALL_START_TIMER, which dials the next attempt.
	 */
	private void startPauseTimer() {
		cancelAlarmTimer();
		setAlarmTimer(call_pause_timer, CALL_PAUSE_EVT);
		mTimetick_count = 0;
    	mView.updateTimetickCount(mTimetick_count);
    	mView.setTimetickDuration((int)call_pause_timer);
    	mView.setCallTimerState(CallTimerState.PAUSE);
    	setTimeTick();
		remoteSendCallTimerState(54);
	}

	/**
	 * Sets local_hangup only when there was a foreground call to hang up, so onDisconnect can tell
	 * this hang-up from one made by the user.
	 */
	private void HangupCall() {
	   try {
		   if(mCM.hasActiveFgCall()) {
			   mCM.getActiveFgCall().hangup();
			   local_hangup = true;
		   }
	   } catch (CallStateException e) {
	       Log.e(TAG, "CallStateException : " + e);
	    }
	}
	
	/**
	 * Only 21, 23 and 24 change the state; 25 leaves it as it was until onDisconnect resets it.
	 */
	private void ReceivedCallState(int cmd) {

		switch(cmd) {
		case 21:
			Remote_mtcallstate = MTcallstate.IDLE;
			break;
		case 25:
			break;
		case 24:
			Remote_mtcallstate = MTcallstate.CONNECTED;
			break;
		case 23:
			Remote_mtcallstate = MTcallstate.INCOMING;
			break;
		}
	}
	
    /**
     * Asks for confirmation in a dialog that shows over the lock screen and turns the screen on;
     * OK posts CALL_CLEAR_COUNT.
     */
    private void clearMomtStatus() {
    	AlertDialog dialog = new AlertDialog.Builder(this)
    	.setMessage("Call history will be initialized...")
	   	.setCancelable(false)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			mHandler.sendEmptyMessage(CALL_CLEAR_COUNT);
    		}
    	})
    	.setNegativeButton(android.R.string.cancel, null )
    	.create();
    	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
    	dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
    			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    	dialog.show();   	
    }

	/**
	 * Handles telephony and internal call messages on the main thread. The foreground call state
	 * is read once and used only for the raw CallManager change, which becomes CALL_PROGRESS_INFO
	 * on DIALING and CALL_CONNECTED on ACTIVE.
	 */
	private void handleCallStateChange(Message msg) {
		Call.State callState = mCM.getActiveFgCallState();

		switch(msg.what) {
		case AUTO_MO_CALL_STATE_CHANGE:
        	// MO Call start event
        	if(callState == Call.State.DIALING) {

        		if(mCM.hasActiveFgCall()) {
         			Call fgCall = mCM.getActiveFgCall();
         			// The first connection's address becomes mo_number, so a call dialled by hand
         			// is the one redialled in later attempts.
         			if(fgCall.getConnections().size() > 0)
         				mo_number = fgCall.getConnections().get(0).getAddress();
         		}
        		mHandler.sendEmptyMessage(CALL_PROGRESS_INFO);
        	} else if(callState == Call.State.ACTIVE) {
        		mHandler.sendEmptyMessage(CALL_CONNECTED);
         	}
        	break;
		case CALL_PROGRESS_INFO:
			// Repeated DIALING events within one attempt are ignored here; only the first reloads
			// settings, counts the attempt and starts the setup timer. Command 22 still goes to
			// the peer each time.
			if(mocallstate == MOcallstate.IDLE) {
				is_local_dialing = true;
				mocallstate = MOcallstate.SETUP;

				getAutoMoCallSetting();
				
				++curr_attempt_cnt;
				mHandler.sendEmptyMessage(CALL_SETUP_START);
				/* Update ui info */
				mView.updateAttemptCount((int)curr_attempt_cnt);
        	}

        	if(client != null && client.isConnected()) {
        		try {
        			dos.writeInt(22);
        		} catch (IOException e) {
				}
        	}
			break;
		case CALL_CONNECTED:
			// The setup alarm is cancelled so its expiry cannot hang up a connected call, and the
			// conversation timer starts once per call.
			if(mocallstate !=  MOcallstate.CONNECTED) {
    			mocallstate = MOcallstate.CONNECTED;    			
    			cancelAlarmTimer();
    			mHandler.sendEmptyMessage(CALL_CONV_START);
    		}

    		if(client != null && client.isConnected()) {
        		try {
        			dos.writeInt(24);
        		} catch (IOException e) {
				}
        	}
			break;
		case AUTO_MO_DISCONNECT:
			// Stops any running phase alarm before the outcome is decided.
			cancelAlarmTimer();
			onDisconnect((AsyncResult) msg.obj);
			break;
		case CALL_CLEAR_COUNT:
			clearStatusCount();
			break;
		}
	}
	/**
	 * Resets counters and expiry flags for a new series, reloads settings (which also resends them
	 * to the peer) and empties the failure list.
	 */
	private void clearStatusCount() {
		call_setup_fail_cnt = 0;
		call_drop_cnt =0;
		curr_attempt_cnt = 0;
		setup_timer_expired = false;
		conv_timer_expired = false;

		cancelAlarmTimer();
		getAutoMoCallSetting();
		for(int i=0; i<call_fail_detail.length; i++) {
			call_fail_detail[i] = null;
		}
		
		/* Update ui info */
        mView.updateAttemptCount((int)curr_attempt_cnt);
	}
	/**
	 * Classifies how a counted call ended and decides whether the series goes on. A local
	 * disconnect not caused by HangupCall is a cancel, and the attempt is taken back. Otherwise,
	 * with the peer linked, a call the peer never reported connected is a setup failure, and a
	 * connected call ended before the conversation timer is a drop; without the peer, an expired
	 * setup timer or a call still in SETUP is a setup failure. State then resets, the peer gets
	 * code 51, and either the pause timer starts or the statistics are shown.
	 */
	private void onDisconnect(AsyncResult r) {

		// r.result is cast to the Connection that ended.
		Connection conn = (Connection) r.result;
		int cause = conn.getDisconnectCause();
		
		Log.e(TAG, "onDisconnect: connection '" + conn + "', cause = " + cause);

		if(is_local_dialing) {
			is_local_dialing = false;
			is_call_success = true;
			boolean disconnectByLocal = (cause == DisconnectCause.LOCAL);
			if (cause == DisconnectCause.INCOMING_MISSED) {
			}

			// local disconnect that was not triggered by our own hangup
			boolean callcanceled = disconnectByLocal && !local_hangup;
			// Reset at once, so the next call starts without a leftover mark of our own hang-up.
			local_hangup = false;
      		if(client != null && client.isConnected()) {
        		try {
        			dos.writeInt(25);
        		} catch (IOException e) {
				}
        	}

			if(callcanceled) {
				// A cancelled call is not counted: cancelling attempt 3 puts the counter back to
				// 2, and the series then stops without a pause timer.
				if(curr_attempt_cnt > 0) {
					--curr_attempt_cnt;
					forceDisconnectedTone();
					/* Update ui info */
			        mView.updateAttemptCount((int)curr_attempt_cnt);
				}
			} else {
				if(client!=null && client.isConnected()) {
					// A setup failure is counted even if the conversation timer had started, as
					// long as the peer never reported 24.
					if(Remote_mtcallstate != MTcallstate.CONNECTED) {
						++call_setup_fail_cnt;
						is_call_success = false;
						CallFailureReasonInfo(2);
						AlertToneGenerate();
					} else if(conv_duration > 0
							&& !conv_timer_expired && curr_attempt_cnt > 0) {
						// A drop needs a running conversation timer that had not yet expired; a
						// hang-up by that timer counts as success.
						++call_drop_cnt;
						is_call_success = false;
						CallFailureReasonInfo(1);
						AlertToneGenerate();
					}
				} else {
					// Without the peer, the expired setup timer or the SETUP state is the only
					// sign that the call never connected.
					if((setup_timer_expired || mocallstate == MOcallstate.SETUP)
							&& curr_attempt_cnt > 0) {
						++call_setup_fail_cnt;
						is_call_success = false;
						CallFailureReasonInfo(2);
						AlertToneGenerate();					
					} else if(conv_duration > 0
							&& !conv_timer_expired && curr_attempt_cnt > 0) {
						++call_drop_cnt;
						is_call_success = false;
						CallFailureReasonInfo(1);
						AlertToneGenerate();								
					}
				}
			}
			setup_timer_expired = false;
			conv_timer_expired = false;				
			cancelAlarmTimer();			
			cancelTimeTick();
			/* Update ui info */
			mView.setCallTimerState(CallTimerState.IDLE);
		
			// Code 51 tells the peer the attempt has ended and carries the updated counts.
			remoteSendCallTimerState(51);
			mocallstate = MOcallstate.IDLE;
			Remote_mtcallstate = MTcallstate.IDLE;
			
			// Example: 5 attempts planned and call 3 succeeds, so 5 > 3 and the pause timer
			// starts. After a failure the series continues only with redial_upon_failure set;
			// otherwise, or after the last attempt, the statistics are shown.
			if(call_attempt_cnt > curr_attempt_cnt &&
				(is_call_success || redial_upon_failure) && !callcanceled){
				mHandler.sendEmptyMessage(MOCALL_GAP_TIMER);
		    } else {
				callResultRecord();
		    }
		}
	}
	/**
	 * Shows and stores totals when at least one attempt ran and the count does not exceed the
	 * plan. The success rate is attempts minus failures over attempts: 10 attempts with 2 setup
	 * failures and 1 drop give 70.0%. The stored text appends one line per recorded failure, under
	 * a name made from the current time as yyyyMMddHHmmss plus _result.txt.
	 */
	private void callResultRecord() {
		if(curr_attempt_cnt != 0 && curr_attempt_cnt <= call_attempt_cnt) {
			String strResult = "\r\n  Total Attempt (" + curr_attempt_cnt + "/" + call_attempt_cnt +")\r\n";
			strResult += "  Setup Fail (" + call_setup_fail_cnt +")\r\n";
			strResult += "  Call Drop (" + call_drop_cnt +")\r\n";
			strResult += "\r\n  Success rate (" + Float.toString((((int)curr_attempt_cnt - (call_setup_fail_cnt + call_drop_cnt))/(float)curr_attempt_cnt)*100) + "%)\r\n";

			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Statistics")
			.setMessage(strResult)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
										WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog.show(); 		

			StoreResultToSdCard ResultInfo = new StoreResultToSdCard();
			long curTime = System.currentTimeMillis();
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
			Date date = new Date(curTime);
			String time = formatter.format(date);
			String savedStr = "";
			savedStr = strResult;
			savedStr += "\r\n\r\n  ------ Call failure reason ------ \r\n\r\n";
			// Stops at the array size, since at most the first 100 failures were recorded.
			for(int i=0; i< (call_drop_cnt + call_setup_fail_cnt) && i < call_fail_detail.length; i++) {
				savedStr += call_fail_detail[i];
				savedStr += "\r\n";
			}
			ResultInfo.saveData(savedStr, (time+"_result.txt"), true);			
		}
	}
	
	/**
	 * Builds a line naming the failure kind (1 drop, 2 setup failure, anything else unknown), the
	 * time as yyyy-MM-dd HH:mm:ss and, when enabled, the location text, then logs it and stores it
	 * in call_fail_detail.
	 */
	private void CallFailureReasonInfo(int failure_step) {

		String strFailureReason = "";

		switch(failure_step) {
		case 1:
			strFailureReason = "Call Drop";
			break;
		case 2:
			strFailureReason = "Setup Fail";
			break;
		default:
			strFailureReason = "Unknown";
			break;
		}
		long curTime = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(curTime);
		String time = formatter.format(date);
		
		strFailureReason += "(" + time + ")  ";
		if(is_use_location_info && locinfo != null) {
			strFailureReason += locinfo.getLocationInfo();
		}
		
		Log.e(TAG, strFailureReason);
		// Callers increment a counter first, so the first failure of a series lands at index 0 and
		// the 101st, at index 100, is not stored.
		int detail_index = (call_drop_cnt + call_setup_fail_cnt) -1;
		if(detail_index < 100) {
			call_fail_detail[detail_index] = strFailureReason;
		}
	}
	
	/**
	 * Reached when the start alarm fires before the dial reached DIALING; plays the alert and
	 * offers to restart the attempt through MOCALL_START_TIMER.
	 */
	private void unknownMoCallFailure() {
		AlertToneGenerate();
		
		AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage("Unknown MO Call Error !!!")
        .setCancelable(false)
        .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		mHandler.sendEmptyMessage(MOCALL_START_TIMER);
        	}
        })
        .setNegativeButton(android.R.string.cancel, null )
        .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
        							WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.show(); 		
	}

	private WifiP2pManager mWifiP2pManager;
	private WifiP2pManager.Channel mChannel;
	private IntentFilter intentFilter;

	private static final String TAG = "dbgClient";
	
	/**
	 * When Wi-Fi is off this only switches it on; renaming and peer discovery happen on a later
	 * call once Wi-Fi is on. The device name becomes the last four characters of the line number,
	 * for example 6789 from 0123456789, and is left unchanged for numbers of four characters or
	 * fewer.
	 */
	private void WifiP2pInit() {

		if(mWifiManager != null && !mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);	
		} else {
			if(mWifiP2pManager != null) {
				String msisdn = TelephonyManager.getDefault().getLine1Number();
				if (msisdn != null && msisdn.length() > 4) {
				   String devicename = msisdn.substring(msisdn.length()-4, msisdn.length());
				   mWifiP2pManager.setDeviceName(mChannel, devicename, null);
				}
				
				mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener(){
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
	 * Runs on the main thread and turns each broadcast into state changes and mHandler messages.
	 * The first chain handles this service's own actions; a second, separate check handles the
	 * Wi-Fi Direct actions.
	 */
	private final BroadcastReceiver mWifiDirectRcv = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MOCALL_START_EVT.equals(action)) {
			    // The five-second start window passed without a DIALING event.
			    mHandler.sendEmptyMessage(UNKNOWN_MOCALL_FAILURE);
			} else if (CALL_SETUP_EVT.equals(action)) {
			    cancelTimeTick();
				// Flagged before hanging up so that onDisconnect counts the timeout as a setup
				// failure.
				setup_timer_expired = true;
				mHandler.sendEmptyMessage(CALL_HANGUP);
			} else if(CALL_CONV_EVT.equals(action)) {
				cancelTimeTick();
				mView.setCallTimerState(CallTimerState.IDLE);
				// Flagged before hanging up so that onDisconnect does not count this end as a
				// drop.
				conv_timer_expired = true;
				mHandler.sendEmptyMessage(CALL_HANGUP);
			} else if(CALL_PAUSE_EVT.equals(action)) {
				mView.setCallTimerState(CallTimerState.IDLE);
				cancelTimeTick();
				mHandler.sendEmptyMessage(MOCALL_START_TIMER);
			} else if (CALL_CLEAR_ALL.equals(action)) {
				clearMomtStatus();
				cancelTimeTick();
			} else if (TIME_TICK.equals(action)) {
				mHandler.sendEmptyMessage(TIME_TICK_UPDATE);
			} else if (CALL_SETTING_UPDATE.equals(action)) {
				getAutoMoCallSetting();

				// Both extras are unboxed from Integer, so each must be present; a nonzero value
				// means on.
				is_remote_dbgscreen_on = (Integer)intent.getExtras().get("remoteDbgScreen") != 0;
				// Turning the remote screen on restarts the one-second poll from now; turning it
				// off with a poll pending replaces it with one immediate message, which hides the
				// text and ends polling.
				if(is_remote_dbgscreen_on) {
					mHandler.removeMessages(UPDATE_DBGINFO);
					mHandler.sendEmptyMessage(UPDATE_DBGINFO);
				} else if(mHandler.hasMessages(UPDATE_DBGINFO)){
					mHandler.removeMessages(UPDATE_DBGINFO);
					mHandler.sendEmptyMessage(UPDATE_DBGINFO);
				}
				boolean wifidirect_enabled = (Integer)intent.getExtras().get("WifiDirect") != 0;
				if(wifidirect_enabled) {
					WifiP2pInit();
				} else {
					if(mWifiManager != null && mWifiManager.isWifiEnabled())
						mWifiManager.setWifiEnabled(false);
				}
			}
			
			// mWifiP2pInfo is stored before CONNECTED_P2P is posted, because WifiP2pConnected
			// reads it to choose between server and client.
			if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = (NetworkInfo) intent
				.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

				mWifiP2pInfo = (WifiP2pInfo) intent
				.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
				
				if (networkInfo.isConnected()) {
					mHandler.sendEmptyMessage(CONNECTED_P2P);
					
				} else {
					// On loss of the group the link is marked down, the sockets are closed, and,
					// when Wi-Fi is on, discovery restarts so the pair can reconnect.
					is_wifi_direct_on = false;
					mView.setWifiDirectStatus(is_wifi_direct_on);
					mHandler.sendEmptyMessage(DISCONNECTED_P2P);
					if(mWifiManager == null || mWifiManager.isWifiEnabled()) {
						if(mWifiP2pManager != null) {
							String msisdn = TelephonyManager.getDefault().getLine1Number();
							if (msisdn != null && msisdn.length() > 4) {
							   String devicename = msisdn.substring(msisdn.length()-4, msisdn.length());
							   mWifiP2pManager.setDeviceName(mChannel, devicename, null);
							}

							mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener(){
	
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
			} else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				if(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				}
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// Peers are requested without a listener, so the result is not used here.
				if(mWifiP2pManager != null)
					mWifiP2pManager.requestPeers(mChannel, null);
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

			}
		}
	};

    /**
     * Starts the six-step red blink on the main thread and, on a worker thread, plays six error
     * tones 500 ms apart, about three seconds. If DM logging is on and the log state is LOG_ON,
     * commitLog runs with the fixed path, commitAdbLog too when that state is on, and the peer
     * receives command 31.
     */
    private void AlertToneGenerate() {
    	mHandler.sendEmptyMessage(ALERT_TONE);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
							
				// Create a tone generator with maximum volume on the system stream, once.
				try {
					// Shared with forceDisconnectedTone; if construction throws, the field stays
					// null and the loop below only sleeps.
					if (mToneGenerator == null)
						mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
						ToneGenerator.MAX_VOLUME);
				} catch (RuntimeException e) {
					Log.w(TAG, "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
				for(int i=0; i <= 5;i++) {
					if (mToneGenerator != null) {
						mToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR);
					}
			
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}		
				}
	
				if (mToneGenerator != null) {
					mToneGenerator.stopTone();
				}

				if(is_dm_logging_on) {
					QDMInterface qif = DMMONInterface.getDMMONInterfaceInstance();
					if(qif.getLogState() == QDMInterface.LogState.LOG_ON){
						qif.commitLog("/sdcard/pslog/mo_dmlog");
						if(qif.getAdbLogState() == QDMInterface.LogState.LOG_ON)
							qif.commitAdbLog();

						if(client != null && client.isConnected()) {
							try {
								dos.writeInt(31);
							} catch (IOException e) {
							}
						}
					}
				}
			}
		});
		t.start();
    }

    /**
     * Same six-tone pattern with a different tone and no blink or log commit; used when the user
     * cancels a call.
     */
    private void forceDisconnectedTone() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
							
				// Create a tone generator with maximum volume on the system stream, once.
				try {
					if (mToneGenerator == null)
						mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
						ToneGenerator.MAX_VOLUME);
				} catch (RuntimeException e) {
					Log.w(TAG, "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
				for(int i=0; i <= 5;i++) {
					if (mToneGenerator != null) {
						mToneGenerator.startTone(ToneGenerator.TONE_SUP_RADIO_NOTAVAIL);
					}
			
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}		
				}
	
				if (mToneGenerator != null) {
					mToneGenerator.stopTone();
				}
			}
		});
		t.start();
	}
	/**
	 * Created on the service's main thread, so every message runs there; the reader and socket
	 * threads hand work to the main thread by posting to it.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			Message m;
			
			switch(msg.what) {
			case REGISTER_CLIENT_SERVICE:
				registerClientService();
				break;
			case SERVER_SOCKET:
				serverSocketCreate();
				break;
			case CLIENT_SOCKET:
				clientSocketCreate();
				break;
			case DISCONNECTED_P2P:
				WifiP2pDisconnected();
				break;
			case CONNECTED_P2P:
				WifiP2pConnected();
				break;
			case SOCKET_CONNECTED:
				SocketConnected();
				// The overlay shows the link as up only if the socket really connected.
				is_wifi_direct_on = client != null && client.isConnected();
				mView.setWifiDirectStatus(is_wifi_direct_on);

				// Logging notices are skipped while no socket is connected, so the current state
				// is sent now.
				if(is_dm_logging_on) {
					dmloggingStateOn();
				}else {
					dmloggingStateOff();
				}
        		mHandler.sendEmptyMessage(SEND_CALL_PARAM);
				break;
			case DBGINFO_DISP_CHANGE:
				mView.setDbgInfoStr(dbginfo, is_remote_dbgscreen_on);
				break;
			case UPDATE_DBGINFO:
				// With the remote screen off, the current text is passed as disabled so onDraw
				// hides it, and no new poll is scheduled.
				if(!is_remote_dbgscreen_on) {
					mView.setDbgInfoStr(dbginfo, is_remote_dbgscreen_on);
					break;
				}
				getRemoteDbgInfo();
				m = mHandler.obtainMessage(UPDATE_DBGINFO);
				// While the remote screen is on, the peer is asked again every second.
				sendMessageDelayed(m, 1000);
				break;
			case AUTO_MOCALL_POPUP:
				// Shows the peer's number, clears the series and hangs up any current call before
				// a new series can start.
				AutoMoCallPopUp();
				clearStatusCount();
				HangupCall();
				break;
			case MOCALL_START_TIMER:
				startMoTimer();
				startAutoMoCall();
				break;
			case SEND_CALL_PARAM:
				remoteSendCallParam();
				break;
			// Six steps toggle the layer on, off, on, off, on, off at 500 ms intervals; the
			// seventh hides it and resets the count.
			case ALERT_TONE:
				// blink the warning overlay a few times
				if(warning_count < 6) {
					warning_count++;
					mView.setWarningDisp(!warning_disp);
					warning_disp = !warning_disp;
					m = mHandler.obtainMessage(ALERT_TONE);
					sendMessageDelayed(m, 500);
					break;
				}
				warning_disp = false;
				mView.setWarningDisp(false);
				warning_count = 0;
				break;
			case MTCALL_STATE_CHANGE:
				ReceivedCallState(msg.arg1);
				break;
			case MOCALL_GAP_TIMER:
				startPauseTimer();
				break;
			// These codes share the call-state handler; codes with no case there are ignored.
			case CALL_CLEAR_COUNT:
			case CALL_PROGRESS_INFO:
			case CALL_CONNECTED:
        	case AUTO_MO_CALL_STATE_CHANGE:
			case AUTO_MO_DISCONNECT:
			case AUTO_MO_INCOMING_RING:
			case PS_CALL_CONNECTED:
				handleCallStateChange(msg);
				break;
			case CALL_CONV_START:
				// With a duration of 0 the call runs without a timer until it ends.
				if(conv_duration > 0) {
					startConvTimer();
				}
				break;
			case CALL_SETUP_START:
				startSetupTimer();
				break;
			case TIME_TICK_UPDATE:
				// The count is incremented before it is shown, so the first tick displays 1.
				mView.updateTimetickCount(++mTimetick_count);
				break;
			case CALL_HANGUP:
				HangupCall();
				break;
			case UNKNOWN_MOCALL_FAILURE:
				unknownMoCallFailure();
				break;
			}
		}
	};

	private static final int MOCALL_GAP_TIMER = 209;
	private static final int AUTO_MO_INCOMING_RING = 202;
	private static final int CALL_PROGRESS_INFO = 201;
	private static final int AUTO_MO_CALL_STATE_CHANGE = 200;
	private static final int AUTO_MO_DISCONNECT = 204;
	private static final int CALL_CLEAR_COUNT = 206;
	private static final int CALL_CONNECTED = 203;
	private static final int CALL_CONV_START = 207;
	private static final int CALL_SETUP_START = 208;
	private static final int CALL_HANGUP = 302;
	private static final int UNKNOWN_MOCALL_FAILURE = 303;

	/**
	 * Command code sent ahead of the call parameter text.
	 */
	private static final int MO_CALL_PARAM = 50;
	
	/**
	 * Draws the debug text rows and the call status panel from values set through its setters and
	 * from the service's fields; each setter stores its value and invalidates the view so onDraw
	 * runs again.
	 */
	private class OverlayView extends View {
		private int mHeaderBottom;

		private final Paint.FontMetricsInt mTextMetrics = new Paint.FontMetricsInt();

		private Paint mTextPaint;
		private Paint mTextBackgroundPaint;

		private String[] strDbgInfo;
		private boolean dbgInfoEnabled = false;
		private int timetick_count = 0;
		private int timetick_duration = 0;
		private int attempt_max_count = 0;
		private int attempt_count = 0;
		private boolean is_wifidirect_connected = false;
		private boolean is_dmlogging_enabled = false;
		private boolean is_gps_enabled = false;
		private boolean showWarning = false;
		
		CallTimerState mState = CallTimerState.IDLE;
		Float success_rate = 0.0f;
		boolean need_update_rate = false;
		
		/**
		 * Display density, used as a multiplier for text sizes rather than as a size itself.
		 */
		private float textSize = getResources().getDisplayMetrics().density;

		OverlayView(Context c) {
			super(c);
			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(10*textSize);
			mTextPaint.setARGB(255, 0, 0, 0);
			mTextBackgroundPaint = new Paint();
			mTextBackgroundPaint.setAntiAlias(false);
			mTextBackgroundPaint.setARGB(128, 206, 251, 201);

			updateDisplay();
		}

		@Override
		protected void onAttachedToWindow()
		{
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			mTextPaint.getFontMetricsInt(mTextMetrics);

			// Row height is font ascent plus descent plus 2 px; for example ascent -11 and descent
			// 3 give 16 px rows and a gapsize of 2 in onDraw.
			mHeaderBottom = -mTextMetrics.ascent + mTextMetrics.descent + 2;
		}

		/**
		 * Draws an optional red warning wash, up to seven debug rows, then the call panel in the
		 * right half: three phase circles, an attempt circle with counts and success rate, and
		 * three status dots. All positions are multiples of the row height bottom and of gapsize,
		 * one seventh of it.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			boolean two_dbgscreen = false;
			super.onDraw(canvas);

			int w = getWidth();
			int base = -mTextMetrics.ascent + 1;
			int bottom = mHeaderBottom;
			int gapsize = bottom / 7;

			if(showWarning) {
				Paint wrn= new Paint();
				wrn.setAntiAlias(false);
				wrn.setARGB(100, 255, 0, 0);
				canvas.drawRect(0, 0, getWidth(), getHeight(), wrn);
			}

			// When enabled, this needs at least five strings, since index 4 is drawn without a
			// length check.
			if(strDbgInfo != null && strDbgInfo[0] != null && dbgInfoEnabled){
				// DBG info draw
				int x_pos = 0;
				int y_pos = 0;
				// When the system property is 1, the rows start nine rows lower and two_dbgscreen
				// moves the panel down too.
				int dbgOverlay = SystemProperties.getInt("gsm.radio.dbgoverlay", 0);
				if(dbgOverlay == 1) {
					y_pos += (bottom+1)*9;
					two_dbgscreen = true;
				}
				canvas.drawRect(x_pos, y_pos, w, y_pos + bottom + 1, mTextBackgroundPaint);
				canvas.drawText(strDbgInfo[0], 1, base+y_pos, mTextPaint);
				y_pos += bottom + 1;

				canvas.drawRect(x_pos, y_pos + 1, w, y_pos + bottom + 1, mTextBackgroundPaint);
				canvas.drawText(strDbgInfo[1], 1, base+y_pos, mTextPaint);
				y_pos += bottom + 1;

				canvas.drawRect(x_pos, y_pos + 1, w, y_pos + bottom + 1, mTextBackgroundPaint);
				canvas.drawText(strDbgInfo[2], 1, base+y_pos, mTextPaint);
				y_pos += bottom + 1;

				canvas.drawRect(x_pos, y_pos + 1, w, y_pos + bottom + 1, mTextBackgroundPaint);
				canvas.drawText(strDbgInfo[3], 1, base+y_pos, mTextPaint);

				if(strDbgInfo.length > 5) {
					y_pos += bottom + 1;
					canvas.drawRect(x_pos, y_pos + 1, w, y_pos + bottom + 1, mTextBackgroundPaint);
					canvas.drawText(strDbgInfo[5], 1, base+y_pos, mTextPaint);

					if(strDbgInfo.length > 6) {
						y_pos += bottom + 1;
						canvas.drawRect(x_pos, y_pos + 1, w, y_pos + bottom + 1, mTextBackgroundPaint);
						canvas.drawText(strDbgInfo[6], 1, base+y_pos, mTextPaint);
					}
				}

				// Entry 4 is drawn last, below a gap of two gapsize units, after entries 5 and 6
				// if they are present.
				y_pos += gapsize * 2 + bottom;

				canvas.drawRect(x_pos, y_pos + 1, w, y_pos + bottom + 1, mTextBackgroundPaint);
				canvas.drawText(strDbgInfo[4], 1, base+y_pos, mTextPaint);
			}

			// draw MO call setting
			{
				int x_pos = w/2;
				int y_pos = two_dbgscreen?bottom*18:bottom*15;

				canvas.drawRect(x_pos, y_pos, w-(gapsize*2), (bottom*19)+y_pos, mTextBackgroundPaint);

				int circle_size = gapsize * 12;
				
				Paint tpnt= new Paint();
				tpnt.setAntiAlias(true);
				tpnt.setTextSize(12*textSize);
				tpnt.setARGB(255, 0, 0, 255);

				String setup_t = "0/" + Integer.valueOf((int)call_setup_timer).toString();
				String conv_t = "0/" + Integer.valueOf((int)conv_duration).toString();
				String pause_t = "0/" + Integer.valueOf((int)call_pause_timer).toString();
				
				Paint pnt = new Paint();
				pnt.setAntiAlias(true);
		
				int s_x = x_pos + (bottom*3);
				int c_x = x_pos + (bottom*7);
				int p_x = x_pos + (bottom*11);
				int base_y = y_pos + (bottom*2);

				pnt.setARGB(128, 0, 0, 0);
				canvas.drawCircle(s_x, base_y, circle_size + gapsize, pnt);
				canvas.drawCircle(c_x, base_y, circle_size + gapsize, pnt);
				canvas.drawCircle(p_x, base_y, circle_size + gapsize, pnt);
				
				float angle;
				if(timetick_duration > 0) {
					// The part of the phase still remaining is drawn: a 28 s phase at 7 s gives
					// 360 minus 90, a 270 degree arc from the top; past the end the angle stays at
					// 0.
					angle = 360 - ((360f/timetick_duration) * timetick_count);
				}else {
					angle = 0;
				}
				
				if(angle < 0) {
					angle = 0;
				}

				if(mState == CallTimerState.IDLE) {
					pnt.setARGB(128, 0, 0, 0);
				} else if(mState == CallTimerState.SETUP) {
					pnt.setARGB(128, 255, 0, 0);
					RectF rectf = new RectF(s_x - circle_size, base_y - circle_size, s_x + circle_size, base_y + circle_size);
					canvas.drawArc(rectf, -90, angle, true, pnt);
					setup_t = Integer.valueOf(timetick_count).toString() + "/" + Integer.valueOf((int)call_setup_timer).toString();
				} else if(mState == CallTimerState.CONNECTED) {
					pnt.setARGB(128, 255, 255, 0);
					RectF rectf = new RectF(c_x - circle_size, base_y - circle_size, c_x + circle_size, base_y + circle_size);
					canvas.drawArc(rectf, -90, angle, true, pnt);
					conv_t = Integer.valueOf(timetick_count).toString() + "/" + Integer.valueOf((int)conv_duration).toString();
				} else if(mState == CallTimerState.PAUSE) {
					pnt.setARGB(128, 0, 200, 0);
					RectF rectf = new RectF(p_x - circle_size, base_y - circle_size, p_x + circle_size, base_y + circle_size);
					canvas.drawArc(rectf, -90, angle, true, pnt);
					pause_t = Integer.valueOf(timetick_count).toString() + "/" + Integer.valueOf((int)call_pause_timer).toString();
				}
				
				canvas.drawText(setup_t, (s_x - circle_size) + gapsize*4, base_y+circle_size+bottom, tpnt);
				canvas.drawText(pause_t, (p_x - circle_size) + gapsize*4, base_y+circle_size+bottom, tpnt);
				// Shrinks the conversation label when the duration has four or more digits.
				if(conv_duration >= 1000) {
					tpnt.setTextSize(10*textSize);
				}
				canvas.drawText(conv_t, (c_x - circle_size) + gapsize*4, base_y+circle_size+bottom, tpnt);

				circle_size = gapsize * 16;
				int x = x_pos + (bottom*3);
				int y = y_pos + (bottom*8);
				pnt.setARGB(128, 0, 0, 0);
				canvas.drawCircle(x, y, circle_size + gapsize, pnt);
				canvas.drawText("Call drop", x + (bottom*3)-(gapsize*2), y-(bottom), tpnt);
				canvas.drawText("setup failure", x + (bottom*3)-(gapsize*2), y, tpnt);

				canvas.drawText("success rate", x + (bottom*3)-(gapsize*2), y+ bottom+gapsize*2, tpnt);
				if(call_drop_cnt > 0) {
					tpnt.setARGB(255, 255, 0, 0);
				} else {
					tpnt.setARGB(255, 0, 0, 0);
				}
				canvas.drawText(Integer.valueOf(call_drop_cnt).toString(), x + (bottom*9)-(gapsize*4), y-(bottom), tpnt);
				if(call_setup_fail_cnt > 0) {
					tpnt.setARGB(255, 255, 0, 0);
				} else {
					tpnt.setARGB(255, 0, 0, 0);
				}
				canvas.drawText(Integer.valueOf(call_setup_fail_cnt).toString(), x + (bottom*9)-(gapsize*4), y, tpnt);

				tpnt.setARGB(255, 0, 0, 255);
				
				// The rate is recomputed only on the first IDLE draw after a SETUP draw, so it
				// changes once per finished call.
				if(mState == CallTimerState.SETUP)
					need_update_rate=true;
				if((mState == CallTimerState.IDLE) && need_update_rate) {
					need_update_rate=false;						
					success_rate = (((int)curr_attempt_cnt - (call_setup_fail_cnt  + call_drop_cnt)) / (float)curr_attempt_cnt)*100;
				}

				canvas.drawText("( " + Float.valueOf(success_rate > 0 ? success_rate : 0).toString() + " % )", x + (bottom*3), y+ (bottom*2)+gapsize*2, tpnt);

				pnt.setARGB(128, 0, 153, 0);
				RectF rectf = new RectF(x - circle_size, y - circle_size, x + circle_size, y + circle_size);
				if(attempt_max_count > 0) {
					// The arc grows with attempts: 4 planned and 1 done gives angle 270 and a 90
					// degree sweep.
					angle = 360 - ((360f/attempt_max_count) * attempt_count);
				} else {
					angle = 0;
				}
				
				if(angle <= 0) {
					angle = 0;
				}

				canvas.drawArc(rectf, -90, 360 - angle, true, pnt);
				String attempt_t = Integer.valueOf(attempt_count).toString() + "/" + Integer.valueOf(attempt_max_count).toString();

				tpnt.setTextSize(12*textSize);
				// Moves the label left for wider counts and uses smaller text from 1000 planned
				// attempts.
				int attemptTextGap = attempt_max_count>=10 ? gapsize*6 : gapsize*10;
				if(attempt_count >=100) {
					attemptTextGap = gapsize*4;
				}
				if(attempt_max_count >= 1000) {
					tpnt.setTextSize(10*textSize);
					attemptTextGap = gapsize*4;
				}
				canvas.drawText(attempt_t, (x - circle_size)+attemptTextGap, y+circle_size+bottom, tpnt);

				circle_size = gapsize * 4;
				x = x_pos + (bottom*2);
				y = y_pos + (bottom*13);
				int y_wifi = y_pos + (bottom*15);
				int y_gps = y_pos + (bottom*17);
				pnt.setARGB(128, 0, 0, 0);
				canvas.drawCircle(x, y, circle_size + gapsize, pnt);
				canvas.drawCircle(x, y_gps, circle_size + gapsize, pnt);
				canvas.drawCircle(x, y_wifi, circle_size + gapsize, pnt);
				
				canvas.drawText("DM logging", x + (bottom), y+(circle_size/2), tpnt);
				canvas.drawText("WiFi-Direct", x + (bottom), y_wifi+(circle_size/2), tpnt);
				canvas.drawText("GPS", x + (bottom), y_gps+(circle_size/2), tpnt);			

				// A red dot inside each ring marks DM logging on, the peer link up, or location in
				// use.
				pnt.setARGB(128, 255, 0, 0);
				if(is_dmlogging_enabled)
					canvas.drawCircle(x, y, circle_size, pnt);
				if(is_wifidirect_connected)
					canvas.drawCircle(x, y_wifi, circle_size, pnt);
				if(is_gps_enabled)
					canvas.drawCircle(x, y_gps, circle_size, pnt);	
			}
		}

		/**
		 * @param str The debug info lines to display.
		 */
		public void setDbgInfoStr(String[] str, boolean enabled) {
			// The array reference is kept as given, so a later replacement of dbginfo shows only
			// after the next call.
			dbgInfoEnabled = enabled;
			strDbgInfo = str;
			updateDisplay();
		}

		public void setWarningDisp(boolean show) {
			showWarning = show;
			updateDisplay();
		}

		/**
		 * Logic to update the view
		 */
		private void updateDisplay()
		{
			invalidate();
		}
		
		public void setWifiDirectStatus(boolean connected){
			is_wifidirect_connected = connected;
			updateDisplay();
		}
		
		public void setDmloggingEnabled(boolean enabled) {
			is_dmlogging_enabled = enabled;
			updateDisplay();
		}
		
		public void setGpsEnabled(boolean enabled) {
			is_gps_enabled = enabled;
			updateDisplay();
		}

		public void setTimetickDuration(int duration) {
			// A new duration also restarts the count, so each phase starts drawing with a full
			// circle.
			timetick_duration = duration;
			timetick_count = 0;
			updateDisplay();
		}

		public void setCallTimerState(CallTimerState state) {
			mState = state;
			updateDisplay();
		}
		
		public void updateTimetickCount(int count){
			timetick_count = count;
			updateDisplay();
		}

		public void setAttemptMaxCount(int count) {
			attempt_max_count = count;
			updateDisplay();
		}

		public void updateAttemptCount(int count){
			attempt_count= count;
			updateDisplay();
		}

	}

}
