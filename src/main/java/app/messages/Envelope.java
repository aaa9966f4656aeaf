/*
 * Wraps an optional nested Counter header (field 1) and an unsigned count (field 2) as a
 * protocol-buffers lite message. parseFrom and the stream branch of dynamicMethod decode bytes
 * into it. writeTo and getSerializedSize encode it, visiting fields in the same order and skipping
 * an unset header or a zero count. Builders copy their instance before each private setter runs.
 * The shared parser is created lazily under the class lock.
 */
package app.messages;

import java.io.IOException;

public final class Envelope extends com.google.protobuf.GeneratedMessageLite<Envelope, Envelope.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  private Envelope() {}
  /**
   * Null means unset. getHeader hides that by returning the default Counter, so callers cannot
   * tell unset from an explicit default through the getter.
   */
  private Counter header;
  public Counter getHeader() {
    return header == null ? Counter.getDefaultInstance() : header;
  }
  private void setHeader(Counter value) {
    // Rejects null so that null keeps meaning "never set"; clearing a header is not possible
    // through this setter.
    if (value == null) {
      throw new NullPointerException();
    }
    header = value;
    
  }
  private int count;
  public int getCount() {
    return count;
  }
  private void setCount(int value) {
    
    count = value;
  }

  // Writes the non-default fields.
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws IOException {
    // Tests the field, not getHeader, so an unset header writes nothing. A header set to the
    // default Counter is still written, as a tag plus a zero length: 2 bytes.
    if (header != null) {
      output.writeMessage(1, getHeader());
    }
    if (count != 0) {
      output.writeUInt32(2, count);
    }
  }

  // Serialized size, cached in the inherited field memoizedSerializedSize.
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (header != null) {
      // Counts tag, length prefix and the nested size. A header with value 300 (3 bytes) gives 1 +
      // 1 + 3 = 5, and a count of 2 adds 2 more, for 7.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getHeader());
    }
    if (count != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(2, count);
    }
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Builds a new message from the bytes through the default instance. Malformed input surfaces as
   * InvalidProtocolBufferException.
   */
  public static Envelope parseFrom(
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
        Envelope, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setHeader(Counter value) {
      // copyOnWrite first, so messages built earlier from this builder do not see the new header.
      copyOnWrite();
      ((Envelope) instance).setHeader(value);
      return this;
    }

    public Builder setCount(int value) {
      copyOnWrite();
      ((Envelope) instance).setCount(value);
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
        return new Envelope();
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
        Envelope other = (Envelope) arg1;
        // visitMessage gets the raw fields, so null stands for an absent header on either side.
        header = visitor.visitMessage(header, other.header);
        count = visitor.visitInt(count != 0, count, other.count != 0, other.count);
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
            // Tag 10 is field 1, length-delimited (1 << 3 | 2); tag 16 is field 2, varint (2 << 3
            // | 0).
            int tag = input.readTag();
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
              case 10: {
                Counter.Builder subBuilder = null;
                // If a header arrived earlier in the same input, the new one is merged into a
                // builder of the old one rather than replacing it, so repeated field-1 entries
                // combine.
                if (header != null) {
                  subBuilder = header.toBuilder();
                }
                header = input.readMessage(Counter.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(header);
                  header = subBuilder.buildPartial();
                }

                break;
              }
              case 16: {

                count = input.readUInt32();
                break;
              }
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // The partly decoded envelope rides along in the exception, wrapped unchecked because
            // dynamicMethod declares no checked exceptions.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // The merge loop falls through to here when it ends, so MERGE_FROM_STREAM also returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<Envelope> parser = PARSER;
        // Checked again inside the lock so that only one thread creates the parser; the field is
        // volatile, so other threads see the published parser.
        if (parser == null) {
          synchronized (Envelope.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<Envelope>(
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
   * Frozen default that newBuilder, Builder and the parser all start from; it must be set before
   * any of them runs, which the static block ensures.
   */
  private static final Envelope DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Envelope();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Envelope getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<Envelope> PARSER;

  public static com.google.protobuf.Parser<Envelope> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
