package callback;

import ble.BleConnectionManager;

/** Empty implementation of the BLE connection callbacks. */
public class DefaultBleCallback implements BleConnectionManager.Callbacks {
}
