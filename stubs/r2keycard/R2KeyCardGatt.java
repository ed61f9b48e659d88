// Stands in for the GATT server of the R2 key card (the BLE device side, which no test machine has):
// the Generic Access service with the device name (0x2A00) and the card's service 0xA000 with its
// characteristics A006 (status), A007 (command header), A008 (command data) and A009 (reply
// chunks), laid out as BLEKeyClientImpl and CmdProcessor use them. A write to A007 or A008 and a
// read of 2A00, A006 or A009 are handed to onWrite / onRead by whatever carries the GATT traffic
// (under Robolectric, a shadow of BluetoothGatt); the commands themselves run on R2KeyCard.
package r2keycard;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

public class R2KeyCardGatt {
    public static final UUID GENERIC_ACCESS = uuid("1800");
    public static final UUID DEVICE_NAME = uuid("2a00");
    public static final UUID CARD_SERVICE = uuid("a000");
    public static final UUID STATUS = uuid("a006");
    public static final UUID COMMAND = uuid("a007");
    public static final UUID COMMAND_DATA = uuid("a008");
    public static final UUID REPLY = uuid("a009");

    /** Bytes of reply carried in one A009 chunk after its index and length bytes. */
    private static final int CHUNK_DATA = 18;
    private static final byte[] READY = {0x00};
    private static final byte[] END_OF_REPLY = {(byte) 0xFC};

    private final R2KeyCard card;
    private final List<BluetoothGattService> services;
    private byte[] header;
    private ByteArrayOutputStream input = new ByteArrayOutputStream();
    private int inputLength;
    private final Deque<byte[]> replyChunks = new ArrayDeque<>();

    public R2KeyCardGatt(R2KeyCard card) {
        this.card = card;
        BluetoothGattService access = new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(characteristic(DEVICE_NAME, BluetoothGattCharacteristic.PROPERTY_READ));
        BluetoothGattService cardService = new BluetoothGattService(CARD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cardService.addCharacteristic(characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ));
        cardService.addCharacteristic(characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE));
        cardService.addCharacteristic(characteristic(COMMAND_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE));
        cardService.addCharacteristic(characteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_READ));
        services = Arrays.asList(access, cardService);
    }

    public R2KeyCard getCard() {
        return card;
    }

    /** The services the card offers to a service discovery. */
    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * A write from the phone. A007 takes a command header (CLA, INS, P1, P2, input length, expected
     * output length, input-follows flag); A008 takes the input data in chunks. The command runs
     * once all of its input is in.
     */
    public synchronized void onWrite(UUID uuid, byte[] value) {
        if (COMMAND.equals(uuid) && value != null && value.length >= 8) {
            header = value.clone();
            input = new ByteArrayOutputStream();
            inputLength = ((value[4] & 0xff) << 8) | (value[5] & 0xff);
            replyChunks.clear();
            if (inputLength == 0) {
                execute();
            }
        } else if (COMMAND_DATA.equals(uuid) && header != null && value != null) {
            input.write(value, 0, Math.min(value.length, inputLength - input.size()));
            if (input.size() >= inputLength) {
                execute();
            }
        }
    }

    /** A read from the phone: the device name, the status byte, or the next reply chunk. */
    public synchronized byte[] onRead(UUID uuid) {
        if (DEVICE_NAME.equals(uuid)) {
            return card.getName().getBytes(StandardCharsets.UTF_8);
        } else if (STATUS.equals(uuid)) {
            return READY;
        } else if (REPLY.equals(uuid)) {
            byte[] chunk = replyChunks.poll();
            return chunk == null ? END_OF_REPLY : chunk;
        }
        return null;
    }

    private void execute() {
        byte[] reply = card.process(header[0] & 0xff, header[1] & 0xff, header[2] & 0xff, header[3] & 0xff,
                input.toByteArray());
        header = null;
        int index = 1;
        for (int offset = 0; offset < reply.length; offset += CHUNK_DATA, index++) {
            int length = Math.min(CHUNK_DATA, reply.length - offset);
            byte[] chunk = new byte[2 + length];
            chunk[0] = (byte) index;
            chunk[1] = (byte) length;
            System.arraycopy(reply, offset, chunk, 2, length);
            replyChunks.add(chunk);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
