package app.messages;

import java.io.IOException;

/**
 * Holds three optional fields: keyParams (1), extra (2) and format (3). Message fields count as
 * unset when null. format counts as unset when it equals UNKNOWN_FORMAT's number.
 */
public final class KeyParams extends T0.k_2<KeyParams, KeyParams.KeyParamsBuilder> implements T0.q_2 {
    private static final KeyParams defaultInstance;
    private static volatile T0.s_2<KeyParams> parser;
    private BaseFragment extra;
    private int format;
    private EcParams keyParams;

    private KeyParams() {
    }

    public static final class KeyParamsBuilder extends T0.k_2.b_2<KeyParams, KeyParamsBuilder> implements T0.q_2 {
        private KeyParamsBuilder() {
            super(KeyParams.defaultInstance);
        }
    }

    static {
        KeyParams keyParams = new KeyParams();
        defaultInstance = keyParams;
        // The default instance is built once at class load and is shared by every builder and
        // parser below.
        keyParams.s();
    }

    public static KeyParams getDefaultInstance() {
        return defaultInstance;
    }

    public static T0.s_2<KeyParams> parser() {
        return defaultInstance.e();
    }

    public BaseFragment getExtra() {
        BaseFragment baseFragment = this.extra;
        return baseFragment == null ? BaseFragment.getDefaultInstance() : baseFragment;
    }

    public BaseItemAdapter getFormat() {
        BaseItemAdapter format = BaseItemAdapter.forNumber(this.format);
        // A stored number with no matching constant, for example one written by a newer schema, is
        // reported as UNRECOGNIZED rather than null. The raw number is kept and written back
        // unchanged.
        return format == null ? BaseItemAdapter.UNRECOGNIZED : format;
    }

    public EcParams getKeyParams() {
        EcParams ecParams = this.keyParams;
        return ecParams == null ? EcParams.getDefaultInstance() : ecParams;
    }

    @Override
    public int a() {
        int cached = this.d;
        if (cached != -1) {
            return cached;
        }
        // -1 marks an uncomputed size. Each present field adds its tag plus payload length, and
        // absent fields add nothing.
        int size = this.keyParams != null ? 0 + T0.g_2.m(1, getKeyParams()) : 0;
        if (this.extra != null) {
            size += T0.g_2.m(2, getExtra());
        }
        // Only a non-default format is counted. This must match the same test in d(), or the
        // computed size and the bytes written would disagree.
        if (this.format != BaseItemAdapter.UNKNOWN_FORMAT.j0()) {
            size += T0.g_2.i(3, this.format);
        }
        this.d = size;
        return size;
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        // Fields are written in ascending field-number order: 1, 2, 3.
        if (this.keyParams != null) {
            output.B(1, getKeyParams());
        }
        if (this.extra != null) {
            output.B(2, getExtra());
        }
        if (this.format != BaseItemAdapter.UNKNOWN_FORMAT.j0()) {
            output.z(3, this.format);
        }
    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyParams();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new KeyParamsBuilder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
                KeyParams other = (KeyParams) arg1;
                this.keyParams = visitor.g(this.keyParams, other.keyParams);
                this.extra = visitor.g(this.extra, other.extra);
                int format = this.format;
                // Format presence here is tested against 0, while serialization tests against
                // UNKNOWN_FORMAT's number. The two agree only while that constant's number is 0.
                boolean hasFormat = format != 0;
                int otherFormat = other.format;
                this.format = visitor.h(hasFormat, format, otherFormat != 0, otherFormat);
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
                            // Tags 10, 18 and 24 decode as fields 1 and 2 (length-delimited) and
                            // field 3 (varint), for example 18 = (2 << 3) | 2.
                            if (tag == 10) {
                                // A repeated nested message is merged into the earlier one. Later
                                // scalar values inside it overwrite earlier ones.
                                EcParams.EcParamsBuilder builder = this.keyParams != null ? (EcParams.EcParamsBuilder) this.keyParams.c() : null;
                                EcParams ecParams = input.k(EcParams.parser(), extensionRegistry);
                                this.keyParams = ecParams;
                                if (builder != null) {
                                    builder.p(ecParams);
                                    this.keyParams = builder.k();
                                }
                            } else if (tag == 18) {
                                BaseFragment.BaseFragmentBuilder builder2 = this.extra != null ? (BaseFragment.BaseFragmentBuilder) this.extra.c() : null;
                                BaseFragment baseFragment = input.k(BaseFragment.parser(), extensionRegistry);
                                this.extra = baseFragment;
                                if (builder2 != null) {
                                    builder2.p(baseFragment);
                                    this.extra = builder2.k();
                                }
                            } else if (tag == 24) {
                                // Reads the raw enum number without validating it, so unknown
                                // values survive a round trip.
                                this.format = input.j();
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
            // The end of the loop falls through to return defaultInstance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (KeyParams.class) {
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
