/*
 * Keeps the app's key-device record: the paired device list, the activated device and an account
 * public key, all held in one KeyDeviceInfo object that SharedPrefManager loads and saves. Every
 * read goes through getKeyDeviceInfo and every write through setKeyDeviceInfo, so each setter
 * reloads the whole record, changes one field and saves it back. The paired list also feeds
 * queries: filtered device lists, spare-key choice, the key model, and comparisons against a
 * separately stored set of card JSON strings. The selected KeyProxy is the one piece kept only in
 * memory.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.MyCardPairResponse.Card;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import keyproxy.KeyProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
* Description:
 *  Management all key device related data
 *  CRUD for KeyDeviceInfo
 *
 */
public class KeyDeviceManager {
    /**
     * Log tag built from the shared logger prefix, so this class's lines group with the app's
     * other logs.
     */
    private static final String TAG = AppLogger.getTagPrefix() + "KeyDeviceManager";

    /**
     * Always the application context, set once in the constructor; used only for the
     * SharedPrefManager save in setKeyDeviceInfo.
     */
    private Context mContext;

    /**
     * Lazily created single instance; after the first call to either getInstance overload it is
     * never replaced.
     */
    private static KeyDeviceManager sInstance = null;

    // Currently selected paired key proxy
    private KeyProxy mSelectedPairKeyProxy = null;

    /**
     * Fails fast with a RuntimeException on a null context. It keeps the application context
     * rather than the caller's, so the singleton does not hold on to a shorter-lived Activity or
     * Service.
     */
    private KeyDeviceManager(Context context) {
        if (context == null) {
            AppLogger.logError(TAG, "KeyDeviceManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * Uses the app-wide context from ApplicationContextHelper when no instance exists yet. The
     * result is read back from sInstance rather than taken from the inner call's return value.
     */
    public static KeyDeviceManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        KeyDeviceManager.getInstance(context);

        return sInstance;
    }

    /**
     * The context only matters on the first call; once sInstance is set, later contexts are
     * ignored.
     */
    public static KeyDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (KeyDeviceManager.class) {
                sInstance = new KeyDeviceManager(context);
            }
        }

        return sInstance;
    }

    public void init() {
        AppLogger.logInfo(TAG, "init()"); //$NON-NLS-1$
    }

    /**
     * Forgets the in-memory selected proxy only; the stored KeyDeviceInfo is left untouched.
     */
    public void deinit() {
        AppLogger.logInfo(TAG, "deinit()"); //$NON-NLS-1$

        mSelectedPairKeyProxy = null;
    }

    // This method supposed to be called on any operation for keyDevice information.
    public KeyDeviceInfo getKeyDeviceInfo() {
        // Never returns null: a missing stored record is replaced by a fresh KeyDeviceInfo. That
        // object is not saved here, so it stays in memory until a setter writes it.
        KeyDeviceInfo result = SharedPrefManager.getInstance().loadKeyDeviceInfo();

        if (result == null) {
            AppLogger.logWarn(TAG, "getKeyDeviceInfo: loadKeyDeviceInfo is null, so new keyDeviceInfo");
            result = new KeyDeviceInfo();
        }

        return result;
    }

    /**
     * Upserts by name. It loads the stored list, replaces the first entry whose name equals
     * device.name in place so its position is kept, or else appends at the end, and saves the
     * whole array. Example: stored [A, B] plus a new B gives [A, B'], and plus C gives [A, B, C].
     * A null device is logged and ignored.
     */
    public void appendPairedKeyDevice(KeyDeviceItem device) {
        AppLogger.logDebug(TAG, "appendPairedKeyDevice()"); //$NON-NLS-1$

        if (device == null) {
            AppLogger.logError(TAG, "device should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG,"appendPairedKeyDevice: device name = %s, address = %s", device.name, device.address);

        List<KeyDeviceItem> keyDeviceItemsList = Collections.synchronizedList(new ArrayList<KeyDeviceItem>());

        // A null or empty stored list just starts the working list empty, so the first append
        // produces a one-element array.
        KeyDeviceItem[] original = getPairedKeyDeviceList();
        if (original != null && original.length > 0) {
            keyDeviceItemsList.addAll(Arrays.asList(original));
        }

        AppLogger.logDebugFormat(TAG, "appendPairedKeyDevice: original key device list count = %d", keyDeviceItemsList.size());

        boolean isFindExist = false;
        for (int i = 0, size = keyDeviceItemsList.size(); i < size; i++) {
            // Null slots in the stored array are skipped and kept as they are, so they survive
            // into the saved array.
            if (keyDeviceItemsList.get(i) == null) {
                continue;
            }

            if (keyDeviceItemsList.get(i).name.equals(device.name)) {
                keyDeviceItemsList.set(i, device);
                isFindExist = true;
                AppLogger.logDebug(TAG, "appendPairedKeyDevice: Found exist device item");
                break;
            }
        }

        if (!isFindExist) {
            AppLogger.logDebug(TAG, "appendPairedKeyDevice: Not find exist device item");
            keyDeviceItemsList.add(device);
        }

        KeyDeviceItem[] newItem = keyDeviceItemsList.toArray(new KeyDeviceItem[keyDeviceItemsList.size()]);
        AppLogger.logDebugFormat(TAG, "appendPairedKeyDevice: new key device list count = %d", newItem.length);
        // Goes through setPairedKeyDeviceList, which loads the record again and saves it, so
        // fields other than the list keep their stored values.
        setPairedKeyDeviceList(newItem);
    }

    /**
     * Removes at most one entry: the first whose name or address matches the argument. It returns
     * that entry, or null when nothing matched or the argument was null. Example: stored
     * [A(addr1), B(addr2)] and a request for name X with address addr2 removes B.
     */
    public KeyDeviceItem removePairedKeyDevice(KeyDeviceItem device) {
        AppLogger.logDebug(TAG, "removePairedKeyDevice()"); //$NON-NLS-1$

        if (device == null) {
            AppLogger.logError(TAG, "device should not be null");
            return null;
        }

        AppLogger.logDebugFormatIfEnabled(TAG,"removePairedKeyDevice: device name = %s, address = %s", device.name, device.address);

        List<KeyDeviceItem> keyDeviceItemsList = Collections.synchronizedList(new ArrayList<KeyDeviceItem>());

        KeyDeviceItem[] original = getPairedKeyDeviceList();
        if (original != null && original.length > 0) {
            keyDeviceItemsList.addAll(Arrays.asList(original));
        }

        AppLogger.logDebugFormat(TAG, "removePairedKeyDevice: original key device list count = %d", keyDeviceItemsList.size());

        KeyDeviceItem removedDevice = null;
        boolean isFindExist = false;
        for (int i = 0, size = keyDeviceItemsList.size(); i < size; i++) {

            if (keyDeviceItemsList.get(i) == null) {
                continue;
            }

            if (keyDeviceItemsList.get(i).name.equals(device.name)
                    || keyDeviceItemsList.get(i).address.equals(device.address)) {
                // The break right after remove matters: the loop bound was fixed before the loop,
                // and going on after a removal would read shifted indices.
                removedDevice = keyDeviceItemsList.remove(i);
                isFindExist = true;
                AppLogger.logDebug(TAG, "removePairedKeyDevice(): Remove device item");
                break;
            }
        }

        // The record is saved only when an entry was removed; on a miss, storage is not written at
        // all.
        if (isFindExist) {
            KeyDeviceItem[] newItem = keyDeviceItemsList.toArray(new KeyDeviceItem[keyDeviceItemsList.size()]);
            AppLogger.logDebugFormat(TAG, "removePairedKeyDevice: new key device list count = %d", newItem.length);
            setPairedKeyDeviceList(newItem);

        } else {
            AppLogger.logWarn(TAG, "removePairedKeyDevice(): Not find device item");
        }

        return removedDevice;
    }

    // Get activated key device item by the keyDeviceInfo.
    public KeyDeviceItem getActivatedKeyDevice() {
        KeyDeviceItem result = null;

        // getKeyDeviceInfo never returns null, so the result is null only when no device has been
        // activated.
        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo != null) {
            result = keyDeviceInfo.activatedKeyDevice;
        }

        return result;
    }

    public String getAccountKeyPublicKey() {
        String result = null;

        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo != null) {
            result = keyDeviceInfo.accountKeyPublicKey;
        }

        return result;
    }

    /**
     * Returns stored cards that are neither among the verified paired cards nor the activated
     * device. It gets the verified card-type names with getPairedCardTypeDeviceList(false, true),
     * parses each stored JSON string into a Card and keeps those not in that list. Example:
     * verified cards {C1}, activated C2, stored C1, C2 and C3 gives [C3]. The list is empty, never
     * null, when nothing qualifies.
     */
    public ArrayList<Card> containUnusedCard() {
        ArrayList<Card> cardArrayList = new ArrayList<Card>();

        ArrayList<String> deviceStringList = new ArrayList<String>();

        // With isAllDevice false, the activated card itself is left out of this list unless the
        // activated device is key-server type.
        KeyDeviceItem[] cardDevices = getPairedCardTypeDeviceList(false, true);
        for (int index = 0; index < cardDevices.length; index++) {
            deviceStringList.add(cardDevices[index].getName());
        }


        Set<String> cardSet = SharedPrefManager.getInstance().loadMyPairedCardList();
        if (cardSet != null && cardSet.isEmpty() == false) {
            String[] cardStringArray = cardSet.toArray(new String[cardSet.size()]);
            Card[] cardArray = new Card[cardStringArray.length];

            for (int i = 0; i < cardStringArray.length; i++) {
                cardArray[i] = new Gson().fromJson(cardStringArray[i], Card.class);

                if (deviceStringList.contains(cardArray[i].name) == false) {

                    KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance().getActivatedKeyDevice();
                    // With no activated device, every card that was not matched is skipped, so the
                    // result is empty. A card named like the activated device is also skipped,
                    // comparing case-insensitively.
                    if (activatedKeyDeviceItem == null ||
                            activatedKeyDeviceItem.getName().equalsIgnoreCase(cardArray[i].name)) {
                        continue;
                    }

                    AppLogger.logDebugIfEnabled(TAG, "containUnusedCard: card.name = " + new Gson().toJson(cardArray[i]));
                    cardArrayList.add(cardArray[i]);
                }
            }
        }

        if (cardArrayList.isEmpty() == false) {
            AppLogger.logDebug(TAG, "containUnusedCard: unused. = " + cardArrayList.size());
        }

        return cardArrayList;
    }

    /**
     * True when cardName is not among the verified card-type paired devices. Because that list
     * leaves out the activated device unless it is key-server type, the activated card's name also
     * gives true in that case. Matching is exact and case-sensitive.
     */
    public boolean isUnusedCard(String cardName) {
        ArrayList<String> deviceStringList = new ArrayList<String>();

        KeyDeviceItem[] cardDevices = getPairedCardTypeDeviceList(false, true);
        for (int index = 0; index < cardDevices.length; index++) {
            deviceStringList.add(cardDevices[index].getName());
        }

        return (!deviceStringList.contains(cardName));
    }

    /**
     * Builds a localized message listing stored cards that have both a name and a public key and
     * are not in the paired list by name. Unlike containUnusedCard, the paired list here has no
     * type, verified or activated filtering. Example: stored A, B and C with A paired gives the
     * resource formatted with "B,C". Returns "" when the set is missing, empty or yields no name.
     */
    public String getMyPairedCardString() {
        String result = "";
        Context context = ApplicationContextHelper.getInstance().getContext();

        Set<String> cardSet = SharedPrefManager.getInstance().loadMyPairedCardList();
        if (cardSet == null || cardSet.isEmpty()) {
            return result;
        }

        // Names are joined in the Set's iteration order, which the stored set itself decides.
        String[] cardStringArray = cardSet.toArray(new String[cardSet.size()]);
        AppLogger.logDebug(TAG, "getMyPairedCardString: data.size = " + cardStringArray.length);

        Card[] cardArray = new Card[cardStringArray.length];

        for (int i = 0; i < cardStringArray.length; i++) {
            cardArray[i] = new Gson().fromJson(cardStringArray[i], Card.class);
            AppLogger.logDebugIfEnabled(TAG, "getMyPairedCardString: card.name = " + new Gson().toJson(cardArray[i]));
        }

        KeyDeviceItem[] keyDeviceItems = KeyDeviceManager.getInstance().getPairedKeyDeviceList();

        ArrayList<String> deviceStringList = new ArrayList<String>();
        if (keyDeviceItems != null) {
            for (KeyDeviceItem device : keyDeviceItems) {
                if (device != null) {
                    deviceStringList.add(device.name);
                }
            }
        }

        String foundCardName = "";
        if (cardArray.length > 0) {
            for (int i = 0; i < cardArray.length; i++) {
                // Cards with an empty name or public key never enter the joined string.
                if (TextUtils.isEmpty(cardArray[i].name) == false &&
                        TextUtils.isEmpty(cardArray[i].publicKey) == false) {
                    if (deviceStringList.isEmpty() == false) {
                        if (deviceStringList.contains(cardArray[i].name) == false) {
                            // An empty paired list takes the else branch, where every stored card
                            // with a name and key is listed.
                            if (i == 0) {
                                foundCardName = cardArray[i].name;
                            } else {
                                if (TextUtils.isEmpty(foundCardName)) {
                                    foundCardName = cardArray[i].name;
                                } else {
                                    foundCardName = foundCardName + "," + cardArray[i].name;
                                }
                            }
                        }
                    } else {
                        if (i == 0) {
                            foundCardName = cardArray[i].name;
                        } else {
                            foundCardName = foundCardName + "," + cardArray[i].name;
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(foundCardName) == false) {
                result = result + context.getString(R.string.toast_find_previous_paired_r2_card_in_oobe, foundCardName);
            }

            if (TextUtils.isEmpty(result) == false) {
                return result;
            }
        }

        return "";
    }

    public void setAccountKeyPublicKey(String accountKeyPublicKey) {
        AppLogger.logDebug(TAG, "setAccountKeyPublicKey()"); //$NON-NLS-1$

        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo == null) {
            keyDeviceInfo = new KeyDeviceInfo();
        }

        keyDeviceInfo.accountKeyPublicKey = accountKeyPublicKey;
        setKeyDeviceInfo(keyDeviceInfo);
    }

    /**
     * Keeps the proxy only in this field; it is not written to storage. It is cleared by deinit or
     * clearActivatedKeyProxy, and the loaded record plays no part in what is stored.
     */
    public void setSelectedPairKeyProxy(KeyProxy selectedPairKeyProxy) {
        AppLogger.logDebug(TAG, "setSelectedPairKeyProxy()"); //$NON-NLS-1$

        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo == null) {
            keyDeviceInfo = new KeyDeviceInfo();
        }

        mSelectedPairKeyProxy = selectedPairKeyProxy;
    }

    /**
     * getKeyDeviceInfo never returns null, so this always returns the in-memory field, possibly
     * null.
     */
    public KeyProxy getSelectedPairKeyProxy() {
        KeyProxy keyProxy = null;
        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo != null) {
            keyProxy = mSelectedPairKeyProxy;
        }

        return keyProxy;
    }

    /**
     * Returns the stored array itself, which may be null when no list was ever saved or after
     * clearPairedKeyDeviceList.
     */
    public KeyDeviceItem[] getPairedKeyDeviceList() {
        KeyDeviceItem[] pairedKeyDeviceList = null;

        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo != null) {
            pairedKeyDeviceList = keyDeviceInfo.pairedKeyDeviceList;
        }

        return pairedKeyDeviceList;
    }

    /**
     * Returns 0 both for a match at index 0 and for no match or no list, so callers cannot tell a
     * miss from the first entry. Matching on name is exact and returns the first hit.
     */
    public int getPairedKeyDeviceIndexByName(String deviceName) {
        int deviceIndex = 0;

        KeyDeviceItem[] pairedKeyDeviceList = getPairedKeyDeviceList();
        if (pairedKeyDeviceList != null) {
            int deviceCount = pairedKeyDeviceList.length;
            for (int index = 0; index < deviceCount; index++) {
                if (pairedKeyDeviceList[index].name.equals(deviceName)) {
                    deviceIndex = index;
                    break;
                }
            }
        }

        return deviceIndex;
    }

    public KeyDeviceItem getPairedKeyDeviceByName(String deviceName) {
        KeyDeviceItem keyDeviceItem = null;

        KeyDeviceItem[] pairedKeyDeviceList = getPairedKeyDeviceList();
        if (pairedKeyDeviceList != null) {
            int deviceCount = pairedKeyDeviceList.length;
            for (int index = 0; index < deviceCount; index++) {
                if (pairedKeyDeviceList[index].name.equals(deviceName)) {
                    keyDeviceItem = pairedKeyDeviceList[index];
                    break;
                }
            }
        }

        return keyDeviceItem;
    }

    /**
     * First entry whose address equals deviceAddress exactly, or null when none matches or no list
     * is stored.
     */
    public KeyDeviceItem getPairedKeyDeviceByAddress(String deviceAddress) {
        KeyDeviceItem keyDeviceItem = null;

        KeyDeviceItem[] pairedKeyDeviceList = getPairedKeyDeviceList();
        if (pairedKeyDeviceList != null) {
            int deviceCount = pairedKeyDeviceList.length;
            for (int index = 0; index < deviceCount; index++) {
                if (pairedKeyDeviceList[index].address.equals(deviceAddress)) {
                    keyDeviceItem = pairedKeyDeviceList[index];
                    break;
                }
            }
        }

        return keyDeviceItem;
    }

    /**
     * Filters the paired list. isVerifiedDevice drops entries whose bR2KeyVerified is false.
     * isAllDevice keeps every remaining entry. Otherwise the activated device's name is left out,
     * unless there is no activated device or it is key-server type, in which case all are kept.
     * Example: paired [A, B] with A activated as a non-server device and isAllDevice false gives
     * [B].
     */
    public KeyDeviceItem[] getPairedDeviceList(boolean isAllDevice, boolean isVerifiedDevice) {
        ArrayList<KeyDeviceItem> deviceList = new ArrayList<KeyDeviceItem>();

        KeyDeviceItem activatedKeyDeviceItem = getActivatedKeyDevice();

        KeyDeviceItem[] keyDeviceItems = getPairedKeyDeviceList();
        for (int index = 0; index < keyDeviceItems.length; index++) {
            if (isVerifiedDevice && keyDeviceItems[index].bR2KeyVerified == false) {
                continue;
            }

            if (isAllDevice) {
                deviceList.add(keyDeviceItems[index]);

            } else if (activatedKeyDeviceItem != null) {
                if (activatedKeyDeviceItem.isKeyServerType()) {
                    deviceList.add(keyDeviceItems[index]);

                } else if (activatedKeyDeviceItem.getName().equals(keyDeviceItems[index].getName()) == false) {
                    deviceList.add(keyDeviceItems[index]);
                }

            } else {
                deviceList.add(keyDeviceItems[index]);
            }
        }

        return deviceList.toArray(new KeyDeviceItem[0]);
    }

    /**
     * Same filtering as getPairedDeviceList, applied only to entries whose isCardType() is true.
     */
    public KeyDeviceItem[] getPairedCardTypeDeviceList(boolean isAllDevice, boolean isVerifiedDevice) {
        ArrayList<KeyDeviceItem> deviceList = new ArrayList<KeyDeviceItem>();

        KeyDeviceItem activatedKeyDeviceItem = getActivatedKeyDevice();

        KeyDeviceItem[] keyDeviceItems = getPairedKeyDeviceList();
        for (int index = 0; index < keyDeviceItems.length; index++) {
            if (keyDeviceItems[index].isCardType() == false) {
                continue;
            }
            if (isVerifiedDevice && keyDeviceItems[index].bR2KeyVerified == false) {
                continue;
            }

            if (isAllDevice) {
                deviceList.add(keyDeviceItems[index]);

            } else if (activatedKeyDeviceItem != null) {
                if (activatedKeyDeviceItem.isKeyServerType()) {
                    deviceList.add(keyDeviceItems[index]);

                } else if (activatedKeyDeviceItem.getName().equals(keyDeviceItems[index].getName()) == false) {
                    deviceList.add(keyDeviceItems[index]);
                }

            } else {
                deviceList.add(keyDeviceItems[index]);
            }
        }

        return deviceList.toArray(new KeyDeviceItem[0]);
    }

    /**
     * First key-server-type entry in stored order, or null when there is none.
     */
    public KeyDeviceItem getKeyServerKeyDeviceItem() {
        KeyDeviceItem keyDeviceItem = null;

        KeyDeviceItem[] keyDeviceItems = getPairedKeyDeviceList();
        for (int index = 0; index < keyDeviceItems.length; index++) {
            if (keyDeviceItems[index].isKeyServerType()) {
                keyDeviceItem = keyDeviceItems[index];
                break;
            }
        }

        return keyDeviceItem;
    }

    /**
     * Derives the setup from stored devices. It is TRIO_CARD_ONLY when no key-server device is
     * paired. With a key server, it is KEY_SERVER_AND_TRIO_CARD if any card-type device is paired,
     * verified or not and including the activated one, and KEY_SERVER_ONLY otherwise.
     */
    public KEY_MODEL getKeyModel() {
        KEY_MODEL keyModel = KEY_MODEL.TRIO_CARD_ONLY;

        KeyDeviceItem keyServerItem = getKeyServerKeyDeviceItem();

        if (keyServerItem != null) {
            // isAllDevice true and isVerifiedDevice false, so every paired card counts here.
            KeyDeviceItem[] cardDevices = getPairedCardTypeDeviceList(true, false);
            if (cardDevices.length > 0) {
                keyModel = KEY_MODEL.KEY_SERVER_AND_TRIO_CARD;

            } else {
                KeyDeviceItem[] deviceList = getPairedKeyDeviceList();
                if (deviceList.length > 0) {
                    keyModel = KEY_MODEL.KEY_SERVER_ONLY;

                } else {
                    AppLogger.logWarn(TAG, "getKeyModel: pairedKeyServerDeviceList should not be empty");
                }
            }
        }

        return keyModel;
    }

    /**
     * The three results getKeyModel can return.
     */
    public enum KEY_MODEL {
        TRIO_CARD_ONLY,
        KEY_SERVER_ONLY,
        KEY_SERVER_AND_TRIO_CARD,
    }

    /**
     * Picks a spare key's name. It returns null with no activated device or an empty or null
     * paired list. With exactly one paired entry it returns the activated device's name, whichever
     * entry is stored. With more, it returns the first card-type entry whose name differs from the
     * activated one, or null if none qualifies.
     */
    public String getSpareKeyName(boolean shouldVerified) {
        AppLogger.logDebug(TAG, "getSpareKeyName()"); //$NON-NLS-1$

        String disconnectedDeviceName = null;
        KeyDeviceItem activatedDeviceItem = getActivatedKeyDevice();
        KeyDeviceItem[] pairedDeviceList = getPairedKeyDeviceList();
        if (activatedDeviceItem == null) {
            return disconnectedDeviceName;
        }

        if (pairedDeviceList == null || pairedDeviceList.length == 0) {
            return disconnectedDeviceName;
        }

        AppLogger.logDebugFormat(TAG, "pairedDeviceList count is %d", pairedDeviceList.length);

        if (pairedDeviceList.length > 1) {
            for (int index = 0, count = pairedDeviceList.length; index < count; index++) {
                if (pairedDeviceList[index].name.equals(activatedDeviceItem.name)) {
                    continue;
                }
                if (pairedDeviceList[index].isCardType() == false) {
                    // skip non-card devices
                    continue;
                }

                if (shouldVerified == false) {
                    disconnectedDeviceName = pairedDeviceList[index].name;
                    AppLogger.logDebug(TAG, "found disconnected spare key");
                    break;

                } else {
                    // When verification is required, unverified cards are logged and passed over,
                    // and the search goes on to later entries.
                    if (pairedDeviceList[index].bR2KeyVerified) {
                        disconnectedDeviceName = pairedDeviceList[index].name;
                        AppLogger.logDebug(TAG, "found disconnected spare key");
                        break;

                    } else {
                        AppLogger.logError(TAG, "found spare key but not verified");
                    }
                }
            }

        } else if (pairedDeviceList.length == 1) {
            // Single-entry case: the activated device's own name is returned, without checking the
            // stored entry's type or verification.
            disconnectedDeviceName = activatedDeviceItem.name;
        }

        AppLogger.logDebugFormatIfEnabled(TAG,"activated device name = %s", activatedDeviceItem.name);
        AppLogger.logDebugFormatIfEnabled(TAG,"disconnected device name = %s", disconnectedDeviceName);

        return disconnectedDeviceName;
    }

    /**
     * Passes null to the save; any later getKeyDeviceInfo that loads null falls back to an empty
     * KeyDeviceInfo.
     */
    public void clearKeyDeviceInfo() {
        AppLogger.logDebug(TAG, "clearKeyDeviceInfo()"); //$NON-NLS-1$

        setKeyDeviceInfo(null);
    }

    public void clearAccountKeyPublicKey() {
        AppLogger.logDebug(TAG, "clearAccountKeyPublicKey()"); //$NON-NLS-1$

        setAccountKeyPublicKey(null);
    }

    /**
     * Saves the activated device, then upserts it into the paired list by name. The upsert reloads
     * the record just saved, so the stored result carries both the activated device and the
     * updated list. Passing null clears the activated field but leaves the paired list as it is.
     */
    public void setActivatedKeyDevice(KeyDeviceItem activatedKeyDevice) {
        AppLogger.logDebug(TAG, "setActivatedKeyDevice()"); //$NON-NLS-1$

        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo == null) {
            keyDeviceInfo = new KeyDeviceInfo();
        }

        keyDeviceInfo.activatedKeyDevice = activatedKeyDevice;
        setKeyDeviceInfo(keyDeviceInfo);

        if (activatedKeyDevice != null) {
            appendPairedKeyDevice(activatedKeyDevice);
        }
    }

    public void clearActivatedKeyDevice() {
        AppLogger.logDebug(TAG, "clearActivatedKeyDevice()"); //$NON-NLS-1$

        setActivatedKeyDevice(null);
    }

    /**
     * Resets both the stored activated device and the in-memory selected proxy.
     */
    public void clearActivatedKeyProxy() {
        AppLogger.logDebug(TAG, "clearActivatedKeyProxy()"); //$NON-NLS-1$

        setActivatedKeyDevice(null);

        setSelectedPairKeyProxy(null);
    }

    /**
     * Replaces the whole array, null included; clearPairedKeyDeviceList uses this to drop the list
     * while keeping the other fields.
     */
    public void setPairedKeyDeviceList(KeyDeviceItem[] pairedKeyDeviceList) {
        AppLogger.logDebug(TAG, "setPairedKeyDeviceList()"); //$NON-NLS-1$

        KeyDeviceInfo keyDeviceInfo = getKeyDeviceInfo();
        if (keyDeviceInfo == null) {
            keyDeviceInfo = new KeyDeviceInfo();
        }

        keyDeviceInfo.pairedKeyDeviceList = pairedKeyDeviceList;
        setKeyDeviceInfo(keyDeviceInfo);
    }

    public void clearPairedKeyDeviceList() {
        AppLogger.logDebug(TAG, "clearPairedKeyDeviceList()"); //$NON-NLS-1$

        setPairedKeyDeviceList(null);
    }

    /**
     * Every write in this class reaches storage through this one call, and it always writes the
     * whole record. It passes mContext to SharedPrefManager, while reads use the no-argument
     * getInstance.
     */
    public void setKeyDeviceInfo(KeyDeviceInfo keyDeviceInfo) {
        AppLogger.logDebug(TAG, "setKeyDeviceInfo()"); //$NON-NLS-1$

        SharedPrefManager.getInstance(mContext).saveKeyDeviceInfo(keyDeviceInfo);
    }
}
