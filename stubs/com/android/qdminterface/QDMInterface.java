/*
 * Stand-in for the phone's DM (diagnostic monitor) logger, which exists only on the vendor's
 * device. It keeps the log state and size that the code sets; a commit writes the log's folder.
 */
package com.android.qdminterface;

import java.io.File;

public class QDMInterface {
    public enum LogState { LOG_OFF, LOG_ON }

    private LogState logState = LogState.LOG_OFF;
    private int logSize = 30 * 1000 * 1000;
    private File committed;

    public LogState getLogState() {
        return logState;
    }

    /** The ADB log runs alongside the DM log. */
    public LogState getAdbLogState() {
        return logState;
    }

    public int getLogSize() {
        return logSize;
    }

    public void setLogSize(int size) {
        logSize = size;
    }

    public void startLog(int size) {
        logSize = size;
        logState = LogState.LOG_ON;
    }

    public void terminateLog() {
        logState = LogState.LOG_OFF;
    }

    public void commitLog(String path) {
        committed = new File(path);
        committed.mkdirs();
    }

    public void commitAdbLog() {
        new File(committed, "adb").mkdirs();
    }
}
