/*
 * Holds a 32-bit count and a byte string and converts them to and from the protocol buffer wire
 * format on the lite runtime. Frame embeds it as field 3 and parses it through parser(). The two
 * fields use numbers 1 and 2, and each is left off the wire when it is zero or empty. Outside
 * parsing and merging, values change only through FrameMetaBuilder, and dynamicMethod serves the
 * runtime's requests for instances, builders, merges, stream parsing and the shared parser.
 */
package app.messages;

import java.io.IOException;

public final class FrameMeta extends com.google.protobuf.GeneratedMessageLite<FrameMeta,
        FrameMeta.FrameMetaBuilder>
        implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Never null: it starts as ByteString.EMPTY, and setData refuses null.
     */
    private com.google.protobuf.ByteString data_;
    private int count_;

    private FrameMeta() {
        data_ = com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * Frame.getMeta returns this instance when no meta is set, so it is shared and immutable.
     */
    public static FrameMeta getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }


    public static FrameMeta.FrameMetaBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static FrameMeta parseFrom(com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    /**
     * Returns the same lazily created parser as GET_PARSER below; Frame's stream parsing uses it
     * for nested meta fields.
     */
    public static com.google.protobuf.Parser<FrameMeta> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setData(com.google.protobuf.ByteString value) {
        // getClass() throws NullPointerException for null, so data_ can't become null through the
        // builder.
        value.getClass();
        data_ = value;
    }

    private void setCount(int value) {

        count_ = value;
    }

    public com.google.protobuf.ByteString getData() {
        return data_;
    }

    @Override
    public int getSerializedSize() {
        // Cached after the first call; -1 means not yet computed. Example: count 300 takes a
        // 2-byte varint plus 1 tag byte, 3 bytes. With 2 data bytes (1 + 1 + 2 = 4) the total is
        // 7.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (count_ != 0) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(
                    1, count_);
        }

        if (!data_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, data_);
        }

        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Must skip the same fields as getSerializedSize, because Frame sizes its meta field from
        // that number before this method writes the bytes.
        if (count_ != 0) {
            output.writeInt32(1, count_);
        }
        if (!data_.isEmpty()) {
            output.writeBytes(2, data_);
        }
    }

    public int getCount() {
        return count_;
    }

    public static final class FrameMetaBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    FrameMeta, FrameMetaBuilder>
            implements com.google.protobuf.MessageLiteOrBuilder {
        // Construct using app.messages.FrameMeta.newBuilder()
        private FrameMetaBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public FrameMetaBuilder setData(com.google.protobuf.ByteString value) {
            // copyOnWrite runs first so that a message already built from this builder keeps its
            // values.
            copyOnWrite();
            instance.setData(value);
            return this;
        }


        public FrameMetaBuilder setCount(int value) {
            copyOnWrite();
            instance.setCount(value);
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
                return new FrameMeta();
            case NEW_BUILDER:
                return new FrameMeta.FrameMetaBuilder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                FrameMeta other = (FrameMeta) arg1;
                // When merging, other's count wins if it is non-zero and its data wins if it is
                // not the EMPTY instance; otherwise this message's value stays.
                count_ = visitor.visitInt(count_ != 0, count_, other.count_ != 0, other.count_);
                data_ = visitor.visitByteString(data_ != com.google.protobuf.ByteString.EMPTY, data_, other.data_ != com.google.protobuf.ByteString.EMPTY, other.data_);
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
                    // Stops at tag 0 (end of input) or when skipField meets an end-group tag.
                    while (!done) {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 8 is field 1 as a varint and 18 is field 2 as length-delimited; if a
                            // field repeats, the last value read is kept.
                            case 8: {
                                count_ = input.readInt32();
                                break;
                            }
                            case 18: {
                                data_ = input.readBytes();
                                break;
                            }
                            default: {
                                // Unknown fields are read past and discarded.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Wrapped because dynamicMethod declares no checked exceptions; the partly
                    // read message travels with the exception.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER:
                // Double-checked locking; PARSER is volatile so other threads see a fully built
                // parser.
                if (PARSER == null) {
                    synchronized (FrameMeta.class) {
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

    private static final FrameMeta DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new FrameMeta();
        // makeImmutable freezes the shared default that builders, parseFrom and Frame.getMeta hand
        // out.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile com.google.protobuf.Parser<FrameMeta> PARSER;
}
