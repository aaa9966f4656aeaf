package app.messages;

import java.io.IOException;
import java.util.List;

/**
 * Message with a string title (field 1) and a repeated GroupbyPanel list, items (field 2).
 */
public final class Collection2 extends T0.k_2<Collection2, Collection2.Builder> implements T0.q_2 {
  private static final Collection2 DEFAULT_INSTANCE;
  private static volatile T0.s_2<Collection2> PARSER;

  final public static class Builder extends T0.k_2.b_2<Collection2, Collection2.Builder> implements T0.q_2 {
    private Builder() {
      super(Collection2.DEFAULT_INSTANCE);
    }

    final public Collection2.Builder addItems(GroupbyPanel value) {
      m();
      ((Collection2) this.c).addItem(value);
      return this;
    }

    final public Collection2.Builder setTitle(String value) {
      m();
      ((Collection2) this.c).setTitle(value);
      return this;
    }
  }

  static {
    Collection2 collection = new Collection2();
    DEFAULT_INSTANCE = collection;
    collection.s();
  }

  public static Collection2.Builder newBuilder() {
    return DEFAULT_INSTANCE.c();
  }

  private Collection2() {
  }

  /**
   * bitField0 is only ORed in VISIT and is never read or set anywhere else in this class.
   */
  private int bitField0;

  /* title */
  private String title_ = "";
  public String getTitle() {
    return this.title_;
  }

  final private void setTitle(String value) {
    value.getClass();
    this.title_ = value;
  }

  /* items */
  private T0.l_2.c_2<GroupbyPanel> items_ = T0.k_2.n();
  final private void addItem(GroupbyPanel value) {
    value.getClass();
    ensureItemsIsMutable();
    this.items_.add(value);
  }

  final private void ensureItemsIsMutable() {
    // A copy is made only when z0 reports false. This leaves a list that has already been copied
    // to be reused for later adds.
    if (!this.items_.z0()) {
      this.items_ = T0.k_2.t(this.items_);
    }
  }

  public List<GroupbyPanel> getItemsList() {
    // Returns the stored list itself, not a copy.
    return this.items_;
  }

  @Override
  public int a() {
    int size = this.d;
    if (size != -1) {
      return size;
    }
    int computeStringSize = !this.title_.isEmpty() ? T0.g_2.o(1, getTitle()) : 0;
    // Each item is sized as its own field 2 entry. For example, three items give three terms added
    // to the title's size.
    for (int i = 0; i < this.items_.size(); i++) {
      computeStringSize += T0.g_2.m(2, this.items_.get(i));
    }
    this.d = computeStringSize;
    return computeStringSize;
  }

  @Override
  public void d(T0.g_2 output) throws IOException {
    if (!this.title_.isEmpty()) {
      output.C(1, getTitle());
    }
    // Items are written in list order as separate field 2 entries, the same order that parsing
    // appends them.
    for (int i = 0; i < this.items_.size(); i++) {
      output.B(2, this.items_.get(i));
    }
  }

  @Override
  protected final Object m(T0.k_2.i_2 method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new Collection2();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        // The only message here whose MAKE_IMMUTABLE does work. It calls Z on the list, which the
        // other messages have no list to need.
        this.items_.Z();
        return null;
      case NEW_BUILDER:
        return new Collection2.Builder();
      case VISIT:
        T0.k_2.j_2 visitor = (T0.k_2.j_2) arg0;
        Collection2 collection = (Collection2) arg1;
        this.title_ = visitor.b(!this.title_.isEmpty(), this.title_, !collection.title_.isEmpty(), collection.title_);
        this.items_ = visitor.a(this.items_, collection.items_);
        // The flags are combined only for the visitor held in T0.k_2.h_2.a. Any other visitor
        // leaves bitField0 unchanged.
        if (visitor == T0.k_2.h_2.a) {
          this.bitField0 |= collection.bitField0;
        }
        return this;
      case MERGE_FROM_STREAM:
        T0.f_2 input = (T0.f_2) arg0;
        T0.i_2 extensionRegistry = (T0.i_2) arg1;
        boolean isDone = false;
        while (!isDone) {
          try {
            int tag = input.r();
            if (tag != 0) {
              if (tag == 10) {
                this.title_ = input.q();
              } else if (tag == 18) {
                // The same copy-before-add rule as ensureItemsIsMutable. Without it, the shared
                // starting list would get the parsed items.
                if (!this.items_.z0()) {
                  this.items_ = T0.k_2.t(this.items_);
                }
                // Each field 2 entry is appended as a new item. Repeated entries are never merged
                // together.
                this.items_.add(input.k(GroupbyPanel.parser(), extensionRegistry));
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
          synchronized (Collection2.class) {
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
