package app.binary.struct;

import d4.a_2;

/**
 * Both members are created together, so neither is null after construction.
 */
public class PairStruct extends LittleEndianStruct{
    public a_2.m_2 keys;
    public a_2.k_2 values;
    public PairStruct() {
        keys = new a_2.m_2();
        values = new a_2.k_2();
    }
}
