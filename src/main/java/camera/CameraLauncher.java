/*
 * Takes one photo by handing the capture to the device's camera app from a headless fragment. The
 * singleton holds the caller's callback from attach until the fragment's lifecycle calls, so the
 * fragment finds it through getInstance. A capture reports onCameraClosed, then onPhotoTaken with
 * the JPEG bytes, then onBitmapProcessed. A failed or cancelled capture reports onBackPressed
 * instead.
 */
package camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;

/**
 * Takes one photo for a screen that hosts it (CameraActivity). attach puts a headless fragment
 * into the given container; the fragment asks the device's camera app for a picture and hands
 * the result to the callback: the JPEG bytes, then the bitmap. A cancelled or impossible capture
 * ends in onBackPressed, so the host screen closes.
 */
public class CameraLauncher {
    private static final String TAG = "CameraLauncher";
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static CameraLauncher instance;

    /**
     * Only one callback is held at a time, so a second attach replaces the first caller's
     * callback.
     */
    private CameraCallback callback;

    public interface CameraCallback {
        void onBitmapProcessed(Bitmap bitmap);

        void onPhotoTaken(byte[] bytes);

        void onCameraOpened();

        void onCameraClosed();

        void onBackPressed();
    }

    public static synchronized CameraLauncher getInstance() {
        if (instance == null) {
            instance = new CameraLauncher();
        }
        return instance;
    }

    public void attach(FragmentActivity activity, int containerId, CameraCallback callback) {
        this.callback = callback;
        // Replacing under the same tag keeps a single capture fragment in the container.
        // commitAllowingStateLoss lets attach run even after the host has saved its state.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, new CaptureFragment(), TAG)
                .commitAllowingStateLoss();
    }

    /** The headless fragment that starts the capture and receives its result. */
    public static class CaptureFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A recreated fragment, for example after rotation, already has its capture pending.
            // Starting another one would open the camera twice.
            if (savedInstanceState != null) {
                return;
            }
            CameraCallback callback = getInstance().callback;
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
                if (callback != null) {
                    callback.onCameraOpened();
                }
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no camera app: " + e);
                if (callback != null) {
                    callback.onBackPressed();
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_IMAGE_CAPTURE) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            CameraCallback callback = getInstance().callback;
            if (callback == null) {
                return;
            }
            callback.onCameraClosed();
            Bitmap bitmap = null;
            // Without an output file, the camera app returns only a small bitmap under the "data"
            // extra. A cancellation or any other result leaves bitmap null.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                Object extra = data.getExtras().get("data");
                if (extra instanceof Bitmap) {
                    bitmap = (Bitmap) extra;
                }
            }
            if (bitmap == null) {
                callback.onBackPressed();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality. The bytes are delivered before the bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            callback.onPhotoTaken(out.toByteArray());
            callback.onBitmapProcessed(bitmap);
        }
    }
}
