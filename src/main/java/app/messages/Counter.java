package app.messages;

import java.io.IOException;

/**
 * Holds a single int under field 1. Zero is treated as unset.
 */
public final class Counter extends T0.k_2<Counter, Counter.Builder> implements T0.q_2 {
  private Counter() {}
  private int value;
  public int getValue() {
    return value;
  }
  private void setValue(int value) {
    
    this.value = value;
  }

  // Writes the non-default fields.
  @Override
  public void d(T0.g_2 output)
                      throws IOException {
    // A value of zero is skipped, so an all-default Counter writes no bytes.
    if (value != 0) {
      output.D(1, value);
    }
  }

  // Serialized size, cached in the inherited field d.
  @Override
  public int a() {
    int size = d;
    // The cached size is reused whenever it is not -1. For this reason value must not change once
    // the size has been read.
    if (size != -1) return size;

    size = 0;
    if (value != 0) {
      size += T0.g_2
        .r(1, value);
    }
    d = size;
    return size;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.c();
  }

  public static final class Builder extends
      T0.k_2.b_2<
        Counter, Builder> implements
      T0.q_2 {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setValue(int value) {
      m();
      ((Counter) c).setValue(value);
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
        T0.k_2.j_2 visitor = 
            (T0.k_2.j_2) arg0;
        Counter other = (Counter) arg1;
        // The non-zero flags let the visitor treat zero as unset on either side.
        value = visitor.h(value != 0, value, other.value != 0, other.value);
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
              // Tag 0 ends the read loop.
              case 0:
                done = true;
                break;
              default: {
                // An unrecognised tag is passed to input.v. If that call returns false, the loop
                // stops just as it does on tag 0.
                if (!input.v(tag)) {
                  done = true;
                }
                break;
              }
              // Tag 8 is field 1 with wire type 0, since (1 << 3) | 0 = 8. If the field appears
              // more than once, the last value read wins.
              case 8: {

                value = input.s();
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
      // The end of the read loop falls through into this case, so a stream merge returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        T0.s_2<Counter> parser = PARSER;
        if (parser == null) {
          // The volatile field and the second null check under the class lock make sure only one
          // parser is created.
          synchronized (Counter.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new T0.k_2.c_2<Counter>(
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


  private static final Counter DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Counter();
    DEFAULT_INSTANCE.s();
  }

  public static Counter getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile T0.s_2<Counter> PARSER;

  public static T0.s_2<Counter> parser() {
    return DEFAULT_INSTANCE.e();
  }
}
