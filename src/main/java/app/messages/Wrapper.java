/*
 * Holds a nested Digest header as field 1 and a 32-bit status as field 2, and converts them to and
 * from the protocol buffer wire format on the lite runtime. It carries the same two kinds of data
 * as Response's fields 1 and 2, but numbered the other way round. Response bytes parsed here
 * therefore hit tags 8 and 18, which both fall to the unknown-field branch and are dropped. Values
 * change through WrapperBuilder, parsing or merging. getSerializedSize and writeTo share their
 * skip tests, and dynamicMethod answers the runtime's generic requests.
 */
package app.messages;

import java.io.IOException;

public final class Wrapper extends com.google.protobuf.GeneratedMessageLite<Wrapper,
        Wrapper.WrapperBuilder>
        implements com.google.protobuf.MessageLiteOrBuilder {

    private int status_;
    /**
     * Null while unset; getHeader falls back to Digest's default instance.
     */
    private app.messages.Digest header_;



    /**
     * There is no byte-string field, so nothing needs initialising: the header starts null and the
     * status 0.
     */
    private Wrapper() {}

    /**
     * Returns the shared immutable default: no header, status 0.
     */
    public static Wrapper getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }


    public static Wrapper.WrapperBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Wrapper parseFrom(com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        // Malformed bytes throw InvalidProtocolBufferException; unknown fields are skipped.
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static com.google.protobuf.Parser<Wrapper> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setStatus(int value) {

        status_ = value;
    }

    private void setHeader(app.messages.Digest value) {
        // getClass() acts as a null check, throwing NullPointerException for null.
        value.getClass();
        header_ = value;

    }


    public int getStatus() {
        return status_;
    }

    public app.messages.Digest getHeader() {
        // Never null. An unset header and a default one read the same here, though only the one
        // that was set is written.
        return header_ == null ? app.messages.Digest.getDefaultInstance() : header_;
    }

    @Override
    public int getSerializedSize() {
        // Returns the cached size when it isn't -1, the marker for a size not yet computed.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        // Example: a header whose own size is 4 adds 1 tag byte, 1 length byte and 4, giving 6; an
        // unset header adds 0.
        if (header_ != null) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(
                    1,
                    getHeader());
        }

        // Status 1 adds computeInt32Size(2, 1) = 2 bytes; a negative status adds 11.
        if (status_ != 0) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(2, status_);
        }

        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Writes field 1 first, then field 2, each skipped on the same test as getSerializedSize
        // so that the computed and written lengths agree.
        if (header_ != null) {
            output.writeMessage(1, getHeader());
        }
        if (status_ != 0) {
            output.writeInt32(2, status_);
        }
    }

    public static final class WrapperBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    app.messages.Wrapper, WrapperBuilder>
            implements com.google.protobuf.MessageLiteOrBuilder {
        // Construct using app.messages.Wrapper.newBuilder()
        private WrapperBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public WrapperBuilder setStatus(int value) {
            // copyOnWrite runs first, so a Wrapper already built stays unchanged.
            copyOnWrite();
            instance.setStatus(value);
            return this;
        }


        public WrapperBuilder setHeader(app.messages.Digest value) {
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
                return new Wrapper();
            case NEW_BUILDER:
                return new WrapperBuilder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                Wrapper other = (Wrapper) arg1;
                // In a merge, a non-null header from other is merged into or replaces this header,
                // and other's status wins only if it is non-zero.
                header_ = (app.messages.Digest) visitor.visitMessage(header_, other.header_);
                status_ = visitor.visitInt(status_ != 0, status_, other.status_ != 0, other.status_);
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
                    // Reads until tag 0 at end of input, or until an end-group tag that skipField
                    // won't consume.
                    while (!done) {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 10 is field 1 length-delimited, 16 is field 2 varint (field number
                            // times 8 plus wire type).
                            case 10: {
                                // A second header in the input is merged into the first, so fields
                                // present only in the earlier one are kept.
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
                            case 16: {
                                status_ = input.readInt32();
                                break;
                            }
                            default: {
                                // Unknown fields are skipped and dropped.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Checked parse errors are wrapped because dynamicMethod declares none; the
                    // partly read wrapper is attached.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER:
                // A volatile PARSER plus double-checked locking creates one shared parser lazily.
                if (PARSER == null) {
                    synchronized (Wrapper.class) {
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

    private static final Wrapper DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Wrapper();
        // Frozen so that the default shared by builders, parseFrom and getDefaultInstance never
        // changes.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile com.google.protobuf.Parser<Wrapper> PARSER;
}
