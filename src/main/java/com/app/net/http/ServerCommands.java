/*
 * Holds one optional string, read from wire field 2 and written back under the same number,
 * alongside any fields the code does not recognise. The MERGE_FROM_STREAM case of dynamicMethod
 * sets presence bit 0x1 whenever field 2 appears. hasText, getSerializedSize and writeTo all test
 * that bit, so an empty string that was actually sent is still encoded again. Instances come from
 * the frozen DEFAULT_INSTANCE, from the lazily built PARSER, or from the builder, whose
 * constructor starts from that default.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message with the commands of a server answer; field 2 is the error text.
 */
public final class ServerCommands extends GeneratedMessageLite<ServerCommands, ServerCommands.ServerCommandsBuilder> implements MessageOrBuilder {
    /**
     * Built and frozen in the static block at the end of the class. parser() and the builder both
     * start from it, so it must not be changed after that block runs.
     */
    private static final ServerCommands DEFAULT_INSTANCE;
    /**
     * Created on the first GET_PARSER request. It is volatile so that the double-checked locking
     * there hands a fully built parser to other threads.
     */
    private static volatile Parser<ServerCommands> PARSER;
    /**
     * Presence bits: 0x1 text.
     */
    private int bitField0_;
    /**
     * Starts as the empty string rather than null, so getText returns a non-null value even while
     * hasText is false.
     */
    private String text_ = "";

    private ServerCommands() {
    }

    public static ServerCommands getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ServerCommands> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Tells an absent field apart from one sent as an empty string, because getText returns "" in
     * both cases.
     */
    public boolean hasText() {
        return (bitField0_ & 0x00000001) == 0x00000001;
    }

    public String getText() {
        return text_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ServerCommands();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new ServerCommandsBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                ServerCommands other = (ServerCommands) arg1;
                // visitString chooses between this value and the other one using both presence
                // flags. Under the merge visitor, a text set in other replaces text_, and an unset
                // one leaves text_ as it is.
                text_ = visitor.visitString((bitField0_ & 0x00000001) == 0x00000001, text_, (other.bitField0_ & 0x00000001) == 0x00000001, other.text_);
                // Only a merge unions the presence bits. Any other visitor must leave this
                // message's bits untouched.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        // readTag returns 0 at the end of input, and the case 0 branch turns that
                        // into the loop exit.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 18 is field 2 with wire type 2 (length-delimited), because (2 << 3)
                            // | 2 = 18.
                            case 18: {
                                String value = input.readString();
                                bitField0_ |= 0x00000001;
                                text_ = value;
                                break;
                            }
                            default:
                                // Unrecognised tags are stored in unknownFields and written out
                                // again by writeTo. A false result means an end-group tag, which
                                // ends this message.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors are rethrown unchecked, with this partly filled message
                        // attached so that what was read before the failure can still be
                        // inspected.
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
                    synchronized (ServerCommands.class) {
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
        // memoizedSerializedSize holds -1 until the first call and caches the sum after that. This
        // works because a built message is not changed afterwards.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Example: the text "ok" costs 1 tag byte + 1 length byte + 2 data bytes = 4 bytes.
            size += CodedOutputStream.computeStringSize(2, text_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeString(2, text_);
        }
        unknownFields.writeTo(output);
    }

    public static final class ServerCommandsBuilder extends GeneratedMessageLite.Builder<ServerCommands, ServerCommandsBuilder> implements MessageOrBuilder {
        private ServerCommandsBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Runs once at class initialisation, before any static method can hand the instance out.
        DEFAULT_INSTANCE = new ServerCommands();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
