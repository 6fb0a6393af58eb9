/*
 * Holds two optional string fields in protobuf lite message form, numbered 1 and 2, with
 * bitField0_ recording which were set and getters returning their values. The protobuf lite base
 * class calls dynamicMethod as its single entry point to create instances and builders, merge in
 * another message, parse from a CodedInputStream and supply the parser. getSerializedSize and
 * writeTo encode only the fields whose presence bit is set, as UTF-8, followed by any unknown
 * fields kept from parsing. One immutable DEFAULT_INSTANCE, built in the static block, backs the
 * builder, the parser and getDefaultInstance.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class StringPayload extends
        GeneratedMessageLite<StringPayload, StringPayload.Builder> implements
        StringPayloadOrBuilder {
    /**
     * Fields start as "", so the getters return an empty string rather than null for unset fields.
     */
    private StringPayload() {
        firstString_ = "";
        secondString_ = "";
    }

    /**
     * Bit 0x1 marks field 1 as present and bit 0x2 marks field 2; a field set to "" still counts
     * as present, which the getters alone cannot show.
     */
    private int bitField0_;
    private String firstString_;
    private String secondString_;

    /**
     * Every call returns the same immutable instance, with both fields unset and empty.
     */
    public static StringPayload getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<StringPayload> parserForType() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public boolean hasFirstString() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /**
     * Returns "" when the field is unset; use hasFirstString to tell that case apart from a value
     * explicitly set to empty.
     */
    public String getFirstString() {
        return firstString_;
    }

    public boolean hasSecondString() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    public String getSecondString() {
        return secondString_;
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new StringPayload();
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
                StringPayload other = (StringPayload) arg1;
                // Both presence flags go to the visitor so it can choose which value to keep;
                // field 2 follows the same pattern.
                firstString_ = visitor.visitString(
                        hasFirstString(), firstString_,
                        other.hasFirstString(), other.firstString_);
                secondString_ = visitor.visitString(
                        hasSecondString(), secondString_,
                        other.hasSecondString(), other.secondString_);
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
                        // Tags pack (field << 3) | wire type, and tag 0 signals the end of input
                        // and stops the loop.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Any other tag is handed to the base class to keep as an unknown
                                // field; a false result also ends the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            // Tag 10 is (1 << 3) | 2, field 1 as length-delimited data; readString
                            // decodes UTF-8 and runs before the bit is set, so a failed read
                            // leaves field 1 unmarked and unchanged.
                            case 10: {
                                String s = input.readString();
                                bitField0_ |= 0x00000001;
                                firstString_ = s;
                                break;
                            }
                            // Tag 18 is (2 << 3) | 2, field 2 as length-delimited data, handled
                            // the same way as field 1.
                            case 18: {
                                String s = input.readString();
                                bitField0_ |= 0x00000002;
                                secondString_ = s;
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
                    synchronized (StringPayload.class) {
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

    private static final StringPayload DEFAULT_INSTANCE;

    static {
        // makeImmutable runs after the static field is assigned; the builder and the parser both
        // start from this instance.
        StringPayload defaultInstance = new StringPayload();
        DEFAULT_INSTANCE = defaultInstance;
        defaultInstance.makeImmutable();
    }

    private static volatile Parser<StringPayload> PARSER;

    @Override
    public int getSerializedSize() {
        // A value of -1 means the size has not been computed yet; after the first call, the cached
        // size is returned.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // computeStringSize counts the tag, the length varint and the UTF-8 bytes, so "abc" in
            // field 1 costs 1 + 1 + 3 = 5 bytes, while "é" alone takes 2 content bytes.
            size += CodedOutputStream
                    .computeStringSize(1, getFirstString());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeStringSize(2, getSecondString());
        }
        // Unknown fields kept from parsing are included, so the total matches what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes fields in field-number order and only when their presence bit is set, matching
        // the size computed above.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeString(1, getFirstString());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeString(2, getSecondString());
        }
        unknownFields.writeTo(output);
    }

    /**
     * Created only through the NEW_BUILDER case, starting from the shared default instance.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    StringPayload, Builder>
            implements
            StringPayloadOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
