/*
 * Encodes a record of three fields as a protocol-buffers lite message and decodes it through
 * parseFrom or the stream branch of dynamicMethod. kind is a varint, payload a length-prefixed
 * nested Item, blob length-prefixed bytes, and each is written only when off its default. Builder
 * gives itself its own copy of the instance before calling the private setters, and all builders
 * start from the frozen DEFAULT_INSTANCE. The volatile PARSER field holds a parser made on the
 * first GET_PARSER request.
 */
package app.messages;

import java.io.IOException;

/**
 * Holds an int kind (field 1), an optional nested Item payload (field 2) and a byte string blob
 * (field 3). The blob starts as the shared value com.google.protobuf.ByteString.EMPTY rather than null.
 */
public final class Record extends com.google.protobuf.GeneratedMessageLite<Record, Record.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  private Record() {}
  private int kind;
  public int getKind() {
    return kind;
  }
  private void setKind(int value) {
    
    kind = value;
  }
  /**
   * Null means unset. getPayload returns the default Item in that case, so the getter alone cannot
   * tell unset from an explicit default.
   */
  private Item payload;
  public Item getPayload() {
    return payload == null ? Item.getDefaultInstance() : payload;
  }
  private void setPayload(Item value) {
    // Null is refused so that null keeps meaning "never set".
    if (value == null) {
      throw new NullPointerException();
    }
    payload = value;
    
  }
  private com.google.protobuf.ByteString blob_ = com.google.protobuf.ByteString.EMPTY;
  public com.google.protobuf.ByteString getBlob() {
    return blob_;
  }
  /**
   * Null is refused so that writeTo can call isEmpty on the field without a check.
   */
  private void setBlob(com.google.protobuf.ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    
    blob_ = value;
  }

  // Writes the non-default fields.
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws IOException {
    if (kind != 0) {
      output.writeUInt32(1, kind);
    }
    // An explicitly set default Item is still written, as tag 18 and length 0.
    if (payload != null) {
      output.writeMessage(2, getPayload());
    }
    // Emptiness, not identity with EMPTY, decides here, so any zero-length blob is left out of the
    // output.
    if (!blob_.isEmpty()) {
      output.writeBytes(3, blob_);
    }
  }

  // Serialized size, cached in the inherited field memoizedSerializedSize.
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (kind != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(1, kind);
    }
    if (payload != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, getPayload());
    }
    if (!blob_.isEmpty()) {
      // Tag, length prefix and bytes: a 4-byte blob adds 1 + 1 + 4 = 6, and kind 7 adds 2 more.
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(3, blob_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Decodes a fresh Record from the bytes; bad input surfaces as InvalidProtocolBufferException.
   */
  public static Record parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Record, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setBlob(com.google.protobuf.ByteString value) {
      // Each setter copies the instance first, so Records built earlier from this builder are not
      // altered.
      copyOnWrite();
      ((Record) instance).setBlob(value);
      return this;
    }

    public Builder setPayload(Item value) {
      copyOnWrite();
      ((Record) instance).setPayload(value);
      return this;
    }

    public Builder setKind(int value) {
      copyOnWrite();
      ((Record) instance).setKind(value);
      return this;
    }

  }
  @Override
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0,
      Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Record();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = 
            (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
        Record other = (Record) arg1;
        kind = visitor.visitInt(kind != 0, kind, other.kind != 0, other.kind);
        // Raw fields go to the visitor, so null marks an absent payload on either side.
        payload = visitor.visitMessage(payload, other.payload);
        // Presence of the blob is judged by reference to com.google.protobuf.ByteString.EMPTY, not by isEmpty.
        blob_ = visitor.visitByteString(blob_ != com.google.protobuf.ByteString.EMPTY, blob_,
            other.blob_ != com.google.protobuf.ByteString.EMPTY, other.blob_);
        com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeFromInfo =
            com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;

        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry =
            (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            // Tags are field << 3 | wire type: 8 is kind (1, varint), 18 payload (2,
            // length-delimited), 26 blob (3, length-delimited).
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 8: {

                kind = input.readUInt32();
                break;
              }
              case 18: {
                Item.Builder subBuilder = null;
                // A second payload in the same input is merged into a builder of the first rather
                // than replacing it.
                if (payload != null) {
                  subBuilder = payload.toBuilder();
                }
                payload = input.readMessage(Item.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(payload);
                  payload = subBuilder.buildPartial();
                }

                break;
              }
              case 26: {

                // A later blob entry replaces an earlier one outright.
                blob_ = input.readBytes();
                break;
              }
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly decoded Record travels in the exception, wrapped unchecked because
            // dynamicMethod declares no checked exceptions.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // The finished merge loop falls through to here, so that branch also returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<Record> parser = PARSER;
        // The second read under the lock stops two threads from each creating a parser; volatile
        // makes the one stored visible to all threads.
        if (parser == null) {
          synchronized (Record.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<Record>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    }
    throw new UnsupportedOperationException();
  }


  /**
   * Frozen in the static block before any builder or parser uses it.
   */
  private static final Record DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Record();
    DEFAULT_INSTANCE.makeImmutable();
  }

  private static volatile com.google.protobuf.Parser<Record> PARSER;
}
