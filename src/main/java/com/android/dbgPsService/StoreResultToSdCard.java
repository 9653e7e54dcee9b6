/*
 * Writes text lines to files in a fixed log directory. saveData calls init each time, so the
 * directory is created again if it was removed. It then creates the file, opens it to append or
 * overwrite, writes one line and closes it. Errors are only logged, and a file that cannot be
 * opened drops the line.
 */
package com.android.dbgPsService;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class StoreResultToSdCard {
    private boolean sdcard = false;
    private String sdCardPath=null;
    private String external_pathName="/pslog/";
    private String internal_pathName = "/sdcard/pslog/";
    public void init() {
        // The path ends in "/", so saveData can join the file name to it directly.
        sdCardPath= internal_pathName;

        //Create the log directory if it doesn't already exist
        File dir = new File(sdCardPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public void saveData(String data, String filename, boolean append) {
        init();
        File file=new File(sdCardPath+filename);

        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("dbgService","File create -- IOException: "+e);
            }
        }
        PrintWriter pw=null;
        try {
            // With append false the file is cut to empty before the line is written.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(file, append)));

        } catch(IOException e) {
            Log.e("dbgService","PrintWriter -- IOException: "+e);
        }
        if (pw == null) {
            return;
        }
        pw.println(data);
        pw.flush();
        pw.close();
    }
}
