/*
 * Defines a protobuf-lite message with int32, bool, nested-message and repeated fields, plus a
 * nested Item message that travels as a protobuf group. Parsing runs through the MERGE_FROM_STREAM
 * branch of dynamicMethod, which reads one tag at a time into a mutable instance and records each
 * non-repeated field's presence in bitField0_. writeTo and getSerializedSize then emit only the
 * fields whose bit is set, in the same field order, so the two methods must be kept in step. A
 * frozen shared default instance seeds the Builder and the lazily built parser.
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

public final class Container extends GeneratedMessageLite<Container, Container.Builder> implements ContainerOrBuilder {
    /**
     * Shared empty prototype, frozen by the static block at the end of the class; static
     * initializers run in textual order, so this object already exists when that block runs.
     */
    private static final Container DEFAULT_INSTANCE = new Container();
    /**
     * Created lazily in GET_PARSER; it is volatile so the double-checked locking there hands other
     * threads a fully built parser.
     */
    private static volatile Parser<Container> PARSER;
    private Attributes attributes_;
    /**
     * Presence bits: 1 sequence, 2 priority, 4 header, 8 enabled, 16 attributes, 32 details; the
     * repeated fields have no bit and count as present when non-empty.
     */
    private int bitField0_;
    private Details details_;
    private boolean enabled_;
    private Record header_;
    private int priority_;
    private int sequence_;
    /**
     * Starts as the shared immutable empty list; MERGE_FROM_STREAM swaps in a mutable copy before
     * the first add, and MAKE_IMMUTABLE freezes it again.
     */
    private Internal.ProtobufList<Annotation> annotations_ = emptyProtobufList();
    private Internal.ProtobufList<Item> items_ = emptyProtobufList();

    public interface ItemOrBuilder extends MessageLiteOrBuilder {
    }

    /**
     * Nested message held in items_ and written as group 9, so its parse loop ends at that group's
     * end tag rather than at the end of input.
     */
    public static final class Item extends GeneratedMessageLite<Item, Item.Builder> implements ItemOrBuilder {
        private static final Item DEFAULT_INSTANCE = new Item();
        private static volatile Parser<Item> PARSER;
        /**
         * Presence bits: 1 timestamp, 2 count, 4 total, 8 meta.
         */
        private int bitField0_;
        private int count_;
        private Attributes meta_;
        private long timestamp_;
        private long total_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Item, Builder> implements ItemOrBuilder {
            /**
             * The constructor is private, so builders come only from the NEW_BUILDER branch of
             * dynamicMethod; the default instance is passed as the prototype.
             */
            private Builder() {
                super(Item.DEFAULT_INSTANCE);
            }
        }

        private Item() {
        }

        public final boolean hasTimestamp() {
            return (this.bitField0_ & 1) == 1;
        }

        public final boolean hasCount() {
            return (this.bitField0_ & 2) == 2;
        }

        public final boolean hasTotal() {
            return (this.bitField0_ & 4) == 4;
        }

        /**
         * Never returns null: when meta_ is unset, the Attributes default instance stands in, and
         * this is also the value writeTo sends under bit 8.
         */
        public final Attributes getMeta() {
            return this.meta_ == null ? Attributes.getDefaultInstance() : this.meta_;
        }

        /**
         * Writes fields in ascending field-number order, each only when its presence bit is set,
         * then appends unknown fields kept from parsing so they survive a round trip.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) == 1) {
                output.writeFixed64(10, this.timestamp_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeInt32(11, this.count_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeInt64(12, this.total_);
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeMessage(15, getMeta());
            }
            this.unknownFields.writeTo(output);
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            Visitor visitor;
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Item();
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case VISIT:
                    visitor = (Visitor) arg0;
                    Item other = (Item) arg1;
                    this.timestamp_ = visitor.visitLong(hasTimestamp(), this.timestamp_, other.hasTimestamp(), other.timestamp_);
                    this.count_ = visitor.visitInt(hasCount(), this.count_, other.hasCount(), other.count_);
                    this.total_ = visitor.visitLong(hasTotal(), this.total_, other.hasTotal(), other.total_);
                    this.meta_ = visitor.visitMessage(this.meta_, other.meta_);
                    // With the merge visitor, presence bits from other are ORed in, so a field set
                    // there counts as set here; other visitors leave bitField0_ as it is.
                    if (visitor == MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= other.bitField0_;
                    }
                    return this;
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        Attributes.Builder subBuilder;
                        try {
                            // A tag is the field number shifted left three bits plus the wire
                            // type: 81 = 10<<3|1 (fixed64 timestamp), 88 = 11<<3|0 and 96 =
                            // 12<<3|0 (varints), and 122 = 15<<3|2 (length-delimited meta); a tag
                            // of 0 means the input is exhausted.
                            int tag = input.readTag();
                            if (tag != 0) {
                                if (tag == 81) {
                                    this.bitField0_ |= 1;
                                    this.timestamp_ = input.readFixed64();
                                } else if (tag == 88) {
                                    this.bitField0_ |= 2;
                                    this.count_ = input.readInt32();
                                } else if (tag == 96) {
                                    this.bitField0_ |= 4;
                                    this.total_ = input.readInt64();
                                } else if (tag == 122) {
                                    subBuilder = null;
                                    // If meta was already read, the new occurrence is merged into
                                    // the earlier value instead of replacing it, which is
                                    // protobuf's rule for a singular message field that appears
                                    // twice.
                                    if ((this.bitField0_ & 8) == 8) {
                                        subBuilder = this.meta_.toBuilder();
                                    }
                                    this.meta_ = input.readMessage(Attributes.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(this.meta_);
                                        this.meta_ = subBuilder.buildPartial();
                                    }
                                    this.bitField0_ |= 8;
                                } else if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                            } else {
                                done = true;
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so a parse failure
                            // travels as a RuntimeException wrapping an
                            // InvalidProtocolBufferException that carries this partly filled
                            // message.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e2) {
                            // Plain I/O errors are first turned into
                            // InvalidProtocolBufferException, so the wrapped cause is always of
                            // that one type.
                            throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // Fields were merged into this instance; the default instance is returned.
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case GET_PARSER:
                    // Double-checked locking: the unsynchronised read skips the lock after the
                    // first call, and the second check stops two threads that both saw null from
                    // each building a parser.
                    if (PARSER == null) {
                        synchronized (Item.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    break;
            }
            throw new UnsupportedOperationException();
        }

        /**
         * The result is cached in memoizedSerializedSize, where -1 means not yet computed. For
         * example, a timestamp alone costs 9 bytes (a one-byte tag 81 plus eight fixed bytes). A
         * count of 5 adds 2 bytes, while a negative count adds 11, because negative int32 values
         * are sign-extended to ten varint bytes.
         */
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeFixed64Size(10, this.timestamp_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeInt32Size(11, this.count_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeInt64Size(12, this.total_);
            }
            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeMessageSize(15, getMeta());
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Goes through getParserForType, which reaches the GET_PARSER branch of dynamicMethod.
         */
        public static Parser<Item> getParser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            // Runs the MAKE_IMMUTABLE branch on the shared default instance once the class loads;
            // Item has no lists, so that branch has nothing to freeze.
            DEFAULT_INSTANCE.makeImmutable();
        }
    }

    /**
     * The constructor is private, so builders are created only through the NEW_BUILDER branch.
     */
    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<Container, Builder> implements ContainerOrBuilder {
        private Builder() {
            super(Container.DEFAULT_INSTANCE);
        }
    }

    private Container() {
    }

    public final boolean hasSequence() {
        return (this.bitField0_ & 1) == 1;
    }

    public final int getSequence() {
        return this.sequence_;
    }

    public final boolean hasPriority() {
        return (this.bitField0_ & 2) == 2;
    }

    /**
     * header_ stays null until a header is read or merged; the Record default instance stands in,
     * so writeTo never hands null to writeMessage.
     */
    public final Record getHeader() {
        return this.header_ == null ? Record.getDefaultInstance() : this.header_;
    }

    public final boolean hasEnabled() {
        return (this.bitField0_ & 8) == 8;
    }

    /**
     * Fields go out in ascending field-number order 5, 6, 7, 9, 13, 14, 16, 17, matching
     * getSerializedSize; each item is framed by start-group and end-group tags for field 9 instead
     * of a length prefix.
     */
    public final void writeTo(CodedOutputStream output) throws IOException {
        int i;
        if ((this.bitField0_ & 1) == 1) {
            output.writeInt32(5, this.sequence_);
        }
        if ((this.bitField0_ & 2) == 2) {
            output.writeInt32(6, this.priority_);
        }
        if ((this.bitField0_ & 4) == 4) {
            output.writeMessage(7, getHeader());
        }
        for (i = 0; i < this.items_.size(); i++) {
            output.writeGroup(9, this.items_.get(i));
        }
        if ((this.bitField0_ & 8) == 8) {
            output.writeBool(13, this.enabled_);
        }
        for (i = 0; i < this.annotations_.size(); i++) {
            output.writeMessage(14, this.annotations_.get(i));
        }
        if ((this.bitField0_ & 16) == 16) {
            output.writeMessage(16, getAttributes());
        }
        if ((this.bitField0_ & 32) == 32) {
            output.writeMessage(17, getDetails());
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Container();
            case NEW_BUILDER:
                return new Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                Container other = (Container) arg1;
                this.sequence_ = visitor.visitInt(hasSequence(), this.sequence_, other.hasSequence(), other.sequence_);
                this.priority_ = visitor.visitInt(hasPriority(), this.priority_, other.hasPriority(), other.priority_);
                this.header_ = visitor.visitMessage(this.header_, other.header_);
                // For repeated fields the visitor combines the two lists instead of comparing
                // presence bits, because lists have no bit in bitField0_.
                this.items_ = visitor.visitList(this.items_, other.items_);
                this.enabled_ = visitor.visitBoolean(hasEnabled(), this.enabled_, other.hasEnabled(), other.enabled_);
                this.annotations_ = visitor.visitList(this.annotations_, other.annotations_);
                this.attributes_ = visitor.visitMessage(this.attributes_, other.attributes_);
                this.details_ = visitor.visitMessage(this.details_, other.details_);
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= other.bitField0_;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Tags 40 and 48 are varints for fields 5 and 6, 58 = 7<<3|2 is the
                        // header, 75 = 9<<3|3 starts an item group, 104 is the bool for field 13
                        // and 114 is an annotation. Fields 16 and 17 use the two-byte tags 130 and
                        // 138.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 40:
                                this.bitField0_ |= 1;
                                this.sequence_ = input.readInt32();
                                break;
                            case 48:
                                this.bitField0_ |= 2;
                                this.priority_ = input.readInt32();
                                break;
                            case 58: {
                                Record.RecordBuilder subBuilder = null;
                                // A second header occurrence is merged into the first, as for
                                // Item's meta.
                                if ((this.bitField0_ & 4) == 4) {
                                    subBuilder = this.header_.toBuilder();
                                }
                                this.header_ = input.readMessage(Record.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(this.header_);
                                    this.header_ = subBuilder.buildPartial();
                                }
                                this.bitField0_ |= 4;
                                break;
                            }
                            case 75:
                                // A list taken from the default instance or from a finished
                                // message is immutable, so it is copied once; later adds reuse the
                                // copy because isModifiable then holds.
                                if (!this.items_.isModifiable()) {
                                    this.items_ = GeneratedMessageLite.mutableCopy(this.items_);
                                }
                                // readGroup parses Item fields until the matching end-group tag
                                // for field 9, so items carry no length prefix.
                                this.items_.add(input.readGroup(9, Item.getParser(), extensionRegistry));
                                break;
                            case 104:
                                this.bitField0_ |= 8;
                                this.enabled_ = input.readBool();
                                break;
                            case 114:
                                if (!this.annotations_.isModifiable()) {
                                    this.annotations_ = GeneratedMessageLite.mutableCopy(this.annotations_);
                                }
                                this.annotations_.add(input.readMessage(Annotation.parser(), extensionRegistry));
                                break;
                            case 130: {
                                Attributes.Builder subBuilder = null;
                                if ((this.bitField0_ & 16) == 16) {
                                    subBuilder = this.attributes_.toBuilder();
                                }
                                this.attributes_ = input.readMessage(Attributes.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(this.attributes_);
                                    this.attributes_ = subBuilder.buildPartial();
                                }
                                this.bitField0_ |= 16;
                                break;
                            }
                            case 138: {
                                Details.Builder subBuilder = null;
                                if ((this.bitField0_ & 32) == 32) {
                                    subBuilder = this.details_.toBuilder();
                                }
                                this.details_ = input.readMessage(Details.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(this.details_);
                                    this.details_ = subBuilder.buildPartial();
                                }
                                this.bitField0_ |= 32;
                                break;
                            }
                            // Unknown tags are stored so they can be written out again; a false
                            // return, such as on a stray end-group tag, ends the loop.
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                    break;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e2) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Fields were merged into this instance; the default instance is returned.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezes both lists so a finished message, including the default instance, cannot
                // be changed through them.
                this.items_.makeImmutable();
                this.annotations_.makeImmutable();
                return null;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (Container.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                break;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the Attributes default instance while attributes_ is unset, so callers never get
     * null.
     */
    public final Attributes getAttributes() {
        return this.attributes_ == null ? Attributes.getDefaultInstance() : this.attributes_;
    }

    public final Details getDetails() {
        return this.details_ == null ? Details.getDefaultInstance() : this.details_;
    }

    /**
     * Same cached sizing as Item. For example, sequence 300 costs 3 bytes (tag 40 plus a two-byte
     * varint). Attributes and details each add their encoded length, a length varint and a
     * two-byte tag, because field numbers from 16 up no longer fit in a one-byte tag.
     */
    public final int getSerializedSize() {
        int i = 0;
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField0_ & 1) == 1) {
            size = 0 + CodedOutputStream.computeInt32Size(5, this.sequence_);
        }
        if ((this.bitField0_ & 2) == 2) {
            size += CodedOutputStream.computeInt32Size(6, this.priority_);
        }
        if ((this.bitField0_ & 4) == 4) {
            size += CodedOutputStream.computeMessageSize(7, getHeader());
        }
        for (int i2 = 0; i2 < this.items_.size(); i2++) {
            size += CodedOutputStream.computeGroupSize(9, this.items_.get(i2));
        }
        if ((this.bitField0_ & 8) == 8) {
            size += CodedOutputStream.computeBoolSize(13, this.enabled_);
        }
        // Reuses i, still 0 here, to walk the annotations.
        while (i < this.annotations_.size()) {
            size += CodedOutputStream.computeMessageSize(14, this.annotations_.get(i));
            i++;
        }
        if ((this.bitField0_ & 16) == 16) {
            size += CodedOutputStream.computeMessageSize(16, getAttributes());
        }
        if ((this.bitField0_ & 32) == 32) {
            size += CodedOutputStream.computeMessageSize(17, getDetails());
        }
        size += this.unknownFields.getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    /**
     * Shared frozen instance with every field unset and both lists empty.
     */
    public static Container getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Container> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    static {
        // Runs MAKE_IMMUTABLE on the default instance so its empty lists are frozen before the
        // class is first used.
        DEFAULT_INSTANCE.makeImmutable();
    }
}
