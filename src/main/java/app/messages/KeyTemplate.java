package app.messages;

import java.io.IOException;

/**
 * Message with one optional field, params, written as field 1. An unset params is left out of the
 * encoding, and reads return the default KeyParams instead of null.
 */
public final class KeyTemplate extends T0.k_2<KeyTemplate, KeyTemplate.KeyTemplateBuilder> implements T0.q_2 {
    private static final KeyTemplate defaultInstance;
    private static volatile T0.s_2<KeyTemplate> parser;
    private KeyParams params;

    private KeyTemplate() {
    }

    public static final class KeyTemplateBuilder extends T0.k_2.b_2<KeyTemplate, KeyTemplateBuilder> implements T0.q_2 {
        private KeyTemplateBuilder() {
            super(KeyTemplate.defaultInstance);
        }
    }

    public static KeyTemplate parseFrom(T0.e_2 data) throws T0.m_2 {
        return T0.k_2.v(defaultInstance, data);
    }

    public KeyParams getParams() {
        KeyParams params = this.params;
        // Readers never see null. Use the field itself, not this getter, to tell "unset" from "set
        // to default".
        return params == null ? KeyParams.getDefaultInstance() : params;
    }

    @Override
    public int a() {
        // -1 means the size has not been computed yet. Any later change to params must happen
        // before the first call, or the cached size goes stale.
        int cached = this.d;
        if (cached != -1) {
            return cached;
        }
        // Field 1 adds bytes only when present, so an empty KeyTemplate encodes to zero bytes.
        int size = this.params != null ? 0 + T0.g_2.m(1, getParams()) : 0;
        this.d = size;
        return size;
    }

    @Override
    public void d(T0.g_2 output) throws IOException {
        if (this.params != null) {
            output.B(1, getParams());
        }
    }

    @Override
    protected final Object m(T0.k_2.i_2 methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyTemplate();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new KeyTemplate.KeyTemplateBuilder();
            case VISIT:
                T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
                KeyTemplate other = (KeyTemplate) arg1;
                // Merges params with the other instance's params. Presence is judged by null, not
                // by content.
                this.params = visitor.g(this.params, other.params);
                T0.k_2.h_2 mergeVisitor = T0.k_2.h_2.a;
                return this;
            case MERGE_FROM_STREAM:
                boolean done = false;
                T0.f_2 input = (T0.f_2) arg0;
                T0.i_2 extensionRegistry = (T0.i_2) arg1;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        int tag = input.r();
                        if (tag != 0) {
                            // 10 is (1 << 3) | 2: field 1 with the length-delimited wire type. Any
                            // other tag is skipped, and reading stops if it cannot be skipped.
                            if (tag != 10) {
                                if (!input.v(tag)) {
                                    break;
                                }
                            } else {
                                // A second occurrence of field 1 is merged into the params already
                                // read rather than replacing them.
                                KeyParams.KeyParamsBuilder builder = this.params != null ? (KeyParams.KeyParamsBuilder) this.params.c() : null;
                                KeyParams keyParams = input.k(KeyParams.parser(), extensionRegistry);
                                this.params = keyParams;
                                if (builder != null) {
                                    builder.p(keyParams);
                                    this.params = builder.k();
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
            // After the loop ends, control falls through here and on to the final return of
            // defaultInstance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    // Double-checked locking on the volatile field creates the parser only once,
                    // even under concurrent calls.
                    synchronized (KeyTemplate.class) {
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

    static {
        KeyTemplate keyTemplate = new KeyTemplate();
        defaultInstance = keyTemplate;
        keyTemplate.s();
    }
}
