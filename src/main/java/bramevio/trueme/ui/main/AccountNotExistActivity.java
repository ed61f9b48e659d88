/*
 * Dead-end screen for an account that does not exist, showing a fixed message and a single exit
 * button. The VoIP service is stopped on creation and again on exit, where any active key proxy is
 * detached before finishAndRemoveTask closes the activity and its task. Back only logs, and the
 * other lifecycle methods do nothing beyond logging.
 */
package bramevio.trueme.ui.main;

import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import util.AppLogger;

import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyProxyManager;

import keyproxy.KeyProxy;

public class AccountNotExistActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private static final String logTag = AppLogger.getTagPrefix() + "AccountNotExistActivity";

    // User interface components
    private Button exitButton;

    @Override
    protected void onKeyReady(Boolean bReady) {
        AppLogger.logDebug(logTag, "onKeyReady(): bReady = " + bReady);
    }

    /**
     * Skips super, so pressing back leaves the activity open.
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
                // Detach happens only when a proxy is active. The VoIP stop repeats the one in
                // onCreate, and then the whole task is removed.
                getWindow().setExitTransition(new Fade());

                KeyProxyManager keyProxyManager = com.ix.sdk.key.KeyProxyManager.getInstance();
                KeyProxy activeKeyProxy = keyProxyManager.getActiveKeyProxy();
                if (activeKeyProxy != null) {
                    AppLogger.logWarn(logTag, "onExitButtonClick: activeKeyProxy.detach()");
                    activeKeyProxy.detach();
                }
                CasperAgentManager.getInstance().stopVoipService(AccountNotExistActivity.this);

                finishAndRemoveTask();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(logTag, "onCreate()");

        setContentView(R.layout.activity_not_exist_account);

        // Bind user interface elements to member variables
        TextView displayTextView = (TextView) findViewById(R.id.summary);
        // Unlike the disabled-account screen, the text is fixed and does not depend on the account
        // type.
        displayTextView.setText(R.string.account_not_exist);

        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        // VoIP is stopped as soon as the screen is created, before any user action.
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
