// Stand-in for PlaybackControlView of the old ExoPlayer 2 releases (gone from the served 2.14.2):
// the served PlayerControlView, whose VisibilityListener the code implements under this name.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class PlaybackControlView extends PlayerControlView {

    public PlaybackControlView(Context context) {
        super(context);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
