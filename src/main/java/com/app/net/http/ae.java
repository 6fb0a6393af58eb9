/*
 * Holds one record of string, int and long values plus two repeated lists (strings and el
 * entries), and moves it to and from the protobuf wire format. Each singular field has a bit in
 * bitField0_. Parsing sets the bit, and getSerializedSize and writeTo emit a field only when its
 * bit is set, so a field sent with its default value is kept while an unset one is dropped. The
 * protobuf runtime drives parsing, merging and freezing through dynamicMethod, and the getters
 * read the fields directly. The shared DEFAULT_INSTANCE built in the static block backs the
 * parser, the builder and getDefaultInstance.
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
import java.util.List;

/**
 * Lite protobuf message with the application details of a store document (AppDetails).
 */
public final class ae extends GeneratedMessageLite<ae, ae.Builder> implements MessageOrBuilder {
    /**
     * Assigned once in the static block and frozen there. The builder and the parser both start
     * from it, so it must exist before parser() or getDefaultInstance() is used.
     */
    private static final ae DEFAULT_INSTANCE;
    /**
     * Created lazily in the GET_PARSER case under a class lock; volatile makes the assigned parser
     * visible to other threads without taking the lock again.
     */
    private static volatile Parser<ae> PARSER;
    /**
     * Presence bits: 0x1 developerName, 0x2 versionCode, 0x4 versionString, 0x8 installationSize, 0x10 developerEmail, 0x20 developerWebsite, 0x40 numDownloads, 0x80 packageName, 0x100 recentChangesHtml, 0x200 uploadDate.
     */
    private int bitField0_;
    /**
     * String fields start as empty strings rather than null, so a getter returns "" for a field
     * that never appeared in the input.
     */
    private String developerName_ = "";
    private int versionCode_;
    private String versionString_ = "";
    private long installationSize_;
    /**
     * Repeated fields have no presence bit: an empty list means absent, and each element goes on
     * the wire as its own field-10 record. Parsing copies the list before adding whenever it is
     * not modifiable.
     */
    private Internal.ProtobufList<String> permission_ = emptyProtobufList();
    private String developerEmail_ = "";
    private String developerWebsite_ = "";
    private String numDownloads_ = "";
    private String packageName_ = "";
    private String recentChangesHtml_ = "";
    private String uploadDate_ = "";
    /**
     * Repeated el entries, written as field 17 in list order.
     */
    private Internal.ProtobufList<el> file_ = emptyProtobufList();

    /**
     * Private, so instances are made only inside the class, through NEW_MUTABLE_INSTANCE and the
     * static block.
     */
    private ae() {
    }

    public static ae getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ae> parser() {
        // Goes through the default instance, which reaches the lazy GET_PARSER branch of
        // dynamicMethod on first use.
        return DEFAULT_INSTANCE.getParserForType();
    }

    public String b() {
        return developerName_;
    }

    /**
     * Returns 0 when field 3 was absent. This class offers no has-check for it, so a caller sees 0
     * both for an absent field and for a zero that was sent.
     */
    public int e() {
        return versionCode_;
    }

    public String g() {
        return versionString_;
    }

    public long m() {
        return installationSize_;
    }

    /**
     * Returns the field's own list object, not a copy; once MAKE_IMMUTABLE has run on this
     * message, that list is frozen.
     */
    public List<String> n() {
        return permission_;
    }

    public String p() {
        return developerEmail_;
    }

    public String r() {
        return developerWebsite_;
    }

    public String t() {
        return numDownloads_;
    }

    public String v() {
        return packageName_;
    }

    public String x() {
        return recentChangesHtml_;
    }

    public String z() {
        return uploadDate_;
    }

    /**
     * Count of el entries; valid indexes for a(int) run from 0 to this value minus one.
     */
    public int A() {
        return file_.size();
    }

    /**
     * Reads by position in wire order; an index outside 0 to A() - 1 fails in the list's get.
     */
    public el a(int index) {
        return file_.get(index);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        // Single entry point the protobuf runtime calls for each lifecycle step. The enum selects
        // the step, and arg0 and arg1 carry its inputs, whose types depend on the step.
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ae();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            // Freezes both repeated lists. The singular fields are primitives and strings, so
            // nothing else needs freezing.
            case MAKE_IMMUTABLE:
                permission_.makeImmutable();
                file_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            // Merges or compares other into this message field by field. Each singular field
            // passes both presence bits so the visitor can choose which value to keep, and the
            // repeated lists are handed over whole.
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                ae other = (ae) arg1;
                developerName_ = visitor.visitString((bitField0_ & 0x00000001) == 0x00000001, developerName_, (other.bitField0_ & 0x00000001) == 0x00000001, other.developerName_);
                versionCode_ = visitor.visitInt((bitField0_ & 0x00000002) == 0x00000002, versionCode_, (other.bitField0_ & 0x00000002) == 0x00000002, other.versionCode_);
                versionString_ = visitor.visitString((bitField0_ & 0x00000004) == 0x00000004, versionString_, (other.bitField0_ & 0x00000004) == 0x00000004, other.versionString_);
                installationSize_ = visitor.visitLong((bitField0_ & 0x00000008) == 0x00000008, installationSize_, (other.bitField0_ & 0x00000008) == 0x00000008, other.installationSize_);
                permission_ = visitor.visitList(permission_, other.permission_);
                developerEmail_ = visitor.visitString((bitField0_ & 0x00000010) == 0x00000010, developerEmail_, (other.bitField0_ & 0x00000010) == 0x00000010, other.developerEmail_);
                developerWebsite_ = visitor.visitString((bitField0_ & 0x00000020) == 0x00000020, developerWebsite_, (other.bitField0_ & 0x00000020) == 0x00000020, other.developerWebsite_);
                numDownloads_ = visitor.visitString((bitField0_ & 0x00000040) == 0x00000040, numDownloads_, (other.bitField0_ & 0x00000040) == 0x00000040, other.numDownloads_);
                packageName_ = visitor.visitString((bitField0_ & 0x00000080) == 0x00000080, packageName_, (other.bitField0_ & 0x00000080) == 0x00000080, other.packageName_);
                recentChangesHtml_ = visitor.visitString((bitField0_ & 0x00000100) == 0x00000100, recentChangesHtml_, (other.bitField0_ & 0x00000100) == 0x00000100, other.recentChangesHtml_);
                uploadDate_ = visitor.visitString((bitField0_ & 0x00000200) == 0x00000200, uploadDate_, (other.bitField0_ & 0x00000200) == 0x00000200, other.uploadDate_);
                file_ = visitor.visitList(file_, other.file_);
                // Only a merge unions the presence bits. For example, a field set only in other
                // becomes present here after merging; other visitors leave this message's bits
                // unchanged.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            // Reads tags until the input ends. Each tag is the field number shifted left three
            // bits plus the wire type: 10 = (1 << 3) | 2 is length-delimited field 1, and 130 =
            // (16 << 3) | 2 is field 16.
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            // A zero tag marks the end of input and ends the loop normally.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                String value = input.readString();
                                bitField0_ |= 0x00000001;
                                developerName_ = value;
                                break;
                            }
                            // 24 = (3 << 3) | 0, a varint for field 3. Field 2 has no case, so its
                            // tags fall to the unknown-field path.
                            case 24: {
                                bitField0_ |= 0x00000002;
                                versionCode_ = input.readInt32();
                                break;
                            }
                            case 34: {
                                String value = input.readString();
                                bitField0_ |= 0x00000004;
                                versionString_ = value;
                                break;
                            }
                            // 72 = (9 << 3) | 0, a varint for field 9; fields 5 to 8 likewise have
                            // no case here.
                            case 72: {
                                bitField0_ |= 0x00000008;
                                installationSize_ = input.readInt64();
                                break;
                            }
                            // Each occurrence of field 10 appends one string, so entries keep
                            // their wire order. The list is copied first whenever it is frozen.
                            case 82: {
                                if (!permission_.isModifiable()) {
                                    permission_ = GeneratedMessageLite.mutableCopy(permission_);
                                }
                                permission_.add(input.readString());
                                break;
                            }
                            case 90: {
                                String value = input.readString();
                                bitField0_ |= 0x00000010;
                                developerEmail_ = value;
                                break;
                            }
                            case 98: {
                                String value = input.readString();
                                bitField0_ |= 0x00000020;
                                developerWebsite_ = value;
                                break;
                            }
                            case 106: {
                                String value = input.readString();
                                bitField0_ |= 0x00000040;
                                numDownloads_ = value;
                                break;
                            }
                            case 114: {
                                String value = input.readString();
                                bitField0_ |= 0x00000080;
                                packageName_ = value;
                                break;
                            }
                            case 122: {
                                String value = input.readString();
                                bitField0_ |= 0x00000100;
                                recentChangesHtml_ = value;
                                break;
                            }
                            case 130: {
                                String value = input.readString();
                                bitField0_ |= 0x00000200;
                                uploadDate_ = value;
                                break;
                            }
                            // 138 = (17 << 3) | 2. Each occurrence parses one nested el with the
                            // same extension registry and appends it.
                            case 138: {
                                if (!file_.isModifiable()) {
                                    file_ = GeneratedMessageLite.mutableCopy(file_);
                                }
                                file_.add(input.readMessage(el.parser(), extensionRegistry));
                                break;
                            }
                            // Tags with no case go to parseUnknownField, which keeps them in
                            // unknownFields so writeTo can emit them again; a false return ends
                            // the loop.
                            default:
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod cannot throw checked exceptions, so the parse error is
                        // wrapped in a RuntimeException with the partly filled message attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures are first turned into InvalidProtocolBufferException,
                        // keeping only the message text, so both failures reach the caller in the
                        // same form.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                // The fields were filled into this instance as the loop ran; the value returned is
                // the shared default, not this message.
                return DEFAULT_INSTANCE;
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking: the outer check skips the lock once the parser exists,
                // and the inner check stops two threads from each creating one.
                if (PARSER == null) {
                    synchronized (ae.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                // Any step not handled above fails at once.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 means the size has not been computed yet; after the first full computation the result
        // is cached and returned directly.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // Each term must match the corresponding write in writeTo, or an enclosing message's
        // length prefix would disagree with the bytes. For example, a 5-character ASCII
        // developerName_ costs 1 tag byte + 1 length byte + 5 = 7.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            size += CodedOutputStream.computeStringSize(1, developerName_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            // A negative versionCode_ costs 11 bytes here: 1 tag byte plus a 10-byte varint,
            // because int32 values are sign-extended to 64 bits.
            size += CodedOutputStream.computeInt32Size(3, versionCode_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            size += CodedOutputStream.computeStringSize(4, versionString_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            size += CodedOutputStream.computeInt64Size(9, installationSize_);
        }
        // Each repeated entry is counted with its own tag and length; an empty list adds nothing.
        for (int i = 0; i < permission_.size(); i++) {
            size += CodedOutputStream.computeStringSize(10, permission_.get(i));
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            size += CodedOutputStream.computeStringSize(11, developerEmail_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            size += CodedOutputStream.computeStringSize(12, developerWebsite_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            size += CodedOutputStream.computeStringSize(13, numDownloads_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            size += CodedOutputStream.computeStringSize(14, packageName_);
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            size += CodedOutputStream.computeStringSize(15, recentChangesHtml_);
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            size += CodedOutputStream.computeStringSize(16, uploadDate_);
        }
        for (int i = 0; i < file_.size(); i++) {
            size += CodedOutputStream.computeMessageSize(17, file_.get(i));
        }
        // Unknown fields kept during parsing are counted too, so the size covers everything
        // writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in ascending field-number order (1, 3, 4, 9, 10 through 17), the same
        // order in which getSerializedSize counts them.
        if ((bitField0_ & 0x00000001) == 0x00000001) {
            output.writeString(1, developerName_);
        }
        if ((bitField0_ & 0x00000002) == 0x00000002) {
            output.writeInt32(3, versionCode_);
        }
        if ((bitField0_ & 0x00000004) == 0x00000004) {
            output.writeString(4, versionString_);
        }
        if ((bitField0_ & 0x00000008) == 0x00000008) {
            output.writeInt64(9, installationSize_);
        }
        // One field-10 record per list element, in list order.
        for (int i = 0; i < permission_.size(); i++) {
            output.writeString(10, permission_.get(i));
        }
        if ((bitField0_ & 0x00000010) == 0x00000010) {
            output.writeString(11, developerEmail_);
        }
        if ((bitField0_ & 0x00000020) == 0x00000020) {
            output.writeString(12, developerWebsite_);
        }
        if ((bitField0_ & 0x00000040) == 0x00000040) {
            output.writeString(13, numDownloads_);
        }
        if ((bitField0_ & 0x00000080) == 0x00000080) {
            output.writeString(14, packageName_);
        }
        if ((bitField0_ & 0x00000100) == 0x00000100) {
            output.writeString(15, recentChangesHtml_);
        }
        if ((bitField0_ & 0x00000200) == 0x00000200) {
            output.writeString(16, uploadDate_);
        }
        for (int i = 0; i < file_.size(); i++) {
            output.writeMessage(17, file_.get(i));
        }
        // Unknown fields go last, after all known fields.
        unknownFields.writeTo(output);
    }

    /**
     * Starts from the shared default instance and declares no setters of its own.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<ae, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        // Runs at class load, so the default exists before any parser or builder is created.
        // Freezing it keeps the shared instance from being changed through any reference.
        DEFAULT_INSTANCE = new ae();
        DEFAULT_INSTANCE.makeImmutable();
    }
}
