package app.binary.struct;

import structio.Struct;

/**
 * The five b_2 arguments total 8 + 9 + 10 + 1 + 4 = 32.
 */
public class FiveFieldStruct extends LittleEndianStruct{
    public Struct.b_2 first, second, third, fourth, fifth;
    public FiveFieldStruct() {
        super();
        first = new Struct.b_2(8);
        second = new Struct.b_2(9);
        third = new Struct.b_2(10);
        fourth = new Struct.b_2(1);
        fifth = new Struct.b_2(4);
    }
}
