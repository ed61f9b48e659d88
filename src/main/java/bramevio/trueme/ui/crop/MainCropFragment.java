package bramevio.trueme.ui.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import util.FileUtils;
import app.util.DebugLog;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnStoreFileCallback;
import bramevio.trueme.ui.widget.BaseFragment;
import app.filelist.FileListPresenter;

import com.fiziico.r2.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * Fragment holding the crop view for MainCropActivity.
 */
public final class MainCropFragment extends BaseFragment
        implements CropImageView.OnCropImageCompleteListener, CropImageView.OnSetImageUriCompleteListener {

    //region: Private fields

    private static final String TAG = DebugLog.getTagPrefix() + MainCropFragment.class.getSimpleName();

    /**
     * The crop image view library widget.
     */
    private CropImageView cropView;


    /**
     * The crop preset to apply, read from the fragment arguments.
     */
    private CropMode preset;

    //endregion

    //region: Private methods

    /**
     * Handles a finished crop: stores the cropped bitmap and uploads it.
     */
    private void handleCropResult(CropImageView.CropResult result) {
        // Taken from ApplicationContextHelper rather than the fragment, and held final so the
        // nested callbacks can pass it to the upload call.
        final Context context = ApplicationContextHelper.getInstance().getContext();

        // When result.getError() is non-null, the else branch logs it as the failure cause and nothing is
        // saved or uploaded.
        if (result.getError() == null) {
            Bitmap resultBitmap;
            if (cropView.getCropShape() == CropImageView.CropShape.OVAL) {
                resultBitmap = com.theartofdev.edmodo.cropper.CropImage.toOvalBitmap(result.getBitmap());
            } else {
                resultBitmap = result.getBitmap();
            }
            //hand the cropped bitmap to CropResultActivity.
            CropResultActivity.croppedBitmap = resultBitmap ;
            // CropResultActivity.croppedBitmap was assigned just above, so it also receives null
            // here. A null bitmap then ends handling with no message.
            if (resultBitmap == null) {
                return;
            }

            // savedBitmap is captured by the callbacks and encoded to Base64 only after the upload
            // finishes, so it must stay usable until then.
            final Bitmap savedBitmap = Bitmap.createBitmap(resultBitmap);

            // only RR2 accounts may store the icon
            if (!RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                // Without a restored RR2 role, nothing is written or uploaded. The toast is the
                // only feedback and the activity stays open.
                showToast("Not RR2 account");
                return;
            }
            //store RR2 role icon.
            try {
                // The steps run in order: save the bitmap to a file, upload that file, and only
                // after the upload finishes persist the result and close the activity. Every
                // failure path leaves the activity open with a toast.
                FileListPresenter.saveRR2ImageFile(false, getContext(), savedBitmap, new OnStoreFileCallback() {
                    @Override
                    public void onSucceeded(int msgId, File file) {
                        DebugLog.logDebugIfEnabled(TAG, "uploadFormData: saveRR2ImageFile.onSucceeded()" );
                        ShareFileServiceManager.getInstance().uploadRR2FormData(context,file.getAbsolutePath(), new ShareFileServiceManager.UploadCallback() {
                            @Override
                            public void onUploadFail() {
                                DebugLog.logError(TAG, "uploadFormData: onUploadFail()");
                                showToast("Image crop failed: " + "onUploadFail");
                            }

                            @Override
                            public void onUploadFinish(String file_path, String icon_url) {
                                DebugLog.logDebugIfEnabled(TAG, "uploadFormData: onUploadFinish(), file_path = " + file_path);
                                // This Base64 copy is what onViewCreated decodes to show the icon
                                // the next time the screen opens.
                                SharedPrefManager.getInstance().saveRR2fileActivatedBitmap(FileUtils.encodeBitmapToBase64(savedBitmap));
                                // setCropAvatar reads the name back from preferences on the next
                                // line, so it must be saved first. setCropAvatar gets the local
                                // file's path, not the uploaded file_path.
                                SharedPrefManager.getInstance().saveRR2fileName( FileUtils.getNameFromPath( file_path ) );
                                RR2Manager.getInstance().setCropAvatar(SharedPrefManager.getInstance().loadRR2fileName(),file.getAbsolutePath());
                                // Only a finished upload closes the host activity.
                                finishHostActivity();
                            }
                        });

                    }
                    @Override
                    public void onFailed( String msg) {
                        DebugLog.logDebugIfEnabled(TAG, "uploadFormData: saveRR2ImageFile.onFailed()" );
                        showToast("Image crop failed: " + msg);
                    }
                });


            } catch (Exception e) {
                // Covers exceptions thrown by the save call itself. The exception's toString is
                // shown to the user as well as logged.
                DebugLog.logError(TAG, "handleCropResult: Exception = " + e.toString());
                showToast("Image crop failed: " + e.toString());
            }

        } else {
            // If getMessage() returns null, string concatenation shows "null" in the toast.
            Log.e("AIC", "Failed to crop image", result.getError());
            Toast.makeText(
                    getActivity(),
                    "Image crop failed: " + result.getError().getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    //endregion

    //region: Static Methods

    /**
     * Create the crop fragment for the given preset configuration.
     *
     * @param preset the crop view configuration to display in the fragment
     */
    public static MainCropFragment newInstance(CropMode preset) {
        MainCropFragment fragment = new MainCropFragment();
        Bundle bundle = new Bundle();
        // The "DEMO_PRESET" key and the enum's name() must match what onAttach reads back with
        // CropMode.valueOf.
        bundle.putString("DEMO_PRESET", preset.name());
        fragment.setArguments(bundle);
        return fragment;
    }

    //endregion

    //region: Methods

    public void cropImage() {
        DebugLog.logDebug(TAG, "onCropImage()");
        // Completion is handled by the listener registered in onViewCreated, which calls
        // handleCropResult.
        cropView.getCroppedImageAsync();
    }

    /**
     * Shows or hides the crop window.
     */
    public void setCropOverlayVisible(boolean visible){
    	// The overlay is hidden when the view is created, so callers turn it on here.
    	cropView.setShowCropOverlay(visible);
    }

    /**
     * prepare the image to be used for cropping.
     */
    public void setImageUri(Uri uri){
    	cropView.setImageUriAsync(uri);
    }

    /**
     * Called in onViewCreated after pushCropOptions, so the options pushed to the activity are
     * those from before setAspectRatio(1, 1) is applied.
     */
    public void setSquareRatio(){
    	cropView.setFixedAspectRatio(false);
        cropView.setAspectRatio(1, 1);

    }

    /**
     * Push the current crop options in the UI to the host activity.
     */
    public void pushCropOptions() {
        // Needs cropView from onViewCreated and a MainCropActivity host. Any other host makes the
        // cast below throw ClassCastException.
        CropOptions cropOptions = new CropOptions();
        cropOptions.scaleType = cropView.getScaleType();
        cropOptions.cropShape = cropView.getCropShape();
        cropOptions.guidelines = cropView.getGuidelines();
        cropOptions.aspectRatio = cropView.getAspectRatio();
        cropOptions.fixAspectRatio = cropView.isFixAspectRatio();
        cropOptions.showCropOverlay = cropView.isShowCropOverlay();
        cropOptions.showProgressBar = cropView.isShowProgressBar();
        cropOptions.autoZoomEnabled = cropView.isAutoZoomEnabled();
        cropOptions.maxZoom = cropView.getMaxZoom();
        cropOptions.flipHorizontally = cropView.isFlippedHorizontally();
        cropOptions.flipVertically = cropView.isFlippedVertically();
        ((MainCropActivity) getActivity()).setCropOptions(cropOptions);
    }


    //endregion

    //region: Lifecycle

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to super first. Only request code 203 is handled here.
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            handleCropResult(com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Arguments exist only when the fragment was built by newInstance; otherwise
        // getArguments() returns null and this line throws. valueOf also throws for a name that is
        // not in CropMode. This runs before onCreateView, which switches on preset.
        Bundle args = getArguments();
        CropMode presetName = CropMode.valueOf(args.getString("DEMO_PRESET"));
        preset = presetName;

        ((MainCropActivity) activity).setCropFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // preset is set in onAttach. A null preset would throw NullPointerException at this
        // switch. The default branch rejects CropMode constants that are not listed.
        switch (preset) {
            case RECT:
                view = inflater.inflate(R.layout.fragment_main_crop_oval, container, false);
                break;
            case CIRCULAR:
                view = inflater.inflate(R.layout.fragment_main_crop_oval, container, false);
                break;
            case CUSTOMIZED_OVERLAY:
                view = inflater.inflate(R.layout.fragment_main_crop_customized, container, false);
                break;
            case MIN_MAX_OVERRIDE:
                view = inflater.inflate(R.layout.fragment_main_crop_min_max, container, false);
                break;
            case SCALE_CENTER_INSIDE:
                view = inflater.inflate(R.layout.fragment_main_crop_scale_center, container, false);
                break;
            case CUSTOM:
                view = inflater.inflate(R.layout.fragment_main_crop_rect, container, false);
                break;
            default:
                throw new IllegalStateException("Unknown preset: " + preset);
        }

        return view;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // cropView is still null if no view was ever created. Clearing the listeners stops load or
        // crop completions that arrive after detach from reaching this fragment.
        if (cropView != null) {
            cropView.setOnSetImageUriCompleteListener(null);
            cropView.setOnCropImageCompleteListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.logDebug(TAG, "onOptionsItemSelected(): id = " + item.getItemId());

        // Handled items return true to consume the event. Unknown ids fall through to super.
        if (item.getItemId() == R.id.main_action_crop) {
            cropView.getCroppedImageAsync();
            return true;
        } else if (item.getItemId() == R.id.main_action_rotate) {
            cropView.rotateImage(90);
            return true;
        } else if (item.getItemId() == R.id.main_action_flip_horizontally) {
            cropView.flipImageHorizontally();
            return true;
        } else if (item.getItemId() == R.id.main_action_flip_vertically) {
            cropView.flipImageVertically();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every layout chosen in onCreateView must contain R.id.cropImageView. cropView must be
        // assigned before pushCropOptions and setSquareRatio, which both use it.
        cropView = (CropImageView) view.findViewById(R.id.cropImageView);
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);

        pushCropOptions();
        setSquareRatio();


        if (savedInstanceState == null) {
            if (preset == CropMode.RECT) {
            }
        }
        // The overlay starts hidden; setCropOverlayVisible(true) shows it.
        cropView.setShowCropOverlay(false);
        // Without the RR2 role, the view keeps what the layout provides. Otherwise it shows the
        // image saved after the last finished upload, or R.drawable.rr2_red when none is stored.
        if (RR2Manager.getInstance().isSelfRR2RoleRestored()) {
            if (!TextUtils.isEmpty(SharedPrefManager.getInstance().loadRR2fileActivatedBitmap())) {
                BitmapDrawable drawableBmp = new BitmapDrawable(getResources(),

                        FileUtils.decodeBase64Bitmap(SharedPrefManager.getInstance().loadRR2fileActivatedBitmap()));

                cropView.setImageBitmap(drawableBmp.getBitmap());
            } else {
                cropView.setImageResource(R.drawable.rr2_red);
            }
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // error is null when the image loaded successfully.
        if (error == null) {
            Toast.makeText(getActivity(), "Image load successful", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("AIC", "Failed to load image by URI", error);
            Toast.makeText(getActivity(), "Image load failed: " + error.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        handleCropResult(result);
    }
    //endregion
}
