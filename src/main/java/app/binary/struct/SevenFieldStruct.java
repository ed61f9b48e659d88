package app.binary.struct;

import d4.a_2;

/**
 * The seven b_2 arguments total 48, and data stays null until something assigns it.
 */
public class SevenFieldStruct extends LittleEndianStruct{

    public a_2.b_2 first, second, third, fourth, fifth, sixth, seventh;
    public byte[] data;

    public SevenFieldStruct() {
        first = new a_2.b_2(8);
        second = new a_2.b_2(2);
        third = new a_2.b_2(1);
        fourth = new a_2.b_2(16);
        fifth = new a_2.b_2(9);
        sixth = new a_2.b_2(10);
        seventh = new a_2.b_2(2);
    }
}
