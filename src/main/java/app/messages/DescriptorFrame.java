/*
 * Holds an optional Descriptor sub-message and an unsigned flags value. Only parseFrom fills them,
 * through the protobuf-lite runtime's calls to dynamicMethod with NEW_MUTABLE_INSTANCE and
 * MERGE_FROM_STREAM. getSerializedSize caches its result in memoizedSerializedSize. writeTo emits
 * the same fields under the same non-null and non-zero tests, so the two must change together. A
 * null descriptor and zero flags both count as absent, and getDescriptor hides the null by
 * returning the default.
 */
package app.messages;

import java.io.IOException;

/**
 * DescriptorFrame message with descriptor (field 1) and flags (field 2). It has no public builder setters,
 * so values come only from parsing or merging.
 */
public final class DescriptorFrame extends com.google.protobuf.GeneratedMessageLite<DescriptorFrame, DescriptorFrame.Builder> implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Null until a field 1 entry is parsed or merged in; getDescriptor turns null into the
     * Descriptor default.
     */
    private Descriptor descriptor;
    /**
     * Read and written as an unsigned 32-bit varint, and 0 means absent.
     */
    private int flags;
    /**
     * A shared frozen instance, returned for GET_DEFAULT_INSTANCE and used as the template for the
     * parser and the builder.
     */
    private static final DescriptorFrame defaultInstance = new DescriptorFrame();
    /**
     * Stays null until the first GET_PARSER request. It is volatile so that a parser published by
     * one thread is fully visible to others.
     */
    private static volatile com.google.protobuf.Parser<DescriptorFrame> parser;

    private DescriptorFrame() {
    }

    /**
     * Throws InvalidProtocolBufferException for malformed bytes. Empty data gives a frame with no
     * descriptor and zero flags.
     */
    public static DescriptorFrame parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    public int getFlags() {
        return this.flags;
    }

    public Descriptor getDescriptor() {
        // An unset descriptor reads as the shared Descriptor default, never null.
        return this.descriptor == null ? Descriptor.getDefaultInstance() : this.descriptor;
    }

    @Override
    public int getSerializedSize() {
        // The value -1 in d marks the size as uncomputed, and afterwards the cached value is
        // returned. Fields are counted only when non-null or non-zero.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if (this.descriptor != null) {
                // Example: a descriptor that serializes to 4 bytes adds 1 tag byte, 1 length byte
                // and the 4 content bytes, so 6.
                size = 0 + com.google.protobuf.CodedOutputStream.computeMessageSize(1, this.getDescriptor());
            }

            int flagsValue = this.flags;
            if (flagsValue != 0) {
                // Example: flags 5 cost 1 tag byte plus 1 varint byte, 2 in all. Flags 300 need a
                // 2-byte varint, giving 3.
                size += com.google.protobuf.CodedOutputStream.computeUInt32Size(2, flagsValue);
            }

            this.memoizedSerializedSize = size;
            return size;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        if (this.descriptor != null) {
            // Written as tag 10, then a length, then the descriptor's own bytes, which is why case
            // 10 below reads it back as a message.
            output.writeMessage(1, this.getDescriptor());
        }

        // Flags equal to 0 are not written, so 0 and "absent" are the same on the wire.
        int flagsValue = this.flags;
        if (flagsValue != 0) {
            output.writeUInt32(2, flagsValue);
        }

    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new DescriptorFrame();
            case IS_INITIALIZED:
                // The runtime treats any non-null answer as initialized, so this message always
                // passes the check.
                return defaultInstance;
            case MAKE_IMMUTABLE:
                // Nothing needs freezing here, because the fields are a message reference and an
                // int.
                return null;
            case NEW_BUILDER:
                // This is the only way to get a Builder, since its constructor is private.
                return new DescriptorFrame.Builder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
                DescriptorFrame other = (DescriptorFrame)arg1;
                // The descriptor is combined through the visitor, and flags are merged with
                // non-zero meaning set, so a zero never counts as present.
                this.descriptor = visitor.visitMessage(this.descriptor, other.descriptor);
                int copyOfFlags = this.flags;
                boolean flagsIsSet = copyOfFlags != 0;
                int otherFlags = other.flags;
                // With the runtime's merge visitor, a set value in other wins. Example: 3 and 7
                // give 7, while 3 and 0 keep 3.
                this.flags = visitor.visitInt(flagsIsSet, copyOfFlags, otherFlags != 0, otherFlags);
                // the shared merge visitor is read but not used
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor unused = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;
                boolean done = false;

                while(!done) {
                    try {
                        // readTag returns 0 at the end of the input, which case 0 relies on to
                        // stop the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is (1 << 3) | 2 for the descriptor, and tag 16 is (2 << 3) |
                            // 0 for the flags varint.
                            case 10:
                                com.google.protobuf.GeneratedMessageLite.Builder builder = null;
                                // A descriptor that appears twice is merged with the earlier one
                                // rather than replacing it.
                                if (this.descriptor != null) {
                                    builder = (Descriptor.Builder)this.descriptor.toBuilder();
                                }

                                // Reads a length-delimited Descriptor with Descriptor's own parser
                                // and passes the extension registry down.
                                this.descriptor = input.readMessage(Descriptor.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.mergeFrom(this.descriptor);
                                    // buildPartial skips the initialization check, so a partly
                                    // filled descriptor is kept as it is.
                                    this.descriptor = (Descriptor)builder.buildPartial();
                                }
                                break;
                            case 16:
                                // A later flags entry replaces an earlier one, so the last value
                                // read wins.
                                this.flags = input.readUInt32();
                                break;
                            default:
                                // A false result from skipField ends this message's loop. Skipped
                                // fields are dropped, not stored.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Parse failures surface as RuntimeException. An IOException is first
                        // wrapped in com.google.protobuf.InvalidProtocolBufferException.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new com.google.protobuf.InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // After the loop ends, control falls through here and returns defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // The parser is built lazily and at most once, via double-checked locking on a
                // volatile field.
                if (parser == null) {
                    synchronized(DescriptorFrame.class) {
                        if (parser == null) {
                            // The parser makes fresh instances through NEW_MUTABLE_INSTANCE and
                            // fills them through MERGE_FROM_STREAM.
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }

                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        // Must come after the defaultInstance initializer above. It does, because static
        // initializers run in source order.
        defaultInstance.makeImmutable();
    }

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<DescriptorFrame, DescriptorFrame.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
        private Builder() {
            super(DescriptorFrame.defaultInstance);
        }
    }
}
