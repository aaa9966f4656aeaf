/*
 * Wraps a single KeyParams as field 1 of a protobuf-lite message and offers parseFrom to decode
 * one from a ByteString. Presence of params is decided by null: a set but empty KeyParams is still
 * written, an unset one is not, and getParams reports an unset field as the KeyParams default
 * instance. dynamicMethod builds instances, builders and the parser, merges two templates and
 * reads fields from a stream. When the stream repeats the params field, the copies are merged into
 * one.
 */
package app.messages;

import java.io.IOException;

public final class KeyTemplate extends com.google.protobuf.GeneratedMessageLite<KeyTemplate, KeyTemplate.KeyTemplateBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
    private static final KeyTemplate defaultInstance;
    private static volatile com.google.protobuf.Parser<KeyTemplate> parser;
    /**
     * null when never set or parsed; only then is field 1 left out of the output.
     */
    private KeyParams params;

    private KeyTemplate() {
    }

    public static final class KeyTemplateBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<KeyTemplate, KeyTemplateBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
        private KeyTemplateBuilder() {
            super(KeyTemplate.defaultInstance);
        }
    }

    public static KeyTemplate parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        // Parses using the default instance as prototype; malformed bytes surface as
        // InvalidProtocolBufferException.
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    public KeyParams getParams() {
        KeyParams params = this.params;
        // Never returns null, so an unset field and an empty KeyParams look the same to callers.
        return params == null ? KeyParams.getDefaultInstance() : params;
    }

    @Override
    public int getSerializedSize() {
        int cached = this.memoizedSerializedSize;
        if (cached != -1) {
            return cached;
        }
        // Example: params with own size 10 add 1 tag byte + 1 length byte + 10 = 12; null params
        // give a total of 0, an empty message.
        int size = this.params != null ? 0 + com.google.protobuf.CodedOutputStream.computeMessageSize(1, getParams()) : 0;
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        if (this.params != null) {
            // Written only when non-null, the same test as in getSerializedSize, so the cached
            // size matches the bytes.
            output.writeMessage(1, getParams());
        }
    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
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
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                KeyTemplate other = (KeyTemplate) arg1;
                // visitMessage receives both params values, nulls included, and decides which to
                // keep or how to combine them.
                this.params = visitor.visitMessage(this.params, other.params);
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                boolean done = false;
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag != 0) {
                            // Only tag 10 (field 1, length-delimited) is read; every other tag is
                            // skipped.
                            if (tag != 10) {
                                if (!input.skipField(tag)) {
                                    // This break leaves the while loop itself, ending the read
                                    // just as done = true does elsewhere.
                                    break;
                                }
                            } else {
                                // A builder is taken from the current params first, so a repeated
                                // field 1 merges into it instead of replacing it.
                                KeyParams.KeyParamsBuilder builder = this.params != null ? (KeyParams.KeyParamsBuilder) this.params.toBuilder() : null;
                                KeyParams keyParams = input.readMessage(KeyParams.parser(), extensionRegistry);
                                this.params = keyParams;
                                if (builder != null) {
                                    builder.mergeFrom(keyParams);
                                    this.params = builder.buildPartial();
                                }
                            }
                        } else {
                            // A tag of 0 marks the end of input.
                            done = true;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // The partly filled message is attached to the exception before it is
                        // rethrown unchecked.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            // Control falls into this case once reading stops, so the method returns the default
            // instance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // The parser is built once on first request; the second null test inside the lock
                // stops two threads from both creating it.
                if (parser == null) {
                    synchronized (KeyTemplate.class) {
                        if (parser == null) {
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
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
        // Runs once at class initialization, so defaultInstance is set before any static method or
        // builder can read it.
        KeyTemplate keyTemplate = new KeyTemplate();
        defaultInstance = keyTemplate;
        keyTemplate.makeImmutable();
    }
}
