/*
 * Holds one key operation: an op name, a key name, a user public key and a tuple string. The first
 * constructor takes the values directly. Two other constructors copy name, userKey and tupleString
 * from a KeyDeviceItem or a UserKeyItem. The no-arg constructor leaves all four fields null.
 */
package bramevio.trueme.cloud.ruby.model;

import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.UserKeyItem;

public class AuthOP {
    /**
     * The op strings "add" and "del"; the constructors store whatever op they are given without
     * comparing it with these.
     */
    public static String OP_ADD = "add";
    public static String OP_DEL = "del";

    String op;
    String keyName;
    String userPublicKey;
    String tupleString;

    public AuthOP(String op, String keyName, String userPublicKey, String tupleString) {
        this.op = op;
        this.keyName = keyName;
        this.userPublicKey = userPublicKey;
        this.tupleString = tupleString;
    }

    /**
     * deviceItem must be non-null, since reading its first field throws NullPointerException
     * otherwise; the same holds for keyItem below.
     */
    public AuthOP(String op, KeyDeviceItem deviceItem) {
        this.op = op;
        this.keyName = deviceItem.name;
        this.userPublicKey = deviceItem.userKey;
        this.tupleString = deviceItem.tupleString;
    }

    public AuthOP(String op, UserKeyItem keyItem) {
        this.op = op;
        this.keyName = keyItem.name;
        this.userPublicKey = keyItem.userKey;
        this.tupleString = keyItem.tupleString;
    }

    public AuthOP() {
    }
}
