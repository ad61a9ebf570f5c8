/*
 * An Activity subclass with no behaviour of its own.
 */
package ru.talriria.kioskmodelauncher;

import android.app.Activity;

public class FakeLauncherActivity extends Activity {
}
