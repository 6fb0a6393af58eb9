/*
 * RelatedLinks is a protobuf-lite message that reads one nested StringPayload from field 53 and
 * keeps every other field as unknown data. The parse loop sets bit 0x1 the first time field 53
 * appears and merges later occurrences into the earlier value. getSerializedSize and writeTo emit
 * field 53 only when that bit is set, then the unknown fields, so every other field is written
 * back as it was read. getCategoryInfo falls back to StringPayload's default instance when field
 * 53 was never read.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message; only its category info (field 53) is read.
 */
public final class RelatedLinks extends GeneratedMessageLite<RelatedLinks, RelatedLinks.RelatedLinksBuilder> implements MessageOrBuilder {
    private static final RelatedLinks DEFAULT_INSTANCE;
    private static volatile Parser<RelatedLinks> PARSER;
    /**
     * Presence bits: 0x1 categoryInfo.
     */
    private int bitField0_;
    /**
     * Stays null until field 53 is parsed or merged in; read it through getCategoryInfo.
     */
    private StringPayload categoryInfo_;

    private RelatedLinks() {
    }

    public static RelatedLinks getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<RelatedLinks> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public StringPayload getCategoryInfo() {
        // Never returns null. When the field is absent, the shared StringPayload default is
        // returned, so callers should not modify it.
        return categoryInfo_ == null ? StringPayload.getDefaultInstance() : categoryInfo_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new RelatedLinks();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new RelatedLinksBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                RelatedLinks other = (RelatedLinks) arg1;
                // Presence is judged by null here. When both sides hold a category message, the
                // merge visitor combines the two messages.
                categoryInfo_ = visitor.visitMessage(categoryInfo_, other.categoryInfo_);
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 426 is 53 << 3 | 2, meaning field 53 as a length-delimited message.
                            // Because 426 is above 127, its tag varint takes two bytes on the
                            // wire.
                            case 426: {
                                StringPayload.Builder subBuilder = null;
                                // If field 53 has already been read, the earlier message is turned
                                // into a builder and the new one is merged into it, so repeated
                                // occurrences accumulate rather than the last one winning.
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = categoryInfo_.toBuilder();
                                }
                                // The nested bytes are parsed with StringPayload.parserForType,
                                // and the same extension registry is passed down.
                                categoryInfo_ = input.readMessage(StringPayload.parserForType(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(categoryInfo_);
                                    categoryInfo_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after the read and merge succeed, so a
                                // failed read leaves the field marked absent.
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default:
                                // Every other field is kept as unknown data and written back
                                // unchanged by writeTo.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Checked parse errors are rethrown unchecked, with the partly filled
                        // message attached to the exception.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (RelatedLinks.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Example: an empty StringPayload at field 53 costs 3 bytes, made up of the two-byte
            // tag and a zero length byte.
            size += CodedOutputStream.computeMessageSize(53, getCategoryInfo());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Must stay in step with getSerializedSize: same bit test, same field number, then the
            // unknown fields.
            output.writeMessage(53, getCategoryInfo());
        }
        unknownFields.writeTo(output);
    }

    /**
     * The constructor is private, so builders come only from the NEW_BUILDER case, each starting
     * from DEFAULT_INSTANCE.
     */
    public static final class RelatedLinksBuilder extends GeneratedMessageLite.Builder<RelatedLinks, RelatedLinksBuilder> implements MessageOrBuilder {
        private RelatedLinksBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made immutable because getDefaultInstance, the parser and enclosing messages all share
        // this one instance.
        DEFAULT_INSTANCE = new RelatedLinks();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
