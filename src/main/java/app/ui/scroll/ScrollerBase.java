/*
 * Adapts an OverScroller to the ScrollerProxy interface: the constructor builds one OverScroller
 * from the given Context, and forceFinished, getCurrX, getCurrY, isFinished and fling pass
 * straight through to it. The Scroller subclass adds computeScrollOffset and reads the same
 * instance through the protected scroller field.
 */
package app.ui.scroll;

import android.content.Context;
import android.widget.OverScroller;

import uk.co.senab.photoview.scrollerproxy.ScrollerProxy;

/**
 * Base scroller whose calls are forwarded to an {@link OverScroller}.
 */
public abstract class ScrollerBase extends ScrollerProxy {
    protected final OverScroller scroller;
    private boolean flag = false;
    public ScrollerBase(Context context) {
        this.scroller = new OverScroller(context);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // All ten arguments are forwarded unchanged and in the same order.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

}
