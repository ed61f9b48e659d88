/*
 * Runs a PIN pad in which digit buttons append to pinInput and every click calls checkPinCode.
 * Only when the input is exactly four characters does checkPinCode hand it to PinCodeManager. On a
 * wrong PIN it clears the input, vibrates and shows a warning built from the manager's retry
 * count. A long press on delete can toggle fake mode. In fake mode, the next four-digit check
 * first puts the manager into fake mode with finish state 1. After each click the visible field is
 * rewritten from pinInput, and an optional title resource from the arguments replaces the layout's
 * title.
 */
package app.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;

import java.util.Set;

/**
 * Fragment for entering a four-digit PIN code on a number pad.
 */
public class PinCodeFragment extends BaseFragment implements TextWatcher, OnClickListener,
        OnEditorActionListener {

    /***************** constants begin **************/
    private static final String TAG = DebugLog.getTagPrefix() + "PingCodeFragment";
    /***************** constants end **************/

    /***************** variables begin **************/

    private TextView titleView;

    private EditText passcodeField;
    private TextView warningView;
    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private Button confirmButton;
    private Button deleteButton;

    /** Verifies the PIN and keeps the retry state. */
    private PinCodeManager pinCodeManager;

    /**
     * Digits typed so far and the only source of the field's text, since onClick rewrites
     * passcodeField from it after every click.
     */
    private String pinInput = "";

    /** Whether the next complete PIN is checked in fake mode. */
    private boolean fakeModeEnabled = false;
    /***************** variables end **************/

    /******************************* check logic begin ****************************/

    private void checkPinCode() {
        // Any length other than four, including five or more, only hides the warning and returns,
        // so no partial or overlong input is ever verified.
        int pinLength = pinInput.length();
        if (pinLength != 4) {
            DebugLog.logDebug(TAG, "autoCheckPinCode() length is not correct");
            warningView.setVisibility(View.INVISIBLE);
            return;
        } else {
            DebugLog.logDebug(TAG, "autoCheckPinCode() inputPinCode entered");
        }

        // The flag is not cleared after use, so while it stays on every four-digit check repeats
        // these two calls first; only the long-press toggle turns it off.
        if (fakeModeEnabled) {
            pinCodeManager.setFakeMode();

            pinCodeManager.setFinishState(1);
        }
        // A correct PIN changes nothing here: pinInput keeps its four digits, and a further digit
        // makes five characters, which returns early above.
        boolean isPinCodeCorrect = pinCodeManager.verifyPinCode(pinInput);
        if (!isPinCodeCorrect) {
            // Clearing both makes the next attempt start from empty; onClick then writes the same
            // empty pinInput to the field again.
            pinInput = "";
            passcodeField.setText("");
            int tempErrorVibrate = 100;
            vibrate(tempErrorVibrate);
            updateErrorMessage();
            warningView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Maps the manager's retry count to a message: 0 clears the text, 1 or 2 give the generic
     * error, 3 and 4 give a countdown, and 5 gives the last-chance text. Only the countdown and
     * last-chance branches set visibility themselves; otherwise visibility is left to the caller.
     */
    private void updateErrorMessage() {
        DebugLog.logDebug(TAG, "handleErrorTimes(): " + pinCodeManager.getRetryTimes());

        int errorTimes = pinCodeManager.getRetryTimes();

        if (errorTimes == 0) {
            warningView.setText("");
        } else if (errorTimes == 5) {
            warningView.setText(getString(R.string.pin_code_error_message_last));
            warningView.setVisibility(View.VISIBLE);
        } else if (errorTimes > 2) {
            // Countdown argument is 6 minus the count, for example 3 errors shows 3 and 4 errors
            // shows 2.
            warningView.setText(getString(R.string.pin_code_error_message_count_down, 6 - errorTimes));
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setText(R.string.pin_code_input_error_message);
        }
    }

    /**
     * Vibrates the device.
     *
     * @param iMilliSecond duration in milliseconds
     */
    public void vibrate(int iMilliSecond) {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Uses the single-duration vibrate call; both callers in this class pass 100 ms.
        vibrator.vibrate(iMilliSecond);
    }
    /******************************* check logic end *****************************/

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /******************************* Click Button ****************************/
    @Override
    public void onClick(View v) {
        // All ten digit ids append and check. The confirm button has no case, so clicking it only
        // reaches the setText after the switch.
        switch (v.getId()) {
            case R.id.pin_code_button_0: {
                pinInput += "0";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_1: {
                pinInput += "1";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_2: {
                pinInput += "2";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_3: {
                pinInput += "3";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_4: {
                pinInput += "4";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_5: {
                pinInput += "5";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_6: {
                pinInput += "6";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_7: {
                pinInput += "7";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_8: {
                pinInput += "8";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_9: {
                pinInput += "9";
                checkPinCode();
                break;
            }
            case R.id.pin_code_button_delete: {
                // Deleting from empty leaves it empty and just hides the warning. Deleting from
                // five characters back to four sends those four to verification again.
                if (pinInput != null && pinInput.length() > 0) {
                    pinInput = pinInput.substring(0, pinInput.length() - 1);
                }
                checkPinCode();
                break;
            }
        }
        // Runs after every click, matched or not, so the field always mirrors pinInput.
        passcodeField.setText(pinInput);
    }

    /******************************* Click Button end ****************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Obtained here, before the view exists, so it is ready for updateErrorMessage in
        // onResume.
        pinCodeManager = PinCodeManager.getInstance(getContext());
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pincode, container, false);

        titleView = view.findViewById(R.id.title);

        passcodeField = view.findViewById(R.id.passcode);
        // The fragment registers as a watcher, but its three TextWatcher callbacks are empty;
        // input arrives through the pad buttons.
        passcodeField.addTextChangedListener(this);

        passcodeField.setOnEditorActionListener(this);

        warningView = view.findViewById(R.id.warning_message);

        button0 = view.findViewById(R.id.pin_code_button_0);
        button1 = view.findViewById(R.id.pin_code_button_1);
        button2 = view.findViewById(R.id.pin_code_button_2);
        button3 = view.findViewById(R.id.pin_code_button_3);
        button4 = view.findViewById(R.id.pin_code_button_4);
        button5 = view.findViewById(R.id.pin_code_button_5);
        button6 = view.findViewById(R.id.pin_code_button_6);
        button7 = view.findViewById(R.id.pin_code_button_7);
        button8 = view.findViewById(R.id.pin_code_button_8);
        button9 = view.findViewById(R.id.pin_code_button_9);
        confirmButton = view.findViewById(R.id.pin_code_button_confirm);
        deleteButton = view.findViewById(R.id.pin_code_button_delete);

        // All twelve buttons share this fragment as their listener, and onClick dispatches by view
        // id.
        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Support for fake mode
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each early false leaves the long press unconsumed, so fake mode cannot be
                // toggled when the domain check passes, the backup list has entries, or
                // isV2WalletNotD2 is true.
                if (WalletUtils.isSpecialDomainWhitelisted()){
                    return false;
                }
                Set set = SharedPrefManager.getInstance().loadR2BackUpList();
                if (set != null && !set.isEmpty()) {
                    DebugLog.logWarn(TAG, "p2pBackUpList is not empty = " + set.isEmpty());
                    return false;
                }
                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    return false;
                }

                // Fake mode is switched on only while no digit has been entered; otherwise it is switched off.
                if (set == null || set.isEmpty()) {
                    // With empty input, each long press flips the flag: off becomes on and on
                    // becomes off. With any digit typed, it always ends off.
                    fakeModeEnabled = pinInput.isEmpty() && !fakeModeEnabled;
                    if (fakeModeEnabled) {
                        // The pinback_w background and a 100 ms vibration are the visible signs
                        // that fake mode is on; the default delete background marks it off.
                        deleteButton.setBackground(getResources().getDrawable(R.drawable.pinback_w));
                        int  tempErrorVibrate = 100;
                        vibrate(tempErrorVibrate);
                    } else {
                        deleteButton.setBackground(getResources().getDrawable(R.drawable.button_pin_delete));
                    }
                }
                // Consuming the long press keeps Android from also delivering a click, which would
                // otherwise delete a digit.
                return true;
            }
        });
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key, like -1, leaves the layout's own title unchanged.
            int titleResourceId = bundle.getInt("title_res_id", -1);
            if (titleResourceId != -1) {
              titleView.setText(titleResourceId);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The mask isolates the action bits of actionId. Both paths return false, so the editor's
        // default action still runs, and the DONE branch only logs.
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_DONE");
            return false;
        }

        return false;
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();

        // Refreshes the warning from the retry count kept in the manager, so returning to the
        // screen shows the current count without any new input.
        updateErrorMessage();
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");

        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
