package app.binary.struct;

import structio.Struct;

/**
 * The four b_2 arguments total 8 + 1 + 8 + 7 = 24.
 */
public class FourFieldStruct extends LittleEndianStruct{
    public Struct.b_2 first, second, third, fourth;
    public FourFieldStruct() {
        super();
        first = new Struct.b_2(8);
        second = new Struct.b_2(1);
        third = new Struct.b_2(8);
        fourth = new Struct.b_2(7);
    }
}
