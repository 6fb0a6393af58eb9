/*
 * Carries at most one SyncFolder message at field 1, tracked by a single presence bit that a()
 * reports. b() returns the stored message or, when none was read, SyncFolder's default instance,
 * so callers never receive null. Parsing and merging run through dynamicMethod as the protobuf
 * runtime drives them, and getSerializedSize and writeTo emit field 1 only when its bit is set.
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
 * Lite protobuf message for one entry of a bulk details answer; the document is absent when not found.
 */
public final class bq extends GeneratedMessageLite<bq, bq.Builder> implements MessageOrBuilder {
    private static final bq DEFAULT_INSTANCE;
    /**
     * Created lazily in GET_PARSER; volatile publishes it safely across threads.
     */
    private static volatile Parser<bq> PARSER;
    /**
     * Presence bits: 0x1 doc.
     */
    private int bitField0_;
    /**
     * Stays null until field 1 is parsed or merged in, so read it through b() rather than
     * directly.
     */
    private SyncFolder doc_;

    private bq() {
    }

    public static bq getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<bq> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * b() returns a default object when the field is absent, so this check is the only way to tell
     * a missing message from one that was sent with all default values.
     */
    public boolean a() {
        return (bitField0_ & 0x00000001) == 0x00000001;
    }

    public SyncFolder b() {
        return doc_ == null ? SyncFolder.getDefaultInstance() : doc_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new bq();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            // No repeated fields, so there is nothing to freeze.
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                bq other = (bq) arg1;
                // Nested messages are merged or compared as whole values by the visitor.
                doc_ = visitor.visitMessage(doc_, other.doc_);
                // Only a merge unions the presence bits, so doc becomes present here when other
                // had it.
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
                            // 10 = (1 << 3) | 2. When field 1 appears again, the earlier message
                            // is merged with the new one, so a field set in both takes the later
                            // value while fields set only earlier are kept.
                            case 10: {
                                SyncFolder.SyncFolderBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = doc_.toBuilder();
                                }
                                doc_ = input.readMessage(SyncFolder.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(doc_);
                                    doc_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after the merge, so the check above reflects
                                // earlier occurrences alone.
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default:
                                // Unknown tags are kept for writing back out; a false return stops
                                // the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped with the partly filled message attached, because dynamicMethod
                        // cannot throw checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // Fields were filled into this instance as the loop ran; the shared default is
                // returned, not this message.
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (bq.class) {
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
            // Uses b() instead of doc_, so the size is always taken from a non-null message.
            size += CodedOutputStream.computeMessageSize(1, b());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Must stay in step with getSerializedSize: the same field, tag and condition.
            output.writeMessage(1, b());
        }
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<bq, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Made and frozen at class load, before any parser or builder uses it.
        DEFAULT_INSTANCE = new bq();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
