package app.binary.struct;

import structio.Struct;

/**
 * The six b_2 arguments total 6 + 4 + 5 + 5 + 6 + 6 = 32.
 */
public class SixFieldStruct extends LittleEndianStruct{
    public Struct.b_2 first, second, third, fourth, fifth, sixth;
    public SixFieldStruct() {
        super();
        first = new Struct.b_2(6);
        second = new Struct.b_2(4);
        third = new Struct.b_2(5);
        fourth = new Struct.b_2(5);
        fifth = new Struct.b_2(6);
        sixth = new Struct.b_2(6);
    }
}
