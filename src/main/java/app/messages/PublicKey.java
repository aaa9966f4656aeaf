package app.messages;

import java.io.IOException;

/**
 * Fields are version (1), params (2), x (3) and y (4). Zero, null and empty values are left out of
 * both the size and the output.
 */
public final class PublicKey extends T0.k_2<PublicKey, PublicKey.PublicKeyBuilder> implements T0.q_2 {
    private static final PublicKey defaultInstance;
    private KeyParams params_;
    private int version_;
    private static volatile T0.s_2<PublicKey> parser;
    private T0.e_2 x_ = T0.e_2.c;
    private T0.e_2 y_ = T0.e_2.c;

    private PublicKey() {
    }

    public static final class PublicKeyBuilder extends T0.k_2.b_2<PublicKey, PublicKeyBuilder> implements T0.q_2 {
        public PublicKeyBuilder setParams(KeyParams keyParams) {
            m();
            ((PublicKey) this.c).setParams(keyParams);
            return this;
        }

        public PublicKeyBuilder setVersion(int version) {
            m();
            ((PublicKey) this.c).setVersion(version);
            return this;
        }

        public PublicKeyBuilder setX(T0.e_2 value) {
            m();
            ((PublicKey) this.c).setX(value);
            return this;
        }

        public PublicKeyBuilder setY(T0.e_2 value) {
            m();
            ((PublicKey) this.c).setY(value);
            return this;
        }

        private PublicKeyBuilder() {
            super(PublicKey.defaultInstance);
        }
    }

    static {
        PublicKey publicKey = new PublicKey();
        defaultInstance = publicKey;
        publicKey.s();
    }

    public static PublicKey getDefaultInstance() {
        return defaultInstance;
    }

    public static PublicKeyBuilder newBuilder() {
        return defaultInstance.c();
    }

    public static PublicKey parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    public static T0.s_2<PublicKey> parser() {
        return defaultInstance.e();
    }

    private void setParams(KeyParams keyParams) {
        // Null is refused with NullPointerException, so params_ becomes null only when it was
        // never set.
        keyParams.getClass();
        this.params_ = keyParams;
    }

    private void setVersion(int version) {
        this.version_ = version;
    }

    private void setX(T0.e_2 value) {
        // Null is refused. For an empty coordinate, pass an empty byte string instead, and it will
        // not be serialized.
        value.getClass();
        this.x_ = value;
    }

    private void setY(T0.e_2 value) {
        value.getClass();
        this.y_ = value;
    }

    public KeyParams getParams() {
        KeyParams keyParams = this.params_;
        // Returns the shared default instead of null when params was never set or read.
        return keyParams == null ? KeyParams.getDefaultInstance() : keyParams;
    }

    public int getVersion() {
        return this.version_;
    }

    public T0.e_2 getX() {
        return this.x_;
    }

    public T0.e_2 getY() {
        return this.y_;
    }

    @Override
    public int a() {
        int cached = this.d;
        if (cached != -1) {
            return cached;
        }
        int version = this.version_;
        // The cached size is reused until reset. -1 means not computed. Each condition below must
        // mirror the matching one in d().
        int size = version != 0 ? 0 + T0.g_2.r(1, version) : 0;
        if (this.params_ != null) {
            size += T0.g_2.m(2, getParams());
        }
        if (!this.x_.isEmpty()) {
            // Field 3 costs its tag, a length varint and the bytes. For example, 32 bytes cost 1 +
            // 1 + 32 = 34.
            size += T0.g_2.g(3, this.x_);
        }
        if (!this.y_.isEmpty()) {
            size += T0.g_2.g(4, this.y_);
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
        if (this.params_ != null) {
            output.B(2, getParams());
        }
        if (!this.x_.isEmpty()) {
            output.y(3, this.x_);
        }
        // An empty y ends the output early. Nothing after y is written, so any new field would
        // have to come before this check.
        if (this.y_.isEmpty()) {
            return;
        }
        output.y(4, this.y_);
    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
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
                T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
                PublicKey other = (PublicKey) arg1;
                int version = this.version_;
                boolean hasVersion = version != 0;
                int otherVersion = other.version_;
                this.version_ = visitor.h(hasVersion, version, otherVersion != 0, otherVersion);
                this.params_ = visitor.g(this.params_, other.params_);
                T0.e_2 x = this.x_;
                T0.e_2 empty = T0.e_2.c;
                // Presence for x and y is tested by identity with the shared empty constant, not
                // by isEmpty().
                this.x_ = visitor.d(x != empty, x, other.x_ != empty, other.x_);
                T0.e_2 y = this.y_;
                this.y_ = visitor.d(y != empty, y, other.y_ != empty, other.y_);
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
                            // 8, 18, 26 and 34 are fields 1 to 4, with field 1 a varint and the
                            // rest length-delimited.
                            if (tag == 8) {
                                this.version_ = input.s();
                            } else if (tag == 18) {
                                // A repeated params field is merged into the earlier value. A
                                // repeated x or y simply replaces it.
                                KeyParams.KeyParamsBuilder builder = this.params_ != null ? (KeyParams.KeyParamsBuilder) this.params_.c() : null;
                                KeyParams keyParams = input.k(KeyParams.parser(), extensionRegistry);
                                this.params_ = keyParams;
                                if (builder != null) {
                                    builder.p(keyParams);
                                    this.params_ = builder.k();
                                }
                            } else if (tag == 26) {
                                this.x_ = input.i();
                            } else if (tag == 34) {
                                this.y_ = input.i();
                            } else if (!input.v(tag)) {
                                done = true;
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
            // The end of the loop falls through to the final return of defaultInstance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (PublicKey.class) {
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
