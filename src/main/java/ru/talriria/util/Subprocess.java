package ru.talriria.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A shell command kept running on its own thread: started again restartDelay ms after it ends
 */
public class Subprocess {
    /**
     * The thread starts here and never stops. restartDelay applies both after a normal exit and
     * after a failed start.
     */
    public Subprocess(String name, final String command, final boolean asRoot,
            final int restartDelay, final Root.ExecCallback callback) {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    runOnce(asRoot ? new String[] { "su", "-c", command }
                        : new String[] { "sh", "-c", command }, callback);
                    // Without this delay, a command that fails at once would be restarted in a
                    // tight loop.
                    Util.sleep(restartDelay);
                }
            } // run
        }, name);
        // It is a daemon thread, so the endless loop does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    } // constructor
    private static void runOnce(String[] command, Root.ExecCallback callback) {
        try {
            final Process process = new ProcessBuilder(command)
                .redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            // Lines reach the callback as they arrive, on this thread, not on the caller's.
            while ((line = reader.readLine()) != null) {
                if (callback != null)
                    callback.onGotReply(line);
            }
            Util.close(reader);
            process.waitFor();
        } catch (IOException | InterruptedException exc) {
            // started again after the delay
        }
    } // runOnce
};
