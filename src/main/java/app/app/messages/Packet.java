package app.messages;

import java.io.IOException;

/**
 * Packet message with sequence (field 1), meta (field 2) and payload (field 3). Zero, null or
 * empty means unset and costs no bytes.
 */
public final class Packet extends T0.k_2<Packet, Packet.Builder> implements T0.q_2 {

    private int sequence;
    private Descriptor meta;
    private T0.e_2 payload;
    private static final Packet defaultInstance = new Packet();
    private static volatile T0.s_2<Packet> parser;

    private Packet() {
        // Payload starts as the shared empty value T0.e_2.c rather than null, so getPayload never
        // returns null and a() can call isEmpty safely.
        this.payload = T0.e_2.c;
    }

    public static Packet.Builder newBuilder() {
        return defaultInstance.c();
    }

    public static Packet parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    /**
     * A null payload is rejected by getClass(), which keeps the non-null rule that a() and d()
     * rely on.
     */
    private void setPayload(T0.e_2 value) {
        value.getClass();
        this.payload = value;
    }

    private void setMeta(Descriptor value) {
        value.getClass();
        this.meta = value;
    }

    private void setSequence(int value) {
        this.sequence = value;
    }

    /**
     * Unlike getMeta, this getter returns the field directly; it is never null because of the
     * constructor and setPayload.
     */
    public T0.e_2 getPayload() {
        return this.payload;
    }

    public Descriptor getMeta() {
        return this.meta == null ? Descriptor.getDefaultInstance() : this.meta;
    }

    public int getSequence() {
        return this.sequence;
    }

    @Override
    public int a() {
        // The value -1 in d means "not yet computed", and once computed the size is reused. For
        // example, with only sequence set to 0, nothing is counted and the size stays 0.
        int size = this.d;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            int sequenceValue = this.sequence;
            // A sequence of 0 is treated as unset: it is skipped here and in d(), so a parsed copy
            // also reads 0.
            if (sequenceValue != 0) {
                size = 0 + T0.g_2.r(1, sequenceValue);
            }

            if (this.meta != null) {
                size += T0.g_2.m(2, this.getMeta());
            }

            // Emptiness is tested by content, not by identity, so any empty byte value is left
            // out.
            if (!this.payload.isEmpty()) {
                size += T0.g_2.g(3, this.payload);
            }

            this.d = size;
            return size;
        }
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        // Fields are written in ascending order 1, 2, 3, with the same skip rules as a(). The two
        // methods must stay in step or the cached size will be wrong.
        int sequenceValue = this.sequence;
        if (sequenceValue != 0) {
            output.D(1, sequenceValue);
        }

        if (this.meta != null) {
            output.B(2, this.getMeta());
        }

        if (!this.payload.isEmpty()) {
            output.y(3, this.payload);
        }

    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Packet();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Packet.Builder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2)arg0;
                Packet other = (Packet)arg1;
                int copyOfSequence = this.sequence;
                boolean sequenceIsSet = copyOfSequence != 0;
                int otherSequence = other.sequence;
                // Scalar merge passes "is set" as non-zero for both sides, so a zero on either
                // side counts as absent.
                this.sequence = visitor.h(sequenceIsSet, copyOfSequence, otherSequence != 0, otherSequence);
                this.meta = visitor.g(this.meta, other.meta);
                T0.e_2 copyOfPayload = this.payload;
                T0.e_2 emptyPayload = T0.e_2.c;
                // Here "set" is decided by identity with T0.e_2.c, not by isEmpty. Only the shared
                // empty instance counts as unset during a visit.
                boolean payloadIsSet = copyOfPayload != emptyPayload;
                T0.e_2 otherPayload = other.payload;
                this.payload = visitor.d(payloadIsSet, copyOfPayload, otherPayload != emptyPayload, otherPayload);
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
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 8 is (1 << 3) | 0 for the varint sequence, tag 18 is (2 << 3) |
                            // 2 for meta, and tag 26 is (3 << 3) | 2 for payload.
                            case 8:
                                // For a scalar, a repeated tag overwrites, so the last value read
                                // wins. Meta, by contrast, is merged.
                                this.sequence = input.s();
                                break;
                            case 18:
                                T0.k_2.b_2 builder = null;
                                // An existing meta is merged with the newly read one instead of
                                // being replaced.
                                if (this.meta != null) {
                                    builder = (Descriptor.Builder)this.meta.c();
                                }

                                this.meta = input.k(Descriptor.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.p(this.meta);
                                    this.meta = (Descriptor)builder.k();
                                }
                                break;
                            case 26:
                                this.payload = input.i();
                                break;
                            default:
                                if (!input.v(tag)) {
                                    done = true;
                                }
                        }
                    } catch (T0.m_2 e) {
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new T0.m_2(e.getMessage())).z0(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // The parse loop falls through here after finishing, so MERGE_FROM_STREAM returns
            // defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Double-checked locking on the volatile field creates the parser only once.
                if (parser == null) {
                    synchronized(Packet.class) {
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

    public static final class Builder extends T0.k_2.b_2<Packet, Builder> implements T0.q_2 {


        public Builder setPayload(T0.e_2 value) {
            this.m();
            ((Packet)this.c).setPayload(value);
            return this;
        }

        public Builder setMeta(Descriptor value) {
            this.m();
            ((Packet)this.c).setMeta(value);
            return this;
        }

        public Builder setSequence(int value) {
            this.m();
            ((Packet)this.c).setSequence(value);
            return this;
        }

        private Builder() {
            super(Packet.defaultInstance);
        }

    }
}
