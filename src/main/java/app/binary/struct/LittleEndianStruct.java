package app.binary.struct;

import structio.Struct;
import java.nio.ByteOrder;

/**
 * Every subclass inherits the little-endian byte order that byteOrder() returns.
 */
public abstract class LittleEndianStruct extends Struct {
    // Fields of these structs are laid out in little-endian byte order.
    @Override
    public ByteOrder byteOrder() {
        return ByteOrder.LITTLE_ENDIAN;
    }
    @Override
    public boolean isPacked() {
        return true;
    }
}
