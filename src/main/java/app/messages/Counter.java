/*
 * Holds one unsigned 32-bit number as a protocol-buffers lite message, encoded as field 1 with the
 * varint wire type. A Builder starts from the frozen DEFAULT_INSTANCE and changes only its own
 * copy, through the private setter. writeTo and getSerializedSize skip a zero value. Decoding,
 * merging, builder creation and parser lookup all arrive through dynamicMethod, which the base
 * class calls with a MethodToInvoke code.
 */
package app.messages;

import java.io.IOException;

public final class Counter extends com.google.protobuf.GeneratedMessageLite<Counter, Counter.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  private Counter() {}
  /**
   * Zero is both the default and the "absent" state on the wire; the value is read and written as
   * unsigned, so a negative int keeps its 32-bit pattern.
   */
  private int value;
  public int getValue() {
    return value;
  }
  /**
   * Private, so only Builder.setValue changes a message, and only after copyOnWrite.
   */
  private void setValue(int value) {
    
    this.value = value;
  }

  // Writes the non-default fields.
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws IOException {
    // A default Counter encodes to no bytes; a value of 300 takes one tag byte plus two varint
    // bytes.
    if (value != 0) {
      output.writeUInt32(1, value);
    }
  }

  // Serialized size, cached in the inherited field memoizedSerializedSize.
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // -1 marks a size not yet computed. Nothing here resets the cache, so it stays correct only
    // while fields do not change after the first call.
    if (size != -1) return size;

    size = 0;
    if (value != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(1, value);
    }
    memoizedSerializedSize = size;
    return size;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Counter, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setValue(int value) {
      // Gives the builder its own instance before the write, so a message this builder already
      // returned keeps its old value.
      copyOnWrite();
      ((Counter) instance).setValue(value);
      return this;
    }

  }
  @Override
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0,
      Object arg1) {
    // Any code not listed falls out of the switch to the UnsupportedOperationException at the end.
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Counter();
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
        Counter other = (Counter) arg1;
        // arg0 is the visitor and arg1 the other message; a nonzero value counts as set, and the
        // field takes whatever visitInt returns.
        value = visitor.visitInt(value != 0, value, other.value != 0, other.value);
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
            // Tag 8 is field 1, varint (1 << 3 | 0); readTag gives 0 at end of input, which stops
            // the loop.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped, not kept; a false result from skipField also ends
                // the loop.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 8: {

                value = input.readUInt32();
                break;
              }
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Errors are rethrown unchecked with the partly filled message attached, because
            // dynamicMethod declares no checked exceptions.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // The read loop has no return after it, so a finished merge falls into this case and returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<Counter> parser = PARSER;
        // Double-checked locking: the unlocked read of the volatile field is the fast path, and
        // the second read under the class lock keeps two threads from each making a parser.
        if (parser == null) {
          synchronized (Counter.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<Counter>(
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
   * Built once and frozen by makeImmutable in the static block; builders and the parser start from
   * it.
   */
  private static final Counter DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Counter();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Counter getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<Counter> PARSER;

  public static com.google.protobuf.Parser<Counter> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
