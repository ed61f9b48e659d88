package com.ix.sdk.key;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** The key proxy's protocol buffer messages (lite runtime). */
public final class KeyProxyProtocolBuffers {
    private KeyProxyProtocolBuffers() {
    }

    public static final class KeyProxyProtectedAppData extends
            GeneratedMessageLite<KeyProxyProtectedAppData, KeyProxyProtectedAppData.ProtectedAppDataBuilder>
            implements MessageLiteOrBuilder {
        private static final KeyProxyProtectedAppData DEFAULT_INSTANCE = new KeyProxyProtectedAppData();
        static {
            GeneratedMessageLite.registerDefaultInstance(KeyProxyProtectedAppData.class, DEFAULT_INSTANCE);
        }

        private KeyProxyProtectedAppData() {
            this.applicationUserKey_ = "";
            this.protectedData_ = "";
        }

        private void clearApplicationUserKey() {
            this.applicationUserKey_ = getDefaultInstance().getApplicationUserKey();
        }

        private void clearProtectedData() {
            this.protectedData_ = getDefaultInstance().getProtectedData();
        }

        public static KeyProxyProtectedAppData getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static ProtectedAppDataBuilder newBuilder() {
            return ((ProtectedAppDataBuilder) DEFAULT_INSTANCE.createBuilder());
        }

        public static ProtectedAppDataBuilder newBuilder(KeyProxyProtectedAppData prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static KeyProxyProtectedAppData parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static KeyProxyProtectedAppData parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static Parser<KeyProxyProtectedAppData> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setApplicationUserKey(String value) {
            value.getClass();
            this.applicationUserKey_ = value;
        }

        private void setApplicationUserKeyBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.applicationUserKey_ = byteString.toStringUtf8();
        }

        private void setProtectedData(String value) {
            value.getClass();
            this.protectedData_ = value;
        }

        private void setProtectedDataBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.protectedData_ = byteString.toStringUtf8();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyProxyProtectedAppData();
                case NEW_BUILDER:
                    return new ProtectedAppDataBuilder();
                case BUILD_MESSAGE_INFO:
                    Object[] fieldNames = {"applicationUserKey_", "protectedData_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", fieldNames);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<KeyProxyProtectedAppData> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyProxyProtectedAppData.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public String getApplicationUserKey() {
            return this.applicationUserKey_;
        }

        public ByteString getApplicationUserKeyBytes() {
            return ByteString.copyFromUtf8(this.applicationUserKey_);
        }

        public String getProtectedData() {
            return this.protectedData_;
        }

        public ByteString getProtectedDataBytes() {
            return ByteString.copyFromUtf8(this.protectedData_);
        }

        public static KeyProxyProtectedAppData parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static KeyProxyProtectedAppData parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static KeyProxyProtectedAppData parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static KeyProxyProtectedAppData parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static KeyProxyProtectedAppData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyProxyProtectedAppData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
        }

        public static KeyProxyProtectedAppData parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static KeyProxyProtectedAppData parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static KeyProxyProtectedAppData parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static KeyProxyProtectedAppData parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static final int APPLICATIONUSERKEY_FIELD_NUMBER = 1;
        private static volatile Parser<KeyProxyProtectedAppData> PARSER;
        public static final int PROTECTEDDATA_FIELD_NUMBER = 2;
        private String applicationUserKey_;
        private String protectedData_;

        public static final class ProtectedAppDataBuilder extends GeneratedMessageLite.Builder<KeyProxyProtectedAppData, ProtectedAppDataBuilder> implements MessageLiteOrBuilder {
            private ProtectedAppDataBuilder() {
                super(KeyProxyProtectedAppData.DEFAULT_INSTANCE);
            }

            public ProtectedAppDataBuilder setApplicationUserKey(String value) {
                copyOnWrite();
                this.instance.setApplicationUserKey(value);
                return this;
            }

            public ProtectedAppDataBuilder setProtectedData(String value) {
                copyOnWrite();
                this.instance.setProtectedData(value);
                return this;
            }
        }
    }

    public static final class KeyCipherMetadata extends
            GeneratedMessageLite<KeyCipherMetadata, KeyCipherMetadata.KeyCipherMetadataBuilder>
            implements MessageLiteOrBuilder {
        private static final KeyCipherMetadata DEFAULT_INSTANCE = new KeyCipherMetadata();
        static {
            GeneratedMessageLite.registerDefaultInstance(KeyCipherMetadata.class, DEFAULT_INSTANCE);
        }

        private KeyCipherMetadata() {
            this.receiverPublicKey_ = "";
            this.ephemeralPublicKey_ = "";
            ByteString byteString = ByteString.EMPTY;
            this.encryptedContentKey_ = byteString;
            this.encryptIV_ = byteString;
        }

        private void clearEncryptIV() {
            this.encryptIV_ = getDefaultInstance().getEncryptIV();
        }

        private void clearEncryptedContentKey() {
            this.encryptedContentKey_ = getDefaultInstance().getEncryptedContentKey();
        }

        private void clearEphemeralPublicKey() {
            this.ephemeralPublicKey_ = getDefaultInstance().getEphemeralPublicKey();
        }

        private void clearReceiverPublicKey() {
            this.receiverPublicKey_ = getDefaultInstance().getReceiverPublicKey();
        }

        public static KeyCipherMetadata getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static KeyCipherMetadataBuilder newBuilder() {
            return ((KeyCipherMetadataBuilder) DEFAULT_INSTANCE.createBuilder());
        }

        public static KeyCipherMetadataBuilder newBuilder(KeyCipherMetadata prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static KeyCipherMetadata parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static KeyCipherMetadata parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static Parser<KeyCipherMetadata> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setEncryptIV(ByteString byteString) {
            byteString.getClass();
            this.encryptIV_ = byteString;
        }

        private void setEncryptedContentKey(ByteString byteString) {
            byteString.getClass();
            this.encryptedContentKey_ = byteString;
        }

        private void setEphemeralPublicKey(String value) {
            value.getClass();
            this.ephemeralPublicKey_ = value;
        }

        private void setEphemeralPublicKeyBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.ephemeralPublicKey_ = byteString.toStringUtf8();
        }

        private void setReceiverPublicKey(String value) {
            value.getClass();
            this.receiverPublicKey_ = value;
        }

        private void setReceiverPublicKeyBytes(ByteString byteString) {
            checkByteStringIsUtf8(byteString);
            this.receiverPublicKey_ = byteString.toStringUtf8();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyCipherMetadata();
                case NEW_BUILDER:
                    return new KeyCipherMetadataBuilder();
                case BUILD_MESSAGE_INFO:
                    Object[] fieldNames = {"receiverPublicKey_", "ephemeralPublicKey_", "encryptedContentKey_", "encryptIV_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ\u0003\n\u0004\n", fieldNames);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<KeyCipherMetadata> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyCipherMetadata.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public ByteString getEncryptIV() {
            return this.encryptIV_;
        }

        public ByteString getEncryptedContentKey() {
            return this.encryptedContentKey_;
        }

        public String getEphemeralPublicKey() {
            return this.ephemeralPublicKey_;
        }

        public ByteString getEphemeralPublicKeyBytes() {
            return ByteString.copyFromUtf8(this.ephemeralPublicKey_);
        }

        public String getReceiverPublicKey() {
            return this.receiverPublicKey_;
        }

        public ByteString getReceiverPublicKeyBytes() {
            return ByteString.copyFromUtf8(this.receiverPublicKey_);
        }

        public static KeyCipherMetadata parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static KeyCipherMetadata parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static KeyCipherMetadata parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static KeyCipherMetadata parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static KeyCipherMetadata parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyCipherMetadata parseFrom(byte[] data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistryLite);
        }

        public static KeyCipherMetadata parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static KeyCipherMetadata parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static KeyCipherMetadata parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static KeyCipherMetadata parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static final int ENCRYPTEDCONTENTKEY_FIELD_NUMBER = 3;
        public static final int ENCRYPTIV_FIELD_NUMBER = 4;
        public static final int EPHEMERALPUBLICKEY_FIELD_NUMBER = 2;
        private static volatile Parser<KeyCipherMetadata> PARSER;
        public static final int RECEIVERPUBLICKEY_FIELD_NUMBER = 1;
        private ByteString encryptIV_;
        private ByteString encryptedContentKey_;
        private String ephemeralPublicKey_;
        private String receiverPublicKey_;

        public static final class KeyCipherMetadataBuilder extends GeneratedMessageLite.Builder<KeyCipherMetadata, KeyCipherMetadataBuilder> implements MessageLiteOrBuilder {
            private KeyCipherMetadataBuilder() {
                super(KeyCipherMetadata.DEFAULT_INSTANCE);
            }
        }
    }
}
