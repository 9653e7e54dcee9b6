/*
 * Stand-in for the vendor modem's debug DB (TelephonyManager.getModemDb_strArray and
 * getLocalDbInfo_String on the vendor's phone). The host sets the lines of an item.
 */
package com.android.internal.telephony;

import java.util.HashMap;
import java.util.Map;

public class ModemDb {
    private static final Map<Integer, String[]> items = new HashMap<Integer, String[]>();

    /** The host's part: the modem publishes these lines under the item. */
    public static void set(int item, String... lines) {
        items.put(item, lines);
    }

    public static String[] getModemDb_strArray(int item) {
        return items.get(item);
    }

    public static String getLocalDbInfo_String(int item) {
        String[] lines = items.get(item);
        return lines == null ? null : String.join("\n", lines);
    }
}
