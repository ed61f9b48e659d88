package app.binary.struct;

import d4.a_2;

/**
 * The four b_2 arguments total 8 + 1 + 8 + 7 = 24.
 */
public class FourFieldStruct extends LittleEndianStruct{
    public a_2.b_2 first, second, third, fourth;
    public FourFieldStruct() {
        super();
        first = new a_2.b_2(8);
        second = new a_2.b_2(1);
        third = new a_2.b_2(8);
        fourth = new a_2.b_2(7);
    }
}
