/*
 * Shows a blocking screen telling the user the app must be updated, with two ways out: open the
 * app's store listing or close the app. onCreate inflates the layout, fills in the summary text
 * and registers this activity as the click listener for both buttons. onClick then routes each
 * click by view id. The back key is consumed, so the user can only leave through one of the two
 * buttons.
 */
package bramevio.trueme.ui.fail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

import app.util.DebugLog;

public class R2AppNeedForceUpdateActivity extends BaseAppCompatActivity implements View.OnClickListener
{

    private static final String TAG = DebugLog.getTagPrefix() + "AccountDisabledActivity";

    /**
     * Only logs and never calls super, so the back key cannot dismiss this screen; the user has to
     * choose update or exit.
     */
    @Override
    public void onBackPressed()
    {
        DebugLog.logDebug(TAG, "onBackPressed()");
    }

    @Override
    protected void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DebugLog.logDebug(TAG, "onCreate()");

        setContentView(R.layout.activity_r2_need_force_update);

        TextView summaryText = (TextView) findViewById(R.id.summary);
        summaryText.setText(R.string.fail_page_message_r2_app_need_force_update);

        mUpdateButton = (Button) findViewById(R.id.update_button);
        mUpdateButton.setOnClickListener(this);

        mExitButton = (Button) findViewById(R.id.exit_button);
        mExitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.update_button:
                openGooglePlayMarket();
                break;
            case R.id.exit_button:
                exitApp();
                break;
            default:
                break;
        }
    }

    private void openGooglePlayMarket()
    {
        DebugLog.logDebug(TAG, "onUpdateButton()");

        String googlePlayMarketUrl = "market://details?id=" + getPackageName();
        DebugLog.logDebugFormatIfEnabled(TAG, "onUpdateButton: googlePlayMarketUrl = %s", googlePlayMarketUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(googlePlayMarketUrl));
        startActivity(intent);
    }

    private void exitApp()
    {
        DebugLog.logDebug(TAG, "onExitButtonClick()");

        Window window = getWindow();
        Fade fade = new Fade();
        // The Fade exit transition is set on the window before finishing so that closing the
        // screen is animated.
        window.setExitTransition(fade);

        // finishAndRemoveTask finishes this activity and also removes its whole task from recents,
        // which closes the app's task rather than just this screen.
        finishAndRemoveTask();
    }

    private Button mUpdateButton;
    private Button mExitButton;
}
