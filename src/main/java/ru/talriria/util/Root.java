package ru.talriria.util;

import java.io.File;
import java.io.IOException;

/**
 * Shell commands run as root through su
 */
public class Root {
    public interface ExecCallback {
        void onGotReply(String out);
    } // ExecCallback
    /**
     * Runs the command through "su -c" and waits; returns its output, empty on failure.
     */
    public static String syncExec(String command) {
        try {
            final Process process = new ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a long output cannot fill the pipe
            // and block the child.
            final String out = Util.readStream(process.getInputStream());
            process.waitFor();
            return(out);
        } catch (IOException | InterruptedException exc) {
            // An interrupt is swallowed like an I/O error, and the caller sees empty output.
            return("");
        }
    } // syncExec
    /**
     * Runs the command on its own thread; the output goes to the callback when one is given.
     */
    public static void exec(final String command, final ExecCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                final String out = syncExec(command);
                if (callback != null)
                    callback.onGotReply(out);
            } // run
        }, "root").start();
    } // exec
    public static boolean isRooted() {
        // This only looks for an executable su on PATH; it does not check that su grants root.
        final String path = System.getenv("PATH");
        if (path == null)
            return(false);
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute())
                return(true);
        }
        return(false);
    } // isRooted
    public static void setOomAdj(int adj) {
        // This is fire-and-forget: nothing reports whether the write happened.
        exec("echo " + adj + " > /proc/" + android.os.Process.myPid() + "/oom_adj", null);
    } // setOomAdj
};
