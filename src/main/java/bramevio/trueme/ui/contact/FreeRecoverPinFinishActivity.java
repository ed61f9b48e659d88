/*
 * Shows a six-digit recovery PIN as six digit images and asks for confirmation before the user
 * leaves the screen. The PIN arrives as JSON in an intent extra. onCreate parses it, inflates the
 * layout and maps each character to a drawable. The system back key and the on-screen back view
 * both open the same confirm dialog, tagged "back_key_dialog". Confirming hides the dialog and
 * finishes the activity; cancelling only hides the dialog.
 */
package bramevio.trueme.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinResponse;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

public class FreeRecoverPinFinishActivity extends BaseAppCompatActivity implements
        View.OnClickListener, MessageDialogFragment.DialogListener {

    private static final String logTag = DebugLog.getTagPrefix() + "FreeRecoverPinFinishActivity";

    /**
     * Parsed once in onCreate from the intent's JSON extra; null input stops onCreate early.
     */
    private InvitationRecoveryPinResponse recoveryPinResponse;

    private RelativeLayout trioPinLayout;
    private ImageView pinImage1;
    private ImageView pinImage2;
    private ImageView pinImage3;
    private ImageView pinImage4;
    private ImageView pinImage5;
    private ImageView pinImage6;

    /**
     * A new dialog is built on each request; its tag "back_key_dialog" is the value
     * onClickConfirmButton switches on.
     */
    private MessageDialogFragment createBackKeyFragment(Context context) {
        DebugLog.logDebug(logTag, "getBackKeyFragment()");

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "back_key_dialog");
        // Both flags make the dialog show a description and a cancel button next to OK.
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_show_recovery_pin_code_exit_confirm));
        bundle.putString("description_text", WalletUtils.getVipStringOrDefault(R.string.dialog_message_show_recovery_pin_code_exit_confirm));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(bundle);
        return messageDialogFragment;
    }

    /**
     * Maps the characters '0' to '9' to their digit images, so '7' gives pin7_w.
     */
    private int getPinImageResource(char number) {
        switch (number) {
            case '0':
                return R.drawable.pin0_w;
            case '1':
                return R.drawable.pin1_w;
            case '2':
                return R.drawable.pin2_w;
            case '3':
                return R.drawable.pin3_w;
            case '4':
                return R.drawable.pin4_w;
            case '5':
                return R.drawable.pin5_w;
            case '6':
                return R.drawable.pin6_w;
            case '7':
                return R.drawable.pin7_w;
            case '8':
                return R.drawable.pin8_w;
            case '9':
                return R.drawable.pin9_w;
        }
        // Any other character, such as 'a' or '-', is logged and yields 0.
        DebugLog.logError(logTag, "getImageResource(): no match number");
        return 0;
    }

    private void setRecoveryPinImages(String recoveryPinCode) {
        DebugLog.logDebug(logTag, "setRecoveryPinCodeImage()");

        // The length must be exactly 6; a five-character value such as "12345" returns here and
        // leaves all six images as the layout defines them.
        if (recoveryPinCode == null || recoveryPinCode.length() != 6) {
            DebugLog.logError(logTag, "setRecoveryPinCodeImage: Pin is null or length should be 6");
            return;
        }

        char[] pinCodeArray = recoveryPinCode.toCharArray();
        ApplicationContextHelper.getInstance().getContext();
        // Character i of the PIN goes to image i+1, so "309128" shows 3 in the first image and 8
        // in the sixth.
        pinImage1.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCodeArray[0])));
        pinImage2.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCodeArray[1])));
        pinImage3.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCodeArray[2])));
        pinImage4.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCodeArray[3])));
        pinImage5.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCodeArray[4])));
        pinImage6.setImageDrawable(getResources().getDrawable(getPinImageResource(pinCodeArray[5])));
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(logTag, "onBackPressed()");
        // The back key never closes the screen directly; only confirming the dialog does.
        showDialog(createBackKeyFragment(getApplicationContext()));
    }

    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelButton()");
        // Cancel hides the dialog and keeps the user on the PIN screen.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        // Dismissing the dialog without a button only logs.
        DebugLog.logDebug(logTag, "onCancelDialog()");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.back) {
                showDialog(createBackKeyFragment(getApplicationContext()));
            }
        }
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // Forwards to the two-argument version with a null second value, which only the dialog tag
        // decides.
        this.onClickConfirmButton(dialogTag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(logTag, "onCreate()");

        Intent intent = getIntent();
        if (intent != null) {
            // The JSON is read from an extra with this exact key.
            String response = intent.getStringExtra("MelreZaPaymentFinishActivity.PIN");
            // Gson returns null for a null string, so a missing extra ends up in the branch below.
            recoveryPinResponse = new Gson().fromJson(response, InvitationRecoveryPinResponse.class);
            if (recoveryPinResponse == null) {
                DebugLog.logError(logTag, "invitationRecoveryPinResponse is null");
                // Returning here skips setContentView and the back-view listener below, so no PIN
                // screen is shown.
                return;
            }
            DebugLog.logDebugIfEnabled(logTag, "invitationRecoveryPinResponse = " + new Gson().toJson(recoveryPinResponse));


            setContentView(R.layout.freemium_recovery_pin_activity_finish);

            TextView pinHint = findViewById(R.id.recovery_hint);
            // The hint text comes from WalletUtils.getVipStringOrDefault, not directly from
            // resources.
            pinHint.setText(WalletUtils.getVipStringOrDefault(R.string.label_invitation_recovery_pin_code_warm_reminder_message));

            trioPinLayout = (RelativeLayout) findViewById(R.id.trio_pin);
            pinImage1 = (ImageView) findViewById(R.id.trio_pin_image_1);
            pinImage2 = (ImageView) findViewById(R.id.trio_pin_image_2);
            pinImage3 = (ImageView) findViewById(R.id.trio_pin_image_3);
            pinImage4 = (ImageView) findViewById(R.id.trio_pin_image_4);
            pinImage5 = (ImageView) findViewById(R.id.trio_pin_image_5);
            pinImage6 = (ImageView) findViewById(R.id.trio_pin_image_6);
            // The pin field is turned into text with String.valueOf before the length-6 check.
            setRecoveryPinImages(String.valueOf(recoveryPinResponse.pin));
        }

        // The on-screen back view opens the same confirm dialog as the back key.
        findViewById(R.id.back).setOnClickListener(this);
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

    @Override
    public void onClickConfirmButton(String dialogTag, String other) {
        DebugLog.logDebug(logTag, "onClickConfirmButton()");

        // A switch on a String throws a NullPointerException for a null dialogTag; tags other than
        // "back_key_dialog" are ignored.
        switch (dialogTag) {
            case "back_key_dialog":
                hideDialog();
                // The dialog is hidden before the activity finishes.
                finishIfAlive();
                break;
        }
    }
}
