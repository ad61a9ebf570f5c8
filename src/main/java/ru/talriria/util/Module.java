package ru.talriria.util;

import adrt.ADRTLogCatReader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Module extends Service {
    /**
     * Per instance, so each subclass gets its own data file, config prefix, logger and thread
     * name.
     */
    public final String CLASS_NAME = this.getClass().getSimpleName();
    public final String DATA_FILE_NAME = CLASS_NAME + ".json";
    public final Logger LOGGER = Logcat.getLogger(CLASS_NAME);
    // well-known events:
    public static final String EVENT_SCANNED_CODE = "scannedCode";
    public static final String EVENT_CARD_ID = "cardId";
    public static final String EVENT_DONE = "done";
    public static final String EVENT_EMPTY_DONE = "emptyDone";
    public static final String EVENT_PRINT_REQUEST = "printRequest";
    public static final String EVENT_SCANNED_IMAGE = "scannedImage";
    public static final String EVENT_SESSION = "session";
    public static final String EVENT_SESSION_COUNT = "sessionCount";
    // well-known event parameters:
    public static final String PARAMETER_KEY = "key";
    public static final String PARAMETER_VALUE = "value";
    public static final String PARAMETER_STATUS = "status";
    public static final String PARAMETER_OK = "ok";
    public static final String PARAMETER_TEXT = "text";
    public static final String PARAMETER_MESSAGE = "message";
    public static final String PARAMETER_DOCUMENT = "document";
    // well-known commands
    public static final String COMMAND_IS_ACTIVE = "isActive";
    /**
     * Module event broadcast
     */
    public static final String ACTION_MODULE_EVENT = "r.s.module.action.MODULE_EVENT";
    public static final String EXTRA_MODULE_CATEGORY = "moduleCategory";
    public static final String EXTRA_MODULE_NAME = "moduleName";
    public static final String EXTRA_EVENT_NAME = "eventName";
    public static final String EXTRA_EVENT_PARAMETERS = "eventParameters";
    /**
     * Sent when the module becomes inactive
     */
    public static final String ACTION_INACTIVE = "r.s.module.action.INACTIVE";
    public static final String EXTRA_ACTIVE = "active";
    // well-known categories
    public static final String CATEGORY_ACCEPTOR = "acceptor";
    /** Base module category, dummy */
    public static final String CATEGORY_MODULE = "module";
    public static final String CATEGORY_CARD = "card";
    public static final String CATEGORY_DISPENSER = "dispenser";
    public static final String CATEGORY_FISCAL = "fiscal";
    public static final String CATEGORY_NFC = "nfc";
    public static final String CATEGORY_PINPAD = "pinpad";
    public static final String CATEGORY_PLAYER = "player";
    public static final String CATEGORY_PRINTER = "printer";
    public static final String CATEGORY_SCANNER = "scanner";
    public static final String CATEGORY_WATCHDOG = "watchdog";
    // Return every category if object provide wide functionality
    public List<String> getCategories() {
        LOGGER.fine("getCategories: none");
        // Null means no categories; sendEvent then falls back to CATEGORY_MODULE.
        return(null);
    } // getCategories
    /**
     * Returns any key-value pairs as a one-level data structure,
     * exact keys in status() depends on moduleCategory.
     *
     * @return Map, may be empty but not null
     */
    public Map<String, Object> status() {
        // Called on every status poll as well as in onCreate, so the OOM adjustment is refreshed
        // regularly.
        Root.setOomAdj(-17);
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put(EXTRA_ACTIVE, mActive);
        return(data);
    } // status
    /**
     * To simplify module interaction module may declare most relevant actions
     *
     * @return Map, may be empty but not null
     */
    public Map<String, Object> getActions() {
        return(new HashMap<String, Object>());
    } // getActions
    /**
     * Override this to limit command execution
     *
     * @param message is a possibly unknow message
     * @return true by default
     */
    public boolean canExecuteCommand(String message) {
        return(true);
    } // canExecuteCommand
    /**
     * Executed on the module handler thread.
     *
     * You can override this to implement module-specific functionality
     *
     * @param command is command name
     * @param parameters command arguments
     */
    public void command(String command, List parameters) {
        LOGGER.fine("Unknown command " + command);
    } // command
    /**
     * Active status
     * @return true if module fully works
     */
    private volatile boolean mActive = false;
    public final boolean isActive() { return(mActive); }
    /**
     * Active status manager, used to report state changes
     *
     * @param active true if synchronized working
     */
    public final void setActive(boolean active) {
        // Returns early when the state does not change, so the log line and the ACTION_INACTIVE
        // broadcast only fire on a real transition.
        if (active ? mActive : !mActive)
            return;
        if (active) {
            LOGGER.info("Active");
            mFaultText = "";
        } else {
            LOGGER.severe("Inactive");
            mFaultText = "Inactive";
            sendBroadcast(new Intent(ACTION_INACTIVE));
        }
        mActive = active;
    } // setActive
    /**
     * Looks up "ClassName.key", e.g. "Printer.ping.timeout" for a subclass named Printer.
     */
    public String getConfig(String unsuffixedKey, String defaultValue) {
        return(Config.get(CLASS_NAME + "." + unsuffixedKey, defaultValue));
    } // getConfig
    // User-friendly status text
    protected String mFaultText = "Inactive";
    // Periodic - Handler ioHandler => 1 thread per module
    public final Handler mHandler;
    /**
     * Field initialisers run before the constructor body, so the thread object already exists when
     * startHandlerThread is called.
     */
    private HandlerThread mHandlerThread = new HandlerThread("io:" + CLASS_NAME);
    private void startHandlerThread() {
        mHandlerThread.start();
    } // startHandlerThread
    /**
     * Put into the queue ping runnable to recv possible application components
     */
    public static final int PING_INTERVAL = 10000;
    protected final Runnable pingRunnable = new PingRunnable();
    class PingRunnable implements Runnable {
        public void run() {
            ping();
        } // run
    } // PingRunnable
    /**
     * Negative delays are clamped to 0; this adds a second pingRunnable post beside the periodic
     * schedule rather than moving it.
     */
    protected final void pingAt(long when) {
        final long delta = ((when < 0) ? 0 : when);
        mHandler.postDelayed(pingRunnable, delta);
    } // pingAt
    /**
     * Built in the constructor, so it already runs at PING_INTERVAL before onCreate reads the
     * configured interval.
     */
    protected final Periodic mPingPeriodic;
    /**
     * Override this to implement module-specific functionality
     */
    protected void ping() {
        LOGGER.fine("ping " + mActive);
    } // ping
    // JSON data storage utils
    protected final Map<String, Object> loadStatusData() {
        Map<String, Object> result = null;
        try {
            final FileInputStream fis = openFileInput(DATA_FILE_NAME);
            final String jsonString = Util.readStream(fis);
            result = JsonHelper.toMap(new JSONObject(jsonString));
        } catch (Exception exc) {
            LOGGER.severe("Error load status JSON: " + exc);
        }
        return(result);
    } // loadStatusData
    /**
     * Returns false on any failure; the JSON text is written to the app-private file, replacing
     * earlier content.
     */
    protected final boolean storeStatusData(Map<String, Object> map) {
        boolean result = false;
        try {
            final FileOutputStream fos =
                openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
            Util.writeStream(fos, JsonHelper.toJson(map).toString());
            result = true;
        } catch (Exception exc) {
            LOGGER.severe("Error store status JSON: " + exc);
        }
        return(result);
    } // storeStatusData
    protected boolean loadStatus() {
        return(true);
    } // loadStatus
    protected boolean storeStatus() {
        return(true);
    } // storeStatus
    /**
     * Emit module event
     *
     * @param category first of getCategories() or CATEGORY_MODULE if null
     * @param name event name is mandatory
     * @param parameters may be null
     */
    protected void sendEvent(String category, String name, Map parameters) {
        // syntax sugar for getCategories
        if (category == null) {
            // Only the first category is used for events.
            final List<String> categories = getCategories();
            category = ((categories == null) || categories.isEmpty()) ?
                Module.CATEGORY_MODULE : categories.get(0);
        }
        // always send a parameter container
        if (parameters == null)
            parameters = new HashMap<String, Object>();
        try {
            final Intent intent =
                new Intent(ACTION_MODULE_EVENT);
            intent.putExtra(EXTRA_MODULE_CATEGORY, category);
            intent.putExtra(EXTRA_MODULE_NAME, CLASS_NAME);
            intent.putExtra(EXTRA_EVENT_NAME, name);
            // The parameter map must be Serializable; a HashMap always is, but a caller-supplied
            // map may not be, and the cast then fails and is only logged at FINE.
            intent.putExtra(EXTRA_EVENT_PARAMETERS, (Serializable) parameters);
            sendBroadcast(intent);
        } catch (Exception exc) {
            LOGGER.fine("Send event error: " + exc);
        }
    } // sendEvent
    protected void spoolDocument(String html) {
        try {
            final String filePath = Module.spoolDocument(0, html);
            Map parameters = new HashMap();
            parameters.put(PARAMETER_DOCUMENT, filePath);
            sendEvent(null, EVENT_PRINT_REQUEST, parameters);
        } catch (IOException exc) {
            LOGGER.severe("spoolDocument exc: " + exc);
        }
    } // spoolDocument
    private static final Random RANDOM = new Random();
    /**
     * Directory name is "ht.<millis>.<id>.<0..998>", e.g. ht.1700000000000.0.42, so two calls in
     * the same millisecond rarely collide; the file is always index.html.
     */
    public static String spoolDocument(int id, String html) throws IOException {
        final File tempDir = new File(Paths.getTmpPrintDir(),
            "ht." + System.currentTimeMillis() + "." + id + "." + RANDOM.nextInt(999));
        tempDir.mkdirs();
        final File indexHtml = new File(tempDir, "index.html");
        // Util.writeFile closes the file even when the write throws; the IOException propagates.
        Util.writeFile(indexHtml, html);
        return(indexHtml.toString());
    } // spoolDocument
    /**
     * Runs before onCreate: the handler thread must be started before getLooper(), which blocks
     * until the looper exists.
     */
    public Module() {
        super();
        startHandlerThread();
        mHandler = new Handler(mHandlerThread.getLooper());
        mBinder = new ModuleStub();
        mPingPeriodic = new Periodic(mHandler, PING_INTERVAL, pingRunnable);
    } // constructor
    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        LOGGER.info("onCreate");
        loadStatus();
        Root.setOomAdj(-17); // unkillable
        // Ping interval from {className}.ping.timeout
        mPingPeriodic.setInterval(Integer.parseInt(getConfig("ping.timeout",
                Integer.toString(PING_INTERVAL))));
        // start() posts the first ping immediately and cancels the pending one, so the new
        // interval applies at once.
        mPingPeriodic.start();
    } // onCreate
    @Override
    public void onDestroy() {
        LOGGER.info("onDestroy");
        mPingPeriodic.stop();
        super.onDestroy();
        // Kills the whole process after destroy, ending the handler thread and every other
        // component of the process.
        final int pid = android.os.Process.myPid();
        System.err.println("Kill " + pid);
        android.os.Process.killProcess(pid);
    } // onDestroy
    protected void onConfigChanged(Intent intent) { }
    class ModuleStub extends IModule.Stub {
        public List getCategories() {
            return(Module.this.getCategories());
        }
        public Map status() {
            return(Module.this.status());
        } // status
        public Map getActions() {
            return(Module.this.getActions());
        } // getActions
        /**
         * COMMAND_IS_ACTIVE is answered on the binder thread; other commands run later on
         * mHandler, so the returned value is the active state at posting time, not the command
         * result.
         */
        public boolean command(String message, List parameters) {
            boolean result;
            if (COMMAND_IS_ACTIVE.equals(message)) {
                result = isActive();
            } else if (!canExecuteCommand(message)) {
                result = false;
            } else {
                mHandler.post(new CommandRunnable(message, parameters));
                result = isActive();
            }
            return(result);
        } // command
        class CommandRunnable implements Runnable {
            private final String command;
            private final List parameters;

            public void run() {
                Module.this.command(command, parameters);
            } // run

            CommandRunnable(String message, List parameterList) {
                command = message;
                parameters = parameterList;
            } // constructor

        } // CommandRunnable
    } // ModuleStub
    private final IModule.Stub mBinder;
    @Override
    public final IBinder onBind(Intent intent) {
        // Runs on every bind, letting the intent that binds reconfigure the module before the
        // binder is handed out.
        onConfigChanged(intent); // reinit module properties
        return(mBinder);
    } // onBind
};
