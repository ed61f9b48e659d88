/*
 * Hosts one PIN or password page chosen by the extra_pin_code_state intent extra: verify, set, set
 * the portal password, or confirm account deletion, each a PinCodeFragment or SetPinCodeFragment
 * configured through bundle arguments. The activity registers with PinCodeManager in onCreate and
 * unregisters in onDestroy. The manager's progress, failure and finish callbacks show or hide a
 * waiting overlay or close the screen. The activity finishes itself on every pause, so it does not
 * stay behind another screen.
 */
package bramevio.trueme.ui.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.SetPinCodeFragment;
import app.contact.PinCodeFragment;
import app.util.DebugLog;

import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.listeners.OnPinCodeListener;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

public class PinCodeActivity extends BaseAppCompatActivity
        implements View.OnClickListener,
        OnPinCodeListener
{
    private static final String TAG = DebugLog.getTagPrefix() + "_" + PinCodeActivity.class.getSimpleName();

    private FragmentManager fragmentManager;
    private PinCodeManager pinCodeManager;

    /**
     * pinCodeState picks the page in onCreate; deleteAccountPinCodeState is passed on only to the
     * delete-account page.
     */
    private String pinCodeState;
    private String deleteAccountPinCodeState;

    private FrameLayout waitingFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        this.pinCodeManager = PinCodeManager.getInstance(this);
        // Registered before any page is built so manager callbacks can reach this activity;
        // onDestroy holds the matching unregister.
        this.pinCodeManager.registerOnPinCodeListener(this);

        setContentView(R.layout.activity_pin_code);
        super.setSnackbarContainer(findViewById(R.id.base_container));

        final Intent arguments = getIntent();
        if(null != arguments) {
            this.pinCodeState = arguments.getStringExtra("extra_pin_code_state");
            this.deleteAccountPinCodeState = arguments.getStringExtra("extra_delete_account_pin_code_state");
        }

        final TextView pinCodeTitle = findViewById(R.id.title);
        // init back button
        final View backButton = this.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        pinCodeTitle.setText(R.string.pin_code);

        this.fragmentManager = this.getSupportFragmentManager();

        // A state matching no case adds no fragment, so the content area stays empty.
        switch(this.pinCodeState) {
            case "STATE_VERIFY_PASS_CODE": {
                pinCodeTitle.setText(R.string.pin_code);
                final Fragment fragmentVerifyPinCode = this.createVerifyPinCodeFragment();
                // hide action bar when verify password
                this.findViewById(R.id.actionbar).setVisibility(View.GONE);
                this.setContentFragment(fragmentVerifyPinCode, false);
                break;
            }

            case "STATE_SET_PASS_CODE": {
                pinCodeTitle.setText(R.string.pin_code);
                final Fragment fragmentSetPinCode = this.createSetPinCodeFragment();
                this.setContentFragment(fragmentSetPinCode, false);
                break;
            }

            // The portal and delete-account pages reuse SetPinCodeFragment and differ only by
            // title and the extra_set_pin_code_mode value.
            case "STATE_SET_R2_PORTAL_PIN_CODE": {
                pinCodeTitle.setText(R.string.r2_portal_password_title);
                final Fragment fragmentSetPortalPassword = this.createSetPortalPasswordFragment();
                this.setContentFragment(fragmentSetPortalPassword, false);
                break;
            }

            case "STATE_DELETE_ACCOUNT_PIN_CODE": {
                pinCodeTitle.setText(R.string.dialog_title_delete_account);
                final Fragment fragmentDeleteAccount = this.createDeleteAccountFragment();
                this.setContentFragment(fragmentDeleteAccount, false);
                break;
            }

            default: {
                break;
            }
        }

        // This overlay is shown by onNotifyPinCodeProgress and hidden again by
        // onNotifyPinCodeFailed.
        this.waitingFrame = findViewById(R.id.waiting_frame);
        this.waitingFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // in order to disable user interaction to other fields
            }
        });
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        // finish() comes before super.onPause, so any pause, such as another activity on top or
        // the screen turning off, ends this activity.
        this.finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        this.pinCodeManager.unregisterOnPinCodeListener(this);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
        // Back is ignored while the manager's state equals 1; in any other state it behaves as
        // normal.
        if(this.pinCodeManager.getPingCodeState() != 1)
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The toolbar back view sets RESULT_OK, unlike the system back key, which sets no result.
        switch (view.getId()) {
            case R.id.back: {
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * The verify page gets only a title resource and no mode extra.
     */
    private PinCodeFragment createVerifyPinCodeFragment() {
        Bundle argument = new Bundle();
        argument.putInt("title_res_id", R.string.pin_code_verify_title);
        PinCodeFragment pinCodeVerifyFragment = new PinCodeFragment();
        pinCodeVerifyFragment.setArguments(argument);
        return pinCodeVerifyFragment;
    }

    private SetPinCodeFragment createSetPinCodeFragment() {
        Bundle argument = new Bundle();
        argument.putInt("title_res_id", R.string.pin_code_input_title);
        SetPinCodeFragment setPinCodeFragment = new SetPinCodeFragment();
        setPinCodeFragment.setArguments(argument);
        return setPinCodeFragment;
    }

    private SetPinCodeFragment createSetPortalPasswordFragment() {
        Bundle argument = new Bundle();
        argument.putInt("title_res_id", R.string.password_input_title);
        argument.putString("extra_set_pin_code_mode", "mode_set_r2_portal_pincode");
        SetPinCodeFragment setPinCodeFragment = new SetPinCodeFragment();
        setPinCodeFragment.setArguments(argument);
        return setPinCodeFragment;
    }

    private SetPinCodeFragment createDeleteAccountFragment() {
        Bundle argument = new Bundle();
        argument.putInt("title_res_id", R.string.password_confirm_title);
        argument.putString("extra_set_pin_code_mode", "mode_delete_account_pin_code");
        // The deletion sub-mode is passed only when the intent gave a non-empty value; otherwise
        // the fragment gets no such key.
        if(!TextUtils.isEmpty(this.deleteAccountPinCodeState))
            argument.putString("extra_mode_delete_account_pin_code_mode", this.deleteAccountPinCodeState);
        SetPinCodeFragment setPinCodeFragment = new SetPinCodeFragment();
        setPinCodeFragment.setArguments(argument);
        return setPinCodeFragment;
    }

    @Override
    public void onNotifyPinCodeProgress() {
        DebugLog.logDebug(TAG, "onNotifyPinCodeFailed()");
        // The views are touched through runOnUiThread because Android views may only be changed on
        // the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While visible, the overlay's empty click listener takes taps, blocking the page
                // until failure hides it or finish closes the activity.
                waitingFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onNotifyPinCodeFailed() {
        DebugLog.logDebug(TAG, "onNotifyPinCodeFailed()");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingFrame.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onNotifyPinCodeFinish() {
        DebugLog.logDebug(TAG, "onNotifyPinCodeFinish()");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finishing leads to onDestroy, which unregisters this listener from the manager.
                finish();
            }
        });
    }
}
