package bramevio.trueme.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe paging can be switched off. Programmatic page changes are not blocked.
 */
public class LockableViewPager extends ViewPager {

	// boolean to store the state of swipe
	private boolean swipeLocked = false;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// If true, viewpager swipe is disabled
	@Override
	public boolean canScrollHorizontally(int direction) {
		// While locked it reports no horizontal scroll, so parents or children checking
		// scrollability can handle the gesture instead.
		return !swipeLocked && super.canScrollHorizontally(direction);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets touches reach child views while locked instead of being taken for
		// paging.
		return !swipeLocked && super.onInterceptTouchEvent(ev);
	}

	// If true, TouchEvent will not be handled by ViewPager
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !swipeLocked && super.onTouchEvent(ev);
	}

	// Getter Setter
	public boolean getSwipeLocked() {
		return swipeLocked;
	}

	public void setSwipeLocked(boolean swipeLocked) {
		this.swipeLocked = swipeLocked;
	}

}
