// Stand-in for the legacy Google Play services Drive completion event (play-services-drive is not
// served): the tracking tags an upload was started with, and its dismissal. Only what the app calls.
package com.google.android.gms.drive.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CompletionEvent {
    private final List<String> trackingTags;
    private boolean dismissed;

    public CompletionEvent(List<String> trackingTags) {
        this.trackingTags = Collections.unmodifiableList(new ArrayList<>(trackingTags));
    }

    public List<String> getTrackingTags() {
        return trackingTags;
    }

    public void dismiss() {
        dismissed = true;
    }

    @Override
    public String toString() {
        return "CompletionEvent[tags=" + trackingTags + ", dismissed=" + dismissed + "]";
    }
}
