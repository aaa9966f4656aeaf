package app.messages;

import java.io.IOException;

/**
 * Snapshot message with kind (1), details (2) and content (3). Zero, null or empty means unset and
 * costs no bytes.
 */
public final class Snapshot extends T0.k_2<Snapshot, Snapshot.Builder> implements T0.q_2 {

    private int kind;
    private Counter details;
    private T0.e_2 content;
    private static final Snapshot defaultInstance = new Snapshot();
    private static volatile T0.s_2<Snapshot> parser;

    private Snapshot() {
        // Content starts as the shared empty value T0.e_2.c, so it is never null and isEmpty can
        // always be called on it.
        this.content = T0.e_2.c;
    }

    public static Snapshot getDefaultInstance() {
        return defaultInstance;
    }

    public static Builder newBuilder() {
        return defaultInstance.c();
    }

    public static Snapshot parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    public static T0.s_2<Snapshot> parser() {
        return defaultInstance.e();
    }

    /**
     * getClass() rejects null, which keeps content non-null for a() and d().
     */
    private void setContent(T0.e_2 value) {
        value.getClass();
        this.content = value;
    }

    private void setDetails(Counter value) {
        value.getClass();
        this.details = value;
    }

    private void setKind(int value) {
        this.kind = value;
    }

    public T0.e_2 getContent() {
        return this.content;
    }

    /**
     * An unset details field reads as Counter.instance(), never null.
     */
    public Counter getDetails() {
        return this.details == null ? Counter.instance() : this.details;
    }

    public int getKind() {
        return this.kind;
    }

    @Override
    public int a() {
        // The value -1 in d marks the size as uncomputed, and afterwards the cached value is
        // reused, so fields must not change after the first call.
        int size = this.d;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            // Despite its name, this local holds the kind value. It adds bytes only when the value
            // is non-zero.
            int serializedSize = this.kind;
            if (serializedSize != 0) {
                size = 0 + T0.g_2.r(1, serializedSize);
            }

            if (this.details != null) {
                size += T0.g_2.m(2, this.getDetails());
            }

            // Content is skipped when empty by content, whichever instance holds it.
            if (!this.content.isEmpty()) {
                size += T0.g_2.g(3, this.content);
            }

            this.d = size;
            return size;
        }
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        // Fields are written in order 1, 2, 3 under the same conditions as a(). Any change here
        // needs the matching change there.
        int serializedSize = this.kind;
        if (serializedSize != 0) {
            output.D(1, serializedSize);
        }

        if (this.details != null) {
            output.B(2, this.getDetails());
        }

        if (!this.content.isEmpty()) {
            output.y(3, this.content);
        }

    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Snapshot();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2)arg0;
                Snapshot other = (Snapshot)arg1;
                int copyOfKind = this.kind;
                boolean kindIsSet = copyOfKind != 0;
                int otherKind = other.kind;
                this.kind = visitor.h(kindIsSet, copyOfKind, otherKind != 0, otherKind);
                this.details = visitor.g(this.details, other.details);
                T0.e_2 copyOfContent = this.content;
                T0.e_2 emptyContent = T0.e_2.c;
                // During a visit, only the very instance T0.e_2.c counts as unset; another empty
                // value counts as set.
                boolean contentIsSet = copyOfContent != emptyContent;
                T0.e_2 otherContent = other.content;
                this.content = visitor.d(contentIsSet, copyOfContent, otherContent != emptyContent, otherContent);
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
                            // Tag 8 is (1 << 3) | 0 for kind, tag 18 is (2 << 3) | 2 for details,
                            // and tag 26 is (3 << 3) | 2 for content.
                            case 8:
                                // For kind and content, a repeated tag overwrites and the last
                                // value wins. Details are merged instead.
                                this.kind = input.s();
                                break;
                            case 18:
                                builder = null;
                                // Existing details are merged with the newly read value, so two
                                // copies on the wire combine.
                                if (this.details != null) {
                                    builder = (Counter.Builder)this.details.c();
                                }

                                this.details = input.k(Counter.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.p(this.details);
                                    this.details = (Counter)builder.k();
                                }
                                break;
                            case 26:
                                this.content = input.i();
                                break;
                            default:
                                if (!input.v(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (T0.m_2 e) {
                        // Every parse failure leaves as a RuntimeException. IOExceptions are first
                        // wrapped in T0.m_2.
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new T0.m_2(e.getMessage())).z0(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // After the loop, control falls through here and MERGE_FROM_STREAM returns
            // defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Double-checked locking on the volatile field ensures the parser is created once.
                if (parser == null) {
                    synchronized(Snapshot.class) {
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
        defaultInstance.s();
    }

    public static final class Builder extends T0.k_2.b_2<Snapshot, Snapshot.Builder> implements T0.q_2 {

        /**
         * Each setter calls this.m() before writing into this.c. New setters must keep that order.
         */
        public Builder setContent(T0.e_2 value) {
            this.m();
            ((Snapshot)this.c).setContent(value);
            return this;
        }

        public Builder setDetails(Counter value) {
            this.m();
            ((Snapshot)this.c).setDetails(value);
            return this;
        }

        public Builder setKind(int value) {
            this.m();
            ((Snapshot)this.c).setKind(value);
            return this;
        }

        private Builder() {
            super(Snapshot.defaultInstance);
        }

    }
}
