package app.messages;

import java.io.IOException;

/**
 * Fields are curve (1, enum), hash (2, enum) and data (11, bytes). The field-number gap is
 * intentional on the wire: data uses tag 90 = (11 << 3) | 2.
 */
public final class EcParams extends T0.k_2<EcParams, EcParams.EcParamsBuilder> implements T0.q_2 {
    private static final EcParams defaultInstance;
    private static volatile T0.s_2<EcParams> parser;
    private int curve_;
    private T0.e_2 data_ = T0.e_2.c;
    private int hash_;

    private EcParams() {
    }

    public static final class EcParamsBuilder extends T0.k_2.b_2<EcParams, EcParamsBuilder> implements T0.q_2 {
        private EcParamsBuilder() {
            super(EcParams.defaultInstance);
        }
    }

    static {
        EcParams ecParams = new EcParams();
        defaultInstance = ecParams;
        ecParams.s();
    }

    public static EcParams getDefaultInstance() {
        return defaultInstance;
    }

    public static T0.s_2<EcParams> parser() {
        return defaultInstance.e();
    }

    public EllipticCurve getCurve() {
        EllipticCurve curve = EllipticCurve.forNumber(this.curve_);
        // Unknown curve numbers are reported as UNRECOGNIZED, while the stored raw number is
        // preserved.
        return curve == null ? EllipticCurve.UNRECOGNIZED : curve;
    }

    public HashAlgorithm getHash() {
        HashAlgorithm hash = HashAlgorithm.forNumber(this.hash_);
        return hash == null ? HashAlgorithm.UNRECOGNIZED : hash;
    }

    public T0.e_2 getData() {
        return this.data_;
    }

    @Override
    public int a() {
        int cached = this.d;
        if (cached != -1) {
            return cached;
        }
        int curve = this.curve_;
        // A field is omitted when it equals the UNKNOWN constant's number. Merge presence instead
        // compares against 0, so the two agree only if those constants are 0.
        int size = curve != EllipticCurve.UNKNOWN_CURVE.j0() ? 0 + T0.g_2.i(1, this.curve_) : 0;
        if (this.hash_ != HashAlgorithm.UNKNOWN_HASH.j0()) {
            size += T0.g_2.i(2, this.hash_);
        }
        if (!this.data_.isEmpty()) {
            // Field 11 still takes a single-byte tag, because 90 is below 128.
            size += T0.g_2.g(11, this.data_);
        }
        this.d = size;
        return size;
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        if (this.curve_ != EllipticCurve.UNKNOWN_CURVE.j0()) {
            output.z(1, this.curve_);
        }
        if (this.hash_ != HashAlgorithm.UNKNOWN_HASH.j0()) {
            output.z(2, this.hash_);
        }
        // Empty data is not written. Serialization ends here whenever data is empty.
        if (this.data_.isEmpty()) {
            return;
        }
        output.y(11, this.data_);
    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new EcParams();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new EcParamsBuilder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
                EcParams other = (EcParams) arg1;
                int curve = this.curve_;
                boolean hasCurve = curve != 0;
                int otherCurve = other.curve_;
                this.curve_ = visitor.h(hasCurve, curve, otherCurve != 0, otherCurve);
                int hash = this.hash_;
                boolean hasHash = hash != 0;
                int otherHash = other.hash_;
                this.hash_ = visitor.h(hasHash, hash, otherHash != 0, otherHash);
                T0.e_2 data = this.data_;
                T0.e_2 empty = T0.e_2.c;
                // Data presence is tested by identity with the shared empty constant.
                this.data_ = visitor.d(data != empty, data, other.data_ != empty, other.data_);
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
                            if (tag == 8) {
                                // Enum numbers are stored raw, so values unknown to EllipticCurve
                                // or HashAlgorithm are kept.
                                this.curve_ = input.j();
                            } else if (tag == 16) {
                                this.hash_ = input.j();
                            } else if (tag != 90) {
                                // A tag that cannot be skipped ends reading early, leaving
                                // whatever fields were read so far.
                                if (!input.v(tag)) {
                                    done = true;
                                }
                            } else {
                                this.data_ = input.i();
                            }
                            // Every nonzero tag continues the loop. Only tag 0, meaning end of
                            // input, reaches the line below.
                            continue;
                        }
                        done = true;
                    } catch (T0.m_2 e) {
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new T0.m_2(e.getMessage()).z0(this));
                    }
                }
            // After the loop, control falls through and returns defaultInstance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (EcParams.class) {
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
