// Stand-in for the legacy Google Play services Drive change event (play-services-drive is not
// served): which item changed, and how. Only what the app calls.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public final class ChangeEvent {
    private final DriveId driveId;
    private final int type;
    private final boolean deleted;
    private final boolean contentChanged;

    public ChangeEvent(DriveId driveId, int type, boolean deleted, boolean contentChanged) {
        this.driveId = driveId;
        this.type = type;
        this.deleted = deleted;
        this.contentChanged = contentChanged;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public int getType() {
        return type;
    }

    public boolean hasBeenDeleted() {
        return deleted;
    }

    public boolean hasContentChanged() {
        return contentChanged;
    }
}
