/*
 * Holds one three-field message and converts it to and from the protobuf wire format through the
 * lite runtime. The runtime drives every generic step through dynamicMethod. Parsing fills a fresh
 * instance tag by tag, MAKE_IMMUTABLE freezes the two lists, and VISIT merges or compares with
 * another instance. getSerializedSize and writeTo emit the fields in the same order, the URL only
 * when its presence bit is set and each list entry in turn. A shared frozen default instance seeds
 * the parser and the builder.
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
 * Lite protobuf message with the download data of an application: the download URL 3, the
 * additional files 4 and the splits 15.
 */
public final class k extends GeneratedMessageLite<k, k.Builder> implements MessageOrBuilder {
    /**
     * Created and frozen in the static block at the end; the parser and the builder of this type
     * both start from it.
     */
    private static final k DEFAULT_INSTANCE;
    /**
     * Created lazily under the class lock in GET_PARSER, and volatile so the unlocked first check
     * sees a fully published parser.
     */
    private static volatile Parser<k> PARSER;
    /**
     * Presence bits: 0x1 downloadUrl.
     */
    private int bitField0_;
    /**
     * Presence is tracked separately in bitField0_, so an empty string that was read still counts
     * as set and is written out again.
     */
    private String downloadUrl_ = "";
    /**
     * Starts as the shared empty list, which cannot be changed; parsing swaps in a mutable copy
     * before the first add.
     */
    private Internal.ProtobufList<AuthRecord> additionalFile_ = emptyProtobufList();
    /**
     * Same copy-before-add rule as additionalFile_.
     */
    private Internal.ProtobufList<jn> split_ = emptyProtobufList();

    private k() {
    }

    public static k getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<k> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * True once field 3 was read or merged in, even if its value is empty.
     */
    public boolean d() {
        return (bitField0_ & 0x00000001) == 0x00000001;
    }

    /**
     * Returns "" when unset, so d() is the way to tell unset from empty.
     */
    public String e() {
        return downloadUrl_;
    }

    public int f() {
        return additionalFile_.size();
    }

    /**
     * The index must lie between 0 and f() minus one.
     */
    public AuthRecord a(int index) {
        return additionalFile_.get(index);
    }

    public int q() {
        return split_.size();
    }

    public jn b(int index) {
        return split_.get(index);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        // Single entry point the lite runtime calls for each generic operation; any case not
        // listed throws UnsupportedOperationException.
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new k();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezes both lists so the finished message cannot change through them; the
                // string field needs no step.
                additionalFile_.makeImmutable();
                split_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                k other = (k) arg1;
                // The presence bits of both sides decide whether the visitor keeps this value or
                // takes the other one.
                downloadUrl_ = visitor.visitString((bitField0_ & 0x00000001) == 0x00000001, downloadUrl_, (other.bitField0_ & 0x00000001) == 0x00000001, other.downloadUrl_);
                additionalFile_ = visitor.visitList(additionalFile_, other.additionalFile_);
                split_ = visitor.visitList(split_, other.split_);
                // Only a merge adopts the other message's presence bits, so a field set in the
                // source stays set after merging; other visitors leave the bits alone.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            // Reads tags until the end of input (tag 0) or until parseUnknownField returns false;
            // fields with other numbers are kept as unknown fields.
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
                            // A tag is the field number shifted left three bits, ORed with wire
                            // type 2 for length-delimited data: 3 << 3 | 2 = 26, and likewise 34
                            // for field 4 and 122 for field 15.
                            case 26: {
                                String value = input.readString();
                                // A later tag 26 in the same stream replaces the string, so the
                                // last value wins.
                                bitField0_ |= 0x00000001;
                                downloadUrl_ = value;
                                break;
                            }
                            case 34: {
                                // The list may still be the shared empty or frozen list, so it is
                                // copied before adding; each tag 34 adds one record.
                                if (!additionalFile_.isModifiable()) {
                                    additionalFile_ = GeneratedMessageLite.mutableCopy(additionalFile_);
                                }
                                additionalFile_.add(input.readMessage(AuthRecord.parser(), extensionRegistry));
                                break;
                            }
                            case 122: {
                                if (!split_.isModifiable()) {
                                    split_ = GeneratedMessageLite.mutableCopy(split_);
                                }
                                split_.add(input.readMessage(jn.parser(), extensionRegistry));
                                break;
                            }
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Errors leave as unchecked exceptions that carry this partly filled
                        // message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are wrapped the same way, keeping only their message
                        // text.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (k.class) {
                        if (PARSER == null) {
                            // The parser obtains each new message through the default instance.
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
        // -1 means the size has not been computed yet; the cached value assumes the message no
        // longer changes.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // A string field costs its tag, a length prefix and its bytes: a 20-byte ASCII URL
            // costs 1 + 1 + 20 = 22 bytes.
            size += CodedOutputStream.computeStringSize(3, downloadUrl_);
        }
        for (int i = 0; i < additionalFile_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(4, additionalFile_.get(i));
        }
        for (int i = 0; i < split_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(15, split_.get(i));
        }
        // Unknown fields kept during parsing are counted and written as well, so they survive a
        // round trip.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes in the same order and under the same conditions as getSerializedSize; the two
        // have to be changed together or the size would not match the output.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeString(3, downloadUrl_);
        }
        for (int i = 0; i < additionalFile_.size(); i++) {
            output.writeMessage(4, additionalFile_.get(i));
        }
        for (int i = 0; i < split_.size(); i++) {
            output.writeMessage(15, split_.get(i));
        }
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<k, Builder> implements MessageOrBuilder {
        private Builder() {
            // The builder is seeded from the shared default instance.
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new k();
        // Frozen so the shared default cannot be changed through its lists.
        DEFAULT_INSTANCE.makeImmutable();
    }
}
