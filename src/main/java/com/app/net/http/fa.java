/*
 * Holds one image entry, an int type and a URL string, as an immutable protobuf-lite message. The
 * protobuf runtime calls dynamicMethod for every operation: new instances, builders, merges,
 * parsing and parser creation. getSerializedSize and writeTo emit only fields whose presence bit
 * is set, so a parsed-then-written message keeps absent fields absent. b() and e() return 0 and ""
 * for fields that were not present.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message for an image of a document: type 1 (4 icon, 1 screenshot), URL 5.
 */
public final class fa extends GeneratedMessageLite<fa, fa.Builder> implements MessageOrBuilder {
    /**
     * Shared empty instance, made immutable in the static block; builders and the parser start
     * from it.
     */
    private static final fa DEFAULT_INSTANCE;
    /**
     * Created once on first use. volatile together with the double-checked lock in GET_PARSER
     * makes that single instance visible to every thread.
     */
    private static volatile Parser<fa> PARSER;
    /**
     * Presence bits: 0x1 imageType, 0x2 imageUrl.
     */
    private int bitField0_;
    private int imageType_;
    /**
     * Starts as "" so an absent URL reads as empty, never null.
     */
    private String imageUrl_ = "";

    private fa() {
    }

    public static fa getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<fa> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public int b() {
        return imageType_;
    }

    public String e() {
        return imageUrl_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new fa();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                fa other = (fa) arg1;
                // visitInt receives the presence flag and value of both sides; in a merge, a field
                // set in other replaces this one's value.
                imageType_ = visitor.visitInt((bitField0_ & 0x00000001) == 0x00000001, imageType_, (other.bitField0_ & 0x00000001) == 0x00000001, other.imageType_);
                imageUrl_ = visitor.visitString((bitField0_ & 0x00000002) == 0x00000002, imageUrl_, (other.bitField0_ & 0x00000002) == 0x00000002, other.imageUrl_);
                // Only a merge takes over other's presence bits; other visitors leave them
                // unchanged.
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
                        // A tag is field number * 8 + wire type: 8 is field 1 as a varint, and 42
                        // is field 5 length-delimited (5*8+2).
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                bitField0_ |= 0x00000001;
                                imageType_ = input.readInt32();
                                break;
                            }
                            case 42: {
                                // The string is read before the bit is set, so a failed read
                                // leaves the field marked absent.
                                String value = input.readString();
                                bitField0_ |= 0x00000002;
                                imageUrl_ = value;
                                break;
                            }
                            default:
                                // Unknown fields are kept and written back by writeTo. A false
                                // return, from an end-group tag, ends this message.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod declares no checked exceptions, so failures are wrapped in
                        // RuntimeException together with the partly parsed message.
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
                    synchronized (fa.class) {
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
        // -1 means the size has not been computed yet. The message does not change once built, so
        // the cached value stays valid.
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeInt32Size(1, imageType_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(5, imageUrl_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeInt32(1, imageType_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeString(5, imageUrl_);
        }
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<fa, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Built in the static block before any parser or builder can run, since both read
        // DEFAULT_INSTANCE.
        DEFAULT_INSTANCE = new fa();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
