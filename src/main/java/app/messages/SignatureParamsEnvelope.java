/*
 * Wraps one optional SignatureParams sub-message at field 2 as a lite protobuf message. Unlike the
 * scalar fields of SignatureParams, presence here is tracked by a null reference: a null params is
 * neither counted nor written, while getParams hides the null behind the default instance. The
 * runtime parses through MERGE_FROM_STREAM in dynamicMethod, which reads the nested message with
 * SignatureParams.parser() and merges repeated occurrences, and VISIT combines the params of two
 * envelopes. The frozen DEFAULT_INSTANCE is the template for the builder and the shared parser.
 */
package app.messages;

import java.io.IOException;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

// Contains only a SignatureParams params message at field 2.
public final class SignatureParamsEnvelope extends GeneratedMessageLite<SignatureParamsEnvelope, SignatureParamsEnvelope.Builder> implements MessageLiteOrBuilder {

    /**
     * params starts null, which means field 2 is absent.
     */
    private SignatureParamsEnvelope() {}


    /**
     * Null until field 2 is parsed or merged in.
     */
    private SignatureParams params;

    /**
     * Never returns null. When params is absent, this returns
     * SignatureParams.getDefaultInstance().
     */
    public SignatureParams getParams() {
        SignatureParams result = params;
        if (result == null) {
            return SignatureParams.getDefaultInstance();
        }

        return result;
    }


    /**
     * Shared empty instance, made immutable once, used by the builder and the parser.
     */
    private static final SignatureParamsEnvelope DEFAULT_INSTANCE;
    static {
        SignatureParamsEnvelope nf = new SignatureParamsEnvelope();
        DEFAULT_INSTANCE = nf; nf.makeImmutable();
    }

    public static SignatureParamsEnvelope getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<SignatureParamsEnvelope> PARSER;

    public static Parser<SignatureParamsEnvelope> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }


    /**
     * The builder declares no setters, so params gets a value only by parsing or by merging
     * another SignatureParamsEnvelope.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<SignatureParamsEnvelope, SignatureParamsEnvelope.Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    public int getSerializedSize() {
        int memoized = this.memoizedSerializedSize;
        if (memoized != -1) {
            return memoized;
        }
        int size = 0;
        // Only a set params is counted, so an SignatureParamsEnvelope without it serializes to zero bytes.
        if (params != null) {
            // The size covers the tag, the length prefix and the nested message, whose own size is
            // memoized inside it. A params holding only hashType 1 is 2 bytes, so the envelope is
            // 4: tag 18, length 2 and those 2 bytes.
            size += CodedOutputStream.computeMessageSize(2, getParams());
        }

        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // This must skip exactly what getSerializedSize skips, so the size matches the bytes
        // written.
        if (params != null)
            output.writeMessage(2, getParams());
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new SignatureParamsEnvelope();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                SignatureParamsEnvelope other = (SignatureParamsEnvelope) arg1;
                // The visitor combines this params with the other message's params.
                params = visitor.visitMessage(params, other.params);
                return this;
            case MAKE_IMMUTABLE:
                // Returns without freezing anything; the envelope holds no list to freeze.
                return null;
            case NEW_BUILDER:
                return new SignatureParamsEnvelope.Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking on the volatile PARSER.
                if (PARSER == null) {
                    synchronized (SignatureParamsEnvelope.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite registry = (ExtensionRegistryLite) arg1;
                boolean done = false;

                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 18 = (2 << 3) | 2, field 2 length-delimited. A second occurrence
                            // is merged into the first.
                            case 18:
                                SignatureParams current = params;
                                // The builder is taken before the read so that the earlier params
                                // can be merged with the new one. For example, a first occurrence
                                // with hashType 1 and a second with curve 2 leave params with both
                                // set; a field non-zero in both takes the second value.
                                SignatureParams.Builder paramsBuilder = current != null ? current.toBuilder() : null;
                                SignatureParams parsed = input.readMessage(SignatureParams.parser(), registry);
                                // Set first so that, with no earlier params, the parsed message is
                                // kept as it is.
                                params = parsed;
                                if (paramsBuilder != null) {
                                    paramsBuilder.mergeFrom(parsed);
                                    // buildPartial returns the merged result without a
                                    // required-field check.
                                    params = paramsBuilder.buildPartial();
                                }
                                break;
                            default:
                                // skipField returns false at an end-group tag, which ends the
                                // parse.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors leave as a RuntimeException that carries the partly read
                        // message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are wrapped in InvalidProtocolBufferException first,
                        // so every failure surfaces in the same form.
                        throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
