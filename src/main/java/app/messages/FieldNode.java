package app.messages;

import java.io.IOException;

/**
 * Message with one string field, text. Instances come from DEFAULT_INSTANCE, a mutable copy or the
 * parser; the constructor is private.
 */
public final class FieldNode extends T0.k_2<FieldNode, FieldNode.Builder> implements T0.q_2{
  private static final FieldNode DEFAULT_INSTANCE;
  private static volatile T0.s_2<FieldNode> PARSER;

  public static final class Builder extends T0.k_2.b_2<FieldNode, FieldNode.Builder> implements T0.q_2 {
    private Builder() {
      super(FieldNode.DEFAULT_INSTANCE);
    }
  }

  static {
    FieldNode defaultInstance = new FieldNode();
    DEFAULT_INSTANCE = defaultInstance;
    // Called on the shared default right after it is stored, so every later caller of
    // getDefaultInstance sees the same prepared object.
    defaultInstance.s();
  }

  private FieldNode() {
  }

  public static FieldNode getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static FieldNode parseFrom(T0.e_2 data) throws T0.m_2 {
    return T0.k_2.v(DEFAULT_INSTANCE, data);
  }

  public static T0.s_2<FieldNode> parser() {
    return DEFAULT_INSTANCE.e();
  }

  /**
   * Starts as "" rather than null, so the isEmpty checks below never see null.
   */
  private String text_ = "";
  public String getText() {
    return this.text_;
  }

  @Override
  public int a() {
    // The value in d is cached and -1 means not yet computed. The cache is never reset here, so a
    // change to text_ after the first call is not reflected in the result.
    int size = this.d;
    if (size != -1) {
      return size;
    }
    // An empty text adds nothing, matching d, which also skips the field when it is empty.
    int computeStringSize = !this.text_.isEmpty() ? T0.g_2.o(1, getText()) : 0;
    this.d = computeStringSize;
    return computeStringSize;
  }

  @Override
  public void d(T0.g_2 output) throws IOException {
    // Skipped when empty, so an all-default message writes nothing at all.
    if (!this.text_.isEmpty()) {
      output.C(1, getText());
    }
  }

  @Override
  protected final Object m(T0.k_2.i_2 method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new FieldNode();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new FieldNode.Builder();
      case VISIT:
        T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;

        FieldNode other = (FieldNode) arg1;
        // Each side counts as present only when its string is non-empty, so an empty string in
        // other never replaces a set value.
        this.text_ = visitor.b(!this.text_.isEmpty(), this.text_, !other.text_.isEmpty(), other.text_);
        T0.k_2.h_2 mergeVisitor = T0.k_2.h_2.a;
        return this;
      case MERGE_FROM_STREAM:
        T0.f_2 input = (T0.f_2) arg0;
        T0.i_2 extensionRegistry = (T0.i_2) arg1;
        boolean isDone = false;
        while (!isDone) {
          try {
            // A tag of 0 ends the loop. So does a tag that input.v rejects. Tags other than 10
            // that input.v accepts are passed over.
            int tag = input.r();
            if (tag != 0) {
              if (tag == 10) {
                this.text_ = input.q();
              } else if (!input.v(tag)) {
                isDone = true;
              }
            } else {
              isDone = true;
            }
          } catch (T0.m_2 e) {
            // Checked failures are wrapped in RuntimeException because m cannot declare them. The
            // partly filled message is attached through z0.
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
        // Double-checked creation, so concurrent first callers share one parser. PARSER is
        // volatile so the object built inside the lock is seen fully by readers outside it.
        if (PARSER == null) {
          synchronized (FieldNode.class) {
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
