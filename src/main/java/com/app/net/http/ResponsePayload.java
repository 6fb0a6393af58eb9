/*
 * ResponsePayload is a protobuf-lite message with four optional nested-message fields:
 * DetailsResponse at field 2, CacheSnapshot at field 4, BulkDetailsResponse at field 19 and da at
 * field 21. The MERGE_FROM_STREAM case of dynamicMethod sends each tag to the matching type's
 * parser, merges a repeated occurrence into the earlier value, and records presence in bitField0_.
 * getSerializedSize and writeTo visit the fields in ascending number under those bits, then append
 * unknown fields. Each getter returns its type's default instance for a field that was never read,
 * so the getters never return null.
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
 * Lite protobuf message holding the one response of a server answer.
 */
public final class ResponsePayload extends GeneratedMessageLite<ResponsePayload, ResponsePayload.ResponsePayloadBuilder> implements MessageOrBuilder {
    private static final ResponsePayload DEFAULT_INSTANCE;
    private static volatile Parser<ResponsePayload> PARSER;
    /**
     * Presence bits: 0x1 detailsResponse, 0x2 buyResponse, 0x4 bulkDetailsResponse, 0x8 deliveryResponse.
     */
    private int bitField0_;
    /**
     * Each of these fields stays null until its tag is parsed or merged in. The getters and the
     * serializers read them only through the getter methods.
     */
    private DetailsResponse detailsResponse_;
    private CacheSnapshot buyResponse_;
    private BulkDetailsResponse bulkDetailsResponse_;
    private da deliveryResponse_;

    private ResponsePayload() {
    }

    public static ResponsePayload getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ResponsePayload> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public DetailsResponse getDetailsResponse() {
        // Absent and empty give the same result here. Only bit 0x1 of bitField0_ tells them apart;
        // the other getters work the same way with their own bits.
        return detailsResponse_ == null ? DetailsResponse.getDefaultInstance() : detailsResponse_;
    }

    public CacheSnapshot getBuyResponse() {
        return buyResponse_ == null ? CacheSnapshot.getDefaultInstance() : buyResponse_;
    }

    public BulkDetailsResponse getBulkDetailsResponse() {
        return bulkDetailsResponse_ == null ? BulkDetailsResponse.getDefaultInstance() : bulkDetailsResponse_;
    }

    public da getDeliveryResponse() {
        return deliveryResponse_ == null ? da.getDefaultInstance() : deliveryResponse_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ResponsePayload();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new ResponsePayloadBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                ResponsePayload other = (ResponsePayload) arg1;
                // Presence is judged by null here. When both sides hold a nested message, the
                // merge visitor combines them field by field instead of replacing one with the
                // other.
                detailsResponse_ = visitor.visitMessage(detailsResponse_, other.detailsResponse_);
                buyResponse_ = visitor.visitMessage(buyResponse_, other.buyResponse_);
                bulkDetailsResponse_ = visitor.visitMessage(bulkDetailsResponse_, other.bulkDetailsResponse_);
                deliveryResponse_ = visitor.visitMessage(deliveryResponse_, other.deliveryResponse_);
                // The presence bits are OR-ed together only when merging, so a field present in
                // either message stays present.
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
                        // Each tag is field << 3 | 2 for a length-delimited message: 18 is field
                        // 2, 34 is field 4, 154 is field 19 and 170 is field 21. Tags 154 and 170
                        // are above 127, so each takes two bytes on the wire.
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 18: {
                                DetailsResponse.DetailsResponseBuilder subBuilder = null;
                                // If field 2 has already been read, the earlier message becomes a
                                // builder and the new one is merged in. The cases below follow the
                                // same rule for their own fields.
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = detailsResponse_.toBuilder();
                                }
                                detailsResponse_ = input.readMessage(DetailsResponse.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(detailsResponse_);
                                    detailsResponse_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 34: {
                                CacheSnapshot.CacheSnapshotBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000002) == 0x00000002) {
                                    subBuilder = buyResponse_.toBuilder();
                                }
                                // Field 4 is parsed with CacheSnapshot.getParser, using the same
                                // length-prefixed read and the same extension registry as the
                                // other cases.
                                buyResponse_ = input.readMessage(CacheSnapshot.getParser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(buyResponse_);
                                    buyResponse_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            case 154: {
                                BulkDetailsResponse.BulkDetailsResponseBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000004) == 0x00000004) {
                                    subBuilder = bulkDetailsResponse_.toBuilder();
                                }
                                bulkDetailsResponse_ = input.readMessage(BulkDetailsResponse.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(bulkDetailsResponse_);
                                    bulkDetailsResponse_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000004;
                                break;
                            }
                            case 170: {
                                da.Builder subBuilder = null;
                                if ((bitField0_ & 0x00000008) == 0x00000008) {
                                    subBuilder = deliveryResponse_.toBuilder();
                                }
                                deliveryResponse_ = input.readMessage(da.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(deliveryResponse_);
                                    deliveryResponse_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after the read and merge succeed, so a
                                // failed read leaves the field marked absent.
                                bitField0_ |= 0x00000008;
                                break;
                            }
                            default:
                                // Any other field is kept as unknown data, so it is counted in
                                // getSerializedSize and written back by writeTo.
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
                    synchronized (ResponsePayload.class) {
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
        // Example: an empty DetailsResponse at field 2 adds 2 bytes, one tag byte plus a zero
        // length. An empty BulkDetailsResponse at field 19 adds 3 bytes, because its tag needs two
        // bytes.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeMessageSize(2, getDetailsResponse());
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeMessageSize(4, getBuyResponse());
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeMessageSize(19, getBulkDetailsResponse());
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeMessageSize(21, getDeliveryResponse());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes fields 2, 4, 19 and 21 in that order under the same bits as the size count. Any
        // change here must be mirrored there, or the reported size will not match the bytes
        // written.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeMessage(2, getDetailsResponse());
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeMessage(4, getBuyResponse());
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeMessage(19, getBulkDetailsResponse());
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeMessage(21, getDeliveryResponse());
        }
        unknownFields.writeTo(output);
    }

    /**
     * The constructor is private, so builders come only from the NEW_BUILDER case, each starting
     * from DEFAULT_INSTANCE.
     */
    public static final class ResponsePayloadBuilder extends GeneratedMessageLite.Builder<ResponsePayload, ResponsePayloadBuilder> implements MessageOrBuilder {
        private ResponsePayloadBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made immutable because this single instance is returned by getDefaultInstance, by the
        // getters of enclosing messages and by the parser.
        DEFAULT_INSTANCE = new ResponsePayload();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
