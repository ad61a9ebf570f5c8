/*
 * Shows the launcher's settings screen, whose preferences are defined in an XML resource and
 * stored in the shared preferences file named by Prefs.NAME. onCreate looks up each preference and
 * attaches a listener. onResume then refreshes the dynamic parts: the list of launchable apps, the
 * rotation summary, and which entries are enabled, based on root access, the kiosk switch and
 * whether the calibration app is installed. The switch listeners pass the new value to BoostCPU,
 * FakeBattery or KioskMode and return their boolean, so a failed call leaves the switch unchanged.
 * changePassword and reboot are static so any Activity can show these dialogs. The preference
 * fields are assigned in onCreate, which must run before onResume or any listener reads them.
 */
package ru.talriria.kioskmodelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ru.talriria.util.MD5Digest;
import ru.talriria.util.PreferenceHelper;
import ru.talriria.util.Root;
import ru.talriria.util.StaticApplication;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {
	/**
	 * Request code given to the hosting activity's startActivityForResult when the kiosk switch is
	 * toggled, so that activity can pick out the WaitKioskActivity result in its onActivityResult.
	 */
	public static int SWITCH_KIOSK_REQUEST = 8342;
	
	/**
	 * An app counts as user-installed only when the bitwise AND of its flags with this mask is
	 * zero. For example, a preinstalled app that has received an update carries
	 * FLAG_UPDATED_SYSTEM_APP and is excluded.
	 */
	private static final int MASK_USER_APP = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
	/**
	 * Package whose enabled state controls the calibrate entry and whose launch intent that entry
	 * starts.
	 */
	private static String CALIBRATION_PACKAGE = "org.zeroxlab.util.tscal";
	private static String TAG = "kioskmodelauncher";

	/**
	 * Both fields are filled in onCreate from the host activity. mMyPackageName keeps this app out
	 * of its own launch-target list.
	 */
	private PackageManager mPackageManager = null;
	private String mMyPackageName = "";
	ListPreference mPackageNameListPref = null;
	ListPreference mRotationListPref = null;
	SwitchPreference mKioskSwitchPref = null;
	SwitchPreference mKeepClockSwitchPref = null;
	SwitchPreference mBoostSwitchPref = null;
	SwitchPreference mFakeBatterySwitchPref = null;
	SwitchPreference mAdbAccessSwitchPref = null;
	Preference mRebootPref = null;
	Preference mChangePasswordPref = null;
	Preference mSelectLauncherPref = null;
	Preference mSetWifiPref = null;
	Preference mSetHotspotPref = null;
	Preference mCalibratePref = null;
	
	/**
	 * Listeners are created once with the fragment. They are inner classes, so they read the
	 * fragment's preference fields and call its methods directly.
	 */
	private Preference.OnPreferenceChangeListener packageNameListener = new PackageNameChangeListener();
	private Preference.OnPreferenceChangeListener rotationListener = new RotationChangeListener();
	private Preference.OnPreferenceChangeListener kioskModeListener = new KioskModeChangeListener();
	private Preference.OnPreferenceChangeListener boostListener = new BoostChangeListener();
	private Preference.OnPreferenceChangeListener fakeBatteryListener = new FakeBatteryChangeListener();
	private Preference.OnPreferenceChangeListener adbAccessListener = new AdbAccessChangeListener();
	private Preference.OnPreferenceClickListener rebootClickListener = new RebootClickListener();
	private Preference.OnPreferenceClickListener passwordClickListener = new PasswordClickListener();
	private Preference.OnPreferenceClickListener setLauncherClickListener = new SetLauncherClickListener();
	private Preference.OnPreferenceClickListener setWifiClickListener = new SetWifiClickListener();
	private Preference.OnPreferenceClickListener setHotspotClickListener = new SetHotspotClickListener();
	private Preference.OnPreferenceClickListener calibrateClickListener = new CalibrateClickListener();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before addPreferencesFromResource, so the inflated preferences load and
		// save their values in the Prefs.NAME file, the same file changePassword opens with
		// getSharedPreferences.
		getPreferenceManager().setSharedPreferencesName(Prefs.NAME);
		addPreferencesFromResource(R.xml.settings);
		mPackageManager = getActivity().getPackageManager();
		mMyPackageName = getActivity().getPackageName();

		mPackageNameListPref = (ListPreference) findPreference(Prefs.KEY_PACKAGE_NAME);
		mPackageNameListPref.setOnPreferenceChangeListener(this.packageNameListener);
		
		mRotationListPref = (ListPreference) findPreference(Prefs.KEY_ROTATION);
		mRotationListPref.setOnPreferenceChangeListener(this.rotationListener);
		// RotationChangeListener passes the chosen entry's position in this list to KioskMode, so
		// the order of R.array.rotate_options decides each rotation code.
		String[] descriptions = getResources().getStringArray(R.array.rotate_options);
		PreferenceHelper.fillListEnumerated(mRotationListPref, descriptions);

		mKioskSwitchPref = (SwitchPreference) findPreference(Prefs.KEY_IN_KIOSK_MODE);
		mKioskSwitchPref.setOnPreferenceChangeListener(this.kioskModeListener);
		
		// This switch gets no listener. Its value is only persisted by the preference framework
		// and affected by checkRoot.
		mKeepClockSwitchPref = (SwitchPreference) findPreference(Prefs.KEY_TO_KEEP_CLOCK_UI);
		
		mBoostSwitchPref = (SwitchPreference) findPreference(Prefs.KEY_TO_BOOST);
		mBoostSwitchPref.setOnPreferenceChangeListener(this.boostListener);
		
		mFakeBatterySwitchPref = (SwitchPreference) findPreference(Prefs.KEY_TO_FAKE_BATTERY);
		mFakeBatterySwitchPref.setOnPreferenceChangeListener(this.fakeBatteryListener);
		
		mAdbAccessSwitchPref = (SwitchPreference) findPreference(Prefs.KEY_ADB_ENABLED);
		mAdbAccessSwitchPref.setOnPreferenceChangeListener(this.adbAccessListener);

		mRebootPref = findPreference(Prefs.KEY_REBOOT);
		mRebootPref.setOnPreferenceClickListener(this.rebootClickListener);
		
		mChangePasswordPref = findPreference(Prefs.KEY_CHANGE_PASSWORD);
		mChangePasswordPref.setOnPreferenceClickListener(this.passwordClickListener);
		
		mSelectLauncherPref = findPreference(Prefs.KEY_SELECT_LAUNCHER);
		mSelectLauncherPref.setOnPreferenceClickListener(this.setLauncherClickListener);
		
		mSetWifiPref = findPreference(Prefs.KEY_SETUP_WIFI);
		mSetWifiPref.setOnPreferenceClickListener(this.setWifiClickListener);
		
		mSetHotspotPref = findPreference(Prefs.KEY_SETUP_HOTSPOT);
		mSetHotspotPref.setOnPreferenceClickListener(this.setHotspotClickListener);
		
		mCalibratePref = findPreference(Prefs.KEY_CALIBRATE);
		mCalibratePref.setOnPreferenceClickListener(this.calibrateClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilt on every resume, so apps installed or removed while the screen was hidden show
		// up correctly.
		setupPackagesListPref();
		this.setInitialListSummary(mRotationListPref);

		// checkKioskMode runs after checkRoot and reads the kiosk switch's checked state.
		this.checkRoot();
		this.checkKioskMode();
		this.checkCalibration();
	}

	/**
	 * getEntry returns null when the stored value matches no entry, for example when nothing was
	 * chosen yet or the chosen app has since been uninstalled. In that case the "not selected"
	 * text is shown.
	 */
	private void setInitialListSummary(ListPreference listPref) {
		CharSequence selected = listPref.getEntry();
		CharSequence summary = selected != null ? selected : this.getString(R.string.not_selected);
		listPref.setSummary(summary);
	}

	/**
	 * Change listeners run before the new value is stored, so getEntry would still return the old
	 * entry; the summary is looked up by the incoming value instead. If updatedValue is not among
	 * the list's values, the index is -1 and the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setChangedListSummary(ListPreference listPref, String updatedValue) {
		int index = listPref.findIndexOfValue(updatedValue);
		CharSequence selected = listPref.getEntries()[index];
		listPref.setSummary(selected);
	}

	private void setupPackagesListPref() {
		// get list of user's installed packages
		List<ApplicationInfo> installedApps = new ArrayList<>();
		List<ApplicationInfo> appsInstalled = mPackageManager.getInstalledApplications(PackageManager.GET_GIDS);
		// An app is kept only if it has a launcher intent, is enabled, is neither a system app nor
		// an updated system app, and is not this launcher.
		for (ApplicationInfo info : appsInstalled) {
			// user's apps only, package is not allowed itself
			if (mPackageManager.getLaunchIntentForPackage(info.packageName) != null && info.enabled && (info.flags & MASK_USER_APP) == 0 && !mMyPackageName
					.equals(info.packageName))
				installedApps.add(info);
		}

		// create entries and values arrays
		int count = installedApps.size();
		// Parallel arrays: index i holds the label and the package name of the same app. With no
		// matching apps both arrays have length zero.
		CharSequence[] entries = new CharSequence[count];
		CharSequence[] values = new CharSequence[count];
		for (int i = 0; i < count; i++) {
			ApplicationInfo info = installedApps.get(i);
			entries[i] = info.loadLabel(mPackageManager);
			values[i] = info.packageName;
		}

		PreferenceHelper.fillList(mPackageNameListPref, entries, values);
		this.setInitialListSummary(mPackageNameListPref);
	}

	/**
	 * When the device is not rooted, every root-dependent entry is disabled and each of its
	 * summaries is replaced with the not_rooted text. The fake-battery switch uses one summary for
	 * both states, while the other switches have separate on and off texts.
	 */
	private void checkRoot() {
		boolean hasRoot = Root.isRooted();

		mKioskSwitchPref.setEnabled(hasRoot);
		mKeepClockSwitchPref.setEnabled(hasRoot);
		mBoostSwitchPref.setEnabled(hasRoot);
		mFakeBatterySwitchPref.setEnabled(hasRoot);
		mAdbAccessSwitchPref.setEnabled(hasRoot);
		mRebootPref.setEnabled(hasRoot);
		
		mKioskSwitchPref.setSummaryOff(hasRoot ? R.string.normal_mode : R.string.not_rooted);
		mKioskSwitchPref.setSummaryOn(hasRoot ? R.string.kiosk_mode : R.string.not_rooted);
		mKeepClockSwitchPref.setSummaryOff(hasRoot ? R.string.hide_all_ui : R.string.not_rooted);
		mKeepClockSwitchPref.setSummaryOn(hasRoot ? R.string.keep_ui_elements : R.string.not_rooted);
		mBoostSwitchPref.setSummaryOff(hasRoot ? R.string.not_boosted : R.string.not_rooted);
		mBoostSwitchPref.setSummaryOn(hasRoot ? R.string.boosted : R.string.not_rooted);
		mFakeBatterySwitchPref.setSummary(hasRoot ? R.string.enable_auto_update : R.string.not_rooted);
		mAdbAccessSwitchPref.setSummaryOff(hasRoot ? R.string.adb_disabled : R.string.not_rooted);
		mAdbAccessSwitchPref.setSummaryOn(hasRoot ? R.string.adb_enabled : R.string.not_rooted);
		mRebootPref.setSummary(hasRoot ? R.string.empty_string : R.string.not_rooted);
	}
	
	/**
	 * Hotspot setup is blocked while kiosk mode is on. Toggling the switch starts
	 * WaitKioskActivity; returning from it resumes this fragment, and this check runs again.
	 */
	private void checkKioskMode() {
		boolean isKiosk = mKioskSwitchPref.isChecked();
				
		mSetHotspotPref.setEnabled(!isKiosk);
		mSetHotspotPref.setSummary(isKiosk ? R.string.no_setup_hotspot: R.string.setup_hotspot_desc);
	}
	
	/**
	 * getApplicationEnabledSetting throws IllegalArgumentException when the package is not
	 * installed, and the catch leaves hasCalibration false. Only an explicit
	 * COMPONENT_ENABLED_STATE_DISABLED counts as unavailable; DEFAULT, ENABLED and DISABLED_USER
	 * all enable the entry.
	 */
	private void checkCalibration() {
		boolean hasCalibration = false;
		
		try {
			int state = mPackageManager.getApplicationEnabledSetting(CALIBRATION_PACKAGE);
			hasCalibration = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		catch (Exception e) {
		}
		
		mCalibratePref.setEnabled(hasCalibration);
		mCalibratePref.setSummary(hasCalibration ? R.string.empty_string : R.string.no_calibration);
	}

	/**
	 * Returning true lets the framework store the chosen package name.
	 */
	class PackageNameChangeListener implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			setChangedListSummary(mPackageNameListPref, (String)newValue);
			Log.d(TAG, "Set launch package: " + newValue);
			return true;
		}
	}

	class RotationChangeListener implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			setChangedListSummary(mRotationListPref, (String)newValue);
			// The index of the new value is sent, not the value itself. For example, choosing the
			// third entry sends 2.
			KioskMode.setScreenRotation(mRotationListPref.findIndexOfValue((String)newValue));
			return true;
		}
	}
	
	/**
	 * The request is started from the host activity, not the fragment, so the result goes to the
	 * activity's onActivityResult. Returning true stores the new switch state immediately, before
	 * WaitKioskActivity finishes.
	 */
	class KioskModeChangeListener implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Activity activity = getActivity();
			Intent intent = new Intent(activity, WaitKioskActivity.class);
			activity.startActivityForResult(intent, SWITCH_KIOSK_REQUEST);
			return true;
		}
	}
	
	/**
	 * If BoostCPU.set returns false, the change is rejected: the switch stays where it was and
	 * nothing is stored. The fake-battery and ADB listeners below work the same way.
	 */
	class BoostChangeListener implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return BoostCPU.set((Boolean)newValue);
		}
	}
	
	class FakeBatteryChangeListener implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return FakeBattery.set((Boolean)newValue);
		}
	}
	
	class AdbAccessChangeListener implements Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return KioskMode.switchAdb((Boolean)newValue);
		}
	}
	
	/**
	 * Delegates to the static confirmation dialog. The click is reported as handled whatever the
	 * user chooses.
	 */
	class RebootClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			reboot(getActivity());
			return true;
		}
	}

	class PasswordClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			changePassword(getActivity());
			return true;
		}
	}
	
	class SetLauncherClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			selectLauncher();
			return true;
		}
	}
	
	class SetWifiClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			// Opens the system Wi-Fi network picker.
			Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
			intent.putExtra("only_access_points", true);
			intent.putExtra("extra_prefs_show_button_bar", true);
			startActivity(intent);
			return true;
		}
	}
	
	class SetHotspotClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent();
			// An explicit component in the system settings app. startActivity throws
			// ActivityNotFoundException on devices whose settings app has no such class.
			intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
			startActivity(intent);
			return true;
		}
	}
	
	class CalibrateClickListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
	        try {
	            // getLaunchIntentForPackage returns null when the package is missing or has no
	            // launcher activity. Both that case and a failed start are only logged.
	            Intent intent = mPackageManager.getLaunchIntentForPackage(CALIBRATION_PACKAGE);
	            if(intent != null) {
	            	startActivity(intent);
	            } else {
	            	Log.d(TAG, "Calibrate package not found");
	            }
	        } catch(ActivityNotFoundException e) {
	        	Log.d(TAG, "Calibrate failed: " + e);
	        }
			return true;
		}
	}

	/**
	 * The stored password is the MD5Digest of the plain text, and an empty stored value means no
	 * password is set. In that case the old-password field is hidden and not checked. On confirm,
	 * the checks run in this order: old password, new matches confirmation, then length. Only if
	 * all pass is the new digest stored. Every outcome ends with a toast.
	 */
	public static void changePassword(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.dialog_change_password, null);
		final EditText oldPasswordEditText = dialogView.findViewById(R.id.oldPassword);
		final EditText newPasswordEditText = dialogView.findViewById(R.id.newPassword);
		final EditText confirmPasswordEditText = dialogView.findViewById(R.id.confirmPassword);

		final SharedPreferences prefs = activity.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
		final String password = prefs.getString(Prefs.KEY_PASSWORD, "");
		
		final boolean hasPassword = !password.isEmpty();
		if (!hasPassword)
			oldPasswordEditText.setVisibility(View.GONE);
		
		builder.setMessage(R.string.change_password);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.set_new_password, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				// The old input is hashed even when its field is hidden; it is only compared when
				// a password exists.
				String tryOld = MD5Digest.digest(oldPasswordEditText.getText().toString());
				String newPassword = newPasswordEditText.getText().toString();
				String confirmPassword = confirmPasswordEditText.getText().toString();
				
				int resId = R.string.changed;
				if (hasPassword && !password.equals(tryOld)) {
					resId = R.string.wrong_old_password;
				}
				else {
					// Length must be 6 to 20 characters inclusive. For example, "abc" confirmed as
					// "abc" gives password_too_short and nothing is stored, while "abcdef" is
					// accepted.
					if (newPassword.equals(confirmPassword)) {
						int len = newPassword.length();
						if (len < 6) {
							resId = R.string.password_too_short;
						}
						else if (len > 20) {
							resId = R.string.password_too_long;
						}
						else {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(Prefs.KEY_PASSWORD, MD5Digest.digest(newPassword));
							// apply updates the in-memory preferences at once and writes to disk
							// in the background.
							editor.apply();
							
							// SettingsActivity is started only after a successful change.
							activity.startActivity(new Intent(activity, SettingsActivity.class));
						}
					}
					else
						resId = R.string.new_password_mismatch;
				}
				
				Log.d(TAG, "Change password: " + activity.getString(resId));
				StaticApplication.showToast(resId, true);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.show();
	}

	/**
	 * KioskMode.reboot is called only from the positive button; cancel just closes the dialog.
	 */
	public static void reboot(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.confirm_reboot);
		builder.setPositiveButton(R.string.reboot, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				KioskMode.reboot();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	public void selectLauncher() {
		Log.d(TAG, "Select launcher");
		
		Activity activity = getActivity();
		// The component is enabled and reset with DONT_KILL_APP, so changing its state does not
		// stop this app's process.
		final ComponentName launcherComponent = new ComponentName(activity, FakeLauncherActivity.class);
        
        // briefly enable a second home activity so the system shows the launcher chooser
        mPackageManager.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        
        Intent selectIntent = new Intent(Intent.ACTION_MAIN);
        selectIntent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK starts the home intent as a new task instead of stacking it on
        // the settings task.
        selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(selectIntent);

        // Resetting to COMPONENT_ENABLED_STATE_DEFAULT returns the component to its
        // manifest-declared state instead of forcing it disabled. This happens right after
        // startActivity returns, without waiting for the user's choice.
        mPackageManager.setComponentEnabledSetting(launcherComponent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
}
