/*
 * Defines a packed little-endian struct, by way of LittleEndianStruct, whose five public BitField
 * members the constructor creates with arguments 8, 9, 10, 1 and 4.
 */
package app.binary.struct;

import structio.Struct;

/**
 * The five BitField arguments total 8 + 9 + 10 + 1 + 4 = 32.
 */
public class FiveFieldStruct extends LittleEndianStruct{
    public Struct.BitField first, second, third, fourth, fifth;
    public FiveFieldStruct() {
        super();
        first = new Struct.BitField(8);
        second = new Struct.BitField(9);
        third = new Struct.BitField(10);
        fourth = new Struct.BitField(1);
        fifth = new Struct.BitField(4);
    }
}
