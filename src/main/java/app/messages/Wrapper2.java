package app.messages;

import java.io.IOException;

/**
 * Holds an optional nested Item under field 1 and an int count under field 2. Item presence is
 * tracked by null.
 */
public final class Wrapper2 extends T0.k_2<Wrapper2, Wrapper2.Builder> implements T0.q_2 {
  private Wrapper2() {}
  private Item item;
  public Item getItem() {
    // Never returns null. An unset item reads as the default Item.
    return item == null ? Item.getDefaultInstance() : item;
  }
  private void setItem(Item value) {
    if (value == null) {
      throw new NullPointerException();
    }
    item = value;
    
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
  public void d(T0.g_2 output)
                      throws IOException {
    // The null check, not the value, decides whether the item is written, so an item set to a
    // default Item is still emitted.
    if (item != null) {
      output.B(1, getItem());
    }
    // A count of zero is omitted and reads back as unset.
    if (count != 0) {
      output.D(2, count);
    }
  }

  // Serialized size, cached in the inherited field d.
  @Override
  public int a() {
    int size = d;
    // Returns the cached size unless it is -1, so the fields must not change after the first size
    // query.
    if (size != -1) return size;

    size = 0;
    if (item != null) {
      size += T0.g_2
        .m(1, getItem());
    }
    if (count != 0) {
      size += T0.g_2
        .r(2, count);
    }
    d = size;
    return size;
  }

  public static Wrapper2 parseFrom(
      T0.e_2 data)
      throws T0.m_2 {
    return T0.k_2.v(
        DEFAULT_INSTANCE, data);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.c();
  }

  public static final class Builder extends
      T0.k_2.b_2<
        Wrapper2, Builder> implements
      T0.q_2 {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setItem(Item value) {
      m();
      ((Wrapper2) c).setItem(value);
      return this;
    }

    public Builder setCount(int value) {
      m();
      ((Wrapper2) c).setCount(value);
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
        return new Wrapper2();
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
        Wrapper2 other = (Wrapper2) arg1;
        // Item presence is passed as a null reference, while count presence is passed as a
        // non-zero flag.
        item = visitor.g(item, other.item);
        count = visitor.h(count != 0, count, other.count != 0, other.count);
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
                if (!input.v(tag)) {
                  done = true;
                }
                break;
              }
              // Tag 10 is field 1 with wire type 2. A repeated item is merged into the existing
              // one through its builder.
              case 10: {
                Item.Builder subBuilder = null;
                if (item != null) {
                  subBuilder = item.c();
                }
                item = input.k(Item.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.p(item);
                  item = subBuilder.k();
                }

                break;
              }
              // Tag 16 is field 2 with wire type 0. The last count read wins.
              case 16: {

                count = input.s();
                break;
              }
            }
          } catch (T0.m_2 e) {
            // Both failure kinds reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(e.z0(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new T0.m_2(
                    e.getMessage()).z0(this));
          }
        }
      }
      // This case is reached by fall-through from the read loop, so a stream merge returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        T0.s_2<Wrapper2> parser = PARSER;
        if (parser == null) {
          // The volatile field and the second null check under the lock make sure a single parser
          // is created and seen by all threads.
          synchronized (Wrapper2.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new T0.k_2.c_2<Wrapper2>(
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


  private static final Wrapper2 DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Wrapper2();
    DEFAULT_INSTANCE.s();
  }

  private static volatile T0.s_2<Wrapper2> PARSER;
}
