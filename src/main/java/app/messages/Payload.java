/*
 * Holds a nested SearchResults as field 3 and a byte string as field 2, and converts them to and
 * from the protocol buffer wire format on the lite runtime. No field uses number 1, so a field 1
 * in the input goes to the unknown-field branch and is dropped. Values change only through
 * PayloadBuilder or through parsing and merging. getSerializedSize and writeTo apply the same skip
 * rules, and dynamicMethod serves the runtime's requests for instances, builders, merges, stream
 * parsing and the shared parser.
 */
package app.messages;

import java.io.IOException;
import com.google.protobuf.Parser;

public final class Payload extends com.google.protobuf.GeneratedMessageLite<Payload,
        Payload.PayloadBuilder>
        implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Null while unset. getHeader substitutes the SearchResults default instance, but sizing and
     * writing test this field directly.
     */
    private app.messages.SearchResults header_;
    /**
     * Never null: the constructor sets ByteString.EMPTY and setData refuses null.
     */
    private com.google.protobuf.ByteString data_;

    private Payload() {
        data_ = com.google.protobuf.ByteString.EMPTY;
    }

    public static PayloadBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Takes a byte array; malformed input throws InvalidProtocolBufferException.
     */
    public static Payload parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    private void setHeader(app.messages.SearchResults value) {
        // getClass() doubles as a null check, throwing NullPointerException before the field is
        // set.
        value.getClass();
        header_ = value;

    }

    private void setData(com.google.protobuf.ByteString value) {
        value.getClass();
        data_ = value;
    }

    public app.messages.SearchResults getHeader() {
        // Never returns null, so a caller can't use it to tell an unset header from one set to the
        // default.
        return header_ == null ? app.messages.
                SearchResults.getDefaultInstance() : header_;
    }

    public com.google.protobuf.ByteString getData() {
        return data_;
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed; after the first call the cached value is returned,
        // which relies on built messages not changing.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        // Example: 200 data bytes cost 1 tag byte, a 2-byte length varint and the 200 bytes, 203
        // in total.
        if (!data_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, data_);
        }

        // A header that was set but equals the default still adds 2 bytes: one tag and a zero
        // length.
        if (header_ != null) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(
                    3,
                    getHeader());
        }

        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Field 2 is written before field 3, in number order, with the same tests as
        // getSerializedSize so that the size a container reserves matches.
        if (!data_.isEmpty()) {
            output.writeBytes(2, data_);
        }
        if (header_ != null) {
            output.writeMessage(3, getHeader());
        }
    }

    public static final class PayloadBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    Payload, PayloadBuilder>
            implements com.google.protobuf.MessageLiteOrBuilder {
        // Construct using app.messages.Payload.newBuilder()
        private PayloadBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public PayloadBuilder setHeader(app.messages.SearchResults value) {
            // copyOnWrite comes first so that a payload already built is not changed by later
            // builder calls.
            copyOnWrite();
            instance.setHeader(value);
            return this;
        }


        public PayloadBuilder setData(com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setData(value);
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
                return new app.messages.Payload();
            case NEW_BUILDER:
                return new app.messages.Payload.PayloadBuilder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                app.messages.Payload other = (app.messages.Payload) arg1;
                // In a merge, other's data replaces this one only if it is not the EMPTY instance,
                // and a non-null header from other is merged into this header or replaces a null
                // one.
                data_ = visitor.visitByteString(data_ != com.google.protobuf.ByteString.EMPTY, data_, other.data_ != com.google.protobuf.ByteString.EMPTY, other.data_);
                header_ = (app.messages.SearchResults) visitor.visitMessage(header_, other.header_);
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
                    // Loops until readTag returns 0 at end of input or skipField reports an
                    // end-group tag.
                    while (!done) {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 18 is field 2 length-delimited; 26 is field 3 length-delimited.
                            case 18: {
                                data_ = input.readBytes();
                                break;
                            }
                            case 26: {
                                // If a header was already read, the new one is merged over it, so
                                // fields present only in the earlier occurrence are kept.
                                app.messages.SearchResults.SearchResultsBuilder subBuilder = null;
                                if (header_ != null) {
                                    subBuilder = header_.toBuilder();
                                }
                                header_ = input.readMessage(
                                        app.messages.SearchResults.parser(),
                                        extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(header_);
                                    header_ = subBuilder.buildPartial();
                                }
                                break;
                            }
                            default: {
                                // Unknown tags, including any for field 1, are skipped without
                                // being stored.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // dynamicMethod can't declare checked exceptions, so the parse error is
                    // wrapped and carries the partly read payload.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER:
                // Lazy, double-checked creation; the volatile PARSER ensures every thread sees the
                // same fully built parser.
                if (PARSER == null) {
                    synchronized (app.messages.Payload.class) {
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

    private static final app.messages.Payload DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new app.messages.Payload();
        // Frozen so that the shared default handed to builders and parseFrom can't change.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile Parser<app.messages.Payload> PARSER;
}
