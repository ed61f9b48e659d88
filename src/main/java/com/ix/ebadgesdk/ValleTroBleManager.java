package com.ix.ebadgesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import blecallback.NotificationCallback;

import com.ix.ebadgesdk.struct.NotifyData;

import badgeprotocol.BleCallbacks;
import badgeprotocol.CommandEncoder;
import badgeprotocol.HexFormatter;

import badgemodel.ImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.c_2;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.r_2;

public class ValleTroBleManager extends c_2 {
    /**
     * Custom badge service; only its control characteristic is required for a connection to be
     * supported.
     */
    static final UUID VALLETRO_SERVICE_UUID = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_CHARACTERISTIC_UUID = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Bluetooth SIG Battery Service and Battery Level characteristic; optional.
     */
    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Device Information Service and Firmware Revision String; optional.
     */
    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /* package */ BluetoothGattCharacteristic writeCharacteristic;
    /* package */ BluetoothGattCharacteristic notifyCharacteristic;
    /* package */ BluetoothGattCharacteristic batteryLevelCharacteristic;
    /* package */ BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    /* package */ boolean requiredServiceSupported;


    /**
     * One callback per manager, so discovered characteristics are stored on this instance's
     * fields.
     */
    private final c_2.f_2 gattCallback = new GattCallback(this);

    public ValleTroBleManager(Context context) {
        super(context);
    }

    public void writeIntValue(int value) {
        // Silently does nothing before discovery succeeds or after GattCallback.P() clears the
        // characteristic.
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeInt(value);
        c1(notifyCharacteristic)
                .A(d1(writeCharacteristic, encodedData)
                        .w()
                ).c();
    }

    public void sendRequest(ImageBuffer imageBuffer) {
        // Same null guard as the other writes.
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeImageBuffer(imageBuffer);

        r_2 imageRequest = d1(writeCharacteristic, encodedData).w();
        i0().q(imageRequest)
                .c();
    }

    public void writeSchedule(int id, int displayMode, Date date, int startBlock,
         List buffers) {
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeSchedule(id, displayMode, date,
                startBlock, buffers);
        d1(writeCharacteristic, encodedData)
                .w()
                .c();
    }

    public void writeIntArray(int[] values) {
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeIntArray(values);
        d1(writeCharacteristic, encodedData)
                .w()
                .c();
    }

    @Override
    public void Q0(int priority, String message) {
        // Calls the superclass first, then forwards the same priority and message to
        // BleCallbacks.log.
        super.Q0(priority, message);
        ((BleCallbacks)g).log(priority, message);
    }

    /**
     * Always returns the single callback built with this manager.
     */
    @Override
    protected c_2.f_2 r0() {
        return gattCallback;
    }


    /**
     * Attached to notifyCharacteristic by GattCallback.z(); turns each notification into a
     * NotifyData.
     */
    NotificationCallback notificationCallback = new NotificationCallback() {
        @Override
        public void onDataReceived(BluetoothDevice bluetoothDevice, Data data) {
            Log.d("ValleTroBleManager", "onDataReceived: " + HexFormatter.format(data.a()));
            byte[] raw_data = data.a();
            NotifyData notifyData = new NotifyData();
            ByteBuffer buffer = ByteBuffer.wrap(raw_data);
            // Set before readFrom so multi-byte fields decode little-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            notifyData.readFrom(buffer, 0);

            // Everything from byte 6 onward becomes the payload; a six-byte notification gives an
            // empty array.
            notifyData.payload = Arrays.copyOfRange(raw_data, 6, raw_data.length);
            ((BleCallbacks)g).onNotificationDataReceive(bluetoothDevice, notifyData, data);
        }
    };
}
