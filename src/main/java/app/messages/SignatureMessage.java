/*
 * Holds a protobuf lite message with four fields and encodes it. Callers build one through
 * Builder, whose setters copy on write and then call the private setters, or parse one with
 * parseFrom, which fills a fresh instance through the MERGE_FROM_STREAM case of dynamicMethod.
 * getSerializedSize and writeTo both skip fields at their default (mode 0, params null, empty
 * bytes) and visit fields 1 to 4 in the same order. DEFAULT_INSTANCE, set in the static block, is
 * the shared starting point for builders, parsing and the parser.
 */
package app.messages;

import java.io.IOException;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

// Message with an int field (1), a SignatureParams message (2) and two byte fields (3 and 4).
public final class SignatureMessage extends GeneratedMessageLite<SignatureMessage, SignatureMessage.Builder> implements MessageLiteOrBuilder {

    /**
     * Byte fields start as ByteString.EMPTY so their getters never return null; params stays null
     * to mean unset.
     */
    private SignatureMessage() {
        payload = ByteString.EMPTY;
        trailer = ByteString.EMPTY;
    }

    private ByteString payload;

    /**
     * Null means absent: getParams substitutes the default instance, while size, write and visit
     * test this field directly.
     */
    private SignatureParams params;

    /**
     * Zero counts as unset and is never written.
     */
    private int mode;

    private ByteString trailer;

    public SignatureParams getParams() {
        SignatureParams result = this.params;
        if (result == null) {
            return SignatureParams.getDefaultInstance();
        }
        return result;
    }
    private void setParams(SignatureParams signatureParams) {
        // getClass() throws NullPointerException for a null argument before the assignment, so
        // null is never stored here; setPayload and setTrailer do the same.
        signatureParams.getClass();
        this.params = signatureParams;
    }

    public int getMode() {
        return this.mode;
    }
    private void setMode(int value) {
        this.mode = value;
    }

    public ByteString getPayload() {
        return this.payload;
    }
    private void setPayload(ByteString value) {
        value.getClass();
        this.payload = value;
    }

    public ByteString getTrailer() {
        return this.trailer;
    }
    private void setTrailer(ByteString value) {
        value.getClass();
        this.trailer = value;
    }

    private static final SignatureMessage DEFAULT_INSTANCE;
    static {
        SignatureMessage sigData = new SignatureMessage();
        // The instance is assigned and then frozen with makeImmutable in the static block, before
        // any static method can read it.
        DEFAULT_INSTANCE = sigData; sigData.makeImmutable();
    }

    public static SignatureMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The builder starts from the default instance, so every field begins at its default.
     */
    public static SignatureMessage.Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static SignatureMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<SignatureMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Each setter calls copyOnWrite before changing the instance, so a message already built is
     * not altered by later sets.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<SignatureMessage, SignatureMessage.Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(SignatureMessage.DEFAULT_INSTANCE);
        }

        public SignatureMessage.Builder setParams(SignatureParams signatureParams) {
            copyOnWrite();
            this.instance.setParams(signatureParams);
            return this;
        }

        public SignatureMessage.Builder setMode(int value) {
            copyOnWrite();
            this.instance.setMode(value);
            return this;
        }

        public SignatureMessage.Builder setPayload(ByteString value) {
            copyOnWrite();
            this.instance.setPayload(value);
            return this;
        }

        public SignatureMessage.Builder setTrailer(ByteString value) {
            copyOnWrite();
            this.instance.setTrailer(value);
            return this;
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed; once stored, the size is returned without reading the fields
        // again.
        int memoized = this.memoizedSerializedSize;
        if (memoized != -1) {
            return memoized;
        }
        // Field numbers 1 to 4 fit a one-byte tag, so mode 5 costs 2 bytes (tag plus one varint
        // byte) and a 3-byte payload costs 5 (tag, length byte, data), giving 7.
        int size = 0;
        int modeValue = this.mode;
        if (modeValue != 0)
            size = CodedOutputStream.computeUInt32Size(1, modeValue);
        if (this.params != null)
            size += CodedOutputStream.computeMessageSize(2, this.getParams());
        if (!this.payload.isEmpty())
            size += CodedOutputStream.computeBytesSize(3, this.payload);
        if (!this.trailer.isEmpty())
            size += CodedOutputStream.computeBytesSize(4, this.trailer);
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        int modeValue = this.mode;
        if (modeValue != 0)
            output.writeUInt32(1, modeValue);
        if (this.params != null)
            output.writeMessage(2, this.getParams());
        if (!this.payload.isEmpty())
            output.writeBytes(3, this.payload);
        if (!this.trailer.isEmpty())
            output.writeBytes(4, this.trailer);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new SignatureMessage();
            // A non-null result reports the message as initialized; no field here is required.
            case IS_INITIALIZED:
                return SignatureMessage.DEFAULT_INSTANCE;
            case VISIT:
                // Combines this message with other field by field, telling the visitor whether
                // each side holds a non-default value; for byte fields that means anything other
                // than the EMPTY instance itself.
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                SignatureMessage other = (SignatureMessage) arg1;
                boolean hasMode = this.mode != 0;
                boolean otherHasMode = other.mode != 0;
                this.mode = visitor.visitInt(hasMode, this.mode, otherHasMode, other.mode);
                this.params = visitor.visitMessage(this.params, other.params);
                boolean hasPayload = this.payload != ByteString.EMPTY;
                boolean otherHasPayload = other.payload != ByteString.EMPTY;
                this.payload = visitor.visitByteString(hasPayload, this.payload, otherHasPayload, other.payload);
                boolean hasTrailer = this.trailer != ByteString.EMPTY;
                boolean otherHasTrailer = other.trailer != ByteString.EMPTY;
                this.trailer = visitor.visitByteString(hasTrailer, this.trailer, otherHasTrailer, other.trailer);
                return this;
            // No field holds a mutable collection, so there is nothing to freeze.
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new SignatureMessage.Builder();
            case GET_DEFAULT_INSTANCE:
                return SignatureMessage.DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking builds the parser once; PARSER being volatile lets
                // another thread see it fully built.
                if (SignatureMessage.PARSER == null) {
                    synchronized (SignatureMessage.class) {
                        if (SignatureMessage.PARSER == null) {
                            SignatureMessage.PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return SignatureMessage.PARSER;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite registry = (ExtensionRegistryLite) arg1;
                boolean done = false;

                // Reads tags until 0 (end of input) or until skipField returns false. A tag is the
                // field number shifted left 3 plus the wire type, so 8 is field 1 as a varint and
                // 18, 26 and 34 are fields 2, 3 and 4 length-delimited. A repeated mode or bytes
                // field keeps its last value, and unknown fields are skipped.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.mode = input.readUInt32();
                                break;
                            case 18:
                                // If params was already set, the earlier value is merged with the
                                // new one, so fields from both occurrences survive and the later
                                // one wins where both are set.
                                SignatureParams current = this.params;
                                SignatureParams.Builder paramsBuilder = current != null ? current.toBuilder() : null;
                                SignatureParams parsed = this.params = input.readMessage(SignatureParams.parser(), registry);
                                if (paramsBuilder != null) {
                                    paramsBuilder.mergeFrom(parsed);
                                    this.params = paramsBuilder.buildPartial();
                                }
                                break;
                            case 26:
                                this.payload = input.readBytes();
                                break;
                            case 34:
                                this.trailer = input.readBytes();
                                break;
                            default:
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Both failures leave as a RuntimeException carrying this partly filled
                        // message; an IOException is first wrapped so that the cause is an
                        // InvalidProtocolBufferException in both cases.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            default:
                throw new UnsupportedOperationException();
        }
    }

    private static volatile Parser<SignatureMessage> PARSER;
}
