// Robolectric wiring of the R2 key card stand-in (stubs/r2keycard): it puts a card at a Bluetooth
// address, so that the app's own BluetoothDevice.connectGatt reaches it, and carries the app's
// characteristic writes and reads to the card's GATT face; a card also answers the app's BLE scan.
// Register it with @Config(shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class}).
package r2keycard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(BluetoothGatt.class)
public class ShadowR2KeyCardGatt extends ShadowBluetoothGatt {
    private static final Map<BluetoothGatt, R2KeyCardGatt> CARDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<BluetoothDevice> ADVERTISING = Collections.synchronizedSet(new LinkedHashSet<>());

    /** The attached cards advertise: a BLE scan that starts sees each of them on the main looper. */
    @Implements(BluetoothAdapter.class)
    public static class Advertising extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(callback);
            for (BluetoothDevice device : new ArrayList<>(ADVERTISING)) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getLeScanCallbacks().contains(callback)) {
                        callback.onLeScan(device, -50, new byte[0]);
                    }
                });
            }
            return started;
        }
    }

    @RealObject
    private BluetoothGatt realGatt;

    /**
     * Turns Bluetooth on and puts the card, bonded, at the address: a GATT connection to it comes
     * up on the main looper and offers the card's services.
     */
    public static BluetoothDevice attach(Context context, String address, R2KeyCard card) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(card.getName());
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        ADVERTISING.remove(device); // a device equals any other at its address
        ADVERTISING.add(device);
        R2KeyCardGatt cardGatt = new R2KeyCardGatt(card);
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            CARDS.put(gatt, cardGatt);
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            for (BluetoothGattService service : cardGatt.getServices()) {
                shadowGatt.addDiscoverableService(service);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // BluetoothManager.getConnectionState, which the key client pings, reads this list.
                shadowOf(context.getSystemService(BluetoothManager.class))
                        .addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
                shadowGatt.notifyConnection(address);
            });
        });
        return device;
    }

    /**
     * A device answers a service discovery later, as a callback after the call has returned (the app arms its
     * discovery timeout right after the call); Robolectric's shadow would answer within the call.
     */
    @Implementation
    @Override
    protected boolean discoverServices() {
        if (CARDS.get(realGatt) == null) {
            return super.discoverServices();
        }
        new Handler(Looper.getMainLooper()).post(() -> super.discoverServices());
        return true;
    }

    /** The card at the address leaves the phone's reach: its GATT links drop and it no longer advertises. */
    public static void outOfReach(String address) {
        ADVERTISING.removeIf(device -> device.getAddress().equals(address));
        List<BluetoothGatt> links;
        synchronized (CARDS) {
            links = new ArrayList<>(CARDS.keySet());
        }
        for (BluetoothGatt gatt : links) {
            if (gatt.getDevice().getAddress().equals(address)) {
                ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
                shadowGatt.notifyDisconnection(address);
            }
        }
    }

    /** The card's services in its own order (Generic Access first), as a device lists them. */
    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        R2KeyCardGatt card = CARDS.get(realGatt);
        return card != null && !super.getServices().isEmpty() ? card.getServices() : super.getServices();
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        R2KeyCardGatt card = CARDS.get(realGatt);
        if (card != null) {
            card.onWrite(characteristic.getUuid(), characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        R2KeyCardGatt card = CARDS.get(realGatt);
        if (card != null) {
            byte[] value = card.onRead(characteristic.getUuid());
            if (value != null) {
                characteristic.setValue(value);
            }
        }
        return super.readCharacteristic(characteristic);
    }
}
