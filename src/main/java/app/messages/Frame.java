/*
 * Holds a message with a 32-bit count, a byte string and a nested FrameMeta, and converts it to
 * and from the protocol buffer wire format on the lite runtime. Outside parsing and merging,
 * values change only through FrameBuilder, which copies the instance before calling the private
 * setters. getSerializedSize and writeTo both skip fields that hold a zero, empty or null value,
 * and the two must stay in step. dynamicMethod answers the runtime's requests for new instances,
 * builders, merges, stream parsing and the shared parser.
 */
package app.messages;

import java.io.IOException;
import com.google.protobuf.Parser;

public final class Frame extends com.google.protobuf.GeneratedMessageLite<Frame, Frame.FrameBuilder>
        implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Never null: the constructor starts it as ByteString.EMPTY and setData rejects null.
     */
    private com.google.protobuf.ByteString data_;
    /**
     * Null means the field is unset. getMeta then returns FrameMeta's default instance, but the
     * size and write code test this field directly, so an unset value writes nothing.
     */
    private app.messages.FrameMeta meta_;
    /**
     * Zero serves as the unset value and is never written to the wire.
     */
    private int count_;

    private Frame() {
        data_ = com.google.protobuf.ByteString.EMPTY;
    }

    /**
     * Starts from the immutable default instance, so a new builder begins with count 0, empty data
     * and no meta.
     */
    public static Frame.FrameBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Throws InvalidProtocolBufferException when the bytes are malformed; tags it doesn't know are
     * skipped, not rejected.
     */
    public static Frame parseFrom(com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    private void setData(com.google.protobuf.ByteString value) {
        // getClass() serves as a null check here: a null value throws NullPointerException before
        // the field is touched.
        value.getClass();
        data_ = value;
    }

    private void setMeta(app.messages.FrameMeta value) {
        value.getClass();
        meta_ = value;

    }

    private void setCount(int value) {

        count_ = value;
    }

    public com.google.protobuf.ByteString getData() {
        return data_;
    }

    @Override
    public int getSerializedSize() {
        // memoizedSerializedSize holds -1 until the first call and the cached total afterwards.
        // The cache stays valid because builders copy before writing, so a built message is not
        // changed afterwards.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        // Example: count 5 costs computeInt32Size(1, 5) = 2 bytes, one tag byte and one varint
        // byte. A negative count is sign-extended to a 10-byte varint, giving 11.
        if (count_ != 0) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(
                    1, count_);
        }

        // A bytes field costs tag plus length prefix plus content, so 3 data bytes add 1 + 1 + 3 =
        // 5.
        if (!data_.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, data_);
        }

        // getMeta is used only after the null test, so a meta that was set but equals the default
        // still counts 2 bytes: a tag and a zero length prefix.
        if (meta_ != null) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(
                    3,
                    getMeta());
        }

        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Writes fields in number order, using the same skip tests as getSerializedSize. If one
        // changes without the other, the length prefix a containing message writes from that size
        // would not match the bytes written.
        if (count_ != 0) {
            output.writeInt32(1, count_);
        }
        if (!data_.isEmpty()) {
            output.writeBytes(2, data_);
        }
        if (meta_ != null) {
            output.writeMessage(3, getMeta());
        }
    }

    public app.messages.FrameMeta getMeta() {
        // Never returns null, so callers can read meta fields without a presence check; it can't
        // tell an unset meta from one set to the default.
        return meta_ == null ? app.messages.FrameMeta.getDefaultInstance() : meta_;
    }

    public int getCount() {
        return count_;
    }

    public static final class FrameBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    app.messages.Frame, Frame.FrameBuilder>
            implements com.google.protobuf.MessageLiteOrBuilder {
        // Construct using app.messages.Frame.newBuilder()
        private FrameBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public Frame.FrameBuilder setData(com.google.protobuf.ByteString value) {
            // copyOnWrite must come before the setter so that a message already returned by
            // build() is not changed in place.
            copyOnWrite();
            instance.setData(value);
            return this;
        }


        public Frame.FrameBuilder setMeta(app.messages.FrameMeta value) {
            copyOnWrite();
            instance.setMeta(value);
            return this;
        }


        public Frame.FrameBuilder setCount(int value) {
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
        // The lite runtime routes each generic operation through this one method instead of using
        // reflection.
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Frame();
            case NEW_BUILDER:
                return new Frame.FrameBuilder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                Frame other = (Frame) arg1;
                // On a merge, each scalar from other replaces this one only when other's value is
                // non-zero (for data, not the EMPTY instance); a nested meta is merged field by
                // field.
                count_ = visitor.visitInt(count_ != 0, count_, other.count_ != 0, other.count_);
                data_ = visitor.visitByteString(data_ != com.google.protobuf.ByteString.EMPTY, data_, other.data_ != com.google.protobuf.ByteString.EMPTY, other.data_);
                meta_ = (app.messages.FrameMeta) visitor.visitMessage(meta_, other.meta_);
                if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    // no presence bits to merge
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                // Reads tags until readTag returns 0 at end of input, or until skipField refuses
                // an end-group tag.
                boolean done = false;
                try {
                    while (!done) {
                        final int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // A tag is the field number shifted left 3 plus the wire type: 8 is
                            // field 1 as a varint, 18 is field 2 length-delimited, 26 is field 3
                            // length-delimited.
                            case 8: {
                                count_ = input.readInt32();
                                break;
                            }
                            case 18: {
                                data_ = input.readBytes();
                                break;
                            }
                            case 26: {
                                // A meta seen again in the same input is merged into the earlier
                                // one rather than replacing it, so fields set only in the first
                                // copy survive.
                                app.messages.FrameMeta.FrameMetaBuilder subBuilder = null;
                                if (meta_ != null) {
                                    subBuilder = meta_.toBuilder();
                                }
                                meta_ = input.readMessage(
                                        app.messages.FrameMeta.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(meta_);
                                    meta_ = subBuilder.buildPartial();
                                }
                                break;
                            }
                            default: {
                                // Unknown fields are skipped and not kept, so they are lost when
                                // the message is written again.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // dynamicMethod can't throw checked exceptions, so parse errors are wrapped in
                    // a RuntimeException with the partly read message attached.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER:
                // Double-checked locking on the volatile PARSER creates one shared parser lazily,
                // the first time any thread asks for it.
                if (PARSER == null) {
                    synchronized (Frame.class) {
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

    private static final Frame DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Frame();
        // Frozen at class load; newBuilder, parseFrom and the builder constructor all start from
        // this instance, so it must not change.
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile Parser<Frame> PARSER;
}
