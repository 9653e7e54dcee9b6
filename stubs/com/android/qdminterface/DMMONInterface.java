/* Stand-in for the vendor's DM monitor service: hands out the one DM logger of the phone. */
package com.android.qdminterface;

public class DMMONInterface {
    private static final QDMInterface instance = new QDMInterface();

    public static QDMInterface getDMMONInterfaceInstance() {
        return instance;
    }
}
