package ru.talriria.kioskmodelauncher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KioskMode.setup();
		// Only on a first start; after a recreation the fragment manager brings back the old
		// fragment, and a replace would swap in a new one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}
}
