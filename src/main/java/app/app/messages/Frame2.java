package app.messages;

import java.io.IOException;

/**
 * Frame2 message with descriptor (field 1) and flags (field 2). It has no public builder setters,
 * so values come only from parsing or merging.
 */
public final class Frame2 extends T0.k_2<Frame2, Frame2.Builder> implements T0.q_2 {

    private Descriptor descriptor;
    private int flags;
    private static final Frame2 defaultInstance = new Frame2();
    private static volatile T0.s_2<Frame2> parser;

    private Frame2() {
    }

    public static Frame2 parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    public int getFlags() {
        return this.flags;
    }

    public Descriptor getDescriptor() {
        // An unset descriptor reads as the shared Descriptor default, never null.
        return this.descriptor == null ? Descriptor.getDefaultInstance() : this.descriptor;
    }

    @Override
    public int a() {
        // The value -1 in d marks the size as uncomputed, and afterwards the cached value is
        // returned. Fields are counted only when non-null or non-zero.
        int size = this.d;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if (this.descriptor != null) {
                size = 0 + T0.g_2.m(1, this.getDescriptor());
            }

            int flagsValue = this.flags;
            if (flagsValue != 0) {
                size += T0.g_2.r(2, flagsValue);
            }

            this.d = size;
            return size;
        }
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        if (this.descriptor != null) {
            output.B(1, this.getDescriptor());
        }

        // Flags equal to 0 are not written, so 0 and "absent" are the same on the wire.
        int flagsValue = this.flags;
        if (flagsValue != 0) {
            output.D(2, flagsValue);
        }

    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Frame2();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Frame2.Builder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2)arg0;
                Frame2 other = (Frame2)arg1;
                // The descriptor is combined through the visitor, and flags are merged with
                // non-zero meaning set, so a zero never counts as present.
                this.descriptor = visitor.g(this.descriptor, other.descriptor);
                int copyOfFlags = this.flags;
                boolean flagsIsSet = copyOfFlags != 0;
                int otherFlags = other.flags;
                this.flags = visitor.h(flagsIsSet, copyOfFlags, otherFlags != 0, otherFlags);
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
                            // Tag 10 is (1 << 3) | 2 for the descriptor, and tag 16 is (2 << 3) |
                            // 0 for the flags varint.
                            case 10:
                                T0.k_2.b_2 builder = null;
                                // A descriptor that appears twice is merged with the earlier one
                                // rather than replacing it.
                                if (this.descriptor != null) {
                                    builder = (Descriptor.Builder)this.descriptor.c();
                                }

                                this.descriptor = input.k(Descriptor.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.p(this.descriptor);
                                    this.descriptor = (Descriptor)builder.k();
                                }
                                break;
                            case 16:
                                this.flags = input.s();
                                break;
                            default:
                                if (!input.v(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (T0.m_2 e) {
                        // Parse failures surface as RuntimeException. An IOException is first
                        // wrapped in T0.m_2.
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new T0.m_2(e.getMessage())).z0(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // After the loop ends, control falls through here and returns defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // The parser is built lazily and at most once, via double-checked locking on a
                // volatile field.
                if (parser == null) {
                    synchronized(Frame2.class) {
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

    public static final class Builder extends T0.k_2.b_2<Frame2, Frame2.Builder> implements T0.q_2 {
        private Builder() {
            super(Frame2.defaultInstance);
        }
    }
}
