// Stand-in for the legacy Google Play services Drive change listener (play-services-drive is not
// served). Only what the app calls.
package com.google.android.gms.drive.events;

public interface ChangeListener {
    void onChange(ChangeEvent event);
}
