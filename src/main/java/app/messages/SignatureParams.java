/*
 * Encodes and decodes a lite protobuf message with three enum fields, each stored as its raw int
 * number. The protobuf runtime calls dynamicMethod for instances, builders, parsing and merging,
 * while getSerializedSize and writeTo encode each field only when it is non-zero and in field
 * order. Values are read with readEnum and kept as plain ints, so a number that no enum constant
 * names still round-trips unchanged. The frozen DEFAULT_INSTANCE is the template for the builder
 * and the shared parser.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with hashType (field 1, HashAlgorithm), curve (field 2, EllipticCurve) and encoding
 * (field 3, Encoding).
 */
public final class SignatureParams extends com.google.protobuf.GeneratedMessageLite<SignatureParams, SignatureParams.Builder>
    implements com.google.protobuf.MessageLiteOrBuilder {
  private static final SignatureParams DEFAULT_INSTANCE;
  private static volatile com.google.protobuf.Parser<SignatureParams> PARSER;

  /**
   * hashType_, curve_ and encoding_ hold the wire numbers; 0 means unset and is never written.
   */
  private int hashType_;
  private int curve_;
  private int encoding_;

  private SignatureParams() {}

  public static SignatureParams getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static com.google.protobuf.Parser<SignatureParams> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    // Each set field costs one tag byte plus its varint; for example hashType 1 and curve 2 with
    // encoding 0 give 2 + 2 = 4 bytes.
    size = 0;
    if (hashType_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeEnumSize(1, hashType_);
    }
    if (curve_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeEnumSize(2, curve_);
    }
    if (encoding_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeEnumSize(3, encoding_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (hashType_ != 0) {
      output.writeEnum(1, hashType_);
    }
    if (curve_ != 0) {
      output.writeEnum(2, curve_);
    }
    if (encoding_ != 0) {
      output.writeEnum(3, encoding_);
    }
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<SignatureParams, Builder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new SignatureParams();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      // There are no lists or sub-messages, so there is nothing to freeze.
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Builder();
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        SignatureParams other = (SignatureParams) arg1;
        // Non-zero means present, so merging in a message whose field is 0 leaves this field
        // unchanged.
        hashType_ = visitor.visitInt(hashType_ != 0, hashType_, other.hashType_ != 0, other.hashType_);
        curve_ = visitor.visitInt(curve_ != 0, curve_, other.curve_ != 0, other.curve_);
        encoding_ = visitor.visitInt(encoding_ != 0, encoding_, other.encoding_ != 0, other.encoding_);
        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tags 8, 16 and 24 are fields 1, 2 and 3 with varint wire type; a repeated field
              // overwrites the earlier value.
              case 8:
                hashType_ = input.readEnum();
                break;
              case 16:
                curve_ = input.readEnum();
                break;
              case 24:
                encoding_ = input.readEnum();
                break;
              default:
                // Unknown fields are skipped and dropped; an end-group tag makes skipField return
                // false and ends the loop.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Parse errors leave as a RuntimeException carrying this partly filled message; plain
            // I/O failures are wrapped into the same form.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        // Double-checked locking on the volatile PARSER, so it is built once and published fully.
        if (PARSER == null) {
          synchronized (SignatureParams.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<SignatureParams>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    // Frozen at once, so the shared default cannot be changed through a builder.
    DEFAULT_INSTANCE = new SignatureParams();
    DEFAULT_INSTANCE.makeImmutable();
  }
}
