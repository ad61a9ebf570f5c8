/*
 * Sends java.util.logging output to Android logcat and can also copy this app's lines into a
 * rotating log file. A static initializer installs LogHandler on the root logger, and
 * getAndroidLevel maps each record's level both for the formatter and for the handler. setup()
 * replaces the default tag with one derived from the package once a Context exists. logToFile()
 * should come after setup() so that the file name and the filter both use that tag.
 */
package ru.talriria.util;

import android.util.Log;

import java.io.File;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logcat logging setup.
 */
public class Logcat {
    public static final String LOGCAT_CALL = "logcat -b main";
    /**
     * Indexed by Android priority: VERBOSE (2) and DEBUG (3) read DEBUG, INFO (4) reads INFO and
     * WARN (5) reads WARNING. ERROR (6) is past the end, so the formatter falls back to "ERROR".
     * Slots 0 and 1 are never picked.
     */
    private static final String LEVEL_NAMES[] = {
        "DEBUG", "DEBUG", "DEBUG", "DEBUG", "INFO", "WARNING"
    };
    private static String sMetaTag = "acme.app";
    private static Subprocess sLogFileProcess = null;
    // static fields, singletone
    private static final Formatter FORMATTER = new LogFormatter();
    private static final Handler HANDLER = new LogHandler();
    // route the root logger to logcat
    static {
        HANDLER.setFormatter(FORMATTER);
        final Logger root = Logger.getLogger("");
        // With level ALL every record reaches the handler, so the only filter is Log.isLoggable in
        // publish. The previous handlers are removed so that records go through HANDLER alone.
        root.setLevel(Level.ALL);
        final Handler arr[] = root.getHandlers();
        for (int i = 0; i < arr.length; ++i)
            root.removeHandler(arr[i]);
        root.addHandler(HANDLER);
    } // static
    // Context available here
    public static void setup() {
        sMetaTag = Util.shortClassName(StaticApplication.getContext()
                .getApplicationInfo().packageName);
    } // setup
    public static String getMetaTag() { return sMetaTag; }
    static int getAndroidLevel(Level level) {
        final int value = level.intValue();
        // The thresholds use the standard level values, so CONFIG (700) maps to DEBUG and FINER
        // (400) maps to VERBOSE.
        return ( (value >= Level.SEVERE.intValue()) ?
                 Log.ERROR : // 6
                 (value >= Level.WARNING.intValue()) ?
                 Log.WARN :  // 5
                 (value >= Level.INFO.intValue()) ?
                 Log.INFO :  // 4
                 (value >= Level.FINE.intValue()) ?
                 Log.DEBUG : // 3
                 Log.VERBOSE // 2
                 );
    } // getAndroidLevel
    static class LogFormatter extends Formatter {
        public LogFormatter() {
        } // constructor
        public String format(LogRecord record) {
            final int androidLevel = getAndroidLevel(record.getLevel());
            final String levelName = (androidLevel < LEVEL_NAMES.length) ?
                LEVEL_NAMES[androidLevel] : "ERROR";
            // For logger "Printer" at INFO with the message "ready", this gives "Printer:INFO
            // ready" followed by a newline.
            StringBuilder result = new StringBuilder()
                .append(record.getLoggerName()).append(":")
                .append(levelName).append(" ")
                .append(formatMessage(record)).append("\n");
            return(result.toString());
        } // format
    }; // LogFormatter
    static class LogHandler extends Handler {
        @Override
        public void close() { }
        @Override
        public void flush() { }
        @Override
        public void publish(LogRecord record) {
            final int androidLevel = getAndroidLevel(record.getLevel());
            // The check uses the logger name as the tag, while the line is printed under sMetaTag.
            // Older platforms throw on a tag longer than 23 characters, so the check is in the try.
            try {
                if (android.util.Log.isLoggable(record.getLoggerName(), androidLevel)) {
                    final String str = getFormatter().format(record);
                    // logcat view required class name tag, this is not
                    // convenient, especially with several loggers lines
                    Log.println(androidLevel, sMetaTag, str);
                } // log
            } catch (Exception exc) {
                // Errors from the check, the formatting or the print go to stderr, so a log call
                // never throws back into its caller.
                System.err.println("Error logging: " + sMetaTag + ": " + exc);
            }
        } // publish
    }; // LogHandler
    public static Logger getLogger(String className) {
        return(Logger.getLogger(className));
    } // getLogger
    public static Logger getLogger(Object instance) {
        return(Logger.getLogger(instance.getClass().getSimpleName()));
    } // getLogger
    // starter
    private static final Runnable mTickRunnable =
        new TickRunnable();
    static class TickRunnable implements Runnable {
        public void run() {
            Log.i("tick", "tick");
        } // run
    } // TickRunnable
    /**
     * The Periodic constructor starts it at once, so "tick" is logged every 30000 ms from class
     * initialization onward. new Handler() binds to the initializing thread's Looper.
     */
    private static final Periodic mTickPeriodic =
        new Periodic(new android.os.Handler(), 30 * 1000, mTickRunnable);
    public static void logToFile() {
        if (sLogFileProcess == null) {
            // Tried both plain and through busybox so that a logcat left running stops whichever
            // tool exists. The null check above makes this whole block run once per process.
            Util.exec("pkill", "logcat"); // kill all
            Util.exec("busybox", "pkill", "logcat"); // kill all
            final StringBuilder sb = new StringBuilder();
            // clear, ignore IO error
            sb.append(LOGCAT_CALL).append(" -c; ");
            // -v time -s
            sb.append("exec ").append(LOGCAT_CALL)
                .append(" -v time -s -n 200 ");
            // With tag "app", output goes to <log dir>/app.log. -r 100 rotates the file at 100 KB,
            // and -n 200 keeps up to 200 rotated files.
            sb.append(" -f ")
                .append(new File(Paths.getLogDir(), sMetaTag + ".log").toString());
            // -s silences every tag, then "<tag>:I" lets through only lines at INFO or above under
            // the tag that publish prints with.
            sb.append(" -r 100 ").append(sMetaTag).append(":I");
            sLogFileProcess = new Subprocess("logcat2f", sb.toString(),
                    false, 1000, null);
        }
    } // logToFile
}; // Logcat
