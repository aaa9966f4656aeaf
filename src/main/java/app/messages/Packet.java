/*
 * Defines an immutable protobuf-lite message carrying an unsigned sequence number, a nested
 * Descriptor and a byte payload, plus its Builder. Callers create instances with newBuilder and
 * the Builder setters, or decode them with parseFrom. The setters copy before writing and pass
 * values on to private setters that reject null. getSerializedSize and writeTo encode fields 1 to
 * 3 with matching skip rules, and the size is cached once computed. dynamicMethod serves the
 * protobuf runtime's requests for instances, builders, visitor merges, stream parsing and the
 * parser, built on first use, all anchored on one frozen default instance.
 */
package app.messages;

import java.io.IOException;

public final class Packet extends com.google.protobuf.GeneratedMessageLite<Packet, Packet.Builder> implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Field 1, read and written as an unsigned varint. A negative int is written as its unsigned
     * 32-bit value.
     */
    private int sequence;
    /**
     * Null means field 2 is absent. getMeta hides this by returning
     * Descriptor.getDefaultInstance(), so use the field itself to tell absent from empty.
     */
    private Descriptor meta;
    private com.google.protobuf.ByteString payload;
    /**
     * The shared, frozen template that newBuilder, parseFrom and the parser all start from.
     */
    private static final Packet defaultInstance = new Packet();
    private static volatile com.google.protobuf.Parser<Packet> parser;

    private Packet() {
        // Payload starts as the shared empty value com.google.protobuf.ByteString.EMPTY rather than null, so getPayload never
        // returns null and getSerializedSize() can call isEmpty safely.
        this.payload = com.google.protobuf.ByteString.EMPTY;
    }

    public static Packet.Builder newBuilder() {
        // Each call gives a fresh builder based on the default instance. Its first setter copies
        // that instance instead of changing it.
        return defaultInstance.toBuilder();
    }

    public static Packet parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        // Parses through the library's parseFrom, which ends up in the MERGE_FROM_STREAM branch on
        // a new mutable instance.
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    /**
     * A null payload is rejected by getClass(), which keeps the non-null rule that getSerializedSize() and writeTo()
     * rely on.
     */
    private void setPayload(com.google.protobuf.ByteString value) {
        value.getClass();
        this.payload = value;
    }

    private void setMeta(Descriptor value) {
        // Unlike a missing meta, a null argument fails here at once instead of silently meaning
        // "absent".
        value.getClass();
        this.meta = value;
    }

    private void setSequence(int value) {
        // No check is needed for an int. A value of 0 makes field 1 vanish from the encoding.
        this.sequence = value;
    }

    public com.google.protobuf.ByteString getPayload() {
        return this.payload;
    }

    public Descriptor getMeta() {
        // Returns the shared Descriptor default when field 2 was never set, never null.
        return this.meta == null ? Descriptor.getDefaultInstance() : this.meta;
    }

    public int getSequence() {
        return this.sequence;
    }

    @Override
    public int getSerializedSize() {
        // Reuses the cached size when it is not -1, so writeTo and callers that need the length do
        // not recompute it.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            int sequenceValue = this.sequence;
            // A sequence of 0 is treated as unset: it is skipped here and in writeTo(), so a parsed copy
            // also reads 0.
            if (sequenceValue != 0) {
                size = 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, sequenceValue);
            }

            if (this.meta != null) {
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, this.getMeta());
            }

            if (!this.payload.isEmpty()) {
                // Example: a 5-byte payload costs 7 bytes (tag 26, a length byte 5, five data
                // bytes). With sequence 1 (2 bytes) and no meta, the total is 9.
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(3, this.payload);
            }

            this.memoizedSerializedSize = size;
            return size;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Fields are written in ascending order 1, 2, 3, with the same skip rules as getSerializedSize(). The two
        // methods must stay in step or the cached size will be wrong.
        int sequenceValue = this.sequence;
        if (sequenceValue != 0) {
            output.writeUInt32(1, sequenceValue);
        }

        if (this.meta != null) {
            output.writeMessage(2, this.getMeta());
        }

        if (!this.payload.isEmpty()) {
            output.writeBytes(3, this.payload);
        }

    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        // Entry point the protobuf runtime uses for everything that is not plain field access.
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Packet();
            case IS_INITIALIZED:
                // Gives back a non-null object whatever the fields hold.
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Packet.Builder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
                Packet other = (Packet)arg1;
                int copyOfSequence = this.sequence;
                boolean sequenceIsSet = copyOfSequence != 0;
                int otherSequence = other.sequence;
                // Sequence is present only when non-zero. The visitor chooses between this value
                // and the other message's value.
                this.sequence = visitor.visitInt(sequenceIsSet, copyOfSequence, otherSequence != 0, otherSequence);
                // Meta is handed to visitMessage as is, nulls included.
                this.meta = visitor.visitMessage(this.meta, other.meta);
                com.google.protobuf.ByteString copyOfPayload = this.payload;
                com.google.protobuf.ByteString emptyPayload = com.google.protobuf.ByteString.EMPTY;
                // Here "set" is decided by identity with com.google.protobuf.ByteString.EMPTY, not by isEmpty. Only the shared
                // empty instance counts as unset during a visit.
                boolean payloadIsSet = copyOfPayload != emptyPayload;
                com.google.protobuf.ByteString otherPayload = other.payload;
                this.payload = visitor.visitByteString(payloadIsSet, copyOfPayload, otherPayload != emptyPayload, otherPayload);
                // the shared merge visitor is read but not used
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor unused = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;
                boolean done = false;

                while(!done) {
                    try {
                        // Tag 8 is field 1 as a varint. Tags 18 and 26 are fields 2 and 3 with
                        // wire type 2 (length-delimited).
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.sequence = input.readUInt32();
                                break;
                            case 18:
                                com.google.protobuf.GeneratedMessageLite.Builder builder = null;
                                // A second field-2 entry is merged into a builder copy of the
                                // first, so its set fields override and unset ones are kept.
                                if (this.meta != null) {
                                    builder = (Descriptor.Builder)this.meta.toBuilder();
                                }

                                this.meta = input.readMessage(Descriptor.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.mergeFrom(this.meta);
                                    this.meta = (Descriptor)builder.buildPartial();
                                }
                                break;
                            case 26:
                                // A later field-3 entry replaces the payload outright; bytes are
                                // not merged.
                                this.payload = input.readBytes();
                                break;
                            default:
                                // Skips fields this message does not define. A false result stops
                                // the loop as if input had ended.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Keeps the partly parsed message on the exception, then rethrows
                        // unchecked.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new com.google.protobuf.InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // Reached by fall-through once the parse loop finishes, and returns the shared
            // default.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Double-checked creation: the volatile read skips the lock once the parser
                // exists.
                if (parser == null) {
                    synchronized(Packet.class) {
                        if (parser == null) {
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
        // Runs once at class load, before any builder can start from the default instance.
        defaultInstance.makeImmutable();
    }

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Packet, Builder> implements com.google.protobuf.MessageLiteOrBuilder {


        /**
         * copyOnWrite comes first so a builder still holding the shared default never writes into
         * it.
         */
        public Builder setPayload(com.google.protobuf.ByteString value) {
            this.copyOnWrite();
            ((Packet)this.instance).setPayload(value);
            return this;
        }

        /**
         * A null value throws from the private setMeta after the copy has already been made.
         */
        public Builder setMeta(Descriptor value) {
            this.copyOnWrite();
            ((Packet)this.instance).setMeta(value);
            return this;
        }

        /**
         * Passing 0 clears field 1 on the wire, since 0 is never serialized.
         */
        public Builder setSequence(int value) {
            this.copyOnWrite();
            ((Packet)this.instance).setSequence(value);
            return this;
        }

        private Builder() {
            // Private, so outside code obtains builders only through newBuilder.
            super(Packet.defaultInstance);
        }

    }
}
