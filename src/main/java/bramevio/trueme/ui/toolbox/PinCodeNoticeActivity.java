/*
 * Shows the user's stored four-digit PIN as one digit image per position and asks them to accept
 * or change it. Back presses are swallowed, so the only ways out are the two buttons. Both buttons
 * send a PIN notice acknowledgement to the cloud API and close the screen. The modify button also
 * opens the PIN entry screen. A successful cloud reply marks the PIN as shown in shared
 * preferences. The activity finishes without waiting for that reply.
 */
package bramevio.trueme.ui.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.PinEulaResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;

/**
 * The four image fields are filled in onCreate and must be bound before setPinPasscodeImages runs,
 * because it dereferences all four without checking.
 */
public class PinCodeNoticeActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private static final String logTag = DebugLog.getTagPrefix() + "PinCodeNoticeActivity";

    private RelativeLayout pinLayout;
    private ImageView pinImage1;
    private ImageView pinImage2;
    private ImageView pinImage3;
    private ImageView pinImage4;
    private Button okButton;
    private Button modifyButton;

    /**
     * Maps a single PIN character to its white digit drawable, where '0' through '9' give pin0_w
     * through pin9_w. Any other character logs an error and returns 0, because resourceId starts
     * at 0 and no case assigns it.
     */
    private int getPinImageResource(final char number) {
        int resourceId = 0;
        switch (number) {
            case '0':
                resourceId = R.drawable.pin0_w;
                break;
            case '1':
                resourceId = R.drawable.pin1_w;
                break;
            case '2':
                resourceId = R.drawable.pin2_w;
                break;
            case '3':
                resourceId = R.drawable.pin3_w;
                break;
            case '4':
                resourceId = R.drawable.pin4_w;
                break;
            case '5':
                resourceId = R.drawable.pin5_w;
                break;
            case '6':
                resourceId = R.drawable.pin6_w;
                break;
            case '7':
                resourceId = R.drawable.pin7_w;
                break;
            case '8':
                resourceId = R.drawable.pin8_w;
                break;
            case '9':
                resourceId = R.drawable.pin9_w;
                break;
            default:
                DebugLog.logError(logTag, "getImageResource(): no match number");
                break;
        }

        return resourceId;
    }
    /**
     * Calls setPinEulaNotice(true) asynchronously, and the click handler calls finish immediately
     * afterwards. Only the success path changes stored state, by setting the pin-show flag in
     * SharedPrefManager; a failure leaves that flag as it was.
     */
    private void submitPinEulaNotice() {
        RubyCloudApi.getInstance().setPinEulaNotice(true, new Callback.DefaultCallback<PinEulaResponse>() {

            @Override
            public void onSucceeded(final PinEulaResponse pinEulaResponse) {
                handlePinEulaResponse(pinEulaResponse);
            }

            private void handlePinEulaResponse(final PinEulaResponse pinEulaResponse) {
                DebugLog.logDebug(logTag, "checkReOobePin: onSucceeded()");
                // The whole response is serialized with Gson only to feed the debug log that is
                // written when detailed logging is enabled.
                DebugLog.logDebugIfEnabled(logTag, "checkReOobePin = " + new Gson().toJson(pinEulaResponse));
                SharedPrefManager.getInstance().setPinShow(true);
            }
            @Override
            public void onFailed(final RestfulError error) {

                DebugLog.logDebug(logTag, "checkReOobePin: onFailed()");
                // The error is logged only when the error object is non-null and carries a
                // non-empty message; otherwise the debug line above is the only trace of the
                // failure.
                if (error != null) {
                    final String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(logTag, "checkReOobePin: onFailed: errorMessage = " + errorMessage);
                        return;
                    }
                }
            }
        });
    }
    /**
     * Requires a non-null string of exactly four characters. For example, "0427" puts pin0_w,
     * pin4_w, pin2_w and pin7_w into images one to four. A null string or any other length logs an
     * error and leaves the images unchanged.
     */
    private void setPinPasscodeImages(final String pinPasscode) {
        DebugLog.logDebug(logTag, "setR2PortalPassCodeImage()");

        char[] chars;
        if ((pinPasscode != null) && (pinPasscode.length() == 4)) {
            chars = pinPasscode.toCharArray();
            pinImage1.setImageDrawable(getResources().getDrawable(getPinImageResource(chars[0])));
            pinImage2.setImageDrawable(getResources().getDrawable(getPinImageResource(chars[1])));
            pinImage3.setImageDrawable(getResources().getDrawable(getPinImageResource(chars[2])));
            pinImage4.setImageDrawable(getResources().getDrawable(getPinImageResource(chars[3])));
        } else {
            DebugLog.logError(logTag, "setR2PortalPassCodeImage: Pin is null or length should be 4");
        }
    }

    // back navigation is ignored on this screen
    @Override
    public void onBackPressed() {
        DebugLog.logDebug(logTag, "onBackPressed()");
    }

    @Override
    public void onClick(View view) {
        // Both buttons acknowledge the notice first. Modify then starts PinCodeActivity with
        // extra_pin_code_state set to STATE_SET_R2_PORTAL_PIN_CODE, and finish removes this screen
        // from the back stack. Clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.ok_button:
                submitPinEulaNotice();
                finish();
                break;
            case R.id.modify_button:
                submitPinEulaNotice();
                final Intent intent = new Intent(this, PinCodeActivity.class);
                intent.putExtra("extra_pin_code_state", "STATE_SET_R2_PORTAL_PIN_CODE");
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(logTag, "onCreate()");

        setContentView(R.layout.pincode_notice_activity);
        pinLayout = findViewById(R.id.trio_pin);
        pinImage1 = findViewById(R.id.trio_pin_image_1);
        pinImage2 = findViewById(R.id.trio_pin_image_2);
        pinImage3 = findViewById(R.id.trio_pin_image_3);
        pinImage4 = findViewById(R.id.trio_pin_image_4);
        final String pin = SharedPrefManager.getInstance().loadR2PortalPassword();
        // A null or empty stored password hides the PIN layout. A non-empty value whose length is
        // not four still shows the layout, but setPinPasscodeImages only logs, so the images keep
        // their layout defaults.
        if(!TextUtils.isEmpty(pin)) {
            pinLayout.setVisibility(View.VISIBLE);
            setPinPasscodeImages(pin);
        }else {
            pinLayout.setVisibility(View.GONE);
        }
        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);
        modifyButton = findViewById(R.id.modify_button);
        // Only the button's background drawable is replaced here. The listener is still registered
        // and onClick still handles the modify id.
        modifyButton.setBackground(getResources().getDrawable(R.drawable.button_disabled_casper));
        modifyButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug(logTag, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logDebug(logTag, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logDebug(logTag, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logDebug(logTag, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logDebug(logTag, "onStop()");
    }
}
