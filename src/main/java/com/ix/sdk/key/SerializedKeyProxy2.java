/*
 * Holds the record of a bound key: its type, account name, BLE address, bind data, and optional
 * alias and extra text. Instances come only from the builder. toHexString turns the whole object
 * into a hex string through Java serialization, which is the only way alias and bind data leave
 * it.
 */
package com.ix.sdk.key;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import keyproxy.KeyProxy;
import sdkutil.HexUtil;
import util.Logger2;

public class SerializedKeyProxy2 implements KeyProxy.KeyDataBlob {
    public String getBleAddress() {
        return bleAddress;
    }

    public String getAccountName() {
        return accountName;
    }

    public KeyProxy.KeyProxyType getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toHexString() {
        // Any exception while writing the object is logged and makes the method return null
        // instead of a partial string.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(this);
        } catch (Exception ex) {
            Logger2.error("SerializedKeyProxy", "SerializedKeyProxy toHexString exception: " + ex.toString());
            return null;
        }

        return HexUtil.toHexString(bo.toByteArray());
    }

    /**
     * Every setter is optional and returns the builder for chaining, and unset fields stay null.
     * Each build call makes a new object from the current values, so one builder can produce
     * several equal records.
     */
    public static class SerializedKeyProxyBuilder {
        public SerializedKeyProxy2 build() {
            return new SerializedKeyProxy2(this);
        }

        public SerializedKeyProxyBuilder setBleAddress(String bleAddress) {
            this.bleAddress = bleAddress;
            return this;
        }

        public SerializedKeyProxyBuilder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public SerializedKeyProxyBuilder setBindData(String bindData) {
            this.bindData = bindData;
            return this;
        }

        public SerializedKeyProxyBuilder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public SerializedKeyProxyBuilder setType(KeyProxy.KeyProxyType type) {
            this.type = type;
            return this;
        }

        public SerializedKeyProxyBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        private KeyProxy.KeyProxyType type;
        private String alias;
        private String extra;
        private String accountName;
        private String bleAddress;
        private String bindData;
    }

    /**
     * Copies each builder field, so setters called on the builder after build do not change this
     * object.
     */
    private SerializedKeyProxy2(SerializedKeyProxyBuilder builder) {
        this.type = builder.type;
        this.alias = builder.alias;
        this.extra = builder.extra;
        this.accountName = builder.accountName;
        this.bleAddress = builder.bleAddress;
        this.bindData = builder.bindData;
    }

    private KeyProxy.KeyProxyType type;
    private String alias;
    private String extra;
    private String accountName;
    private String bleAddress;
    private String bindData;
}
