/*
 * Holds at most one nested SyncFolder message, carried as field 4, and converts it to and from the
 * protobuf wire format. Parsing runs through the MERGE_FROM_STREAM loop in dynamicMethod, which
 * records in bitField0_ that the field was seen. getSerializedSize and writeTo then emit field 4
 * only while that bit is set, followed by any unknown fields kept from parsing. An immutable
 * default instance, built in the static block, backs getDefaultInstance, the lazily created parser
 * and every new builder.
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
 * Lite protobuf message answering a details request: the document at field 4.
 */
public final class DetailsResponse extends GeneratedMessageLite<DetailsResponse, DetailsResponse.DetailsResponseBuilder> implements MessageOrBuilder {
    private static final DetailsResponse DEFAULT_INSTANCE;
    /**
     * Created on the first GET_PARSER request. Being volatile lets the unsynchronized first check
     * in the double-checked locking see only a fully built parser.
     */
    private static volatile Parser<DetailsResponse> PARSER;
    /**
     * Presence bits: 0x1 docV2.
     */
    private int bitField0_;
    /**
     * Null until field 4 is parsed or merged in, so readers go through getDocV2, which substitutes
     * the SyncFolder default.
     */
    private SyncFolder docV2_;

    private DetailsResponse() {
    }

    public static DetailsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<DetailsResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public SyncFolder getDocV2() {
        // The result is never null, so sizing and writing can hand it straight to the output
        // stream.
        return docV2_ == null ? SyncFolder.getDefaultInstance() : docV2_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DetailsResponse();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new DetailsResponseBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                DetailsResponse other = (DetailsResponse) arg1;
                // visitMessage combines the two values. Only on a merge are the presence bits then
                // ORed, so a field set in either message stays set.
                docV2_ = visitor.visitMessage(docV2_, other.docV2_);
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
                        // A tag packs the field number and wire type as number*8 + type, and 0
                        // means the input has ended.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 34 = 4*8 + 2 is field 4 with wire type 2, a length-delimited
                            // embedded message.
                            case 34: {
                                SyncFolder.SyncFolderBuilder subBuilder = null;
                                // If field 4 already appeared, the new occurrence is merged into
                                // the earlier value rather than replacing it, which is how
                                // protobuf treats repeated embedded messages.
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = docV2_.toBuilder();
                                }
                                docV2_ = input.readMessage(SyncFolder.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(docV2_);
                                    docV2_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default:
                                // Unrecognized tags are kept so they can be written back later. A
                                // false return ends the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors leave the loop as unchecked exceptions that carry this
                        // partly filled message. Plain I/O errors are first turned into
                        // InvalidProtocolBufferException with the same text.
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
                    synchronized (DetailsResponse.class) {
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
        // -1 marks the size as not yet computed. After that the cached sum is returned without
        // looking at the fields again.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeMessageSize(4, getDocV2());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Must write exactly what getSerializedSize counted, or a length prefix taken from that
        // size would not match the bytes written.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeMessage(4, getDocV2());
        }
        unknownFields.writeTo(output);
    }

    public static final class DetailsResponseBuilder extends GeneratedMessageLite.Builder<DetailsResponse, DetailsResponseBuilder> implements MessageOrBuilder {
        private DetailsResponseBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made immutable at class load, because every builder and parser starts from this one
        // shared object.
        DEFAULT_INSTANCE = new DetailsResponse();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
