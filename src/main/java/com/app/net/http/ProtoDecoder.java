/*
 * ProtoDecoder is an outer protobuf-lite envelope holding a ResponsePayload at field 1 and a
 * ServerCommands message at field 2. parseFrom hands the bytes to the protobuf runtime, which
 * calls the MERGE_FROM_STREAM case of dynamicMethod. That case reads each nested message with the
 * nested type's own parser. Presence bits in bitField0_ control what gets serialized. getResponse
 * and getPayload return the nested type's default instance for an absent field, so callers can
 * chain getters without null checks.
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
 * Lite protobuf message wrapping every server answer: the response (field 1) and the server
 * commands (field 2), whose text is the error shown to the user.
 */
public final class ProtoDecoder extends GeneratedMessageLite<ProtoDecoder, ProtoDecoder.ProtoDecoderBuilder> implements MessageOrBuilder {
    private static final ProtoDecoder DEFAULT_INSTANCE;
    private static volatile Parser<ProtoDecoder> PARSER;
    /**
     * Presence bits: 0x1 response, 0x2 payload.
     */
    private int bitField0_;
    /**
     * Both fields stay null until their tag is parsed or merged in. Code in this class reads them
     * through the getters, which replace null with a default instance.
     */
    private ResponsePayload response_;
    private ServerCommands payload_;

    private ProtoDecoder() {
    }

    public static ProtoDecoder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ProtoDecoder> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static ProtoDecoder parseFrom(byte[] data) throws InvalidProtocolBufferException {
        // The static parse helper of the runtime, run against DEFAULT_INSTANCE. Malformed input
        // ends in InvalidProtocolBufferException.
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public ResponsePayload getResponse() {
        // An absent field and an empty field both give an empty message here. Only bit 0x1 of
        // bitField0_ tells them apart.
        return response_ == null ? ResponsePayload.getDefaultInstance() : response_;
    }

    public ServerCommands getPayload() {
        return payload_ == null ? ServerCommands.getDefaultInstance() : payload_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ProtoDecoder();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new ProtoDecoderBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                ProtoDecoder other = (ProtoDecoder) arg1;
                // Here presence is tracked by null rather than by bits. When both sides hold a
                // message, the merge visitor combines the two nested messages instead of keeping
                // only one.
                response_ = visitor.visitMessage(response_, other.response_);
                payload_ = visitor.visitMessage(payload_, other.payload_);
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
                            // Tag 10 is field 1 length-delimited (1<<3|2), and tag 18 below is
                            // field 2 (2<<3|2).
                            case 10: {
                                ResponsePayload.ResponsePayloadBuilder subBuilder = null;
                                // If field 1 has already been read, the earlier message is turned
                                // into a builder and the new one is merged into it. A repeated
                                // nested field therefore accumulates instead of replacing the
                                // earlier value.
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = response_.toBuilder();
                                }
                                // readMessage parses only the length-prefixed bytes of this field
                                // and passes the same extension registry down.
                                response_ = input.readMessage(ResponsePayload.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(response_);
                                    response_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after a successful read and merge, so a
                                // failed read leaves the field marked absent.
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 18: {
                                ServerCommands.ServerCommandsBuilder subBuilder = null;
                                // Same merge-on-repeat rule for field 2, using ServerCommands'
                                // builder and parser.
                                if ((bitField0_ & 0x00000002) == 0x00000002) {
                                    subBuilder = payload_.toBuilder();
                                }
                                payload_ = input.readMessage(ServerCommands.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(payload_);
                                    payload_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            default:
                                // Any other field is kept as unknown data, so it is counted by
                                // getSerializedSize and written back by writeTo.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Checked parse errors are rethrown unchecked, with the partly filled
                        // envelope attached to the exception.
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
                    synchronized (ProtoDecoder.class) {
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
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // computeMessageSize counts the tag, the length varint and the nested size. An empty
            // ResponsePayload at field 1 costs 2 bytes: tag 10 plus a length of 0.
            size += CodedOutputStream.computeMessageSize(1, getResponse());
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeMessageSize(2, getPayload());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Writes in the same order and under the same bits as the size count, so that the
            // bytes written match getSerializedSize.
            output.writeMessage(1, getResponse());
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeMessage(2, getPayload());
        }
        unknownFields.writeTo(output);
    }

    /**
     * The constructor is private, so builders come only from the NEW_BUILDER case, each starting
     * from DEFAULT_INSTANCE.
     */
    public static final class ProtoDecoderBuilder extends GeneratedMessageLite.Builder<ProtoDecoder, ProtoDecoderBuilder> implements MessageOrBuilder {
        private ProtoDecoderBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made immutable because the getters of enclosing messages and the parser share this
        // single instance.
        DEFAULT_INSTANCE = new ProtoDecoder();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
