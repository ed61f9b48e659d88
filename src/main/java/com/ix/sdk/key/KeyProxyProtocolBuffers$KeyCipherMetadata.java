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

public final  class KeyProxyProtocolBuffers$KeyCipherMetadata extends
        GeneratedMessageLite<KeyProxyProtocolBuffers$KeyCipherMetadata, KeyProxyProtocolBuffers$KeyCipherMetadata.KeyCipherMetadataBuilder>
        implements MessageLiteOrBuilder {
    private static final KeyProxyProtocolBuffers$KeyCipherMetadata DEFAULT_INSTANCE = new KeyProxyProtocolBuffers$KeyCipherMetadata();
    static {
        GeneratedMessageLite.registerDefaultInstance(KeyProxyProtocolBuffers$KeyCipherMetadata.class, DEFAULT_INSTANCE);
    }

    private KeyProxyProtocolBuffers$KeyCipherMetadata() {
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

    public static KeyProxyProtocolBuffers$KeyCipherMetadata getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static KeyCipherMetadataBuilder newBuilder() {
        return ((KeyCipherMetadataBuilder) DEFAULT_INSTANCE.createBuilder());
    }

    public static KeyCipherMetadataBuilder newBuilder(KeyProxyProtocolBuffers$KeyCipherMetadata keyProxyProtocolBuffers$KeyCipherMetadata) {
        return ((KeyCipherMetadataBuilder) DEFAULT_INSTANCE.createBuilder(keyProxyProtocolBuffers$KeyCipherMetadata));
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Parser<KeyProxyProtocolBuffers$KeyCipherMetadata> parser() {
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

    private void setEphemeralPublicKey(String str) {
        str.getClass();
        this.ephemeralPublicKey_ = str;
    }

    private void setEphemeralPublicKeyBytes(ByteString byteString) {
        AbstractMessageLite.checkByteStringIsUtf8(byteString);
        this.ephemeralPublicKey_ = byteString.toStringUtf8();
    }

    private void setReceiverPublicKey(String str) {
        str.getClass();
        this.receiverPublicKey_ = str;
    }

    private void setReceiverPublicKeyBytes(ByteString byteString) {
        checkByteStringIsUtf8(byteString);
        this.receiverPublicKey_ = byteString.toStringUtf8();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyProxyProtocolBuffers$KeyCipherMetadata();
            case NEW_BUILDER:
                return new KeyCipherMetadataBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objArr = {"receiverPublicKey_", "ephemeralPublicKey_", "encryptedContentKey_", "encryptIV_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ\u0003\n\u0004\n", objArr);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<KeyProxyProtocolBuffers$KeyCipherMetadata> parser = PARSER;
                if (parser == null) {
                    synchronized (KeyProxyProtocolBuffers$KeyCipherMetadata.class) {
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

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(CodedInputStream codedInputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static KeyProxyProtocolBuffers$KeyCipherMetadata parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static final int ENCRYPTEDCONTENTKEY_FIELD_NUMBER = 3;
    public static final int ENCRYPTIV_FIELD_NUMBER = 4;
    public static final int EPHEMERALPUBLICKEY_FIELD_NUMBER = 2;
    private static volatile Parser<KeyProxyProtocolBuffers$KeyCipherMetadata> PARSER;
    public static final int RECEIVERPUBLICKEY_FIELD_NUMBER = 1;
    private ByteString encryptIV_;
    private ByteString encryptedContentKey_;
    private String ephemeralPublicKey_;
    private String receiverPublicKey_;

    public static final class KeyCipherMetadataBuilder extends GeneratedMessageLite.Builder<KeyProxyProtocolBuffers$KeyCipherMetadata, KeyCipherMetadataBuilder> implements MessageLiteOrBuilder {
        private KeyCipherMetadataBuilder() {
            super(KeyProxyProtocolBuffers$KeyCipherMetadata.DEFAULT_INSTANCE);
        }
    }
}
