package app.binary.struct;

import structio.Struct;

/**
 * The seven b_2 arguments total 48, and data stays null until something assigns it.
 */
public class SevenFieldStruct extends LittleEndianStruct{

    public Struct.b_2 first, second, third, fourth, fifth, sixth, seventh;
    public byte[] data;

    public SevenFieldStruct() {
        first = new Struct.b_2(8);
        second = new Struct.b_2(2);
        third = new Struct.b_2(1);
        fourth = new Struct.b_2(16);
        fifth = new Struct.b_2(9);
        sixth = new Struct.b_2(10);
        seventh = new Struct.b_2(2);
    }
}
