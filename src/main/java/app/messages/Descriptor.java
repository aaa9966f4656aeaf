/*
 * Defines an immutable protobuf-lite message with two unsigned integers, an enum number and a
 * nested Digest message, along with the code that sizes, writes and parses it. getSerializedSize
 * and writeTo walk fields 1 to 4 under the same skip rules, and the size is cached after the first
 * call. The protobuf runtime drives the rest through dynamicMethod: new instances and builders,
 * visitor merges, reading from a CodedInputStream and building the shared parser on first use. One
 * default instance, frozen in the static initializer, backs getDefaultInstance, parser() and every
 * new Builder.
 */
package app.messages;

import java.io.IOException;

public final class Descriptor extends com.google.protobuf.GeneratedMessageLite<Descriptor, Descriptor.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
    /**
     * Field 1, and field 2 below: a value of 0 counts as absent, so it adds no bytes and is not
     * written.
     */
    private int major;
    private int minor;
    /**
     * Holds the raw enum number, not the constant, so a number that has no HashAlgorithm constant
     * is kept as read and is written back unchanged.
     */
    private int hashAlgorithm;
    /**
     * Null until a field 4 is parsed. Only a non-null value is serialized, so a parsed empty
     * Digest still costs two bytes: tag 34 and a length of 0.
     */
    private Digest digest;
    private static final Descriptor defaultInstance = new Descriptor();
    /**
     * Volatile so that the double-checked creation in GET_PARSER publishes a fully built parser to
     * other threads.
     */
    private static volatile com.google.protobuf.Parser<Descriptor> parser;

    private Descriptor() {
    }

    public static Descriptor getDefaultInstance() {
        return defaultInstance;
    }

    public static com.google.protobuf.Parser<Descriptor> parser() {
        // getParserForType reaches the GET_PARSER branch of dynamicMethod, so every caller shares
        // one parser.
        return defaultInstance.getParserForType();
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public HashAlgorithm getHashAlgorithm() {
        HashAlgorithm result = HashAlgorithm.forNumber(this.hashAlgorithm);
        // A null from forNumber is turned into UNRECOGNIZED, so this getter never returns null
        // even when the stored number matches no constant.
        return result == null ? HashAlgorithm.UNRECOGNIZED : result;
    }

    public Digest getDigest() {
        return this.digest == null ? Digest.getDefaultInstance() : this.digest;
    }

    @Override
    public int getSerializedSize() {
        // A value of -1 means not yet computed. Any other value is returned as is, so changing a
        // field after the first call would leave a stale size.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            int majorValue = this.major;
            if (majorValue != 0) {
                // Example: a major of 300 costs 3 bytes, one for the tag (1<<3|0 = 8) and two for
                // the varint 300.
                size = 0 + com.google.protobuf.CodedOutputStream.computeUInt32Size(1, majorValue);
            }

            int minorValue = this.minor;
            if (minorValue != 0) {
                size += com.google.protobuf.CodedOutputStream.computeUInt32Size(2, minorValue);
            }

            // hashAlgorithm is skipped when it equals UNKNOWN_HASH's number, in both getSerializedSize() and writeTo().
            if (this.hashAlgorithm != HashAlgorithm.UNKNOWN_HASH.getNumber()) {
                size += com.google.protobuf.CodedOutputStream.computeEnumSize(3, this.hashAlgorithm);
            }

            if (this.digest != null) {
                // computeMessageSize counts the tag byte, the length varint and the Digest's own
                // serialized size.
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(4, this.getDigest());
            }

            this.memoizedSerializedSize = size;
            return size;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Fields are written in order 1 to 4 under the same conditions getSerializedSize() counts them.
        int majorValue = this.major;
        if (majorValue != 0) {
            output.writeUInt32(1, majorValue);
        }

        int minorValue = this.minor;
        if (minorValue != 0) {
            output.writeUInt32(2, minorValue);
        }

        if (this.hashAlgorithm != HashAlgorithm.UNKNOWN_HASH.getNumber()) {
            output.writeEnum(3, this.hashAlgorithm);
        }

        if (this.digest != null) {
            output.writeMessage(4, this.getDigest());
        }

    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        // The runtime calls this single entry point with a MethodToInvoke, and each case returns
        // the object that request expects.
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Descriptor();
            case IS_INITIALIZED:
                // Returns a non-null object for every instance, whatever its field values.
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Descriptor.Builder();
            case VISIT:
                // For VISIT, arg0 is the visitor and arg1 the other message. Each scalar is passed
                // with "present" flags for both sides, and the visitor picks the result.
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
                Descriptor other = (Descriptor)arg1;
                int copyOfMajor = this.major;
                boolean majorIsSet = copyOfMajor != 0;
                int otherMajor = other.major;
                this.major = visitor.visitInt(majorIsSet, copyOfMajor, otherMajor != 0, otherMajor);
                int copyOfMinor = this.minor;
                boolean minorIsSet = copyOfMinor != 0;
                int otherMinor = other.minor;
                this.minor = visitor.visitInt(minorIsSet, copyOfMinor, otherMinor != 0, otherMinor);
                int copyOfHashAlgorithm = this.hashAlgorithm;
                // Here "set" means non-zero, while getSerializedSize() and writeTo() compare against
                // UNKNOWN_HASH.getNumber().
                boolean hashAlgorithmIsSet = copyOfHashAlgorithm != 0;
                int otherHashAlgorithm = other.hashAlgorithm;
                this.hashAlgorithm = visitor.visitInt(hashAlgorithmIsSet, copyOfHashAlgorithm, otherHashAlgorithm != 0, otherHashAlgorithm);
                // The nested Digest goes to visitMessage with both sides, nulls included, and the
                // result replaces this.digest.
                this.digest = visitor.visitMessage(this.digest, other.digest);
                // the shared merge visitor is read but not used
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor unused = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;
                boolean done = false;

                // Reads tags until readTag returns 0 at end of input, or until skipField returns
                // false. A repeated scalar tag overwrites the earlier value, so the last one wins.
                while(!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Each tag is the field number shifted left by 3, OR'ed with the wire
                            // type: 8 is field 1 as a varint, 16 field 2, 24 field 3.
                            case 8:
                                this.major = input.readUInt32();
                                break;
                            case 16:
                                this.minor = input.readUInt32();
                                break;
                            case 24:
                                this.hashAlgorithm = input.readEnum();
                                break;
                            // 34 is field 4 (4<<3) with wire type 2, which marks a
                            // length-delimited nested message.
                            case 34:
                                com.google.protobuf.GeneratedMessageLite.Builder builder = null;
                                // If a Digest was already read, the new one is merged into a
                                // builder copy of the old one, so two field-4 entries combine
                                // rather than replace each other.
                                if (this.digest != null) {
                                    builder = (Digest.DigestBuilder)this.digest.toBuilder();
                                }

                                this.digest = input.readMessage(Digest.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.mergeFrom(this.digest);
                                    this.digest = (Digest)builder.buildPartial();
                                }
                                break;
                            default:
                                // Unknown tags are skipped. A false result ends the loop without
                                // error.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Both exception kinds leave wrapped in a RuntimeException, with the
                        // partly filled message attached via setUnfinishedMessage.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new com.google.protobuf.InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // When the parse loop ends, control falls through into this case and returns
            // defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // First check without the lock, second check under it, so the parser is built once
                // even under concurrent first calls.
                if (parser == null) {
                    synchronized(Descriptor.class) {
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
        // Freezes the shared default so nothing can change it through getDefaultInstance or the
        // builders that start from it.
        defaultInstance.makeImmutable();
    }

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Descriptor, Builder> implements com.google.protobuf.MessageLiteOrBuilder {
        private Builder() {
            // Starts from the shared default instance. The constructor is private, so builders
            // come only from the NEW_BUILDER branch.
            super(Descriptor.defaultInstance);
        }
    }
}
