package com.ix.ebadgesdk.struct;

import app.binary.struct.LittleEndianStruct;

import structio.Struct;

/**
 * Decoded notification; ValleTroBleManager fills payload with the bytes after the first six.
 */
public class NotifyData extends LittleEndianStruct {
    public Struct.FlagField header = new Struct.FlagField();

    public Struct.StringField primaryBlock = new Struct.StringField();

    public Struct.StringField secondaryBlock = new Struct.StringField();

    /**
     * this field is to be assigned manually.
     */
    public byte[] payload;

}
