package com.ix.r2.ruby.keyclient.impl;

import android.bluetooth.BluetoothDevice;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

/**
 * The type Ble key device.
 */
public class BLEKeyDeviceImpl implements KeyClient.KeyDevice {

    private String mName;
    private Object mObject;

    /**
     * Instantiates a new Ble key device.
     *
     * @param name          the name
     * @param bluetoothDevice the bluetooth device
     */
    protected BLEKeyDeviceImpl(String name, Object bluetoothDevice) {
        mName = name;
        mObject = bluetoothDevice;
    }

    /**
     * provide the underlying device object
     *
     * @return the device object
     */
    @Override
    public Object getDeviceObject() {
        return mObject;
    }

    /**
     * return the name of the device
     *
     * @return the name
     */
    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getKey() {
        // Requires the device object to be a BluetoothDevice; any other type throws
        // ClassCastException.
        BluetoothDevice bluetoothDevice = (BluetoothDevice)mObject;
        return bluetoothDevice.getAddress();
    }

    @Override
    public boolean equals(Object object) {
        // Devices are equal when their names match, whatever their addresses, so devices sharing a
        // name collapse into one in a set or map. The argument must be a non-null
        // BLEKeyDeviceImpl.
        BLEKeyDeviceImpl other = (BLEKeyDeviceImpl) object;
        if (other.getName().equals(mName)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the name, as equals does, so the name must not be null.
        return mName.hashCode();
    }
}
