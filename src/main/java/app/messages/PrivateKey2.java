package app.messages;

import java.io.IOException;

/**
 * Fields are version (1, varint), publicKey (2, message) and keyValue (3, bytes). A zero version,
 * a null public key and empty bytes are each omitted on the wire.
 */
public final class PrivateKey2 extends T0.k_2<PrivateKey2, PrivateKey2.PrivateKeyBuilder> implements T0.q_2 {
    private static final PrivateKey2 defaultInstance;
    private T0.e_2 keyValue_ = T0.e_2.c;
    private PublicKey publicKey_;
    private int version_;
    private static volatile T0.s_2<PrivateKey2> parser;

    private PrivateKey2() {
    }

    public static final class PrivateKeyBuilder extends T0.k_2.b_2<PrivateKey2, PrivateKeyBuilder> implements T0.q_2 {
        public PrivateKeyBuilder setKeyValue(T0.e_2 value) {
            // Each setter goes through m() before touching the instance held in c, so changes go
            // to the builder's own copy.
            m();
            ((PrivateKey2) this.c).setKeyValue(value);
            return this;
        }

        public PrivateKeyBuilder setPublicKey(PublicKey publicKey) {
            m();
            ((PrivateKey2) this.c).setPublicKey(publicKey);
            return this;
        }

        public PrivateKeyBuilder setVersion(int version) {
            m();
            ((PrivateKey2) this.c).setVersion(version);
            return this;
        }

        private PrivateKeyBuilder() {
            super(PrivateKey2.defaultInstance);
        }
    }

    static {
        PrivateKey2 privateKey2 = new PrivateKey2();
        defaultInstance = privateKey2;
        privateKey2.s();
    }

    private void setKeyValue(T0.e_2 value) {
        // getClass() makes a null argument throw NullPointerException here, instead of storing
        // null, which size and write would later dereference.
        value.getClass();
        this.keyValue_ = value;
    }

    public static PrivateKeyBuilder newBuilder() {
        return defaultInstance.c();
    }

    private void setPublicKey(PublicKey publicKey) {
        // Null is rejected. Clearing the public key is not possible through this builder.
        publicKey.getClass();
        this.publicKey_ = publicKey;
    }

    private void setVersion(int version) {
        this.version_ = version;
    }

    public static PrivateKey2 parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    public T0.e_2 getKeyValue() {
        return this.keyValue_;
    }

    public PublicKey getPublicKey() {
        PublicKey publicKey = this.publicKey_;
        return publicKey == null ? PublicKey.getDefaultInstance() : publicKey;
    }

    public int getVersion() {
        return this.version_;
    }

    @Override
    public int a() {
        int cached = this.d;
        if (cached != -1) {
            return cached;
        }
        int version = this.version_;
        // -1 is the "not yet computed" sentinel. For example, version 1 alone costs 2 bytes: one
        // tag byte and one varint byte.
        int size = version != 0 ? 0 + T0.g_2.r(1, version) : 0;
        if (this.publicKey_ != null) {
            size += T0.g_2.m(2, getPublicKey());
        }
        // The emptiness test must match the one in d(), so the byte count and the bytes written
        // agree.
        if (!this.keyValue_.isEmpty()) {
            size += T0.g_2.g(3, this.keyValue_);
        }
        this.d = size;
        return size;
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        int version = this.version_;
        if (version != 0) {
            output.D(1, version);
        }
        if (this.publicKey_ != null) {
            output.B(2, getPublicKey());
        }
        // Empty key bytes are not written, so an all-empty message encodes to zero bytes.
        if (this.keyValue_.isEmpty()) {
            return;
        }
        output.y(3, this.keyValue_);
    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new PrivateKey2();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new PrivateKeyBuilder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
                PrivateKey2 other = (PrivateKey2) arg1;
                int version = this.version_;
                boolean hasVersion = version != 0;
                int otherVersion = other.version_;
                this.version_ = visitor.h(hasVersion, version, otherVersion != 0, otherVersion);
                this.publicKey_ = visitor.g(this.publicKey_, other.publicKey_);
                T0.e_2 keyValue = this.keyValue_;
                T0.e_2 empty = T0.e_2.c;
                // Bytes presence is tested by identity with the shared empty constant. Any other
                // empty instance counts as present when merging.
                this.keyValue_ = visitor.d(keyValue != empty, keyValue, other.keyValue_ != empty, other.keyValue_);
                T0.k_2.h_2 mergeVisitor = T0.k_2.h_2.a;
                return this;
            case MERGE_FROM_STREAM:
                T0.f_2 input = (T0.f_2) arg0;
                T0.i_2 extensionRegistry = (T0.i_2) arg1;
                boolean done = false;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        int tag = input.r();
                        if (tag != 0) {
                            // 8 is field 1 as a varint, 18 is field 2 length-delimited and 26 is
                            // field 3 length-delimited.
                            if (tag == 8) {
                                this.version_ = input.s();
                            } else if (tag != 18) {
                                if (tag == 26) {
                                    // A repeated bytes field replaces the earlier value. It is not
                                    // concatenated.
                                    this.keyValue_ = input.i();
                                } else if (!input.v(tag)) {
                                    done = true;
                                }
                            } else {
                                // A repeated field 2 is merged into the public key already read.
                                PublicKey.PublicKeyBuilder builder = this.publicKey_ != null ? (PublicKey.PublicKeyBuilder) this.publicKey_.c() : null;
                                PublicKey publicKey = input.k(PublicKey.parser(), extensionRegistry);
                                this.publicKey_ = publicKey;
                                if (builder != null) {
                                    builder.p(publicKey);
                                    this.publicKey_ = builder.k();
                                }
                            }
                        } else {
                            done = true;
                        }
                    } catch (T0.m_2 e) {
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new T0.m_2(e.getMessage()).z0(this));
                    }
                }
            // When the loop ends, control falls through to the final return of defaultInstance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (PrivateKey2.class) {
                        if (parser == null) {
                            parser = new T0.k_2.c_2<>(defaultInstance);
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
