/*
 * Stand-in for the QR scanner view of the bga-qrcode library (cn.bingoogolapple:bga-qrcode-core), which no
 * registry serves. Only the members that QRCodeReaderActivity calls, under the names it calls them. The camera
 * is the device: the view opens it through android.hardware.Camera, shows its preview, hands each preview frame
 * to the subclass's decoder while spotting, and tells the delegate the first text found, or that the camera
 * could not be opened.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView preview;
    private final View scanRect;
    private Delegate delegate;
    private Camera camera;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scanRect = new View(context);
        scanRect.setBackgroundColor(0x3300FF00);
        scanRect.setVisibility(View.GONE);
        addView(scanRect, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Decodes one preview frame (NV21, width x height); null when it holds no code. */
    protected abstract String decode(byte[] frame, int width, int height);

    /** Starts the camera and its preview. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no camera");
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            camera = null;
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    /** Shows the scan frame. */
    public void showScanRect() {
        scanRect.setVisibility(View.VISIBLE);
    }

    /** Starts handing preview frames to the decoder. */
    public void startSpot() {
        spotting = true;
    }

    /** Stops handing preview frames to the decoder. */
    public void stopSpot() {
        spotting = false;
    }

    /** Stops the preview and releases the camera. */
    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Hides the scan frame. */
    public void hiddenScanRect() {
        scanRect.setVisibility(View.GONE);
    }

    /** Releases everything; the view is not used again. */
    public void onDestroy() {
        stopSpot();
        stopCamera();
        delegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!spotting || data == null || cam == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        String result = decode(data, size.width, size.height);
        if (result != null && delegate != null) {
            spotting = false;
            delegate.onScanQRCodeSuccess(result);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                if (delegate != null) {
                    delegate.onScanQRCodeOpenCameraError();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
