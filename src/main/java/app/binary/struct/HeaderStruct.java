/*
 * Packed little-endian struct whose constructor creates one Struct.h_2 member and one Struct.j_2
 * member.
 */
package app.binary.struct;

import structio.Struct;

public class HeaderStruct extends LittleEndianStruct{
    public Struct.h_2 header;
    public Struct.j_2 footer;
    public HeaderStruct() {
        super();
        header = new Struct.h_2();
        footer = new Struct.j_2();
    }

}
