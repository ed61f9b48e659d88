package app.binary.struct;

import structio.Struct;

/**
 * The seven BitField arguments total 48, and data stays null until something assigns it.
 */
public class SevenFieldStruct extends LittleEndianStruct{

    public Struct.BitField first, second, third, fourth, fifth, sixth, seventh;
    public byte[] data;

    public SevenFieldStruct() {
        first = new Struct.BitField(8);
        second = new Struct.BitField(2);
        third = new Struct.BitField(1);
        fourth = new Struct.BitField(16);
        fifth = new Struct.BitField(9);
        sixth = new Struct.BitField(10);
        seventh = new Struct.BitField(2);
    }
}
