/*
 * Bundles an optional Envelope header and an optional Wrapper body into one protobuf-lite message.
 * Values arrive in two ways. One is Builder, whose setters copy the instance before calling the
 * private setters. The other is parseFrom, which drives MERGE_FROM_STREAM. Either way each field
 * is null or a non-null sub-message. getSerializedSize caches the byte count that the runtime then
 * relies on when writing, so fields must not change once the message is built.
 */
package app.messages;

import java.io.IOException;

/**
 * EnvelopeWrapperBundle message with two optional sub-message fields, header as field 1 and body as field 2. A
 * null field means unset, so it is neither counted nor written.
 */
public final class EnvelopeWrapperBundle extends com.google.protobuf.GeneratedMessageLite<EnvelopeWrapperBundle, EnvelopeWrapperBundle.Builder> implements com.google.protobuf.MessageLiteOrBuilder {

    /**
     * Null until setHeader is called or a field 1 entry is read.
     */
    private Envelope header;
    /**
     * Null until setBody is called or a field 2 entry is read; getBody hides the null.
     */
    private Wrapper body;
    /**
     * A shared frozen empty instance, returned for GET_DEFAULT_INSTANCE and used to seed builders
     * and the parser.
     */
    private static final EnvelopeWrapperBundle defaultInstance = new EnvelopeWrapperBundle();
    /**
     * Stays null until the first GET_PARSER request. It is volatile so that a parser published by
     * one thread is fully visible to others.
     */
    private static volatile com.google.protobuf.Parser<EnvelopeWrapperBundle> parser;

    private EnvelopeWrapperBundle() {
    }

    /**
     * toBuilder goes through NEW_BUILDER, so the new builder starts with both fields unset.
     */
    public static Builder newBuilder() {
        return defaultInstance.toBuilder();
    }

    /**
     * Throws InvalidProtocolBufferException on malformed bytes. An empty ByteString gives a bundle
     * with both fields unset.
     */
    public static EnvelopeWrapperBundle parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(defaultInstance, data);
    }

    /**
     * Calling getClass() throws NullPointerException on null, so a header can never be cleared
     * back to null through this setter.
     */
    private void setHeader(Envelope value) {
        value.getClass();
        this.header = value;
    }

    /**
     * Like setHeader, it rejects null with a NullPointerException, so the body can be replaced but
     * never cleared.
     */
    private void setBody(Wrapper value) {
        value.getClass();
        this.body = value;
    }

    /**
     * Never returns null. An unset header reads as the Envelope default, so callers cannot tell
     * unset from explicitly default by this getter alone.
     */
    public Envelope getHeader() {
        return this.header == null ? Envelope.getDefaultInstance() : this.header;
    }

    /**
     * Never returns null; an unset body reads as the Wrapper default.
     */
    public Wrapper getBody() {
        return this.body == null ? Wrapper.getDefaultInstance() : this.body;
    }

    @Override
    public int getSerializedSize() {
        // The value -1 in d means "not yet computed". Any other value is reused as is, so nothing
        // may change a field after the size is first cached.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            size = 0;
            if (this.header != null) {
                // Only present fields add bytes, so a message with both fields unset has size 0.
                size = 0 + com.google.protobuf.CodedOutputStream.computeMessageSize(1, this.getHeader());
            }

            if (this.body != null) {
                // Example: a 3-byte header and a 130-byte body give 1 + 1 + 3 plus 1 + 2 + 130, so
                // 138. The body needs 2 length bytes because 130 is over 127.
                size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, this.getBody());
            }

            this.memoizedSerializedSize = size;
            return size;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Fields are written in ascending field number, and only when non-null, matching exactly
        // what getSerializedSize() counted.
        if (this.header != null) {
            output.writeMessage(1, this.getHeader());
        }

        if (this.body != null) {
            output.writeMessage(2, this.getBody());
        }

    }

    @Override
    protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new EnvelopeWrapperBundle();
            case IS_INITIALIZED:
                // A non-null answer tells the runtime the message is initialized. Neither
                // sub-message is checked here.
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                // Builder's constructor is private, so this is how the runtime obtains one for
                // newBuilder() and toBuilder().
                return new Builder();
            case VISIT:
                com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
                EnvelopeWrapperBundle other = (EnvelopeWrapperBundle)arg1;
                // Each sub-message field is combined from this and other by the visitor. Both
                // fields get the same treatment, so adding a field means adding a matching line
                // here.
                this.header = visitor.visitMessage(this.header, other.header);
                this.body = visitor.visitMessage(this.body, other.body);
                // the shared merge visitor is read but not used
                com.google.protobuf.GeneratedMessageLite.MergeFromVisitor unused = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;
                boolean done = false;

                while(!done) {
                    try {
                        int tag = input.readTag();
                        com.google.protobuf.GeneratedMessageLite.Builder builder;
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 shifted left three bits with low bits 2: (1 << 3)
                            // | 2 = 10. Tag 18 for field 2 follows the same rule: (2 << 3) | 2 =
                            // 18.
                            case 10:
                                builder = null;
                                // If a header was already read, the new one is merged into it
                                // rather than replacing it. A field that appears twice therefore
                                // combines both copies.
                                if (this.header != null) {
                                    builder = (Envelope.Builder)this.header.toBuilder();
                                }

                                // readMessage parses a length-delimited Envelope with Envelope's
                                // own parser and passes the extension registry down.
                                this.header = input.readMessage(Envelope.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.mergeFrom(this.header);
                                    // buildPartial returns the merged header without an
                                    // initialization check, so a partly filled header is kept.
                                    this.header = (Envelope)builder.buildPartial();
                                }
                                break;
                            case 18:
                                builder = null;
                                // The body follows the same rule as the header: a second body
                                // entry is merged into the first rather than replacing it.
                                if (this.body != null) {
                                    builder = (Wrapper.WrapperBuilder)this.body.toBuilder();
                                }

                                this.body = input.readMessage(Wrapper.parser(), extensionRegistry);
                                if (builder != null) {
                                    builder.mergeFrom(this.body);
                                    this.body = (Wrapper)builder.buildPartial();
                                }
                                break;
                            default:
                                // Any other tag goes to input.v. A false result ends the loop just
                                // like tag 0 does.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        // Every failure leaves as a RuntimeException, including plain
                        // IOExceptions, which are first wrapped in com.google.protobuf.InvalidProtocolBufferException. Callers see no checked
                        // exception from this path.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new com.google.protobuf.InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    } catch (Throwable e) {
                        throw e;
                    }
                }
            // The merge loop falls through to here once it is done, so MERGE_FROM_STREAM returns
            // defaultInstance.
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Double-checked locking on the volatile field creates the parser at most once,
                // even under concurrent first calls.
                if (parser == null) {
                    synchronized(EnvelopeWrapperBundle.class) {
                        if (parser == null) {
                            // The parser makes instances through NEW_MUTABLE_INSTANCE and fills
                            // them through MERGE_FROM_STREAM.
                            parser = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }

                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        // This runs once, after defaultInstance is constructed and before any getter can hand it
        // out.
        defaultInstance.makeImmutable();
    }

    /**
     * Setters reach the private message setters, so a null argument throws NullPointerException
     * from the message's setter, and the builder's value stays unchanged.
     */
    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<EnvelopeWrapperBundle, EnvelopeWrapperBundle.Builder> implements com.google.protobuf.MessageLiteOrBuilder {
        /**
         * Every Builder setter calls this.copyOnWrite() before it touches this.instance. Keep that order in any new
         * setter.
         */
        public Builder setHeader(Envelope value) {
            this.copyOnWrite();
            ((EnvelopeWrapperBundle)this.instance).setHeader(value);
            return this;
        }

        /**
         * Calling setBody after build() makes copyOnWrite copy the instance first, so the message
         * already returned by build() keeps its old body.
         */
        public Builder setBody(Wrapper value) {
            this.copyOnWrite();
            ((EnvelopeWrapperBundle)this.instance).setBody(value);
            return this;
        }

        /**
         * Private, so builders come only from newBuilder() or the runtime's NEW_BUILDER request.
         */
        private Builder() {
            super(EnvelopeWrapperBundle.defaultInstance);
        }
    }
}
