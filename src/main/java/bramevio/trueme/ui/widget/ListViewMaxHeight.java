/*
 * Caps a ListView's height at a set maximum in pixels, used only when the parent offers more space
 * than that. setMaxHeight stores the cap and requests a new layout so that onMeasure applies it.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.widget.ListView;

public class ListViewMaxHeight extends ListView {

    private int maxHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int suggestedMaxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: with maxHeight 400 and the parent offering 1000, the list is measured at 400
        // with the same spec mode; if the parent offers 300, the spec is left unchanged.
        if (maxHeight > 0 && maxHeight < suggestedMaxHeight)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                                                            MeasureSpec.getMode(heightMeasureSpec));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Zero, the initial value, leaves the height uncapped.
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    protected ListViewMaxHeight(Context context) {
        super(context);
    }

}
