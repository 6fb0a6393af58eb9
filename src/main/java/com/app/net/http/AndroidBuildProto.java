/*
 * Holds thirteen optional scalar and string fields about a device build and converts them to and
 * from protobuf wire format with the lite runtime. Each field has a presence bit in bitField0_
 * that the setters, stream parsing and merging turn on, and getSerializedSize and writeTo emit a
 * field only when its bit is on, so a field explicitly set to zero, false or an empty string is
 * still written. Instances change only through the builder, which copies on write before calling
 * the private setters. dynamicMethod answers the runtime's requests for new instances, builders,
 * merging, stream parsing and the shared parser, while DEFAULT_INSTANCE, created and frozen in the
 * static block, backs parsing and every new builder.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message describing the build of the device.
 */
public final class AndroidBuildProto extends GeneratedMessageLite<AndroidBuildProto, AndroidBuildProto.AndroidBuildProtoBuilder> implements MessageOrBuilder {
    /**
     * Shared empty message with no presence bits set; it seeds builders and the parser and is
     * returned for getDefaultInstance.
     */
    private static final AndroidBuildProto DEFAULT_INSTANCE;
    /**
     * Volatile so the double-checked creation in GET_PARSER publishes a fully built parser to
     * other threads.
     */
    private static volatile Parser<AndroidBuildProto> PARSER;
    /**
     * Presence bits: 0x1 id, 0x2 product, 0x4 carrier, 0x8 bootloader, 0x10 client, 0x20 timestamp, 0x40 googleServices, 0x80 device, 0x100 sdkVersion, 0x200 model, 0x400 manufacturer, 0x800 buildProduct, 0x00001000 otaInstalled.
     */
    private int bitField0_;
    /**
     * String fields start empty rather than null, and setters reject null, so the size and write
     * code can pass them straight to the stream.
     */
    private String id_ = "";
    private String product_ = "";
    private String carrier_ = "";
    private String bootloader_ = "";
    private String client_ = "";
    /**
     * Serialized as int64 field 7.
     */
    private long timestamp_;
    /**
     * Serialized as int32 field 8.
     */
    private int googleServices_;
    private String device_ = "";
    /**
     * Serialized as int32 field 10.
     */
    private int sdkVersion_;
    private String model_ = "";
    private String manufacturer_ = "";
    private String buildProduct_ = "";
    /**
     * Serialized as bool field 14.
     */
    private boolean otaInstalled_;

    /**
     * Only dynamicMethod and the static block create instances; callers go through the builder or
     * the parser.
     */
    private AndroidBuildProto() {
    }

    public static AndroidBuildProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<AndroidBuildProto> parser() {
        // Returns the same lazily created parser that GET_PARSER makes.
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static AndroidBuildProtoBuilder newBuilder() {
        // The builder starts from the default instance and copies it before its first change, so
        // the default stays empty.
        return DEFAULT_INSTANCE.toBuilder();
    }

    private void setId(String value) {
        // The null check comes before the bit is set, so a rejected call leaves both the bit and
        // the value unchanged.
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        id_ = value;
    }

    private void setProduct(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        product_ = value;
    }

    private void setCarrier(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        carrier_ = value;
    }

    private void setBootloader(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        bootloader_ = value;
    }

    private void setClient(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        client_ = value;
    }

    /**
     * Primitive setters need no null check; the bit is set even for 0, so a zero timestamp is
     * still serialized.
     */
    private void setTimestamp(long value) {
        bitField0_ |= 0x00000020;
        timestamp_ = value;
    }

    private void setGoogleServices(int value) {
        bitField0_ |= 0x00000040;
        googleServices_ = value;
    }

    private void setDevice(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000080;
        device_ = value;
    }

    private void setSdkVersion(int value) {
        bitField0_ |= 0x00000100;
        sdkVersion_ = value;
    }

    private void setModel(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000200;
        model_ = value;
    }

    private void setManufacturer(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000400;
        manufacturer_ = value;
    }

    private void setBuildProduct(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000800;
        buildProduct_ = value;
    }

    private void setOtaInstalled(boolean value) {
        bitField0_ |= 0x00001000;
        otaInstalled_ = value;
    }

    /**
     * Single entry point through which the lite runtime asks for instance creation, merging,
     * parsing and parser access.
     */
    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AndroidBuildProto();
            case IS_INITIALIZED:
                // A non-null answer reports the message as initialized; there are no required
                // fields to check.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Nothing to freeze: there are no repeated or nested message fields.
                return null;
            case NEW_BUILDER:
                return new AndroidBuildProtoBuilder();
            // Each visitX call receives both messages' presence flags and values; under the merge
            // visitor, the other message's value replaces this one wherever the other has its bit
            // set.
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                AndroidBuildProto other = (AndroidBuildProto) arg1;
                id_ = visitor.visitString((bitField0_ & 0x00000001) == 0x00000001, id_, (other.bitField0_ & 0x00000001) == 0x00000001, other.id_);
                product_ = visitor.visitString((bitField0_ & 0x00000002) == 0x00000002, product_, (other.bitField0_ & 0x00000002) == 0x00000002, other.product_);
                carrier_ = visitor.visitString((bitField0_ & 0x00000004) == 0x00000004, carrier_, (other.bitField0_ & 0x00000004) == 0x00000004, other.carrier_);
                bootloader_ = visitor.visitString((bitField0_ & 0x00000008) == 0x00000008, bootloader_, (other.bitField0_ & 0x00000008) == 0x00000008, other.bootloader_);
                client_ = visitor.visitString((bitField0_ & 0x00000010) == 0x00000010, client_, (other.bitField0_ & 0x00000010) == 0x00000010, other.client_);
                timestamp_ = visitor.visitLong((bitField0_ & 0x00000020) == 0x00000020, timestamp_, (other.bitField0_ & 0x00000020) == 0x00000020, other.timestamp_);
                googleServices_ = visitor.visitInt((bitField0_ & 0x00000040) == 0x00000040, googleServices_, (other.bitField0_ & 0x00000040) == 0x00000040, other.googleServices_);
                device_ = visitor.visitString((bitField0_ & 0x00000080) == 0x00000080, device_, (other.bitField0_ & 0x00000080) == 0x00000080, other.device_);
                sdkVersion_ = visitor.visitInt((bitField0_ & 0x00000100) == 0x00000100, sdkVersion_, (other.bitField0_ & 0x00000100) == 0x00000100, other.sdkVersion_);
                model_ = visitor.visitString((bitField0_ & 0x00000200) == 0x00000200, model_, (other.bitField0_ & 0x00000200) == 0x00000200, other.model_);
                manufacturer_ = visitor.visitString((bitField0_ & 0x00000400) == 0x00000400, manufacturer_, (other.bitField0_ & 0x00000400) == 0x00000400, other.manufacturer_);
                buildProduct_ = visitor.visitString((bitField0_ & 0x00000800) == 0x00000800, buildProduct_, (other.bitField0_ & 0x00000800) == 0x00000800, other.buildProduct_);
                otaInstalled_ = visitor.visitBoolean((bitField0_ & 0x00001000) == 0x00001000, otaInstalled_, (other.bitField0_ & 0x00001000) == 0x00001000, other.otaInstalled_);
                // Presence bits are combined only when merging, so other visitors leave this
                // message's bits as they were.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            // Reads tags until the stream ends; each tag is the field number shifted left three
            // bits plus the wire type, as in 42 = 5 << 3 | 2, which is field 5 (bootloader),
            // length-delimited.
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            // A tag of 0 means the input is exhausted.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                String value = input.readString();
                                bitField0_ |= 0x00000001;
                                id_ = value;
                                break;
                            }
                            case 18: {
                                String value = input.readString();
                                bitField0_ |= 0x00000002;
                                product_ = value;
                                break;
                            }
                            case 26: {
                                String value = input.readString();
                                bitField0_ |= 0x00000004;
                                carrier_ = value;
                                break;
                            }
                            case 42: {
                                String value = input.readString();
                                bitField0_ |= 0x00000008;
                                bootloader_ = value;
                                break;
                            }
                            case 50: {
                                String value = input.readString();
                                bitField0_ |= 0x00000010;
                                client_ = value;
                                break;
                            }
                            // 56 = 7 << 3 | 0: field 7 as a varint; the bit is set before the
                            // read, and a failing read leaves through the catch below.
                            case 56: {
                                bitField0_ |= 0x00000020;
                                timestamp_ = input.readInt64();
                                break;
                            }
                            case 64: {
                                bitField0_ |= 0x00000040;
                                googleServices_ = input.readInt32();
                                break;
                            }
                            case 74: {
                                String value = input.readString();
                                bitField0_ |= 0x00000080;
                                device_ = value;
                                break;
                            }
                            case 80: {
                                bitField0_ |= 0x00000100;
                                sdkVersion_ = input.readInt32();
                                break;
                            }
                            case 90: {
                                String value = input.readString();
                                bitField0_ |= 0x00000200;
                                model_ = value;
                                break;
                            }
                            case 98: {
                                String value = input.readString();
                                bitField0_ |= 0x00000400;
                                manufacturer_ = value;
                                break;
                            }
                            case 106: {
                                String value = input.readString();
                                bitField0_ |= 0x00000800;
                                buildProduct_ = value;
                                break;
                            }
                            // 112 = 14 << 3 | 0, the boolean field 14.
                            case 112: {
                                bitField0_ |= 0x00001000;
                                otaInstalled_ = input.readBool();
                                break;
                            }
                            // Unknown tags, including field 4, which has no case here, are kept by
                            // the runtime and rewritten by writeTo; a false result ends the loop.
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached to the exception, so the caller
                        // can see the fields read before the failure.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O errors are converted into the protobuf exception type first,
                        // so both failures surface the same way.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking creates the parser at most once, even when several
                // threads ask at the same time.
                if (PARSER == null) {
                    synchronized (AndroidBuildProto.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                // Any request kind without a case here is rejected.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSerializedSize() {
        // A cached size other than -1 is returned as is, so the result reflects the fields as they
        // were on the first call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Counts tag, length prefix and bytes; for example, id "abc" adds 1 + 1 + 3 = 5.
            size += CodedOutputStream.computeStringSize(1, id_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeStringSize(2, product_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeStringSize(3, carrier_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeStringSize(5, bootloader_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            size += CodedOutputStream.computeStringSize(6, client_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeInt64Size(7, timestamp_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            size += CodedOutputStream.computeInt32Size(8, googleServices_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeStringSize(9, device_);
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            size += CodedOutputStream.computeInt32Size(10, sdkVersion_);
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            size += CodedOutputStream.computeStringSize(11, model_);
        }
        if ((bitField0_ & 0x00000400) == 0x00000400) {
            size += CodedOutputStream.computeStringSize(12, manufacturer_);
        }
        if ((bitField0_ & 0x00000800) == 0x00000800) {
            size += CodedOutputStream.computeStringSize(13, buildProduct_);
        }
        if ((bitField0_ & 0x00001000) == 0x00001000) {
            size += CodedOutputStream.computeBoolSize(14, otaInstalled_);
        }
        // Unknown fields kept from parsing add to the size, matching what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields go out in ascending field-number order, each only when its presence bit is set,
        // matching the sizes summed in getSerializedSize.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeString(1, id_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeString(2, product_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeString(3, carrier_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeString(5, bootloader_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeString(6, client_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            output.writeInt64(7, timestamp_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            output.writeInt32(8, googleServices_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            output.writeString(9, device_);
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            output.writeInt32(10, sdkVersion_);
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            output.writeString(11, model_);
        }
        if ((bitField0_ & 0x00000400) == 0x00000400) {
            output.writeString(12, manufacturer_);
        }
        if ((bitField0_ & 0x00000800) == 0x00000800) {
            output.writeString(13, buildProduct_);
        }
        if ((bitField0_ & 0x00001000) == 0x00001000) {
            output.writeBool(14, otaInstalled_);
        }
        // Preserved unknown fields are written last, after all known ones.
        unknownFields.writeTo(output);
    }

    /**
     * Mutable front end for the message: each setter copies the wrapped instance if needed, then
     * delegates to the private setter of the same name.
     */
    public static final class AndroidBuildProtoBuilder extends GeneratedMessageLite.Builder<AndroidBuildProto, AndroidBuildProtoBuilder> implements MessageOrBuilder {
        private AndroidBuildProtoBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public AndroidBuildProtoBuilder setId(String value) {
            // Copies the shared or previously built instance before the first change, so messages
            // already handed out are not altered.
            copyOnWrite();
            instance.setId(value);
            return this;
        }

        public AndroidBuildProtoBuilder setProduct(String value) {
            copyOnWrite();
            instance.setProduct(value);
            return this;
        }

        public AndroidBuildProtoBuilder setCarrier(String value) {
            copyOnWrite();
            instance.setCarrier(value);
            return this;
        }

        public AndroidBuildProtoBuilder setBootloader(String value) {
            copyOnWrite();
            instance.setBootloader(value);
            return this;
        }

        public AndroidBuildProtoBuilder setClient(String value) {
            copyOnWrite();
            instance.setClient(value);
            return this;
        }

        public AndroidBuildProtoBuilder setTimestamp(long value) {
            copyOnWrite();
            instance.setTimestamp(value);
            return this;
        }

        public AndroidBuildProtoBuilder setGoogleServices(int value) {
            copyOnWrite();
            instance.setGoogleServices(value);
            return this;
        }

        public AndroidBuildProtoBuilder setDevice(String value) {
            copyOnWrite();
            instance.setDevice(value);
            return this;
        }

        public AndroidBuildProtoBuilder setSdkVersion(int value) {
            copyOnWrite();
            instance.setSdkVersion(value);
            return this;
        }

        public AndroidBuildProtoBuilder setModel(String value) {
            copyOnWrite();
            instance.setModel(value);
            return this;
        }

        public AndroidBuildProtoBuilder setManufacturer(String value) {
            copyOnWrite();
            instance.setManufacturer(value);
            return this;
        }

        public AndroidBuildProtoBuilder setBuildProduct(String value) {
            copyOnWrite();
            instance.setBuildProduct(value);
            return this;
        }

        public AndroidBuildProtoBuilder setOtaInstalled(boolean value) {
            copyOnWrite();
            instance.setOtaInstalled(value);
            return this;
        }
    }

    static {
        // Created and frozen when the class loads, before any builder or parser can ask for it.
        DEFAULT_INSTANCE = new AndroidBuildProto();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
