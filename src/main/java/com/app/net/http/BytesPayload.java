/*
 * Holds two optional byte-string fields in protobuf lite message form, numbered 1 and 2, with a
 * bit in bitField0_ recording which fields were set. The protobuf lite base class calls
 * dynamicMethod as its single entry point to create instances and builders, merge in another
 * message, read fields from a CodedInputStream and supply the parser. getSerializedSize and
 * writeTo encode only the fields whose presence bit is set, followed by any unknown fields kept
 * from parsing. One immutable DEFAULT_INSTANCE, built in the static block, backs both the builder
 * and the lazily created parser.
 */
package com.app.net.http;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class BytesPayload extends
        GeneratedMessageLite<BytesPayload, BytesPayload.Builder> implements
        BytesPayloadOrBuilder {
    /**
     * Fields start as the empty byte string, so an unset field holds an empty value instead of
     * null.
     */
    private BytesPayload() {
        firstBytes_ = ByteString.EMPTY;
        secondBytes_ = ByteString.EMPTY;
    }

    /**
     * Bit 0x1 marks field 1 as present and bit 0x2 marks field 2; a field set to an empty value
     * still counts as present.
     */
    private int bitField0_;
    private ByteString firstBytes_;
    private ByteString secondBytes_;

    /**
     * Returns the shared parser through the default instance, which ends in the GET_PARSER case
     * below.
     */
    public static Parser<BytesPayload> parserForType() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * True once field 1 has been read from a stream or merged in from another message that had it
     * set.
     */
    public boolean hasFirstBytes() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    public boolean hasSecondBytes() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new BytesPayload();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                BytesPayload other = (BytesPayload) arg1;
                // Each field goes to the visitor with both presence flags so it can choose which
                // value to keep; field 2 follows the same pattern.
                firstBytes_ = visitor.visitByteString(
                        hasFirstBytes(), firstBytes_,
                        other.hasFirstBytes(), other.firstBytes_);
                secondBytes_ = visitor.visitByteString(
                        hasSecondBytes(), secondBytes_,
                        other.hasSecondBytes(), other.secondBytes_);
                // Only a merge ORs in the other message's presence bits, so a field set in either
                // message is marked set afterwards; other visitors leave the bits unchanged.
                if (visitor == MergeFromVisitor
                        .INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // A tag packs the field number and wire type as (field << 3) | type, and
                        // tag 0 means the input has ended.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Other tags are handed to the base class to keep as unknown
                                // fields; a false result also ends the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            // Tag 10 is (1 << 3) | 2, field 1 as length-delimited data; the bit is
                            // set before the read, so it stays set even if the read throws.
                            case 10: {
                                bitField0_ |= 0x00000001;
                                firstBytes_ = input.readBytes();
                                break;
                            }
                            // Tag 18 is (2 << 3) | 2, field 2 as length-delimited data.
                            case 18: {
                                bitField0_ |= 0x00000002;
                                secondBytes_ = input.readBytes();
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors leave as unchecked exceptions that carry this partly filled
                        // message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O errors are first turned into InvalidProtocolBufferException,
                        // so the wrapped cause always has that one type.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {
                    }
                }
            }
            // MERGE_FROM_STREAM has no return of its own, so when its loop ends, control falls
            // through to this case and returns the default instance.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked creation: the volatile field lets later calls skip the lock, and
                // the second check inside the lock keeps two threads from each building a parser.
                if (PARSER == null) {
                    synchronized (BytesPayload.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        throw new UnsupportedOperationException();
    }

    private static final BytesPayload DEFAULT_INSTANCE;

    static {
        // The instance is assigned to DEFAULT_INSTANCE before it is made immutable; the builder
        // and the parser both start from it.
        BytesPayload defaultInstance = new BytesPayload();
        DEFAULT_INSTANCE = defaultInstance;
        defaultInstance.makeImmutable();
    }

    private static volatile Parser<BytesPayload> PARSER;

    @Override
    public int getSerializedSize() {
        // A value of -1 means the size has not been computed yet; after the first call, the cached
        // size is returned.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        // computeBytesSize counts the tag, the length varint and the bytes, so a 3-byte value in
        // field 1 costs 1 + 1 + 3 = 5 bytes.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeBytesSize(1, firstBytes_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeBytesSize(2, secondBytes_);
        }
        // Unknown fields kept from parsing are counted, so the total matches what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in field-number order and only when their presence bit is set,
        // matching getSerializedSize.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, firstBytes_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, secondBytes_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * Created only through the NEW_BUILDER case, starting from the shared default instance.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    BytesPayload, Builder>
            implements
            BytesPayloadOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
