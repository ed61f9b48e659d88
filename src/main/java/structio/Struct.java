package structio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A C-like struct over a ByteBuffer: each member field, created in declaration order, takes the
 * next bytes of the struct; readFrom binds the struct to a buffer position and the members read
 * their values from there in the struct's byte order.
 */
public abstract class Struct {
    private ByteBuffer byteBuffer;
    private int bufferOffset;
    private int size;
    private int bitEnd;

    /** The byte order of the members; big endian unless a subclass says otherwise. */
    public ByteOrder byteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    /** Packed structs put each member right after the previous one; others align it to its size. */
    public boolean isPacked() {
        return false;
    }

    public Struct readFrom(ByteBuffer buffer, int position) {
        this.byteBuffer = buffer;
        this.bufferOffset = position;
        return this;
    }

    public int size() {
        return size;
    }

    private abstract class Member {
        final int offset;

        Member(int bytes) {
            int start = isPacked() ? size : (size + bytes - 1) / bytes * bytes;
            offset = start;
            size = start + bytes;
        }

        ByteBuffer buffer() {
            return byteBuffer.order(byteOrder());
        }

        int position() {
            return bufferOffset + offset;
        }
    }

    /** A 32-bit unsigned field of flags. */
    public class FlagField extends Member {
        public FlagField() {
            super(4);
        }

        public long value() {
            return buffer().getInt(position()) & 0xffffffffL;
        }
    }

    /** A field of the given number of bits, packed right after the bit field before it. */
    public class BitField {
        public BitField(int bits) {
            int start = (bitEnd + 7) / 8 == size ? bitEnd : size * 8;
            bitEnd = start + bits;
            size = (bitEnd + 7) / 8;
        }
    }

    // Member types that app.binary.struct creates and nothing reads, so no caller tells their width.
    public class h_2 extends FlagField {}
    public class j_2 extends FlagField {}
    public class k_2 extends FlagField {}
    public class m_2 extends FlagField {}

    /** A one-byte field. */
    public class StringField extends Member {
        public StringField() {
            super(1);
        }

        public byte byteValue() {
            return buffer().get(position());
        }
    }
}
