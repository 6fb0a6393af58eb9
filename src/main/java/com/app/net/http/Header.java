/*
 * Defines a protobuf lite message with three optional strings, key, value and kind, at fields 1 to
 * 3, each tracked by one presence bit. Document reads these messages from its repeated field 3
 * through parser(), which resolves to the lazily built parser in dynamicMethod. Parsing fills
 * fields tag by tag. getSerializedSize and writeTo emit only the fields whose bit is set, followed
 * by any unknown fields.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class Header extends GeneratedMessageLite<Header, Header.HeaderBuilder> implements HeaderOrBuilder {
    /**
     * Shared empty instance, frozen by the static block. HeaderBuilder starts from it and the
     * parser is built from it.
     */
    private static final Header DEFAULT_INSTANCE = new Header();
    /**
     * Built lazily in the GET_PARSER branch. It is volatile so that an unlocked read sees a fully
     * constructed parser.
     */
    private static volatile Parser<Header> PARSER = null;

    static {
        DEFAULT_INSTANCE.makeImmutable();
    }

    public static final class HeaderBuilder extends GeneratedMessageLite.Builder<Header, HeaderBuilder> implements HeaderOrBuilder {
        private HeaderBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    /**
     * For VISIT, obj is the visitor and obj1 the other Header; for MERGE_FROM_STREAM, obj is the
     * input stream.
     */
    @Override
    protected final Object dynamicMethod(MethodToInvoke to, Object obj, Object obj1) {
        switch (to) {
            case NEW_MUTABLE_INSTANCE:
                return new Header();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new HeaderBuilder();
            case VISIT:
                Visitor visitor = (Visitor) obj;
                Header arg = (Header) obj1;
                this.key_= visitor.visitString(hasKey(), this.key_, arg.hasKey(), arg.key_);
                this.value_ = visitor.visitString(hasValue(), this.value_, arg.hasValue(), arg.value_);
                this.kind_ = visitor.visitString(hasKind(), this.kind_, arg.hasKind(), arg.kind_);
                // Only a merge ORs in the other message's presence bits, so a field set in either
                // message reads as set afterwards.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= arg.bitField0_;
                }
                return this;
            case MERGE_FROM_STREAM:
                boolean z = false;
                while (z == false) {
                    try {
                        // Tags are (fieldNumber << 3) | 2 for these strings: 10, 18 and 26 are
                        // fields 1, 2 and 3. A tag of 0 ends the input.
                        int readTag = ((CodedInputStream) obj).readTag();
                        switch (readTag) {
                            case 0:
                                z = true;
                                // Inside this switch, continue moves on to the next loop
                                // iteration, just as break would. A repeated tag overwrites the
                                // earlier value.
                                continue;
                            case 10: {
                                String readString = ((CodedInputStream) obj).readString();
                                this.bitField0_ |= 1;
                                this.key_ = readString;
                                continue;
                            }
                            case 18: {
                                String readString = ((CodedInputStream) obj).readString();
                                this.bitField0_ |= 2;
                                this.value_ = readString;
                                continue;
                            }
                            case 26: {
                                String readString = ((CodedInputStream) obj).readString();
                                this.bitField0_ |= 4;
                                this.kind_ = readString;
                                continue;
                            }
                            default:
                                // Unrecognised tags are stored in unknownFields. A false return,
                                // such as for an end-group tag, ends the loop.
                                if (!parseUnknownField(readTag, (CodedInputStream) obj)) {
                                    z = true;
                                }
                                continue;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The exception is wrapped unchecked and carries the partly filled Header.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e2) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Falls through: parsing done, the default instance is returned.
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // The second check inside the lock makes racing threads build only one parser.
                if (PARSER == null) {
                    synchronized (Header.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
    }


    private int bitField0_;

    /**
     * These instance initialisers run during construction, so even DEFAULT_INSTANCE, created in a
     * static field above, starts with non-null empty strings.
     */
    private String key_ = "";
    private String value_ = "";
    private String kind_ = "";

    private Header() {
    }

    public static Parser<Header> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }


    public boolean hasKey() {
        return (this.bitField0_ & 1) == 1;
    }

    public String getKey() {
        return this.key_;
    }

    public boolean hasValue() {
        return (this.bitField0_ & 2) == 2;
    }

    public String getValue() {
        return this.value_;
    }

    public boolean hasKind() {
        return (this.bitField0_ & 4) == 4;
    }

    public String getKind() {
        return this.kind_;
    }

    /**
     * The size is cached in memoizedSerializedSize, where -1 means not yet computed. Example: key
     * "a" and value "bc" give 3 (tag, length, 1 byte) + 4 (tag, length, 2 bytes) = 7 bytes, before
     * unknown fields.
     */
    @Override
    public int getSerializedSize() {
        int i = this.memoizedSerializedSize;
        if (i != -1) {
            return i;
        }
        int i2 = (this.bitField0_ & 1) == 1 ? (0) + CodedOutputStream.computeStringSize(1, getKey()) : 0;
        if ((this.bitField0_ & 2) == 2) {
            i2 += CodedOutputStream.computeStringSize(2, getValue());
        }
        if ((this.bitField0_ & 4) == 4) {
            i2 += CodedOutputStream.computeStringSize(3, getKind());
        }
        int serializedSize = i2 + this.unknownFields.getSerializedSize();
        this.memoizedSerializedSize = serializedSize;
        return serializedSize;
    }

    /**
     * Writes the fields in the order getSerializedSize counts them, each only if its bit is set,
     * then writes unknown fields back.
     */
    @Override
    public void writeTo(CodedOutputStream outputStream) throws IOException {
        if ((this.bitField0_ & 1) == 1) {
            outputStream.writeString(1, getKey());
        }
        if ((this.bitField0_ & 2) == 2) {
            outputStream.writeString(2, getValue());
        }
        if ((this.bitField0_ & 4) == 4) {
            outputStream.writeString(3, getKind());
        }
        this.unknownFields.writeTo(outputStream);
    }

}
