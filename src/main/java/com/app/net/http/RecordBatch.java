/*
 * Holds a protobuf-lite message with one optional nested Record and repeated string, int64,
 * boolean and double fields, and converts it to and from the wire format. dynamicMethod's
 * MERGE_FROM_STREAM branch parses tags into the fields, and a repeated occurrence of the Record
 * field is merged into the earlier one rather than replacing it. getSerializedSize and writeTo
 * walk the fields in field-number order, emitting the Record only when its presence bit is set,
 * and the computed size is cached. The frozen DEFAULT_INSTANCE backs the parser and the builder.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public final class RecordBatch extends
        GeneratedMessageLite<RecordBatch, RecordBatch.RecordBatchBuilder> implements
        RecordBatchOrBuilder {
    /**
     * Null until set; getRecord substitutes Record's default instance, and bit 0x1 of bitField,
     * not nullness, decides whether it is serialized.
     */
    private Record record;
    /**
     * Repeated string field 2, starting as the unmodifiable shared empty list.
     */
    private com.google.protobuf.Internal.ProtobufList<String> tags = emptyProtobufList();
    /**
     * Repeated int64 field 3, accepted unpacked (tag 24) or packed (tag 26).
     */
    private com.google.protobuf.Internal.LongList sequences = emptyLongList();
    /**
     * Repeated bool field 4, accepted unpacked (tag 32) or packed (tag 34).
     */
    private com.google.protobuf.Internal.BooleanList flags = emptyBooleanList();
    /**
     * Repeated double field 5, 8 bytes per element, unpacked tag 41 or packed tag 42.
     */
    private com.google.protobuf.Internal.DoubleList scores = emptyDoubleList();
    // Presence bit of the record field
    private int bitField;
    /**
     * Frozen empty message; because its lists reject appends, each parse path copies a list before
     * adding to it.
     */
    private static final RecordBatch DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new RecordBatch();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private RecordBatch() {
    }


    public static com.google.protobuf.Parser<RecordBatch> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * An unset record reads as Record's empty default instance instead of null.
     */
    public Record getRecord() {
        return record == null ? Record.getDefaultInstance() : record;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public java.util.List<String>
    getTagsList() {
        return tags;
    }

    public java.util.List<Long>
    getSequencesList() {
        return sequences;
    }


    public java.util.List<Boolean>
    getFlagsList() {
        return flags;
    }


    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new RecordBatch();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                tags.makeImmutable();
                sequences.makeImmutable();
                flags.makeImmutable();
                scores.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new RecordBatchBuilder();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                RecordBatch other = (RecordBatch) arg1;
                // visitMessage combines other's nested record with this one; the presence bit is
                // unioned below only for a merge.
                record = visitor.visitMessage(record, other.record);
                tags = visitor.visitList(tags, other.tags);
                sequences = visitor.visitLongList(sequences, other.sequences);
                flags = visitor.visitBooleanList(flags, other.flags);
                scores = visitor.visitDoubleList(scores, other.scores);
                if (visitor == MergeFromVisitor
                        .INSTANCE) {
                    bitField |= other.bitField;
                }
                return this;
            }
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
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                // Merge into an already present record
                                Record.RecordBuilder subBuilder = null;
                                // When bit 0x1 shows a record was already parsed, its builder is
                                // taken before readMessage replaces the field, so the new bytes
                                // are merged on top of the old values.
                                if (((bitField & 0x00000001) == 0x00000001)) {
                                    subBuilder = record.toBuilder();
                                }
                                record = input.readMessage(
                                        Record.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(record);
                                    // buildPartial returns the merged record without an
                                    // initialization check.
                                    record = subBuilder.buildPartial();
                                }
                                // The bit is set only after the nested read succeeds.
                                bitField |= 0x00000001;
                                break;
                            }
                            // Tag 18 = 2 << 3 | 2, one length-delimited string per occurrence.
                            case 18: {
                                String s = input.readString();
                                if (!tags.isModifiable()) {
                                    tags = com.google.protobuf.GeneratedMessageLite.mutableCopy(tags);
                                }
                                tags.add(s);
                                break;
                            }
                            case 24: {
                                if (!sequences.isModifiable()) {
                                    sequences = com.google.protobuf.GeneratedMessageLite.mutableCopy(sequences);
                                }
                                sequences.addLong(input.readInt64());
                                break;
                            }
                            case 26: {
                                // Packed encoding
                                int length = input.readRawVarint32();
                                // Here limit is the stream's saved limit from pushLimit; popLimit
                                // restores it once the run is consumed.
                                int limit = input.pushLimit(length);
                                // A zero-length run makes no copy.
                                if (!sequences.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    sequences = GeneratedMessageLite.mutableCopy(sequences);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    sequences.addLong(input.readInt64());
                                }
                                input.popLimit(limit);
                                break;
                            }
                            case 32: {
                                if (!flags.isModifiable()) {
                                    flags = GeneratedMessageLite.mutableCopy(flags);
                                }
                                flags.addBoolean(input.readBool());
                                break;
                            }
                            case 34: {
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                // The run length is used as the element count, taking one byte per
                                // bool: a 5-byte run reserves room for 5 more flags.
                                int i = length / 1;
                                if (!flags.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    flags = flags.mutableCopyWithCapacity(
                                            flags.size() + i);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    flags.addBoolean(input.readBool());
                                }
                                input.popLimit(limit);
                                break;
                            }
                            // Tag 41 = 5 << 3 | 1, one 8-byte double.
                            case 41: {
                                if (!scores.isModifiable()) {
                                    scores = GeneratedMessageLite.mutableCopy(scores);
                                }
                                scores.addDouble(input.readDouble());
                                break;
                            }
                            case 42: {
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                // At 8 bytes per double, a 16-byte run reserves 2 more slots.
                                int i = length / 8;
                                if (!scores.isModifiable() && input.getBytesUntilLimit() > 0) {
                                    scores = scores.mutableCopyWithCapacity(
                                            scores.size() + i);
                                }
                                while (input.getBytesUntilLimit() > 0) {
                                    scores.addDouble(input.readDouble());
                                }
                                input.popLimit(limit);
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Parse errors are rethrown unchecked, with this partly parsed batch attached
                    // as the unfinished message.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new InvalidProtocolBufferException(e.getMessage())
                                    .setUnfinishedMessage(this));
                }
                // fall through
            }
            // Also reached by falling through from a completed MERGE_FROM_STREAM.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Lazily creates one parser using double-checked locking on the volatile PARSER.
                com.google.protobuf.Parser<RecordBatch> parser = PARSER;
                if (parser == null) {
                    synchronized (RecordBatch.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER =
                                    parser = new DefaultInstanceBasedParser<RecordBatch>(
                                            DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
        }
        throw new UnsupportedOperationException();
    }

    public java.util.List<Double>
    getScoresList() {
        return scores;
    }

    private static volatile com.google.protobuf.Parser<RecordBatch> PARSER;

    @Override
    public int getSerializedSize() {
        // Returns the cached size unless it is still -1.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            // Covers the tag, the length prefix and the nested Record's size; getRecord is used,
            // so a null field would be sized as the empty default.
            size += com.google.protobuf.CodedOutputStream
                    .computeMessageSize(1, getRecord());
        }
        {
            int dataSize = 0;
            for (int i = 0; i < tags.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream
                        .computeStringSizeNoTag(tags.get(i));
            }
            size += dataSize;
            // Tag 18 fits in one byte, so each tag adds one byte beyond the string's length prefix
            // and bytes.
            size += 1 * getTagsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < sequences.size(); i++) {
                dataSize += com.google.protobuf.CodedOutputStream
                        .computeInt64SizeNoTag(sequences.getLong(i));
            }
            size += dataSize;
            // Sized unpacked, one tag byte per element, matching writeTo's per-element writeInt64.
            size += 1 * getSequencesList().size();
        }
        // Each bool is sized as one value byte plus one tag byte: 3 flags add 6 bytes.
        size += (1) * getFlagsList().size();
        size += (1) * getFlagsList().size();
        // Each double is 8 bytes plus the one-byte tag 41: 2 scores add 18 bytes.
        size += (8) * getScoresList().size();
        size += (1) * getScoresList().size();
        // Unknown fields kept from parsing are included because writeTo writes them back.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }


    /**
     * Writes fields in field-number order with the same presence check as getSerializedSize, so
     * the output length equals its result; repeated values are written unpacked, one tag per
     * element.
     */
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
            throws java.io.IOException {
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.writeMessage(1, getRecord());
        }
        for (int i = 0; i < tags.size(); i++) {
            output.writeString(2, tags.get(i));
        }
        for (int i = 0; i < sequences.size(); i++) {
            output.writeInt64(3, sequences.getLong(i));
        }
        for (int i = 0; i < flags.size(); i++) {
            output.writeBool(4, flags.getBoolean(i));
        }
        for (int i = 0; i < scores.size(); i++) {
            output.writeDouble(5, scores.getDouble(i));
        }
        unknownFields.writeTo(output);
    }

    /**
     * Builder that starts from DEFAULT_INSTANCE and is created by the NEW_BUILDER branch.
     */
    public static final class RecordBatchBuilder extends
            GeneratedMessageLite.Builder<
                    RecordBatch, RecordBatchBuilder> implements
            RecordBatchOrBuilder {
        private RecordBatchBuilder() {
            super(DEFAULT_INSTANCE);
        }

    }

}
