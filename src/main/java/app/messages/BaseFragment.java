/*
 * Protocol buffer lite message with one optional message field, template, at field number 2. The
 * lite runtime calls dynamicMethod for new instances and builders, merging, parsing, and the
 * parser; parsing merges each field-2 occurrence into the template already read. Serialization
 * writes field 2 only when template_ is set, and the serialized size is computed once and then
 * cached.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with a nested NumberFormatInfo template (field 2).
 */
public final class BaseFragment extends com.google.protobuf.GeneratedMessageLite<BaseFragment, BaseFragment.BaseFragmentBuilder>
    implements com.google.protobuf.MessageLiteOrBuilder {
  /**
   * Shared, immutable empty message built in the static block; builders and the parser start from
   * it.
   */
  private static final BaseFragment DEFAULT_INSTANCE;
  /**
   * Made lazily under double-checked locking in GET_PARSER; volatile makes the parser, once set,
   * visible to every thread.
   */
  private static volatile com.google.protobuf.Parser<BaseFragment> PARSER;

  private NumberFormatInfo template_;

  private BaseFragment() {}

  public static BaseFragment getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static com.google.protobuf.Parser<BaseFragment> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  public NumberFormatInfo getTemplate() {
    // An unset field reads as NumberFormatInfo's default instance, never null; writeTo and
    // getSerializedSize test template_ itself so that default is not written.
    return template_ == null ? NumberFormatInfo.getDefaultInstance() : template_;
  }

  @Override
  public int getSerializedSize() {
    // -1 means not computed yet; built messages do not change, so the cached size stays valid.
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    size = 0;
    if (template_ != null) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getTemplate());
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (template_ != null) {
      output.writeMessage(2, getTemplate());
    }
  }

  public static final class BaseFragmentBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<BaseFragment, BaseFragmentBuilder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private BaseFragmentBuilder() {
      super(DEFAULT_INSTANCE);
    }
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new BaseFragment();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new BaseFragmentBuilder();
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        BaseFragment other = (BaseFragment) arg1;
        // The visitor decides how this template and the other message's combine.
        template_ = visitor.visitMessage(template_, other.template_);
        return this;
      }
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            // readTag returns 0 at the end of the input, which ends the loop.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 18 is field 2 with wire type 2, length-delimited: (2 << 3) | 2.
              case 18: {
                NumberFormatInfo parsed = input.readMessage(NumberFormatInfo.parser(), extensionRegistry);
                // A repeated field 2 is merged into the earlier value rather than replacing it, as
                // protobuf does for embedded messages.
                template_ = template_ == null ? parsed : (NumberFormatInfo) template_.toBuilder().mergeFrom(parsed).buildPartial();
                break;
              }
              default:
                // Unknown fields are skipped; skipField returns false on an end-group tag, which
                // also ends this message.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Parse errors go out unchecked with the partly filled message attached, so a caller
            // can unwrap both.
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
        if (PARSER == null) {
          synchronized (BaseFragment.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<BaseFragment>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    DEFAULT_INSTANCE = new BaseFragment();
    // Frozen so the shared default cannot be changed by a merge.
    DEFAULT_INSTANCE.makeImmutable();
  }
}
