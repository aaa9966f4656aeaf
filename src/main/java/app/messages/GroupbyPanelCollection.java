/*
 * Holds a title string and an ordered list of GroupbyPanel items. Builder.setTitle and
 * Builder.addItems call copyOnWrite before reaching the private setters. addItem copies the list
 * on the first change, so the shared starting list is never modified. Parsing appends each field 2
 * entry in wire order, writeTo emits them in list order, and getSerializedSize caches the total in
 * memoizedSerializedSize. MAKE_IMMUTABLE freezes the list itself, not just the message.
 */
package app.messages;

import java.io.IOException;
import java.util.List;

/**
 * Message with a string title (field 1) and a repeated GroupbyPanel list, items (field 2).
 */
public final class GroupbyPanelCollection extends com.google.protobuf.GeneratedMessageLite<GroupbyPanelCollection, GroupbyPanelCollection.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  /**
   * Set and frozen in the static block below, list included.
   */
  private static final GroupbyPanelCollection DEFAULT_INSTANCE;
  private static volatile com.google.protobuf.Parser<GroupbyPanelCollection> PARSER;

  final public static class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<GroupbyPanelCollection, GroupbyPanelCollection.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(GroupbyPanelCollection.DEFAULT_INSTANCE);
    }

    final public GroupbyPanelCollection.Builder addItems(GroupbyPanel value) {
      copyOnWrite();
      ((GroupbyPanelCollection) this.instance).addItem(value);
      return this;
    }

    final public GroupbyPanelCollection.Builder setTitle(String value) {
      copyOnWrite();
      ((GroupbyPanelCollection) this.instance).setTitle(value);
      return this;
    }
  }

  static {
    // Runs during class initialization, so it finishes before any caller can reach newBuilder or
    // the parser.
    GroupbyPanelCollection collection = new GroupbyPanelCollection();
    DEFAULT_INSTANCE = collection;
    collection.makeImmutable();
  }

  public static GroupbyPanelCollection.Builder newBuilder() {
    // Goes through NEW_BUILDER, so the builder starts with an empty title and no items.
    return DEFAULT_INSTANCE.toBuilder();
  }

  private GroupbyPanelCollection() {
  }

  /**
   * bitField0 is only ORed in VISIT and is never read or set anywhere else in this class.
   */
  private int bitField0;

  /* title */
  private String title_ = "";
  /**
   * Never null, because title_ starts non-null and setTitle rejects null.
   */
  public String getTitle() {
    return this.title_;
  }

  final private void setTitle(String value) {
    // Throws NullPointerException for null, so title_ never becomes null.
    value.getClass();
    this.title_ = value;
  }

  /* items */
  private com.google.protobuf.Internal.ProtobufList<GroupbyPanel> items_ = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
  final private void addItem(GroupbyPanel value) {
    // Null items are rejected here, before the list is touched.
    value.getClass();
    ensureItemsIsMutable();
    this.items_.add(value);
  }

  final private void ensureItemsIsMutable() {
    // A copy is made only when isModifiable reports false. This leaves a list that has already been copied
    // to be reused for later adds.
    if (!this.items_.isModifiable()) {
      this.items_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(this.items_);
    }
  }

  public List<GroupbyPanel> getItemsList() {
    // Returns the stored list itself, not a copy.
    return this.items_;
  }

  @Override
  public int getSerializedSize() {
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    int computeStringSize = !this.title_.isEmpty() ? com.google.protobuf.CodedOutputStream.computeStringSize(1, getTitle()) : 0;
    // Each item is sized as its own field 2 entry. For example, three items give three terms added
    // to the title's size.
    for (int i = 0; i < this.items_.size(); i++) {
      // Example: the title "ab" costs 4 bytes (tag, length and two characters). Two empty
      // GroupbyPanel items cost 2 bytes each (tag and a zero length). That makes 8 in all.
      computeStringSize += com.google.protobuf.CodedOutputStream.computeMessageSize(2, this.items_.get(i));
    }
    this.memoizedSerializedSize = computeStringSize;
    return computeStringSize;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (!this.title_.isEmpty()) {
      // getTitle returns title_ directly, so this writes the same string that the size counted.
      output.writeString(1, getTitle());
    }
    // Items are written in list order as separate field 2 entries, the same order that parsing
    // appends them.
    for (int i = 0; i < this.items_.size(); i++) {
      output.writeMessage(2, this.items_.get(i));
    }
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new GroupbyPanelCollection();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        // The only message here whose MAKE_IMMUTABLE does work. It calls Z on the list, which the
        // other messages have no list to need.
        this.items_.makeImmutable();
        return null;
      case NEW_BUILDER:
        return new GroupbyPanelCollection.Builder();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
        GroupbyPanelCollection collection = (GroupbyPanelCollection) arg1;
        this.title_ = visitor.visitString(!this.title_.isEmpty(), this.title_, !collection.title_.isEmpty(), collection.title_);
        // The visitor decides how the two lists combine. With the runtime's merge visitor, the
        // other message's items follow this message's items.
        this.items_ = visitor.visitList(this.items_, collection.items_);
        // The flags are combined only for the visitor held in com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE. Any other visitor
        // leaves bitField0 unchanged.
        if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          this.bitField0 |= collection.bitField0;
        }
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean isDone = false;
        while (!isDone) {
          try {
            int tag = input.readTag();
            if (tag != 0) {
              // Tag 10 is (1 << 3) | 2 and tag 18 is (2 << 3) | 2, both length-delimited. A later
              // title entry replaces an earlier one.
              if (tag == 10) {
                this.title_ = input.readStringRequireUtf8();
              } else if (tag == 18) {
                // The same copy-before-add rule as ensureItemsIsMutable. Without it, the shared
                // starting list would get the parsed items.
                if (!this.items_.isModifiable()) {
                  this.items_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(this.items_);
                }
                // Each field 2 entry is appended as a new item. Repeated entries are never merged
                // together.
                this.items_.add(input.readMessage(GroupbyPanel.parser(), extensionRegistry));
              } else if (!input.skipField(tag)) {
                isDone = true;
              }
            } else {
              isDone = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Failures, including invalid UTF-8 in the title, leave as RuntimeException and carry
            // the partly filled message.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          } catch (Throwable t) {
            throw t;
          }
        }
        // The parsed title and items live in this instance, and the returned default only marks
        // the request as handled.
        return DEFAULT_INSTANCE;
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        if (PARSER == null) {
          synchronized (GroupbyPanelCollection.class) {
            if (PARSER == null) {
              // The parser makes instances through NEW_MUTABLE_INSTANCE and fills them through
              // MERGE_FROM_STREAM.
              PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }
}
