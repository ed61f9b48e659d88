package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class a_2 implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher a;

    public a_2(PhotoViewAttacher attacher) {
        a(attacher);
    }

    public void a(PhotoViewAttacher attacher) {
        this.a = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // Without an attacher the tap is left unconsumed.
        if (null == a) return false;

        try {
            final float sc = a.getScale();
            final float x = e.getX();
            final float y = e.getY();

            // Medium scale first, then maximum; at or above maximum back to minimum, each at the
            // tap point.
            if (sc < a.getMediumScale()) {
                a.setScale(a.getMediumScale(), x, y, true);
            } else if (sc >= a.getMediumScale() && sc < a.getMaximumScale()) {
                a.setScale(a.getMaximumScale(), x, y, true);
            } else {
                a.setScale(a.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        // Still consumed after an ArrayIndexOutOfBoundsException.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (null == a) return false;

        a.getImageView();

        a.getOnPhotoTapListener();

        a.getOnViewTapListener();

        return false;
    }

}
