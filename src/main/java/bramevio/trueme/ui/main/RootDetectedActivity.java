/*
 * Blocking error screen that shows either a root-detected or a MITM-detected message, chosen by
 * the extra_error_status extra, and offers only an exit. Exit removes the task and ends the
 * process. Back only logs, and checkDeviceRooted is overridden empty so this screen does not check
 * itself.
 */
package bramevio.trueme.ui.main;

import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import util.AppLogger;

import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class RootDetectedActivity extends BasePinCodeActivity implements View.OnClickListener {
	private static final String logTag = AppLogger.getTagPrefix() + "RootDetectedActivity";

	private TextView 			summaryView;

	private Button exitButton;
	/**
	 * 1 selects the MITM text; 0, the default when the extra is absent, and any other value select
	 * the root text.
	 */
	private int errorStatus = 0;

	/**
	 * No super call, so back does not close the screen.
	 */
	@Override
	public void onBackPressed() {
		AppLogger.logDebug(logTag, "onBackPressed()");
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.exit_button:
				// finishAndRemoveTask clears the task, then killProcess and System.exit end the
				// process itself.
				getWindow().setExitTransition(new Fade());
				finishAndRemoveTask();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.logDebug(logTag, "onCreate()");

		setContentView(R.layout.activity_detect_root);

		errorStatus = getIntent().getIntExtra("extra_error_status", 0);

		// Bind user interface elements to member variables
		summaryView = (TextView) findViewById(R.id.summary);
		if (errorStatus == 1)
			summaryView.setText(R.string.mitm_detected_error_string);
		else {
			summaryView.setText(R.string.root_detected_error_string);
		}

		exitButton = (Button) findViewById(R.id.exit_button);
		exitButton.setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.logDebug(logTag, "onDestroy()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.logDebug(logTag, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.logDebug(logTag, "onResume()");

	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLogger.logDebug(logTag, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLogger.logDebug(logTag, "onStop()");
	}

	@Override
	protected void checkDeviceRooted() {
		// No check because we are in Root Detected activity
	}
}
