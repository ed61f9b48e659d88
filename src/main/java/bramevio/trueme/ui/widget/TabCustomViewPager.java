/*
 * Lets a ViewPager's swiping be turned off: while canScroll is false it neither intercepts nor
 * handles touch events, so touches go to its children and dragging does not move the pages.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TabCustomViewPager extends ViewPager {
	
	/**
	 * Starts true, so swiping works until setCanScroll(false) is called.
	 */
	private boolean	 canScroll	= true;
	
    public TabCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canScroll)
			return super.onInterceptTouchEvent(ev);
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canScroll)
			return super.onTouchEvent(ev);
		else
			return false;
	}

	public void setCanScroll(boolean scrollable) {
		this.canScroll = scrollable;
	}

}
