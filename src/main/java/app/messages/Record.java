package app.messages;

import java.io.IOException;

/**
 * Holds an int kind (field 1), an optional nested Item payload (field 2) and a byte string blob
 * (field 3). The blob starts as the shared value T0.e_2.c rather than null.
 */
public final class Record extends T0.k_2<Record, Record.Builder> implements T0.q_2 {
  private Record() {}
  private int kind;
  public int getKind() {
    return kind;
  }
  private void setKind(int value) {
    
    kind = value;
  }
  private Item payload;
  public Item getPayload() {
    // An unset payload reads as the default Item, so this getter never returns null.
    return payload == null ? Item.getDefaultInstance() : payload;
  }
  private void setPayload(Item value) {
    if (value == null) {
      throw new NullPointerException();
    }
    payload = value;
    
  }
  private T0.e_2 blob_ = T0.e_2.c;
  public T0.e_2 getBlob() {
    return blob_;
  }
  private void setBlob(T0.e_2 value) {
    // Null is rejected because blob_ must never be null: the write, size and visit code all use it
    // without checking.
    if (value == null) {
      throw new NullPointerException();
    }
    
    blob_ = value;
  }

  // Writes the non-default fields.
  @Override
  public void d(T0.g_2 output)
                      throws IOException {
    if (kind != 0) {
      output.D(1, kind);
    }
    // A payload set to a default Item is still written; only a null payload is omitted.
    if (payload != null) {
      output.B(2, getPayload());
    }
    // An empty blob is not written, so an empty blob and an absent blob parse back the same.
    if (!blob_.isEmpty()) {
      output.y(3, blob_);
    }
  }

  // Serialized size, cached in the inherited field d.
  @Override
  public int a() {
    int size = d;
    // -1 means the size has not been computed yet. Once it has, the fields must stay unchanged or
    // the cached size becomes stale.
    if (size != -1) return size;

    size = 0;
    if (kind != 0) {
      size += T0.g_2
        .r(1, kind);
    }
    if (payload != null) {
      size += T0.g_2
        .m(2, getPayload());
    }
    if (!blob_.isEmpty()) {
      size += T0.g_2
        .g(3, blob_);
    }
    d = size;
    return size;
  }

  public static Record parseFrom(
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
        Record, Builder> implements
      T0.q_2 {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setBlob(T0.e_2 value) {
      m();
      ((Record) c).setBlob(value);
      return this;
    }

    public Builder setPayload(Item value) {
      m();
      ((Record) c).setPayload(value);
      return this;
    }

    public Builder setKind(int value) {
      m();
      ((Record) c).setKind(value);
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
        T0.k_2.j_2 visitor = 
            (T0.k_2.j_2) arg0;
        Record other = (Record) arg1;
        kind = visitor.h(kind != 0, kind, other.kind != 0, other.kind);
        payload = visitor.g(payload, other.payload);
        // Presence of the blob is judged by reference to T0.e_2.c, not by isEmpty.
        blob_ = visitor.d(blob_ != T0.e_2.c, blob_,
            other.blob_ != T0.e_2.c, other.blob_);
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
              // Tag 8 is field 1 with wire type 0. The last kind read wins.
              case 8: {

                kind = input.s();
                break;
              }
              // Tag 18 is field 2 with wire type 2, since (2 << 3) | 2 = 18. A payload that
              // appears again is merged into the one already read.
              case 18: {
                Item.Builder subBuilder = null;
                if (payload != null) {
                  subBuilder = payload.c();
                }
                payload = input.k(Item.parser(), extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.p(payload);
                  payload = subBuilder.k();
                }

                break;
              }
              // Tag 26 is field 3 with wire type 2, since (3 << 3) | 2 = 26. A repeated blob
              // replaces the earlier one rather than being appended to it.
              case 26: {

                blob_ = input.i();
                break;
              }
            }
          } catch (T0.m_2 e) {
            throw new RuntimeException(e.z0(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new T0.m_2(
                    e.getMessage()).z0(this));
          }
        }
      }
      // The read loop falls through into this case once done is set, so a stream merge returns
      // DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        T0.s_2<Record> parser = PARSER;
        if (parser == null) {
          // Double-checked locking with the volatile PARSER field publishes exactly one parser.
          synchronized (Record.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new T0.k_2.c_2<Record>(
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


  private static final Record DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Record();
    DEFAULT_INSTANCE.s();
  }

  private static volatile T0.s_2<Record> PARSER;
}
