/*
 * Hosts FreeInviteRecoveryFragment in the base container under a custom action bar titled for
 * token recovery. onCreate inflates the layout, tints and wires the back icon, then replaces the
 * container content with a new fragment. savedInstanceState is not checked, so each creation
 * installs a fresh fragment. The back icon routes to onBackPressed.
 */
package bramevio.trueme.ui.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.keydevice.FreeInviteRecoveryFragment;
import util.AppLogger;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import com.fiziico.r2.R;

public class FreemiumOobeActivity extends BaseAppCompatActivity implements View.OnClickListener
{
    private static final String TAG = AppLogger.getTagPrefix() + "FreemiumOobeActivity";

    /**
     * Left empty: this screen takes no action when the key becomes ready.
     */
    @Override
    protected void onKeyReady(Boolean clearProfile)
    {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Skips the back action once finishing has begun, so repeated taps don't run it
                // twice.
                if (!isFinishing()) {
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.freemium_oobe_activity_layout);
        setSnackbarContainer(findViewById(R.id.base_container));

        final View actionBarView = findViewById(R.id.freemium_actionbar);

        TextView actionBarTitleView = (TextView)actionBarView.findViewById(R.id.title);
        actionBarTitleView.setText(R.string.oobe_registration_label_token_recovery);

        AppCompatImageView backIconView = (AppCompatImageView) actionBarView.findViewById(R.id.back);
        backIconView.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
        backIconView.setOnClickListener(this);

        Fragment fragment;

       fragment = new FreeInviteRecoveryFragment();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // replace removes any fragment already in base_container before adding this one. The
        // transaction is not added to the back stack, so back acts on the activity itself.
        fragmentManager.beginTransaction()
                .replace(R.id.base_container, fragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
    }


   /**
    * Confirming sets RESULT_OK and finishes. Cancelling only hides the dialog, and dismissing only
    * logs. The two-argument confirm ignores its pin code.
    */
   private  GenericDialogFragment.DialogListener dialogListener = new GenericDialogFragment.DialogListener() {
       @Override
       public void onCancelButton(String tag) {
           AppLogger.logDebug(TAG,"DeleteDialog: onCancelButton()");
           hideDialog();
       }

       @Override
       public void onCancelDialog(String tag) {
           AppLogger.logDebug(TAG,"DeleteDialog: onCancelDialog()");
       }

       @Override
       public void onClickConfirmButton(String tag) {
           AppLogger.logDebug(TAG,"DeleteDialog: onClickConfirmButton()");
           setResult(RESULT_OK);
           finish();
           hideDialog();

       }

       @Override
       public void onClickConfirmButton(String tag, String pinCode) {
           onClickConfirmButton(tag);
       }
   };
}
