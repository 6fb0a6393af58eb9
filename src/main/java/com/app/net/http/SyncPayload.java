/*
 * A Protocol Buffers lite message with three optional strings, an optional bool and three repeated
 * sub-message lists. Parsing runs through the MERGE_FROM_STREAM branch of dynamicMethod, which
 * sets presence bits for the scalar fields and appends each list element as it arrives. writeTo
 * and getSerializedSize then emit each scalar only when its bit is set, and each list element by
 * element, in field-number order. MAKE_IMMUTABLE freezes the lists, and the parse copies any list
 * that is not modifiable before adding to it, so neither the shared empty list nor a frozen list
 * is changed in place.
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

@SuppressWarnings("ALL")
public final class SyncPayload extends GeneratedMessageLite<SyncPayload, SyncPayload.SyncPayloadBuilder> implements SyncPayloadOrBuilder {
    /**
     * Frozen empty payload created in the static block. Its three lists are made immutable there,
     * and builders start from it.
     */
    private static final SyncPayload DEFAULT_INSTANCE;
    private static volatile Parser<SyncPayload> parser;
    /**
     * Bits are 1 label, 2 description, 4 enabled and 8 owner, so a payload with label and owner
     * set holds 9. The lists have no bit and are written whenever they hold elements.
     */
    private int presence;
    private String label_ = "";
    private String description_ = "";
    /**
     * Defaults to false; hasEnabled, not this value, tells an explicit false from an absent flag.
     */
    private boolean enabled_;
    /**
     * All three lists begin as the shared empty protobuf list and are replaced by a mutable copy
     * when their first element is parsed.
     */
    private Internal.ProtobufList<SyncEntry> entries_ = emptyProtobufList();
    private Internal.ProtobufList<SyncFolder> folders_ = emptyProtobufList();
    private Internal.ProtobufList<SyncTag> tags_ = emptyProtobufList();
    private String owner_ = "";

    private SyncPayload() {
    }

    public static SyncPayload defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<SyncPayload> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public boolean hasLabel() {
        return (this.presence & 1) == 1;
    }

    public String getLabel() {
        return this.label_;
    }

    public boolean hasDescription() {
        return (this.presence & 2) == 2;
    }

    public String getDescription() {
        return this.description_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke invoke, Object arg0, Object arg1) {
        Object result = this;
        switch(invoke) {
        case NEW_MUTABLE_INSTANCE: {
            result = new SyncPayload();
            break;
        }
        case IS_INITIALIZED: {
            result = DEFAULT_INSTANCE;
            break;
        }
        case NEW_BUILDER: {
            result = new SyncPayloadBuilder();
            break;
        }
        // The lists are the only mutable containers here, so they are the only fields frozen; any
        // later add has to go through a fresh mutableCopy.
        case MAKE_IMMUTABLE: {
            this.entries_.makeImmutable();
            this.folders_.makeImmutable();
            this.tags_.makeImmutable();
            result = null;
            break;
        }
        // Scalars are combined using their presence flags, while visitList decides how each pair
        // of lists combines; only the merge visitor ORs other's bits into presence.
        case VISIT: {
            Visitor visitor = (Visitor)arg0;
            SyncPayload other = (SyncPayload)arg1;
            this.label_ = visitor.visitString(this.hasLabel(), this.label_, other.hasLabel(), other.label_);
            this.description_ = visitor.visitString(this.hasDescription(), this.description_, other.hasDescription(), other.description_);
            this.enabled_ = visitor.visitBoolean(this.hasEnabled(), this.enabled_, other.hasEnabled(), other.enabled_);
            this.entries_ = visitor.visitList(this.entries_, other.entries_);
            this.folders_ = visitor.visitList(this.folders_, other.folders_);
            this.tags_ = visitor.visitList(this.tags_, other.tags_);
            this.owner_ = visitor.visitString(this.hasOwner(), this.owner_, other.hasOwner(), other.owner_);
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
                    // Tags decode as field << 3 | wire type. 10, 18 and 82 are strings for fields
                    // 1, 2 and 10; 24 is field 3 as a varint; 34, 42 and 50 are the sub-message
                    // lists of fields 4, 5 and 6.
                    int tag = input.readTag();
                    switch(tag) {
                    case 0: {
                        done = true;
                        break;
                    }
                    case 10: {
                        String value = input.readString();
                        this.presence |= 1;
                        this.label_ = value;
                        break;
                    }
                    case 18: {
                        String value = input.readString();
                        this.presence |= 2;
                        this.description_ = value;
                        break;
                    }
                    case 24: {
                        this.presence |= 4;
                        this.enabled_ = input.readBool();
                        break;
                    }
                    case 34: {
                        // The list may still be the shared empty list or one frozen by
                        // MAKE_IMMUTABLE, so it is copied before the first add; later elements
                        // append in stream order.
                        if (!this.entries_.isModifiable()) {
                            this.entries_ = GeneratedMessageLite.mutableCopy(this.entries_);
                        }
                        this.entries_.add(input.readMessage(SyncEntry.parser(), extensionRegistry));
                        break;
                    }
                    case 42: {
                        if (!this.folders_.isModifiable()) {
                            this.folders_ = GeneratedMessageLite.mutableCopy(this.folders_);
                        }
                        this.folders_.add(input.readMessage(SyncFolder.parser(), extensionRegistry));
                        break;
                    }
                    case 50: {
                        if (!this.tags_.isModifiable()) {
                            this.tags_ = GeneratedMessageLite.mutableCopy(this.tags_);
                        }
                        this.tags_.add(input.readMessage(SyncTag.parser(), extensionRegistry));
                        break;
                    }
                    // Field 10 skips numbers 7 to 9, so tags for those fields reach
                    // parseUnknownField and are kept as unknown fields.
                    case 82: {
                        String value = input.readString();
                        this.presence |= 8;
                        this.owner_ = value;
                        break;
                    }
                    default: {
                        // A false return ends the loop; otherwise the unrecognised bytes are kept
                        // and writeTo writes them out again.
                        boolean handled = this.parseUnknownField(tag, input);
                        if (!handled) {
                            done = true;
                        }
                        break;
                    }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Failures escape as a RuntimeException wrapping the protobuf exception, with
                    // the partly filled payload attached.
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
        // Builds the single shared parser lazily; the second null check inside the lock keeps two
        // racing threads from each creating one.
        case GET_PARSER: {
            if (parser == null) {
                synchronized(SyncPayload.class) {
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

    public boolean hasEnabled() {
        return (this.presence & 4) == 4;
    }

    public boolean hasOwner() {
        return (this.presence & 8) == 8;
    }

    public String getOwner() {
        return this.owner_;
    }

    /**
     * Adds one tagged entry per list element, so three folders cost three tag bytes plus their
     * lengths and contents, while an empty list adds nothing. A set enabled flag costs 2 bytes,
     * one for the tag and one for the value. The total is cached in memoizedSerializedSize, where
     * -1 means not yet computed.
     */
    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size == -1) {
            size = 0;
            if ((this.presence & 1) == 1) {
                size += CodedOutputStream.computeStringSize(1, this.getLabel());
            }
            if ((this.presence & 2) == 2) {
                size += CodedOutputStream.computeStringSize(2, this.getDescription());
            }
            if ((this.presence & 4) == 4) {
                size += CodedOutputStream.computeBoolSize(3, this.enabled_);
            }
            for(int i = 0; i < this.entries_.size(); ++i) {
                size += CodedOutputStream.computeMessageSize(4, this.entries_.get(i));
            }
            for(int i = 0; i < this.folders_.size(); ++i) {
                size += CodedOutputStream.computeMessageSize(5, this.folders_.get(i));
            }
            for(int i = 0; i < this.tags_.size(); ++i) {
                size += CodedOutputStream.computeMessageSize(6, this.tags_.get(i));
            }
            if ((this.presence & 8) == 8) {
                size += CodedOutputStream.computeStringSize(10, this.getOwner());
            }
            size += this.unknownFields.getSerializedSize();
            this.memoizedSerializedSize = size;
        }
        return size;
    }

    /**
     * Writes in the same order and under the same field numbers that getSerializedSize sums: 1, 2,
     * 3, each element of 4, 5 and 6, then 10 and the unknown fields. The two methods must
     * therefore change together.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((this.presence & 1) == 1) {
            output.writeString(1, this.getLabel());
        }
        if ((this.presence & 2) == 2) {
            output.writeString(2, this.getDescription());
        }
        if ((this.presence & 4) == 4) {
            output.writeBool(3, this.enabled_);
        }
        for(int i = 0; i < this.entries_.size(); ++i) {
            output.writeMessage(4, this.entries_.get(i));
        }
        for(int i = 0; i < this.folders_.size(); ++i) {
            output.writeMessage(5, this.folders_.get(i));
        }
        for(int i = 0; i < this.tags_.size(); ++i) {
            output.writeMessage(6, this.tags_.get(i));
        }
        if ((this.presence & 8) == 8) {
            output.writeString(10, this.getOwner());
        }
        this.unknownFields.writeTo(output);
    }

    static {
        // Freezing at class load also freezes the three empty lists through MAKE_IMMUTABLE.
        DEFAULT_INSTANCE = new SyncPayload();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Seeded from the frozen empty payload and created by NEW_BUILDER; it declares no setters of
     * its own.
     */
    public static final class SyncPayloadBuilder extends GeneratedMessageLite.Builder<SyncPayload, SyncPayloadBuilder> implements SyncPayloadOrBuilder {
        private SyncPayloadBuilder() {
            super(SyncPayload.DEFAULT_INSTANCE);
        }

    }
}
