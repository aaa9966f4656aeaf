/*
 * Holds a hash algorithm number and a tag size as a protobuf-lite message with no setters, reached
 * through parser() and getDefaultInstance(). getSerializedSize and writeTo both skip any field
 * equal to 0, so 0 and absent are the same on the wire. The size is cached in
 * memoizedSerializedSize after the first call. dynamicMethod answers the runtime's requests:
 * MERGE_FROM_STREAM fills the fields from tags 8 and 16, VISIT combines two instances, and
 * GET_PARSER builds the shared parser once.
 */
package app.messages;

import java.io.IOException;

/**
 * Message with hash (field 1, HashAlgorithm) and tagSize (field 2, varint).
 */
public final class Digest extends com.google.protobuf.GeneratedMessageLite<Digest, Digest.DigestBuilder>
    implements com.google.protobuf.MessageLiteOrBuilder {
  /**
   * Assigned and frozen in the static block at the end. parser() goes through it, so it must be
   * set before any parse.
   */
  private static final Digest DEFAULT_INSTANCE;
  private static volatile com.google.protobuf.Parser<Digest> PARSER;

  /**
   * Kept as a raw int rather than an enum constant, so numbers with no named constant survive a
   * parse and a rewrite.
   */
  private int hash_;
  private int tagSize_;

  private Digest() {}

  public static Digest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static com.google.protobuf.Parser<Digest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
    size = 0;
    if (hash_ != 0) {
      // Enum values use the same varint encoding as ints. Example: hash_ 3 costs 1 tag byte plus 1
      // value byte, so 2.
      size += com.google.protobuf.CodedOutputStream.computeEnumSize(1, hash_);
    }
    if (tagSize_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeUInt32Size(2, tagSize_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    if (hash_ != 0) {
      output.writeEnum(1, hash_);
    }
    if (tagSize_ != 0) {
      output.writeUInt32(2, tagSize_);
    }
  }

  public static final class DigestBuilder extends com.google.protobuf.GeneratedMessageLite.Builder<Digest, DigestBuilder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private DigestBuilder() {
      super(DEFAULT_INSTANCE);
    }
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE:
        return new Digest();
      case IS_INITIALIZED:
        // A non-null answer means initialized, so this message always passes the check.
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        return null;
      case NEW_BUILDER:
        return new DigestBuilder();
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        Digest other = (Digest) arg1;
        // Presence is taken as non-zero on both sides, matching the wire rule that 0 is never
        // written.
        hash_ = visitor.visitInt(hash_ != 0, hash_, other.hash_ != 0, other.hash_);
        tagSize_ = visitor.visitInt(tagSize_ != 0, tagSize_, other.tagSize_ != 0, other.tagSize_);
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
              // Tag 8 is (1 << 3) | 0 and tag 16 is (2 << 3) | 0, both varint fields. A repeat of
              // either overwrites the earlier value.
              case 8:
                hash_ = input.readEnum();
                break;
              case 16:
                tagSize_ = input.readUInt32();
                break;
              default:
                // A false result from skipField ends the loop just as tag 0 does. Skipped fields
                // are not kept.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
            }
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Parse failures leave as RuntimeException and carry the partly filled message.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
        // The parsed values live in this instance, and the returned default is not the parse
        // result.
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_PARSER:
        if (PARSER == null) {
          synchronized (Digest.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<Digest>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    DEFAULT_INSTANCE = new Digest();
    DEFAULT_INSTANCE.makeImmutable();
  }
}
