/*
 * Describes one split of an application by name and download URL as a protobuf-lite message. The
 * protobuf runtime calls dynamicMethod to build, merge and parse it; parsing fills the two strings
 * and their presence bits from tags 10 and 42. getSerializedSize and writeTo emit only present
 * fields. b() and h() return the name and URL, or "" when absent.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message for one split of an application: name 1, download URL 5.
 */
public final class jn extends GeneratedMessageLite<jn, jn.Builder> implements MessageOrBuilder {
    /**
     * Shared empty instance, made immutable in the static block; builders and the parser start
     * from it.
     */
    private static final jn DEFAULT_INSTANCE;
    /**
     * Created once on first use; volatile with the lock in GET_PARSER makes the single instance
     * visible to every thread.
     */
    private static volatile Parser<jn> PARSER;
    /**
     * Presence bits: 0x1 name, 0x2 downloadUrl.
     */
    private int bitField0_;
    /**
     * Both strings start as "" so absent fields read as empty, never null.
     */
    private String name_ = "";
    private String downloadUrl_ = "";

    private jn() {
    }

    public static jn getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<jn> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public String b() {
        return name_;
    }

    public String h() {
        return downloadUrl_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new jn();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                jn other = (jn) arg1;
                // In a merge, a field set in other replaces this one's; a field unset in other
                // leaves this one's value as it is.
                name_ = visitor.visitString((bitField0_ & 0x00000001) == 0x00000001, name_, (other.bitField0_ & 0x00000001) == 0x00000001, other.name_);
                downloadUrl_ = visitor.visitString((bitField0_ & 0x00000002) == 0x00000002, downloadUrl_, (other.bitField0_ & 0x00000002) == 0x00000002, other.downloadUrl_);
                // Only a merge takes over other's presence bits.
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
                        // 10 is 1*8+2, field 1 length-delimited, and 42 is 5*8+2, field 5
                        // length-delimited.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // The value is read before the bit is set, so a failed read leaves
                                // the name marked absent.
                                String value = input.readString();
                                bitField0_ |= 0x00000001;
                                name_ = value;
                                break;
                            }
                            case 42: {
                                String value = input.readString();
                                bitField0_ |= 0x00000002;
                                downloadUrl_ = value;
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
                        // dynamicMethod declares no checked exceptions, so the failure is wrapped
                        // with the partly parsed message.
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
                    synchronized (jn.class) {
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
        // -1 means not yet computed; the message does not change once built, so the cache stays
        // valid.
        if (size != -1) {
            return size;
        }
        size = 0;
        // A string costs one tag byte, a varint length, and its UTF-8 bytes.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeStringSize(1, name_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(5, downloadUrl_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Written in field-number order, matching the sizes computed above, followed by any kept
        // unknown fields.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeString(1, name_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeString(5, downloadUrl_);
        }
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<jn, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Built before any parser or builder can run, since both read DEFAULT_INSTANCE.
        DEFAULT_INSTANCE = new jn();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
