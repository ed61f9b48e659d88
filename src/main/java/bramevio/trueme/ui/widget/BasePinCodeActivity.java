package bramevio.trueme.ui.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util.DebugLog;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnPinCodeListener;
import bramevio.trueme.ui.toolbox.PinCodeActivity;

import lifecycle.ActivityEventManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that shows the pin code screen when the app returns to the foreground. For its
 * whole lifetime it stays registered with the foreground monitor and the pin code manager.
 */
public abstract class BasePinCodeActivity extends BaseAppCompatActivity implements ActivityEventManager.ActivityEventListener,
                                                                                   OnPinCodeListener {
    private ActivityEventManager foregroundMonitor;
    private PinCodeManager       pinCodeManager;
    /**
     * The live instances, the last started one last. Only that one opens the pin page, so one page
     * opens however many are alive, also when the screen that starts is of another class.
     */
    private static final List<BasePinCodeActivity> instances = new ArrayList<>();

    /**
     * Shows the pin page only when both conditions hold. Otherwise it logs both values and does
     * nothing, so repeated foreground events cause no side effects.
     */
    private void showPinCodePageIfNeeded() {
        DebugLog.logDebug("BasePinCodeActivity", "showPincodePage()");
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(BasePinCodeActivity.this);
        int callingState = switchboardManager.getCallingState();
        // Pin code state 1: the pin code will be checked; verify only while the calling state is 0
        if (pinCodeManager.getPingCodeState() == 1 && callingState == 0) {
            Intent intent = new Intent(BasePinCodeActivity.this, PinCodeActivity.class);
            // The extra is a plain string key and value, so they must match exactly what
            // PinCodeActivity reads.
            intent.putExtra("extra_pin_code_state", "STATE_VERIFY_PASS_CODE");
            startActivity(intent);

        } else {
            DebugLog.logDebug("BasePinCodeActivity", "showPincodePage() != PinCodeManager.PIN_CODE_WILL_BE_CHECKED");
            DebugLog.logDebug("BasePinCodeActivity", "showPincodePage() != callingState: " + callingState);
        }
    }


    /**
     * The background transition prunes expired logs and marks the pin code to be checked on
     * return, through onNotifyPinCodeWillCheck (which subclasses extend).
     */
    @Override
    public void onAppToBackground() {
        deleteLogByExpired();
        onNotifyPinCodeWillCheck();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tag = "BasePinCodeActivity";
        DebugLog.logDebugFormat(tag, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug("BasePinCodeActivity", "onCreate()");

        // These registrations are paired with the unregister calls in onDestroy. Both managers are
        // shared singletons, so any new registration needs a matching removal.
        foregroundMonitor = ActivityEventManager.getInstance();
        foregroundMonitor.register(BasePinCodeActivity.this);

        pinCodeManager = PinCodeManager.getInstance(this);
        pinCodeManager.registerOnPinCodeListener(BasePinCodeActivity.this);
        instances.add(BasePinCodeActivity.this);

    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug("BasePinCodeActivity", "onDestroy()");

        // Listeners are removed before super.onDestroy, the reverse of onCreate, where super runs
        // before registering.
        pinCodeManager.unregisterOnPinCodeListener(BasePinCodeActivity.this);
        foregroundMonitor.unregister(BasePinCodeActivity.this);
        instances.remove(BasePinCodeActivity.this);

        super.onDestroy();
    }

    @Override
    public void onNotifyPinCodeFailed() {
        DebugLog.logDebug("BasePinCodeActivity", "onNotifyPinCodeFailed()");
    }

    @Override
    public void onNotifyPinCodeFinish() {
        DebugLog.logDebug("BasePinCodeActivity", "onNotifyPinCodeFinish()");
    }

    @Override
    public void onNotifyPinCodeProgress() {
        DebugLog.logDebug("BasePinCodeActivity", "onNotifyPinCodeProgress()");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug("BasePinCodeActivity", "onResume()");

        super.onResume();
    }

    @Override
    protected void onStart() {
        instances.remove(BasePinCodeActivity.this);
        instances.add(BasePinCodeActivity.this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * This only forwards the notification to the manager. The pin page itself is shown later, from
     * onAppToForeground.
     */
    public void onNotifyPinCodeWillCheck() {
        pinCodeManager.setPinCodeWillCheck();
    }

    @Override
    protected void setSnackbarContainer(View snackbarContainer) {
        super.setSnackbarContainer(snackbarContainer);
    }

    /**
     * Every registered instance of this class receives this callback; only the last started one runs the check.
     */
    @Override
    public void onAppToForeground() {

        DebugLog.logDebug("BasePinCodeActivity", "onAppToForeground()");
        if (instances.get(instances.size() - 1) == BasePinCodeActivity.this) {
            showPinCodePageIfNeeded();
        }
    }

}
