package app.messages;

import java.io.IOException;

/**
 * Message with an int mode (field 1), a Snapshot header (field 2) and a ReportLayout footer (field
 * 3).
 */
final public class Request2 extends T0.k_2<Request2, Request2.Builder> implements T0.q_2 {
  private static final Request2 DEFAULT_INSTANCE;
  private static volatile T0.s_2<Request2> PARSER;

  final public static class Builder extends T0.k_2.b_2<Request2, Request2.Builder> implements T0.q_2 {
    private Builder() {
      super(Request2.DEFAULT_INSTANCE);
    }

    final public Request2.Builder setHeader(Snapshot value) {
      // Runs before each write to the message held in c, so every setter call goes through it
      // first.
      m();
      ((Request2) this.c).setHeader(value);
      return this;
    }

    final public Request2.Builder setFooter(ReportLayout value) {
      m();
      ((Request2) this.c).setFooter(value);
      return this;
    }

    final public Request2.Builder setMode(int value) {
      m();
      ((Request2) this.c).setMode(value);
      return this;
    }
  }

  static {
    Request2 request2 = new Request2();
    DEFAULT_INSTANCE = request2;
    request2.s();
  }

  public static Request2.Builder newBuilder() {
    return DEFAULT_INSTANCE.c();
  }

  public static Request2 parseFrom(T0.e_2 data) throws T0.m_2 {
    return T0.k_2.v(DEFAULT_INSTANCE, data);
  }

  private Request2() {
  }

  /* header */
  private Snapshot header_;
  final private void setHeader(Snapshot value) {
    // Rejects null by throwing a NullPointerException. An unset header is only the state the
    // message starts in, not something a setter can restore.
    value.getClass();
    this.header_ = value;
  }

  public Snapshot getHeader() {
    Snapshot result = this.header_;
    // Never returns null. When header is unset, callers get the shared Snapshot default.
    return result == null ? Snapshot.getDefaultInstance() : result;
  }

  /* footer */
  private ReportLayout footer_;
  final private void setFooter(ReportLayout value) {
    value.getClass();
    this.footer_ = value;
  }

  public ReportLayout getFooter() {
    ReportLayout result = this.footer_;
    // Same rule as getHeader: an unset footer reads as the shared ReportLayout default.
    return result == null ? ReportLayout.getDefaultInstance() : result;
  }

  /* mode */
  private int mode_;
  final private void setMode(int value) {
    this.mode_ = value;
  }

  public int getMode() {
    return this.mode_;
  }

  @Override
  public int a() {
    // The size cached in d stays at -1 until first computed. It is not cleared by setMode,
    // setHeader or setFooter.
    int size = this.d;
    if (size != -1) {
      return size;
    }
    // A mode of 0 adds no bytes. The header and footer add bytes whenever they are non-null, in
    // field order 1, 2, 3, which is the same order d writes them.
    int computeInt32Size = this.mode_ != 0 ? T0.g_2.r(1, this.mode_) : 0;
    if (this.header_ != null) {
      computeInt32Size += T0.g_2.m(2, getHeader());
    }
    if (this.footer_ != null) {
      computeInt32Size += T0.g_2.m(3, getFooter());
    }
    this.d = computeInt32Size;
    return computeInt32Size;
  }

  @Override
  public void d(T0.g_2 output) throws IOException {
    // The write order matches the order a() counts, so the bytes written equal the cached size.
    if (this.mode_ != 0) {
      output.D(1, this.mode_);
    }
    if (this.header_ != null) {
      output.B(2, getHeader());
    }
    if (this.footer_ != null) {
      output.B(3, getFooter());
    }
  }

  @Override
  protected final Object m(T0.k_2.i_2 method, Object arg0, Object arg1) {
    // Set only in VISIT, and only when request2.mode_ is non-zero. With 0 treated as absent, an
    // incoming 0 cannot override a set mode.
    boolean otherHasMode = false;

    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new Request2();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Request2.Builder();
      case VISIT:
        T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
        Request2 request2 = (Request2) arg1;
        int mode = this.mode_;
        boolean hasMode = mode != 0;
        int otherMode = request2.mode_;
        if (otherMode != 0) {
          otherHasMode = true;
        }
        this.mode_ = visitor.h(hasMode, mode, otherHasMode, otherMode);
        // The raw fields are passed, so the visitor sees null for an unset header or footer
        // instead of the default instances.
        this.header_ = visitor.g(this.header_, request2.header_);
        this.footer_ = visitor.g(this.footer_, request2.footer_);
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
                // Tag 8 carries the mode. It overwrites any earlier value, so the last one in the
                // stream wins.
                this.mode_ = input.s();
              } else if (tag == 18) {
                // A header that is already set is merged with each later field-2 entry instead of
                // being replaced by it.
                Snapshot.Builder subBuilder = null;
                if (this.header_ != null) {
                  Snapshot.Builder builder = (Snapshot.Builder) this.header_.c();
                  subBuilder = builder;
                }
                Snapshot parsedHeader = input.k(Snapshot.parser(), extensionRegistry);
                this.header_ = parsedHeader;
                if (subBuilder != null) {
                  subBuilder.p(parsedHeader);
                  this.header_ = (Snapshot) subBuilder.k();
                }
              } else if (tag == 26) {
                // The footer follows the same rule under tag 26. Its builder is taken from the
                // current footer and built after p.
                ReportLayout.Builder footerSubBuilder = null;
                if (this.footer_ != null) {
                  ReportLayout.Builder footerBuilder = (ReportLayout.Builder) this.footer_.c();
                  footerSubBuilder = footerBuilder;
                }
                ReportLayout parsedFooter = input.k(ReportLayout.parser(), extensionRegistry);
                this.footer_ = parsedFooter;
                if (footerSubBuilder != null) {
                  footerSubBuilder.p(parsedFooter);
                  this.footer_ = (ReportLayout) footerSubBuilder.k();
                }
              } else if (!input.v(tag)) {
                isDone = true;
              }
            } else {
              isDone = true;
            }
          } catch (T0.m_2 e) {
            // Errors are rethrown as RuntimeException with the partly read message attached via
            // z0.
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
        // Lazy double-checked creation of one parser shared by all threads. The volatile field
        // publishes the finished object to readers outside the lock.
        if (PARSER == null) {
          synchronized (Request2.class) {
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
