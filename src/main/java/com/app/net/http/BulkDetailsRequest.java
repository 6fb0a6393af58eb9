/*
 * Carries a single repeated string field, docid_, written as field 1 once per element. Builders
 * from newBuilder() append through addDocid, which works on a copy of the shared instance and
 * copies the list again if it is frozen. Parsing appends one string per tag 10 in the order they
 * arrive, and getSerializedSize and writeTo walk the list in that same order. An empty list writes
 * nothing but the unknown fields.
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

/**
 * Lite protobuf message asking for the details of several documents at once: the names at field 1.
 */
public final class BulkDetailsRequest extends GeneratedMessageLite<BulkDetailsRequest, BulkDetailsRequest.BulkDetailsRequestBuilder> implements MessageOrBuilder {
    private static final BulkDetailsRequest DEFAULT_INSTANCE;
    private static volatile Parser<BulkDetailsRequest> PARSER;
    /**
     * Starts as the shared empty list; order and duplicates are kept exactly as added or parsed.
     */
    private Internal.ProtobufList<String> docid_ = emptyProtobufList();

    private BulkDetailsRequest() {
    }

    public static BulkDetailsRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<BulkDetailsRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static BulkDetailsRequestBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Private, reached only through the builder after its copyOnWrite. Null is refused before
     * anything changes, and a frozen list is replaced by a mutable copy before the add.
     */
    private void addDocid(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (!docid_.isModifiable()) {
            docid_ = GeneratedMessageLite.mutableCopy(docid_);
        }
        docid_.add(value);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new BulkDetailsRequest();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // The list is the only state that needs freezing.
                docid_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new BulkDetailsRequestBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                BulkDetailsRequest other = (BulkDetailsRequest) arg1;
                // A merging visitor appends other's entries after this message's own ones rather
                // than replacing them.
                docid_ = visitor.visitList(docid_, other.docid_);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is (1 << 3) | 2: field 1, length-delimited; each occurrence
                            // adds one id.
                            case 10: {
                                if (!docid_.isModifiable()) {
                                    docid_ = GeneratedMessageLite.mutableCopy(docid_);
                                }
                                docid_.add(input.readString());
                                break;
                            }
                            default:
                                // Unrecognised tags are kept as unknown fields and written back by
                                // writeTo; a false return, as for an end-group tag, stops the
                                // loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Failures are rethrown unchecked with the partly read message attached.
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
                    synchronized (BulkDetailsRequest.class) {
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
        // The result is cached, with -1 meaning not yet computed. Example: docid_ holding just
        // "ab" costs one tag byte, one length byte and two bytes of text, so the result is 4 plus
        // the unknown fields' size.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        for (int i = 0; i < docid_.size(); i++) {
            size += CodedOutputStream.computeStringSize(1, docid_.get(i));
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Uses the same order and field number as getSerializedSize, so the bytes match the cached
        // size.
        for (int i = 0; i < docid_.size(); i++) {
            output.writeString(1, docid_.get(i));
        }
        unknownFields.writeTo(output);
    }

    public static final class BulkDetailsRequestBuilder extends GeneratedMessageLite.Builder<BulkDetailsRequest, BulkDetailsRequestBuilder> implements MessageOrBuilder {
        private BulkDetailsRequestBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public BulkDetailsRequestBuilder addDocid(String value) {
            copyOnWrite();
            instance.addDocid(value);
            return this;
        }

        /**
         * Adds values one by one through addDocid; a null element throws after the earlier ones
         * were already added.
         */
        public BulkDetailsRequestBuilder addAllDocid(Iterable<String> values) {
            for (String value : values) {
                addDocid(value);
            }
            return this;
        }
    }

    static {
        // Frozen immediately, which also freezes its empty list, because getDefaultInstance, the
        // parser and every builder share this one object.
        DEFAULT_INSTANCE = new BulkDetailsRequest();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
