/*
 * Holds a device check-in record, a nested AndroidBuildProto plus a last-check-in time and three
 * operator strings, and converts it to and from protobuf wire format with the lite runtime. As in
 * AndroidBuildProto, a presence bit per field decides what is sized and written, and changes go
 * through a copy-on-write builder. Stream parsing merges a repeated build field into the one
 * already read instead of replacing it, and serialization substitutes the empty default build for
 * a null one. DEFAULT_INSTANCE is created and frozen at class load and seeds builders and the
 * shared parser.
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
 * Lite protobuf message with the check-in data of the device: its build and its network.
 */
public final class AndroidCheckinProto extends GeneratedMessageLite<AndroidCheckinProto, AndroidCheckinProto.AndroidCheckinProtoBuilder> implements MessageOrBuilder {
    /**
     * Shared empty check-in with every presence bit clear.
     */
    private static final AndroidCheckinProto DEFAULT_INSTANCE;
    /**
     * Volatile so the double-checked creation in GET_PARSER publishes a fully built parser to
     * other threads.
     */
    private static volatile Parser<AndroidCheckinProto> PARSER;
    /**
     * Presence bits: 0x1 build, 0x2 lastCheckinMsec, 0x4 cellOperator, 0x8 simOperator, 0x10 roaming.
     */
    private int bitField0_;
    /**
     * Starts null rather than empty; the bit 0x1 decides whether it is serialized.
     */
    private AndroidBuildProto build_;
    /**
     * Serialized as int64 field 2.
     */
    private long lastCheckinMsec_;
    /**
     * Strings start empty and setters reject null, so the write code never receives null.
     */
    private String cellOperator_ = "";
    private String simOperator_ = "";
    private String roaming_ = "";

    private AndroidCheckinProto() {
    }

    public static AndroidCheckinProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<AndroidCheckinProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static AndroidCheckinProtoBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    private void setBuild(AndroidBuildProto value) {
        // Rejecting null before setting the bit keeps the bit and the field consistent.
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        build_ = value;
    }

    private void setLastCheckinMsec(long value) {
        // The bit is set even for 0, so an explicit zero is still written.
        bitField0_ |= 0x00000002;
        lastCheckinMsec_ = value;
    }

    private void setCellOperator(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        cellOperator_ = value;
    }

    private void setSimOperator(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        simOperator_ = value;
    }

    private void setRoaming(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        roaming_ = value;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AndroidCheckinProto();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new AndroidCheckinProtoBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                AndroidCheckinProto other = (AndroidCheckinProto) arg1;
                // The nested build is merged as a whole message rather than by presence bits;
                // under merging, its fields combine with the existing build's.
                build_ = visitor.visitMessage(build_, other.build_);
                lastCheckinMsec_ = visitor.visitLong((bitField0_ & 0x00000002) == 0x00000002, lastCheckinMsec_, (other.bitField0_ & 0x00000002) == 0x00000002, other.lastCheckinMsec_);
                cellOperator_ = visitor.visitString((bitField0_ & 0x00000004) == 0x00000004, cellOperator_, (other.bitField0_ & 0x00000004) == 0x00000004, other.cellOperator_);
                simOperator_ = visitor.visitString((bitField0_ & 0x00000008) == 0x00000008, simOperator_, (other.bitField0_ & 0x00000008) == 0x00000008, other.simOperator_);
                roaming_ = visitor.visitString((bitField0_ & 0x00000010) == 0x00000010, roaming_, (other.bitField0_ & 0x00000010) == 0x00000010, other.roaming_);
                // Presence bits are combined only for merges; other visitors leave them untouched.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            // Reads tags until the end of input; the extension registry is passed on only to the
            // nested build parser.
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
                            // Tag 10 is field 1, length-delimited; if a build was already read,
                            // the new one is merged onto it, so a later id overrides an earlier
                            // one while fields absent from the later one keep their earlier
                            // values.
                            case 10: {
                                AndroidBuildProto.AndroidBuildProtoBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000001) == 0x00000001) {
                                    subBuilder = build_.toBuilder();
                                }
                                build_ = input.readMessage(AndroidBuildProto.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(build_);
                                    build_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            // 16 = 2 << 3 | 0, field 2 as a varint.
                            case 16: {
                                bitField0_ |= 0x00000002;
                                lastCheckinMsec_ = input.readInt64();
                                break;
                            }
                            // 50 = 6 << 3 | 2, field 6; fields 3 to 5 have no case and go to the
                            // default branch.
                            case 50: {
                                String value = input.readString();
                                bitField0_ |= 0x00000004;
                                cellOperator_ = value;
                                break;
                            }
                            // 58 = 7 << 3 | 2, field 7.
                            case 58: {
                                String value = input.readString();
                                bitField0_ |= 0x00000008;
                                simOperator_ = value;
                                break;
                            }
                            // 66 = 8 << 3 | 2, field 8.
                            case 66: {
                                String value = input.readString();
                                bitField0_ |= 0x00000010;
                                roaming_ = value;
                                break;
                            }
                            // Unknown tags are kept for writeTo, and a false result from
                            // parseUnknownField stops the loop.
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached, so the caller can see what was
                        // parsed before the error.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are converted into the protobuf exception type first,
                        // so both surface the same way.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking creates the parser at most once across threads.
                if (PARSER == null) {
                    synchronized (AndroidCheckinProto.class) {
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
        // A cached size other than -1 is reused, so the value reflects the fields at the first
        // call.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // A present but null build is counted as the empty default message: a tag and a zero
            // length.
            size += CodedOutputStream.computeMessageSize(1, build_ == null ? AndroidBuildProto.getDefaultInstance() : build_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeInt64Size(2, lastCheckinMsec_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeStringSize(6, cellOperator_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeStringSize(7, simOperator_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            size += CodedOutputStream.computeStringSize(8, roaming_);
        }
        // Unknown fields from parsing are included so the size matches the bytes writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes in field-number order, each only when its bit is set; the null build fallback
        // matches the one in getSerializedSize.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeMessage(1, build_ == null ? AndroidBuildProto.getDefaultInstance() : build_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeInt64(2, lastCheckinMsec_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeString(6, cellOperator_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeString(7, simOperator_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeString(8, roaming_);
        }
        // Preserved unknown fields, including any fields 3 to 5, are written after all known
        // fields.
        unknownFields.writeTo(output);
    }

    /**
     * Mutable front end; each setter copies the wrapped instance if needed, then delegates to the
     * matching private setter.
     */
    public static final class AndroidCheckinProtoBuilder extends GeneratedMessageLite.Builder<AndroidCheckinProto, AndroidCheckinProtoBuilder> implements MessageOrBuilder {
        private AndroidCheckinProtoBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public AndroidCheckinProtoBuilder setBuild(AndroidBuildProto value) {
            // Copying first keeps the default instance and previously built messages unchanged.
            copyOnWrite();
            instance.setBuild(value);
            return this;
        }

        public AndroidCheckinProtoBuilder setLastCheckinMsec(long value) {
            copyOnWrite();
            instance.setLastCheckinMsec(value);
            return this;
        }

        public AndroidCheckinProtoBuilder setCellOperator(String value) {
            copyOnWrite();
            instance.setCellOperator(value);
            return this;
        }

        public AndroidCheckinProtoBuilder setSimOperator(String value) {
            copyOnWrite();
            instance.setSimOperator(value);
            return this;
        }

        public AndroidCheckinProtoBuilder setRoaming(String value) {
            copyOnWrite();
            instance.setRoaming(value);
            return this;
        }
    }

    static {
        // Created and frozen at class load, before any builder or parser uses it.
        DEFAULT_INSTANCE = new AndroidCheckinProto();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
