/*
 * Holds four scalar values (two int32, one int64 and one string) at field numbers 1 to 4, each
 * with its own presence bit. Parsing sets a field's bit and value together. getSerializedSize and
 * writeTo emit only fields whose bits are set, so an absent field is dropped while a zero that was
 * sent is kept. With no repeated or nested fields, freezing is a no-op and parsing ignores the
 * extension registry. ae holds these as its field-17 list, one instance per occurrence.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message describing one file of an application (FileMetadata).
 */
public final class el extends GeneratedMessageLite<el, el.Builder> implements MessageOrBuilder {
    private static final el DEFAULT_INSTANCE;
    /**
     * Created lazily in GET_PARSER; volatile publishes it safely across threads.
     */
    private static volatile Parser<el> PARSER;
    /**
     * Presence bits: 0x1 fileType, 0x2 versionCode, 0x4 size, 0x8 splitId.
     */
    private int bitField0_;
    private int fileType_;
    private int versionCode_;
    private long size_;
    /**
     * Empty string rather than null when field 4 never appeared.
     */
    private String splitId_ = "";

    private el() {
    }

    public static el getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<el> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Returns 0 for an absent field. The class has no has-check, so the getters cannot tell an
     * absent field from a zero that was sent; the same holds for d() and f().
     */
    public int b() {
        return fileType_;
    }

    public int d() {
        return versionCode_;
    }

    /**
     * Read as int64, so values above 2^31 - 1 keep their full range.
     */
    public long f() {
        return size_;
    }

    public String h() {
        return splitId_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new el();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // No lists or nested messages, so there is nothing to freeze.
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                el other = (el) arg1;
                // Each field passes both presence bits so the visitor can decide which value wins.
                fileType_ = visitor.visitInt((bitField0_ & 0x00000001) == 0x00000001, fileType_, (other.bitField0_ & 0x00000001) == 0x00000001, other.fileType_);
                versionCode_ = visitor.visitInt((bitField0_ & 0x00000002) == 0x00000002, versionCode_, (other.bitField0_ & 0x00000002) == 0x00000002, other.versionCode_);
                size_ = visitor.visitLong((bitField0_ & 0x00000004) == 0x00000004, size_, (other.bitField0_ & 0x00000004) == 0x00000004, other.size_);
                splitId_ = visitor.visitString((bitField0_ & 0x00000008) == 0x00000008, splitId_, (other.bitField0_ & 0x00000008) == 0x00000008, other.splitId_);
                // Only a merge unions the presence bits; for example, if other had only bit 0x4
                // set, this message gains 0x4 and keeps its own bits.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            // Tags handled: 8 = (1 << 3) | 0, 16 = (2 << 3) | 0 and 24 = (3 << 3) | 0 are varints,
            // and 34 = (4 << 3) | 2 is the length-delimited string.
            case MERGE_FROM_STREAM: {
                // arg1, the extension registry, is not read, because no field here is a nested
                // message.
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            // A zero tag marks the end of input.
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                bitField0_ |= 0x00000001;
                                fileType_ = input.readInt32();
                                break;
                            }
                            case 16: {
                                bitField0_ |= 0x00000002;
                                versionCode_ = input.readInt32();
                                break;
                            }
                            case 24: {
                                bitField0_ |= 0x00000004;
                                size_ = input.readInt64();
                                break;
                            }
                            case 34: {
                                String value = input.readString();
                                bitField0_ |= 0x00000008;
                                splitId_ = value;
                                break;
                            }
                            default:
                                // Unknown tags are kept in unknownFields and written back by
                                // writeTo; a false return stops the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped with the partly parsed message attached, because dynamicMethod
                        // cannot throw checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // I/O failures become InvalidProtocolBufferException first, keeping only
                        // the message text.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // The fields live in this instance; the shared default is returned, not this
                // message.
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking: only the first caller per class takes the lock and
                // builds the parser.
                if (PARSER == null) {
                    synchronized (el.class) {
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
        // -1 means not yet computed; later calls reuse the cached size.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // For example, fileType_ = 1 costs 2 bytes (one tag byte and one varint byte), while a
            // negative value costs 11 because int32 is sign-extended to a 10-byte varint.
            size += CodedOutputStream.computeInt32Size(1, fileType_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeInt32Size(2, versionCode_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            // For example, size_ = 300 costs 1 tag byte plus a 2-byte varint, 3 bytes in all.
            size += CodedOutputStream.computeInt64Size(3, size_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeStringSize(4, splitId_);
        }
        // Unknown fields are counted so the total matches what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Written in field-number order 1 to 4, matching the terms of getSerializedSize one for
        // one.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeInt32(1, fileType_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeInt32(2, versionCode_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeInt64(3, size_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeString(4, splitId_);
        }
        // Unknown fields are written last.
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<el, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made and frozen at class load; the parser and builder depend on it.
        DEFAULT_INSTANCE = new el();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
