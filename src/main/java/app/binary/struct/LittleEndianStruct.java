package app.binary.struct;

import d4.a_2;
import java.nio.ByteOrder;

/**
 * Every subclass inherits the little-endian byte order that p() returns.
 */
public abstract class LittleEndianStruct extends a_2 {
    // Fields of these structs are laid out in little-endian byte order.
    @Override
    public ByteOrder p() {
        return ByteOrder.LITTLE_ENDIAN;
    }
    @Override
    public boolean s() {
        return true;
    }
}
