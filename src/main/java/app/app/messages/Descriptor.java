package app.messages;

import java.io.IOException;

/**
 * Descriptor message with major (1), minor (2), hashAlgorithm (3, kept as its raw int) and digest
 * (4).
 */
public final class Descriptor extends T0.k_2<Descriptor, Descriptor.Builder> implements T0.q_2 {
    private int major;
    private int minor;
    /**
     * Stored as a number so that values with no HashAlgorithm constant survive parsing and
     * re-serialising unchanged.
     */
    private int hashAlgorithm;
    private Digest digest;
    private static final Descriptor defaultInstance = new Descriptor();
    private static volatile T0.s_2<Descriptor> parser;

    private Descriptor() {
    }

    public static Descriptor getDefaultInstance() {
        return defaultInstance;
    }

    public static T0.s_2<Descriptor> parser() {
        return defaultInstance.e();
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public HashAlgorithm getHashAlgorithm() {
        // Numbers with no matching constant come back as UNRECOGNIZED rather than null.
        HashAlgorithm result = HashAlgorithm.forNumber(this.hashAlgorithm);
        return result == null ? HashAlgorithm.UNRECOGNIZED : result;
    }

    public Digest getDigest() {
        return this.digest == null ? Digest.getDefaultInstance() : this.digest;
    }

    @Override
    public int a() {
        // The value -1 in d means the size is uncomputed. Defaults add nothing: an all-zero
        // descriptor with no digest has size 0.
        int size = this.d;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            int majorValue = this.major;
            if (majorValue != 0) {
                size = 0 + T0.g_2.r(1, majorValue);
            }

            int minorValue = this.minor;
            if (minorValue != 0) {
                size += T0.g_2.r(2, minorValue);
            }

            // hashAlgorithm is skipped when it equals UNKNOWN_HASH's number, in both a() and d().
            if (this.hashAlgorithm != HashAlgorithm.UNKNOWN_HASH.getNumber()) {
                size += T0.g_2.i(3, this.hashAlgorithm);
            }

            if (this.digest != null) {
                size += T0.g_2.m(4, this.getDigest());
            }

            this.d = size;
            return size;
        }
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        // Fields are written in order 1 to 4 under the same conditions a() counts them.
        int majorValue = this.major;
        if (majorValue != 0) {
            output.D(1, majorValue);
        }

        int minorValue = this.minor;
        if (minorValue != 0) {
            output.D(2, minorValue);
        }

        if (this.hashAlgorithm != HashAlgorithm.UNKNOWN_HASH.getNumber()) {
            output.z(3, this.hashAlgorithm);
        }

        if (this.digest != null) {
            output.B(4, this.getDigest());
        }

    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Descriptor();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Descriptor.Builder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2)arg0;
                Descriptor other = (Descriptor)arg1;
                int copyOfMajor = this.major;
                boolean majorIsSet = copyOfMajor != 0;
                int otherMajor = other.major;
                this.major = visitor.h(majorIsSet, copyOfMajor, otherMajor != 0, otherMajor);
                int copyOfMinor = this.minor;
                boolean minorIsSet = copyOfMinor != 0;
                int otherMinor = other.minor;
                this.minor = visitor.h(minorIsSet, copyOfMinor, otherMinor != 0, otherMinor);
                int copyOfHashAlgorithm = this.hashAlgorithm;
                // Here "set" means non-zero, while a() and d() compare against
                // UNKNOWN_HASH.getNumber().
                boolean hashAlgorithmIsSet = copyOfHashAlgorithm != 0;
                int otherHashAlgorithm = other.hashAlgorithm;
                this.hashAlgorithm = visitor.h(hashAlgorithmIsSet, copyOfHashAlgorithm, otherHashAlgorithm != 0, otherHashAlgorithm);
                // The digest is combined by the visitor like the other sub-message fields.
                this.digest = visitor.g(this.digest, other.digest);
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
                            // Tags are field number shifted left three bits plus the wire type.
                            // Tags 8, 16 and 24 are varints for fields 1 to 3: (3 << 3) | 0 = 24.
                            // Tag 34 is (4 << 3) | 2 for the digest.
                            case 8:
                                this.major = input.s();
                                break;
                            case 16:
                                this.minor = input.s();
                                break;
                            case 24:
                                // The raw number is kept even if no HashAlgorithm constant matches
                                // it.
                                this.hashAlgorithm = input.j();
                                break;
                            case 34:
                                T0.k_2.b_2 builder = null;
                                // A repeated digest is merged into the earlier one instead of
                                // replacing it.
                                if (this.digest != null) {
                                    builder = (Digest.Builder)this.digest.c();
                                }

                                this.digest = input.k(Digest.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.p(this.digest);
                                    this.digest = (Digest)builder.k();
                                }
                                break;
                            default:
                                // A false result from input.v stops the loop, the same as tag 0.
                                if (!input.v(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (T0.m_2 e) {
                        throw new RuntimeException(e.z0(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new T0.m_2(e.getMessage())).z0(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // The finished merge loop falls through and returns defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // The parser is created lazily and only once, via double-checked locking on a
                // volatile field.
                if (parser == null) {
                    synchronized(Descriptor.class) {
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

    public static final class Builder extends T0.k_2.b_2<Descriptor, Builder> implements T0.q_2 {
        private Builder() {
            super(Descriptor.defaultInstance);
        }
    }
}
