/*
 * Decodes a record that carries an id, a title, repeated offers, images and child records of its
 * own type, several nested messages, and three trailing string or byte fields. Everything else
 * read from the wire stays in unknownFields. The MERGE_FROM_STREAM loop maps each wire tag to a
 * field and sets the matching presence bit. getSerializedSize and writeTo then walk the same
 * fields in field-number order under those bits, and the getters return defaults for nested
 * messages that were never set. Repeated lists stay shared empty lists until their first add, and
 * MAKE_IMMUTABLE freezes them. Changes after parsing go only through the builder, which copies the
 * instance before clearing anything.
 */
package com.app.net.http;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

/**
 * Lite protobuf message for one store document (DocV2). Only the fields read by the app are
 * kept as fields; all others stay in unknownFields and are written back unchanged.
 */
public final class SyncFolder extends GeneratedMessageLite<SyncFolder, SyncFolder.SyncFolderBuilder> implements MessageOrBuilder {
    private static final SyncFolder DEFAULT_INSTANCE;
    /**
     * Created on the first GET_PARSER call under the class lock. It is volatile so that other
     * threads see the finished parser.
     */
    private static volatile Parser<SyncFolder> PARSER;
    /**
     * Presence bits: 0x1 docid, 0x2 title, 0x4 availability, 0x8 details, 0x10 aggregateRating, 0x20 relatedLinks, 0x40 translatedDescriptionHtml, 0x80 serverLogsCookie, 0x100 promotionalDescription.
     */
    private int bitField0_;
    /**
     * Singular string fields start as "". Whether they are written depends on their presence bit,
     * not on whether the string is empty.
     */
    private String docid_ = "";
    private String title_ = "";
    /**
     * Repeated fields have no presence bit. An empty list means nothing is written for that field
     * number.
     */
    private Internal.ProtobufList<Offer> offer_ = emptyProtobufList();
    /**
     * Nested message fields stay null until they are parsed. The getters substitute the type's
     * default instance, and bits 0x4, 0x8, 0x10 and 0x20 record which of them were set.
     */
    private Container availability_;
    private Internal.ProtobufList<fa> image_ = emptyProtobufList();
    /**
     * Holds nested records of this same class, parsed recursively from field 11.
     */
    private Internal.ProtobufList<SyncFolder> child_ = emptyProtobufList();
    private DocumentDetails details_;
    private g aggregateRating_;
    private RelatedLinks relatedLinks_;
    private String translatedDescriptionHtml_ = "";
    /**
     * Kept as raw bytes. Within this class, only the clear method and the encoders touch it after
     * parsing.
     */
    private ByteString serverLogsCookie_ = ByteString.EMPTY;
    private String promotionalDescription_ = "";

    private SyncFolder() {
    }

    public static SyncFolder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<SyncFolder> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static SyncFolder parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public String getDocid() {
        return docid_;
    }

    public String getTitle() {
        return title_;
    }

    public int getOfferCount() {
        return offer_.size();
    }

    /**
     * Any index outside 0 to getOfferCount() - 1 fails with the list's IndexOutOfBoundsException.
     */
    public Offer getOffer(int index) {
        return offer_.get(index);
    }

    /**
     * Never returns null. An unset availability yields the shared default Container, so an empty
     * value and an absent one look the same to the caller.
     */
    public Container getAvailability() {
        return availability_ == null ? Container.getDefaultInstance() : availability_;
    }

    /**
     * Returns the live list itself. Once MAKE_IMMUTABLE has run, any attempt to modify it throws.
     */
    public List<fa> getImageList() {
        return image_;
    }

    public DocumentDetails getDetails() {
        return details_ == null ? DocumentDetails.getDefaultInstance() : details_;
    }

    public g getAggregateRating() {
        return aggregateRating_ == null ? g.getDefaultInstance() : aggregateRating_;
    }

    public RelatedLinks getRelatedLinks() {
        return relatedLinks_ == null ? RelatedLinks.getDefaultInstance() : relatedLinks_;
    }

    public String getTranslatedDescriptionHtml() {
        return translatedDescriptionHtml_;
    }

    public String getPromotionalDescription() {
        return promotionalDescription_;
    }

    private void clearChild() {
        // Assigning the shared empty list, instead of clearing in place, avoids touching a list
        // that may already be frozen.
        child_ = emptyProtobufList();
    }

    private void clearServerLogsCookie() {
        // Dropping bit 0x80 makes writeTo and getSerializedSize skip field 24. The next line
        // restores the default's value, ByteString.EMPTY.
        bitField0_ &= ~0x00000080;
        serverLogsCookie_ = getDefaultInstance().serverLogsCookie_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new SyncFolder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezes the three repeated lists so that a finished message, DEFAULT_INSTANCE
                // included, cannot be changed through them. The singular fields are only written
                // by this class's own private methods.
                offer_.makeImmutable();
                image_.makeImmutable();
                child_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new SyncFolderBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                SyncFolder other = (SyncFolder) arg1;
                // Scalars merge by presence bit. Under the merge visitor, a value set in other
                // overwrites this one, and an unset one leaves this one in place.
                docid_ = visitor.visitString((bitField0_ & 0x00000001) == 0x00000001, docid_, (other.bitField0_ & 0x00000001) == 0x00000001, other.docid_);
                title_ = visitor.visitString((bitField0_ & 0x00000002) == 0x00000002, title_, (other.bitField0_ & 0x00000002) == 0x00000002, other.title_);
                // Under a merge, visitList appends the other message's elements after these.
                offer_ = visitor.visitList(offer_, other.offer_);
                // Under a merge, visitMessage merges two present messages field by field and takes
                // over other's message when only that one is set.
                availability_ = visitor.visitMessage(availability_, other.availability_);
                image_ = visitor.visitList(image_, other.image_);
                child_ = visitor.visitList(child_, other.child_);
                details_ = visitor.visitMessage(details_, other.details_);
                aggregateRating_ = visitor.visitMessage(aggregateRating_, other.aggregateRating_);
                relatedLinks_ = visitor.visitMessage(relatedLinks_, other.relatedLinks_);
                translatedDescriptionHtml_ = visitor.visitString((bitField0_ & 0x00000040) == 0x00000040, translatedDescriptionHtml_, (other.bitField0_ & 0x00000040) == 0x00000040, other.translatedDescriptionHtml_);
                serverLogsCookie_ = visitor.visitByteString((bitField0_ & 0x00000080) == 0x00000080, serverLogsCookie_, (other.bitField0_ & 0x00000080) == 0x00000080, other.serverLogsCookie_);
                promotionalDescription_ = visitor.visitString((bitField0_ & 0x00000100) == 0x00000100, promotionalDescription_, (other.bitField0_ & 0x00000100) == 0x00000100, other.promotionalDescription_);
                // Only the merge visitor unions presence bits, so other visitors leave this
                // message's bits as they were.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 10 is field 1 with wire type 2. Every case here is length-delimited,
                            // so each tag equals field * 8 + 2.
                            case 10: {
                                String value = input.readString();
                                bitField0_ |= 0x00000001;
                                docid_ = value;
                                break;
                            }
                            // 42 = 5 * 8 + 2, the title field.
                            case 42: {
                                String value = input.readString();
                                bitField0_ |= 0x00000002;
                                title_ = value;
                                break;
                            }
                            // 66 is field 8. The list starts as the shared frozen empty list, so a
                            // modifiable copy is made before the first add, and later elements
                            // reuse that copy.
                            case 66: {
                                if (!offer_.isModifiable()) {
                                    offer_ = GeneratedMessageLite.mutableCopy(offer_);
                                }
                                offer_.add(input.readMessage(Offer.parser(), extensionRegistry));
                                break;
                            }
                            // 74 is field 9. If availability was already read, the new occurrence
                            // is merged into the earlier one instead of replacing it. The old
                            // value becomes a builder, the new value is merged over it, and the
                            // result is built without an initialisation check.
                            case 74: {
                                Container.Builder subBuilder = null;
                                if ((bitField0_ & 0x00000004) == 0x00000004) {
                                    subBuilder = availability_.toBuilder();
                                }
                                availability_ = input.readMessage(Container.getParser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(availability_);
                                    availability_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after the read succeeds, so a read that
                                // throws leaves presence unchanged.
                                bitField0_ |= 0x00000004;
                                break;
                            }
                            // 82 is field 10. Each image is appended the same way as an offer.
                            case 82: {
                                if (!image_.isModifiable()) {
                                    image_ = GeneratedMessageLite.mutableCopy(image_);
                                }
                                image_.add(input.readMessage(fa.parser(), extensionRegistry));
                                break;
                            }
                            // 90 is field 11. Each child is parsed with this class's own parser,
                            // so how deep children can nest is limited by the input stream's
                            // recursion limit.
                            case 90: {
                                if (!child_.isModifiable()) {
                                    child_ = GeneratedMessageLite.mutableCopy(child_);
                                }
                                child_.add(input.readMessage(SyncFolder.parser(), extensionRegistry));
                                break;
                            }
                            // 106 is field 13. An earlier occurrence is merged with the new one,
                            // as for availability.
                            case 106: {
                                DocumentDetails.DocumentDetailsBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000008) == 0x00000008) {
                                    subBuilder = details_.toBuilder();
                                }
                                details_ = input.readMessage(DocumentDetails.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(details_);
                                    details_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000008;
                                break;
                            }
                            // 114 is field 14, merged with any earlier occurrence in the same way.
                            case 114: {
                                g.Builder subBuilder = null;
                                if ((bitField0_ & 0x00000010) == 0x00000010) {
                                    subBuilder = aggregateRating_.toBuilder();
                                }
                                aggregateRating_ = input.readMessage(g.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(aggregateRating_);
                                    aggregateRating_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000010;
                                break;
                            }
                            // 122 is field 15, merged with any earlier occurrence in the same way.
                            case 122: {
                                RelatedLinks.RelatedLinksBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000020) == 0x00000020) {
                                    subBuilder = relatedLinks_.toBuilder();
                                }
                                relatedLinks_ = input.readMessage(RelatedLinks.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(relatedLinks_);
                                    relatedLinks_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000020;
                                break;
                            }
                            // 186 is field 23. From field 16 upward the tag no longer fits in 7
                            // bits, so it takes two varint bytes.
                            case 186: {
                                String value = input.readString();
                                bitField0_ |= 0x00000040;
                                translatedDescriptionHtml_ = value;
                                break;
                            }
                            // 194 is field 24. It is read as raw bytes, with no UTF-8 decoding.
                            case 194: {
                                ByteString value = input.readBytes();
                                bitField0_ |= 0x00000080;
                                serverLogsCookie_ = value;
                                break;
                            }
                            // 218 is field 27, the last declared field.
                            case 218: {
                                String value = input.readString();
                                bitField0_ |= 0x00000100;
                                promotionalDescription_ = value;
                                break;
                            }
                            default:
                                // Any other tag is kept in unknownFields. A false result marks an
                                // end-group tag and ends this message.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Errors are rethrown unchecked, with this partly parsed message attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (SyncFolder.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSerializedSize() {
        // A value other than -1 is the size cached by an earlier call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeStringSize(1, docid_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(5, title_);
        }
        // Each element pays for its own tag and length prefix. For example, one offer that encodes
        // to 10 bytes adds 1 + 1 + 10 = 12 bytes.
        for (int i = 0; i < offer_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(8, offer_.get(i));
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            // Uses the getter, just as writeTo does, so the counted size matches the bytes
            // written.
            size += CodedOutputStream.computeMessageSize(9, getAvailability());
        }
        for (int i = 0; i < image_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(10, image_.get(i));
        }
        for (int i = 0; i < child_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(11, child_.get(i));
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeMessageSize(13, getDetails());
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            size += CodedOutputStream.computeMessageSize(14, getAggregateRating());
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeMessageSize(15, getRelatedLinks());
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            // Example: the text "hi" here costs 2 tag bytes + 1 length byte + 2 data bytes = 5
            // bytes, against 4 bytes for the same text in field 5.
            size += CodedOutputStream.computeStringSize(23, translatedDescriptionHtml_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeBytesSize(24, serverLogsCookie_);
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            size += CodedOutputStream.computeStringSize(27, promotionalDescription_);
        }
        // Unknown fields come last, in the same position writeTo puts them.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in ascending field-number order, with unknown fields last.
        // getSerializedSize must add up exactly these writes, or the cached size will disagree
        // with the bytes written.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeString(1, docid_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeString(5, title_);
        }
        for (int i = 0; i < offer_.size(); i++) {
            output.writeMessage(8, offer_.get(i));
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeMessage(9, getAvailability());
        }
        for (int i = 0; i < image_.size(); i++) {
            output.writeMessage(10, image_.get(i));
        }
        for (int i = 0; i < child_.size(); i++) {
            output.writeMessage(11, child_.get(i));
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeMessage(13, getDetails());
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeMessage(14, getAggregateRating());
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            output.writeMessage(15, getRelatedLinks());
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            output.writeString(23, translatedDescriptionHtml_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            output.writeBytes(24, serverLogsCookie_);
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            output.writeString(27, promotionalDescription_);
        }
        unknownFields.writeTo(output);
    }

    public static final class SyncFolderBuilder extends GeneratedMessageLite.Builder<SyncFolder, SyncFolderBuilder> implements MessageOrBuilder {
        private SyncFolderBuilder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * copyOnWrite gives the builder its own copy before clearing, so messages already built
         * from it keep their children.
         */
        public SyncFolderBuilder clearChild() {
            copyOnWrite();
            instance.clearChild();
            return this;
        }

        /**
         * Copies the instance before clearing, so earlier built messages keep their cookie.
         */
        public SyncFolderBuilder clearServerLogsCookie() {
            copyOnWrite();
            instance.clearServerLogsCookie();
            return this;
        }
    }

    static {
        // Runs once at class load, before parser(), parseFrom or the builder can use the instance.
        DEFAULT_INSTANCE = new SyncFolder();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
