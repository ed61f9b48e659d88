/*
 * Packed little-endian struct whose constructor creates a Struct.m_2 member and a Struct.k_2
 * member.
 */
package app.binary.struct;

import structio.Struct;

public class PairStruct extends LittleEndianStruct{
    public Struct.m_2 keys;
    public Struct.k_2 values;
    public PairStruct() {
        keys = new Struct.m_2();
        values = new Struct.k_2();
    }
}
