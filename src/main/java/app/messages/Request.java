/*
 * Carries a mode number and two optional nested messages, a Snapshot header and a Response footer,
 * and encodes them in protobuf wire format. Request.Builder copies the immutable default on first
 * change and forwards to private setters, which reject null messages. getSerializedSize and
 * writeTo apply identical presence rules (non-zero mode, non-null header and footer), so the
 * cached size equals the bytes written. dynamicMethod answers the protobuf runtime's requests for
 * instances, builders, field-by-field merges, stream parsing and the shared parser.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with an int mode (field 1), a Snapshot header (field 2) and a Response footer (field
 * 3).
 */
final public class Request extends com.google.protobuf.GeneratedMessageLite<Request, Request.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
  /**
   * Shared immutable empty message. It seeds builders, is the parser's template and is returned
   * after a stream parse.
   */
  private static final Request DEFAULT_INSTANCE;
  /**
   * Volatile and created lazily in GET_PARSER.
   */
  private static volatile com.google.protobuf.Parser<Request> PARSER;

  final public static class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Request, Request.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      // The builder starts on the immutable default, and copyOnWrite gives it a private copy
      // before any field changes.
      super(Request.DEFAULT_INSTANCE);
    }

    final public Request.Builder setHeader(Snapshot value) {
      // Runs before each write to the message held in instance, so every setter call goes through it
      // first.
      copyOnWrite();
      ((Request) this.instance).setHeader(value);
      return this;
    }

    final public Request.Builder setFooter(Response value) {
      copyOnWrite();
      ((Request) this.instance).setFooter(value);
      return this;
    }

    final public Request.Builder setMode(int value) {
      copyOnWrite();
      ((Request) this.instance).setMode(value);
      return this;
    }
  }

  static {
    // Frozen before being published, so builders and the parser only ever see a read-only
    // template.
    Request request = new Request();
    DEFAULT_INSTANCE = request;
    request.makeImmutable();
  }

  /**
   * Every builder starts from the empty default, so unset fields build as mode 0 and null header
   * and footer.
   */
  public static Request.Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  /**
   * Delegates to the runtime with DEFAULT_INSTANCE as the template, which drives the
   * MERGE_FROM_STREAM case.
   */
  public static Request parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }

  private Request() {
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
  private Response footer_;
  /**
   * Same null rule as setHeader: a null footer throws and leaves the field unchanged.
   */
  final private void setFooter(Response value) {
    value.getClass();
    this.footer_ = value;
  }

  public Response getFooter() {
    Response result = this.footer_;
    // Same rule as getHeader: an unset footer reads as the shared Response default.
    return result == null ? Response.getDefaultInstance() : result;
  }

  /* mode */
  private int mode_;
  /**
   * Any int is accepted. Mode 0 is never written, so it reads back the same as an unset mode.
   */
  final private void setMode(int value) {
    this.mode_ = value;
  }

  public int getMode() {
    return this.mode_;
  }

  @Override
  public int getSerializedSize() {
    // The size cached in d stays at -1 until first computed. It is not cleared by setMode,
    // setHeader or setFooter.
    int size = this.memoizedSerializedSize;
    if (size != -1) {
      return size;
    }
    // A mode of 0 adds no bytes. The header and footer add bytes whenever they are non-null, in
    // field order 1, 2, 3, which is the same order d writes them.
    int computeInt32Size = this.mode_ != 0 ? com.google.protobuf.CodedOutputStream.computeUInt32Size(1, this.mode_) : 0;
    // A set message adds its tag, a length prefix and its own size. For example, a set but empty
    // header still costs two bytes.
    if (this.header_ != null) {
      computeInt32Size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, getHeader());
    }
    if (this.footer_ != null) {
      computeInt32Size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, getFooter());
    }
    this.memoizedSerializedSize = computeInt32Size;
    return computeInt32Size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    // The write order matches the order getSerializedSize() counts, so the bytes written equal the cached size.
    if (this.mode_ != 0) {
      output.writeUInt32(1, this.mode_);
    }
    if (this.header_ != null) {
      output.writeMessage(2, getHeader());
    }
    if (this.footer_ != null) {
      output.writeMessage(3, getFooter());
    }
  }

  @Override
  protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
    // Set only in VISIT, and only when other.mode_ is non-zero. With 0 treated as absent, an
    // incoming 0 cannot override a set mode.
    boolean otherHasMode = false;

    // Only VISIT uses otherHasMode. The other cases ignore it.
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new Request();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new Request.Builder();
      case VISIT:
        com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor) arg0;
        Request other = (Request) arg1;
        int mode = this.mode_;
        boolean hasMode = mode != 0;
        int otherMode = other.mode_;
        if (otherMode != 0) {
          otherHasMode = true;
        }
        // The visitor chooses between the two modes from these presence flags.
        this.mode_ = visitor.visitInt(hasMode, mode, otherHasMode, otherMode);
        // The raw fields are passed, so the visitor sees null for an unset header or footer
        // instead of the default instances.
        this.header_ = visitor.visitMessage(this.header_, other.header_);
        this.footer_ = visitor.visitMessage(this.footer_, other.footer_);
        com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
        return this;
      case MERGE_FROM_STREAM:
        com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
        boolean isDone = false;
        // Ends on tag 0 at the end of input, or when skipField meets a tag it cannot skip.
        while (!isDone) {
          try {
            int tag = input.readTag();
            if (tag != 0) {
              if (tag == 8) {
                // Tag 8 carries the mode. It overwrites any earlier value, so the last one in the
                // stream wins.
                this.mode_ = input.readUInt32();
              } else if (tag == 18) {
                // A header that is already set is merged with each later field-2 entry instead of
                // being replaced by it.
                Snapshot.Builder subBuilder = null;
                if (this.header_ != null) {
                  Snapshot.Builder builder = (Snapshot.Builder) this.header_.toBuilder();
                  subBuilder = builder;
                }
                // Read fresh from the stream. If a header existed, the builder below lays this
                // one's set fields over it.
                Snapshot parsedHeader = input.readMessage(Snapshot.parser(), extensionRegistry);
                this.header_ = parsedHeader;
                if (subBuilder != null) {
                  subBuilder.mergeFrom(parsedHeader);
                  this.header_ = (Snapshot) subBuilder.buildPartial();
                }
              } else if (tag == 26) {
                // The footer follows the same rule under tag 26. Its builder is taken from the
                // current footer and built after p.
                Response.ResponseBuilder footerSubBuilder = null;
                if (this.footer_ != null) {
                  Response.ResponseBuilder footerBuilder = (Response.ResponseBuilder) this.footer_.toBuilder();
                  footerSubBuilder = footerBuilder;
                }
                Response parsedFooter = input.readMessage(Response.parser(), extensionRegistry);
                this.footer_ = parsedFooter;
                if (footerSubBuilder != null) {
                  footerSubBuilder.mergeFrom(parsedFooter);
                  this.footer_ = (Response) footerSubBuilder.buildPartial();
                }
              } else if (!input.skipField(tag)) {
                isDone = true;
              }
            } else {
              isDone = true;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Errors are rethrown as RuntimeException with the partly read message attached via
            // setUnfinishedMessage.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            // A plain IOException is first turned into InvalidProtocolBufferException so both
            // failure kinds carry the unfinished message.
            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          } catch (Throwable t) {
            throw t;
          }
        }
        // The parsed values live in this instance. The returned default is not the parsed message.
        return DEFAULT_INSTANCE;
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        // Lazy double-checked creation of one parser shared by all threads. The volatile field
        // publishes the finished object to readers outside the lock.
        if (PARSER == null) {
          synchronized (Request.class) {
            if (PARSER == null) {
              PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        // Any request kind not listed above throws.
        throw new UnsupportedOperationException();
    }
  }
}
