/*
 * Bundles an EcParams, a BaseFragment and a format number into one protobuf-lite message. Nested
 * messages are tracked by null rather than by content: a non-null field is always written, even
 * when empty, while a null one reads back through its getter as the other type's default instance.
 * Serialization goes in field order keyParams (1), extra (2), format (3), and getSerializedSize
 * keeps its total in memoizedSerializedSize for later calls. When a stream repeats a nested field,
 * dynamicMethod merges the new copy into the one already held instead of replacing it.
 */
package app.messages;

import java.io.IOException;

public final class KeyParams extends com.google.protobuf.GeneratedMessageLite<KeyParams, KeyParams.KeyParamsBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
    private static final KeyParams defaultInstance;
    private static volatile com.google.protobuf.Parser<KeyParams> parser;
    /**
     * null means unset; getExtra hides this, so read the field directly where presence matters.
     */
    private BaseFragment extra;
    /**
     * Raw enum number, kept as an int so a number without a BaseItemAdapter constant is read and
     * written back unchanged.
     */
    private int format;
    private EcParams keyParams;

    private KeyParams() {
    }

    public static final class KeyParamsBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<KeyParams, KeyParamsBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
        private KeyParamsBuilder() {
            super(KeyParams.defaultInstance);
        }
    }

    static {
        KeyParams keyParams = new KeyParams();
        defaultInstance = keyParams;
        keyParams.makeImmutable();
    }

    public static KeyParams getDefaultInstance() {
        return defaultInstance;
    }

    public static com.google.protobuf.Parser<KeyParams> parser() {
        return defaultInstance.getParserForType();
    }

    public BaseFragment getExtra() {
        BaseFragment baseFragment = this.extra;
        // Never returns null, so callers cannot tell an unset field from an empty one through this
        // getter.
        return baseFragment == null ? BaseFragment.getDefaultInstance() : baseFragment;
    }

    public BaseItemAdapter getFormat() {
        BaseItemAdapter format = BaseItemAdapter.forNumber(this.format);
        // A number without a BaseItemAdapter constant reads as UNRECOGNIZED instead of null.
        return format == null ? BaseItemAdapter.UNRECOGNIZED : format;
    }

    public EcParams getKeyParams() {
        EcParams ecParams = this.keyParams;
        // Never returns null; an unset field looks like an empty EcParams here.
        return ecParams == null ? EcParams.getDefaultInstance() : ecParams;
    }

    @Override
    public int getSerializedSize() {
        int cached = this.memoizedSerializedSize;
        if (cached != -1) {
            return cached;
        }
        // Example: an EcParams whose own size is 36 adds 1 tag byte, 1 length byte and 36, so 38;
        // a non-null but empty EcParams still adds 2.
        int size = this.keyParams != null ? 0 + com.google.protobuf.CodedOutputStream.computeMessageSize(1, getKeyParams()) : 0;
        if (this.extra != null) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getExtra());
        }
        // Only a non-default format is counted. This must match the same test in writeTo(), or the
        // computed size and the bytes written would disagree.
        if (this.format != BaseItemAdapter.UNKNOWN_FORMAT.getNumber()) {
            size += com.google.protobuf.CodedOutputStream.computeEnumSize(3, this.format);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        if (this.keyParams != null) {
            // The field is non-null here, so getKeyParams returns it as is and its own size is the
            // one counted in getSerializedSize.
            output.writeMessage(1, getKeyParams());
        }
        if (this.extra != null) {
            output.writeMessage(2, getExtra());
        }
        if (this.format != BaseItemAdapter.UNKNOWN_FORMAT.getNumber()) {
            // Written as its raw number, so an unrecognized value is passed through unchanged.
            output.writeEnum(3, this.format);
        }
    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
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
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                KeyParams other = (KeyParams) arg1;
                // visitMessage receives both nested values, nulls included, and decides which to
                // keep or how to combine them.
                this.keyParams = visitor.visitMessage(this.keyParams, other.keyParams);
                this.extra = visitor.visitMessage(this.extra, other.extra);
                int format = this.format;
                // For the visitor the format counts as present when nonzero.
                boolean hasFormat = format != 0;
                int otherFormat = other.format;
                this.format = visitor.visitInt(hasFormat, format, otherFormat != 0, otherFormat);
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                boolean done = false;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        // readTag yields 0 at the end of input, handled in the else branch below.
                        int tag = input.readTag();
                        if (tag != 0) {
                            // 10 is field 1 length-delimited, 18 is field 2 length-delimited, 24
                            // is field 3 as varint.
                            if (tag == 10) {
                                // A builder is taken from the current value first, so a second
                                // occurrence of field 1 is merged into it field by field instead
                                // of overwriting it.
                                EcParams.EcParamsBuilder builder = this.keyParams != null ? (EcParams.EcParamsBuilder) this.keyParams.toBuilder() : null;
                                EcParams ecParams = input.readMessage(EcParams.parser(), extensionRegistry);
                                this.keyParams = ecParams;
                                if (builder != null) {
                                    builder.mergeFrom(ecParams);
                                    // buildPartial stores the merged result without an
                                    // initialization check.
                                    this.keyParams = builder.buildPartial();
                                }
                            } else if (tag == 18) {
                                // Same merge rule for field 2: an existing extra absorbs a
                                // repeated one.
                                BaseFragment.BaseFragmentBuilder builder2 = this.extra != null ? (BaseFragment.BaseFragmentBuilder) this.extra.toBuilder() : null;
                                BaseFragment baseFragment = input.readMessage(BaseFragment.parser(), extensionRegistry);
                                this.extra = baseFragment;
                                if (builder2 != null) {
                                    builder2.mergeFrom(baseFragment);
                                    this.extra = builder2.buildPartial();
                                }
                            } else if (tag == 24) {
                                this.format = input.readEnum();
                            } else if (!input.skipField(tag)) {
                                done = true;
                            }
                        } else {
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
            // Control falls into this case once the read loop ends, so the method then returns the
            // default instance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // The parser is built once on first request; the second null test inside the lock
                // stops two threads from both creating it.
                if (parser == null) {
                    synchronized (KeyParams.class) {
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
}
