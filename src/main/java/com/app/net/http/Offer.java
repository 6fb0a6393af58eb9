/*
 * Offer is a protobuf-lite message with three optional scalars: a 64-bit value at field 1, a
 * string at field 3 and a 32-bit int at field 8. The parse loop in dynamicMethod sets a presence
 * bit in bitField0_ for each field it reads. getSerializedSize and writeTo test those same bits,
 * so they emit only fields that were read or merged in, followed by any unknown fields. The
 * getters ignore presence and return 0 or the empty string for an absent field.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message for a price offer of a document: micros 1, formatted amount 3, offer type 8.
 */
public final class Offer extends GeneratedMessageLite<Offer, Offer.OfferBuilder> implements MessageOrBuilder {
    private static final Offer DEFAULT_INSTANCE;
    private static volatile Parser<Offer> PARSER;
    /**
     * Presence bits: 0x1 micros, 0x2 formattedAmount, 0x4 offerType.
     */
    private int bitField0_;
    private long micros_;
    /**
     * Starts as the empty string rather than null, so getFormattedAmount never returns null, even
     * for an unset field.
     */
    private String formattedAmount_ = "";
    private int offerType_;

    private Offer() {
    }

    public static Offer getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Offer> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public long getMicros() {
        return micros_;
    }

    public String getFormattedAmount() {
        return formattedAmount_;
    }

    public int getOfferType() {
        return offerType_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Offer();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new OfferBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                Offer other = (Offer) arg1;
                // Each call is given both presence flags. Under MergeFromVisitor, a value from
                // other replaces this one only when other has that field's bit set.
                micros_ = visitor.visitLong((bitField0_ & 0x00000001) == 0x00000001, micros_, (other.bitField0_ & 0x00000001) == 0x00000001, other.micros_);
                formattedAmount_ = visitor.visitString((bitField0_ & 0x00000002) == 0x00000002, formattedAmount_, (other.bitField0_ & 0x00000002) == 0x00000002, other.formattedAmount_);
                offerType_ = visitor.visitInt((bitField0_ & 0x00000004) == 0x00000004, offerType_, (other.bitField0_ & 0x00000004) == 0x00000004, other.offerType_);
                // The presence bits are OR-ed together only when merging, so a field present on
                // either side counts as present afterwards. Other visitors leave bitField0_ as it
                // is.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        // A tag packs the field number and wire type as number << 3 | type. Here 8
                        // is field 1 as a varint (1<<3|0), 26 is field 3 length-delimited
                        // (3<<3|2), and 64 is field 8 as a varint (8<<3|0).
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                // If field 1 occurs more than once, each read overwrites the
                                // previous value, so the last one wins.
                                bitField0_ |= 0x00000001;
                                micros_ = input.readInt64();
                                break;
                            }
                            case 26: {
                                // The string is read before its bit is set, so if the read fails,
                                // formattedAmount stays marked absent.
                                String value = input.readString();
                                bitField0_ |= 0x00000002;
                                formattedAmount_ = value;
                                break;
                            }
                            case 64: {
                                bitField0_ |= 0x00000004;
                                offerType_ = input.readInt32();
                                break;
                            }
                            default:
                                // Unrecognised tags are kept as unknown fields and later written
                                // back by writeTo. This includes a known field number that arrives
                                // with an unexpected wire type.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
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
                    synchronized (Offer.class) {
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
        // Example: with only micros set to 1000000, the size is 1 tag byte plus a 3-byte varint, 4
        // bytes in all. Any negative int64 or int32 value takes a 10-byte varint.
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeInt64Size(1, micros_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(3, formattedAmount_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeInt32Size(8, offerType_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in number order 1, 3, 8, then the unknown fields. The bytes written
        // must match the getSerializedSize count, which uses the same bit tests.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeInt64(1, micros_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeString(3, formattedAmount_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeInt32(8, offerType_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * The constructor is private, so builders come only from the NEW_BUILDER case, each starting
     * from DEFAULT_INSTANCE.
     */
    public static final class OfferBuilder extends GeneratedMessageLite.Builder<Offer, OfferBuilder> implements MessageOrBuilder {
        private OfferBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made immutable because the same instance is returned by getDefaultInstance and backs the
        // parser.
        DEFAULT_INSTANCE = new Offer();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
