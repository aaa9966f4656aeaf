package app.messages;

import java.io.IOException;

/**
 * Holds a single int amount under field 1, with zero meaning unset.
 */
public final class Item extends T0.k_2<Item, Item.Builder> implements T0.q_2 {
  private Item() {}
  private int amount;
  public int getAmount() {
    return amount;
  }
  private void setAmount(int value) {
    
    amount = value;
  }

  // Writes the non-default fields.
  @Override
  public void d(T0.g_2 output)
                      throws IOException {
    // An amount of zero is not written, so a default Item serialises to no bytes.
    if (amount != 0) {
      output.D(1, amount);
    }
  }

  // Serialized size, cached in the inherited field d.
  @Override
  public int a() {
    int size = d;
    // -1 marks a size not yet computed. The cached value is returned afterwards, so amount must
    // not change once the size has been read.
    if (size != -1) return size;

    size = 0;
    if (amount != 0) {
      size += T0.g_2
        .r(1, amount);
    }
    d = size;
    return size;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.c();
  }

  public static final class Builder extends
      T0.k_2.b_2<
        Item, Builder> implements
      T0.q_2 {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setAmount(int value) {
      m();
      ((Item) c).setAmount(value);
      return this;
    }

  }
  @Override
  protected final Object m(
      T0.k_2.i_2 method,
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
        T0.k_2.j_2 visitor = 
            (T0.k_2.j_2) arg0;
        Item other = (Item) arg1;
        // The non-zero flags let the visitor treat zero as unset on either side.
        amount = visitor.h(amount != 0, amount, other.amount != 0, other.amount);
        T0.k_2.h_2 mergeFromInfo =
            T0.k_2.h_2.a;

        return this;
      }
      case MERGE_FROM_STREAM: {
        T0.f_2 input = (T0.f_2) arg0;
        T0.i_2 extensionRegistry =
            (T0.i_2) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.r();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // An unknown tag is passed to input.v. A false result ends the loop just as tag 0
                // does.
                if (!input.v(tag)) {
                  done = true;
                }
                break;
              }
              // Tag 8 is field 1 with wire type 0. The last amount read wins.
              case 8: {

                amount = input.s();
                break;
              }
            }
          } catch (T0.m_2 e) {
            // Read failures are rethrown as an unchecked RuntimeException.
            throw new RuntimeException(e.z0(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new T0.m_2(
                    e.getMessage()).z0(this));
          }
        }
      }
      // The read loop falls through into this case, so a stream merge returns DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        T0.s_2<Item> parser = PARSER;
        if (parser == null) {
          // Double-checked locking on the volatile PARSER field makes sure only one parser is ever
          // stored.
          synchronized (Item.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new T0.k_2.c_2<Item>(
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


  private static final Item DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Item();
    DEFAULT_INSTANCE.s();
  }

  public static Item getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile T0.s_2<Item> PARSER;

  public static T0.s_2<Item> parser() {
    return DEFAULT_INSTANCE.e();
  }
}
