package bramevio.trueme.ui.crop;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.util.DebugLog;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

/**
 * Hosts RR2TicketCropFragment for a ticket icon of the type and subtype in the extras rr2_type and
 * rr2_subtype. The image comes from the intent's data Uri, or, with none, from the one saved after the
 * last upload. The menu crops, rotates and flips it.
 */
public class RR2TicketCropActivity extends BaseAppCompatActivity {
    private static final String TAG = DebugLog.getTagPrefix() + "RR2TicketCropActivity";

    private RR2TicketCropFragment cropFragment;
    private CropOptions cropOptions;
    private boolean imageShown;

    public void setCropFragment(RR2TicketCropFragment fragment) {
        this.cropFragment = fragment;
    }

    public void setCropOptions(CropOptions options) {
        this.cropOptions = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(TAG, "onCreate()");
        MainCropActivity.setCropContentView(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.file_view_container, RR2TicketCropFragment.newInstance(CropMode.RECT))
                    .commitNow();
        }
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
            String type = getIntent().getStringExtra("rr2_type");
            String subType = getIntent().getStringExtra("rr2_subtype");
            cropFragment.setType(type == null ? "" : type);
            cropFragment.setSubType(subType == null ? "" : subType);
            cropFragment.setCropOverlayVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MainCropActivity.addCropMenu(menu);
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
