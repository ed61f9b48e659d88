package app.binary.struct;

import d4.a_2;

/**
 * The six b_2 arguments total 6 + 4 + 5 + 5 + 6 + 6 = 32.
 */
public class SixFieldStruct extends LittleEndianStruct{
    public a_2.b_2 first, second, third, fourth, fifth, sixth;
    public SixFieldStruct() {
        super();
        first = new a_2.b_2(6);
        second = new a_2.b_2(4);
        third = new a_2.b_2(5);
        fourth = new a_2.b_2(5);
        fifth = new a_2.b_2(6);
        sixth = new a_2.b_2(6);
    }
}
