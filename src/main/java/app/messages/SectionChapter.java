/*
 * Holds a protocol-buffer lite message pairing an unsigned integer kind, field 1, with a nested
 * ControlNode detail, field 2, and converts it to and from the wire format. Unlike the other
 * messages it exposes newBuilder, whose Builder copies on write and then calls the private setters
 * to fill kind and detail. Sizing and writing skip a zero kind and a null detail. Parsing and
 * merging run through the library's calls into dynamicMethod, and a repeated detail is merged into
 * the one already read.
 */
package app.messages;

import java.io.IOException;

public final class SectionChapter extends com.google.protobuf.GeneratedMessageLite<SectionChapter, SectionChapter.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  private static final SectionChapter DEFAULT_INSTANCE;
  /**
   * Set once by the double-checked lock in the GET_PARSER branch.
   */
  private static volatile com.google.protobuf.Parser<SectionChapter> PARSER;

  final public static class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<SectionChapter, SectionChapter.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(SectionChapter.DEFAULT_INSTANCE);
    }

    final public SectionChapter.Builder setDetail(ControlNode value) {
      // Runs before each write to the message held in instance. The setters then change that message in
      // place.
      copyOnWrite();
      ((SectionChapter) this.instance).setDetail(value);
      return this;
    }

    final public SectionChapter.Builder setKind(int value) {
      copyOnWrite();
      ((SectionChapter) this.instance).setKind(value);
      return this;
    }
  }

  static {
    SectionChapter defaultInstance = new SectionChapter();
    DEFAULT_INSTANCE = defaultInstance;
    defaultInstance.makeImmutable();
  }

  public static SectionChapter.Builder newBuilder() {
    // Starts from the empty shared instance, so kind begins at 0 and detail is unset.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static SectionChapter parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  private SectionChapter() {
  }

  /* kind */
  private int kind_;
  public int getKind() {
    return this.kind_;
  }

  final private void setKind(int value) {
    this.kind_ = value;
  }

  /* detail */
  private ControlNode detail_;
  public ControlNode getDetail() {
    ControlNode result = this.detail_;
    return result == null ? ControlNode.getDefaultInstance() : result;
  }

  final private void setDetail(ControlNode value) {
    // getClass() dereferences value, so a null detail throws NullPointerException here instead of
    // being stored.
    value.getClass();
    this.detail_ = value;
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    // Example: kind 300 needs a 2-byte varint, so field 1 costs 1 tag byte + 2 = 3 bytes, while
    // kind 0 costs nothing. A detail that is set but empty still adds 2 bytes.
    int computeInt32Size = this.kind_ != 0 ? com.google.protobuf.CodedOutputStream.computeUInt32Size(1, this.kind_) : 0;
    if (this.detail_ != null) {
      computeInt32Size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getDetail());
    }
    this.memoizedSerializedSize = computeInt32Size;
    return computeInt32Size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // Written only when non-zero, matching the size computed above so the stated length and the
    // bytes agree.
    if (this.kind_ != 0) {
      output.writeUInt32(1, this.kind_);
    }
    if (this.detail_ != null) {
      output.writeMessage(2, getDetail());
    }
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
    boolean otherHasKind = false;

    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new SectionChapter();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new SectionChapter.Builder();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;

        SectionChapter other = (SectionChapter) arg1;
        int kind = this.kind_;
        // Zero counts as unset on each side; with this kind 0 and the other's kind 5 the visitor
        // receives (false, 0, true, 5).
        boolean hasKind = kind != 0;
        int otherKind = other.kind_;
        if (otherKind != 0) {
          otherHasKind = true;
        }
        this.kind_ = visitor.visitInt(hasKind, kind, otherHasKind, otherKind);
        // Presence of detail is judged by null, not by its content.
        this.detail_ = visitor.visitMessage(this.detail_, other.detail_);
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
              // Tag 8 is field 1 with wire type 0, a varint; tag 18 below is field 2 with wire
              // type 2.
              if (tag == 8) {
                this.kind_ = input.readUInt32();
              } else if (tag == 18) {
                ControlNode.Builder subBuilder = null;
                // A second field 2 in the same input merges into the detail already read instead
                // of replacing it: the existing value becomes a builder, the new one is merged in,
                // and buildPartial returns the combination without an initialization check.
                if (this.detail_ != null) {
                  ControlNode.Builder builder = (ControlNode.Builder) this.detail_.toBuilder();
                  subBuilder = builder;
                }
                ControlNode parsed = input.readMessage(ControlNode.parser(), extensionRegistry);
                this.detail_ = parsed;
                if (subBuilder != null) {
                  subBuilder.mergeFrom(parsed);
                  this.detail_ = (ControlNode) subBuilder.buildPartial();
                }
              } else if (!input.skipField(tag)) {
                // Stops at an end-group tag; other unrecognized fields are skipped and discarded.
                isDone = true;
              }
            } else {
              // Tag 0 signals end of input.
              isDone = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Parse errors escape as RuntimeException holding the partly filled message, because
            // dynamicMethod declares no checked exceptions.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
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
          synchronized (SectionChapter.class) {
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
