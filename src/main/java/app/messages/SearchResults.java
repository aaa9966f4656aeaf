/*
 * Encodes and decodes a lite protobuf message holding one unsigned 32-bit id and a repeated list
 * of byte strings. The protobuf runtime drives everything through dynamicMethod: it asks it for
 * new instances, builders, the shared parser and the default instance, and calls MERGE_FROM_STREAM
 * to fill a fresh mutable instance from the wire before MAKE_IMMUTABLE freezes its list.
 * getSerializedSize and writeTo walk the same fields in the same order and skip the same zero id,
 * so the memoized size matches the bytes written. The frozen DEFAULT_INSTANCE from the static
 * block is shared by the builder and the parser.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with primaryId (field 1, varint) and the entries (field 2), each kept as its raw
 * encoded bytes.
 */
public final class SearchResults extends com.google.protobuf.GeneratedMessageLite<SearchResults, SearchResults.SearchResultsBuilder>
    implements com.google.protobuf.MessageLiteOrBuilder {
  private static final SearchResults DEFAULT_INSTANCE;
  private static volatile com.google.protobuf.Parser<SearchResults> PARSER;

  private int primaryId_;
  /**
   * Starts as the shared empty list, which cannot be modified; parsing swaps in a mutable copy
   * before the first add.
   */
  private com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> entries_ = emptyProtobufList();

  private SearchResults() {}

  public static SearchResults getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static com.google.protobuf.Parser<SearchResults> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public int getSerializedSize() {
    // -1 marks a size not yet computed; once computed, the cached value is returned on every later
    // call.
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    size = 0;
    // Zero is the proto3 default and is not written, so an id of 0 costs no bytes. For example, id
    // 300 adds 3 bytes (one tag byte and a two-byte varint), and a 5-byte entry adds 7 (tag,
    // length and data).
    if (primaryId_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeUInt32Size(1, primaryId_);
    }
    for (int i = 0; i < entries_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, entries_.get(i));
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (primaryId_ != 0) {
      output.writeUInt32(1, primaryId_);
    }
    for (int i = 0; i < entries_.size(); i++) {
      output.writeBytes(2, entries_.get(i));
    }
  }

  public static final class SearchResultsBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<SearchResults, SearchResultsBuilder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private SearchResultsBuilder() {
      super(DEFAULT_INSTANCE);
    }
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new SearchResults();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        entries_.makeImmutable();
        return null;
      case NEW_BUILDER:
        return new SearchResultsBuilder();
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        SearchResults other = (SearchResults) arg1;
        // Presence is judged by a non-zero value, so a zero id in other cannot be told apart from
        // an unset one.
        primaryId_ = visitor.visitInt(primaryId_ != 0, primaryId_, other.primaryId_ != 0, other.primaryId_);
        entries_ = visitor.visitList(entries_, other.entries_);
        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 8 is (1 << 3) | 0, field 1 with varint wire type; a repeated occurrence
              // overwrites the earlier id.
              case 8:
                primaryId_ = input.readUInt32();
                break;
              // Tag 18 is field 2, length-delimited; each occurrence appends one entry, so the
              // list keeps wire order.
              case 18:
                if (!entries_.isModifiable()) {
                  entries_ = mutableCopy(entries_);
                }
                entries_.add(input.readBytes());
                break;
              default:
                // Unknown fields are skipped and not kept, so re-encoding drops them; skipField
                // returns false at an end-group tag, which stops the loop.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Parse errors leave as a RuntimeException carrying this partly filled message; plain
            // I/O failures are first wrapped into the same form.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        // Double-checked locking on the volatile PARSER, so the parser is created once and every
        // thread sees it fully built.
        if (PARSER == null) {
          synchronized (SearchResults.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<SearchResults>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    // Frozen at once, so the shared default cannot be altered through a builder or a merge.
    DEFAULT_INSTANCE = new SearchResults();
    DEFAULT_INSTANCE.makeImmutable();
  }
}
