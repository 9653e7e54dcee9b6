/* Stand-in for the phone's radio: there is no phone under Robolectric, so none is handed out. */
package com.android.internal.telephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PhoneFactory.class)
public class ShadowPhoneFactory {
    @Implementation
    protected static Phone getDefaultPhone() {
        return null;
    }
}
