/*
 * Wraps one nested device configuration message as field 1, plus any unrecognised fields. Callers
 * build it with newBuilder() and setDeviceConfiguration, which copies the builder's instance,
 * rejects null and sets presence bit 0x1. getSerializedSize and writeTo emit field 1 only while
 * that bit is set. Parsing through MERGE_FROM_STREAM merges repeated occurrences of field 1 into
 * one configuration. The frozen DEFAULT_INSTANCE backs parser(), newBuilder() and the builder's
 * starting state.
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
 * Lite protobuf message sending the device configuration (field 1) to the store.
 */
public final class UploadDeviceConfigRequest extends GeneratedMessageLite<UploadDeviceConfigRequest, UploadDeviceConfigRequest.UploadDeviceConfigRequestBuilder> implements MessageOrBuilder {
    private static final UploadDeviceConfigRequest DEFAULT_INSTANCE;
    /**
     * Built on first use under the class lock. It is volatile so that the double-checked locking
     * publishes a complete parser.
     */
    private static volatile Parser<UploadDeviceConfigRequest> PARSER;
    /**
     * Presence bits: 0x1 deviceConfiguration.
     */
    private int bitField0_;
    /**
     * Null until it is set or parsed. Presence is tracked by bit 0x1, not by the null check.
     */
    private DeviceConfigurationProto deviceConfiguration_;

    private UploadDeviceConfigRequest() {
    }

    public static UploadDeviceConfigRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<UploadDeviceConfigRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static UploadDeviceConfigRequestBuilder newBuilder() {
        // Starts from the empty default, so a request built without setDeviceConfiguration encodes
        // to zero bytes.
        return DEFAULT_INSTANCE.toBuilder();
    }

    private void setDeviceConfiguration(DeviceConfigurationProto value) {
        // Null is refused before the bit is set, so this path never marks a null value as present.
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        deviceConfiguration_ = value;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new UploadDeviceConfigRequest();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new UploadDeviceConfigRequestBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                UploadDeviceConfigRequest other = (UploadDeviceConfigRequest) arg1;
                // Under the merge visitor, two present configurations are merged field by field,
                // and when only other has one it is taken over.
                deviceConfiguration_ = visitor.visitMessage(deviceConfiguration_, other.deviceConfiguration_);
                // Only a merge unions the presence bits.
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
                            // 10 is field 1 with wire type 2 (length-delimited). A second
                            // occurrence is merged into the first through a builder, so repeated
                            // occurrences combine instead of the last one winning.
                            case 10: {
                                DeviceConfigurationProto.DeviceConfigurationProtoBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = deviceConfiguration_.toBuilder();
                                }
                                deviceConfiguration_ = input.readMessage(DeviceConfigurationProto.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(deviceConfiguration_);
                                    deviceConfiguration_ = subBuilder.buildPartial();
                                }
                                // The bit is set only after the read succeeds, so a failing read
                                // leaves presence as it was.
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default:
                                // Other tags are kept in unknownFields. A false result marks an
                                // end-group tag and stops the loop.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Errors are rethrown unchecked, with this partly parsed request attached.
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
                    synchronized (UploadDeviceConfigRequest.class) {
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
        // -1 means no size has been cached yet.
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Example: a configuration that encodes to 20 bytes gives 1 tag byte + 1 length byte +
            // 20 = 22 bytes, before any unknown fields.
            size += CodedOutputStream.computeMessageSize(1, deviceConfiguration_ == null ? DeviceConfigurationProto.getDefaultInstance() : deviceConfiguration_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Must write exactly what getSerializedSize counted, in the same order, because that
        // cached size becomes the length prefix whenever this message is nested.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeMessage(1, deviceConfiguration_ == null ? DeviceConfigurationProto.getDefaultInstance() : deviceConfiguration_);
        }
        unknownFields.writeTo(output);
    }

    public static final class UploadDeviceConfigRequestBuilder extends GeneratedMessageLite.Builder<UploadDeviceConfigRequest, UploadDeviceConfigRequestBuilder> implements MessageOrBuilder {
        private UploadDeviceConfigRequestBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public UploadDeviceConfigRequestBuilder setDeviceConfiguration(DeviceConfigurationProto value) {
            // copyOnWrite copies the instance first, so requests already built from this builder
            // do not change.
            copyOnWrite();
            instance.setDeviceConfiguration(value);
            return this;
        }
    }

    static {
        // Runs once at class load, before newBuilder() or parser() can hand the instance out.
        DEFAULT_INSTANCE = new UploadDeviceConfigRequest();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
