/*
 * Final screen after the app's authentication data is cleared. onCreate calls
 * clearAuthenticationDataAndDetach before drawing anything, then shows one of two summaries chosen
 * by the extra_error_status extra. Exit finishes the task and then ends the whole process; back
 * only logs.
 */
package bramevio.trueme.ui.main;

import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import util.AppLogger;

import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class R2AppExitActivity extends BasePinCodeActivity implements View.OnClickListener {
	private static final String logTag 					= AppLogger.getTagPrefix() + "R2AppExitActivity";
	/**
	 * Read from extra_error_status: 1 selects the PIN-failure text, while 0 (also the default when
	 * the extra is missing) or any other value selects the unpair text.
	 */
	private              int    errorStatus       		= 0;

	private Button exitButton;
	private TextView summaryView;

	@Override
	protected void onKeyReady(Boolean bReady) {
		AppLogger.logDebug(logTag, "onKeyReady(): bReady = " + bReady);
	}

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
				// After the task is removed, killProcess on the app's own pid and System.exit end
				// the process instead of leaving it cached.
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

		// Clearing runs first in onCreate, so it happens whether or not the user ever taps exit.
		CasperAgentManager.getInstance().clearAuthenticationDataAndDetach();
		setContentView(R.layout.activity_r2_app_exit);

		errorStatus = getIntent().getIntExtra("extra_error_status", 0);

		// Bind user interface elements to member variables
		summaryView = (TextView) findViewById(R.id.summary);
		if (errorStatus == 1)
			summaryView.setText(R.string.label_pin_code_max_fail_ending_page);
		else {
			summaryView.setText(R.string.label_unpair_last_active_key_ending_page);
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

	/**
	 * Empty override, so whatever BasePinCodeActivity does in checkDeviceRooted does not run on
	 * this screen.
	 */
	@Override
	protected void checkDeviceRooted() {}
}
