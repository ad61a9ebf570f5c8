/*
 * Shows the only_once screen until it has been dismissed once; after that, every resume finishes
 * the activity at once. The hide flag lives in the OnlyOnce.Hide preferences. setAndHide sets it
 * and finishes, and it is reached from the hide button, a ten-minute timer or any pause. onCreate
 * has to load the preferences before onResume calls checkHide.
 */
package ru.talriria.util;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import java.util.logging.Logger;

public class OnlyOnceActivity extends Activity {
    public static final Logger LOGGER = Logcat.getLogger("OnlyOnce");
    public static final String OO_HIDE_PREFS = "OnlyOnce.Hide";
    public static final String OO_HIDE_KEY = "hide";
    private SharedPreferences mPreferences = null;
    private final Handler mHideHandler = new Handler();
    /** Hide on timeout (10 minutes) */
    public static final int HIDE_TIMEOUT = 60 * 10 * 1000;
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_once);
        mPreferences = getSharedPreferences(OO_HIDE_PREFS, MODE_PRIVATE);
    } // onCreate
    protected void onResume() {
        super.onResume();
        checkHide();
    } // onResume
    protected void onPause() {
        super.onPause();
        LOGGER.info("onPause");
        // The pending timer is dropped first so it cannot fire after the pause. Leaving the screen
        // by any route counts as having hidden it.
        mHideHandler.removeCallbacksAndMessages(null);
        setAndHide();
    } // onPause
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ignore keys
        return(true);
    } // dispatchKeyEvent
    public void onHideButton(View v) {
        LOGGER.info("Hide clicked");
        setAndHide();
    } // onHideButton
    class HideRunnable implements Runnable {
        public void run() {
            LOGGER.info("Hide on timeout");
            setAndHide();
        } // run
    } // HideRunnable
    /**
     * Once the flag is set, later resumes finish immediately; otherwise a fresh timer is posted on
     * each resume and cancelled on pause.
     */
    public void checkHide() {
        if (mPreferences.getBoolean(OO_HIDE_KEY, false)) {
            LOGGER.info("Auto hide");
            finish();
        } else {
            LOGGER.info("Start hide timer");
            Runnable hideRunnable = new HideRunnable();
            mHideHandler.postDelayed(hideRunnable, HIDE_TIMEOUT);
        }
    } // checkHide
    public void setAndHide() {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(OO_HIDE_KEY, true);
        // apply() writes to disk asynchronously but updates the in-memory value at once, so a
        // quick resume already reads true.
        editor.apply();
        finish();
    } // setAndHide
}; // OnlyOnceActivity
