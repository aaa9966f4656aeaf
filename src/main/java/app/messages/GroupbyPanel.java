/*
 * Carries three UTF-8 strings, an unsigned version number and a boolean flag as a protobuf-lite
 * message with no setters. Values arrive only by parsing through parser() or by merging. Empty
 * strings, a zero version and false all count as absent: getSerializedSize skips them, writeTo
 * omits them under the same tests, and VISIT counts them as unset. The size is cached in
 * memoizedSerializedSize on the first call. MERGE_FROM_STREAM fills the fields from tags 10, 18,
 * 24, 32 and 42.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with typeUrl (1), primitiveName (2), managerVersion (3, varint), newKeyAllowed (4,
 * bool) and catalogueName (5).
 */
public final class GroupbyPanel extends com.google.protobuf.GeneratedMessageLite<GroupbyPanel, GroupbyPanel.Builder>
    implements com.google.protobuf.MessageLiteOrBuilder {
  private static final GroupbyPanel DEFAULT_INSTANCE;
  private static volatile com.google.protobuf.Parser<GroupbyPanel> PARSER;

  /**
   * The strings are set non-null here, so the isEmpty tests below never meet null.
   */
  private String typeUrl_ = "";
  private String primitiveName_ = "";
  private int managerVersion_;
  private boolean newKeyAllowed_;
  private String catalogueName_ = "";

  private GroupbyPanel() {}

  public static GroupbyPanel getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static com.google.protobuf.Parser<GroupbyPanel> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    size = 0;
    if (!typeUrl_.isEmpty()) {
      // Example: a 20-character ASCII typeUrl costs 1 tag byte, 1 length byte and 20 content
      // bytes, 22 in all.
      size += com.google.protobuf.CodedOutputStream.computeStringSize(1, typeUrl_);
    }
    if (!primitiveName_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(2, primitiveName_);
    }
    if (managerVersion_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeUInt32Size(3, managerVersion_);
    }
    if (newKeyAllowed_) {
      // A true flag always costs 2 bytes: 1 tag byte and 1 value byte.
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(4, newKeyAllowed_);
    }
    if (!catalogueName_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream.computeStringSize(5, catalogueName_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (!typeUrl_.isEmpty()) {
      output.writeString(1, typeUrl_);
    }
    if (!primitiveName_.isEmpty()) {
      output.writeString(2, primitiveName_);
    }
    if (managerVersion_ != 0) {
      output.writeUInt32(3, managerVersion_);
    }
    if (newKeyAllowed_) {
      output.writeBool(4, newKeyAllowed_);
    }
    if (!catalogueName_.isEmpty()) {
      output.writeString(5, catalogueName_);
    }
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<GroupbyPanel, Builder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new GroupbyPanel();
      case IS_INITIALIZED:
        // Non-null means initialized, so this message always passes the check.
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Builder();
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        GroupbyPanel other = (GroupbyPanel) arg1;
        typeUrl_ = visitor.visitString(!typeUrl_.isEmpty(), typeUrl_, !other.typeUrl_.isEmpty(), other.typeUrl_);
        primitiveName_ = visitor.visitString(!primitiveName_.isEmpty(), primitiveName_, !other.primitiveName_.isEmpty(), other.primitiveName_);
        managerVersion_ = visitor.visitInt(managerVersion_ != 0, managerVersion_, other.managerVersion_ != 0, other.managerVersion_);
        // For the boolean, the value itself serves as its presence flag. A merge can therefore
        // turn false into true but never true into false.
        newKeyAllowed_ = visitor.visitBoolean(newKeyAllowed_, newKeyAllowed_, other.newKeyAllowed_, other.newKeyAllowed_);
        catalogueName_ = visitor.visitString(!catalogueName_.isEmpty(), catalogueName_, !other.catalogueName_.isEmpty(), other.catalogueName_);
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
              case 10:
                // readStringRequireUtf8 throws InvalidProtocolBufferException on bytes that are
                // not valid UTF-8, and the catch below turns it into a RuntimeException.
                typeUrl_ = input.readStringRequireUtf8();
                break;
              case 18:
                primitiveName_ = input.readStringRequireUtf8();
                break;
              // A tag is the field number shifted left three bits plus the wire type. So 24 is (3
              // << 3) | 0 and 32 is (4 << 3) | 0 for varints, while 42 is (5 << 3) | 2 for a
              // length-delimited string.
              case 24:
                managerVersion_ = input.readUInt32();
                break;
              case 32:
                // Any non-zero varint reads as true.
                newKeyAllowed_ = input.readBool();
                break;
              case 42:
                catalogueName_ = input.readStringRequireUtf8();
                break;
              default:
                // A false result ends the loop just as tag 0 does. Skipped fields are not kept.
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
        // The fields were filled on this instance, and the returned default only marks the request
        // as handled.
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        if (PARSER == null) {
          synchronized (GroupbyPanel.class) {
            if (PARSER == null) {
              // The parser makes instances through NEW_MUTABLE_INSTANCE and fills them through
              // MERGE_FROM_STREAM.
              PARSER = new DefaultInstanceBasedParser<GroupbyPanel>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    DEFAULT_INSTANCE = new GroupbyPanel();
    DEFAULT_INSTANCE.makeImmutable();
  }
}
