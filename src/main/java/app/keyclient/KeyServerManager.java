/*
 * Picks key server proxies and runs a sign request against a paired hardware key.
 * getActiveKeyServerProxy chooses the key-client or key-server proxy from a stored preference.
 * launchAndSignEntry puts the signed-up contact's SIP account and the plain data to sign into a
 * Bundle. It then narrows the paired card-type devices to those verified and not named
 * "key_server". With exactly one such device it attaches and signs at once. With several it starts
 * discovery and signs with the first discovered device whose name matches a verified paired
 * device. The callback hears onNoPairedKey when no device qualifies and onDiscoverFinished when
 * discovery ends.
 */
package app.keyclient;

import android.content.Context;
import android.os.Bundle;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.KeyDeviceItem;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;

import util.AppLogger;

public abstract class KeyServerManager {

    /**
     * A null or "key" preference gives getKeyServerProxy(true), and any other stored value gives
     * false. So with nothing saved, the key-client proxy is the default.
     */
    public static KeyServerProxy getActiveKeyServerProxy(Context context) {
        KeyServerProxy keyServerProxy;

        String keyServerType = SharedPrefManager.getInstance(context).loadKeyServerType();

        if (keyServerType == null || keyServerType.equals("key")) {
            AppLogger.logDebug("KeyServerManager", "getActiveKeyServerProxy keyclient");
            keyServerProxy = KeyServerProxyHelper.getKeyServerProxy(true);
        } else {
            AppLogger.logDebug("KeyServerManager", "getActiveKeyServerProxy key server");
            keyServerProxy = KeyServerProxyHelper.getKeyServerProxy(false);
        }
        return keyServerProxy;
    }

    public static void launchAndSignEntry(String signPlainData, final KeyServerProxyHelper.KeyServerKeyDiscoverAndLaunchCallback cb) {
        AppLogger.logDebug("KeyServerManager", "launchAndSignEntry()");

        final ContactShortcut contactShortcutItem = SharedPrefManager.getInstance(ApplicationContextHelper.getInstance().getContext()).loadSignUpContact();
        // Without a saved sign-up contact the account is null, and that null is still put into the
        // bundle and passed to the attach.
        String sipAccount = (contactShortcutItem != null)?contactShortcutItem.getSipAccount():null;

        // The spare key client and spare proxy are used whatever getActiveKeyServerProxy would
        // choose.
        KeyClient keyClient = KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT);
        final KeyServerProxy keyServerProxy = KeyServerProxyHelper.getSpareKeyKeyServerProxy();

        final Bundle inBundle = new Bundle();
        inBundle.putString("INPUT_EMAIL_ACCOUNT", sipAccount);
        inBundle.putString("INPUT_SIGN_PLAIN_DATA", signPlainData);

        KeyDeviceItem[] pairedKeyDeviceList = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(true, true);
        // No paired devices at all ends the flow through onNoPairedKey, and only when the callback
        // is not null.
        if (pairedKeyDeviceList.length == 0) {
            AppLogger.logError("KeyServerManager", "launchAndSignEntry: paired key devices null");
            if (cb != null)
                cb.onNoPairedKey();
            return;
        }

        KeyDeviceItem targetKeyDevice = null;
        boolean foundVerifiedKeyDevice = false;
        int numberVerifiedKeyDevice = 0;

        // Counts the usable devices and keeps the last one seen, which is used only when the count
        // is 1. For example, paired [A verified, "key_server" verified, B unverified] gives count
        // 1 and target A, so A is attached directly.
        for(KeyDeviceItem item : pairedKeyDeviceList){
            if(item.bR2KeyVerified && !"key_server".equals(item.getName())) {
                foundVerifiedKeyDevice = true;
                targetKeyDevice = item;
                numberVerifiedKeyDevice++;
            }
        }

        if (!foundVerifiedKeyDevice) {
            AppLogger.logError("KeyServerManager", "launchAndSignEntry, no valid key device found");
            if (cb != null)
                cb.onNoPairedKey();
            return;
        }

        // With a single usable device no discovery runs, and its BLE address and tuple string go
        // straight into the bundle.
        if (numberVerifiedKeyDevice == 1) {
            if (targetKeyDevice != null) {
                inBundle.putString("ATTACH_INPUT_BLE_ADDRESS", targetKeyDevice.address);
                inBundle.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", targetKeyDevice.tupleString);

                KeyServerProxyHelper.performAttachAndSign(ApplicationContextHelper.getInstance().getContext(), keyServerProxy,sipAccount, inBundle, cb);
            } else {
                AppLogger.logError("KeyServerManager", "launchAndSignEntry, no valid key device assigned");
                if (cb != null)
                    cb.onNoPairedKey();
            }
        } else {
            //we have multiple verified key devices - lets find the one we like
            keyClient.startDiscovery(new KeyClient.DiscoveryCallback() {
                @Override
                public void onDiscovered(KeyClient.KeyDevice keyDevice) {
                    AppLogger.logDebug("KeyServerManager", "performAttachAndSign [onDiscovered]");
                    KeyDeviceItem foundVerifiedKeyDevice = null;

                    // Matches by name among verified paired devices, and the first match wins.
                    // Unlike the count above, this loop does not skip a device named "key_server".
                    for (KeyDeviceItem keyDeviceItem: pairedKeyDeviceList) {
                        if (keyDeviceItem.bR2KeyVerified && keyDeviceItem.getName().equals(keyDevice.getName())) {
                            //we have a winner
                            foundVerifiedKeyDevice = keyDeviceItem;
                            break;
                        }
                    }

                    // Discovered devices with no match are ignored, so if nothing matches, only
                    // onDiscoverFinished reaches the callback.
                    if (foundVerifiedKeyDevice != null) {
                        AppLogger.logDebug("KeyServerManager", "performAttachAndSign [onDiscovered] matched");

                        // Discovery is stopped once a match is found, before the shared inBundle
                        // is filled in and the attach starts.
                        keyClient.stopDiscovery();

                        inBundle.putString("ATTACH_INPUT_BLE_ADDRESS", foundVerifiedKeyDevice.address);
                        inBundle.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", foundVerifiedKeyDevice.tupleString);

                        KeyServerProxyHelper.performAttachAndSign(ApplicationContextHelper.getInstance().getContext(), keyServerProxy, sipAccount, inBundle, cb);
                    }
                }

                @Override
                public void onDiscoverFinished() {
                    AppLogger.logDebug("KeyServerManager", "performAttachAndSign [onDiscoverFinished]");
                    // This is forwarded whether or not a match was found during discovery.
                    if (cb!= null)
                        cb.onDiscoverFinished();
                }

                @Override
                public void onDiscoverStart() {
                    AppLogger.logDebug("KeyServerManager", "performAttachAndSign [onDiscoverStart]");
                }
            });
        }
    }
}
