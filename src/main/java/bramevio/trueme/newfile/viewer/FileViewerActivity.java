package bramevio.trueme.newfile.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.filelist.FragmentUtils;
import app.filelist.PdfViewerFragment;
import app.files.PhotoViewerFragment;
import app.util.DebugLog;
import app.viewer.FileViewerPresenter;
import app.viewer.FileViewerView;
import app.viewer.Presenter;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

/**
 * Full-screen viewer that hosts one PDF or photo fragment in file_view_container, chosen through
 * FileViewerView callbacks.
 */
public class FileViewerActivity extends BasePinCodeActivity implements FileViewerView {
    private Presenter presenter;

    private TextView openFailedText;
    private final String TAG = "#_FileViewerActivity";

    @Override
    public void loadDocument(Bundle arguments) {
        Log.i(TAG, "displayPdf");

        Fragment pdfViewerFragment = new PdfViewerFragment();
        pdfViewerFragment.setArguments(arguments);
        // false is passed as the last argument, as in loadImage, so both viewers are added the
        // same way.
        FragmentUtils.addFragment(R.id.file_view_container, getSupportFragmentManager(),
                pdfViewerFragment, false);

    }

    @Override
    public void loadImage(Bundle arguments) {
        Log.i(TAG, "displayImage");

        Fragment fragment = new PhotoViewerFragment();
        fragment.setArguments(arguments);
        FragmentUtils.addFragment(R.id.file_view_container, getSupportFragmentManager(),
                fragment, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.file_view_activity);

        Intent intent = getIntent();
        if( null != intent ){
            // The watermark is on unless the intent sets file_watermark to false; a missing extra
            // counts as true.
            if( intent.getBooleanExtra("file_watermark",true)){
                // The watermark text is the email of the stored sign-up contact.
                String email = SharedPrefManager.getInstance().loadSignUpContact().getEmail();
                setViewWaterMark2(findViewById(R.id.file_view_container), email);
            }
        }
        // The presenter is created after setContentView, so file_view_container already exists
        // when loadDocument or loadImage adds a fragment to it.
        this.presenter = new FileViewerPresenter(this, this);
        presenter.parseIntent(getIntent());

        openFailedText = findViewById(R.id.open_failed_text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Let the presenter release its own resources when the activity ends.
        this.presenter.onDestroy();

    }
    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        super.onPause();
    }
    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

}
