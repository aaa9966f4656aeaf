/*
 * Holds a type URL string, raw bytes and an unsigned prefix-type number, and converts them to and
 * from protobuf wire format. Each field counts as absent when it equals its default (empty string,
 * empty bytes or zero), and absent fields are neither counted nor written. The builder declares no
 * setters, so in this class the fields are assigned only by the VISIT merge and the stream parse
 * inside dynamicMethod.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with typeUrl (field 1, string), value (field 2, bytes) and outputPrefixType (field 3,
 * varint): a key type and its serialized format.
 */
public final class NumberFormatInfo extends com.google.protobuf.GeneratedMessageLite<NumberFormatInfo, NumberFormatInfo.Builder>
    implements com.google.protobuf.MessageLiteOrBuilder {
  private static final NumberFormatInfo DEFAULT_INSTANCE;
  private static volatile com.google.protobuf.Parser<NumberFormatInfo> PARSER;

  /**
   * Starts empty, not null, and is replaced only by text that readStringRequireUtf8 decoded.
   */
  private String typeUrl_ = "";
  private com.google.protobuf.ByteString value_ = com.google.protobuf.ByteString.EMPTY;
  /**
   * Kept as a raw int, so any number read from the wire is stored unchanged.
   */
  private int outputPrefixType_;

  private NumberFormatInfo() {}

  public static NumberFormatInfo getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Returns the single lazily created parser from the GET_PARSER case.
   */
  public static com.google.protobuf.Parser<NumberFormatInfo> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // Once computed, the cached size is returned without looking at the fields again.
    if (size != -1) return size;
    size = 0;
    if (!typeUrl_.isEmpty()) {
      // Example: a 10-character ASCII URL alone costs one tag byte, one length byte and 10 data
      // bytes, so 12.
      size += com.google.protobuf.CodedOutputStream.computeStringSize(1, typeUrl_);
    }
    if (!value_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, value_);
    }
    if (outputPrefixType_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeUInt32Size(3, outputPrefixType_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // Uses the same three tests in the same field order as getSerializedSize, so the cached size
    // matches the bytes written.
    if (!typeUrl_.isEmpty()) {
      output.writeString(1, typeUrl_);
    }
    if (!value_.isEmpty()) {
      output.writeBytes(2, value_);
    }
    if (outputPrefixType_ != 0) {
      output.writeUInt32(3, outputPrefixType_);
    }
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NumberFormatInfo, Builder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new NumberFormatInfo();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Builder();
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        NumberFormatInfo other = (NumberFormatInfo) arg1;
        // Presence given to the visitor is non-emptiness for the string and non-zero for the int.
        typeUrl_ = visitor.visitString(!typeUrl_.isEmpty(), typeUrl_, !other.typeUrl_.isEmpty(), other.typeUrl_);
        value_ = visitor.visitByteString(value_ != com.google.protobuf.ByteString.EMPTY, value_, other.value_ != com.google.protobuf.ByteString.EMPTY, other.value_);
        outputPrefixType_ = visitor.visitInt(outputPrefixType_ != 0, outputPrefixType_, other.outputPrefixType_ != 0, other.outputPrefixType_);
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
              // Tag 10 is field 1, length-delimited. Invalid UTF-8 makes readStringRequireUtf8
              // throw, and the catch below ends the parse.
              case 10:
                typeUrl_ = input.readStringRequireUtf8();
                break;
              case 18:
                value_ = input.readBytes();
                break;
              // Tag 24 is field 3 as a varint (3 shifted left by 3, wire type 0). The last value
              // in the stream wins.
              case 24:
                outputPrefixType_ = input.readUInt32();
                break;
              default:
                // skipField returns false on an end-group tag, which ends this message like tag 0.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
        // The parsed values stay in this instance. The returned default is not the parsed message.
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        // Double-checked creation under the class lock, so only one parser is ever stored.
        if (PARSER == null) {
          synchronized (NumberFormatInfo.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<NumberFormatInfo>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    // Runs after the field declarations, so DEFAULT_INSTANCE exists before any builder or parser
    // needs it.
    DEFAULT_INSTANCE = new NumberFormatInfo();
    DEFAULT_INSTANCE.makeImmutable();
  }
}
