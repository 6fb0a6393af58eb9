/*
 * Holds an account record in protocol-buffer lite form: two optional strings and an optional
 * nested AccountList, each with a presence bit in bitField0_. Parsing runs through the
 * MERGE_FROM_STREAM case of dynamicMethod, which reads tags until end of input and sets each
 * field's bit as it stores the value. writeTo and getSerializedSize then emit or measure only the
 * fields whose bits are set, in field-number order, followed by any unknown fields kept from
 * parsing. A frozen DEFAULT_INSTANCE backs getDefaultInstance, the Builder and the lazily created
 * parser.
 */
package com.app.net.http;

import com.google.protobuf.GeneratedMessageLite;

public final class AccountInfo extends
        GeneratedMessageLite<AccountInfo, AccountInfo.Builder> implements
        AccountInfoOrBuilder {
    /**
     * Strings start empty rather than null, so an unset field reads as an empty string; whether it
     * was set is known only from bitField0_.
     */
    private AccountInfo() {
        accountId_ = "";
        accountType_ = "";
    }
    /**
     * Presence bits: 0x1 account_id, 0x2 account_type, 0x4 details. A field is written out only
     * when its bit is set, whatever its value holds, so an explicitly set empty string is still
     * serialized.
     */
    private int bitField0_;
    private String accountId_;
    /**
     * <code>optional string account_id = 1;</code>
     */
    public boolean hasAccountId() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /**
     * <code>optional string account_id = 1;</code>
     */
    public java.lang.String getAccountId() {
        return accountId_;
    }

    private String accountType_;
    /**
     * <code>optional string account_type = 2;</code>
     */
    public boolean hasAccountType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    /**
     * <code>optional string account_type = 2;</code>
     */
    public java.lang.String getAccountType() {
        return accountType_;
    }

    /**
     * Stays null until field 3 is parsed or merged in; getDetails hands out the shared empty
     * AccountList instead of null.
     */
    private com.app.net.http.AccountList details_;

    /**
     * <code>optional AccountList details = 3;</code>
     */
    public com.app.net.http.AccountList getDetails() {
        return details_ == null ? com.app.net.http.AccountList
                .getDefaultInstance() : details_;
    }

    /**
     * Writes set fields in ascending field number, then the unknown fields captured while parsing;
     * must stay in step with getSerializedSize, which measures the same fields under the same bit
     * checks.
     */
    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeString(1, getAccountId());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeString(2, getAccountType());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeMessage(3, getDetails());
        }
        unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // memoizedSerializedSize is -1 until first computed; later calls return the cached total,
        // so the size reflects the fields as they stood on the first call.
        int size = memoizedSerializedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // computeStringSize counts tag, length prefix and UTF-8 bytes: for account_id "abc"
            // that is 1 + 1 + 3 = 5 bytes.
            size += com.google.protobuf.CodedOutputStream.computeStringSize(1,
                    getAccountId());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(2,
                    getAccountType());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(3,
                    getDetails());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Only ties the library base builder to DEFAULT_INSTANCE as its starting message; it adds no
     * setters of its own.
     */
    public static final class Builder
            extends
            com.google.protobuf.GeneratedMessageLite.Builder<AccountInfo, Builder>
            implements
            com.app.net.http.AccountInfoOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

    }

    /**
     * Single dispatch point the library base class calls for construction, merging, parsing,
     * freezing and parser lookup; any operation not listed falls out of the switch and throws
     * UnsupportedOperationException.
     */
    @java.lang.Override
    @SuppressWarnings({ "unchecked", "fallthrough" })
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
        case NEW_MUTABLE_INSTANCE: {
            return new com.app.net.http.AccountInfo();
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
        // Field-by-field pass driven by the visitor, with this message as the target and arg1 as
        // the other message.
        case VISIT: {
            GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
            com.app.net.http.AccountInfo other = (com.app.net.http.AccountInfo) arg1;
            accountId_ = visitor.visitString(hasAccountId(), accountId_,
                    other.hasAccountId(), other.accountId_);
            accountType_ = visitor.visitString(hasAccountType(), accountType_,
                    other.hasAccountType(), other.accountType_);
            details_ = visitor.visitMessage(details_, other.details_);
            // Only a merge ORs in the other message's presence bits, so a field set there counts
            // as set here afterwards; other visitors leave the bits unchanged.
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
                    // A tag packs field number and wire type as (number << 3) | type; 0 marks end
                    // of input.
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Unrecognised tags are kept as unknown fields and written back out by
                    // writeTo; when parseUnknownField returns false, parsing stops.
                    default: {
                        if (!parseUnknownField(tag, input)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with length-delimited wire type 2, since (1 << 3) | 2 =
                    // 10; likewise 18 is field 2.
                    case 10: {
                        String s = input.readString();
                        bitField0_ |= 0x00000001;
                        accountId_ = s;
                        break;
                    }
                    case 18: {
                        String s = input.readString();
                        bitField0_ |= 0x00000002;
                        accountType_ = s;
                        break;
                    }
                    // Tag 26 is field 3, a nested message. If details was already present, the
                    // earlier value becomes a builder and the newly read message is merged into
                    // it, so repeated occurrences combine rather than the last simply replacing
                    // the first.
                    case 26: {
                        com.app.net.http.AccountList.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000004) == 0x00000004)) {
                            subBuilder = details_.toBuilder();
                        }
                        details_ = input.readMessage(
                                com.app.net.http.AccountList.parser(),
                                extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(details_);
                            details_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000004;
                        break;
                    }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Failures surface as unchecked exceptions carrying the partly filled message;
                    // plain I/O errors are first wrapped as InvalidProtocolBufferException.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (java.io.IOException e) {
                    throw new RuntimeException(
                            (new com.google.protobuf.InvalidProtocolBufferException(
                                    e.getMessage())).setUnfinishedMessage(this));
                }
            }
        }
        // MERGE_FROM_STREAM has no return of its own and falls through to here once the loop ends,
        // so a finished parse also returns DEFAULT_INSTANCE.
        case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
            // Double-checked locking on the class, with PARSER volatile, builds the parser once
            // even when several threads ask at the same time.
            if (PARSER == null) {
                synchronized (com.app.net.http.AccountInfo.class) {
                    if (PARSER == null) {
                        PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<com.app.net.http.AccountInfo>(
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
     * Shared empty message, frozen in the static block before any use; it seeds every Builder and
     * the parser and stands in for an absent nested value.
     */
    private static final com.app.net.http.AccountInfo DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new com.app.net.http.AccountInfo();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile com.google.protobuf.Parser<AccountInfo> PARSER;

    /**
     * Goes through getParserForType, which dispatches back into the GET_PARSER case above.
     */
    public static com.google.protobuf.Parser<com.app.net.http.AccountInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static com.app.net.http.AccountInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
