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
    public boolean fixAspectRatio;
    public boolean showCropOverlay;
    public boolean showProgressBar;
    public boolean autoZoomEnabled;
    public int maxZoom;
    public boolean flipHorizontally;
    public boolean flipVertically;
}
