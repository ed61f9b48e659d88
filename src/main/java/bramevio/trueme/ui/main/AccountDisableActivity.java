/*
 * Dead-end screen for a disabled account: it picks a summary message by account type and offers
 * only an exit. The VoIP service is stopped as soon as the screen is created, and again on exit,
 * where any active key proxy is also detached before finishAndRemoveTask closes the activity and
 * its task. Back is swallowed, so the exit button is the only way out; the remaining lifecycle
 * methods only log.
 */
package bramevio.trueme.ui.main;

import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import util.AppLogger;

import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyProxyManager;

import keyproxy.KeyProxy;

public class AccountDisableActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private static final String logTag = AppLogger.getTagPrefix() + "AccountDisabledActivity";

    // User interface components
    private Button exitButton;

    @Override
    protected void onKeyReady(Boolean bReady) {
        AppLogger.logDebug(logTag, "onKeyReady(): bReady = " + bReady);
    }

    /**
     * Does not call super, so the default back action of finishing the activity never runs here.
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
                getWindow().setExitTransition(new Fade());

                // The null check skips detaching when KeyProxyManager reports no active proxy. The
                // VoIP service is then stopped again even though onCreate already did so, and the
                // whole task is removed rather than only this activity.
                KeyProxyManager keyProxyManager = com.ix.sdk.key.KeyProxyManager.getInstance();
                KeyProxy activeKeyProxy = keyProxyManager.getActiveKeyProxy();
                if (activeKeyProxy != null) {
                    AppLogger.logWarn(logTag, "onExitButtonClick: activeKeyProxy.detach()");
                    activeKeyProxy.detach();
                }

                CasperAgentManager.getInstance().stopVoipService(AccountDisableActivity.this);

                finishAndRemoveTask();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(logTag, "onCreate()");

        setContentView(R.layout.activity_disabled_account);

        // Bind user interface elements to member variables
        TextView displayTextView = (TextView) findViewById(R.id.summary);
        // Enterprise users get the domain variant of the message; all other users get the
        // non-domain one.
        if (RubyCloudManager.getInstance(this).isEnterpriseUser()) {
            displayTextView.setText(R.string.account_disabled_domain);
        } else {
            displayTextView.setText(R.string.account_disabled_non_domain);
        }

        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        // Stopping VoIP here means the service is down while this screen is showing, before the
        // user taps anything.
        CasperAgentManager.getInstance().stopVoipService(this);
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
}
