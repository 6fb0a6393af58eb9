/*
 * Holds one protobuf-lite record made of optional scalar and string fields plus three repeated
 * lists, and converts it to and from the protobuf wire format. Parsing starts at parseFrom or at
 * the parser from GET_PARSER, and both are built on the shared, frozen DEFAULT_INSTANCE. The
 * library then drives dynamicMethod, whose MERGE_FROM_STREAM branch reads tagged fields into the
 * members and marks each optional field it sets in presenceBits. getSerializedSize and writeTo
 * test the same bits and walk the same lists in field-number order, so the size they report and
 * the bytes written stay in step.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

public final class RecordMessage extends
        GeneratedMessageLite<RecordMessage,
                RecordMessage.RecordMessageBuilder> implements
        RecordMessageOrBuilder {
    /**
     * Shared empty message built once in the static block; parseFrom, parser() and each new
     * builder start from it, and it is frozen before any of them can reach it.
     */
    private static final RecordMessage DEFAULT_INSTANCE;
    /**
     * Built lazily in GET_PARSER; volatile so the double-checked lock there hands other threads a
     * fully built parser.
     */
    private static volatile Parser<RecordMessage> PARSER;
    /**
     * One bit per optional field: 0x01 active, 0x02 count, 0x04 name, 0x08 verified, 0x10
     * timestamp, 0x20 updated_at, 0x40 deleted, 0x80 label. Repeated fields have no bit. The
     * parse, visit, size and write paths each test the same mask for a field, so the masks must
     * agree across all of them.
     */
    private int presenceBits;
    /**
     * Field 1, wire tag 8; its value only counts when bit 0x01 is set.
     */
    private boolean active_;
    /**
     * Field 2, repeated ItemMessage; starts as the library's shared empty list, which cannot be
     * modified, so the parser copies it before the first add.
     */
    private Internal.ProtobufList<ItemMessage> items_ =
            emptyProtobufList();
    /**
     * Field 3, an int64 read as a varint; a negative value takes ten bytes on the wire plus its
     * one-byte tag.
     */
    private long count_;
    /**
     * <code>string name = 4;</code>
     */
    private String name_ = "";
    /**
     * <code>repeated BytesPayload entries = 5;</code>
     */
    private Internal.ProtobufList<BytesPayload> entries_ =
            emptyProtobufList();
    /**
     * <code>bool verified = 6;</code>
     */
    private boolean verified_;
    /**
     * <code>fixed64 timestamp = 7;</code>
     */
    private long timestamp_;
    /**
     * <code>fixed64 updated_at = 8;</code>
     */
    private long updatedAt_;
    /**
     * <code>bool deleted = 9;</code>
     */
    private boolean deleted_;
    /**
     * <code>repeated string tags = 10;</code>
     */
    private Internal.ProtobufList<String> tags_ =
            GeneratedMessageLite.emptyProtobufList();
    /**
     * <code>string label = 12;</code>
     */
    private String label_ = "";

    static {
        // Must run before any parse or builder call, because every one of them reads
        // DEFAULT_INSTANCE.
        DEFAULT_INSTANCE = new RecordMessage();
        // Freezes the three repeated lists through the MAKE_IMMUTABLE branch, so the shared
        // instance cannot be changed through them.
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Private: inside this class instances come only from the static block and from
     * NEW_MUTABLE_INSTANCE.
     */
    private RecordMessage() {
    }

    public static RecordMessage parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        // Parses one complete byte array against the default instance; malformed input is reported
        // as InvalidProtocolBufferException.
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RecordMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<RecordMessage> parser() {
        // Goes through GET_PARSER, so all callers share the single lazily built parser.
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * <code>bool active = 1;</code>
     */
    public boolean hasActive() {
        // Presence is kept apart from the value: active_ can be false because it was never set or
        // because false was read, and only this bit tells the two apart.
        return (presenceBits & 0x00000001) == 0x00000001;
    }

    /**
     * <code>int64 count = 3;</code>
     */
    public boolean hasCount() {
        // Bit 0x02; count_ stays 0 when field 3 never arrived.
        return (presenceBits & 0x00000002) == 0x00000002;
    }

    /**
     * <code>string name = 4;</code>
     */
    public boolean hasName() {
        // Bit 0x04, which is set only after the string has been read in full.
        return (presenceBits & 0x00000004) == 0x00000004;
    }

    /**
     * <code>string name = 4;</code>
     */
    public String getName() {
        // Returns the empty string when field 4 was never set; hasName tells that apart from an
        // empty value that was actually sent.
        return name_;
    }

    /**
     * <code>bool verified = 6;</code>
     */
    public boolean hasVerified() {
        return (presenceBits & 0x00000008) == 0x00000008;
    }

    /**
     * <code>fixed64 timestamp = 7;</code>
     */
    public boolean hasTimestamp() {
        // Bit 0x10; without it getTimestamp returns 0, which cannot be told apart from a real 0.
        return (presenceBits & 0x00000010) == 0x00000010;
    }

    /**
     * <code>fixed64 timestamp = 7;</code>
     */
    public long getTimestamp() {
        // Raw fixed64 bits returned as a signed long, so values above Long.MAX_VALUE come out
        // negative.
        return timestamp_;
    }

    /**
     * <code>fixed64 updated_at = 8;</code>
     */
    public boolean hasUpdatedAt() {
        return (presenceBits & 0x00000020) == 0x00000020;
    }

    /**
     * <code>bool deleted = 9;</code>
     */
    public boolean hasDeleted() {
        return (presenceBits & 0x00000040) == 0x00000040;
    }

    /**
     * <code>fixed64 updated_at = 8;</code>
     */
    public long getUpdatedAt() {
        return updatedAt_;
    }

    /**
     * <code>repeated string tags = 10;</code>
     */
    public List<String> getTagsList() {
        // Returns the internal list itself, not a copy; once the message is frozen the list is
        // too, and writes through it throw.
        return tags_;
    }

    /**
     * <code>string label = 12;</code>
     */
    public boolean hasLabel() {
        // Bit 0x80, the highest bit used; field 12 has a one-byte tag of 98.
        return (presenceBits & 0x00000080) == 0x00000080;
    }

    /**
     * <code>string label = 12;</code>
     */
    public String getLabel() {
        return label_;
    }

    /**
     * Single dispatch point the library calls for each generic operation; arg0 and arg1 carry that
     * operation's inputs, such as the visitor and the other message for VISIT, or the stream and
     * registry for MERGE_FROM_STREAM.
     */
    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new RecordMessage();
            }
            case IS_INITIALIZED: {
                // Checks no field and returns the shared instance for every message.
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Strings are immutable Java objects and scalars are held by value, so only the
                // three lists need freezing.
                items_.makeImmutable();
                entries_.makeImmutable();
                tags_.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new RecordMessageBuilder();
            }
            case VISIT: {
                // Combines this message with other field by field; for each optional field the
                // visitor gets both presence flags and both values and returns the value to keep.
                Visitor visitor = (Visitor) arg0;
                RecordMessage other = (RecordMessage) arg1;
                active_ = visitor.visitBoolean(
                        hasActive(), active_,
                        other.hasActive(), other.active_);
                items_ = visitor.visitList(items_, other.items_);
                count_ = visitor.visitLong(
                        hasCount(), count_,
                        other.hasCount(), other.count_);
                name_ = visitor.visitString(
                        hasName(), name_,
                        other.hasName(), other.name_);
                entries_ = visitor.visitList(entries_, other.entries_);
                verified_ = visitor.visitBoolean(
                        hasVerified(), verified_,
                        other.hasVerified(), other.verified_);
                timestamp_ = visitor.visitLong(
                        hasTimestamp(), timestamp_,
                        other.hasTimestamp(), other.timestamp_);
                updatedAt_ = visitor.visitLong(
                        hasUpdatedAt(), updatedAt_,
                        other.hasUpdatedAt(), other.updatedAt_);
                deleted_ = visitor.visitBoolean(
                        hasDeleted(), deleted_,
                        other.hasDeleted(), other.deleted_);
                tags_ = visitor.visitList(tags_, other.tags_);
                label_ = visitor.visitString(
                        hasLabel(), label_,
                        other.hasLabel(), other.label_);
                // Bits are ORed only for the merge visitor, so after a merge a field counts as
                // present if it was set in either message; any other visitor leaves this message's
                // bits alone.
                if (visitor == MergeFromVisitor
                        .INSTANCE) {
                    presenceBits |= other.presenceBits;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                // Reads tag/value pairs until the input ends; a scalar seen twice keeps the last
                // value, while each repeated occurrence appends one element in wire order.
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Each tag is (field number << 3) | wire type; for example field 7 as
                        // fixed64 gives 7*8+1 = 57, and field 10 as a length-delimited string
                        // gives 10*8+2 = 82.
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 means the end of the input.
                            case 0: {
                                done = true;
                                break;
                            }
                            case 8: {
                                presenceBits |= 0x00000001;
                                active_ = input.readBool();
                                break;
                            }
                            case 18: {
                                // Copy on first write: the starting list is the shared empty one,
                                // so it is replaced once by a private mutable copy, and later
                                // elements reuse that copy.
                                if (!items_.isModifiable()) {
                                    items_ =
                                            GeneratedMessageLite.mutableCopy(
                                                    items_);
                                }
                                // Each length-delimited occurrence is parsed as one ItemMessage
                                // with the same registry and appended.
                                items_.add(input.readMessage(
                                        ItemMessage.parser(),
                                        extensionRegistry));
                                break;
                            }
                            case 24: {
                                presenceBits |= 0x00000002;
                                count_ = input.readInt64();
                                break;
                            }
                            case 34: {
                                // Because the string is read before the bit is set, a failed read
                                // never marks name as present.
                                String s = input.readString();
                                presenceBits |= 0x00000004;
                                name_ = s;
                                break;
                            }
                            case 42: {
                                if (!entries_.isModifiable()) {
                                    entries_ =
                                            GeneratedMessageLite.mutableCopy(
                                                    entries_);
                                }
                                entries_.add(input.readMessage(
                                        BytesPayload.parserForType(),
                                        extensionRegistry));
                                break;
                            }
                            case 48: {
                                presenceBits |= 0x00000008;
                                verified_ = input.readBool();
                                break;
                            }
                            case 57: {
                                presenceBits |= 0x00000010;
                                // Wire type 1: always eight bytes, unlike the varint count field.
                                timestamp_ = input.readFixed64();
                                break;
                            }
                            case 65: {
                                presenceBits |= 0x00000020;
                                updatedAt_ = input.readFixed64();
                                break;
                            }
                            case 72: {
                                presenceBits |= 0x00000040;
                                deleted_ = input.readBool();
                                break;
                            }
                            case 82: {
                                // tags_ has no presence bit; each occurrence just appends one
                                // string.
                                String s = input.readString();
                                if (!tags_.isModifiable()) {
                                    tags_ =
                                            GeneratedMessageLite.mutableCopy(
                                                    tags_);
                                }
                                tags_.add(s);
                                break;
                            }
                            case 98: {
                                String s = input.readString();
                                presenceBits |= 0x00000080;
                                label_ = s;
                                break;
                            }
                            // Unrecognised fields are kept by parseUnknownField and written back
                            // by writeTo, so they survive a round trip; a false result, which
                            // comes from an end-group tag, stops this loop.
                            default: {
                                if (!parseUnknownField(
                                        tag,
                                        input)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Attaches the partly filled message to the error and wraps it in an
                        // unchecked exception, because dynamicMethod cannot throw checked ones.
                        throw new RuntimeException(
                                e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are first turned into the protocol exception type, so
                        // callers see one kind of error.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage())
                                        .setUnfinishedMessage(
                                                this));
                    }
                }
                // parsing done: fall through and return the default instance
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the check without the lock skips locking once the parser
                // exists, and the check inside stops two threads from each building one.
                if (PARSER == null) {
                    synchronized (
                            RecordMessage.class) {
                        if (PARSER == null) {
                            PARSER =
                                    new DefaultInstanceBasedParser<>(
                                            DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Reached for any operation the switch does not handle.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed; once stored, the value is returned as is, so it reflects the
        // fields at the first call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        // Sums the tag plus payload bytes of each present field, each list element and any kept
        // unknown fields.
        size = 0;
        if ((presenceBits & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeBoolSize(1, active_);
        }
        for (int i = 0; i < items_.size(); i++) {
            // Each element costs its one-byte tag, a length varint and the element's own size.
            size += CodedOutputStream.computeMessageSize(2, items_.get(i));
        }
        if ((presenceBits & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeInt64Size(3, count_);
        }
        if ((presenceBits & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeStringSize(4, getName());
        }
        for (int i = 0; i < entries_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(5, entries_.get(i));
        }
        if ((presenceBits & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeBoolSize(6, verified_);
        }
        if ((presenceBits & 0x00000010) == 0x00000010) {
            // For example, a set timestamp adds 1 tag byte plus 8 data bytes, 9 in all.
            size += CodedOutputStream.computeFixed64Size(7, timestamp_);
        }
        if ((presenceBits & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeFixed64Size(8, updatedAt_);
        }
        if ((presenceBits & 0x00000040) == 0x00000040) {
            size += CodedOutputStream.computeBoolSize(9, deleted_);
        }
        // Tag strings are first summed without their keys; for example ["a", "bc"] gives
        // (1+1)+(1+2) = 5 data bytes.
        int dataSize = 0;
        for (int i = 0; i < tags_.size(); i++) {
            dataSize += CodedOutputStream.computeStringSizeNoTag(tags_.get(i));
        }
        size += dataSize;
        // Adds one key byte per string, which holds because tag 82 for field 10 is below 128 and
        // fits in one varint byte; the example list then totals 5 + 2 = 7.
        size += 1 * getTagsList().size();
        if ((presenceBits & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeStringSize(12, getLabel());
        }
        // Counts the fields kept by parseUnknownField, so the size matches what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes in field-number order under exactly the conditions getSerializedSize uses, so the
        // bytes written match the reported size; unknown fields go last.
        if ((presenceBits & 0x00000001) == 0x00000001) {
            output.writeBool(1, active_);
        }
        for (int i = 0; i < items_.size(); i++) {
            output.writeMessage(2, items_.get(i));
        }
        if ((presenceBits & 0x00000002) == 0x00000002) {
            output.writeInt64(3, count_);
        }
        if ((presenceBits & 0x00000004) == 0x00000004) {
            output.writeString(4, getName());
        }
        for (int i = 0; i < entries_.size(); i++) {
            output.writeMessage(5, entries_.get(i));
        }
        if ((presenceBits & 0x00000008) == 0x00000008) {
            output.writeBool(6, verified_);
        }
        if ((presenceBits & 0x00000010) == 0x00000010) {
            output.writeFixed64(7, timestamp_);
        }
        if ((presenceBits & 0x00000020) == 0x00000020) {
            output.writeFixed64(8, updatedAt_);
        }
        if ((presenceBits & 0x00000040) == 0x00000040) {
            output.writeBool(9, deleted_);
        }
        for (int i = 0; i < tags_.size(); i++) {
            output.writeString(10, tags_.get(i));
        }
        if ((presenceBits & 0x00000080) == 0x00000080) {
            output.writeString(12, getLabel());
        }
        unknownFields.writeTo(output);
    }

    /**
     * Builder seeded with the default instance; its private constructor is reached through
     * NEW_BUILDER.
     */
    public static final class RecordMessageBuilder extends
            GeneratedMessageLite.Builder<
                    RecordMessage, RecordMessageBuilder> implements
            RecordMessageOrBuilder {
        private RecordMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
