/*
 * Describes a device in fifteen protobuf fields: ten single int32 or bool values and five repeated
 * string lists. It converts them to and from wire format. DeviceConfigurationProtoBuilder fills a
 * message: each builder setter calls copyOnWrite and then one of the private setters, which record
 * presence in bitField0_. dynamicMethod parses a stream tag by tag into the same fields, merges
 * two messages through a visitor, and freezes the lists when the message is made immutable.
 * getSerializedSize and writeTo walk the fields in field-number order. They skip single values
 * whose presence bit is clear and emit each list element as its own tagged string.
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
 * Lite protobuf message describing the screen, input, features, libraries and GL of the device.
 */
public final class DeviceConfigurationProto extends GeneratedMessageLite<DeviceConfigurationProto, DeviceConfigurationProto.DeviceConfigurationProtoBuilder> implements MessageOrBuilder {
    private static final DeviceConfigurationProto DEFAULT_INSTANCE;
    /**
     * Built lazily under the class lock in GET_PARSER. Being volatile keeps the unlocked first
     * check from seeing a half-constructed parser.
     */
    private static volatile Parser<DeviceConfigurationProto> PARSER;
    /**
     * Presence bits: 0x1 touchScreen, 0x2 keyboard, 0x4 navigation, 0x8 screenLayout, 0x10 hasHardKeyboard, 0x20 hasFiveWayNavigation, 0x40 screenDensity, 0x80 glEsVersion, 0x100 screenWidth, 0x200 screenHeight.
     */
    private int bitField0_;
    /**
     * Single fields read 0 or false until set. Only the matching bit in bitField0_ tells an
     * explicit 0 apart from an absent field, and only fields whose bit is set are sized and
     * written.
     */
    private int touchScreen_;
    private int keyboard_;
    private int navigation_;
    private int screenLayout_;
    private boolean hasHardKeyboard_;
    private boolean hasFiveWayNavigation_;
    private int screenDensity_;
    private int glEsVersion_;
    /**
     * Repeated fields get no presence bit, so an empty list simply means absent. Each list starts
     * as the shared empty protobuf list, which cannot be added to, so every add path first swaps
     * in a mutable copy.
     */
    private Internal.ProtobufList<String> systemSharedLibrary_ = emptyProtobufList();
    private Internal.ProtobufList<String> systemAvailableFeature_ = emptyProtobufList();
    private Internal.ProtobufList<String> nativePlatform_ = emptyProtobufList();
    /**
     * Bits are given only to single fields. That is why fields 12 and 13 take 0x100 and 0x200,
     * directly after 0x80 for glEsVersion_.
     */
    private int screenWidth_;
    private int screenHeight_;
    private Internal.ProtobufList<String> systemSupportedLocale_ = emptyProtobufList();
    private Internal.ProtobufList<String> glExtension_ = emptyProtobufList();

    private DeviceConfigurationProto() {
    }

    public static DeviceConfigurationProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<DeviceConfigurationProto> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static DeviceConfigurationProtoBuilder newBuilder() {
        // The builder starts from the default instance. Its first mutating call copies that
        // instance, so the shared default itself is never changed.
        return DEFAULT_INSTANCE.toBuilder();
    }

    private void setTouchScreen(int value) {
        // The bit is set whatever the value, so setTouchScreen(0) still causes field 1 to be
        // written with 0, unlike a message where the field was never set.
        bitField0_ |= 0x00000001;
        touchScreen_ = value;
    }

    private void setKeyboard(int value) {
        bitField0_ |= 0x00000002;
        keyboard_ = value;
    }

    private void setNavigation(int value) {
        bitField0_ |= 0x00000004;
        navigation_ = value;
    }

    private void setScreenLayout(int value) {
        bitField0_ |= 0x00000008;
        screenLayout_ = value;
    }

    private void setHasHardKeyboard(boolean value) {
        bitField0_ |= 0x00000010;
        hasHardKeyboard_ = value;
    }

    private void setHasFiveWayNavigation(boolean value) {
        bitField0_ |= 0x00000020;
        hasFiveWayNavigation_ = value;
    }

    private void setScreenDensity(int value) {
        bitField0_ |= 0x00000040;
        screenDensity_ = value;
    }

    private void setGlEsVersion(int value) {
        bitField0_ |= 0x00000080;
        glEsVersion_ = value;
    }

    private void addSystemSharedLibrary(String value) {
        // Null is rejected before the list is touched, so a failed add leaves the list as it was.
        if (value == null) {
            throw new NullPointerException();
        }
        // A list frozen by makeImmutable, or the initial shared empty list, throws on add. It is
        // therefore replaced by a mutable copy that this message then owns.
        if (!systemSharedLibrary_.isModifiable()) {
            systemSharedLibrary_ = GeneratedMessageLite.mutableCopy(systemSharedLibrary_);
        }
        systemSharedLibrary_.add(value);
    }

    private void addSystemAvailableFeature(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (!systemAvailableFeature_.isModifiable()) {
            systemAvailableFeature_ = GeneratedMessageLite.mutableCopy(systemAvailableFeature_);
        }
        systemAvailableFeature_.add(value);
    }

    private void addNativePlatform(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (!nativePlatform_.isModifiable()) {
            nativePlatform_ = GeneratedMessageLite.mutableCopy(nativePlatform_);
        }
        nativePlatform_.add(value);
    }

    private void setScreenWidth(int value) {
        bitField0_ |= 0x00000100;
        screenWidth_ = value;
    }

    private void setScreenHeight(int value) {
        bitField0_ |= 0x00000200;
        screenHeight_ = value;
    }

    private void addSystemSupportedLocale(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (!systemSupportedLocale_.isModifiable()) {
            systemSupportedLocale_ = GeneratedMessageLite.mutableCopy(systemSupportedLocale_);
        }
        systemSupportedLocale_.add(value);
    }

    private void addGlExtension(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (!glExtension_.isModifiable()) {
            glExtension_ = GeneratedMessageLite.mutableCopy(glExtension_);
        }
        glExtension_.add(value);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceConfigurationProto();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Freezes all five lists, so the default instance and any built message cannot be
                // extended through their lists. The int and bool fields need no step here because
                // only the private setters, reached through a builder's own copy, write them.
                systemSharedLibrary_.makeImmutable();
                systemAvailableFeature_.makeImmutable();
                nativePlatform_.makeImmutable();
                systemSupportedLocale_.makeImmutable();
                glExtension_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new DeviceConfigurationProtoBuilder();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                DeviceConfigurationProto other = (DeviceConfigurationProto) arg1;
                // visitInt receives each side's presence flag along with its value, so the visitor
                // can tell an unset 0 from an explicit 0 in either message.
                touchScreen_ = visitor.visitInt((bitField0_ & 0x00000001) == 0x00000001, touchScreen_, (other.bitField0_ & 0x00000001) == 0x00000001, other.touchScreen_);
                keyboard_ = visitor.visitInt((bitField0_ & 0x00000002) == 0x00000002, keyboard_, (other.bitField0_ & 0x00000002) == 0x00000002, other.keyboard_);
                navigation_ = visitor.visitInt((bitField0_ & 0x00000004) == 0x00000004, navigation_, (other.bitField0_ & 0x00000004) == 0x00000004, other.navigation_);
                screenLayout_ = visitor.visitInt((bitField0_ & 0x00000008) == 0x00000008, screenLayout_, (other.bitField0_ & 0x00000008) == 0x00000008, other.screenLayout_);
                hasHardKeyboard_ = visitor.visitBoolean((bitField0_ & 0x00000010) == 0x00000010, hasHardKeyboard_, (other.bitField0_ & 0x00000010) == 0x00000010, other.hasHardKeyboard_);
                hasFiveWayNavigation_ = visitor.visitBoolean((bitField0_ & 0x00000020) == 0x00000020, hasFiveWayNavigation_, (other.bitField0_ & 0x00000020) == 0x00000020, other.hasFiveWayNavigation_);
                screenDensity_ = visitor.visitInt((bitField0_ & 0x00000040) == 0x00000040, screenDensity_, (other.bitField0_ & 0x00000040) == 0x00000040, other.screenDensity_);
                glEsVersion_ = visitor.visitInt((bitField0_ & 0x00000080) == 0x00000080, glEsVersion_, (other.bitField0_ & 0x00000080) == 0x00000080, other.glEsVersion_);
                // Lists have no presence flags, so visitList is given only the two lists. Under
                // protobuf merge rules, repeated fields are concatenated rather than replaced.
                systemSharedLibrary_ = visitor.visitList(systemSharedLibrary_, other.systemSharedLibrary_);
                systemAvailableFeature_ = visitor.visitList(systemAvailableFeature_, other.systemAvailableFeature_);
                nativePlatform_ = visitor.visitList(nativePlatform_, other.nativePlatform_);
                screenWidth_ = visitor.visitInt((bitField0_ & 0x00000100) == 0x00000100, screenWidth_, (other.bitField0_ & 0x00000100) == 0x00000100, other.screenWidth_);
                screenHeight_ = visitor.visitInt((bitField0_ & 0x00000200) == 0x00000200, screenHeight_, (other.bitField0_ & 0x00000200) == 0x00000200, other.screenHeight_);
                systemSupportedLocale_ = visitor.visitList(systemSupportedLocale_, other.systemSupportedLocale_);
                glExtension_ = visitor.visitList(glExtension_, other.glExtension_);
                // Presence bits are combined only for a merge. Any other visitor leaves bitField0_
                // untouched.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        // Each case below matches one exact tag, meaning a field number together
                        // with its wire type. A known field number arriving with a different wire
                        // type therefore falls to the default branch.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // 8 = 1*8 + 0 is field 1 as a varint. Fields 2 to 8, 12 and 13 follow
                            // the same rule, for example 64 for field 8 and 104 for field 13.
                            case 8: {
                                bitField0_ |= 0x00000001;
                                touchScreen_ = input.readInt32();
                                break;
                            }
                            case 16: {
                                bitField0_ |= 0x00000002;
                                keyboard_ = input.readInt32();
                                break;
                            }
                            case 24: {
                                bitField0_ |= 0x00000004;
                                navigation_ = input.readInt32();
                                break;
                            }
                            case 32: {
                                bitField0_ |= 0x00000008;
                                screenLayout_ = input.readInt32();
                                break;
                            }
                            // 40 = 5*8 + 0 is also a varint. readBool treats any nonzero value as
                            // true.
                            case 40: {
                                bitField0_ |= 0x00000010;
                                hasHardKeyboard_ = input.readBool();
                                break;
                            }
                            case 48: {
                                bitField0_ |= 0x00000020;
                                hasFiveWayNavigation_ = input.readBool();
                                break;
                            }
                            case 56: {
                                bitField0_ |= 0x00000040;
                                screenDensity_ = input.readInt32();
                                break;
                            }
                            case 64: {
                                bitField0_ |= 0x00000080;
                                glEsVersion_ = input.readInt32();
                                break;
                            }
                            // 74 = 9*8 + 2 is a length-delimited string for field 9. Each
                            // occurrence appends one element, so the list keeps the wire order,
                            // and duplicate strings are kept as separate elements.
                            case 74: {
                                if (!systemSharedLibrary_.isModifiable()) {
                                    systemSharedLibrary_ = GeneratedMessageLite.mutableCopy(systemSharedLibrary_);
                                }
                                systemSharedLibrary_.add(input.readString());
                                break;
                            }
                            case 82: {
                                if (!systemAvailableFeature_.isModifiable()) {
                                    systemAvailableFeature_ = GeneratedMessageLite.mutableCopy(systemAvailableFeature_);
                                }
                                systemAvailableFeature_.add(input.readString());
                                break;
                            }
                            case 90: {
                                if (!nativePlatform_.isModifiable()) {
                                    nativePlatform_ = GeneratedMessageLite.mutableCopy(nativePlatform_);
                                }
                                nativePlatform_.add(input.readString());
                                break;
                            }
                            // 96 = 12*8 + 0. Fields 12 and 13 sit between the list fields in
                            // number order but use presence bits 0x100 and 0x200.
                            case 96: {
                                bitField0_ |= 0x00000100;
                                screenWidth_ = input.readInt32();
                                break;
                            }
                            case 104: {
                                bitField0_ |= 0x00000200;
                                screenHeight_ = input.readInt32();
                                break;
                            }
                            case 114: {
                                if (!systemSupportedLocale_.isModifiable()) {
                                    systemSupportedLocale_ = GeneratedMessageLite.mutableCopy(systemSupportedLocale_);
                                }
                                systemSupportedLocale_.add(input.readString());
                                break;
                            }
                            // 122 = 15*8 + 2 is the largest tag here. Every tag in this message is
                            // below 128 and so fits in a single varint byte.
                            case 122: {
                                if (!glExtension_.isModifiable()) {
                                    glExtension_ = GeneratedMessageLite.mutableCopy(glExtension_);
                                }
                                glExtension_.add(input.readString());
                                break;
                            }
                            default:
                                // Anything else, including an unexpected wire type for a known
                                // field, is kept as an unknown field and written back out later. A
                                // false return stops reading.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Errors escape as unchecked exceptions carrying this partly parsed
                        // message, so fields read before the failure remain visible on it.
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
                    synchronized (DeviceConfigurationProto.class) {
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
        // -1 means not yet measured. Once stored, the total is returned as is, even if a field
        // were changed later.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            // Example: touchScreen_ = 3 costs 1 tag byte plus 1 value byte, 2 in all. A negative
            // int32 is sign-extended to a 10-byte varint, 11 bytes with its tag.
            size += CodedOutputStream.computeInt32Size(1, touchScreen_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            size += CodedOutputStream.computeInt32Size(2, keyboard_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeInt32Size(3, navigation_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeInt32Size(4, screenLayout_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            // A bool here always takes 2 bytes: its one-byte tag and a one-byte 0 or 1.
            size += CodedOutputStream.computeBoolSize(5, hasHardKeyboard_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeBoolSize(6, hasFiveWayNavigation_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            size += CodedOutputStream.computeInt32Size(7, screenDensity_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeInt32Size(8, glEsVersion_);
        }
        // Each element is counted with its own tag and length. For example, a 10-byte ASCII string
        // in field 9 costs 1 + 1 + 10 = 12 bytes, and an empty list adds nothing.
        for (int i = 0; i < systemSharedLibrary_.size(); i++) {
            size += CodedOutputStream.computeStringSize(9, systemSharedLibrary_.get(i));
        }
        for (int i = 0; i < systemAvailableFeature_.size(); i++) {
            size += CodedOutputStream.computeStringSize(10, systemAvailableFeature_.get(i));
        }
        for (int i = 0; i < nativePlatform_.size(); i++) {
            size += CodedOutputStream.computeStringSize(11, nativePlatform_.get(i));
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            size += CodedOutputStream.computeInt32Size(12, screenWidth_);
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            size += CodedOutputStream.computeInt32Size(13, screenHeight_);
        }
        for (int i = 0; i < systemSupportedLocale_.size(); i++) {
            size += CodedOutputStream.computeStringSize(14, systemSupportedLocale_.get(i));
        }
        for (int i = 0; i < glExtension_.size(); i++) {
            size += CodedOutputStream.computeStringSize(15, glExtension_.get(i));
        }
        // Unknown fields kept from parsing are counted last, matching the order in writeTo.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Writes in the same order and under the same conditions that getSerializedSize counts. A
        // field added to one method needs the same change in the other, or sizes computed for an
        // enclosing message would disagree with the bytes written.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeInt32(1, touchScreen_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeInt32(2, keyboard_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeInt32(3, navigation_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeInt32(4, screenLayout_);
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeBool(5, hasHardKeyboard_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            output.writeBool(6, hasFiveWayNavigation_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            output.writeInt32(7, screenDensity_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            output.writeInt32(8, glEsVersion_);
        }
        // Strings go out one tagged record per element, in list order, not as a single packed
        // block.
        for (int i = 0; i < systemSharedLibrary_.size(); i++) {
            output.writeString(9, systemSharedLibrary_.get(i));
        }
        for (int i = 0; i < systemAvailableFeature_.size(); i++) {
            output.writeString(10, systemAvailableFeature_.get(i));
        }
        for (int i = 0; i < nativePlatform_.size(); i++) {
            output.writeString(11, nativePlatform_.get(i));
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            output.writeInt32(12, screenWidth_);
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            output.writeInt32(13, screenHeight_);
        }
        for (int i = 0; i < systemSupportedLocale_.size(); i++) {
            output.writeString(14, systemSupportedLocale_.get(i));
        }
        for (int i = 0; i < glExtension_.size(); i++) {
            output.writeString(15, glExtension_.get(i));
        }
        // Unknown fields come last, so data this class does not recognize still survives a
        // parse-and-write round trip.
        unknownFields.writeTo(output);
    }

    public static final class DeviceConfigurationProtoBuilder extends GeneratedMessageLite.Builder<DeviceConfigurationProto, DeviceConfigurationProtoBuilder> implements MessageOrBuilder {
        private DeviceConfigurationProtoBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public DeviceConfigurationProtoBuilder setTouchScreen(int value) {
            // copyOnWrite gives the builder its own copy of instance once a message has been built
            // from it, so messages returned earlier are not changed by later calls.
            copyOnWrite();
            instance.setTouchScreen(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setKeyboard(int value) {
            copyOnWrite();
            instance.setKeyboard(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setNavigation(int value) {
            copyOnWrite();
            instance.setNavigation(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setScreenLayout(int value) {
            copyOnWrite();
            instance.setScreenLayout(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setHasHardKeyboard(boolean value) {
            copyOnWrite();
            instance.setHasHardKeyboard(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setHasFiveWayNavigation(boolean value) {
            copyOnWrite();
            instance.setHasFiveWayNavigation(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setScreenDensity(int value) {
            copyOnWrite();
            instance.setScreenDensity(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setGlEsVersion(int value) {
            copyOnWrite();
            instance.setGlEsVersion(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addSystemSharedLibrary(String value) {
            copyOnWrite();
            instance.addSystemSharedLibrary(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addAllSystemSharedLibrary(Iterable<String> values) {
            // Adds the values one at a time through addSystemSharedLibrary. A null element throws
            // NullPointerException after the elements before it have already been appended, and an
            // empty Iterable leaves the builder unchanged.
            for (String value : values) {
                addSystemSharedLibrary(value);
            }
            return this;
        }

        public DeviceConfigurationProtoBuilder addSystemAvailableFeature(String value) {
            copyOnWrite();
            instance.addSystemAvailableFeature(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addAllSystemAvailableFeature(Iterable<String> values) {
            // Same per-element path as the other addAll methods. Given ["a", null], the features
            // list keeps "a" when the exception is thrown.
            for (String value : values) {
                addSystemAvailableFeature(value);
            }
            return this;
        }

        public DeviceConfigurationProtoBuilder addNativePlatform(String value) {
            copyOnWrite();
            instance.addNativePlatform(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addAllNativePlatform(Iterable<String> values) {
            // Each element triggers its own copyOnWrite check. Only the first one after a build
            // actually copies.
            for (String value : values) {
                addNativePlatform(value);
            }
            return this;
        }

        public DeviceConfigurationProtoBuilder setScreenWidth(int value) {
            copyOnWrite();
            instance.setScreenWidth(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder setScreenHeight(int value) {
            copyOnWrite();
            instance.setScreenHeight(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addSystemSupportedLocale(String value) {
            copyOnWrite();
            instance.addSystemSupportedLocale(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addAllSystemSupportedLocale(Iterable<String> values) {
            // Locales keep the iteration order of values, and duplicates are added again rather
            // than skipped.
            for (String value : values) {
                addSystemSupportedLocale(value);
            }
            return this;
        }

        public DeviceConfigurationProtoBuilder addGlExtension(String value) {
            copyOnWrite();
            instance.addGlExtension(value);
            return this;
        }

        public DeviceConfigurationProtoBuilder addAllGlExtension(Iterable<String> values) {
            // An extension list passed in is not stored itself. Its elements are copied in one by
            // one.
            for (String value : values) {
                addGlExtension(value);
            }
            return this;
        }
    }

    static {
        // makeImmutable freezes the five empty lists of this shared default, which is why every
        // add path checks isModifiable before appending.
        DEFAULT_INSTANCE = new DeviceConfigurationProto();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
