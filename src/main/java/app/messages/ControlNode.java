/*
 * Holds a protocol-buffer lite message with a string key as field 1 and a nested NumberFormatInfo
 * target as field 2, and converts it to and from the wire format. The library drives it through
 * dynamicMethod: parsing fills a fresh mutable instance in the MERGE_FROM_STREAM branch, merging
 * goes through the VISIT branch, and getSerializedSize and writeTo emit only fields that differ
 * from their defaults. DEFAULT_INSTANCE is made immutable once in the static block and is shared
 * as the empty value, the builder template and the parser seed.
 */
package app.messages;

import java.io.IOException;

public final class ControlNode extends com.google.protobuf.GeneratedMessageLite<ControlNode, ControlNode.Builder> implements com.google.protobuf.MessageLiteOrBuilder{
  private static final ControlNode DEFAULT_INSTANCE;
  /**
   * Built lazily in the GET_PARSER branch; volatile so the double-checked lock there publishes a
   * fully built parser to other threads.
   */
  private static volatile com.google.protobuf.Parser<ControlNode> PARSER;

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ControlNode, ControlNode.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(ControlNode.DEFAULT_INSTANCE);
    }
  }

  static {
    ControlNode defaultInstance = new ControlNode();
    DEFAULT_INSTANCE = defaultInstance;
    defaultInstance.makeImmutable();
  }

  private ControlNode() {
  }

  public static ControlNode getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static ControlNode parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static com.google.protobuf.Parser<ControlNode> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  /* key */
  private String key_ = "";
  public String getKey() {
    return this.key_;
  }

  /* target */
  private NumberFormatInfo target_;
  public NumberFormatInfo getTarget() {
    NumberFormatInfo result = this.target_;
    // Returns the shared default when unset. A caller cannot tell an unset target from an empty
    // one through this getter, although getSerializedSize() and writeTo() can, by checking for null.
    return result == null ? NumberFormatInfo.getDefaultInstance() : result;
  }

  public int getSerializedSize() {
    // A value of -1 means not yet computed, and the first call stores the total for later calls.
    // Example: key "ab" with no target gives 1 tag byte + 1 length byte + 2 bytes = 4.
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    int computeStringSize = !this.key_.isEmpty() ? com.google.protobuf.CodedOutputStream.computeStringSize(1, getKey()) : 0;
    // A set but empty target still costs 2 bytes: tag 18 and a zero length.
    if (this.target_ != null) {
      computeStringSize += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getTarget());
    }
    this.memoizedSerializedSize = computeStringSize;
    return computeStringSize;
  }

  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (!this.key_.isEmpty()) {
      output.writeString(1, getKey());
    }
    if (this.target_ != null) {
      output.writeMessage(2, getTarget());
    }
  }

  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new ControlNode();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new ControlNode.Builder();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;

        ControlNode other = (ControlNode) arg1;
        // Each side's key counts as present only when non-empty, so an empty key is treated as
        // unset when the visitor picks a value.
        this.key_ = visitor.visitString(!this.key_.isEmpty(), this.key_, !other.key_.isEmpty(), other.key_);
        this.target_ = visitor.visitMessage(this.target_, other.target_);
        com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean isDone = false;
        while (!isDone) {
          try {
            int tag = input.readTag();
            if (tag != 0) {
              // Tag 10 is field 1 with wire type 2, that is (1 << 3) | 2, and the string is
              // checked as UTF-8 while it is read.
              if (tag == 10) {
                this.key_ = input.readStringRequireUtf8();
              } else if (tag == 18) {
                NumberFormatInfo.Builder subBuilder = null;
                // When a target was already read, a later field 2 is merged into it through a
                // builder rather than replacing it, following protobuf rules for repeated embedded
                // messages.
                if (this.target_ != null) {
                  NumberFormatInfo.Builder builder = (NumberFormatInfo.Builder) this.target_.toBuilder();
                  subBuilder = builder;
                }
                NumberFormatInfo parsed = input.readMessage(NumberFormatInfo.parser(), extensionRegistry);
                this.target_ = parsed;
                if (subBuilder != null) {
                  subBuilder.mergeFrom(parsed);
                  this.target_ = (NumberFormatInfo) subBuilder.buildPartial();
                }
              } else if (!input.skipField(tag)) {
                // skipField returns false on an end-group tag, which ends this message; other
                // unknown fields are read past and dropped.
                isDone = true;
              }
            } else {
              // Tag 0 means the input is exhausted.
              isDone = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            // Plain I/O failures become InvalidProtocolBufferException so callers see one failure
            // type, again carrying the partly parsed message.
            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          } catch (Throwable t) {
            throw t;
          }
        }
        return DEFAULT_INSTANCE;
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        // The unsynchronized read skips the lock once the parser exists, and the second check
        // inside the lock stops two threads from both creating one.
        if (PARSER == null) {
          synchronized (ControlNode.class) {
            if (PARSER == null) {
              PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }
}
