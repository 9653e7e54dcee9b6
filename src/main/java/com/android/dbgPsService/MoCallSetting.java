/*
 * Edits the timers and switches for an automated call test, writes them as one comma-separated
 * system property and broadcasts the Wi-Fi Direct and remote debug screen switches. While the
 * screen is in front, onResume registers the change listener and runs updatePreference, and every
 * preference change runs it again. Turning Wi-Fi Direct on first opens a dialog that can send a
 * fixed SMS to a number the user types. The string fields keep the values last read by
 * updatePreference, and smsaddr keeps the last number sent so later dialogs start with it.
 */
package com.android.dbgPsService;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.telephony.gsm.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class MoCallSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference mButtonCallSetupTimer;
    private EditTextPreference mButtonConversationTimer;
    private EditTextPreference mButtonPauseTimer;
    private EditTextPreference mButtonCallsToAttempt;
    private CheckBoxPreference mButtonRedialUponFailure;
    private CheckBoxPreference mButtonDmLogging;
    private CheckBoxPreference mButtonUseLocationInfo;
    private CheckBoxPreference mButtonUseWifiDirect;
    private CheckBoxPreference mButtonRemoteDbgscreen;
    
    /**
     * Each holds the value exactly as stored in the shared preferences, except that a missing or
     * empty value becomes "0".
     */
    String CallSetupTimer = null;
    String ConversationTimer = null;
    String PauseTimer = null;
    String CallsToAttempt = null;
    /**
     * Stays null until the first SMS is sent, so the first dialog starts with "010".
     */
    String smsaddr = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key looked up below must exist in this XML; findPreference returns null for an
        // unknown key, and updatePreference would then throw when it uses that field.
        addPreferencesFromResource(R.xml.mocall_setting);

        mButtonCallSetupTimer = (EditTextPreference)getPreferenceScreen().findPreference("call_setup_timer_key");
        mButtonConversationTimer = (EditTextPreference)getPreferenceScreen().findPreference("conversation_timer_key");
        mButtonPauseTimer = (EditTextPreference)getPreferenceScreen().findPreference("pause_timer_key");
        mButtonCallsToAttempt = (EditTextPreference)getPreferenceScreen().findPreference("calls_to_attempt_key");
        mButtonRedialUponFailure = (CheckBoxPreference)getPreferenceScreen().findPreference("redial_upon_failure_key"); 
        mButtonDmLogging = (CheckBoxPreference)getPreferenceScreen().findPreference("dm_logging_key");
        mButtonUseLocationInfo = (CheckBoxPreference)getPreferenceScreen().findPreference("use_location_info_key");
        mButtonUseWifiDirect = (CheckBoxPreference)getPreferenceScreen().findPreference("wifidirect_enabled_key");
        mButtonRemoteDbgscreen = (CheckBoxPreference)getPreferenceScreen().findPreference("remote_debugscrren_enabled_key");
    }

    private void updatePreference() {
        // The defaults (28, 10 and 7 seconds, 1 call) apply only when the key has never been
        // stored; a field the user cleared is stored as "" and becomes "0", not the default.
        CallSetupTimer = mButtonCallSetupTimer.getSharedPreferences().getString("call_setup_timer_key", "28");
        if(CallSetupTimer == null || CallSetupTimer.equals(""))
        	CallSetupTimer = "0";
        mButtonCallSetupTimer.setSummary("( "+CallSetupTimer+" sec )");

        ConversationTimer = mButtonConversationTimer.getSharedPreferences().getString("conversation_timer_key", "10");
        if(ConversationTimer == null || ConversationTimer.equals(""))
        	ConversationTimer = "0";
        mButtonConversationTimer.setSummary("( "+ConversationTimer+" sec )");

        PauseTimer = mButtonPauseTimer.getSharedPreferences().getString("pause_timer_key", "7");
        if(PauseTimer == null || PauseTimer.equals(""))
        	PauseTimer = "0";
        mButtonPauseTimer.setSummary("( "+PauseTimer+" sec )");

        CallsToAttempt = mButtonCallsToAttempt.getSharedPreferences().getString("calls_to_attempt_key", "1");
        if(CallsToAttempt == null || CallsToAttempt.equals(""))
        	CallsToAttempt = "0"; 
        mButtonCallsToAttempt.setSummary("( "+CallsToAttempt+" )");
        
        // Property Format
        // call_setup_timer,conversation_timer,pause_timer,calls_to_attempt,redial_upon_failure,dm_logging,use_location_info
        String strMoSetting = CallSetupTimer+","+ConversationTimer+","+PauseTimer+","+CallsToAttempt+",";
        strMoSetting += mButtonRedialUponFailure.isChecked()?"1":"0";
        strMoSetting += ",";
        strMoSetting += mButtonDmLogging.isChecked()?"1":"0";
        strMoSetting += ",";
        strMoSetting += mButtonUseLocationInfo.isChecked()?"1":"0";
        SystemProperties.set("gsm.radio.mocalltimer",strMoSetting);
        
        // The remote debug screen depends on Wi-Fi Direct. When this unchecks it, the change is
        // stored and onSharedPreferenceChanged runs updatePreference once more; that second pass
        // finds it already off, so it does not loop.
        if(!mButtonUseWifiDirect.isChecked())
        	mButtonRemoteDbgscreen.setChecked(false);
        
        //Send the radio testing control information
        Intent intent = new Intent("com.android.dbgPsService.dbgPsClient.action.CALL_SETTING_UPDATE");
        // The switches travel as ints 1 or 0, not booleans, so a receiver has to read them as int
        // extras.
        intent.putExtra("remoteDbgScreen", mButtonRemoteDbgscreen.isChecked()?1:0);
        intent.putExtra("WifiDirect",mButtonUseWifiDirect.isChecked() ? 1 :0);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updatePreference();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the preference change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any key runs the full updatePreference. The dialog opens only when Wi-Fi Direct becomes
     * checked, not when it is unchecked, and it is shown before updatePreference runs; the SMS
     * goes out only if the user presses Send SMS.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	if( key.equals("wifidirect_enabled_key")) {
    		if(mButtonUseWifiDirect.isChecked()){
    			//Show Dialog to get input the peer address
    			SendSmsDialog();
    		}
    	}
        updatePreference();
    }
    
    private void SendSmsDialog() {
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View textEntryView = factory.inflate(R.layout.input_number, null);

    	final EditText InputNumber = (EditText)textEntryView.findViewById(R.id.number_edit);
    	InputNumber.setText((smsaddr==null)?"010":smsaddr);
    	AlertDialog InputDlg= new AlertDialog.Builder(this).
    	    setTitle("Target Mobile Number (Server Side)").
    	    setView(textEntryView).
    	    setPositiveButton("Send SMS", new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	// An empty entry falls back to "010", and that value is also remembered in
    	        	// smsaddr.
    	        	String s = (InputNumber.getText().length()>0)? InputNumber.getText().toString(): "010";
    	        	smsaddr = s;
    	        	//Send SMS for the target number 
    	    		SmsManager sms = SmsManager.getDefault();
                    // The sent and delivery intents are null, so nothing reports whether the
                    // message left or arrived.
                    sms.sendTextMessage(s, null, "#wifidirect-9434727#", null, null);
    	        }
    	    }).
    	    setNegativeButton("Cancel", null).
    	    create();

    	InputDlg.show();
    }    
}
