/*
 * Writes a message field by field with protobuf's CodedOutputStream and checks that
 * RecordMessage.parseFrom reads each field back by its number. A field written twice comes back as
 * a two-element list in write order. Field 99 is not read by any getter, and the equal serialized
 * size shows its bytes are counted.
 */
package com.app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class RecordMessageTest {

    @Test
    public void parsesACheckinResponseWrittenOnTheWire() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeBool(1, true);
        out.writeString(4, "android-id");
        out.writeFixed64(7, 0x1234567890L);
        out.writeString(10, "a");
        out.writeString(10, "b");
        out.writeUInt32(99, 5);
        out.writeString(12, "token");
        out.flush();

        RecordMessage message = RecordMessage.parseFrom(bytes.toByteArray());
        assertTrue(message.hasActive());
        assertEquals("android-id", message.getName());
        assertEquals(0x1234567890L, message.getTimestamp());
        assertEquals(Arrays.asList("a", "b"), message.getTagsList());
        assertEquals("token", message.getLabel());
        assertFalse(message.hasUpdatedAt());
        assertEquals(bytes.size(), message.getSerializedSize());
    }
}
