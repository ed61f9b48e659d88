package constants;

import bramevio.trueme.model.Constants;

/**
 * Permission groups asked for before files are saved.
 */
public final class PermissionConstants {
    /**
     * Reading and writing shared storage.
     */
    public static final String[] STORAGE = Constants.READ_WRITE_PERMISSIONS_LIST;
    public static final String[] STORAGE_PERMISSIONS = STORAGE;

    private PermissionConstants() {
    }
}
