/* Stand-in for the phone's radio: accepting the ringing call answers StandInRadio's call. */
package com.android.internal.telephony;

import android.telecom.TelecomManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class ShadowAnsweringTelecomManager extends ShadowTelecomManager {
    @Implementation
    @Override
    protected void acceptRingingCall() {
        if (StandInRadio.call != null && StandInRadio.call.isRinging()) {
            StandInRadio.answer();
        }
    }
}
