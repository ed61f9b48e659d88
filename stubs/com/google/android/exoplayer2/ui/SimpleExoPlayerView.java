// Stand-in for SimpleExoPlayerView of the old ExoPlayer 2 releases (gone from the served 2.14.2):
// the served PlayerView, handing back the SimpleExoPlayer that the code attaches to it.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends PlayerView {

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SimpleExoPlayer getPlayer() {
        return (SimpleExoPlayer) super.getPlayer();
    }
}
