package app.messages;

import java.io.IOException;

/**
 * Holds an optional nested Counter under field 1 and an int count under field 2. A header that was
 * set is told apart from an unset one by a null field, not by its value.
 */
public final class Envelope extends T0.k_2<Envelope, Envelope.Builder> implements T0.q_2 {
  private Envelope() {}
  private Counter header;
  public Counter getHeader() {
    // Never returns null. An unset header reads as the shared default Counter, so callers cannot
    // use this getter to tell unset from set-to-default.
    return header == null ? Counter.getDefaultInstance() : header;
  }
  private void setHeader(Counter value) {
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
  public void d(T0.g_2 output)
                      throws IOException {
    // Checks the field rather than the getter, so a header set to an all-default Counter is still
    // written, while a null header is left out.
    if (header != null) {
      output.B(1, getHeader());
    }
    // Zero is not written, so a count of zero and an absent count read back the same.
    if (count != 0) {
      output.D(2, count);
    }
  }

  // Serialized size, cached in the inherited field d.
  @Override
  public int a() {
    int size = d;
    // -1 marks a size not yet computed. Any other value is returned as is, so the fields must not
    // change after the first call.
    if (size != -1) return size;

    size = 0;
    if (header != null) {
      size += T0.g_2
        .m(1, getHeader());
    }
    if (count != 0) {
      size += T0.g_2
        .r(2, count);
    }
    d = size;
    return size;
  }

  public static Envelope parseFrom(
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
        Envelope, Builder> implements
      T0.q_2 {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setHeader(Counter value) {
      m();
      ((Envelope) c).setHeader(value);
      return this;
    }

    public Builder setCount(int value) {
      m();
      ((Envelope) c).setCount(value);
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
        T0.k_2.j_2 visitor = 
            (T0.k_2.j_2) arg0;
        Envelope other = (Envelope) arg1;
        // The nested message and the scalar go through different visitor calls. The scalar call
        // also receives whether each side is non-zero, because zero counts as unset.
        header = visitor.g(header, other.header);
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
              // Tag 10 is field 1 with wire type 2, since (1 << 3) | 2 = 10. When the header
              // appears again in the stream, it is merged into the existing header instead of
              // replacing it.
              case 10: {
                Counter.Builder subBuilder = null;
                if (header != null) {
                  subBuilder = header.c();
                }
                header = input.k(Counter.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.p(header);
                  header = subBuilder.k();
                }

                break;
              }
              // Tag 16 is field 2 with wire type 0, since (2 << 3) | 0 = 16. A repeated count
              // keeps the last value read.
              case 16: {

                count = input.s();
                break;
              }
            }
          } catch (T0.m_2 e) {
            // Both failure kinds leave as an unchecked RuntimeException, so this method declares
            // no checked exception.
            throw new RuntimeException(e.z0(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new T0.m_2(
                    e.getMessage()).z0(this));
          }
        }
      }
      // After the read loop ends, execution falls through into this case, so a stream merge
      // returns DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        T0.s_2<Envelope> parser = PARSER;
        if (parser == null) {
          // Double-checked locking on the volatile PARSER field means only one parser is ever
          // stored, even if several threads race here.
          synchronized (Envelope.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new T0.k_2.c_2<Envelope>(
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


  private static final Envelope DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Envelope();
    DEFAULT_INSTANCE.s();
  }

  public static Envelope getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile T0.s_2<Envelope> PARSER;

  public static T0.s_2<Envelope> parser() {
    return DEFAULT_INSTANCE.e();
  }
}
