/*
 * Shows a terms screen whose next button stays disabled until the agreement checkbox is ticked,
 * then reports completion to a SetupListener through onSignedIn. Tapping the underlined terms text
 * opens the terms page through an ACTION_VIEW intent. The listener must be set with setListener
 * before the button is pressed; otherwise the click is only logged.
 */
package app.keydevice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.DebugLog;
import bramevio.trueme.ui.widget.BaseFragment;
import com.fiziico.r2.R;
import listener.SetupListener;

public class SignInFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + "SignInFragment";

    private Button nextButton;

    private SetupListener listener;

    /**
     * Called only from onClick for the next button. Without a listener, setup does not proceed.
     */
    private void onNextButtonClick() {
        DebugLog.logDebug(TAG, "onNextButtonClick()");
        if (this.listener == null) {
            DebugLog.logError(TAG, "onNextButtonClick: mListener should not be null");
            return;
        }
        DebugLog.logDebug(TAG, "onNextButtonClick: call onSignedIn");
        this.listener.onSignedIn();
    }

    public void setListener(SetupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next_button) {
            DebugLog.logDebug(TAG, "onClick: next_button");
            onNextButtonClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        SpannableString spannableString = new SpannableString(getString(R.string.oobe_check_terms_and_conditions_description));
        // Underlines the whole string, from index 0 to its length, so the text reads as a link.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

        this.nextButton = (Button) view.findViewById(R.id.next_button);
        this.nextButton.setOnClickListener(this);
        // Starts disabled, so the user must tick the checkbox first.
        this.nextButton.setEnabled(false);

        AppCompatTextView agreeTerm = (AppCompatTextView)view.findViewById(R.id.agree_term);
        agreeTerm.setText(spannableString);
        agreeTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebug(TAG, "onCreateView: onAgreeTermClick");
                // Opens the legal terms page in whatever app handles web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/legal/terms.html?utm_source=R2App&utm_medium=app&utm_content=oobe"));
                startActivity(browserIntent);
            }
        });

        CheckBox targetCheck = (CheckBox)view.findViewById(R.id.target_check);
        targetCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // The button's enabled state mirrors the checkbox: ticking enables it, and
                // clearing disables it again.
                if (isChecked) {
                    SignInFragment.this.nextButton.setEnabled(true);
                } else {
                    SignInFragment.this.nextButton.setEnabled(false);
                }
            }
        });

        return view;
    }

    /**
     * This and the lifecycle overrides below only log and defer to the superclass.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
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
}
