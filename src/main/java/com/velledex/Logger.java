/*
 * Builds a timestamp for log lines as month-day-year and 24-hour time followed by " : ", and
 * returns null if formatting throws.
 */
package com.velledex;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;

public class Logger {
    private static String logfilename = "tsclog.txt";
    public static FileHandler logger;

    public static String getCurrentTimeStamp() {
        try {
            return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss : ").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeToLogFile(Context context, String message) {
    }
}
