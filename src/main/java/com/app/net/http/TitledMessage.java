/*
 * Holds a protobuf-lite message with up to three optional fields, a title, a description and an
 * int64 priority, and converts it to and from the wire format. The library calls dynamicMethod for
 * each generic operation. Its stream branch reads tagged fields and sets one presenceBits bit per
 * field, and getSerializedSize and writeTo test the same bits, so unset fields are neither counted
 * nor written. Instances, the parser and builders all start from the frozen shared
 * DEFAULT_INSTANCE.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * <pre>
 * Represent a message tha includes a optional title, description and priority
 * </pre>
 */
public final class TitledMessage extends
        GeneratedMessageLite<TitledMessage,
                TitledMessage.TitledMessageBuilder> implements
        TitledMessageOrBuilder {
    /**
     * Frozen in the static block before parser() or a builder can reach it.
     */
    private static final TitledMessage DEFAULT_INSTANCE;
    private static volatile Parser<TitledMessage> PARSER;
    /**
     * 0x01 title, 0x02 description, 0x04 priority; while a bit is clear, its field keeps its
     * starting value.
     */
    private int presenceBits;
    private String title_ = "";
    private String description_ = "";
    /**
     * Field 3, a varint on the wire; only hasPriority exposes it here.
     */
    private long priority_;

    static {
        DEFAULT_INSTANCE = new TitledMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private TitledMessage() {
    }

    public static Parser<TitledMessage> parser() {
        // Shares the one parser built lazily under GET_PARSER.
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * <pre>
     * An optional title
     * </pre>
     *
     * <code>string title = 1;</code>
     */
    public boolean hasTitle() {
        // Tells a title that was never set apart from one sent as an empty string, which getTitle
        // alone cannot do.
        return (presenceBits & 0x00000001) == 0x00000001;
    }

    /**
     * <pre>
     * An optional title
     * </pre>
     *
     * <code>string title = 1;</code>
     */
    public String getTitle() {
        return title_;
    }

    /**
     * <pre>
     * An optional description
     * </pre>
     *
     * <code>string description = 2;</code>
     */
    public boolean hasDescription() {
        // Bit 0x02; getDescription returns the empty string when it is clear.
        return (presenceBits & 0x00000002) == 0x00000002;
    }

    /**
     * <pre>
     * An optional description
     * </pre>
     *
     * <code>string description = 2;</code>
     */
    public String getDescription() {
        return description_;
    }

    /**
     * Dispatch point for the library's generic operations; arg0 and arg1 carry each operation's
     * inputs.
     */
    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new TitledMessage();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // The message holds only strings and a long, none of which can change in place, so
                // nothing needs freezing.
                return null;
            }
            case NEW_BUILDER: {
                return new TitledMessageBuilder();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                TitledMessage other = (TitledMessage) arg1;
                title_ = visitor.visitString(
                        hasTitle(), title_,
                        other.hasTitle(), other.title_);
                description_ = visitor.visitString(
                        hasDescription(), description_,
                        other.hasDescription(), other.description_);
                priority_ = visitor.visitLong(
                        hasPriority(), priority_,
                        other.hasPriority(), other.priority_);
                // Bits are ORed only for a merge, so a field counts as present if it was set in
                // either message; other visitors leave the bits alone.
                if (visitor == MergeFromVisitor
                        .INSTANCE) {
                    presenceBits |= other.presenceBits;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Tag = (field << 3) | wire type: 10 is field 1 and 18 is field 2, both
                        // length-delimited, and 24 is field 3 as a varint.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0: {
                                done = true;
                                break;
                            }
                            case 10: {
                                // The string is read first, so a failed read leaves the bit clear.
                                String s = input.readString();
                                presenceBits |= 0x00000001;
                                title_ = s;
                                break;
                            }
                            case 18: {
                                String s = input.readString();
                                presenceBits |= 0x00000002;
                                description_ = s;
                                break;
                            }
                            case 24: {
                                presenceBits |= 0x00000004;
                                priority_ = input.readInt64();
                                break;
                            }
                            // Unknown tags are kept for writeTo; a false result from
                            // parseUnknownField, which comes from an end-group tag, ends the loop.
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
                        // The partly parsed message is attached to the error and wrapped in an
                        // unchecked exception, because dynamicMethod cannot throw checked ones.
                        throw new RuntimeException(
                                e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // I/O failures become the protocol exception type first, so callers see
                        // one kind of error.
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
                // Double-checked locking on the volatile PARSER: the outer check avoids the lock
                // once the parser is built, and the inner check stops it from being built twice.
                if (PARSER == null) {
                    synchronized (
                            TitledMessage.class) {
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

    /**
     * <pre>
     * An optional priority
     * </pre>
     *
     * <code>int64 priority = 3;</code>
     */
    public boolean hasPriority() {
        return (presenceBits & 0x00000004) == 0x00000004;
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed; later calls return the cached sum unchanged, so it reflects
        // the fields at the first call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }

        // Example: title "hi" plus priority 5 gives (1 tag + 1 length + 2) + (1 tag + 1 varint) =
        // 6 bytes.
        size = 0;
        if ((presenceBits & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeStringSize(1, getTitle());
        }
        if ((presenceBits & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(2, getDescription());
        }
        if ((presenceBits & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeInt64Size(3, priority_);
        }
        // Counts the fields kept by parseUnknownField, so the total matches what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes the same present fields as getSerializedSize, in field-number order, then any
        // unknown fields, so the output length matches the reported size.
        if ((presenceBits & 0x00000001) == 0x00000001) {
            output.writeString(1, getTitle());
        }
        if ((presenceBits & 0x00000002) == 0x00000002) {
            output.writeString(2, getDescription());
        }
        if ((presenceBits & 0x00000004) == 0x00000004) {
            output.writeInt64(3, priority_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * Builder seeded with the default instance; its private constructor is reached through
     * NEW_BUILDER.
     */
    public static final class TitledMessageBuilder extends
            GeneratedMessageLite.Builder<
                    TitledMessage,
                    TitledMessageBuilder> implements
            TitledMessageOrBuilder {
        private TitledMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }
}
