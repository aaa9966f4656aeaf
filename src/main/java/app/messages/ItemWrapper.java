/*
 * Serializes, parses and merges a two-field message holding an optional nested Item and an
 * unsigned 32-bit count. Builders copy the immutable default instance on first write and change
 * only their copy through the private setters. getSerializedSize and writeTo share the same
 * presence rules: null for the item and non-zero for the count. That keeps the cached size equal
 * to the bytes written. dynamicMethod is the single entry the protobuf runtime calls to get new
 * instances, builders, merges, stream parsing and the shared parser.
 */
package app.messages;

import java.io.IOException;

/**
 * Holds an optional nested Item under field 1 and an int count under field 2. Item presence is
 * tracked by null.
 */
public final class ItemWrapper extends com.google.protobuf.GeneratedMessageLite<ItemWrapper, ItemWrapper.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  /**
   * Private, so instances come only from NEW_MUTABLE_INSTANCE or the static default, and both
   * fields start unset.
   */
  private ItemWrapper() {}
  /**
   * Null means the item was never set. getItem hides this, but writeTo, getSerializedSize and
   * VISIT test the field directly.
   */
  private Item item;
  public Item getItem() {
    // Never returns null. An unset item reads as the default Item.
    return item == null ? Item.getDefaultInstance() : item;
  }
  /**
   * Reached only through Builder.setItem. Null throws before the field changes, so this class
   * offers no way back to an unset item.
   */
  private void setItem(Item value) {
    if (value == null) {
      throw new NullPointerException();
    }
    item = value;
    
  }
  /**
   * Held as a Java int but written as uint32, so a negative count is encoded as its unsigned
   * 32-bit value and takes five varint bytes.
   */
  private int count;
  public int getCount() {
    return count;
  }
  /**
   * Any value is accepted, and setting 0 has the same wire result as never setting the count.
   */
  private void setCount(int value) {
    
    count = value;
  }

  // Writes the non-default fields.
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws IOException {
    // The null check, not the value, decides whether the item is written, so an item set to a
    // default Item is still emitted.
    if (item != null) {
      output.writeMessage(1, getItem());
    }
    // A count of zero is omitted and reads back as unset.
    if (count != 0) {
      output.writeUInt32(2, count);
    }
  }

  // Serialized size, cached in the inherited field memoizedSerializedSize.
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // Returns the cached size unless it is -1, so the fields must not change after the first size
    // query.
    if (size != -1) return size;

    // Example: count 5 with no item gives one tag byte plus one varint byte, so the size is 2. A
    // set item adds its tag, a length prefix and its own size.
    size = 0;
    if (item != null) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getItem());
    }
    if (count != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeUInt32Size(2, count);
    }
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Delegates to the runtime with DEFAULT_INSTANCE as the template, so the bytes are read by the
   * MERGE_FROM_STREAM case below.
   */
  public static ItemWrapper parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }

  /**
   * Each builder starts from the immutable default, so a builder with no setter calls builds an
   * empty message.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  /**
   * Has only setters. Reading and building come from the inherited builder methods.
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        ItemWrapper, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setItem(Item value) {
      // Copies the shared instance before the first change, so DEFAULT_INSTANCE and messages built
      // earlier stay untouched.
      copyOnWrite();
      ((ItemWrapper) instance).setItem(value);
      return this;
    }

    public Builder setCount(int value) {
      copyOnWrite();
      ((ItemWrapper) instance).setCount(value);
      return this;
    }

  }
  /**
   * Called by the runtime with a request kind and two untyped arguments whose meaning depends on
   * that kind. VISIT passes a visitor and another message, and MERGE_FROM_STREAM passes an input
   * stream and an extension registry.
   */
  @Override
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0,
      Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ItemWrapper();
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
        ItemWrapper other = (ItemWrapper) arg1;
        // Item presence is passed as a null reference, while count presence is passed as a
        // non-zero flag.
        item = visitor.visitMessage(item, other.item);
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
        // Each pass reads one tag. Tag 0 marks the end of input and stops the loop.
        while (!done) {
          try {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped. skipField returns false on an end-group tag, which
                // also ends this message.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              // Tag 10 is field 1 with wire type 2. A repeated item is merged into the existing
              // one through its builder.
              case 10: {
                // A builder of the earlier item exists only when field 1 was already read.
                Item.Builder subBuilder = null;
                if (item != null) {
                  subBuilder = item.toBuilder();
                }
                // Reads the length-prefixed bytes as a fresh Item. The merge that follows lays its
                // set fields over the earlier item's.
                item = input.readMessage(Item.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(item);
                  item = subBuilder.buildPartial();
                }

                break;
              }
              // Tag 16 is field 2 with wire type 0. The last count read wins.
              case 16: {

                // Read as uint32 into an int, so a value above Integer.MAX_VALUE becomes negative.
                count = input.readUInt32();
                break;
              }
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Both failure kinds reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // This case is reached by fall-through from the read loop, so a stream merge returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Reads the volatile field once into a local, so the common path after creation costs a
        // single volatile read.
        com.google.protobuf.Parser<ItemWrapper> parser = PARSER;
        if (parser == null) {
          // The volatile field and the second null check under the lock make sure a single parser
          // is created and seen by all threads.
          synchronized (ItemWrapper.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<ItemWrapper>(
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
   * Shared immutable empty message. It seeds builders, backs the parser and is what
   * GET_DEFAULT_INSTANCE returns.
   */
  private static final ItemWrapper DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new ItemWrapper();
    // Made immutable before anything can use it, since builders and parsing treat it as a
    // read-only template.
    DEFAULT_INSTANCE.makeImmutable();
  }

  /**
   * Created lazily on the first GET_PARSER. It is volatile so the instance published under the
   * lock is seen by threads that skip the lock.
   */
  private static volatile com.google.protobuf.Parser<ItemWrapper> PARSER;
}
