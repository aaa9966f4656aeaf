/*
 * Carries a version number, a KeyParams and two byte strings x and y as a protobuf-lite message.
 * Fields are set only through the builder: each builder setter calls copyOnWrite and then the
 * matching private setter on the message it wraps, and the private setters for params, x and y
 * reject null. getSerializedSize and writeTo skip fields still at their defaults and emit the rest
 * in field order version (1), params (2), x (3), y (4), using the same tests so the cached size
 * matches the output. dynamicMethod supplies instances, builders and the parser, merges two keys
 * and decodes a stream, merging a repeated params field into the one already held.
 */
package app.messages;

import java.io.IOException;

public final class PublicKey extends com.google.protobuf.GeneratedMessageLite<PublicKey, PublicKey.PublicKeyBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
    private static final PublicKey defaultInstance;
    /**
     * null until set or parsed; getParams hides the null behind the KeyParams default instance.
     */
    private KeyParams params_;
    /**
     * 0 is the default and is never written, so a version of 0 cannot be told apart from an unset
     * one after a round trip.
     */
    private int version_;
    private static volatile com.google.protobuf.Parser<PublicKey> parser;
    /**
     * Starts as the shared EMPTY instance, so the visitor's identity test treats an untouched
     * field as absent.
     */
    private com.google.protobuf.ByteString x_ = com.google.protobuf.ByteString.EMPTY;
    private com.google.protobuf.ByteString y_ = com.google.protobuf.ByteString.EMPTY;

    private PublicKey() {
    }

    public static final class PublicKeyBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<PublicKey, PublicKeyBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
        /**
         * Each setter returns this builder, so calls can be chained from newBuilder().
         */
        public PublicKeyBuilder setParams(KeyParams keyParams) {
            // copyOnWrite comes before every change, so a message already handed out by this
            // builder is not altered by later setter calls.
            copyOnWrite();
            ((PublicKey) this.instance).setParams(keyParams);
            return this;
        }

        public PublicKeyBuilder setVersion(int version) {
            copyOnWrite();
            ((PublicKey) this.instance).setVersion(version);
            return this;
        }

        public PublicKeyBuilder setX(com.google.protobuf.ByteString value) {
            copyOnWrite();
            ((PublicKey) this.instance).setX(value);
            return this;
        }

        public PublicKeyBuilder setY(com.google.protobuf.ByteString value) {
            copyOnWrite();
            ((PublicKey) this.instance).setY(value);
            return this;
        }

        private PublicKeyBuilder() {
            super(PublicKey.defaultInstance);
        }
    }

    static {
        PublicKey publicKey = new PublicKey();
        defaultInstance = publicKey;
        publicKey.makeImmutable();
    }

    public static PublicKey getDefaultInstance() {
        return defaultInstance;
    }

    public static PublicKeyBuilder newBuilder() {
        // Starts from the empty default instance, so every field begins at its default.
        return defaultInstance.toBuilder();
    }

    public static PublicKey parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    public static com.google.protobuf.Parser<PublicKey> parser() {
        return defaultInstance.getParserForType();
    }

    private void setParams(KeyParams keyParams) {
        // getClass() throws NullPointerException when keyParams is null, so a null argument fails
        // here instead of being stored.
        keyParams.getClass();
        this.params_ = keyParams;
    }

    private void setVersion(int version) {
        // Any int is accepted, negatives included.
        this.version_ = version;
    }

    private void setX(com.google.protobuf.ByteString value) {
        // getClass() rejects a null value with NullPointerException before the field is touched.
        value.getClass();
        this.x_ = value;
    }

    private void setY(com.google.protobuf.ByteString value) {
        // getClass() rejects a null value with NullPointerException before the field is touched.
        value.getClass();
        this.y_ = value;
    }

    public KeyParams getParams() {
        KeyParams keyParams = this.params_;
        // Never returns null; an unset field looks like an empty KeyParams.
        return keyParams == null ? KeyParams.getDefaultInstance() : keyParams;
    }

    public int getVersion() {
        return this.version_;
    }

    public com.google.protobuf.ByteString getX() {
        return this.x_;
    }

    public com.google.protobuf.ByteString getY() {
        return this.y_;
    }

    @Override
    public int getSerializedSize() {
        int cached = this.memoizedSerializedSize;
        if (cached != -1) {
            return cached;
        }
        int version = this.version_;
        // The cached size is reused until reset. -1 means not computed. Each condition below must
        // mirror the matching one in writeTo().
        int size = version != 0 ? 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, version) : 0;
        // Counted whenever non-null, so even an empty KeyParams adds 2 bytes: tag and zero length.
        if (this.params_ != null) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getParams());
        }
        // Example: a 32-byte x costs tag 26 (1 byte) + length (1 byte) + 32 = 34; with a 32-byte y
        // and version 1 (2 bytes) the total is 70.
        if (!this.x_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(3, this.x_);
        }
        if (!this.y_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(4, this.y_);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        int version = this.version_;
        if (version != 0) {
            // writeUInt32 writes the version as an unsigned varint, so a negative int takes 5
            // bytes after the tag.
            output.writeUInt32(1, version);
        }
        if (this.params_ != null) {
            output.writeMessage(2, getParams());
        }
        if (!this.x_.isEmpty()) {
            output.writeBytes(3, this.x_);
        }
        // An empty y is the default and is left out.
        if (this.y_.isEmpty()) {
            return;
        }
        output.writeBytes(4, this.y_);
    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new PublicKey();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new PublicKeyBuilder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                PublicKey other = (PublicKey) arg1;
                int version = this.version_;
                boolean hasVersion = version != 0;
                int otherVersion = other.version_;
                // For the visitor the version counts as present when nonzero; visitInt picks the
                // kept value from the two flags.
                this.version_ = visitor.visitInt(hasVersion, version, otherVersion != 0, otherVersion);
                this.params_ = visitor.visitMessage(this.params_, other.params_);
                com.google.protobuf.ByteString x = this.x_;
                com.google.protobuf.ByteString empty = com.google.protobuf.ByteString.EMPTY;
                // Presence is tested by identity with the shared EMPTY instance, not by length.
                this.x_ = visitor.visitByteString(x != empty, x, other.x_ != empty, other.x_);
                com.google.protobuf.ByteString y = this.y_;
                this.y_ = visitor.visitByteString(y != empty, y, other.y_ != empty, other.y_);
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                boolean done = false;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        // readTag yields 0 at the end of input, handled in the else branch below.
                        int tag = input.readTag();
                        if (tag != 0) {
                            // 8 is field 1 as varint, 18 is field 2, 26 is field 3 and 34 is field
                            // 4, the last three length-delimited.
                            if (tag == 8) {
                                this.version_ = input.readUInt32();
                            } else if (tag == 18) {
                                // A builder is taken from the current params first, so a repeated
                                // field 2 merges into it instead of replacing it.
                                KeyParams.KeyParamsBuilder builder = this.params_ != null ? (KeyParams.KeyParamsBuilder) this.params_.toBuilder() : null;
                                KeyParams keyParams = input.readMessage(KeyParams.parser(), extensionRegistry);
                                this.params_ = keyParams;
                                if (builder != null) {
                                    builder.mergeFrom(keyParams);
                                    this.params_ = builder.buildPartial();
                                }
                            } else if (tag == 26) {
                                // A repeated x or y simply replaces the earlier value; only the
                                // last occurrence is kept.
                                this.x_ = input.readBytes();
                            } else if (tag == 34) {
                                this.y_ = input.readBytes();
                            } else if (!input.skipField(tag)) {
                                done = true;
                            }
                        } else {
                            done = true;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // The partly filled message is attached to the exception before it is
                        // rethrown unchecked.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            // Control falls into this case once the read loop ends, so the method returns the
            // default instance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // The parser is built once on first request; the second null test inside the lock
                // stops two threads from both creating it.
                if (parser == null) {
                    synchronized (PublicKey.class) {
                        if (parser == null) {
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        return defaultInstance;
    }
}
