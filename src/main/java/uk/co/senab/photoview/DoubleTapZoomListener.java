/*
 * Answers double-taps on an attacher's image by cycling the zoom from below medium to medium, then
 * to maximum, then back to minimum, each animated toward the tap point; it leaves single taps and
 * the sub-events of a double-tap unconsumed.
 */
package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapZoomListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher photoViewAttacher;

    /**
     * The attacher may be swapped or set to null later; both tap handlers check it on each call.
     */
    public DoubleTapZoomListener(PhotoViewAttacher attacher) {
        setPhotoViewAttacher(attacher);
    }

    public void setPhotoViewAttacher(PhotoViewAttacher attacher) {
        this.photoViewAttacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // Without an attacher the tap is left unconsumed.
        if (null == photoViewAttacher) return false;

        try {
            // Example with minimum 1, medium 2 and maximum 3: a scale of 1 goes to 2, 2 goes to 3,
            // and 3 or more goes back to 1.
            final float sc = photoViewAttacher.getScale();
            final float x = e.getX();
            final float y = e.getY();

            // Medium scale first, then maximum; at or above maximum back to minimum, each at the
            // tap point.
            if (sc < photoViewAttacher.getMediumScale()) {
                photoViewAttacher.setScale(photoViewAttacher.getMediumScale(), x, y, true);
            } else if (sc >= photoViewAttacher.getMediumScale() && sc < photoViewAttacher.getMaximumScale()) {
                photoViewAttacher.setScale(photoViewAttacher.getMaximumScale(), x, y, true);
            } else {
                photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        // Still consumed after an ArrayIndexOutOfBoundsException.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Left unconsumed, so the down, move and up events inside a double-tap stay available to
        // other handlers.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (null == photoViewAttacher) return false;

        photoViewAttacher.getImageView();

        photoViewAttacher.getOnPhotoTapListener();

        photoViewAttacher.getOnViewTapListener();

        return false;
    }

}
