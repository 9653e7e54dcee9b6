/* Stand-in for the phone's radio: CallManager's foreground call is StandInRadio's call. */
package com.android.internal.telephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CallManager.class)
public class ShadowCallManager {
    @Implementation
    protected Call getActiveFgCall() {
        return StandInRadio.call;
    }

    @Implementation
    protected boolean hasActiveFgCall() {
        return StandInRadio.call != null && !StandInRadio.call.isIdle();
    }
}
