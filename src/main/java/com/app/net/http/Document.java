/*
 * Defines a protobuf lite message with optional string, int32 and boolean fields and three
 * repeated fields: Header messages, Badge messages and nested Annotation groups. Parsing runs in
 * dynamicMethod's MERGE_FROM_STREAM branch. It reads tags in a loop, sets one presence bit in
 * bitField0_ for each optional field it fills, and appends to the repeated lists.
 * getSerializedSize and writeTo then walk the same fields in ascending field-number order and emit
 * only the fields whose bit is set. A shared DEFAULT_INSTANCE, frozen at class load, backs
 * parser(), the builders and getDefaultInstance(). The nested Annotation follows the same pattern
 * with its own two fields.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class Document extends GeneratedMessageLite<Document, Document.DocumentBuilder> implements DocumentOrBuilder {

    /**
     * Nested message carried in Document's repeated group 18. It holds an int32 level at field 19
     * and a string note at field 20, and each field has its own presence bit in bitField0_.
     */
    public static final class Annotation extends GeneratedMessageLite<Annotation, Annotation.AnnotationBuilder> implements AnnotationOrBuilder {
        /**
         * Shared empty instance, frozen by the static block below. AnnotationBuilder starts from
         * it, the parser is built from it, and GET_DEFAULT_INSTANCE returns it.
         */
        private static final Annotation DEFAULT_INSTANCE = new Annotation();
        /**
         * Built lazily in the GET_PARSER branch. It is volatile so that a thread reading a
         * non-null value outside the lock also sees a fully constructed parser.
         */
        private static volatile Parser<Annotation> PARSER = null;
        private int level_;
        private String note_;
        /**
         * Presence bits: 1 marks level as set and 2 marks note as set. A field whose bit is clear
         * is skipped by getSerializedSize and writeTo, whatever its value.
         */
        private int bitField0_;

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * note_ starts as an empty string, so getNote never returns null on a fresh instance.
         */
        private Annotation() {
            this.note_ = "";
        }

        /**
         * The private constructor means the shown code creates this builder only in the
         * NEW_BUILDER branch of dynamicMethod.
         */
        public static final class AnnotationBuilder extends GeneratedMessageLite.Builder<Annotation, AnnotationBuilder> implements AnnotationOrBuilder {
            private AnnotationBuilder() {
                super(DEFAULT_INSTANCE);
            }
        }

        /**
         * Single dispatch point the lite base class calls for instance creation, merging, parsing
         * and parser lookup. The meaning of obj and obj1 depends on the branch: for VISIT they are
         * a Visitor and the other message, and for MERGE_FROM_STREAM obj is a CodedInputStream.
         */
        @Override
        protected final Object dynamicMethod(MethodToInvoke to, Object obj, Object obj1) {
            switch (to) {
                case NEW_MUTABLE_INSTANCE:
                    return new Annotation();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // There is nothing to freeze, because Annotation has no repeated fields.
                    return null;
                case NEW_BUILDER:
                    return new AnnotationBuilder();
                case VISIT:
                    Visitor visitor = (Visitor) obj;
                    Annotation arg = (Annotation) obj1;
                    // Both presence flags go to the visitor so that it can tell which side's value
                    // to keep; note_ uses the same pattern.
                    this.level_ = visitor.visitInt(hasLevel(), this.level_, arg.hasLevel(), arg.level_);
                    this.note_ = visitor.visitString(hasNote(), this.note_, arg.hasNote(), arg.note_);
                    // Only the merge visitor ORs in the other message's presence bits, so a field
                    // set in either message reads as set afterwards. Any other visitor leaves
                    // bitField0_ unchanged.
                    if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= arg.bitField0_;
                    }
                    return this;
                case MERGE_FROM_STREAM:
                    boolean z = false;
                    while (!z) {
                        try {
                            // A tag is (fieldNumber << 3) | wireType. 152 = 19*8+0 is level as a
                            // varint, and 162 = 20*8+2 is note as a length-delimited string. A tag
                            // of 0 means the input is exhausted.
                            int readTag = ((CodedInputStream) obj).readTag();
                            if (readTag == 0) {
                                z = true;
                            } else if (readTag == 152) {
                                this.bitField0_ |= 1;
                                this.level_ = ((CodedInputStream) obj).readInt32();
                            } else if (readTag == 162) {
                                // The string is read before the bit is set, so a read that throws
                                // leaves hasNote false.
                                String readString = ((CodedInputStream) obj).readString();
                                this.bitField0_ |= 2;
                                this.note_ = readString;
                            } else if (!parseUnknownField(readTag, (CodedInputStream) obj)) {
                                z = true;
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // The exception is wrapped unchecked because dynamicMethod declares no
                            // checked exceptions. setUnfinishedMessage attaches the partly filled
                            // instance for callers that unwrap it.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e2) {
                            // A plain I/O failure is first turned into
                            // InvalidProtocolBufferException, so callers see one exception type
                            // that carries the partial message.
                            throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // Falls through: parsing done, the default instance is returned.
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // The first check skips the lock once the parser exists. The second check,
                    // inside the lock, makes two racing threads build only one parser.
                    if (PARSER == null) {
                        synchronized (Annotation.class) {
                            if (PARSER == null) {
                                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
            }
            // Reached for any MethodToInvoke not handled above.
            throw new UnsupportedOperationException();
        }

        /**
         * getParserForType ends in the GET_PARSER branch of dynamicMethod, so every caller gets
         * the same lazily built parser.
         */
        public static Parser<Annotation> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public boolean hasLevel() { return (this.bitField0_ & 1) == 1; }

        public boolean hasNote() { return (this.bitField0_ & 2) == 2; }

        public String getNote() { return this.note_; }

        /**
         * The result is cached in memoizedSerializedSize, where -1 means not yet computed, and
         * later calls return the cache as is. Example: level 5 and note "hi" give 3 bytes (2-byte
         * tag 152 plus a 1-byte value) plus 5 bytes (2-byte tag 162, a length byte and 2 chars), 8
         * in total, before unknown fields.
         */
        @Override
        public int getSerializedSize() {
            int i = this.memoizedSerializedSize;
            if (i != -1) {
                return i;
            }
            // A negative level is sign-extended and takes 10 value bytes after the tag.
            int i2 = (this.bitField0_ & 1) == 1 ? (0) + CodedOutputStream.computeInt32Size(19, this.level_) : 0;
            if ((this.bitField0_ & 2) == 2) {
                i2 += CodedOutputStream.computeStringSize(20, getNote());
            }
            int serializedSize = i2 + this.unknownFields.getSerializedSize();
            this.memoizedSerializedSize = serializedSize;
            return serializedSize;
        }

        /**
         * Writes the same fields in the same order that getSerializedSize counts, then replays
         * unknown fields so data this class does not model survives a parse-and-write round trip.
         */
        @Override
        public void writeTo(CodedOutputStream outputStream) throws IOException {
            if ((this.bitField0_ & 1) == 1) {
                outputStream.writeInt32(19, this.level_);
            }
            if ((this.bitField0_ & 2) == 2) {
                outputStream.writeString(20, getNote());
            }
            this.unknownFields.writeTo(outputStream);
        }
    }

    /**
     * The static block below freezes this instance, and through MAKE_IMMUTABLE that also freezes
     * its three empty lists.
     */
    private static final Document DEFAULT_INSTANCE = new Document();
    private static volatile Parser<Document> PARSER = null;

    static {
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * One presence bit per optional field: 0x1 label, 0x2 kind, 0x4 path, 0x8 count, 0x10 summary,
     * 0x20 owner, 0x40 source, 0x80 target, 0x100 version, 0x200 region, 0x400 active, 0x800
     * enabled, 0x1000 comment. The three repeated fields have no bit; they are written element by
     * element.
     */
    private int bitField0_;
    private int count_;
    private boolean active_;
    private boolean enabled_;
    /**
     * <code>repeated Header items = 3;</code>
     */
    private Internal.ProtobufList<Header> items_ = GeneratedMessageLite.emptyProtobufList();
    /**
     * String fields start as empty strings so that their getters return non-null values before any
     * parsing.
     */
    private String label_ = "";
    private String kind_ = "";
    private String path_ = "";
    private String summary_ = "";
    /**
     * Like items_ and groups_, this starts as the shared immutable empty list. MERGE_FROM_STREAM
     * swaps in a mutable copy before the first add.
     */
    private Internal.ProtobufList<Badge> links_ =
            GeneratedMessageLite.emptyProtobufList();
    private String owner_ = "";
    private String source_ = "";
    private String target_ = "";
    private String version_ = "";
    private String region_ = "";
    private String comment_ = "";

    /**
     * <code>repeated group Annotation = 18;</code>
     */
    private Internal.ProtobufList<Annotation> groups_ =
            GeneratedMessageLite.emptyProtobufList();


    /**
     * Instances come only from NEW_MUTABLE_INSTANCE and from the static DEFAULT_INSTANCE.
     */
    private Document() {}

    /**
     * The private constructor means the shown code creates this builder only in the NEW_BUILDER
     * branch.
     */
    public static final class DocumentBuilder extends
            GeneratedMessageLite.Builder<
                    Document, DocumentBuilder> implements
            DocumentOrBuilder {
        private DocumentBuilder() {
            super(DEFAULT_INSTANCE);
        }

    }

    /**
     * During MERGE_FROM_STREAM, arg0 is the input stream and arg1 is the ExtensionRegistryLite.
     * arg1 is passed on to nested Header, Badge and Annotation parsing.
     */
    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Document();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Freezes the repeated lists so a finished message cannot be changed through them.
                // Any later parse into this object copies a list first, through the isModifiable
                // checks below.
                items_.makeImmutable();
                links_.makeImmutable();
                groups_.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new DocumentBuilder();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                Document other = (Document) arg1;
                // Each list is handed to the visitor whole, while scalar fields pass both presence
                // flags so the visitor can pick the value that is set.
                items_= visitor.visitList(items_, other.items_);
                label_ = visitor.visitString(hasLabel(), label_, other.hasLabel(), other.label_);
                kind_ = visitor.visitString(hasKind(), kind_, other.hasKind(), other.kind_);
                path_ = visitor.visitString(hasPath(), path_, other.hasPath(), other.path_);
                count_ = visitor.visitInt(hasCount(), count_, other.hasCount(), other.count_);
                summary_ = visitor.visitString(hasSummary(), summary_, other.hasSummary(), other.summary_);
                links_ = visitor.visitList(links_, other.links_);
                owner_ = visitor.visitString(hasOwner(), owner_, other.hasOwner(), other.owner_);
                source_ = visitor.visitString(hasSource(), source_, other.hasSource(), other.source_);
                target_ = visitor.visitString(hasTarget(), target_, other.hasTarget(), other.target_);
                version_ = visitor.visitString(hasVersion(), version_, other.hasVersion(), other.version_);
                region_ = visitor.visitString(hasRegion(), region_, other.hasRegion(), other.region_);
                active_ = visitor.visitBoolean(hasActive(), active_, other.hasActive(), other.active_);
                enabled_ = visitor.visitBoolean(hasEnabled(), enabled_, other.hasEnabled(), other.enabled_);
                comment_ = visitor.visitString(hasComment(), comment_, other.hasComment(), other.comment_);
                groups_ = visitor.visitList(groups_, other.groups_);
                // As in Annotation, presence bits are combined only when merging.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        // Each case value is (fieldNumber << 3) | wireType. For example, 26 =
                        // 3*8+2 is a length-delimited Header, 56 = 7*8+0 is the varint count, and
                        // 147 = 18*8+3 starts an Annotation group.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 26: {
                                // The list may still be the shared empty one or frozen by
                                // MAKE_IMMUTABLE, so it is copied before the add. Repeated
                                // occurrences of tag 26 accumulate rather than replace.
                                if (!items_.isModifiable()) {
                                    items_ = GeneratedMessageLite.mutableCopy(items_);
                                }
                                items_.add(input.readMessage(Header.parser(), (ExtensionRegistryLite) arg1));
                                break;
                            }
                            case 34: {
                                String s = input.readString();
                                // For singular fields, a later occurrence of the same tag
                                // overwrites the earlier value, so the last one in the input wins.
                                bitField0_ |= 0x00000001;
                                label_ = s;
                                break;
                            }
                            case 42: {
                                String s = input.readString();
                                bitField0_ |= 0x00000002;
                                kind_ = s;
                                break;
                            }
                            case 50: {
                                String s = input.readString();
                                bitField0_ |= 0x00000004;
                                path_ = s;
                                break;
                            }
                            case 56: {
                                bitField0_ |= 0x00000008;
                                // Read as a varint; a negative count arrives sign-extended over 10
                                // bytes.
                                count_ = input.readInt32();
                                break;
                            }
                            case 66: {
                                String s = input.readString();
                                bitField0_ |= 0x00000010;
                                summary_ = s;
                                break;
                            }
                            case 74: {
                                if (!links_.isModifiable()) {
                                    links_ = GeneratedMessageLite.mutableCopy(links_);
                                }
                                links_.add(
                                        input.readMessage(Badge.parser(), (ExtensionRegistryLite) arg1));
                                break;
                            }
                            case 82: {
                                String s = input.readString();
                                bitField0_ |= 0x00000020;
                                owner_ = s;
                                break;
                            }
                            case 90: {
                                String s = input.readString();
                                bitField0_ |= 0x00000040;
                                source_ = s;
                                break;
                            }
                            case 98: {
                                String s = input.readString();
                                bitField0_ |= 0x00000080;
                                target_ = s;
                                break;
                            }
                            case 106: {
                                String s = input.readString();
                                bitField0_ |= 0x00000100;
                                version_ = s;
                                break;
                            }
                            case 114: {
                                String s = input.readString();
                                bitField0_ |= 0x00000200;
                                region_ = s;
                                break;
                            }
                            case 120: {
                                bitField0_ |= 0x00000400;
                                // readBool treats any non-zero varint as true.
                                active_ = input.readBool();
                                break;
                            }
                            // Field 16 is the first field whose tag (128) needs two varint bytes,
                            // so enabled costs one more tag byte than active.
                            case 128: {
                                bitField0_ |= 0x00000800;
                                enabled_ = input.readBool();
                                break;
                            }
                            case 138: {
                                String s = input.readString();
                                bitField0_ |= 0x00001000;
                                comment_ = s;
                                break;
                            }
                            case 147: {
                                if (!groups_.isModifiable()) {
                                    groups_ = GeneratedMessageLite.mutableCopy(groups_);
                                }
                                // readGroup reads the Annotation until the matching end-group tag
                                // for field 18. The number passed must match the start tag, or
                                // parsing fails.
                                groups_.add(input.readGroup(18,
                                        Annotation.parser(),
                                        (ExtensionRegistryLite) arg1));
                                break;
                            }
                            default: {
                                // Tags this class does not model are kept in unknownFields. A
                                // false return, such as for a stray end-group tag, stops parsing
                                // with the fields read so far.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly parsed Document travels inside the unchecked wrapper, because
                        // dynamicMethod declares no checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // I/O errors are normalised into InvalidProtocolBufferException before
                        // wrapping, as in the branch above.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Falls through: parsing done, the default instance is returned.
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking
                if (PARSER == null) {
                    // The lock is on Document.class, so this creation does not contend with the
                    // separate locks used by Annotation and Header.
                    synchronized (Document.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Reached for any MethodToInvoke not handled above.
        throw new UnsupportedOperationException();
    }


    /**
     * <code>optional string path = 6;</code>
     */
    public boolean hasPath() { return ((bitField0_ & 0x00000004) == 0x00000004); }

    /**
     * <code>optional string path = 6;</code>
     */
    public String getPath() { return path_; }


    /**
     * <code>optional int32 count = 7;</code>
     */
    public boolean hasCount() { return ((bitField0_ & 0x00000008) == 0x00000008); }


    /**
     * Mirrors writeTo field by field so that the cached total equals the bytes writeTo produces.
     * Each repeated element adds its own tag and length prefix. Example: label "ab" with nothing
     * else set gives 1 (tag 34) + 1 (length) + 2 = 4 bytes.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        // -1 means not yet computed; once stored, the cached value is returned without looking at
        // the fields again.
        if (size != -1) return size;

        size = 0;
        for (int i = 0; i < items_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, items_.get(i));
        }
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeStringSize(4, getLabel());
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(5, getKind());
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeStringSize(6, getPath());
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            // A negative count takes 10 value bytes, because int32 values are sign-extended to 64
            // bits on the wire.
            size += CodedOutputStream
                    .computeInt32Size(7, count_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            size += CodedOutputStream.computeStringSize(8, getSummary());
        }
        for (int i = 0; i < links_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(9, links_.get(i));
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeStringSize(10, getOwner());
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            size += CodedOutputStream.computeStringSize(11, getSource());
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeStringSize(12, getTarget());
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            size += CodedOutputStream.computeStringSize(13, getVersion());
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            size += CodedOutputStream.computeStringSize(14, getRegion());
        }
        if ((bitField0_ & 0x00000400) == 0x00000400) {
            // Field 15 has a 1-byte tag, so active costs 2 bytes, while enabled at field 16 costs
            // 3.
            size += CodedOutputStream.computeBoolSize(15, active_);
        }
        if ((bitField0_ & 0x00000800) == 0x00000800) {
            size += CodedOutputStream.computeBoolSize(16, enabled_);
        }
        if ((bitField0_ & 0x00001000) == 0x00001000) {
            size += CodedOutputStream.computeStringSize(17, getComment());
        }
        for (int i = 0; i < groups_.size(); i++) {
            // computeGroupSize counts the start tag, the end tag and the Annotation's own size. A
            // group holding only level 5 costs 2 (tag 147) + 3 + 2 (tag 148) = 7 bytes.
            size += CodedOutputStream
                    .computeGroupSize(18, groups_.get(i));
        }
        // Unknown fields kept from parsing are counted too, because writeTo replays them.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * <code>optional string summary = 8;</code>
     */
    public boolean hasSummary() { return ((bitField0_ & 0x00000010) == 0x00000010); }
    /**
     * <code>optional string summary = 8;</code>
     */
    public String getSummary() { return summary_; }


    public boolean hasOwner() { return ((bitField0_ & 0x00000020) == 0x00000020); }
    public String getOwner() { return owner_; }


    public boolean hasSource() { return ((bitField0_ & 0x00000040) == 0x00000040); }
    public String getSource() { return source_; }


    public boolean hasTarget() { return ((bitField0_ & 0x00000080) == 0x00000080); }
    public String getTarget() { return target_; }

    public boolean hasVersion() { return ((bitField0_ & 0x00000100) == 0x00000100); }
    public String getVersion() { return version_; }


    public boolean hasRegion() { return ((bitField0_ & 0x00000200) == 0x00000200); }
    public String getRegion() { return region_; }

    /**
     * false is also the field's default value, so only this bit separates an explicit false from
     * an absent field; hasEnabled works the same way.
     */
    public boolean hasActive() { return ((bitField0_ & 0x00000400) == 0x00000400); }

    public boolean hasEnabled() { return ((bitField0_ & 0x00000800) == 0x00000800); }


    public boolean hasComment() { return ((bitField0_ & 0x00001000) == 0x00001000); }

    public String getComment() { return comment_; }

    public static Parser<Document> parser() {return DEFAULT_INSTANCE.getParserForType();}


    /**
     * Returns the shared frozen instance rather than a fresh one.
     */
    public static Document getDefaultInstance() {return DEFAULT_INSTANCE;}

    /**
     * <code>optional string label = 4;</code>
     */
    public boolean hasLabel() { return ((bitField0_ & 0x00000001) == 0x00000001); }

    /**
     * <code>optional string label = 4;</code>
     */
    public String getLabel() { return label_; }

    /**
     * <code>optional string kind = 5;</code>
     */
    public boolean hasKind() { return ((bitField0_ & 0x00000002) == 0x00000002); }
    /**
     * <code>optional string kind = 5;</code>
     */
    public String getKind() { return kind_; }



    /**
     * Field order and presence checks match getSerializedSize exactly. writeGroup emits start tag
     * 147, the Annotation's fields, then end tag 148.
     */
    @Override
    public void writeTo(CodedOutputStream outputStream) throws IOException {

        for (int i = 0; i < items_.size(); i++) {
            outputStream.writeMessage(3, items_.get(i));
        }
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            outputStream.writeString(4, getLabel());
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            outputStream.writeString(5, getKind());
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            outputStream.writeString(6, getPath());
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            outputStream.writeInt32(7, count_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            outputStream.writeString(8, getSummary());
        }
        for (int i = 0; i < links_.size(); i++) {
            outputStream.writeMessage(9, links_.get(i));
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            outputStream.writeString(10, getOwner());
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            outputStream.writeString(11, getSource());
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            outputStream.writeString(12, getTarget());
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            outputStream.writeString(13, getVersion());
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            outputStream.writeString(14, getRegion());
        }
        if ((bitField0_ & 0x00000400) == 0x00000400) {
            outputStream.writeBool(15, active_);
        }
        if ((bitField0_ & 0x00000800) == 0x00000800) {
            outputStream.writeBool(16, enabled_);
        }
        if ((bitField0_ & 0x00001000) == 0x00001000) {
            outputStream.writeString(17, getComment());
        }
        for (int i = 0; i < groups_.size(); i++) {
            outputStream.writeGroup(18, groups_.get(i));
        }
        // Unknown fields come last, so data this class does not model is written back after the
        // known fields.
        unknownFields.writeTo(outputStream);
    }

    /**
     * Empty interface shared by Annotation and its builder, adding nothing beyond
     * MessageLiteOrBuilder.
     */
    public interface AnnotationOrBuilder extends MessageLiteOrBuilder {}

}
