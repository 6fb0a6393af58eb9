/*
 * Holds an authentication record in protocol-buffer lite form: int32 count and limit, int64
 * timestamp and expiry, and string name, email and token. Each field has a presence bit in
 * bitField0_, assigned in declaration order, count 0x1 through token 0x40, rather than by field
 * number. The MERGE_FROM_STREAM case of dynamicMethod reads tags until end of input, storing each
 * value and setting its bit. writeTo and getSerializedSize then emit or measure only set fields,
 * in ascending field number, plus unknown fields. Field number 5 has no case, so a tag for it is
 * kept as an unknown field.
 */
package com.app.net.http;

import com.google.protobuf.GeneratedMessageLite;

public final class AuthRecord extends
        GeneratedMessageLite<AuthRecord, AuthRecord.Builder> implements
        AuthRecordOrBuilder {
    /**
     * Strings start empty and numbers at zero, so an unset field reads as a default value; only
     * bitField0_ tells whether it was set.
     */
    private AuthRecord() {
        name_ = "";
        email_ = "";
        token_ = "";
    }

    /**
     * Bits by declaration order: 0x1 count, 0x2 limit, 0x4 timestamp, 0x8 name, 0x10 expiry, 0x20
     * email, 0x40 token.
     */
    private int bitField0_;
    private int count_;
    /**
     * <code>optional int32 count = 1;</code>
     */
    public boolean hasCount() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /**
     * <code>optional int32 count = 1;</code>
     */
    public int getCount() {
        return count_;
    }

    private int limit_;
    /**
     * <code>optional int32 limit = 2;</code>
     */
    public boolean hasLimit() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    private long timestamp_;
    /**
     * <code>optional int64 timestamp = 3;</code>
     */
    public boolean hasTimestamp() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    private String name_;
    /**
     * <code>optional string name = 4;</code>
     */
    public boolean hasName() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    /**
     * <code>optional string name = 4;</code>
     */
    public java.lang.String getName() {
        return name_;
    }

    /**
     * Field number 6 but the fifth presence bit (0x10), because bits follow declaration order and
     * field 5 is absent.
     */
    private long expiry_;
    /**
     * <code>optional int64 expiry = 6;</code>
     */
    public boolean hasExpiry() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }

    private String email_;
    /**
     * <code>optional string email = 7;</code>
     */
    public boolean hasEmail() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }

    /**
     * <code>optional string email = 7;</code>
     */
    public java.lang.String getEmail() {
        return email_;
    }

    private String token_;
    /**
     * <code>optional string token = 8;</code>
     */
    public boolean hasToken() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
    }

    /**
     * <code>optional string token = 8;</code>
     */
    public java.lang.String getToken() {
        return token_;
    }

    /**
     * Field order and bit checks here must match getSerializedSize exactly, or the precomputed
     * size and the written bytes disagree.
     */
    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // A set field is written even when its value is zero or empty, because the bit, not the
        // value, decides.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeInt32(1, count_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeInt32(2, limit_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeInt64(3, timestamp_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeString(4, getName());
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            output.writeInt64(6, expiry_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            output.writeString(7, getEmail());
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            output.writeString(8, getToken());
        }
        unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // -1 means not yet computed; after the first call the cached total is reused, so it
        // reflects the fields as they were then.
        int size = memoizedSerializedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // computeInt32Size counts the tag plus the varint: count 300 needs 1 + 2 = 3 bytes,
            // while a negative int32 is sign-extended to 10 varint bytes, 11 in total.
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(1,
                    count_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(2,
                    limit_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            // int64 values use the same varint sizing, 1 to 10 bytes for the value, so the size
            // grows with magnitude and is largest for negatives.
            size += com.google.protobuf.CodedOutputStream.computeInt64Size(3,
                    timestamp_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            // String size is tag, length prefix and UTF-8 bytes; a 4-character ASCII name takes 1
            // + 1 + 4 = 6 bytes.
            size += com.google.protobuf.CodedOutputStream.computeStringSize(4,
                    getName());
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            size += com.google.protobuf.CodedOutputStream.computeInt64Size(6,
                    expiry_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(7,
                    getEmail());
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(8,
                    getToken());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<AuthRecord, Builder>
            implements
            com.app.net.http.AuthRecordOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

    }

    /**
     * Single dispatch point the library base class calls for construction, merging, parsing,
     * freezing and parser lookup; anything else throws UnsupportedOperationException.
     */
    @java.lang.Override
    @SuppressWarnings({ "unchecked", "fallthrough" })
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
        case NEW_MUTABLE_INSTANCE: {
            return new com.app.net.http.AuthRecord();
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
            GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
            com.app.net.http.AuthRecord other = (com.app.net.http.AuthRecord) arg1;
            // With the merge visitor, each value is taken from the other record where the other
            // has it set and kept otherwise; bits are combined below.
            count_ = visitor.visitInt(hasCount(), count_, other.hasCount(),
                    other.count_);
            limit_ = visitor.visitInt(hasLimit(), limit_, other.hasLimit(),
                    other.limit_);
            timestamp_ = visitor.visitLong(hasTimestamp(), timestamp_,
                    other.hasTimestamp(), other.timestamp_);
            name_ = visitor.visitString(hasName(), name_, other.hasName(),
                    other.name_);
            expiry_ = visitor.visitLong(hasExpiry(), expiry_, other.hasExpiry(),
                    other.expiry_);
            email_ = visitor.visitString(hasEmail(), email_, other.hasEmail(),
                    other.email_);
            token_ = visitor.visitString(hasToken(), token_, other.hasToken(),
                    other.token_);
            // Only a merge ORs in the other record's bits, so fields set there count as set here
            // afterwards.
            if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                bitField0_ |= other.bitField0_;
            }
            return this;
        }
        case MERGE_FROM_STREAM: {
            com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
            com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
            boolean done = false;
            while (!done) {
                try {
                    // A tag is (field number << 3) | wire type; 0 ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Unrecognised tags, including any for field 5, are kept as unknown fields; a
                    // false return from parseUnknownField stops parsing.
                    default: {
                        if (!parseUnknownField(tag, input)) {
                            done = true;
                        }
                        break;
                    }
                    // Varint fields use wire type 0: count is (1 << 3) | 0 = 8, limit 16,
                    // timestamp 24, and expiry (6 << 3) = 48.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        count_ = input.readInt32();
                        break;
                    }
                    case 16: {
                        bitField0_ |= 0x00000002;
                        limit_ = input.readInt32();
                        break;
                    }
                    case 24: {
                        bitField0_ |= 0x00000004;
                        timestamp_ = input.readInt64();
                        break;
                    }
                    // String fields use wire type 2: name is (4 << 3) | 2 = 34, email 58, token
                    // 66.
                    case 34: {
                        String s = input.readString();
                        bitField0_ |= 0x00000008;
                        name_ = s;
                        break;
                    }
                    case 48: {
                        bitField0_ |= 0x00000010;
                        expiry_ = input.readInt64();
                        break;
                    }
                    case 58: {
                        String s = input.readString();
                        bitField0_ |= 0x00000020;
                        email_ = s;
                        break;
                    }
                    case 66: {
                        String s = input.readString();
                        bitField0_ |= 0x00000040;
                        token_ = s;
                        break;
                    }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Errors become unchecked exceptions carrying the partly filled record, with
                    // I/O errors first wrapped as InvalidProtocolBufferException.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (java.io.IOException e) {
                    throw new RuntimeException(
                            (new com.google.protobuf.InvalidProtocolBufferException(
                                    e.getMessage())).setUnfinishedMessage(this));
                }
            }
        }
        // The stream case has no return and falls through to here after parsing ends, so a
        // finished parse returns DEFAULT_INSTANCE.
        case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
            // Double-checked locking on the class, with PARSER volatile, creates the parser once
            // even under concurrent calls.
            if (PARSER == null) {
                synchronized (com.app.net.http.AuthRecord.class) {
                    if (PARSER == null) {
                        PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<com.app.net.http.AuthRecord>(
                                DEFAULT_INSTANCE);
                    }
                }
            }
            return PARSER;
        }
        }
        throw new UnsupportedOperationException();
    }


    /**
     * Frozen empty record, built in the static block, that seeds every Builder and the parser.
     */
    private static final com.app.net.http.AuthRecord DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new com.app.net.http.AuthRecord();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile com.google.protobuf.Parser<AuthRecord> PARSER;

    /**
     * Goes through getParserForType, which dispatches back into the GET_PARSER case above.
     */
    public static com.google.protobuf.Parser<com.app.net.http.AuthRecord> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
