/*
 * Defines a packed little-endian struct whose four public BitField members the constructor creates
 * with arguments 8, 1, 8 and 7.
 */
package app.binary.struct;

import structio.Struct;

/**
 * The four BitField arguments total 8 + 1 + 8 + 7 = 24.
 */
public class FourFieldStruct extends LittleEndianStruct{
    public Struct.BitField first, second, third, fourth;
    public FourFieldStruct() {
        super();
        first = new Struct.BitField(8);
        second = new Struct.BitField(1);
        third = new Struct.BitField(8);
        fourth = new Struct.BitField(7);
    }
}
