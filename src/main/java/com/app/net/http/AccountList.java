/*
 * Holds a list of strings plus optional title and summary strings in protocol-buffer lite form.
 * The repeated items field has no presence bit; bitField0_ tracks only title (0x1) and summary
 * (0x2). Parsing in dynamicMethod appends each field-1 occurrence to items_, copying the list
 * first when it is frozen. writeTo and getSerializedSize emit one tag per item, then the set
 * optional fields and unknown fields. A frozen DEFAULT_INSTANCE seeds the Builder and the lazily
 * built parser, and freezing a message also freezes its item list.
 */
package com.app.net.http;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

import java.util.List;

public final class AccountList
        extends
        com.google.protobuf.GeneratedMessageLite<AccountList, AccountList.Builder>
        implements
        AccountListOrBuilder {
    /**
     * items_ starts as the library's shared empty list, which is not modifiable; parsing swaps in
     * a mutable copy before the first add.
     */
    private AccountList() {
        items_ = emptyProtobufList();
        title_ = "";
        summary_ = "";
    }

    private int bitField0_;
    private Internal.ProtobufList<String> items_;
    /**
     * <code>repeated string items = 1;</code>
     */
    public List<String> getItemsList() {
        // Returns the backing list itself, not a copy; once the message is frozen, that list is
        // frozen too.
        return items_;
    }

    private String title_;
    /**
     * <code>optional string title = 2;</code>
     */
    public boolean hasTitle() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /**
     * <code>optional string title = 2;</code>
     */
    public java.lang.String getTitle() {
        return title_;
    }

    private String summary_;
    /**
     * <code>optional string summary = 3;</code>
     */
    public boolean hasSummary() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    /**
     * <code>optional string summary = 3;</code>
     */
    public java.lang.String getSummary() {
        return summary_;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        // Each item is written as its own field-1 entry in list order; an empty list writes
        // nothing.
        for (int i = 0; i < items_.size(); ++i) {
            output.writeString(1, items_.get(i));
        }
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeString(2, getTitle());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeString(3, getSummary());
        }
        unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
        // -1 means not yet computed; after the first call the cached total is returned unchanged.
        int size = memoizedSerializedSize;
        if (size != -1)
            return size;

        size = 0;
        {
            // Items are measured without tags, then one byte per item is added, since tag 10 fits
            // in one byte: items ["ab", "c"] give (1+2) + (1+1) = 5 data bytes plus 2 tag bytes =
            // 7.
            int dataSize = 0;
            for (int i = 0; i < items_.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream
                        .computeStringSizeNoTag(items_.get(i));
            }
            size += dataSize;
            size += 1 * getItemsList().size();
        }
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(2,
                    getTitle());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(3,
                    getSummary());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    public static final class Builder
            extends
            com.google.protobuf.GeneratedMessageLite.Builder<AccountList, Builder>
            implements
            AccountListOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

    }

    @java.lang.Override
    @SuppressWarnings({ "unchecked", "fallthrough" })
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
        case NEW_MUTABLE_INSTANCE: {
            return new com.app.net.http.AccountList();
        }
        case IS_INITIALIZED: {
            return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
            // Freezes the item list along with the message, so later adds on a frozen message
            // fail.
            items_.makeImmutable();
            return null;
        }
        case NEW_BUILDER: {
            return new Builder();
        }
        case VISIT: {
            GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
            com.app.net.http.AccountList other = (com.app.net.http.AccountList) arg1;
            // The visitor combines the two item lists; unlike title and summary, no presence bits
            // are involved.
            items_ = visitor.visitList(items_, other.items_);
            title_ = visitor.visitString(hasTitle(), title_, other.hasTitle(),
                    other.title_);
            summary_ = visitor.visitString(hasSummary(), summary_,
                    other.hasSummary(), other.summary_);
            // Only a merge ORs in the other message's bits, so title or summary set there counts
            // as set here.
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
                    int tag = input.readTag();
                    // A tag is (field number << 3) | wire type; 0 ends the loop.
                    switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        if (!parseUnknownField(tag, input)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1: (1 << 3) | 2. The string is read first, then appended; a
                    // frozen list is replaced by a mutable copy so the append can succeed.
                    case 10: {
                        String s = input.readString();
                        if (!items_.isModifiable()) {
                            items_ = com.google.protobuf.GeneratedMessageLite
                                    .mutableCopy(items_);
                        }
                        items_.add(s);
                        break;
                    }
                    // Tags 18 and 26 are fields 2 and 3, each setting its presence bit before
                    // storing the value.
                    case 18: {
                        String s = input.readString();
                        bitField0_ |= 0x00000001;
                        title_ = s;
                        break;
                    }
                    case 26: {
                        String s = input.readString();
                        bitField0_ |= 0x00000002;
                        summary_ = s;
                        break;
                    }
                    }
                } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                    // Errors become unchecked exceptions carrying the partly filled message, with
                    // I/O errors first wrapped as InvalidProtocolBufferException.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (java.io.IOException e) {
                    throw new RuntimeException(
                            (new com.google.protobuf.InvalidProtocolBufferException(
                                    e.getMessage())).setUnfinishedMessage(this));
                }
            }
        }
        // The stream case has no return and falls through to here after parsing ends.
        case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
            // Double-checked locking with a volatile field creates the parser only once.
            if (PARSER == null) {
                synchronized (com.app.net.http.AccountList.class) {
                    if (PARSER == null) {
                        PARSER = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<com.app.net.http.AccountList>(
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
     * Frozen empty list message that seeds every Builder, the parser and empty nested values.
     */
    private static final com.app.net.http.AccountList DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new com.app.net.http.AccountList();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile com.google.protobuf.Parser<AccountList> PARSER;

    public static com.google.protobuf.Parser<com.app.net.http.AccountList> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static com.app.net.http.AccountList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
