/*
 * Carries a document's average star rating as a float and, for each of five star levels, the count
 * of ratings as an unsigned 64-bit number, in protobuf-lite form. The protobuf runtime uses
 * dynamicMethod for building, merging and parsing. The size and write methods emit only fields
 * whose presence bit is set, in field-number order. Accessors c() through n() return 0 for an
 * absent field, so through them an absent count looks the same as a real zero.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message with the rating of a document: stars 2, counts of one to five stars 4 to 8.
 */
public final class g extends GeneratedMessageLite<g, g.Builder> implements MessageOrBuilder {
    /**
     * Shared empty instance, made immutable in the static block. Parsing and building start from
     * it.
     */
    private static final g DEFAULT_INSTANCE;
    /**
     * Created once on first use; volatile with the lock in GET_PARSER makes the single instance
     * visible to every thread.
     */
    private static volatile Parser<g> PARSER;
    /**
     * Presence bits: 0x1 starRating, 0x2 oneStarRatings, 0x4 twoStarRatings, 0x8 threeStarRatings, 0x10 fourStarRatings, 0x20 fiveStarRatings.
     */
    private int bitField0_;
    /**
     * Wire type fixed32: four bytes read with readFloat, independent of the value.
     */
    private float starRating_;
    /**
     * The five counts are uint64 on the wire but held in signed longs, so a count above
     * Long.MAX_VALUE reads as negative.
     */
    private long oneStarRatings_;
    private long twoStarRatings_;
    private long threeStarRatings_;
    private long fourStarRatings_;
    private long fiveStarRatings_;

    private g() {
    }

    public static g getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<g> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public float c() {
        return starRating_;
    }

    public long f() {
        return oneStarRatings_;
    }

    public long h() {
        return twoStarRatings_;
    }

    public long j() {
        return threeStarRatings_;
    }

    public long l() {
        return fourStarRatings_;
    }

    public long n() {
        return fiveStarRatings_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new g();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                g other = (g) arg1;
                // In a merge, each field set in other replaces this one's; a field unset in other
                // keeps this one's value and presence.
                starRating_ = visitor.visitFloat((bitField0_ & 0x00000001) == 0x00000001, starRating_, (other.bitField0_ & 0x00000001) == 0x00000001, other.starRating_);
                oneStarRatings_ = visitor.visitLong((bitField0_ & 0x00000002) == 0x00000002, oneStarRatings_, (other.bitField0_ & 0x00000002) == 0x00000002, other.oneStarRatings_);
                twoStarRatings_ = visitor.visitLong((bitField0_ & 0x00000004) == 0x00000004, twoStarRatings_, (other.bitField0_ & 0x00000004) == 0x00000004, other.twoStarRatings_);
                threeStarRatings_ = visitor.visitLong((bitField0_ & 0x00000008) == 0x00000008, threeStarRatings_, (other.bitField0_ & 0x00000008) == 0x00000008, other.threeStarRatings_);
                fourStarRatings_ = visitor.visitLong((bitField0_ & 0x00000010) == 0x00000010, fourStarRatings_, (other.bitField0_ & 0x00000010) == 0x00000010, other.fourStarRatings_);
                fiveStarRatings_ = visitor.visitLong((bitField0_ & 0x00000020) == 0x00000020, fiveStarRatings_, (other.bitField0_ & 0x00000020) == 0x00000020, other.fiveStarRatings_);
                // Only a merge ORs in other's presence bits, so after it a field counts as present
                // if either side had it.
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
                        // 21 is 2*8+5, field 2 as fixed32. 32, 40, 48, 56 and 64 are fields 4 to 8
                        // times 8 with wire type 0, for varints.
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 means the end of input.
                            case 0:
                                done = true;
                                break;
                            case 21: {
                                bitField0_ |= 0x00000001;
                                starRating_ = input.readFloat();
                                break;
                            }
                            case 32: {
                                bitField0_ |= 0x00000002;
                                // readUInt64 returns the raw 64 bits, which Java stores unchanged
                                // in the signed long.
                                oneStarRatings_ = input.readUInt64();
                                break;
                            }
                            case 40: {
                                bitField0_ |= 0x00000004;
                                twoStarRatings_ = input.readUInt64();
                                break;
                            }
                            case 48: {
                                bitField0_ |= 0x00000008;
                                threeStarRatings_ = input.readUInt64();
                                break;
                            }
                            case 56: {
                                bitField0_ |= 0x00000010;
                                fourStarRatings_ = input.readUInt64();
                                break;
                            }
                            case 64: {
                                bitField0_ |= 0x00000020;
                                fiveStarRatings_ = input.readUInt64();
                                break;
                            }
                            default:
                                // Unknown fields are kept for writeTo. A false return, from an
                                // end-group tag, ends this message.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped in RuntimeException with the partly parsed message, since
                        // dynamicMethod declares no checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // The runtime ignores this return value for a stream merge; the data lives in this
                // instance.
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            // Double-checked lock: the outer test skips locking after the first call, and the
            // inner one stops two threads from each creating a parser.
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (g.class) {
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
        // -1 means not yet computed; after the first call the cached value is returned.
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Field 2 needs a one-byte tag plus four bytes, so a present star rating adds 5 bytes.
            size += CodedOutputStream.computeFloatSize(2, starRating_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            // Varint length grows with the value: a count of 100 takes one tag byte plus one byte,
            // and 300 takes one tag byte plus two.
            size += CodedOutputStream.computeUInt64Size(4, oneStarRatings_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeUInt64Size(5, twoStarRatings_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeUInt64Size(6, threeStarRatings_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            size += CodedOutputStream.computeUInt64Size(7, fourStarRatings_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeUInt64Size(8, fiveStarRatings_);
        }
        // Unknown fields kept while parsing count toward the size so writeTo and the size agree.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in field-number order, matching the sizes computed above.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeFloat(2, starRating_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeUInt64(4, oneStarRatings_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeUInt64(5, twoStarRatings_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeUInt64(6, threeStarRatings_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeUInt64(7, fourStarRatings_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            output.writeUInt64(8, fiveStarRatings_);
        }
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<g, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Built before any parser or builder can run, since both read DEFAULT_INSTANCE.
        DEFAULT_INSTANCE = new g();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
