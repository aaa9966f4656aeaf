/*
 * Defines an immutable protobuf-lite message with an unsigned kind number, a nested Counter
 * message and a byte content field, plus a Builder that sets all three. Values come in either
 * through the Builder setters, which copy the working instance before calling the private
 * null-checking setters, or through parseFrom, which feeds bytes to the MERGE_FROM_STREAM branch
 * of dynamicMethod. On the way out, getSerializedSize caches the encoded length and writeTo emits
 * fields 1 to 3 with the same skip tests. A single default instance, frozen at class load, seeds
 * every builder and the parser, which is built on first use.
 */
package app.messages;

import java.io.IOException;

public final class Snapshot extends com.google.protobuf.GeneratedMessageLite<Snapshot, Snapshot.Builder> implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Field 1. A value of 0 is never encoded, so after a round trip 0 and "never set" look the
     * same.
     */
    private int kind;
    /**
     * Null while field 2 is absent. Only a non-null Counter is sized and written.
     */
    private Counter details;
    private com.google.protobuf.ByteString content;
    private static final Snapshot defaultInstance = new Snapshot();
    /**
     * Volatile because GET_PARSER fills it lazily under double-checked locking.
     */
    private static volatile com.google.protobuf.Parser<Snapshot> parser;

    private Snapshot() {
        // Content starts as the shared empty value com.google.protobuf.ByteString.EMPTY, so it is never null and isEmpty can
        // always be called on it.
        this.content = com.google.protobuf.ByteString.EMPTY;
    }

    public static Snapshot getDefaultInstance() {
        return defaultInstance;
    }

    public static Builder newBuilder() {
        // Returns a builder over the shared default. Nothing is copied until its first setter
        // runs.
        return defaultInstance.toBuilder();
    }

    public static Snapshot parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    public static com.google.protobuf.Parser<Snapshot> parser() {
        // Hands out the one parser built in GET_PARSER, shared by every caller.
        return defaultInstance.getParserForType();
    }

    /**
     * getClass() rejects null, which keeps content non-null for getSerializedSize() and writeTo().
     */
    private void setContent(com.google.protobuf.ByteString value) {
        value.getClass();
        this.content = value;
    }

    private void setDetails(Counter value) {
        // A null Counter fails here instead of being stored as "absent".
        value.getClass();
        this.details = value;
    }

    private void setKind(int value) {
        // Plain assignment; any int is accepted, including 0, which drops field 1 from the
        // encoding.
        this.kind = value;
    }

    public com.google.protobuf.ByteString getContent() {
        return this.content;
    }

    /**
     * An unset details field reads as Counter.getDefaultInstance(), never null.
     */
    public Counter getDetails() {
        return this.details == null ? Counter.getDefaultInstance() : this.details;
    }

    public int getKind() {
        return this.kind;
    }

    @Override
    public int getSerializedSize() {
        // -1 signals an uncomputed size. After the first call the stored value is returned, so it
        // relies on the fields no longer changing.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            int serializedSize = this.kind;
            if (serializedSize != 0) {
                // Example: kind 5 costs 2 bytes, the tag 8 (1<<3|0) and a one-byte varint.
                size = 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, serializedSize);
            }

            if (this.details != null) {
                // Example: a Counter that serializes to 3 bytes adds 5: tag 18, a length byte,
                // then the 3 bytes.
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, this.getDetails());
            }

            if (!this.content.isEmpty()) {
                // Example: 200 bytes of content add 203: tag 26, a two-byte varint length (200 >
                // 127), then the data.
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(3, this.content);
            }

            this.memoizedSerializedSize = size;
            return size;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Fields are written in order 1, 2, 3 under the same conditions as getSerializedSize(). Any change here
        // needs the matching change there.
        int serializedSize = this.kind;
        if (serializedSize != 0) {
            output.writeUInt32(1, serializedSize);
        }

        if (this.details != null) {
            output.writeMessage(2, this.getDetails());
        }

        if (!this.content.isEmpty()) {
            output.writeBytes(3, this.content);
        }

    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        // The runtime requests creation, merging, parsing and parser access through this switch.
        // Any other request throws UnsupportedOperationException.
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Snapshot();
            case IS_INITIALIZED:
                // Answers with a non-null object, whatever the field values.
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
                Snapshot other = (Snapshot)arg1;
                int copyOfKind = this.kind;
                boolean kindIsSet = copyOfKind != 0;
                int otherKind = other.kind;
                // Kind counts as present only when non-zero on either side, and the visitor
                // returns the value to keep.
                this.kind = visitor.visitInt(kindIsSet, copyOfKind, otherKind != 0, otherKind);
                // Passes both Counter references, possibly null, to the visitor's message rule.
                this.details = visitor.visitMessage(this.details, other.details);
                com.google.protobuf.ByteString copyOfContent = this.content;
                com.google.protobuf.ByteString emptyContent = com.google.protobuf.ByteString.EMPTY;
                // During a visit, only the very instance com.google.protobuf.ByteString.EMPTY counts as unset; another empty
                // value counts as set.
                boolean contentIsSet = copyOfContent != emptyContent;
                com.google.protobuf.ByteString otherContent = other.content;
                this.content = visitor.visitByteString(contentIsSet, copyOfContent, otherContent != emptyContent, otherContent);
                // the shared merge visitor is read but not used
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor unused = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;
                boolean done = false;

                while(!done) {
                    try {
                        // Tag values encode field number and wire type: 8 is field 1 varint, 18
                        // field 2 length-delimited, 26 field 3 length-delimited, and 0 is end of
                        // input.
                        int tag = input.readTag();
                        com.google.protobuf.GeneratedMessageLite.Builder builder;
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.kind = input.readUInt32();
                                break;
                            case 18:
                                builder = null;
                                // When details already exist, a repeated field-2 entry is merged
                                // into a builder copy of the existing Counter instead of replacing
                                // it.
                                if (this.details != null) {
                                    builder = (Counter.Builder)this.details.toBuilder();
                                }

                                this.details = input.readMessage(Counter.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.mergeFrom(this.details);
                                    this.details = (Counter)builder.buildPartial();
                                }
                                break;
                            case 26:
                                // Bytes fields are not merged: the last field-3 entry read wins.
                                this.content = input.readBytes();
                                break;
                            default:
                                // Unknown fields are skipped. A false result ends parsing early
                                // without an error.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Every parse failure leaves as a RuntimeException. IOExceptions are first
                        // wrapped in com.google.protobuf.InvalidProtocolBufferException.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new com.google.protobuf.InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // Once the loop exits, execution falls into this case and returns the shared default.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // The unsynchronized check avoids locking after the first call. The second check,
                // under the lock, stops two threads from each building a parser.
                if (parser == null) {
                    synchronized(Snapshot.class) {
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
        // Freezes the template so the builders based on it must copy before any write.
        defaultInstance.makeImmutable();
    }

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Snapshot, Snapshot.Builder> implements com.google.protobuf.MessageLiteOrBuilder {

        /**
         * Each setter calls this.copyOnWrite() before writing into this.instance. New setters must keep that order.
         */
        public Builder setContent(com.google.protobuf.ByteString value) {
            this.copyOnWrite();
            ((Snapshot)this.instance).setContent(value);
            return this;
        }

        public Builder setDetails(Counter value) {
            this.copyOnWrite();
            ((Snapshot)this.instance).setDetails(value);
            return this;
        }

        public Builder setKind(int value) {
            this.copyOnWrite();
            ((Snapshot)this.instance).setKind(value);
            return this;
        }

        private Builder() {
            // Private constructor, reachable through newBuilder or NEW_BUILDER, always starting
            // from the frozen default instance.
            super(Snapshot.defaultInstance);
        }

    }
}
