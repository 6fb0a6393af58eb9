/*
 * Holds a check-in message's numbers, strings, two sub-messages and a repeated cookie list, and
 * turns them into protobuf wire bytes and back. Callers get a builder from newBuilder(). Its
 * public setters copy the shared instance on first write, then call the private setters, each of
 * which stores a value and raises one bit in bitField0_. getSerializedSize and writeTo check those
 * bits, so only set fields are written. Parsing in dynamicMethod raises the same bits, so a parsed
 * message writes the same fields back.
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
 * Lite protobuf message of a device check-in. The first check-in is sent without id and security
 * token; the second one repeats them from the first answer together with the account cookie.
 */
public final class AndroidCheckinRequest extends GeneratedMessageLite<AndroidCheckinRequest, AndroidCheckinRequest.AndroidCheckinRequestBuilder> implements MessageOrBuilder {
    /**
     * Frozen empty message shared by getDefaultInstance, by every new builder as its starting
     * point and by the lazily made parser; assigned once in the static block at the end of the
     * class.
     */
    private static final AndroidCheckinRequest DEFAULT_INSTANCE;
    /**
     * Created on the first GET_PARSER request; volatile so the double-checked locking there hands
     * other threads a fully built parser.
     */
    private static volatile Parser<AndroidCheckinRequest> PARSER;
    /**
     * Presence bits: 0x1 id, 0x2 checkin, 0x4 locale, 0x8 timeZone, 0x10 securityToken, 0x20 version, 0x40 deviceConfiguration, 0x80 fragment.
     */
    private int bitField0_;
    private long id_;
    private AndroidCheckinProto checkin_;
    /**
     * Written whenever bit 0x4 is set, whatever the value, so setting an empty string still emits
     * an empty field 6; timeZone_ follows the same rule with bit 0x8 and field 12.
     */
    private String locale_ = "";
    /**
     * Has no presence bit: an empty list writes nothing, and each element, duplicates included, is
     * written as its own field 11 entry in list order.
     */
    private Internal.ProtobufList<String> accountCookie_ = emptyProtobufList();
    private String timeZone_ = "";
    private long securityToken_;
    private int version_;
    private DeviceConfigurationProto deviceConfiguration_;
    private int fragment_;

    private AndroidCheckinRequest() {
    }

    public static AndroidCheckinRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<AndroidCheckinRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static AndroidCheckinRequestBuilder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Private, so it is reached only through the builder after its copyOnWrite. Raising the bit is
     * what gets the value serialized, even when the value is zero.
     */
    private void setId(long value) {
        bitField0_ |= 0x00000001;
        id_ = value;
    }

    private void setCheckin(AndroidCheckinProto value) {
        // Null is refused with NullPointerException before the bit is raised, so a failed call
        // leaves both the field and its presence bit unchanged.
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        checkin_ = value;
    }

    private void setLocale(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        locale_ = value;
    }

    private void addAccountCookie(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        // The list may still be the shared empty list or one frozen by MAKE_IMMUTABLE, so a
        // mutable copy is swapped in before the first add.
        if (!accountCookie_.isModifiable()) {
            accountCookie_ = GeneratedMessageLite.mutableCopy(accountCookie_);
        }
        accountCookie_.add(value);
    }

    private void setTimeZone(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        timeZone_ = value;
    }

    private void setSecurityToken(long value) {
        bitField0_ |= 0x00000010;
        securityToken_ = value;
    }

    private void setVersion(int value) {
        bitField0_ |= 0x00000020;
        version_ = value;
    }

    private void setDeviceConfiguration(DeviceConfigurationProto value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000040;
        deviceConfiguration_ = value;
    }

    private void setFragment(int value) {
        bitField0_ |= 0x00000080;
        fragment_ = value;
    }

    /**
     * Single entry point the protobuf lite runtime calls to create, freeze, merge, parse and look
     * up the parser; the branch is picked by method, and what arg0 and arg1 hold depends on that
     * branch.
     */
    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AndroidCheckinRequest();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Only the list needs freezing; every other field is a plain value or a message
                // reference that the setters replace whole.
                accountCookie_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new AndroidCheckinRequestBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                AndroidCheckinRequest other = (AndroidCheckinRequest) arg1;
                // Each scalar is visited together with its own presence bit and other's, so a
                // merging visitor takes other's value only where other has that field set.
                id_ = visitor.visitLong((bitField0_ & 0x00000001) == 0x00000001, id_, (other.bitField0_ & 0x00000001) == 0x00000001, other.id_);
                // Sub-messages are passed without presence bits; the visitor works from the two
                // references alone.
                checkin_ = visitor.visitMessage(checkin_, other.checkin_);
                locale_ = visitor.visitString((bitField0_ & 0x00000004) == 0x00000004, locale_, (other.bitField0_ & 0x00000004) == 0x00000004, other.locale_);
                accountCookie_ = visitor.visitList(accountCookie_, other.accountCookie_);
                timeZone_ = visitor.visitString((bitField0_ & 0x00000008) == 0x00000008, timeZone_, (other.bitField0_ & 0x00000008) == 0x00000008, other.timeZone_);
                securityToken_ = visitor.visitLong((bitField0_ & 0x00000010) == 0x00000010, securityToken_, (other.bitField0_ & 0x00000010) == 0x00000010, other.securityToken_);
                version_ = visitor.visitInt((bitField0_ & 0x00000020) == 0x00000020, version_, (other.bitField0_ & 0x00000020) == 0x00000020, other.version_);
                deviceConfiguration_ = visitor.visitMessage(deviceConfiguration_, other.deviceConfiguration_);
                fragment_ = visitor.visitInt((bitField0_ & 0x00000080) == 0x00000080, fragment_, (other.bitField0_ & 0x00000080) == 0x00000080, other.fragment_);
                // Bits are combined only for a merge, so afterwards a field set in either message
                // counts as set; any other visitor leaves bitField0_ as it was.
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
                        // A tag is (field number << 3) | wire type, so 16 is field 2 as a varint
                        // and 34 is field 4, length-delimited; tag 0 marks the end of input.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 16: {
                                bitField0_ |= 0x00000001;
                                id_ = input.readInt64();
                                break;
                            }
                            // If field 4 was already read, the new copy is merged into the earlier
                            // one instead of replacing it, so fields set in the later copy win and
                            // the rest of the earlier copy survives.
                            case 34: {
                                AndroidCheckinProto.AndroidCheckinProtoBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000002) == 0x00000002) {
                                    subBuilder = checkin_.toBuilder();
                                }
                                checkin_ = input.readMessage(AndroidCheckinProto.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(checkin_);
                                    checkin_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            case 50: {
                                // The string is read before the bit is raised, so a failed read
                                // does not mark locale_ as present.
                                String value = input.readString();
                                bitField0_ |= 0x00000004;
                                locale_ = value;
                                break;
                            }
                            // Each field 11 occurrence appends one string, so a cookie list
                            // arrives spread over several tags and keeps their order.
                            case 90: {
                                if (!accountCookie_.isModifiable()) {
                                    accountCookie_ = GeneratedMessageLite.mutableCopy(accountCookie_);
                                }
                                accountCookie_.add(input.readString());
                                break;
                            }
                            case 98: {
                                String value = input.readString();
                                bitField0_ |= 0x00000008;
                                timeZone_ = value;
                                break;
                            }
                            // Tag 105 is field 13 with wire type 1, read as a fixed 8-byte value
                            // to match writeFixed64 in writeTo.
                            case 105: {
                                bitField0_ |= 0x00000010;
                                securityToken_ = input.readFixed64();
                                break;
                            }
                            case 112: {
                                bitField0_ |= 0x00000020;
                                version_ = input.readInt32();
                                break;
                            }
                            // Field 18 is handled like field 4: a repeated occurrence is merged
                            // into the device configuration already read.
                            case 146: {
                                DeviceConfigurationProto.DeviceConfigurationProtoBuilder subBuilder = null;
                                if ((bitField0_ & 0x00000040) == 0x00000040) {
                                    subBuilder = deviceConfiguration_.toBuilder();
                                }
                                deviceConfiguration_ = input.readMessage(DeviceConfigurationProto.parser(), extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom(deviceConfiguration_);
                                    deviceConfiguration_ = subBuilder.buildPartial();
                                }
                                bitField0_ |= 0x00000040;
                                break;
                            }
                            // Tag 160 is field 20 as a varint; because 160 is above 127, the tag
                            // itself takes two bytes on the wire.
                            case 160: {
                                bitField0_ |= 0x00000080;
                                fragment_ = input.readInt32();
                                break;
                            }
                            // Unrecognised tags are stored as unknown fields and written out again
                            // by writeTo; a false return, as for an end-group tag, also ends the
                            // loop.
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Both exception kinds are rethrown unchecked with this partly filled
                        // message attached, so a caller can see what was read before the failure.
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
                // Double-checked locking: the outer check skips the lock once a parser exists, and
                // the inner one stops two racing threads from each creating one.
                if (PARSER == null) {
                    synchronized (AndroidCheckinRequest.class) {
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

    /**
     * Sums the encoded size of every set field plus the unknown fields and caches it, with -1
     * meaning not yet computed. Example: with only id 5 set, field 2 needs one tag byte and one
     * varint byte, so the result is 2 plus the unknown fields' size.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeInt64Size(2, id_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            // With bit 0x2 set but checkin_ null, the empty default message is sized instead,
            // matching what writeTo emits in that case.
            size += CodedOutputStream.computeMessageSize(4, checkin_ == null ? AndroidCheckinProto.getDefaultInstance() : checkin_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeStringSize(6, locale_);
        }
        for (int i = 0; i < accountCookie_.size(); i++) {
            size += CodedOutputStream.computeStringSize(11, accountCookie_.get(i));
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeStringSize(12, timeZone_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            // A fixed64 field always takes 8 bytes plus a one-byte tag for field 13, so this adds
            // 9 whatever securityToken_ holds.
            size += CodedOutputStream.computeFixed64Size(13, securityToken_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeInt32Size(14, version_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            size += CodedOutputStream.computeMessageSize(18, deviceConfiguration_ == null ? DeviceConfigurationProto.getDefaultInstance() : deviceConfiguration_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeInt32Size(20, fragment_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Writes fields in ascending field number under the same conditions as getSerializedSize;
     * changing one without the other would make the cached size disagree with the bytes written.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeInt64(2, id_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeMessage(4, checkin_ == null ? AndroidCheckinProto.getDefaultInstance() : checkin_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeString(6, locale_);
        }
        for (int i = 0; i < accountCookie_.size(); i++) {
            output.writeString(11, accountCookie_.get(i));
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeString(12, timeZone_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeFixed64(13, securityToken_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            output.writeInt32(14, version_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            output.writeMessage(18, deviceConfiguration_ == null ? DeviceConfigurationProto.getDefaultInstance() : deviceConfiguration_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            output.writeInt32(20, fragment_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * Each mutator first calls copyOnWrite, so a message already returned by build() is not
     * changed, then delegates to the private setter and returns this for chaining.
     */
    public static final class AndroidCheckinRequestBuilder extends GeneratedMessageLite.Builder<AndroidCheckinRequest, AndroidCheckinRequestBuilder> implements MessageOrBuilder {
        private AndroidCheckinRequestBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public AndroidCheckinRequestBuilder setId(long value) {
            copyOnWrite();
            instance.setId(value);
            return this;
        }

        public AndroidCheckinRequestBuilder setCheckin(AndroidCheckinProto value) {
            copyOnWrite();
            instance.setCheckin(value);
            return this;
        }

        public AndroidCheckinRequestBuilder setLocale(String value) {
            copyOnWrite();
            instance.setLocale(value);
            return this;
        }

        public AndroidCheckinRequestBuilder addAccountCookie(String value) {
            copyOnWrite();
            instance.addAccountCookie(value);
            return this;
        }

        /**
         * Adds one value at a time through addAccountCookie; a null element throws after the
         * earlier elements were already added.
         */
        public AndroidCheckinRequestBuilder addAllAccountCookie(Iterable<String> values) {
            for (String value : values) {
                addAccountCookie(value);
            }
            return this;
        }

        public AndroidCheckinRequestBuilder setTimeZone(String value) {
            copyOnWrite();
            instance.setTimeZone(value);
            return this;
        }

        public AndroidCheckinRequestBuilder setSecurityToken(long value) {
            copyOnWrite();
            instance.setSecurityToken(value);
            return this;
        }

        public AndroidCheckinRequestBuilder setVersion(int value) {
            copyOnWrite();
            instance.setVersion(value);
            return this;
        }

        public AndroidCheckinRequestBuilder setDeviceConfiguration(DeviceConfigurationProto value) {
            copyOnWrite();
            instance.setDeviceConfiguration(value);
            return this;
        }

        public AndroidCheckinRequestBuilder setFragment(int value) {
            copyOnWrite();
            instance.setFragment(value);
            return this;
        }
    }

    static {
        // Frozen at once, which also freezes its empty cookie list, because this one object is
        // shared by getDefaultInstance, the parser and every builder.
        DEFAULT_INSTANCE = new AndroidCheckinRequest();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
