/*
 * Stand-in for the phone's radio, which Robolectric does not have. The host plays the network
 * and the dialer with dial, ring, answer and disconnect; each tells the code through
 * CallManager's own registrant lists, as the framework does.
 */
package com.android.internal.telephony;

import android.telephony.DisconnectCause;

public class StandInRadio {
    /** The phone's one foreground call. */
    static Call call;

    /** The dialer places a call to number. */
    public static void dial(String number) {
        start(number, Call.State.DIALING, false);
    }

    /** A call from number rings. */
    public static void ring(String number) {
        start(number, Call.State.INCOMING, true);
        CallManager cm = CallManager.getInstance();
        cm.mNewRingingConnectionRegistrants.notifyResult(call.getConnections().get(0));
        cm.mIncomingRingRegistrants.notifyResult(call);
    }

    /** The call is answered: by the far end for a dialled call, by the phone for a ringing one. */
    public static void answer() {
        setState(Call.State.ACTIVE);
    }

    /** The call ends with an android.telephony.DisconnectCause. */
    public static void disconnect(int cause) {
        Line line = (Line) call.getConnections().get(0);
        line.mCause = cause;
        setState(Call.State.DISCONNECTED);
        CallManager.getInstance().mDisconnectRegistrants.notifyResult(line);
    }

    private static void start(String number, Call.State state, boolean incoming) {
        call = new ForegroundCall();
        call.addConnection(new Line(call, number, incoming));
        setState(state);
    }

    private static void setState(Call.State state) {
        call.mState = state;
        CallManager.getInstance().mPreciseCallStateRegistrants.notifyResult(call);
    }

    private static class ForegroundCall extends Call {
        @Override
        public Phone getPhone() {
            return null;
        }

        @Override
        public boolean isMultiparty() {
            return false;
        }

        @Override
        public void hangup() {
            disconnect(DisconnectCause.LOCAL);
        }

        @Override
        public void hangup(int rejectReason) {
            hangup();
        }
    }

    private static class Line extends Connection {
        private final Call owner;

        Line(Call owner, String number, boolean incoming) {
            super(PhoneConstants.PHONE_TYPE_GSM);
            this.owner = owner;
            mAddress = number;
            mIsIncoming = incoming;
        }

        @Override
        public Call getCall() {
            return owner;
        }

        @Override
        public void hangup() {
            disconnect(DisconnectCause.LOCAL);
        }

        @Override
        public long getDisconnectTime() {
            return 0;
        }

        @Override
        public long getHoldDurationMillis() {
            return 0;
        }

        @Override
        public String getVendorDisconnectCause() {
            return null;
        }

        @Override
        public void deflect(String number) {
        }

        @Override
        public void transfer(String number, boolean confirmationRequired) {
        }

        @Override
        public void consultativeTransfer(Connection other) {
        }

        @Override
        public void separate() {
        }

        @Override
        public void proceedAfterWaitChar() {
        }

        @Override
        public void proceedAfterWildChar(String str) {
        }

        @Override
        public void cancelPostDial() {
        }

        @Override
        public int getNumberPresentation() {
            return PhoneConstants.PRESENTATION_ALLOWED;
        }

        @Override
        public UUSInfo getUUSInfo() {
            return null;
        }

        @Override
        public int getPreciseDisconnectCause() {
            return 0;
        }

        @Override
        public boolean isMultiparty() {
            return false;
        }
    }
}
