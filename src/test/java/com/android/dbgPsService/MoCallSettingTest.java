/*
 * Exercises the MoCallSetting preference screen. Each change writes all values into
 * gsm.radio.mocalltimer in a fixed order and broadcasts CALL_SETTING_UPDATE with the remote-debug
 * and Wi-Fi Direct flags. Remote debug is refused unless Wi-Fi Direct is on, and checking Wi-Fi
 * Direct opens a dialog that texts a pairing code to the MT number. Each test reads the last
 * broadcast and the last SMS from the Robolectric shadows.
 */
package com.android.dbgPsService;

import static com.android.dbgPsService.Host.app;
import static com.android.dbgPsService.Host.dialog;
import static com.android.dbgPsService.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.telephony.SmsManager;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MO settings screen and the pairing SMS. */
@RunWith(RobolectricTestRunner.class)
public class MoCallSettingTest {
    /**
     * setup() runs the activity through create, start and resume, so its preferences are in place.
     */
    private final MoCallSetting screen = Robolectric.buildActivity(MoCallSetting.class).setup().get();

    /**
     * Each change sends a broadcast, so the most recent one reflects the current state.
     */
    private Intent lastUpdate() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private CheckBoxPreference box(String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    /**
     * An empty setup timer is written as 0, both in its summary and as the first field. The
     * property then reads 0,10,7,5,0,1,0, with 5 attempts and DM logging in the sixth field, and
     * the broadcast carries WifiDirect 0.
     */
    @Test
    public void eachChangeRepublishesSummariesPropertyAndBroadcast() {
        EditTextPreference setup = (EditTextPreference) screen.findPreference("call_setup_timer_key");
        setup.setText("");
        ((EditTextPreference) screen.findPreference("calls_to_attempt_key")).setText("5");
        box("dm_logging_key").setChecked(true);
        assertEquals("( 0 sec )", setup.getSummary());
        assertEquals("( 10 sec )", screen.findPreference("conversation_timer_key").getSummary());
        assertEquals("( 5 )", screen.findPreference("calls_to_attempt_key").getSummary());
        assertEquals("0,10,7,5,0,1,0", SystemProperties.get("gsm.radio.mocalltimer"));
        Intent update = lastUpdate();
        assertEquals("com.android.dbgPsService.dbgPsClient.action.CALL_SETTING_UPDATE", update.getAction());
        assertEquals(0, update.getIntExtra("WifiDirect", -1));
    }

    /**
     * Checking remote debug without Wi-Fi Direct is undone at once and broadcasts 0. Once Wi-Fi
     * Direct is checked and the pairing dialog is dismissed with the negative button, Wi-Fi Direct
     * stays on and remote debug can be checked, so both flags broadcast as 1.
     */
    @Test
    public void remoteDebugScreenNeedsWifiDirect() {
        box("remote_debugscrren_enabled_key").setChecked(true);
        assertFalse(box("remote_debugscrren_enabled_key").isChecked());
        assertEquals(0, lastUpdate().getIntExtra("remoteDbgScreen", -1));

        box("wifidirect_enabled_key").setChecked(true);
        press(DialogInterface.BUTTON_NEGATIVE);
        box("remote_debugscrren_enabled_key").setChecked(true);
        assertEquals(1, lastUpdate().getIntExtra("remoteDbgScreen", -1));
        assertEquals(1, lastUpdate().getIntExtra("WifiDirect", -1));
    }

    /**
     * The pairing dialog starts with "010". The positive button texts the fixed pairing code to
     * the number entered, and the next time the dialog opens it shows the last number. Confirming
     * with an empty field sends to "010".
     */
    @Test
    public void checkingWifiDirectTextsThePairingCodeToTheMtNumber() {
        box("wifidirect_enabled_key").setChecked(true);
        EditText number = dialog().findViewById(R.id.number_edit);
        assertEquals("010", number.getText().toString());
        number.setText("01099998888");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("01099998888", lastSms().getDestinationAddress());
        assertEquals("#wifidirect-9434727#", lastSms().getText());

        box("wifidirect_enabled_key").setChecked(false);
        box("wifidirect_enabled_key").setChecked(true);
        number = dialog().findViewById(R.id.number_edit);
        assertEquals("01099998888", number.getText().toString());
        number.setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("010", lastSms().getDestinationAddress());
    }

    /**
     * The most recent text message sent through the default SmsManager.
     */
    private org.robolectric.shadows.ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }
}
