// Stand-in for the legacy Google Play services DriveId (play-services-drive is not served): the
// resource id of a Drive item and its encoded form. Only what the app calls.
package com.google.android.gms.drive;

public final class DriveId {
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        return "DriveId:" + resourceId;
    }
}
