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

public final  class KeyProxyProtocolBuffers$KeyProxyProtectedAppData extends
        GeneratedMessageLite<KeyProxyProtocolBuffers$KeyProxyProtectedAppData, KeyProxyProtocolBuffers$KeyProxyProtectedAppData.ProtectedAppDataBuilder>
        implements MessageLiteOrBuilder {
    private static final KeyProxyProtocolBuffers$KeyProxyProtectedAppData DEFAULT_INSTANCE = new KeyProxyProtocolBuffers$KeyProxyProtectedAppData();
    static {
        GeneratedMessageLite.registerDefaultInstance(KeyProxyProtocolBuffers$KeyProxyProtectedAppData.class, DEFAULT_INSTANCE);
    }

    private KeyProxyProtocolBuffers$KeyProxyProtectedAppData() {
        this.applicationUserKey_ = "";
        this.protectedData_ = "";
    }

    private void clearApplicationUserKey() {
        this.applicationUserKey_ = getDefaultInstance().getApplicationUserKey();
    }

    private void clearProtectedData() {
        this.protectedData_ = getDefaultInstance().getProtectedData();
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ProtectedAppDataBuilder newBuilder() {
        return ((ProtectedAppDataBuilder) DEFAULT_INSTANCE.createBuilder());
    }

    public static ProtectedAppDataBuilder newBuilder(KeyProxyProtocolBuffers$KeyProxyProtectedAppData keyProxyProtocolBuffers$KeyProxyProtectedAppData) {
        return ((ProtectedAppDataBuilder) DEFAULT_INSTANCE.createBuilder(keyProxyProtocolBuffers$KeyProxyProtectedAppData));
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Parser<KeyProxyProtocolBuffers$KeyProxyProtectedAppData> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setApplicationUserKey(String str) {
        str.getClass();
        this.applicationUserKey_ = str;
    }

    private void setApplicationUserKeyBytes(ByteString byteString) {
        AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.applicationUserKey_ = byteString.toStringUtf8();
    }

    private void setProtectedData(String str) {
        str.getClass();
        this.protectedData_ = str;
    }

    private void setProtectedDataBytes(ByteString byteString) {
        AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.protectedData_ = byteString.toStringUtf8();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyProxyProtocolBuffers$KeyProxyProtectedAppData();
            case NEW_BUILDER:
                return new ProtectedAppDataBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"applicationUserKey_", "protectedData_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<KeyProxyProtocolBuffers$KeyProxyProtectedAppData> parser = PARSER;
                if (parser == null) {
                    synchronized (KeyProxyProtocolBuffers$KeyProxyProtectedAppData.class) {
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

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(CodedInputStream codedInputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static KeyProxyProtocolBuffers$KeyProxyProtectedAppData parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static final int APPLICATIONUSERKEY_FIELD_NUMBER = 1;
    private static volatile Parser<KeyProxyProtocolBuffers$KeyProxyProtectedAppData> PARSER;
    public static final int PROTECTEDDATA_FIELD_NUMBER = 2;
    private String applicationUserKey_;
    private String protectedData_;

    public static final class ProtectedAppDataBuilder extends GeneratedMessageLite.Builder<KeyProxyProtocolBuffers$KeyProxyProtectedAppData, ProtectedAppDataBuilder> implements MessageLiteOrBuilder {
        private ProtectedAppDataBuilder() {
            super(KeyProxyProtocolBuffers$KeyProxyProtectedAppData.DEFAULT_INSTANCE);
        }

        public ProtectedAppDataBuilder setApplicationUserKey2(String str) {
            copyOnWrite();
            ((KeyProxyProtocolBuffers$KeyProxyProtectedAppData) this.instance).setApplicationUserKey(str);
            return this;
        }

        public ProtectedAppDataBuilder setProtectedData2(String str) {
            copyOnWrite();
            ((KeyProxyProtocolBuffers$KeyProxyProtectedAppData) this.instance).setProtectedData(str);
            return this;
        }
    }
}
