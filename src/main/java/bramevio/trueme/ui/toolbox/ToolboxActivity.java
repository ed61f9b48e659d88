/*
 * Hosts ToolboxFragment as this activity's content. It passes every activity result to each
 * fragment in the support fragment manager before the base class handles the result.
 */
package bramevio.trueme.ui.toolbox;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

import app.util.DebugLog;

import app.account.ToolboxFragment;

public class ToolboxActivity extends BaseAppCompatActivity {
    private static final String logTag = DebugLog.getTagPrefix() + "ToolboxActivity";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(logTag, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);

        // forward the result to every hosted fragment
        if (getSupportFragmentManager().getFragments() != null
                && getSupportFragmentManager().getFragments().size() > 0) {
            for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbox_activity_layout);

        final boolean isSetTitle = false;
        // The fragment is shown through the base helper with isSetTitle false.
        setContentFragment(new ToolboxFragment(), isSetTitle);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(logTag, "onResume()");
        super.onResume();
    }
}
