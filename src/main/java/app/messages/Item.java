/*
 * Holds a single unsigned amount as a protocol-buffers lite message, sent as field 1 with the
 * varint wire type. Builders seed from the frozen DEFAULT_INSTANCE, call copyOnWrite, then the
 * private setter. Encoding omits a zero amount, and the cached size is filled on the first
 * getSerializedSize call. The base class reaches decoding, merging and parser creation through the
 * MethodToInvoke switch in dynamicMethod.
 */
package app.messages;

import java.io.IOException;

public final class Item extends com.google.protobuf.GeneratedMessageLite<Item, Item.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  private Item() {}
  /**
   * 0 is both the default and the value left when field 1 is missing from the input.
   */
  private int amount;
  public int getAmount() {
    return amount;
  }
  /**
   * Reachable only from Builder.setAmount, which has already made the builder's instance its own.
   */
  private void setAmount(int value) {
    
    amount = value;
  }

  // Writes the non-default fields.
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws IOException {
    // No bytes for zero; an amount of 5 becomes tag 8 then 5, two bytes in all.
    if (amount != 0) {
      output.writeUInt32(1, amount);
    }
  }

  // Serialized size, cached in the inherited field memoizedSerializedSize.
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // A value other than -1 is a size computed earlier and is returned without recounting.
    if (size != -1) return size;

    size = 0;
    if (amount != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(1, amount);
    }
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Each call returns a fresh builder whose fields start at the defaults.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Item, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setAmount(int value) {
      // Copies before writing, so an Item this builder already produced stays unchanged.
      copyOnWrite();
      ((Item) instance).setAmount(value);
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
        return new Item();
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
        Item other = (Item) arg1;
        // The visitor is told each side is set only when its amount is nonzero.
        amount = visitor.visitInt(amount != 0, amount, other.amount != 0, other.amount);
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
            // Only tag 8 (field 1, varint) is read; tag 0 means the input ended.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Fields other than 1 are dropped; a false return from skipField ends the loop
                // early.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 8: {

                amount = input.readUInt32();
                break;
              }
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Wrapped unchecked, carrying the partly read Item.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // Reached also by falling out of the finished merge loop, which then returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<Item> parser = PARSER;
        // Fast path without the lock; the second check under Item.class stops two threads from
        // each building a parser.
        if (parser == null) {
          synchronized (Item.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<Item>(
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
   * Frozen in the static block; newBuilder, Builder and parser() all start from it.
   */
  private static final Item DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Item();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Item getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<Item> PARSER;

  /**
   * Returns the parser made lazily in the GET_PARSER branch, by way of getParserForType.
   */
  public static com.google.protobuf.Parser<Item> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
