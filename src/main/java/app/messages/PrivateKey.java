/*
 * Stores a version number, an optional nested PublicKey and raw key bytes, and encodes them in
 * protobuf wire format. PrivateKeyBuilder copies the shared default on first write and forwards
 * each call to the private setters, which reject null. getSerializedSize caches its result, and
 * writeTo emits the same fields under the same presence tests, so the two must change together.
 * dynamicMethod serves the protobuf runtime: it creates instances and builders, merges two
 * messages field by field, reads fields from a stream and hands out one shared parser.
 */
package app.messages;

import java.io.IOException;

/**
 * Fields are version (1, varint), publicKey (2, message) and keyValue (3, bytes). A zero version,
 * a null public key and empty bytes are each omitted on the wire.
 */
public final class PrivateKey extends com.google.protobuf.GeneratedMessageLite<PrivateKey, PrivateKey.PrivateKeyBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
    /**
     * Immutable empty instance made in the static block. It seeds every builder and backs the
     * parser, and dynamicMethod returns it for GET_DEFAULT_INSTANCE and after a stream parse.
     */
    private static final PrivateKey defaultInstance;
    /**
     * Starts as the shared empty constant, and the VISIT merge relies on that identity to tell an
     * untouched field from a set one.
     */
    private com.google.protobuf.ByteString keyValue_ = com.google.protobuf.ByteString.EMPTY;
    /**
     * Null until set or parsed. getPublicKey substitutes the default, but size, write and merge
     * test null directly.
     */
    private PublicKey publicKey_;
    /**
     * Written as uint32, so a negative version passes the setter and is encoded as a five-byte
     * unsigned varint.
     */
    private int version_;
    /**
     * Volatile and created lazily in GET_PARSER.
     */
    private static volatile com.google.protobuf.Parser<PrivateKey> parser;

    private PrivateKey() {
    }

    public static final class PrivateKeyBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<PrivateKey, PrivateKeyBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
        public PrivateKeyBuilder setKeyValue(com.google.protobuf.ByteString value) {
            // Each setter goes through copyOnWrite() before touching the instance, so changes go
            // to the builder's own copy.
            copyOnWrite();
            ((PrivateKey) this.instance).setKeyValue(value);
            return this;
        }

        public PrivateKeyBuilder setPublicKey(PublicKey publicKey) {
            copyOnWrite();
            ((PrivateKey) this.instance).setPublicKey(publicKey);
            return this;
        }

        public PrivateKeyBuilder setVersion(int version) {
            copyOnWrite();
            ((PrivateKey) this.instance).setVersion(version);
            return this;
        }

        private PrivateKeyBuilder() {
            // The builder begins on the immutable default and copies it only when a setter first
            // runs.
            super(PrivateKey.defaultInstance);
        }
    }

    static {
        // Built and frozen in one static step, so no builder ever sees a mutable default.
        PrivateKey privateKey = new PrivateKey();
        defaultInstance = privateKey;
        privateKey.makeImmutable();
    }

    private void setKeyValue(com.google.protobuf.ByteString value) {
        // getClass() makes a null argument throw NullPointerException here, instead of storing
        // null, which size and write would later dereference.
        value.getClass();
        this.keyValue_ = value;
    }

    /**
     * Every builder begins from the empty default, so unset fields build as zero, null and empty
     * bytes.
     */
    public static PrivateKeyBuilder newBuilder() {
        return defaultInstance.toBuilder();
    }

    private void setPublicKey(PublicKey publicKey) {
        // Null is rejected. Clearing the public key is not possible through this builder.
        publicKey.getClass();
        this.publicKey_ = publicKey;
    }

    /**
     * Accepts any int. A version of 0 is not written, so it reads back the same as an unset one.
     */
    private void setVersion(int version) {
        this.version_ = version;
    }

    /**
     * Delegates to the runtime with defaultInstance as the template, which drives the
     * MERGE_FROM_STREAM case.
     */
    public static PrivateKey parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    /**
     * Never null here: the field starts as the empty constant and the setter rejects null.
     */
    public com.google.protobuf.ByteString getKeyValue() {
        return this.keyValue_;
    }

    /**
     * Unlike the raw field, this never returns null, so its result cannot tell an unset key from
     * an empty PublicKey.
     */
    public PublicKey getPublicKey() {
        PublicKey publicKey = this.publicKey_;
        return publicKey == null ? PublicKey.getDefaultInstance() : publicKey;
    }

    public int getVersion() {
        return this.version_;
    }

    @Override
    public int getSerializedSize() {
        int cached = this.memoizedSerializedSize;
        if (cached != -1) {
            return cached;
        }
        int version = this.version_;
        // -1 is the "not yet computed" sentinel. For example, version 1 alone costs 2 bytes: one
        // tag byte and one varint byte.
        int size = version != 0 ? 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, version) : 0;
        if (this.publicKey_ != null) {
            // A nested message costs its tag, a length prefix and its own serialized size.
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getPublicKey());
        }
        // The emptiness test must match the one in writeTo(), so the byte count and the bytes written
        // agree.
        if (!this.keyValue_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(3, this.keyValue_);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        int version = this.version_;
        // Same order and tests as getSerializedSize: version, then public key, then key bytes.
        if (version != 0) {
            output.writeUInt32(1, version);
        }
        if (this.publicKey_ != null) {
            output.writeMessage(2, getPublicKey());
        }
        // Empty key bytes are not written, so an all-empty message encodes to zero bytes.
        if (this.keyValue_.isEmpty()) {
            return;
        }
        output.writeBytes(3, this.keyValue_);
    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new PrivateKey();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new PrivateKeyBuilder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                PrivateKey other = (PrivateKey) arg1;
                int version = this.version_;
                boolean hasVersion = version != 0;
                int otherVersion = other.version_;
                // For the int, presence is non-zero, so an incoming version of 0 counts as absent.
                this.version_ = visitor.visitInt(hasVersion, version, otherVersion != 0, otherVersion);
                // For the public key, a null reference tells the visitor the field is absent.
                this.publicKey_ = visitor.visitMessage(this.publicKey_, other.publicKey_);
                com.google.protobuf.ByteString keyValue = this.keyValue_;
                com.google.protobuf.ByteString empty = com.google.protobuf.ByteString.EMPTY;
                // Bytes presence is tested by identity with the shared empty constant. Any other
                // empty instance counts as present when merging.
                this.keyValue_ = visitor.visitByteString(keyValue != empty, keyValue, other.keyValue_ != empty, other.keyValue_);
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                // Stays false until tag 0 marks the end of input or skipField meets a tag it
                // cannot skip.
                boolean done = false;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag != 0) {
                            // 8 is field 1 as a varint, 18 is field 2 length-delimited and 26 is
                            // field 3 length-delimited.
                            if (tag == 8) {
                                // The last version in the stream wins, and a uint32 above
                                // Integer.MAX_VALUE becomes negative in the int.
                                this.version_ = input.readUInt32();
                            } else if (tag != 18) {
                                if (tag == 26) {
                                    // A repeated bytes field replaces the earlier value. It is not
                                    // concatenated.
                                    this.keyValue_ = input.readBytes();
                                } else if (!input.skipField(tag)) {
                                    done = true;
                                }
                            } else {
                                // A repeated field 2 is merged into the public key already read.
                                PublicKey.PublicKeyBuilder builder = this.publicKey_ != null ? (PublicKey.PublicKeyBuilder) this.publicKey_.toBuilder() : null;
                                // Read fresh from the stream. If a key was read earlier, its
                                // builder lays this one's set fields over it.
                                PublicKey publicKey = input.readMessage(PublicKey.parser(), extensionRegistry);
                                this.publicKey_ = publicKey;
                                if (builder != null) {
                                    builder.mergeFrom(publicKey);
                                    this.publicKey_ = builder.buildPartial();
                                }
                            }
                        } else {
                            done = true;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Both failure kinds are wrapped in RuntimeException with this partly
                        // filled message attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            // When the loop ends, control falls through to the final return of defaultInstance.
            case GET_DEFAULT_INSTANCE:
                // The break leads to the shared return of defaultInstance at the end of the
                // method.
                break;
            case GET_PARSER:
                // Double-checked creation under the class lock. The volatile field makes the
                // stored parser visible outside the lock.
                if (parser == null) {
                    synchronized (PrivateKey.class) {
                        if (parser == null) {
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        // Reached by GET_DEFAULT_INSTANCE and at the end of a stream parse. The parsed values live
        // in this, not in the returned default.
        return defaultInstance;
    }
}
