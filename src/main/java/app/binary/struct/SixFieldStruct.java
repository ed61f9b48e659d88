/*
 * Defines a packed little-endian struct, by way of LittleEndianStruct, with six public BitField
 * members that the constructor creates with arguments 6, 4, 5, 5, 6 and 6.
 */
package app.binary.struct;

import structio.Struct;

/**
 * The six BitField arguments total 6 + 4 + 5 + 5 + 6 + 6 = 32.
 */
public class SixFieldStruct extends LittleEndianStruct{
    public Struct.BitField first, second, third, fourth, fifth, sixth;
    public SixFieldStruct() {
        super();
        first = new Struct.BitField(6);
        second = new Struct.BitField(4);
        third = new Struct.BitField(5);
        fourth = new Struct.BitField(5);
        fifth = new Struct.BitField(6);
        sixth = new Struct.BitField(6);
    }
}
