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
            final float sc = a.z();
            final float x = e.getX();
            final float y = e.getY();

            // Checks a.v() first, then a.u(); values at or above a.u() go to a.w(), each with the
            // tap point.
            if (sc < a.v()) {
                a.V(a.v(), x, y, true);
            } else if (sc >= a.v() && sc < a.u()) {
                a.V(a.u(), x, y, true);
            } else {
                a.V(a.w(), x, y, true);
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

        a.r();

        a.x();

        a.y();

        return false;
    }

}
