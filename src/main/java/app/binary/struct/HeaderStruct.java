package app.binary.struct;

import d4.a_2;

/**
 * Both members are created in the constructor, so neither is null afterwards.
 */
public class HeaderStruct extends LittleEndianStruct{
    public a_2.h_2 header;
    public a_2.j_2 footer;
    public HeaderStruct() {
        super();
        header = new a_2.h_2();
        footer = new a_2.j_2();
    }

}
