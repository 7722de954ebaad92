/*
 * Drives the SDK's storage calls against a scripted die. Each test makes a DiceController call,
 * scripts the packets on id 0x0206 through exchange, and checks what the listener heard. setUp
 * authenticates, starts storage communication and walks the description chain, so every test
 * begins with four descriptions in die.valueDescriptions. The limit and flag checks rely on those
 * descriptions. Requests open with a command byte: 3 describes, 5 reads, 7 writes and 1 resets.
 * All but reset follow it with a two-byte little-endian record index. Each reply carries a record
 * type one above its command at byte 1.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.exception.PStorageReadException;
import us.nortera.android.sdk.exception.PStorageWriteException;
import us.nortera.android.sdk.protocol.constants.Constants.PStorageType;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;

/**
 * Storage descriptions, reads, writes and reset. The die describes four records:
 * 0 an int from -5 to 100, 1 a vector from 0 to 10, 2 a string, all readable and writable, and
 * 3 an int that is neither.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Flags for records 0 and 1. Bits 1 and 2 are the read and write bits, the only ones record 2
     * gets. Bits 8 and 16 are set only on the two records whose min and max are enforced in
     * writesOutsideFlagsAndLimitsAreErrors.
     */
    private static final int READ_WRITE_LIMITS = 1 | 2 | 8 | 16;

    /**
     * Harness that scripts the die's side; setUp builds a fresh one for each test and tearDown
     * closes it.
     */
    private PlayedDie d;
    private Die die;

    @Before
    public void setUp() throws Exception {
        d = new PlayedDie();
        die = d.die;
        d.authenticate();
        // Starting storage communication sends the first description request, {3, 0, 0}, which the
        // first exchange below expects.
        DiceController.initializePStorageCommunication(die);
        int[][] records = {record(0, 1, READ_WRITE_LIMITS, -5, 100), record(1, 2, READ_WRITE_LIMITS, 0, 10),
                record(2, 3, 1 | 2, 0, 0), record(3, 1, 0, 0, 0)};
        // The chain: each description asks for the next, until the die answers status 1.
        for (int i = 0; i <= records.length; i++) {
            // The loop runs five exchanges for four records. The fifth reply carries status 1 at
            // byte 2, and only after it is onValueDescriptionsRead heard.
            exchange(new int[]{3, i, 0}, i < records.length ? records[i] : new int[]{0, 4, 1});
        }
        d.heard("onValueDescriptionsRead");
    }

    @After
    public void tearDown() {
        d.close();
    }

    /** A description reply: record type 4, status 0, index, type, flags, name "rec", 64 + 8 text bytes, min, max, default. */
    private static int[] record(int index, int type, int flags, int min, int max) {
        // The body is 103 bytes up to the limits, then 4 for min and 4 for max. The default after
        // them is as wide as the value: 4 for an int (115), 12 for a vector (123), 32 for a string
        // (143).
        int[] body = new int[type == 1 ? 115 : type == 2 ? 123 : 143];
        body[1] = 4;
        body[3] = index;
        body[5] = type;
        body[6] = flags;
        body[7] = 'r';
        body[8] = 'e';
        body[9] = 'c';
        for (int i = 0; i < 4; i++) {
            // Little-endian, and the ints are not masked. Min -5 stores -5, -1, -1, -1, whose low
            // bytes are FB FF FF FF; max 100 stores 100, 0, 0, 0.
            body[103 + i] = min >> (8 * i);
            body[107 + i] = max >> (8 * i);
        }
        return body;
    }

    /** The SDK's storage request goes out, the die acks it, the SDK asks for the reply and gets it. */
    private void exchange(int[] request, int[] reply) throws Exception {
        // The four steps in order: type 1 request, type 2 ack with status 0, type 3 request for
        // the reply, type 4 reply.
        d.expectSent(1, 0x0206, request);
        d.send(2, 0x0206, 0);
        d.expectSent(3, 0x0206);
        d.send(4, 0x0206, reply);
    }

    @Test
    public void descriptionsAreReadInAChain() {
        assertEquals(4, die.valueDescriptions.size());
        // Type byte 2 in the description becomes PSTORAGE_TYPE_VEC3D.
        assertEquals(PStorageType.PSTORAGE_TYPE_VEC3D, die.valueDescriptions.get(1).getType());
        assertEquals("rec", die.valueDescriptions.get(2).getName());
        assertEquals(-5, die.valueDescriptions.get(0).getMinValue());
        assertEquals(100, die.valueDescriptions.get(0).getMaxValue());
        assertTrue(die.valueDescriptions.get(2).isWritable());
        // Record 3 was described with flags 0, so it is neither readable nor writable.
        assertFalse(die.valueDescriptions.get(3).isReadable());
    }

    @Test
    public void recordsOfEachTypeAreRead() throws Exception {
        DiceController.readPStorageValue(die, 0);
        // The reply is record type 6, status 0, index 0 0, then FF FF FF FF little-endian, which
        // is -1.
        exchange(new int[]{5, 0, 0}, new int[]{0, 6, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF});
        // Element 1 is the record index and element 2 the value read.
        Object[] integer = d.heard("onIntegerValueRead");
        assertEquals(0, integer[1]);
        assertEquals(-1, integer[2]);

        DiceController.readPStorageValue(die, 1);
        // Three little-endian ints: 1, 2, and FD FF FF FF, which is -3.
        exchange(new int[]{5, 1, 0}, new int[]{0, 6, 0, 1, 0, 1, 0, 0, 0, 2, 0, 0, 0, 0xFD, 0xFF, 0xFF, 0xFF});
        Vector3 vector = (Vector3) d.heard("onVectorValueRead")[2];
        assertEquals("1,2,-3", vector.toString());

        DiceController.readPStorageValue(die, 2);
        // 5 header bytes plus a 32-byte string field; the zero after 'i' ends the string, giving
        // "hi".
        int[] text = new int[37];
        text[1] = 6;
        text[3] = 2;
        text[5] = 'h';
        text[6] = 'i';
        exchange(new int[]{5, 2, 0}, text);
        assertEquals("hi", d.heard("onStringValueRead")[2]);
    }

    @Test
    public void failedReadsReachListener() throws Exception {
        DiceController.readPStorageValue(die, 1);
        // Status 2 at byte 2 with index 1: a non-zero storage status becomes a
        // PStorageReadException carrying both.
        exchange(new int[]{5, 1, 0}, new int[]{0, 6, 2, 1, 0});
        PStorageReadException failed = (PStorageReadException) d.heard("onValueReadFailed")[1];
        assertEquals(2, failed.getStatus());
        assertEquals(1, failed.getIndex());

        // A refused request and a refused reply reach the listener as their status.
        DiceController.readPStorageValue(die, 0);
        d.expectSent(1, 0x0206, 5, 0, 0);
        // Here the status sits in byte 0 of the ack and of the reply. A storage status instead
        // sits at byte 2 of a reply whose byte 0 is 0.
        d.send(2, 0x0206, 3);
        assertEquals(3, d.heard("onPStorageError")[1]);
        d.send(4, 0x0206, 4);
        assertEquals(4, d.heard("onPStorageError")[1]);
    }

    @Test
    public void badHandleOrUnreadableRecordIsAnError() throws Exception {
        // Index 4 is one past the four described records, and record 3 is unreadable; both are
        // refused before any packet is sent.
        DiceController.readPStorageValue(die, 4);
        assertTrue(d.heard("onPStorageArgumentError")[1] instanceof InvalidArgumentException);
        DiceController.readPStorageValue(die, 3);
        assertTrue(d.heard("onPStorageArgumentError")[1] instanceof InvalidArgumentException);
        d.expectNothingSent();
    }

    @Test
    public void recordsOfEachTypeAreWritten() throws Exception {
        DiceController.writePStorageValue(die, 0, 100);
        // Command 7, index 0 0, then 100 as four little-endian bytes; reply type 8 with status 0
        // and index 0.
        exchange(new int[]{7, 0, 0, 100, 0, 0, 0}, new int[]{0, 8, 0, 0, 0});
        assertEquals(0, d.heard("onValueWritten")[1]);

        DiceController.writePStorageValue(die, 1, 0, 10, 1);
        // Each component goes out as four bytes. The reply's status 5 becomes a
        // PStorageWriteException for index 1.
        exchange(new int[]{7, 1, 0, 0, 0, 0, 0, 10, 0, 0, 0, 1, 0, 0, 0}, new int[]{0, 8, 5, 1, 0});
        PStorageWriteException failed = (PStorageWriteException) d.heard("onValueWriteFailed")[1];
        assertEquals(5, failed.getStatus());
        assertEquals(1, failed.getIndex());

        DiceController.writePStorageValue(die, 2, "ab");
        // 3 header bytes plus a 32-byte string field, zero-padded after "ab".
        int[] request = new int[35];
        request[0] = 7;
        request[1] = 2;
        request[3] = 'a';
        request[4] = 'b';
        exchange(request, new int[]{0, 8, 0, 2, 0});
        assertEquals(2, d.heard("onValueWritten")[1]);
    }

    @Test
    public void writesOutsideFlagsAndLimitsAreErrors() throws Exception {
        DiceController.writePStorageValue(die, 0, 101);
        // 101 is one over record 0's max of 100; -6 is one under its min of -5.
        assertWriteRefused("Value exceeds upper limit - 100");
        DiceController.writePStorageValue(die, 0, -6);
        assertWriteRefused("Value exceeds lower limit - -5");
        DiceController.writePStorageValue(die, 1, 0, 11, 0);
        // Record 1's limits 0 to 10 apply to each component, and the message names the component
        // that broke them.
        assertWriteRefused("Value y exceeds upper limit - 10");
        DiceController.writePStorageValue(die, 1, 0, 0, -1);
        assertWriteRefused("Value z exceeds lower limit - 0");
        DiceController.writePStorageValue(die, 3, 1);
        assertWriteRefused("Record 3 is not writable");
        DiceController.writePStorageValue(die, 2, null);
        assertWriteRefused("Value cannot be null");
        DiceController.writePStorageValue(die, 4, "x");
        assertTrue(d.heard("onPStorageArgumentError")[1] instanceof InvalidArgumentException);
        // None of these refusals puts a packet on the wire.
        d.expectNothingSent();
    }

    private void assertWriteRefused(String message) throws Exception {
        // Element 1 of the argument error is the exception, whose message names the limit or rule
        // broken.
        assertEquals(message, ((Exception) d.heard("onPStorageArgumentError")[1]).getMessage());
    }

    @Test
    public void resetIsSentAndItsFailureHeard() throws Exception {
        DiceController.resetPStorage(die);
        // Reset sends command 1 with no index. The reply's status 1 at byte 2 reaches
        // onPStorageError.
        exchange(new int[]{1}, new int[]{0, 2, 1});
        assertEquals(1, d.heard("onPStorageError")[1]);
    }
}
