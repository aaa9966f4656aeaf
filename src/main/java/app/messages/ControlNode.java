package app.messages;

import java.io.IOException;

/**
 * Message with a string key (field 1) and a nested NumberFormatInfo target (field 2).
 */
public final class ControlNode extends T0.k_2<ControlNode, ControlNode.Builder> implements T0.q_2{
  private static final ControlNode DEFAULT_INSTANCE;
  private static volatile T0.s_2<ControlNode> PARSER;

  public static final class Builder extends T0.k_2.b_2<ControlNode, ControlNode.Builder> implements T0.q_2 {
    private Builder() {
      super(ControlNode.DEFAULT_INSTANCE);
    }
  }

  static {
    ControlNode defaultInstance = new ControlNode();
    DEFAULT_INSTANCE = defaultInstance;
    defaultInstance.s();
  }

  private ControlNode() {
  }

  public static ControlNode getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static ControlNode parseFrom(T0.e_2 data) throws T0.m_2 {
    return T0.k_2.v(DEFAULT_INSTANCE, data);
  }

  public static T0.s_2<ControlNode> parser() {
    return DEFAULT_INSTANCE.e();
  }

  /* key */
  private String key_ = "";
  public String getKey() {
    return this.key_;
  }

  /* target */
  private NumberFormatInfo target_;
  public NumberFormatInfo getTarget() {
    NumberFormatInfo result = this.target_;
    // Returns the shared default when unset. A caller cannot tell an unset target from an empty
    // one through this getter, although a() and d() can, by checking for null.
    return result == null ? NumberFormatInfo.getDefaultInstance() : result;
  }

  public int a() {
    // The result is cached in d, with -1 meaning not yet computed.
    int size = this.d;
    if (size != -1) {
      return size;
    }
    // An empty key adds no bytes, in line with d, which skips it. The target adds bytes whenever
    // it is non-null.
    int computeStringSize = !this.key_.isEmpty() ? T0.g_2.o(1, getKey()) : 0;
    if (this.target_ != null) {
      computeStringSize += T0.g_2.m(2, getTarget());
    }
    this.d = computeStringSize;
    return computeStringSize;
  }

  public void d(T0.g_2 output) throws IOException {
    if (!this.key_.isEmpty()) {
      output.C(1, getKey());
    }
    if (this.target_ != null) {
      output.B(2, getTarget());
    }
  }

  protected final Object m(T0.k_2.i_2 method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new ControlNode();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new ControlNode.Builder();
      case VISIT:
        T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;

        ControlNode other = (ControlNode) arg1;
        // An empty key counts as absent on both sides, so merging an other whose key is "" leaves
        // this key as it is.
        this.key_ = visitor.b(!this.key_.isEmpty(), this.key_, !other.key_.isEmpty(), other.key_);
        // The raw fields are passed, so null reaches the visitor for a side whose target is unset.
        this.target_ = visitor.g(this.target_, other.target_);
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
              // Tag 10 carries the key. It overwrites any earlier key, so the last one in the
              // stream wins.
              if (tag == 10) {
                this.key_ = input.q();
              } else if (tag == 18) {
                // A target that is already present gets the new bytes merged into it. The builder
                // is taken from the current target and built after p.
                NumberFormatInfo.Builder subBuilder = null;
                if (this.target_ != null) {
                  NumberFormatInfo.Builder builder = (NumberFormatInfo.Builder) this.target_.c();
                  subBuilder = builder;
                }
                NumberFormatInfo parsed = input.k(NumberFormatInfo.parser(), extensionRegistry);
                this.target_ = parsed;
                if (subBuilder != null) {
                  subBuilder.p(parsed);
                  this.target_ = (NumberFormatInfo) subBuilder.k();
                }
              } else if (!input.v(tag)) {
                isDone = true;
              }
            } else {
              isDone = true;
            }
          } catch (T0.m_2 e) {
            // Stream errors escape as RuntimeException with this message attached, since m
            // declares no checked exceptions.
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
          synchronized (ControlNode.class) {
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
