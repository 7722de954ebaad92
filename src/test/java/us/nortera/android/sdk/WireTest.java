/*
 * Checks the layer under the storage tests: SLIP framing through PacketOutputStream and
 * PacketInputStream, and the fromString parsers of the three storage value types, which give null
 * for text they can't parse.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dice.protocol.ByteStatusPacket;
import app.dice.protocol.PacketInputStream;
import app.dice.protocol.PacketOutputStream;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;

/**
 * SLIP framing both ways, and storage values from text.
 */
@RunWith(RobolectricTestRunner.class)
public class WireTest {

    @Test
    public void slipEscapesEndAndEscBothWays() throws Exception {
        // The payload holds both special bytes, END 0xC0 and ESC 0xDB.
        byte[] frame = {1, (byte) 0xC0, 2, (byte) 0xDB, 3};
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new PacketOutputStream(wire).write(frame);
        // END opens and closes the frame. 0xC0 inside becomes DB DC and 0xDB becomes DB DD; other
        // bytes pass through.
        byte[] framed = {(byte) 0xC0, 1, (byte) 0xDB, (byte) 0xDC, 2, (byte) 0xDB, (byte) 0xDD, 3, (byte) 0xC0};
        assertArrayEquals(framed, wire.toByteArray());

        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // Reading undoes both escapes, giving back the original five bytes.
        assertArrayEquals(frame, in.readPacket(null, Collections.emptyMap()).getPayload());

        // The id's low byte is unsigned: 0x80 0x01 is 0x0180.
        in = new PacketInputStream(new ByteArrayInputStream(new byte[]{(byte) 0xC0, 2, (byte) 0x80, 1, 0, (byte) 0xC0}));
        // The parser map is keyed by type byte; the frame's first byte, 2, selects
        // ByteStatusPacket.PARSER.
        assertEquals(0x0180, in.readPacket(null, Collections.singletonMap((byte) 2, ByteStatusPacket.PARSER)).getAddress());
    }

    @Test
    public void valuesAreReadFromText() {
        assertEquals(-42, IntegerValue.fromString("-42").getValue());
        assertNull(IntegerValue.fromString("4x"));

        // Spaces around the numbers are accepted.
        Vector3Value vector = Vector3Value.fromString(" 1, -2,3");
        assertEquals(-2, vector.getVector().y);
        // A vector's toString text parses back to the same vector.
        assertEquals(vector.toString(), Vector3Value.fromString(vector.toString()).toString());
        // Fewer than three parts, or a part that isn't a number, gives null.
        assertNull(Vector3Value.fromString("1,2"));
        assertNull(Vector3Value.fromString("1,2,z"));

        assertEquals("name", String32Value.fromString("name").getString());
        assertNull(String32Value.fromString(null));
    }
}
