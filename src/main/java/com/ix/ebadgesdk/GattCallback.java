/*
 * Discovery and setup hooks for ValleTroBleManager. After service discovery it looks up the
 * badge's control, notify, battery and firmware characteristics and stores them straight into the
 * manager's package fields, where the write methods read them. Only a writable control
 * characteristic decides whether the device is accepted; the others may stay null. Once accepted,
 * initialize() queues MTU and notification setup, and invalidation clears the write characteristic
 * so the writes stop.
 */
package com.ix.ebadgesdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;


class GattCallback extends ValleTroBleManager.BadgeGattCallback {
    /**
     * The manager whose fields this callback fills; its protected request builders are also
     * reached through it.
     */
    final ValleTroBleManager owner;
    GattCallback(ValleTroBleManager valleTroBleManager)
    {
        // BadgeGattCallback is an inner class of ValleTroBleManager, so its constructor needs this enclosing manager instance.
        valleTroBleManager.super();
        owner=valleTroBleManager;
    }
    @Override
    public boolean isRequiredServiceSupported(BluetoothGatt bluetoothGatt) {
        BluetoothGattService valleTroService = bluetoothGatt.getService(ValleTroBleManager.VALLETRO_SERVICE_UUID);
        if (valleTroService != null) {
            owner.writeCharacteristic = valleTroService.getCharacteristic(ValleTroBleManager.CONTROL_CHARACTERISTIC_UUID);
            owner.notifyCharacteristic = valleTroService.getCharacteristic(ValleTroBleManager.NOTIFY_CHARACTERISTIC_UUID);
        }

        BluetoothGattService batteryService = bluetoothGatt.getService(ValleTroBleManager.BATTERY_SERVICE_UUID);
        if (batteryService != null) {
            owner.batteryLevelCharacteristic = batteryService.getCharacteristic(ValleTroBleManager.BATTERY_LEVEL_UUID);
        }

        BluetoothGattService deviceInfoService = bluetoothGatt.getService(ValleTroBleManager.DEVICE_INFO_SERVICE_UUID);
        if (deviceInfoService != null) {
            owner.firmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(ValleTroBleManager.FIRMWARE_REVISION_UUID);
        }

        // Requires the PROPERTY_WRITE bit, so a characteristic that allows only
        // write-without-response makes discovery fail.
        boolean writeSupport = (owner.writeCharacteristic != null && (owner.writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0);
        owner.requiredServiceSupported = owner.writeCharacteristic != null && writeSupport;
        return owner.requiredServiceSupported;
    }

    @Override
    protected void onServicesInvalidated() {
        owner.writeCharacteristic = null;
    }

    @Override
    protected void initialize() {
        // Queued first so later split() writes can use larger chunks if the device accepts the
        // bigger MTU.
        owner.requestMtu(512).enqueue();
        // The callback is attached before notifications are enabled so the very first notification
        // already reaches notificationCallback.
        owner.setNotificationCallback(owner.notifyCharacteristic).with(owner.notificationCallback);
        owner.enableNotifications(owner.notifyCharacteristic).enqueue();
    }
};
