/*
 * Groups an account public key with the active key device and the paired device array. The array
 * starts empty, so getPairedKeyDeviceSize returns 0 until a list is assigned.
 */
package bramevio.trueme.model.models;

public class KeyDeviceInfo {
    public static final int MAX_KEY_DEVICE_ITEM_SIZE = 3;
    public String accountKeyPublicKey = "";
    public KeyDeviceItem activatedKeyDevice;
    public KeyDeviceItem[] pairedKeyDeviceList = new KeyDeviceItem[]{};
    public int getPairedKeyDeviceSize() {
        return pairedKeyDeviceList.length;
    }
}
