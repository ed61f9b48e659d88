package bramevio.trueme.ui.crop;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.util.DebugLog;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

/**
 * Hosts MainCropFragment for the RR2 head image. The image comes from the intent's data Uri, or,
 * with none, from the one saved after the last upload. With the extra view_mode the image is only
 * shown; otherwise the crop window shows and the menu crops, rotates and flips it.
 */
public class MainCropActivity extends BaseAppCompatActivity {
    private static final String TAG = DebugLog.getTagPrefix() + "MainCropActivity";

    private MainCropFragment cropFragment;
    private CropOptions cropOptions;
    private boolean viewMode;
    private boolean imageShown;

    public void setCropFragment(MainCropFragment fragment) {
        this.cropFragment = fragment;
    }

    public void setCropOptions(CropOptions options) {
        this.cropOptions = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(TAG, "onCreate()");
        viewMode = getIntent().getBooleanExtra("view_mode", false);
        setCropContentView(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.file_view_container, MainCropFragment.newInstance(CropMode.CIRCULAR))
                    .commitNow();
        }
    }

    /**
     * The theme has no action bar, so a toolbar above the fragment container carries the crop
     * menu; RR2TicketCropActivity lays itself out the same way.
     */
    static void setCropContentView(BaseAppCompatActivity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(activity);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.file_view_container);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(root);
        activity.setSupportActionBar(toolbar);
    }

    /** The crop menu, whose items the crop fragments handle. */
    static void addCropMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.main_action_crop, 0, "Crop").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.main_action_rotate, 1, "Rotate");
        menu.add(Menu.NONE, R.id.main_action_flip_horizontally, 2, "Flip horizontally");
        menu.add(Menu.NONE, R.id.main_action_flip_vertically, 3, "Flip vertically");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view exists from here on.
        if (!imageShown && cropFragment != null) {
            imageShown = true;
            Uri uri = getIntent().getData();
            if (uri != null) {
                cropFragment.setImageUri(uri);
            }
            cropFragment.setCropOverlayVisible(!viewMode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!viewMode) {
            addCropMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (cropFragment != null && cropFragment.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
