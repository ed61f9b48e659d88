/*
 * Shows the About screen on top of BasePinCodeActivity: onCreate loads the activity_about layout,
 * sets the title and places a new AboutFragment as the content. The back view returns RESULT_OK
 * and finishes.
 */
package bramevio.trueme.ui.toolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.AboutFragment;
import app.util.DebugLog;

import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class AboutActivity extends BasePinCodeActivity
        implements View.OnClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + AboutActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);
        // Snackbars from the base class are placed inside base_container.
        this.setSnackbarContainer(this.findViewById(R.id.base_container));
        final TextView aboutTitle = findViewById(R.id.title);
        // init back button
        final View backButton = this.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        aboutTitle.setText(R.string.about);
        this.fragmentManager = this.getSupportFragmentManager();
        final Fragment aboutFragment = createAboutFragment();
        // The fragment is added once in onCreate with the flag set to false.
        this.setContentFragment(aboutFragment, false);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // Only the back view is handled; it sets RESULT_OK before finishing so the caller sees
        // success on a normal exit.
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

    private AboutFragment createAboutFragment() {
        return new AboutFragment();
    }
}
