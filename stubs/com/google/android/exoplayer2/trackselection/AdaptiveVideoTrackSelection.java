// Stand-in for AdaptiveVideoTrackSelection of the old ExoPlayer 2 releases (gone from the served
// 2.14.2): its factory is the served AdaptiveTrackSelection.Factory. The served player hands its own
// bandwidth meter to the selections it creates, so the meter given here is only kept.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory extends AdaptiveTrackSelection.Factory {

        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
