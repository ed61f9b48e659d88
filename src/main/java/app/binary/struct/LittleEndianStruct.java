package app.binary.struct;

import structio.Struct;
import java.nio.ByteOrder;

/**
 * Every subclass inherits the little-endian byte order that p() returns.
 */
public abstract class LittleEndianStruct extends Struct {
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
