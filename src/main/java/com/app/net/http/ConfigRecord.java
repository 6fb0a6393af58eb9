/*
 * A Protocol Buffers lite message holding an optional int32, two optional strings and two optional
 * nested messages, each nested message carrying a single optional string. Parsing goes through the
 * MERGE_FROM_STREAM branch of dynamicMethod, which parser() reaches; it fills fields and sets bits
 * in presence as each tag is read. writeTo and getSerializedSize walk the same bits in
 * field-number order, so only fields that were marked present reach the wire. Each class keeps one
 * frozen DEFAULT_INSTANCE, built in its static block, that seeds builders and backs the lazily
 * created parser; the outer getters also return the nested ones in place of unset sub-messages.
 * Any code that assigns a field must also set its presence bit, because serialization consults the
 * bits rather than the values.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

@SuppressWarnings("ALL")
public final class ConfigRecord extends GeneratedMessageLite<ConfigRecord, ConfigRecord.ConfigRecordBuilder> implements ConfigRecordOrBuilder {
    /**
     * Shared empty message built and frozen in the static block. GET_DEFAULT_INSTANCE returns it,
     * a finished stream merge returns it, and every new builder starts from it.
     */
    private static final ConfigRecord DEFAULT_INSTANCE;
    /**
     * Created on the first GET_PARSER request under the class lock. The field is volatile so the
     * unlocked null test in the double-checked pattern sees a fully built parser.
     */
    private static volatile Parser<ConfigRecord> parser;
    /**
     * Bit set of the fields seen: 1 priority, 2 name, 4 label, 8 value, 16 note. For example,
     * after priority and note are read it holds 17, and hasPriority tests 17 & 1 == 1.
     */
    private int presence;
    private int priority_;
    /**
     * The strings start as literals rather than null, so getName and getValue never return null;
     * only the presence bits tell a sent field from a missing one.
     */
    private String name_ = "";
    /**
     * Stays null until a label is parsed or merged in; getLabel substitutes
     * ConfigLabel.defaultInstance() for null.
     */
    private ConfigLabel label_;
    private String value_ = "";
    private ConfigNote note_;

    /**
     * Private, so instances inside the class come from the static block and NEW_MUTABLE_INSTANCE;
     * builders start from DEFAULT_INSTANCE.
     */
    private ConfigRecord() {
    }

    /**
     * getParserForType dispatches into the GET_PARSER branch below, so every caller shares the
     * same lazily built parser instance.
     */
    public static Parser<ConfigRecord> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public boolean hasPriority() {
        return (this.presence & 1) == 1;
    }

    public boolean hasName() {
        return (this.presence & 2) == 2;
    }

    public String getName() {
        return this.name_;
    }

    /**
     * Never returns null: an unset label yields the shared empty ConfigLabel, so this value alone
     * cannot tell absence; presence bit 4 does.
     */
    public ConfigLabel getLabel() {
        return this.label_ == null ? ConfigLabel.defaultInstance() : this.label_;
    }

    /**
     * The single dispatch point the protobuf lite runtime calls for construction, merging, parsing
     * and parser lookup. result starts as this, each branch replaces it, and an unlisted operation
     * throws UnsupportedOperationException.
     */
    @Override
    protected final Object dynamicMethod(MethodToInvoke invoke, Object arg0, Object arg1) {
        Object result = this;
        switch(invoke) {
        case NEW_MUTABLE_INSTANCE: {
            result = new ConfigRecord();
            break;
        }
        // Returns a non-null value without checking any field.
        case IS_INITIALIZED: {
            result = DEFAULT_INSTANCE;
            break;
        }
        case NEW_BUILDER: {
            result = new ConfigRecordBuilder();
            break;
        }
        // Nothing to freeze, because the fields are strings, an int and sub-messages, with no
        // mutable lists.
        case MAKE_IMMUTABLE: {
            result = null;
            break;
        }
        // The visitor picks each field's new value from this and other using their presence flags.
        // Only the merge visitor also ORs other's bits into presence, so fields gained by merging
        // become present here and are later serialized.
        case VISIT: {
            Visitor visitor = (Visitor)arg0;
            ConfigRecord other = (ConfigRecord)arg1;
            this.priority_ = visitor.visitInt(this.hasPriority(), this.priority_, other.hasPriority(), other.priority_);
            this.name_ = visitor.visitString(this.hasName(), this.name_, other.hasName(), other.name_);
            this.label_ = (ConfigLabel)visitor.visitMessage(this.label_, other.label_);
            this.value_ = visitor.visitString(this.hasValue(), this.value_, other.hasValue(), other.value_);
            this.note_ = (ConfigNote)visitor.visitMessage(this.note_, other.note_);
            if (visitor == MergeFromVisitor.INSTANCE) {
                this.presence |= other.presence;
            }
            break;
        }
        // Reads tag after tag until end of input (tag 0) or a tag that parseUnknownField will not
        // consume. Each tag is the field number shifted left by 3, OR the wire type: 8 is field 1
        // as a varint, and 18, 42, 50 and 66 are fields 2, 5, 6 and 8, all length-delimited.
        case MERGE_FROM_STREAM: {
            CodedInputStream input = (CodedInputStream)arg0;
            ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
            boolean done = false;
            while(!done) {
                try {
                    int tag = input.readTag();
                    switch(tag) {
                    case 0: {
                        done = true;
                        break;
                    }
                    case 8: {
                        this.presence |= 1;
                        this.priority_ = input.readInt32();
                        break;
                    }
                    case 18: {
                        // The string is read before the bit is set, so a failed read leaves both
                        // presence and name_ as they were.
                        String value = input.readString();
                        this.presence |= 2;
                        this.name_ = value;
                        break;
                    }
                    case 42: {
                        // If a label is already present, its contents are kept in a builder and
                        // the newly read label is merged on top. As a result, several occurrences
                        // of field 5 in one stream combine instead of the last one replacing the
                        // earlier ones.
                        ConfigLabel.ConfigLabelBuilder labelBuilder = (this.presence & 4) == 4 ? this.label_.toBuilder() : null;
                        this.label_ = input.readMessage(ConfigLabel.parser(), extensionRegistry);
                        if (labelBuilder != null) {
                            labelBuilder.mergeFrom(this.label_);
                            this.label_ = labelBuilder.buildPartial();
                        }
                        // The bit is set only after the merge, so the bit-4 test above sees
                        // earlier occurrences and not this one.
                        this.presence |= 4;
                        break;
                    }
                    case 50: {
                        String value = input.readString();
                        this.presence |= 8;
                        this.value_ = value;
                        break;
                    }
                    case 66: {
                        // Same merge-on-repeat rule as the label, keyed on presence bit 16.
                        ConfigNote.ConfigNoteBuilder noteBuilder = (this.presence & 16) == 16 ? this.note_.toBuilder() : null;
                        this.note_ = input.readMessage(ConfigNote.parser(), extensionRegistry);
                        if (noteBuilder != null) {
                            noteBuilder.mergeFrom(this.note_);
                            this.note_ = noteBuilder.buildPartial();
                        }
                        this.presence |= 16;
                        break;
                    }
                    default: {
                        // An unrecognised tag is kept in unknownFields, which writeTo and
                        // getSerializedSize emit again; a false return ends the loop.
                        boolean handled = this.parseUnknownField(tag, input);
                        if (!handled) {
                            done = true;
                        }
                        break;
                    }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Parse errors leave the loop as an unchecked exception that carries the
                    // partly filled message, so fields read before the failure stay reachable.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    // Plain I/O failures are first turned into InvalidProtocolBufferException, so
                    // both catch paths wrap the same exception type.
                    throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                }
            }
            // a finished merge falls through and returns the default instance
        }
        case GET_DEFAULT_INSTANCE: {
            result = DEFAULT_INSTANCE;
            break;
        }
        // Double-checked locking: the outer test skips the lock once a parser exists, and the
        // inner test stops two threads that both saw null from each creating one.
        case GET_PARSER: {
            if (parser == null) {
                synchronized(ConfigRecord.class) {
                    if (parser == null) {
                        parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                    }
                }
            }
            result = parser;
            break;
        }
        default: {
            throw new UnsupportedOperationException();
        }
        }
        return result;
    }

    public boolean hasValue() {
        return (this.presence & 8) == 8;
    }

    public String getValue() {
        return this.value_;
    }

    public ConfigNote getNote() {
        return this.note_ == null ? ConfigNote.defaultInstance() : this.note_;
    }

    /**
     * Sums the encoded size of each present field plus the retained unknown fields, then caches
     * the total in memoizedSerializedSize, where -1 means not yet computed. For example, priority
     * 300 costs 1 tag byte plus 2 varint bytes, 3 in all, and name "abc" costs 1 tag byte, 1
     * length byte and 3 content bytes, 5 in all.
     */
    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size == -1) {
            size = 0;
            if ((this.presence & 1) == 1) {
                size += CodedOutputStream.computeInt32Size(1, this.priority_);
            }
            if ((this.presence & 2) == 2) {
                size += CodedOutputStream.computeStringSize(2, this.getName());
            }
            if ((this.presence & 4) == 4) {
                // Field numbers 1, 2, 5, 6 and 8, used here and in writeTo, must stay in step with
                // the tags decoded in MERGE_FROM_STREAM, or written records will not read back
                // into the same fields.
                size += CodedOutputStream.computeMessageSize(5, this.getLabel());
            }
            if ((this.presence & 8) == 8) {
                size += CodedOutputStream.computeStringSize(6, this.getValue());
            }
            if ((this.presence & 16) == 16) {
                size += CodedOutputStream.computeMessageSize(8, this.getNote());
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSerializedSize = size;
        }
        return size;
    }

    /**
     * Emits the present fields in ascending field-number order, then the unknown fields, matching
     * getSerializedSize field for field. A change to one must be mirrored in the other, because a
     * buffer sized by one has to fit what the other writes.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((this.presence & 1) == 1) {
            output.writeInt32(1, this.priority_);
        }
        if ((this.presence & 2) == 2) {
            output.writeString(2, this.getName());
        }
        if ((this.presence & 4) == 4) {
            output.writeMessage(5, this.getLabel());
        }
        if ((this.presence & 8) == 8) {
            output.writeString(6, this.getValue());
        }
        if ((this.presence & 16) == 16) {
            output.writeMessage(8, this.getNote());
        }
        this.unknownFields.writeTo(output);
    }

    static {
        // Built once at class load and frozen, so every builder and lookup that starts from it
        // shares the same empty state.
        DEFAULT_INSTANCE = new ConfigRecord();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Marker interface for ConfigLabel and its builder; it declares no accessors.
     */
    public interface ConfigLabelOrBuilder extends MessageLiteOrBuilder {}

    /**
     * Nested message with one optional string stored under field number 5, read as tag 42 (5 << 3
     * | 2). It uses the same presence, parse and write scheme as the outer record, with bit 1
     * marking the text.
     */
    public static final class ConfigLabel extends GeneratedMessageLite<ConfigLabel, ConfigLabel.ConfigLabelBuilder> implements ConfigLabelOrBuilder {
        private static final ConfigLabel DEFAULT_INSTANCE;
        private static volatile Parser<ConfigLabel> parser;
        private int presence;
        private String text_ = "";

        private ConfigLabel() {
        }

        /**
         * Shared empty label, which the outer getLabel returns when no label was set.
         */
        public static ConfigLabel defaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ConfigLabel> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public boolean hasText() {
            return (this.presence & 1) == 1;
        }

        public String getText() {
            return this.text_;
        }

        /**
         * Only text_ is visited and parsed here; any other tag, including field 1, goes down the
         * unknown-field path.
         */
        @Override
        protected final Object dynamicMethod(MethodToInvoke invoke, Object arg0, Object arg1) {
            Object result = this;
            switch(invoke) {
            case NEW_MUTABLE_INSTANCE: {
                result = new ConfigLabel();
                break;
            }
            case IS_INITIALIZED: {
                result = DEFAULT_INSTANCE;
                break;
            }
            case NEW_BUILDER: {
                result = new ConfigLabelBuilder();
                break;
            }
            case MAKE_IMMUTABLE: {
                result = null;
                break;
            }
            case VISIT: {
                Visitor visitor = (Visitor)arg0;
                ConfigRecord.ConfigLabel other = (ConfigRecord.ConfigLabel)arg1;
                this.text_ = visitor.visitString(this.hasText(), this.text_, other.hasText(), other.text_);
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.presence |= other.presence;
                }
                break;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream)arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                boolean done = false;
                while(!done) {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        // Field 5, length-delimited; a second occurrence replaces the earlier
                        // text.
                        case 42: {
                            String value = input.readString();
                            this.presence |= 1;
                            this.text_ = value;
                            break;
                        }
                        default: {
                            boolean handled = this.parseUnknownField(tag, input);
                            if (!handled) {
                                done = true;
                            }
                            break;
                        }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    }
                }
                // a finished merge falls through and returns the default instance
            }
            case GET_DEFAULT_INSTANCE: {
                result = DEFAULT_INSTANCE;
                break;
            }
            case GET_PARSER: {
                if (parser == null) {
                    synchronized(ConfigLabel.class) {
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                result = parser;
                break;
            }
            default: {
                throw new UnsupportedOperationException();
            }
            }
            return result;
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size == -1) {
                size = 0;
                if ((this.presence & 1) == 1) {
                    // Field 5 here matches the tag 42 read above. For text "ab" it adds 1 + 1 + 2
                    // = 4 bytes.
                    size += CodedOutputStream.computeStringSize(5, this.getText());
                }
                size += this.unknownFields.getSerializedSize();
                this.memoizedSerializedSize = size;
            }
            return size;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.presence & 1) == 1) {
                output.writeString(5, this.getText());
            }
            this.unknownFields.writeTo(output);
        }

        static {
            DEFAULT_INSTANCE = new ConfigLabel();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Starts from the shared empty label and declares no setters, so changes go through
         * inherited Builder methods such as the mergeFrom used in the outer parse.
         */
        public static final class ConfigLabelBuilder extends Builder<ConfigLabel, ConfigLabelBuilder> implements ConfigLabelOrBuilder {
            private ConfigLabelBuilder() {
                super(ConfigLabel.DEFAULT_INSTANCE);
            }

        }
    }

    /**
     * Marker interface for ConfigNote and its builder; it declares no accessors.
     */
    public interface ConfigNoteOrBuilder extends MessageLiteOrBuilder {}

    /**
     * Nested message with one optional string under field number 1, read as tag 10 (1 << 3 | 2)
     * and written back under field 1.
     */
    public static final class ConfigNote extends GeneratedMessageLite<ConfigNote, ConfigNote.ConfigNoteBuilder> implements ConfigNoteOrBuilder {
        private static final ConfigNote DEFAULT_INSTANCE;
        private static volatile Parser<ConfigNote> parser;
        private int presence;
        private String text_ = "";

        private ConfigNote() {
        }

        /**
         * Shared empty note, which the outer getNote returns when no note was set.
         */
        public static ConfigNote defaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ConfigNote> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public boolean hasText() {
            return (this.presence & 1) == 1;
        }

        public String getText() {
            return this.text_;
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke invoke, Object arg0, Object arg1) {
            Object result = this;
            switch(invoke) {
            case NEW_MUTABLE_INSTANCE: {
                result = new ConfigNote();
                break;
            }
            case IS_INITIALIZED: {
                result = DEFAULT_INSTANCE;
                break;
            }
            case NEW_BUILDER: {
                result = new ConfigNoteBuilder();
                break;
            }
            case MAKE_IMMUTABLE: {
                result = null;
                break;
            }
            case VISIT: {
                Visitor visitor = (Visitor)arg0;
                ConfigRecord.ConfigNote other = (ConfigRecord.ConfigNote)arg1;
                this.text_ = visitor.visitString(this.hasText(), this.text_, other.hasText(), other.text_);
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.presence |= other.presence;
                }
                break;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream)arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                boolean done = false;
                while(!done) {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        // A later occurrence of field 1 replaces the earlier text.
                        case 10: {
                            String value = input.readString();
                            this.presence |= 1;
                            this.text_ = value;
                            break;
                        }
                        default: {
                            boolean handled = this.parseUnknownField(tag, input);
                            if (!handled) {
                                done = true;
                            }
                            break;
                        }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                    }
                }
                // a finished merge falls through and returns the default instance
            }
            case GET_DEFAULT_INSTANCE: {
                result = DEFAULT_INSTANCE;
                break;
            }
            case GET_PARSER: {
                if (parser == null) {
                    synchronized(ConfigNote.class) {
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                result = parser;
                break;
            }
            default: {
                throw new UnsupportedOperationException();
            }
            }
            return result;
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size == -1) {
                size = 0;
                if ((this.presence & 1) == 1) {
                    size += CodedOutputStream.computeStringSize(1, this.getText());
                }
                size += this.unknownFields.getSerializedSize();
                this.memoizedSerializedSize = size;
            }
            return size;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.presence & 1) == 1) {
                output.writeString(1, this.getText());
            }
            this.unknownFields.writeTo(output);
        }

        static {
            DEFAULT_INSTANCE = new ConfigNote();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Seeded from the shared empty note. The outer parse calls toBuilder on an existing note
         * and merges the new note into that builder.
         */
        public static final class ConfigNoteBuilder extends Builder<ConfigNote, ConfigNoteBuilder> implements ConfigNoteOrBuilder {
            private ConfigNoteBuilder() {
                super(ConfigNote.DEFAULT_INSTANCE);
            }

        }
    }

    /**
     * Builder for the outer record, created by NEW_BUILDER and seeded from the frozen empty
     * instance; it declares no setters of its own.
     */
    public static final class ConfigRecordBuilder extends Builder<ConfigRecord, ConfigRecordBuilder> implements ConfigRecordOrBuilder {
        private ConfigRecordBuilder() {
            super(ConfigRecord.DEFAULT_INSTANCE);
        }

    }
}
