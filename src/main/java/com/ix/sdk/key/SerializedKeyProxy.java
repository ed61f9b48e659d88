/*
 * Bind-info value built with its nested Builder, whose setters each store one field and return the
 * builder so calls can be chained. build copies every field into a new instance. Name, id,
 * timestamp, key string and URL can be read back through getters.
 */
package com.ix.sdk.key;

import keyproxy.KeyProxy;

public class SerializedKeyProxy implements KeyProxy.BindInfo {

    private String name;
    private String id;
    private long timestamp;
    private String keyString;
    private String url;
    private String secret;
    private byte[] keyBytes;

    /**
     * Copies the builder's current values. The keyBytes array is assigned by reference, so later
     * changes to the caller's array show through here.
     */
    public SerializedKeyProxy(Builder builder) {
        name = builder.name;
        id = builder.id;
        timestamp = builder.timestamp;
        keyString = builder.keyString;
        url = builder.url;
        secret = builder.secret;
        keyBytes = builder.keyBytes;
    }

    public static class Builder {
        private String name;
        private String id;
        private long timestamp;
        private String keyString;
        private String url;
        private String secret;
        private byte[] keyBytes;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setKeyBytes(byte[] keyBytes) {
            this.keyBytes = keyBytes;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setKeyString(String keyString) {
            this.keyString = keyString;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * No defaults are applied and nothing is checked, so unset strings stay null and an unset
         * timestamp stays 0.
         */
        public SerializedKeyProxy build() {
            return new SerializedKeyProxy(this);
        }
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getKeyString() {
        return keyString;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
