package sdkutil;

import com.ix.r2.ruby.keyclient.util.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/** Hex text of bytes, and of a Java-serialized object (the form the key SDK stores its records in). */
public final class HexUtil {

    private HexUtil() {
    }

    public static String toHexString(byte[] bytes) {
        return DataUtil.bytesToHexString(bytes);
    }

    /** Serializes the object and returns the hex of its bytes; null when it can't be serialized. */
    public static String toHexString(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            return null;
        }
        return toHexString(bytes.toByteArray());
    }

    public static byte[] hexToBytes(String hex) {
        return DataUtil.hexStringToBytes(hex);
    }

    public static byte[] fromHexString(String hex) {
        return hexToBytes(hex);
    }
}
