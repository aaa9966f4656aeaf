/*
 * Holds a curve number, a hash number and a byte payload as a protobuf-lite message, storing the
 * two numbers as raw ints and the payload as a ByteString. The getters turn the ints into
 * EllipticCurve and HashAlgorithm constants, with UNRECOGNIZED as the fallback. getSerializedSize
 * and writeTo leave out any field still at its default and emit the rest in field order 1, 2, 11.
 * The two methods must test the same conditions so the cached size matches the bytes written.
 * dynamicMethod is the single entry the base class uses to create instances, builders and the
 * parser, to merge two messages and to read fields from a stream.
 */
package app.messages;

import java.io.IOException;

public final class EcParams extends com.google.protobuf.GeneratedMessageLite<EcParams, EcParams.EcParamsBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
    /**
     * Shared empty instance set up in the static block; every builder starts from it and the
     * parser is created from it.
     */
    private static final EcParams defaultInstance;
    /**
     * Created lazily on the first GET_PARSER request; volatile so the double-checked lock in
     * dynamicMethod hands other threads a fully built parser.
     */
    private static volatile com.google.protobuf.Parser<EcParams> parser;
    /**
     * Kept as a raw number rather than a constant, so a number without a matching constant is read
     * by readEnum and written back by writeTo unchanged.
     */
    private int curve_;
    private com.google.protobuf.ByteString data_ = com.google.protobuf.ByteString.EMPTY;
    private int hash_;

    private EcParams() {
    }

    public static final class EcParamsBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<EcParams, EcParamsBuilder> implements com.google.protobuf.MessageLiteOrBuilder {
        private EcParamsBuilder() {
            super(EcParams.defaultInstance);
        }
    }

    static {
        EcParams ecParams = new EcParams();
        defaultInstance = ecParams;
        // Freezing the shared default keeps every holder of it from changing the empty message
        // they all see.
        ecParams.makeImmutable();
    }

    public static EcParams getDefaultInstance() {
        return defaultInstance;
    }

    public static com.google.protobuf.Parser<EcParams> parser() {
        return defaultInstance.getParserForType();
    }

    public EllipticCurve getCurve() {
        EllipticCurve curve = EllipticCurve.forNumber(this.curve_);
        // When forNumber yields null for a number without a constant, callers get UNRECOGNIZED
        // rather than null.
        return curve == null ? EllipticCurve.UNRECOGNIZED : curve;
    }

    public HashAlgorithm getHash() {
        HashAlgorithm hash = HashAlgorithm.forNumber(this.hash_);
        return hash == null ? HashAlgorithm.UNRECOGNIZED : hash;
    }

    public com.google.protobuf.ByteString getData() {
        return this.data_;
    }

    @Override
    public int getSerializedSize() {
        int cached = this.memoizedSerializedSize;
        // -1 marks a size not yet computed; any other value is returned at once without
        // re-summing.
        if (cached != -1) {
            return cached;
        }
        int curve = this.curve_;
        // Example: a curve number below 128 adds 2 bytes, one for the tag and one for the varint
        // value; the default curve adds nothing.
        int size = curve != EllipticCurve.UNKNOWN_CURVE.getNumber() ? 0 + com.google.protobuf.CodedOutputStream.computeEnumSize(1, this.curve_) : 0;
        if (this.hash_ != HashAlgorithm.UNKNOWN_HASH.getNumber()) {
            size += com.google.protobuf.CodedOutputStream.computeEnumSize(2, this.hash_);
        }
        if (!this.data_.isEmpty()) {
            // Example: a 32-byte payload at field 11 costs 34 bytes: tag 90 in one byte, length 32
            // in one byte, then the 32 data bytes.
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(11, this.data_);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Fields go out in ascending field number, the same order and the same default tests as
        // getSerializedSize.
        if (this.curve_ != EllipticCurve.UNKNOWN_CURVE.getNumber()) {
            output.writeEnum(1, this.curve_);
        }
        if (this.hash_ != HashAlgorithm.UNKNOWN_HASH.getNumber()) {
            output.writeEnum(2, this.hash_);
        }
        // An empty payload is the default and is left out entirely.
        if (this.data_.isEmpty()) {
            return;
        }
        output.writeBytes(11, this.data_);
    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new EcParams();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new EcParamsBuilder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
                EcParams other = (EcParams) arg1;
                int curve = this.curve_;
                // For the visitor a number counts as present when it is nonzero; visitInt picks
                // the kept value from the two presence flags.
                boolean hasCurve = curve != 0;
                int otherCurve = other.curve_;
                this.curve_ = visitor.visitInt(hasCurve, curve, otherCurve != 0, otherCurve);
                int hash = this.hash_;
                boolean hasHash = hash != 0;
                int otherHash = other.hash_;
                this.hash_ = visitor.visitInt(hasHash, hash, otherHash != 0, otherHash);
                com.google.protobuf.ByteString data = this.data_;
                com.google.protobuf.ByteString empty = com.google.protobuf.ByteString.EMPTY;
                // Presence of a bytes field is tested by identity with the shared EMPTY instance,
                // not by length.
                this.data_ = visitor.visitByteString(data != empty, data, other.data_ != empty, other.data_);
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                boolean done = false;
                // Reads fields until the end of input or a tag that cannot be skipped.
                while (!done) {
                    try {
                        // readTag returns 0 at the end of input, which sets done below.
                        int tag = input.readTag();
                        if (tag != 0) {
                            // A tag is the field number times 8 plus the wire type: 8 is field 1
                            // as varint, 16 is field 2 as varint, and 90 is field 11
                            // length-delimited (11*8+2).
                            if (tag == 8) {
                                this.curve_ = input.readEnum();
                            } else if (tag == 16) {
                                this.hash_ = input.readEnum();
                            } else if (tag != 90) {
                                // Other tags are skipped and their data dropped; skipField
                                // returning false ends the read.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                            } else {
                                this.data_ = input.readBytes();
                            }
                            continue;
                        }
                        done = true;
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // The partly filled message travels inside the exception, so a caller can
                        // see what was read before the failure.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Any other I/O failure is rewrapped as InvalidProtocolBufferException, so
                        // callers see one exception type either way.
                        throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            // After the read loop ends, control falls into this case and the method returns the
            // default instance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // The unsynchronized test skips the lock once the parser exists; the second test
                // inside the lock stops two threads from both creating one.
                if (parser == null) {
                    synchronized (EcParams.class) {
                        if (parser == null) {
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        return defaultInstance;
    }
}
