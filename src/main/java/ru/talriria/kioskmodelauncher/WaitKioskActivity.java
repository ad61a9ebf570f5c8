package ru.talriria.kioskmodelauncher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the progress of KioskMode.SetKioskModeTask for the saved kiosk mode, then finishes.
 */
public class WaitKioskActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.please_wait);
		KioskMode.setup();

		// A missing key counts as normal mode, so the text and the task both take that path.
		boolean inKioskMode = getSharedPreferences(Prefs.NAME, MODE_PRIVATE)
			.getBoolean(Prefs.KEY_IN_KIOSK_MODE, false);
		TextView waitText = findViewById(R.id.waitText);
		waitText.setText(inKioskMode ? R.string.to_kiosk_mode : R.string.to_normal_mode);
		final ProgressBar progressBar = findViewById(R.id.progressBar);
		// The bar counts in the task's own units, so its max must stay equal to PROGRESS_MAX.
		progressBar.setMax(KioskMode.SetKioskModeTask.PROGRESS_MAX);

		new KioskMode.SetKioskModeTask() {
			@Override
			protected void onProgressUpdate(Integer... values) {
				progressBar.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				// The activity closes only once the task has ended, and the caller gets RESULT_OK
				// whatever the task did.
				setResult(RESULT_OK);
				finish();
			}
		}.execute(inKioskMode);
	}
}
