package adrt;

import android.content.Context;

/**
 * Stand-in for the AIDE IDE's debug class, which hands the app's logcat to that IDE.
 * Here there is no IDE to hand it to, so it does nothing.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
