/*
 * Holds one optional nested value of type ae, carried in field 1 as appDetails_, and moves it to
 * and from protobuf wire format. The MERGE_FROM_STREAM loop in dynamicMethod fills appDetails_ and
 * sets bit 0x1. getSerializedSize and writeTo emit field 1 only while that bit is set, then append
 * unknown fields kept from parsing. The static block creates the immutable default instance that
 * getDefaultInstance, the lazily made parser and DocumentDetailsBuilder all start from.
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
 * Lite protobuf message holding the application details (field 1) of a document.
 */
public final class DocumentDetails extends GeneratedMessageLite<DocumentDetails, DocumentDetails.DocumentDetailsBuilder> implements MessageOrBuilder {
    private static final DocumentDetails DEFAULT_INSTANCE;
    /**
     * Created once, under the class lock, the first time GET_PARSER is requested. Being volatile
     * publishes it to threads that skip the lock.
     */
    private static volatile Parser<DocumentDetails> PARSER;
    /**
     * Presence bits: 0x1 appDetails.
     */
    private int bitField0_;
    /**
     * Remains null until field 1 is read or merged, so callers read it through getAppDetails.
     */
    private ae appDetails_;

    private DocumentDetails() {
    }

    public static DocumentDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<DocumentDetails> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public ae getAppDetails() {
        // Substitutes ae.getDefaultInstance() for null, so sizing and writing never pass null to
        // the stream.
        return appDetails_ == null ? ae.getDefaultInstance() : appDetails_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DocumentDetails();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new DocumentDetailsBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                DocumentDetails other = (DocumentDetails) arg1;
                // Only a merge visitor also ORs in other's presence bits. Any other visitor leaves
                // them as they were.
                appDetails_ = visitor.visitMessage(appDetails_, other.appDetails_);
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
                        // Tags encode field number*8 + wire type, and 0 signals the end of input.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 10 = 1*8 + 2 is field 1 as a length-delimited nested message.
                            case 10: {
                                ae.Builder subBuilder = null;
                                // When field 1 has already been read, the value just read is
                                // passed to mergeFrom on a builder made from the earlier value.
                                // The buildPartial result then becomes appDetails_, instead of the
                                // new value alone.
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = appDetails_.toBuilder();
                                }
                                appDetails_ = input.readMessage(ae.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(appDetails_);
                                    appDetails_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after a successful read, so if readMessage
                                // throws, both the bit and appDetails_ keep their earlier state.
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default:
                                // Unknown tags are preserved for writing back. A false return ends
                                // the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Failures surface as unchecked exceptions carrying this partly filled
                        // message. Plain I/O errors are first converted to
                        // InvalidProtocolBufferException.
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
                    synchronized (DocumentDetails.class) {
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
        // A cached value other than -1 is returned at once, without rechecking the bit or the
        // nested value.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Adds the one-byte tag, the length varint and the nested value's own size.
            size += CodedOutputStream.computeMessageSize(1, getAppDetails());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Mirrors getSerializedSize field for field, so the bytes written match the size reported
        // for this message.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeMessage(1, getAppDetails());
        }
        unknownFields.writeTo(output);
    }

    public static final class DocumentDetailsBuilder extends GeneratedMessageLite.Builder<DocumentDetails, DocumentDetailsBuilder> implements MessageOrBuilder {
        private DocumentDetailsBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // The default is frozen when the class loads, so the builders and the parser that start
        // from it cannot alter it.
        DEFAULT_INSTANCE = new DocumentDetails();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
