package permission;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The runtime-permission helper the Drive screen calls (hasPermissions, requestPermissions,
 * onRequestPermissionsResult, PermissionCallbacks): EasyPermissions under this name.
 */
public class StorageUtils extends EasyPermissions {
}
