/*
 * Protobuf-lite message with one int32 and six string fields, numbered 1 to 7, each tracked by a
 * presence bit in bitField0_. MERGE_FROM_STREAM fills a mutable instance from wire tags, and
 * writeTo emits the set fields in field-number order. getSerializedSize computes the matching byte
 * count, and VISIT merges another instance field by field. The frozen shared default instance
 * seeds the Builder and the lazily built parser.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class TextRecord extends GeneratedMessageLite<TextRecord, TextRecord.Builder> implements TextRecordOrBuilder {
    /**
     * Frozen by the static block at the end of the class and shared by the Builder and the parser.
     */
    private static final TextRecord defaultInstance = new TextRecord();
    private static volatile Parser<TextRecord> PARSER;
    private int number_;
    /**
     * The strings start as "" so getters never return null even when a field is unset; whether a
     * field is set is read only from bitField0_.
     */
    private String name_ = "";
    private String kind_ = "";
    private String label_ = "";
    private String title_ = "";
    private String source_ = "";
    private String detail_ = "";
    /**
     * Bit 2^(n-1) marks field n: 1 number, 2 name, 4 kind, 8 label, 16 title, 32 source, 64
     * detail.
     */
    private int bitField0_;

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<TextRecord, Builder> implements TextRecordOrBuilder {
        private Builder() {
            super(TextRecord.defaultInstance);
        }
    }

    private TextRecord() {
    }

    public boolean hasName() {
        return (this.bitField0_ & 2) == 2;
    }

    public String getName() {
        return this.name_;
    }

    public boolean hasNumber() {
        return (this.bitField0_ & 1) == 1;
    }

    public boolean hasKind() {
        return (this.bitField0_ & 4) == 4;
    }

    public String getKind() {
        return this.kind_;
    }

    public boolean hasLabel() {
        return (this.bitField0_ & 8) == 8;
    }

    public String getLabel() {
        return this.label_;
    }

    public boolean hasSource() {
        return (this.bitField0_ & 32) == 32;
    }

    public String getSource() {
        return this.source_;
    }

    public boolean hasDetail() {
        return (this.bitField0_ & 64) == 64;
    }

    public String getDetail() {
        return this.detail_;
    }

    public boolean hasTitle() {
        return (this.bitField0_ & 16) == 16;
    }

    public String getTitle() {
        return this.title_;
    }

    /**
     * Strings go out as length-prefixed UTF-8 in field order 1 to 7, each only if its bit is set,
     * followed by unknown fields kept from parsing.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((this.bitField0_ & 1) == 1) {
            output.writeInt32(1, this.number_);
        }
        if ((this.bitField0_ & 2) == 2) {
            output.writeString(2, getName());
        }
        if ((this.bitField0_ & 4) == 4) {
            output.writeString(3, getKind());
        }
        if ((this.bitField0_ & 8) == 8) {
            output.writeString(4, getLabel());
        }
        if ((this.bitField0_ & 16) == 16) {
            output.writeString(5, getTitle());
        }
        if ((this.bitField0_ & 32) == 32) {
            output.writeString(6, getSource());
        }
        if ((this.bitField0_ & 64) == 64) {
            output.writeString(7, getDetail());
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new TextRecord();
            case NEW_BUILDER:
                return new Builder();
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case IS_INITIALIZED:
                return defaultInstance;
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                TextRecord other = (TextRecord) arg1;
                // Under the merge visitor, a field that is set in other overwrites this one, and
                // the OR of bitField0_ below marks it as set here.
                this.number_ = visitor.visitInt(hasNumber(), this.number_, other.hasNumber(), other.number_);
                this.name_ = visitor.visitString(hasName(), this.name_, other.hasName(), other.name_);
                this.kind_ = visitor.visitString(hasKind(), this.kind_, other.hasKind(), other.kind_);
                this.label_ = visitor.visitString(hasLabel(), this.label_, other.hasLabel(), other.label_);
                this.title_ = visitor.visitString(hasTitle(), this.title_, other.hasTitle(), other.title_);
                this.source_ = visitor.visitString(hasSource(), this.source_, other.hasSource(), other.source_);
                this.detail_ = visitor.visitString(hasDetail(), this.detail_, other.hasDetail(), other.detail_);
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= other.bitField0_;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Tag 8 = 1<<3|0 is the int32 number; 18, 26, 34, 42, 50 and 58 are fields
                        // 2 to 7 with wire type 2 (length-delimited); tag 0 ends the input.
                        int tag = input.readTag();
                        if (tag != 0) {
                            if (tag == 8) {
                                this.bitField0_ |= 1;
                                this.number_ = input.readInt32();
                            } else if (tag == 18) {
                                // The string is read before the bit is set, so if readString
                                // throws, this field's bit and value stay as they were.
                                String s = input.readString();
                                this.bitField0_ |= 2;
                                this.name_ = s;
                            } else if (tag == 26) {
                                String s2 = input.readString();
                                this.bitField0_ |= 4;
                                this.kind_ = s2;
                            } else if (tag == 34) {
                                String s3 = input.readString();
                                this.bitField0_ |= 8;
                                this.label_ = s3;
                            } else if (tag == 42) {
                                String s4 = input.readString();
                                this.bitField0_ |= 16;
                                this.title_ = s4;
                            } else if (tag == 50) {
                                String s5 = input.readString();
                                this.bitField0_ |= 32;
                                this.source_ = s5;
                            } else if (tag == 58) {
                                String s6 = input.readString();
                                this.bitField0_ |= 64;
                                this.detail_ = s6;
                            } else if (!parseUnknownField(tag, input)) {
                                done = true;
                            }
                        } else {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors are wrapped in RuntimeException because dynamicMethod
                        // cannot throw checked exceptions; the partly filled message travels with
                        // the exception.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e2) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Fields were merged into this instance; the default instance is returned.
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case GET_PARSER:
                // Double-checked locking on the volatile PARSER, so at most one parser is built
                // even when threads race.
                if (PARSER == null) {
                    synchronized (TextRecord.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser(defaultInstance);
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
     * Cached in memoizedSerializedSize, where -1 means not yet computed. For example, name "abc"
     * costs 5 bytes (tag 18, length byte 3, three UTF-8 bytes), and number 1 costs 2 bytes.
     */
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField0_ & 1) == 1) {
            size = 0 + CodedOutputStream.computeInt32Size(1, this.number_);
        }
        if ((this.bitField0_ & 2) == 2) {
            size += CodedOutputStream.computeStringSize(2, getName());
        }
        if ((this.bitField0_ & 4) == 4) {
            size += CodedOutputStream.computeStringSize(3, getKind());
        }
        if ((this.bitField0_ & 8) == 8) {
            size += CodedOutputStream.computeStringSize(4, getLabel());
        }
        if ((this.bitField0_ & 16) == 16) {
            size += CodedOutputStream.computeStringSize(5, getTitle());
        }
        if ((this.bitField0_ & 32) == 32) {
            size += CodedOutputStream.computeStringSize(6, getSource());
        }
        if ((this.bitField0_ & 64) == 64) {
            size += CodedOutputStream.computeStringSize(7, getDetail());
        }
        size += this.unknownFields.getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    public static TextRecord getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Reaches the GET_PARSER branch of dynamicMethod through getParserForType.
     */
    public static Parser<TextRecord> getParser() {
        return defaultInstance.getParserForType();
    }

    static {
        // Freezes the default instance at class load; TextRecord has no lists, so the
        // MAKE_IMMUTABLE branch does no further work.
        defaultInstance.makeImmutable();
    }
}
