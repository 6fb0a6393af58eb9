/*
 * Holds a protobuf-lite message and converts it to and from the wire format. The message has an
 * optional boolean, three optional int32s and an optional string, plus repeated strings, int64s,
 * doubles, nested Records, fixed64s and int32s. Parsing runs through dynamicMethod's
 * MERGE_FROM_STREAM branch, which reads tags until the input ends and sets a bit in bitField for
 * each optional scalar it sees. getSerializedSize and writeTo walk the same fields in field-number
 * order and emit an optional scalar only when its bit is set. A frozen DEFAULT_INSTANCE backs the
 * parser, the builder and the empty value.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public final class Record extends
        GeneratedMessageLite<Record, Record.RecordBuilder> implements
        RecordOrBuilder {
    /**
     * Repeated string field 4; it starts as the shared empty list, which is not modifiable, so the
     * parser copies it before the first append.
     */
    private com.google.protobuf.Internal.ProtobufList<String> labels
            = emptyProtobufList();
    /**
     * Repeated int64 field 5, accepted on the wire both with one tag per value (tag 40) and packed
     * (tag 42).
     */
    private com.google.protobuf.Internal.LongList timestamps = emptyLongList();
    /**
     * Repeated double field 6, 8 bytes per element, read either unpacked (tag 49) or packed (tag
     * 50).
     */
    private com.google.protobuf.Internal.DoubleList values = emptyDoubleList();
    /**
     * Nested messages of this same type (field 7), each parsed recursively with Record.parser().
     */
    private com.google.protobuf.Internal.ProtobufList<Record> children = emptyProtobufList();
    /**
     * Optional string field 9; presence comes from bit 0x10, not from the value, so writeTo emits
     * it whenever the bit is set.
     */
    private String title = "";
    /**
     * Repeated fixed64 field 10, always 8 bytes per element on the wire.
     */
    private com.google.protobuf.Internal.LongList hashes = emptyLongList();
    /**
     * Repeated int32 field 11, varint-encoded, one tag per value or packed.
     */
    private com.google.protobuf.Internal.IntList codes = emptyIntList();
    // Presence bits of the optional fields enabled, offset, limit, depth and title
    private int bitField;
    /**
     * Each scalar counts only when its bit in bitField is set, because getSerializedSize and
     * writeTo skip it otherwise; enabled is field 1, offset field 2, limit field 3 and depth field
     * 8.
     */
    private boolean enabled;
    private int offset;
    private int limit;
    private int depth;
    /**
     * Empty message frozen in the static block so its lists reject appends, which is why every
     * parse path checks isModifiable before adding.
     */
    private static final Record DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new Record();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Private, so only code inside this class, such as the static block and dynamicMethod, creates
     * instances.
     */
    private Record() {
    }

    public static Record getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns the lazily created parser from the GET_PARSER branch, the same object on every call
     * once it exists.
     */
    public static com.google.protobuf.Parser<Record> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Bit 0x1 is set by parsing tag 8 or by a merge from a message that had it set.
     */
    public boolean hasEnabled() {
        return ((bitField & 0x00000001) == 0x00000001);
    }

    public boolean hasOffset() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public boolean hasLimit() {
        return ((bitField & 0x00000004) == 0x00000004);
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public java.util.List<String>
    getLabelsList() {
        return labels;
    }


    /**
     * Single dispatch point the protobuf-lite runtime calls for each generic operation; each
     * MethodToInvoke case returns its own kind of result, and any case not handled reaches the
     * UnsupportedOperationException at the end.
     */
    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Record();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            // Freezes only the repeated lists; the scalars and the String title are not containers
            // and need no freezing.
            case MAKE_IMMUTABLE: {
                labels.makeImmutable();
                timestamps.makeImmutable();
                values.makeImmutable();
                children.makeImmutable();
                hashes.makeImmutable();
                codes.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new RecordBuilder();
            }
            // Copies or merges every field from other through the visitor; each scalar is passed
            // with both presence flags so the visitor can keep this side's value when other lacks
            // it.
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                Record other = (Record) arg1;
                enabled = visitor.visitBoolean(
                        hasEnabled(), enabled,
                        other.hasEnabled(), other.enabled);
                offset = visitor.visitInt(
                        hasOffset(), offset,
                        other.hasOffset(), other.offset);
                limit = visitor.visitInt(
                        hasLimit(), limit,
                        other.hasLimit(), other.limit);
                labels = visitor.visitList(labels, other.labels);
                timestamps = visitor.visitLongList(timestamps, other.timestamps);
                values = visitor.visitDoubleList(values, other.values);
                children = visitor.visitList(children, other.children);
                depth = visitor.visitInt(
                        hasDepth(), depth,
                        other.hasDepth(), other.depth);
                title = visitor.visitString(
                        hasTitle(), title,
                        other.hasTitle(), other.title);
                hashes = visitor.visitLongList(hashes, other.hashes);
                codes = visitor.visitIntList(
                        codes,
                        other.codes);
                // Presence bits are unioned only for a merge; any other visitor leaves bitField
                // unchanged.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField |= other.bitField;
                }
                return this;
            }
            // Reads tag after tag until readTag returns 0 at end of input or parseUnknownField
            // reports the end; each tag is the field number shifted left 3 bits, OR'd with the
            // wire type.
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Unrecognised tags are kept in unknownFields, which writeTo
                                // writes back out; a false return ends the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            // Tag 8 is field 1 with wire type 0 (varint): 1 << 3 | 0 = 8.
                            case 8: {
                                bitField |= 0x00000001;
                                enabled = input.readBool();
                                break;
                            }
                            case 16: {
                                bitField |= 0x00000002;
                                offset = input.readInt32();
                                break;
                            }
                            case 24: {
                                bitField |= 0x00000004;
                                limit = input.readInt32();
                                break;
                            }
                            // Tag 34 = 4 << 3 | 2, a length-delimited string; each occurrence
                            // appends one label.
                            case 34: {
                                String s = input.readString();
                                // The list may be the shared empty list or one frozen by
                                // makeImmutable, so it is copied before the first append.
                                if (!labels.isModifiable()) {
                                    labels = GeneratedMessageLite.mutableCopy(labels);
                                }
                                labels.add(s);
                                break;
                            }
                            case 40: {
                                if (!timestamps.isModifiable()) {
                                    timestamps = GeneratedMessageLite.mutableCopy(timestamps);
                                }
                                timestamps.addLong(input.readInt64());
                                break;
                            }
                            case 42: {
                                // Packed encoding
                                int length = input.readRawVarint32();
                                // Inside this block, limit is the stream's previous limit returned
                                // by pushLimit, not the limit field; popLimit restores it after
                                // the packed bytes are consumed.
                                int limit = input.pushLimit(length);
                                // Copying only when bytes remain means a zero-length packed run
                                // allocates nothing.
                                if (!timestamps.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    timestamps = GeneratedMessageLite.mutableCopy(timestamps);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    timestamps.addLong(input.readInt64());
                                }
                                input.popLimit(limit);
                                break;
                            }
                            // Tag 49 = 6 << 3 | 1, a single 8-byte double.
                            case 49: {
                                if (!values.isModifiable()) {
                                    values = GeneratedMessageLite.mutableCopy(values);
                                }
                                values.addDouble(input.readDouble());
                                break;
                            }
                            case 50: {
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                // Each double takes 8 bytes, so the run length gives the count up
                                // front: a 24-byte run holds 3 values, and the copy is sized
                                // values.size() + 3.
                                int i = length / 8;
                                if (!values.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    values = values.mutableCopyWithCapacity(
                                            values.size() + i);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    values.addDouble(input.readDouble());
                                }
                                input.popLimit(limit);
                                break;
                            }
                            case 58: {
                                if (!children.isModifiable()) {
                                    children = GeneratedMessageLite.mutableCopy(children);
                                }
                                // Each child is read as a length-delimited Record through the same
                                // parser, so nesting recurses through this method.
                                children.add(
                                        input.readMessage(Record.parser(), extensionRegistry));
                                break;
                            }
                            case 64: {
                                bitField |= 0x00000008;
                                depth = input.readInt32();
                                break;
                            }
                            case 74: {
                                String s = input.readString();
                                // The bit is set only after readString succeeds, so a failed read
                                // leaves hasTitle false.
                                bitField |= 0x00000010;
                                title = s;
                                break;
                            }
                            // Tag 81 = 10 << 3 | 1, one fixed 8-byte value per tag.
                            case 81: {
                                if (!hashes.isModifiable()) {
                                    hashes = GeneratedMessageLite.mutableCopy(hashes);
                                }
                                hashes.addLong(input.readFixed64());
                                break;
                            }
                            case 82: {
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                if (!hashes.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    // Fixed64 elements are 8 bytes each, so length / 8 is the
                                    // element count of the run: 32 bytes hold 4 hashes.
                                    hashes = hashes.mutableCopyWithCapacity(
                                            hashes.size() + length / 8);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    hashes.addLong(input.readFixed64());
                                }
                                input.popLimit(limit);
                                break;
                            }
                            case 88: {
                                if (!codes.isModifiable()) {
                                    codes = GeneratedMessageLite.mutableCopy(codes);
                                }
                                codes.addInt(input.readInt32());
                                break;
                            }
                            // Int32 varints vary in length, so, unlike the double and fixed64
                            // runs, no capacity is computed ahead.
                            case 90: {
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                if (!codes.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    codes = GeneratedMessageLite.mutableCopy(codes);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    codes.addInt(input.readInt32());
                                }
                                input.popLimit(limit);
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // A parse error is rethrown unchecked, carrying this partly filled message as
                    // the unfinished message.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    // Other I/O errors are first turned into InvalidProtocolBufferException, so
                    // both failure paths carry the same exception type inside the
                    // RuntimeException.
                    throw new RuntimeException(
                            new InvalidProtocolBufferException(e.getMessage())
                                    .setUnfinishedMessage(this));
                }
                // fall through
            }
            // Reached directly or by falling through after a completed MERGE_FROM_STREAM, which
            // therefore also returns DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<Record> parser = PARSER;
                // Double-checked locking: the volatile PARSER is read once without the lock and
                // again inside it, so racing threads create at most one parser.
                if (parser == null) {
                    synchronized (Record.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser = new DefaultInstanceBasedParser<Record>(
                                            DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
        }
        throw new UnsupportedOperationException();
    }

    public java.util.List<Long>
    getTimestampsList() {
        return timestamps;
    }

    public java.util.List<Double>
    getValuesList() {
        return values;
    }

    public boolean hasDepth() {
        return ((bitField & 0x00000008) == 0x00000008);
    }

    /**
     * Volatile, so a parser published inside the synchronized block is seen fully built by threads
     * that read it without locking.
     */
    private static volatile com.google.protobuf.Parser<Record> PARSER;

    @Override
    public int getSerializedSize() {
        // memoizedSerializedSize holds -1 until it is computed; after that, the cached total is
        // returned without walking the fields.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeBoolSize(1, enabled);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt32Size(2, offset);
        }
        if (((bitField & 0x00000004) == 0x00000004)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt32Size(3, limit);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < labels.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream
                        .computeStringSizeNoTag(labels.get(i));
            }
            size += dataSize;
            // Field 4's tag (34) fits in one byte, so each label adds one tag byte on top of its
            // length prefix and bytes.
            size += 1 * getLabelsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < timestamps.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream
                        .computeInt64SizeNoTag(timestamps.getLong(i));
            }
            size += dataSize;
            // Timestamps are sized unpacked, one tag byte each, matching writeTo's per-element
            // writeInt64.
            size += 1 * getTimestampsList().size();
        }
        // Each double is 8 bytes plus the one-byte tag 49: three values add 27 bytes.
        size += (8) * getValuesList().size();
        size += (1) * getValuesList().size();
        // computeMessageSize covers the tag, the length prefix and the child's own serialized
        // size.
        for (int i = 0; i < children.size(); i++) {
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(7, children.get(i));
        }
        if (((bitField & 0x00000008) == 0x00000008)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeInt32Size(8, depth);
        }
        if (((bitField & 0x00000010) == 0x00000010)) {
            size += com.google.protobuf.CodedOutputStream
                    .computeStringSize(9, getTitle());
        }
        // Same arithmetic as values: each fixed64 takes 8 bytes plus the one-byte tag 81.
        size += (8) * getHashesList().size();
        size += (1) * getHashesList().size();
        {
            int dataSize = 0;
            for (int i = 0; i < codes.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream
                        .computeInt32SizeNoTag(codes.getInt(i));
            }
            size += dataSize;
            size += 1 * getCodesList().size();
        }
        // Unknown fields kept by parsing are counted because writeTo writes them back.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    public boolean hasTitle() {
        return ((bitField & 0x00000010) == 0x00000010);
    }

    public String getTitle() {
        return title;
    }

    public java.util.List<Long>
    getHashesList() {
        return hashes;
    }


    public java.util.List<Integer>
    getCodesList() {
        return codes;
    }

    /**
     * Writes fields in field-number order with the same presence checks as getSerializedSize, so
     * the bytes written match its computed size; repeated numbers are written unpacked, one tag
     * per element.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.writeBool(1, enabled);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.writeInt32(2, offset);
        }
        if (((bitField & 0x00000004) == 0x00000004)) {
            output.writeInt32(3, limit);
        }
        for (int i = 0; i < labels.size(); i++) {
            output.writeString(4, labels.get(i));
        }
        for (int i = 0; i < timestamps.size(); i++) {
            output.writeInt64(5, timestamps.getLong(i));
        }
        for (int i = 0; i < values.size(); i++) {
            output.writeDouble(6, values.getDouble(i));
        }
        for (int i = 0; i < children.size(); i++) {
            output.writeMessage(7, children.get(i));
        }
        if (((bitField & 0x00000008) == 0x00000008)) {
            output.writeInt32(8, depth);
        }
        if (((bitField & 0x00000010) == 0x00000010)) {
            output.writeString(9, getTitle());
        }
        for (int i = 0; i < hashes.size(); i++) {
            output.writeFixed64(10, hashes.getLong(i));
        }
        for (int i = 0; i < codes.size(); i++) {
            output.writeInt32(11, codes.getInt(i));
        }
        unknownFields.writeTo(output);
    }

    /**
     * Builder for this message type; it starts from DEFAULT_INSTANCE and is created by the
     * NEW_BUILDER branch of dynamicMethod.
     */
    public static final class RecordBuilder extends
            GeneratedMessageLite.Builder<
                    Record, RecordBuilder> implements
            RecordOrBuilder {
        private RecordBuilder() {
            super(DEFAULT_INSTANCE);
        }


    }
}
