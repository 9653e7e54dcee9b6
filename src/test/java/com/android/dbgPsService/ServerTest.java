package com.android.dbgPsService;

import static com.android.dbgPsService.Host.app;
import static com.android.dbgPsService.Host.idle;
import static com.android.dbgPsService.Host.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.telephony.DisconnectCause;
import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.StandInRadio;
import com.android.wifidirect.ShadowWifiP2pRadio;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/** The MT side's pairing and call side. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    final ServiceController<dbgPsServer> controller = Robolectric.buildService(dbgPsServer.class).create();
    /**
     * The cast only holds if ShadowWifiP2pRadio is the shadow in force for WifiP2pManager.
     */
    final ShadowWifiP2pRadio radio = Shadow.extract(app().getSystemService(WifiP2pManager.class));

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A GSM SMS-DELIVER pdu from a national number, 7-bit text. */
    static byte[] pdu(String from, String text) {
        // The PDU has no SMSC prefix, then the header octet, the sender's digit count and the
        // type-of-address octet.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0x04);
        b.write(from.length());
        b.write(0x81);
        // Digits are packed two per octet, low nibble first, and an odd count is padded with F:
        // "01012345678" becomes 10 10 32 54 76 F8.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            b.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding 0, the GSM 7-bit default alphabet, followed by
        // the 7-octet timestamp field.
        b.write(0);
        b.write(0);
        b.write(new byte[] {0x62, 0x21, 0x11, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user data length counts septets, not octets.
        b.write(text.length());
        // Each char value is taken as one septet, packed least significant bit first, so "hi"
        // gives E8 34. This only matches the GSM alphabet for chars such as letters and digits.
        int acc = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                b.write(acc & 0xff);
                acc >>= 8;
            }
        }
        // Leftover bits under a full octet are written as a last octet.
        if (bits > 0) {
            b.write(acc);
        }
        return b.toByteArray();
    }

    /** The SMS as any app may broadcast it, without BROADCAST_SMS. */
    private static void broadcastSms(String from, String text) {
        // No BROADCAST_SMS is granted here, so the first test expects this SMS to be ignored.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, text)}));
        idle();
    }

    /** The SMS as the telephony stack delivers it. */
    private static void sms(String from, String text) {
        // The grant stays for the rest of the test, so any later broadcastSms call would also
        // carry it.
        shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        broadcastSms(from, text);
    }

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = address;
        return d;
    }

    private void peersChanged(WifiP2pDevice... devices) {
        // The peers are set before the broadcast so that a requestPeers made while handling it
        // sees them. idle then runs the receiver.
        radio.setPeers(devices);
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
    }

    @Test
    public void pairingSmsDiscoversAndConnectsToThePeerNamedAfterTheSender() {
        // Only a permitted SMS whose text holds the pairing tag starts discovery.
        broadcastSms("01012345678", "pair #wifidirect-9434727#");
        assertFalse(radio.isDiscovering());
        sms("01012345678", "hello");
        assertFalse(radio.isDiscovering());
        sms("01012345678", "pair #wifidirect-9434727#");
        assertTrue(radio.isDiscovering());
        // With only "1234" in range nothing is connected. Once "5678", the sender's last four
        // digits, appears, that peer is the one connected.
        peersChanged(device("1234", "02:00:00:00:00:01"));
        assertNull(radio.getLastConnect());
        peersChanged(device("1234", "02:00:00:00:00:01"), device("5678", "02:00:00:00:00:02"));
        assertEquals("02:00:00:00:00:02", radio.getLastConnect().deviceAddress);
    }

    @Test
    public void pairingSmsWithWifiOffTurnsItOn() {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // The tag alone, without "pair", is enough. With Wi-Fi off, the server only turns Wi-Fi on
        // and does not discover in the same step.
        sms("01012345678", "#wifidirect-9434727#");
        assertTrue(wifi.isWifiEnabled());
        assertFalse(radio.isDiscovering());
    }

    @Test
    public void incomingCallIsReportedAndAnsweredAfterThreeSeconds() throws Exception {
        try (Host.Peer mo = new Host.Peer(controller.get(), true)) {
            mo.out.writeInt(50);
            mo.out.writeUTF("3,28");
            mo.out.writeInt(22);
            // The handshake must finish with 21 before the ring, or the call events would have
            // nobody to report to.
            assertEquals(21, mo.expect(21));
            StandInRadio.ring("01077778888");
            idle();
            assertEquals(23, mo.expect(23));
            idleFor(2900);
            assertEquals(Call.State.INCOMING, CallManager.getInstance().getActiveFgCallState());
            idleFor(200);
            assertEquals(Call.State.ACTIVE, CallManager.getInstance().getActiveFgCallState());
            assertEquals(24, mo.expect(24));
            StandInRadio.disconnect(DisconnectCause.NORMAL);
            idle();
            assertEquals(25, mo.expect(25));
        }
    }
}
