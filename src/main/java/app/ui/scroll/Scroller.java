package app.ui.scroll;

import android.content.Context;

/**
 * Scroller that also lets the {@link android.widget.OverScroller} compute the scroll offset.
 *
 */
public class Scroller extends ScrollerBase {



    public Scroller(Context context) {
        super(context);
    }
    /**
     * This advances the scroll and returns true while the scroll is still running.
     */
    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
