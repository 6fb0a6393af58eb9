/*
 * Holds one optional sub-message of type k as field 8, tracked by a presence bit, and implements
 * the lite protobuf runtime hooks for it. MERGE_FROM_STREAM reads field 8, merging it into any
 * earlier value, and passes other tags to parseUnknownField. getSerializedSize and writeTo emit
 * field 8 only when its bit is set, then the unknown fields. Merging through VISIT combines the
 * sub-message and, for merges only, the presence bits.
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
 * Lite protobuf message held by CacheSnapshot at field 39; only the delivery data (field 8) is read.
 */
public final class CacheSettings extends GeneratedMessageLite<CacheSettings, CacheSettings.CacheSettingsBuilder> implements MessageOrBuilder {
    private static final CacheSettings DEFAULT_INSTANCE;
    private static volatile Parser<CacheSettings> PARSER;
    /**
     * Presence bits: 0x1 deliveryData.
     */
    private int bitField0_;
    /**
     * Null until set by parsing or merging; presence is decided by bit 0x1 in bitField0_, not by
     * this being non-null.
     */
    private k deliveryData_;

    private CacheSettings() {
    }

    public static CacheSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<CacheSettings> getParser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public boolean hasDeliveryData() {
        return (bitField0_ & 0x00000001) == 0x00000001;
    }

    /**
     * Never returns null: an absent value reads as k's default instance, so hasDeliveryData is the
     * way to tell absent from default.
     */
    public k getDeliveryData() {
        return deliveryData_ == null ? k.getDefaultInstance() : deliveryData_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CacheSettings();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new CacheSettingsBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                CacheSettings other = (CacheSettings) arg1;
                deliveryData_ = visitor.visitMessage(deliveryData_, other.deliveryData_);
                // Presence bits are combined only when merging, so a value present in other
                // becomes present here: 0 | 1 gives 1. Other visitors leave the bits untouched.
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
                            // Tag 66 is field 8 with wire type 2: (8 << 3) | 2 = 66, the
                            // length-delimited form of an embedded message.
                            case 66: {
                                k.Builder subBuilder = null;
                                // If field 8 was already read, a builder of the earlier value is
                                // kept so the new value is merged into it rather than replacing
                                // it.
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = deliveryData_.toBuilder();
                                }
                                deliveryData_ = input.readMessage(k.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    // A field-8 record seen twice thus yields one combined value,
                                    // not just the last one.
                                    subBuilder.mergeFrom(deliveryData_);
                                    deliveryData_ = subBuilder.buildPartial();
                                }
                                // Set only after a successful read, so a failure inside
                                // readMessage leaves the bit as it was.
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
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
                    // Only one parser is stored even under races, because of the second null check
                    // inside the lock.
                    synchronized (CacheSettings.class) {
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
            // Costs a one-byte tag, a varint length and the sub-message bytes: a 10-byte value
            // adds 1 + 1 + 10 = 12.
            size += CodedOutputStream.computeMessageSize(8, getDeliveryData());
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Same bit test as getSerializedSize, so the written bytes match the computed size.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeMessage(8, getDeliveryData());
        }
        unknownFields.writeTo(output);
    }

    public static final class CacheSettingsBuilder extends GeneratedMessageLite.Builder<CacheSettings, CacheSettingsBuilder> implements MessageOrBuilder {
        private CacheSettingsBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new CacheSettings();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
