package app.ui.scroll;

import android.content.Context;
import android.widget.OverScroller;
import app.ui.scroll.c_2;

/**
 * Base scroller whose calls are forwarded to an {@link OverScroller}.
 */
public abstract class ScrollerBase extends c_2 {
    protected final OverScroller scroller;
    private boolean flag = false;
    public ScrollerBase(Context context) {
        this.scroller = new OverScroller(context);
    }

    /**
     * The argument is the finished state to force, so passing false marks the scroll as
     * unfinished.
     */
    @Override
    public void c(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int d() {
        return scroller.getCurrX();
    }

    @Override
    public int e() {
        return scroller.getCurrY();
    }

    @Override
    public boolean g() {
        return scroller.isFinished();
    }

    /**
     * Arguments keep the order OverScroller.fling expects: start position, velocity, min and max
     * bounds, then overscroll distances.
     */
    @Override
    public void b(int startX, int startY, int velocityX, int velocityY,
                  int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

}
