package app.binary.struct;

import d4.a_2;

/**
 * The five b_2 arguments total 8 + 9 + 10 + 1 + 4 = 32.
 */
public class FiveFieldStruct extends LittleEndianStruct{
    public a_2.b_2 first, second, third, fourth, fifth;
    public FiveFieldStruct() {
        super();
        first = new a_2.b_2(8);
        second = new a_2.b_2(9);
        third = new a_2.b_2(10);
        fourth = new a_2.b_2(1);
        fifth = new a_2.b_2(4);
    }
}
