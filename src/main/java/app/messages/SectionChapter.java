package app.messages;

import java.io.IOException;

/**
 * Message with an int kind (field 1) and a nested ControlNode detail (field 2).
 */
public final class SectionChapter extends T0.k_2<SectionChapter, SectionChapter.Builder> implements T0.q_2 {
  private static final SectionChapter DEFAULT_INSTANCE;
  private static volatile T0.s_2<SectionChapter> PARSER;

  final public static class Builder extends T0.k_2.b_2<SectionChapter, SectionChapter.Builder> implements T0.q_2 {
    private Builder() {
      super(SectionChapter.DEFAULT_INSTANCE);
    }

    final public SectionChapter.Builder setDetail(ControlNode value) {
      // Runs before each write to the message held in c. The setters then change that message in
      // place.
      m();
      ((SectionChapter) this.c).setDetail(value);
      return this;
    }

    final public SectionChapter.Builder setKind(int value) {
      m();
      ((SectionChapter) this.c).setKind(value);
      return this;
    }
  }

  static {
    SectionChapter defaultInstance = new SectionChapter();
    DEFAULT_INSTANCE = defaultInstance;
    defaultInstance.s();
  }

  public static SectionChapter.Builder newBuilder() {
    return DEFAULT_INSTANCE.c();
  }

  public static SectionChapter parseFrom(T0.e_2 data) throws T0.m_2 {
    return T0.k_2.v(DEFAULT_INSTANCE, data);
  }

  private SectionChapter() {
  }

  /* kind */
  private int kind_;
  public int getKind() {
    return this.kind_;
  }

  final private void setKind(int value) {
    this.kind_ = value;
  }

  /* detail */
  private ControlNode detail_;
  public ControlNode getDetail() {
    ControlNode result = this.detail_;
    // Never returns null. When detail is unset, callers get the shared ControlNode default, which
    // reads the same as an empty detail.
    return result == null ? ControlNode.getDefaultInstance() : result;
  }

  final private void setDetail(ControlNode value) {
    // Fails fast with a NullPointerException on null. A null here would otherwise read later as
    // "unset" rather than as an error.
    value.getClass();
    this.detail_ = value;
  }

  @Override
  public int a() {
    // The size cached in d is -1 until first computed and is not cleared by the setters.
    int size = this.d;
    if (size != -1) {
      return size;
    }
    // A kind of 0 counts as absent and adds no bytes. A detail counts whenever it is non-null,
    // even if every field in it is empty.
    int computeInt32Size = this.kind_ != 0 ? T0.g_2.r(1, this.kind_) : 0;
    if (this.detail_ != null) {
      computeInt32Size += T0.g_2.m(2, getDetail());
    }
    this.d = computeInt32Size;
    return computeInt32Size;
  }

  @Override
  public void d(T0.g_2 output) throws IOException {
    if (this.kind_ != 0) {
      output.D(1, this.kind_);
    }
    if (this.detail_ != null) {
      output.B(2, getDetail());
    }
  }

  @Override
  protected final Object m(T0.k_2.i_2 method, Object arg0, Object arg1) {
    // Used only by VISIT. It starts false and becomes true only for a non-zero other.kind_,
    // because 0 counts as "not set".
    boolean otherHasKind = false;

    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new SectionChapter();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new SectionChapter.Builder();
      case VISIT:
        T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;

        SectionChapter other = (SectionChapter) arg1;
        int kind = this.kind_;
        boolean hasKind = kind != 0;
        int otherKind = other.kind_;
        if (otherKind != 0) {
          otherHasKind = true;
        }
        this.kind_ = visitor.h(hasKind, kind, otherHasKind, otherKind);
        // detail_ is passed raw, not through getDetail, so the visitor sees null for an unset
        // detail instead of the default instance.
        this.detail_ = visitor.g(this.detail_, other.detail_);
        T0.k_2.h_2 mergeVisitor = T0.k_2.h_2.a;
        return this;
      case MERGE_FROM_STREAM:
        T0.f_2 input = (T0.f_2) arg0;
        T0.i_2 extensionRegistry = (T0.i_2) arg1;
        boolean isDone = false;
        while (!isDone) {
          try {
            int tag = input.r();
            if (tag != 0) {
              if (tag == 8) {
                this.kind_ = input.s();
              } else if (tag == 18) {
                // When detail is already set, a second field-2 entry in the stream is merged into
                // it rather than replacing it.
                ControlNode.Builder subBuilder = null;
                if (this.detail_ != null) {
                  ControlNode.Builder builder = (ControlNode.Builder) this.detail_.c();
                  subBuilder = builder;
                }
                ControlNode parsed = input.k(ControlNode.parser(), extensionRegistry);
                this.detail_ = parsed;
                if (subBuilder != null) {
                  subBuilder.p(parsed);
                  // The merged copy replaces the parsed value that was stored just before.
                  this.detail_ = (ControlNode) subBuilder.k();
                }
              } else if (!input.v(tag)) {
                isDone = true;
              }
            } else {
              isDone = true;
            }
          } catch (T0.m_2 e) {
            throw new RuntimeException(e.z0(this));
          } catch (IOException e) {
            throw new RuntimeException(new T0.m_2(e.getMessage()).z0(this));
          } catch (Throwable t) {
            throw t;
          }
        }
        return DEFAULT_INSTANCE;
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        if (PARSER == null) {
          synchronized (SectionChapter.class) {
            if (PARSER == null) {
              PARSER = new T0.k_2.c_2<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }
}
