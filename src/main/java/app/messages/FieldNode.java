/*
 * Holds a protocol-buffer lite message with a single string field, text, as field 1, and moves it
 * to and from the wire format. The library calls dynamicMethod for each operation:
 * MERGE_FROM_STREAM fills a new mutable instance while parsing, VISIT merges one instance into
 * another, and GET_PARSER hands out a parser seeded from the shared immutable DEFAULT_INSTANCE. An
 * empty text is the default and is neither sized nor written.
 */
package app.messages;

import java.io.IOException;

public final class FieldNode extends com.google.protobuf.GeneratedMessageLite<FieldNode, FieldNode.Builder> implements com.google.protobuf.MessageLiteOrBuilder{
  private static final FieldNode DEFAULT_INSTANCE;
  /**
   * Created on first request in GET_PARSER under a class lock; volatile so the unlocked first
   * check sees a complete object.
   */
  private static volatile com.google.protobuf.Parser<FieldNode> PARSER;

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<FieldNode, FieldNode.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(FieldNode.DEFAULT_INSTANCE);
    }
  }

  static {
    FieldNode defaultInstance = new FieldNode();
    DEFAULT_INSTANCE = defaultInstance;
    // Made immutable right away because this one instance is returned by getDefaultInstance and
    // reused as the builder template and the parser seed.
    defaultInstance.makeImmutable();
  }

  private FieldNode() {
  }

  public static FieldNode getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static FieldNode parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  public static com.google.protobuf.Parser<FieldNode> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  private String text_ = "";
  public String getText() {
    return this.text_;
  }

  @Override
  public int getSerializedSize() {
    // Returns the cached size unless it is still -1. Example: text "hello" gives 1 tag byte + 1
    // length byte + 5 bytes = 7, and an empty text gives 0.
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    int computeStringSize = !this.text_.isEmpty() ? com.google.protobuf.CodedOutputStream.computeStringSize(1, getText()) : 0;
    this.memoizedSerializedSize = computeStringSize;
    return computeStringSize;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // Skipping the empty string keeps the written bytes in step with getSerializedSize, which
    // counted 0 for it.
    if (!this.text_.isEmpty()) {
      output.writeString(1, getText());
    }
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new FieldNode();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new FieldNode.Builder();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;

        FieldNode other = (FieldNode) arg1;
        // An empty string counts as absent on both sides when the visitor picks a value.
        this.text_ = visitor.visitString(!this.text_.isEmpty(), this.text_, !other.text_.isEmpty(), other.text_);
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
              // Tag 10 is field number 1 shifted left 3 bits with wire type 2 (length-delimited);
              // invalid UTF-8 makes readStringRequireUtf8 throw.
              if (tag == 10) {
                this.text_ = input.readStringRequireUtf8();
              } else if (!input.skipField(tag)) {
                // An end-group tag makes skipField return false and ends this message; other
                // unknown fields are skipped and not kept.
                isDone = true;
              }
            } else {
              // A zero tag marks the end of the input.
              isDone = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Checked failures are wrapped in RuntimeException because m cannot declare them. The
            // partly filled message is attached through setUnfinishedMessage.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            // The IOException keeps only its message text when it is turned into an
            // InvalidProtocolBufferException before the same wrapping.
            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          } catch (Throwable t) {
            throw t;
          }
        }
        return DEFAULT_INSTANCE;
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        if (PARSER == null) {
          synchronized (FieldNode.class) {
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
