package app.messages;

import java.io.IOException;

/**
 * Bundle2 message with two optional sub-message fields, header as field 1 and body as field 2. A
 * null field means unset, so it is neither counted nor written.
 */
public final class Bundle2 extends T0.k_2<Bundle2, Bundle2.Builder> implements T0.q_2 {

    private Envelope header;
    private Wrapper body;
    private static final Bundle2 defaultInstance = new Bundle2();
    private static volatile T0.s_2<Bundle2> parser;

    private Bundle2() {
    }

    public static Builder newBuilder() {
        return defaultInstance.c();
    }

    public static Bundle2 parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    /**
     * Calling getClass() throws NullPointerException on null, so a header can never be cleared
     * back to null through this setter.
     */
    private void setHeader(Envelope value) {
        value.getClass();
        this.header = value;
    }

    private void setBody(Wrapper value) {
        value.getClass();
        this.body = value;
    }

    /**
     * Never returns null. An unset header reads as the Envelope default, so callers cannot tell
     * unset from explicitly default by this getter alone.
     */
    public Envelope getHeader() {
        return this.header == null ? Envelope.instance() : this.header;
    }

    public Wrapper getBody() {
        return this.body == null ? Wrapper.getDefaultInstance() : this.body;
    }

    @Override
    public int a() {
        // The value -1 in d means "not yet computed". Any other value is reused as is, so nothing
        // may change a field after the size is first cached.
        int size = this.d;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if (this.header != null) {
                // Only present fields add bytes, so a message with both fields unset has size 0.
                size = 0 + T0.g_2.m(1, this.getHeader());
            }

            if (this.body != null) {
                size += T0.g_2.m(2, this.getBody());
            }

            this.d = size;
            return size;
        }
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        // Fields are written in ascending field number, and only when non-null, matching exactly
        // what a() counted.
        if (this.header != null) {
            output.B(1, this.getHeader());
        }

        if (this.body != null) {
            output.B(2, this.getBody());
        }

    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Bundle2();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2)arg0;
                Bundle2 other = (Bundle2)arg1;
                // Each sub-message field is combined from this and other by the visitor. Both
                // fields get the same treatment, so adding a field means adding a matching line
                // here.
                this.header = visitor.g(this.header, other.header);
                this.body = visitor.g(this.body, other.body);
                // the shared merge visitor is read but not used
                T0.k_2.h_2 unused = T0.k_2.h_2.a;
                return this;
            case MERGE_FROM_STREAM:
                T0.f_2 input = (T0.f_2)arg0;
                T0.i_2 extensionRegistry = (T0.i_2)arg1;
                boolean done = false;

                while(!done) {
                    try {
                        int tag = input.r();
                        T0.k_2.b_2 builder;
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 shifted left three bits with low bits 2: (1 << 3)
                            // | 2 = 10. Tag 18 for field 2 follows the same rule: (2 << 3) | 2 =
                            // 18.
                            case 10:
                                builder = null;
                                // If a header was already read, the new one is merged into it
                                // rather than replacing it. A field that appears twice therefore
                                // combines both copies.
                                if (this.header != null) {
                                    builder = (Envelope.Builder)this.header.c();
                                }

                                this.header = input.k(Envelope.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.p(this.header);
                                    this.header = (Envelope)builder.k();
                                }
                                break;
                            case 18:
                                builder = null;
                                if (this.body != null) {
                                    builder = (Wrapper.WrapperBuilder)this.body.c();
                                }

                                this.body = input.k(Wrapper.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.p(this.body);
                                    this.body = (Wrapper)builder.k();
                                }
                                break;
                            default:
                                // Any other tag goes to input.v. A false result ends the loop just
                                // like tag 0 does.
                                if (!input.v(tag)) {
                                    done = true;
                                }
                        }
                    } catch (T0.m_2 e) {
                        // Every failure leaves as a RuntimeException, including plain
                        // IOExceptions, which are first wrapped in T0.m_2. Callers see no checked
                        // exception from this path.
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new T0.m_2(e.getMessage())).z0(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // The merge loop falls through to here once it is done, so MERGE_FROM_STREAM returns
            // defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Double-checked locking on the volatile field creates the parser at most once,
                // even under concurrent first calls.
                if (parser == null) {
                    synchronized(Bundle2.class) {
                        if (parser == null) {
                            parser = new T0.k_2.c_2<>(defaultInstance);
                        }
                    }
                }

                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        // This runs once, after defaultInstance is constructed and before any getter can hand it
        // out.
        defaultInstance.s();
    }

    public static final class Builder extends T0.k_2.b_2<Bundle2, Bundle2.Builder> implements T0.q_2 {
        /**
         * Every Builder setter calls this.m() before it touches this.c. Keep that order in any new
         * setter.
         */
        public Builder setHeader(Envelope value) {
            this.m();
            ((Bundle2)this.c).setHeader(value);
            return this;
        }

        public Builder setBody(Wrapper value) {
            this.m();
            ((Bundle2)this.c).setBody(value);
            return this;
        }

        private Builder() {
            super(Bundle2.defaultInstance);
        }
    }
}
