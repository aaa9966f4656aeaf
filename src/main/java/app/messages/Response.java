/*
 * Holds a 32-bit status (field 1), a nested Digest header (field 2) and a byte body (field 3), and
 * converts them to and from the protocol buffer wire format on the lite runtime. Builders apply
 * changes through the private setters after copyOnWrite. Parsing reads tags into the same fields
 * and merges a repeated header. getSerializedSize and writeTo share one set of skip tests, so
 * zero, empty or unset values never reach the wire. dynamicMethod is the single entry point the
 * runtime calls for instances, builders, merges, stream parsing and the shared parser.
 */
package app.messages;

import java.io.IOException;
import com.google.protobuf.Parser;

public final class Response extends com.google.protobuf.GeneratedMessageLite<Response, Response.ResponseBuilder>
        implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Never null: it starts as ByteString.EMPTY and setBody refuses null.
     */
    private com.google.protobuf.ByteString body_;
    /**
     * A status of 0 can't be told apart from an unset one, since neither is written.
     */
    private int status_;
    /**
     * Null until set; getHeader then returns Digest's default instance.
     */
    private app.messages.Digest header_;


    private Response() {
        body_ = com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * Returns the shared immutable default, with status 0, no header and an empty body.
     */
    public static Response getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Response.ResponseBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Response parseFrom(com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    /**
     * Returns the parser created lazily in GET_PARSER.
     */
    public static com.google.protobuf.Parser<Response> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setBody(com.google.protobuf.ByteString value) {
        // getClass() is used as a null check: null throws NullPointerException.
        value.getClass();
        body_ = value;
    }

    private void setStatus(int value) {

        status_ = value;
    }

    private void setHeader(app.messages.Digest value) {
        value.getClass();
        header_ = value;

    }

    public com.google.protobuf.ByteString getBody() {
        return body_;
    }

    @Override
public int getSerializedSize() {
        // Cached after the first computation; -1 means not computed yet.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        // Example: status 404 needs a 2-byte varint plus a tag byte, 3 bytes in all. Status -1 is
        // sign-extended and costs 11.
        if (status_ != 0) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(
                    1, status_);
        }

        // Tests the raw field, not getHeader, so an unset header adds nothing while a header set
        // to the default adds 2 bytes.
        if (header_ != null) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(
                    2,
                    getHeader());
        }

    // Body bytes add a tag, a length varint and the content: 10 bytes give 1 + 1 + 10 = 12.
    if(!body_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream.computeBytesSize(3, body_);
    }

        memoizedSerializedSize = size;
        return size;
}

    @Override
public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // Writes in field-number order with the same tests as getSerializedSize. If the two differ,
    // the length prefix a containing message writes won't match.
    if (status_ != 0) {
        output.writeInt32(1, status_);
    }
    if (header_ != null) {
        output.writeMessage(2, getHeader());
    }
    if(!body_.isEmpty()) {
        output.writeBytes(3, body_);
    }
}

public app.messages.Digest getHeader() {
    // Never null, so callers may chain into the header without a presence check.
    return header_ == null ? app.messages.Digest.getDefaultInstance() : header_;
}

public int getStatus() {
    return status_;
}

    public static final class ResponseBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    Response, ResponseBuilder>
            implements com.google.protobuf.MessageLiteOrBuilder {
        // Construct using app.messages.Response.newBuilder()
        private ResponseBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public ResponseBuilder setBody(com.google.protobuf.ByteString value) {
            // copyOnWrite runs before each setter so that messages already built from this builder
            // stay unchanged.
            copyOnWrite();
            instance.setBody(value);
            return this;
        }


        public ResponseBuilder setStatus(int value) {
            copyOnWrite();
            instance.setStatus(value);
            return this;
        }

        public ResponseBuilder setHeader(app.messages.Digest value) {
            copyOnWrite();
            instance.setHeader(value);
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Response();
            case NEW_BUILDER:
                return new Response.ResponseBuilder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                Response other = (Response) arg1;
                // When merging, a non-zero status from other wins, a non-null header from other is
                // merged into this one, and other's body wins unless it is the EMPTY instance.
                status_ = visitor.visitInt(status_ != 0, status_, other.status_ != 0, other.status_);
                header_ = (app.messages.Digest) visitor.visitMessage(header_, other.header_);
                body_ = visitor.visitByteString(body_ != com.google.protobuf.ByteString.EMPTY, body_, other.body_ != com.google.protobuf.ByteString.EMPTY, other.body_);
                if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    // no presence bits to merge
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                boolean done = false;
                try {
                    // Ends at tag 0, which readTag returns at end of input, or at an end-group tag
                    // that skipField won't skip.
                    while (!done) {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 8 = field 1 varint, 18 = field 2 length-delimited, 26 = field 3
                            // length-delimited (field number times 8 plus wire type).
                            case 8: {
                                status_ = input.readInt32();
                                break;
                            }
                            case 18: {
                                // A header that appears twice in the input is merged with the
                                // earlier one instead of replacing it.
                                app.messages.Digest.DigestBuilder subBuilder = null;
                                if (header_ != null) {
                                    subBuilder = header_.toBuilder();
                                }
                                header_ = input.readMessage(
                                        app.messages.Digest.parser(),
                                        extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(header_);
                                    header_ = subBuilder.buildPartial();
                                }
                                break;
                            }
                            case 26: {
                                body_ = input.readBytes();
                                break;
                            }
                            default: {
                                // Unknown fields are read past and discarded, not kept for
                                // re-serialization.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Wrapped because dynamicMethod throws no checked exceptions; the partly read
                    // response is attached.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER:
                // Double-checked locking on the volatile field builds one parser the first time it
                // is needed.
                if (PARSER == null) {
                    synchronized (Response.class) {
                        if (PARSER == null) {
                            PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(
                                    DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
        }
        throw new UnsupportedOperationException();
    }

    private static final Response DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Response();
        // Frozen at class load because every builder and every parse starts from this shared
        // instance.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile Parser<Response> PARSER;
}
