package bramevio.trueme.ui.crop;

import android.util.Pair;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * The settings of a crop view, as a crop fragment pushes them to its host activity.
 */
public class CropOptions {
    public ImageView.ScaleType scaleType;
    public CropImageView.CropShape cropShape;
    public CropImageView.Guidelines guidelines;
    public Pair<Integer, Integer> aspectRatio;
    public boolean showCropOverlay;
    public boolean showGuidelines;
    public boolean fixAspectRatio;
    public boolean allowRotation;
    public int maxZoom;
    public boolean multiTouchEnabled;
    public boolean autoZoomEnabled;
}
