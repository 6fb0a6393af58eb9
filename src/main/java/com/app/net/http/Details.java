/*
 * Has no declared fields and answers the lite protobuf runtime through dynamicMethod. The
 * MERGE_FROM_STREAM case feeds each tag to parseUnknownField until end of input or a false result.
 * getSerializedSize and writeTo both draw on the resulting unknownFields, and getSerializedSize
 * also caches its byte count. Builder and the lazily made parser both start from the default
 * instance frozen when the class loads.
 */
package com.app.net.http;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Lite protobuf message (OwnershipInfo). No field of it is read here: every field is kept as an unknown
 * field, so parsed bytes are written back unchanged.
 */
public final class Details extends GeneratedMessageLite<Details, Details.Builder> implements MessageOrBuilder {
    private static final Details DEFAULT_INSTANCE;
    private static volatile Parser<Details> PARSER;

    private Details() {
    }

    public static Details getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Same parser the runtime gets from GET_PARSER, created on first use.
     */
    public static Parser<Details> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Details();
            // Non-null, so the message always counts as initialized.
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag == 0 || !parseUnknownField(tag, input)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partial message goes with the error as its unfinished message; the
                        // RuntimeException wrapper exists because dynamicMethod throws no checked
                        // exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Checked twice, once outside and once inside the class lock, so at most one
                // parser is ever stored.
                if (PARSER == null) {
                    synchronized (Details.class) {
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
        // A value other than -1 is the cached size from an earlier call.
        if (size != -1) {
            return size;
        }
        size = unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        unknownFields.writeTo(output);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Details, Builder> implements MessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new Details();
        // Frozen so that the shared default cannot be altered by anyone holding it.
        DEFAULT_INSTANCE.makeImmutable();
    }
}
