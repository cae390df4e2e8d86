/*
 * Starts a wiped phone once and freezes its frame loop, so each test can call the canvas's key and
 * chunk methods straight from the test thread without the game latching keys in between. Key codes
 * follow Phone: -4 is right, -7 the right soft key, and the game-key bits are those Bot's steer
 * uses (1 up, 2 down, 4 left, 8 right). The chunk tests build byte streams by hand with chunk and
 * stream and check what the readers leave in headerChunk, dataChunk and pal. The record test
 * restarts the MIDlet and freezes the new canvas before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas's key latching and chunk readers, and the MIDlet's progress record. */
public class CanvasRulesTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void begin() {
        Phone.start(true);
        canvas = Phone.freeze();
    }

    @AfterClass
    public static void end() {
        Phone.stop();
    }

    @Test
    public void keysAreLatchedOnceAFrame() {
        // A press and release between two latches must still show as a single press for one latch,
        // and the next latch clears it.
        canvas.keyPressed(-4);
        canvas.keyReleased(-4);
        canvas.latchKeys();
        assertEquals("pressed and released in one frame is seen once", 8, canvas.getPressedKeys());
        assertEquals(8, canvas.getGameKeys());
        canvas.latchKeys();
        assertEquals(0, canvas.getPressedKeys());
        assertEquals(0, canvas.getGameKeys());

        // '1' sets two game bits at once, 1 (up) and 4 (left), giving 5, but only its own 0x20 bit
        // in the pressed keys the menus read.
        canvas.keyPressed('1');
        canvas.latchKeys();
        assertEquals("1 is up and left in play", 5, canvas.getGameKeys());
        assertEquals("menus see only its own bit", 0x20, canvas.getPressedKeys());
        canvas.latchKeys();
        assertEquals("held", 5, canvas.getGameKeys());
        assertEquals(0, canvas.getPressedKeys());
        // Two latches are taken before the check, so the test does not depend on whether a release
        // shows in the first latch.
        canvas.keyReleased('1');
        canvas.latchKeys();
        canvas.latchKeys();
        assertEquals(0, canvas.getGameKeys());

        // '#' pressed and released in the same frame adds no bit, so the pressed keys equal the
        // right soft key's bit alone; the last release and latch leave no key held for later
        // tests.
        canvas.keyPressed('#');
        canvas.keyReleased('#');
        canvas.keyPressed(-7);
        canvas.latchKeys();
        assertEquals(GameCanvas.KEY_RIGHT_SOFT, canvas.getPressedKeys());
        canvas.keyReleased(-7);
        canvas.latchKeys();
    }

    /**
     * Byte 0 holds only the low byte of the payload size, bytes 1 to 3 stay 0 and bytes 4 to 7
     * hold the tag; a payload over 255 bytes needs byte 1 set by the caller.
     */
    static byte[] chunk(String tag, int[] payload) {
        byte[] out = new byte[8 + payload.length];
        out[0] = (byte) payload.length;
        for (int i = 0; i < 4; i++)
            out[4 + i] = (byte) tag.charAt(i);
        for (int i = 0; i < payload.length; i++)
            out[8 + i] = (byte) payload[i];
        return out;
    }

    /** The parts as one stream that, as a jar's may, reads and skips at most 100 bytes a call. */
    static InputStream stream(byte[][] parts) {
        // Capping read and skip at 100 bytes makes a reader that assumes one call fills or skips a
        // whole chunk fail here.
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++)
            all.write(parts[i], 0, parts[i].length);
        return new ByteArrayInputStream(all.toByteArray()) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }

            public long skip(long n) {
                return super.skip(Math.min(n, 100));
            }
        };
    }

    @Test
    public void chunkReadersFollowTheirTags() {
        // The two leading bytes are a little-endian count of 2, which readHeaderKeyed must return
        // before it reads the chunks.
        byte[][] file = {{2, 0}, chunk("npal", new int[] {2, 0, 0xFF, 0x80, 0x10, 0x20, 0x30, 0x40}),
            chunk("nhdr", new int[] {9}), chunk("nend", new int[0])};
        assertEquals(2, canvas.readHeaderKeyed(stream(file)));
        // Keyed and plain reads of the same palette differ only in the top nibble of entry 0:
        // 0x0F81 against 0xFF81.
        assertEquals("the first entry of a keyed palette is transparent", 0x0F81, canvas.pal[0][0]);
        assertEquals((short) 0xF234, canvas.pal[0][1]);
        assertEquals(9, canvas.headerChunk[8]);
        canvas.readHeader(stream(file));
        assertEquals((short) 0xFF81, canvas.pal[0][0]);

        // Byte 1 set to 1 makes the size 1 * 256 + 44 = 300; index 307 is the payload's last byte
        // and the trailing 0x33 marks where a reader stopped.
        byte[] big = chunk("nda4", new int[300]);
        big[1] = 1;
        big[307] = 7;
        InputStream in = stream(new byte[][] {big, {0x33}});
        // With a 100-byte skip cap, skipping the 300-byte payload takes at least three skip calls
        // before 0x33 is reached.
        byte[] header = canvas.readChunk(in, false);
        assertEquals("the size comes back high byte first", 1, header[2]);
        assertEquals(44, header[3]);
        assertEquals(8, header.length);
        assertEquals("the payload is skipped", 0x33, canvas.readShortLE(in) & 0xFF);
        // Only one byte follows the chunk, so after it the stream is at its end and readShortLE
        // gives -1.
        assertEquals(-1, canvas.readShortLE(in));
        in = stream(new byte[][] {big, {0x33}});
        assertEquals("the whole payload", 7, canvas.readChunk(in, true)[307]);
        assertEquals(0x33, canvas.readShortLE(in) & 0xFF);
        assertNull(canvas.readChunk(stream(new byte[][] {chunk("xyzw", new int[0])}), true));

        // Two headers come before the data chunk so the test can tell the last header from the
        // first, and the header after the data shows where readChunkSet stops.
        byte[][] tiles = {chunk("nhdr", new int[] {1}), chunk("nhdr", new int[] {2}), chunk("nda3", new int[] {7, 7, 7}),
            chunk("nhdr", new int[] {3})};
        canvas.readDataChunks(stream(tiles));
        assertEquals("the last header before the data", 2, canvas.headerChunk[8]);
        assertEquals(7, canvas.dataChunk[8]);
        in = stream(tiles);
        canvas.readChunkSet(in);
        assertEquals("skipped: the data chunk's header alone", 8, canvas.dataChunk.length);
        assertEquals(3, canvas.readChunk(in, true)[8]);
    }

    @Test
    public void decodersUnpack4And3And6BitIndices() {
        // Entry i holds 100 + i, so each decoded value minus 100 is the index that was unpacked.
        short[] palette = new short[64];
        for (int i = 0; i < 64; i++)
            palette[i] = (short) (100 + i);
        // Header bytes 8 to 11 give a width of 2 and a height of 1, little-endian 16-bit, as
        // SpriteLayer.loadSheet reads them.
        byte[] header = chunk("nhdr", new int[] {2, 0, 1, 0});
        short[] four = canvas.decodeChunk(palette, header, chunk("nda4", new int[] {0x21}));
        // 0x21 decodes to indices 1 then 2, so the low nibble is the first pixel.
        assertEquals(101, four[0]);
        assertEquals(102, four[1]);

        // Packs indices 7 down to 0 as 3-bit fields, the lowest field first, into 24 bits sent low
        // byte first; width 8 asks for all eight.
        int bits = 0;
        for (int i = 0; i < 8; i++)
            bits |= (7 - i) << 3 * i;
        header[8] = 8;
        short[] three = canvas.decodeChunk(palette, header, chunk("nda3", new int[] {bits, bits >> 8, bits >> 16}));
        for (int i = 0; i < 8; i++)
            assertEquals(107 - i, three[i]);

        // Four 6-bit fields, 5, 10, 40 and 63, lowest first, fill the same three bytes; 63 checks
        // the top palette index.
        bits = 5 | 10 << 6 | 40 << 12 | 63 << 18;
        header[8] = 4;
        short[] six = canvas.decodeChunk(palette, header, chunk("nda6", new int[] {bits, bits >> 8, bits >> 16}));
        assertEquals(105, six[0]);
        assertEquals(110, six[1]);
        assertEquals(140, six[2]);
        assertEquals(163, six[3]);
    }

    @Test
    public void progressRecordRoundTrips() throws Exception {
        TorrenteMidlet game = TorrenteMidlet.instance;
        game.level = 7;
        game.difficulty = 0;
        game.soundOn = false;
        TorrenteMidlet.score = 1234;
        TorrenteMidlet.submittedScore = 99;
        game.save();
        Phone.stop();
        // The statics are zeroed before the restart, so the values checked after it can only come
        // from the saved record.
        TorrenteMidlet.score = TorrenteMidlet.submittedScore = 0;
        game = Phone.start(false);
        assertEquals(7, game.level);
        assertEquals(0, game.difficulty);
        assertTrue(!game.soundOn);
        assertEquals(1234, TorrenteMidlet.score);
        assertEquals(99, TorrenteMidlet.submittedScore);

        RecordStore store = RecordStore.openRecordStore("Torrente", false);
        // Eight bytes hold just two big-endian ints, level 5 and difficulty 2, so the sound flag
        // and both scores are missing from the record.
        store.setRecord(1, new byte[] {0, 0, 0, 5, 0, 0, 0, 2}, 0, 8);
        store.closeRecordStore();
        Phone.stop();
        game = Phone.start(false);
        assertEquals(5, game.level);
        assertEquals(2, game.difficulty);
        assertTrue("a short record leaves the later fields as they were", game.soundOn);
        // The canvas from begin belongs to the stopped MIDlet, so the field is pointed at the new
        // one's frozen canvas.
        canvas = Phone.freeze();
    }
}
