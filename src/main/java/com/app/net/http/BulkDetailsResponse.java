/*
 * Holds a repeated list of bq messages as field 1 and supplies the lite protobuf runtime hooks
 * that parse, size, write and build it. The MERGE_FROM_STREAM case of dynamicMethod appends each
 * field-1 record to entry_ and passes every other tag to parseUnknownField. getSerializedSize and
 * writeTo then walk the entries in list order, followed by the unknown fields, so the two must
 * stay in step. The frozen default instance, made when the class loads, is where the parser and
 * every builder start.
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
import java.util.List;

/**
 * Lite protobuf message answering a bulk details request: one entry per requested name.
 */
public final class BulkDetailsResponse extends GeneratedMessageLite<BulkDetailsResponse, BulkDetailsResponse.BulkDetailsResponseBuilder> implements MessageOrBuilder {
    private static final BulkDetailsResponse DEFAULT_INSTANCE;
    private static volatile Parser<BulkDetailsResponse> PARSER;
    /**
     * May begin unmodifiable, either as the library's empty list or after MAKE_IMMUTABLE froze it,
     * which is why parsing swaps in a mutable copy before adding.
     */
    private Internal.ProtobufList<bq> entry_ = emptyProtobufList();

    private BulkDetailsResponse() {
    }

    public static BulkDetailsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<BulkDetailsResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public List<bq> getEntryList() {
        return entry_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new BulkDetailsResponse();
            // Any non-null answer reports the message as initialized; nothing is checked, so every
            // instance passes.
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                entry_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new BulkDetailsResponseBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                BulkDetailsResponse other = (BulkDetailsResponse) arg1;
                entry_ = visitor.visitList(entry_, other.entry_);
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
                            // Tag 10 packs field 1 with wire type 2: (1 << 3) | 2 = 10, the
                            // length-delimited form used for embedded messages.
                            case 10: {
                                if (!entry_.isModifiable()) {
                                    entry_ = GeneratedMessageLite.mutableCopy(entry_);
                                }
                                entry_.add(input.readMessage(bq.parser(), extensionRegistry));
                                break;
                            }
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod cannot throw checked exceptions, so the parse error
                        // travels as the cause of a RuntimeException, with this partly filled
                        // instance attached as the unfinished message.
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
                // Double-checked locking: the outer test skips the lock once PARSER exists, and
                // the inner test keeps two racing threads from each building one.
                if (PARSER == null) {
                    synchronized (BulkDetailsResponse.class) {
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
        // -1 means not yet computed; the cached size is never cleared here, so it is right only
        // while entry_ and the unknown fields stay as they were.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (int i = 0; i < entry_.size(); i++) {
            // Each entry costs a one-byte tag, a varint length and its own bytes: a 5-byte entry
            // adds 1 + 1 + 5 = 7, and a 200-byte entry adds 1 + 2 + 200 = 203 because 200 needs
            // two varint bytes.
            size += CodedOutputStream.computeMessageSize(1, entry_.get(i));
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        for (int i = 0; i < entry_.size(); i++) {
            output.writeMessage(1, entry_.get(i));
        }
        unknownFields.writeTo(output);
    }

    public static final class BulkDetailsResponseBuilder extends GeneratedMessageLite.Builder<BulkDetailsResponse, BulkDetailsResponseBuilder> implements MessageOrBuilder {
        private BulkDetailsResponseBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new BulkDetailsResponse();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
