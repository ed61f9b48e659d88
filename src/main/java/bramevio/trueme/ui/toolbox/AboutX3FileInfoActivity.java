/*
 * Shows details for one X3 file entry: onCreate reads a file hash and an item string from the
 * launching intent, repacks them into a bundle under the same keys and hands that bundle to a new
 * X3FileInfoFragment as its arguments. The layout is shared with the About screen, the title is
 * left blank, and the back view finishes with RESULT_OK.
 */
package bramevio.trueme.ui.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.account.X3FileInfoFragment;
import app.util.DebugLog;

import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class AboutX3FileInfoActivity extends BasePinCodeActivity
        implements View.OnClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + AboutX3FileInfoActivity.class.getSimpleName();

    private String fileHash;
    private String fileItem;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);
        this.setSnackbarContainer(this.findViewById(R.id.base_container));
        final TextView aboutTitle = findViewById(R.id.title);
        // init back button
        final View backButton = this.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        // The shared layout title is cleared here, so the fragment's own content is the only
        // heading.
        aboutTitle.setText("");
        final Intent prevArguments = this.getIntent();
        // If an extra is absent, getStringExtra yields null and the fragment gets null under that
        // key.
        if(null != prevArguments) {
            this.fileHash = prevArguments.getStringExtra("extra_x3_file_hash");
            this.fileItem = prevArguments.getStringExtra("extra_x3_file_item");
        }
        this.fragmentManager = this.getSupportFragmentManager();
        // The same key names are reused, so the fragment reads its arguments with the keys the
        // caller put on the intent.
        final Bundle arguments = new Bundle();
        arguments.putString("extra_x3_file_hash", this.fileHash);
        arguments.putString("extra_x3_file_item", this.fileItem);
        final Fragment x3FileInfoFragment = createX3FileInfoFragment();
        // Arguments are set before setContentFragment, since a fragment's arguments should be set
        // before it is added.
        x3FileInfoFragment.setArguments(arguments);
        this.setContentFragment(x3FileInfoFragment, false);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // Only the back view is handled; it reports RESULT_OK and closes.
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

    private X3FileInfoFragment createX3FileInfoFragment() {
        return new X3FileInfoFragment();
    }
}
