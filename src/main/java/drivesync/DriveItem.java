/*
 * Holds one node of a backup tree for either sync direction: a Drive file or folder with its id,
 * name and parent id, or a local entry with its path and parent item. It also carries the links
 * filled in later and a rank used for ordering.
 */
package drivesync;

import com.google.api.services.drive.model.File;

class DriveItem {

    public File driveFile;
    public File parentFile; // parentFile == null indicates root item

    public String parentPath;

    public String driveId;
    public String parentDriveId;

    public String name = "";
    public String localPath;

    public DriveItem parent;

    public boolean folder = false;
    public boolean enabled = true;
    public boolean included = true;
    public String label = "";
    public int rank = 0;

    DriveItem(File driveFile) {
        if (driveFile == null) return;
        if (driveFile.getMimeType().equals("application/vnd.google-apps.folder"))
            this.folder = true;

        // Only the first listed parent id is kept.
        this.parentDriveId = driveFile.getParents().get(0);
        this.name = driveFile.getName();
        this.driveFile = driveFile;
        this.driveId = driveFile.getId();
    }

    DriveItem(String name, boolean folder, String localPath, DriveItem parent) {
        this.name = name;
        this.folder = folder;
        this.localPath = localPath;
        this.parent = parent;
        if(parent != null)
            this.parentPath = parent.localPath;
    }
}
