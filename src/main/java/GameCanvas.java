/*
 * Runs a full-screen game canvas that drives one of two screens, a menu screen (id 0) and a level
 * (id 3), from its own loop thread. While not paused, each frame latches the key bits collected by
 * keyPressed and keyReleased, updates the current screen, repaints it synchronously and then waits
 * so frame starts stay about 100 ms apart. A screen change requested from inside the loop goes
 * through pendingScreen, which run passes to the midlet only after stopLoop has ended the loop.
 * The menu screen is a state machine over screenState. It draws wrapped text from a resource
 * string table with a bitmap font, and it can submit the score and register a name and code
 * through the midlet's client. Separate helpers read 'n'-tagged chunk streams into palettes,
 * header and data chunks, and expand packed pixel indices into 16-bit colors.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import pelnebex.Registration;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable, so startLoop runs run on a new thread while key callbacks and
 * paint arrive on the platform's event thread. The key bit fields and painting are shared between
 * those threads.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public final TorrenteMidlet game;
    private final Display display;
    /**
     * Sentinel used by screenId and pendingScreen to mean no screen. Update and paint skip all
     * work while screenId holds it.
     */
    public static final byte SCREEN_NONE = 0x7f;
    /**
     * Loop ownership token. run keeps looping only while this field still names the thread running
     * it, so clearing or replacing it ends the old loop after its current frame.
     */
    private volatile Thread thread = null;
    private byte screenId = SCREEN_NONE;
    /**
     * Target screen for game.switchScreen, read by run only after the loop exits and reset to
     * SCREEN_NONE once used.
     */
    public byte pendingScreen;
    private boolean paused = false;
    private long frameStart = -1L;
    private long prevFrameStart = -1L;
    /**
     * Paint guard: the loop sets 2 before requesting a repaint, paint sets 1 while drawing and 0
     * when done, and paint returns at once if it finds 1 already set.
     */
    public int painting = 0;
    /**
     * Milliseconds between this frame's start and the previous one, clamped to 999 so a long stall
     * or a negative value never reaches the screens as a huge step.
     */
    public int frameTime;
    public int idleMs;
    /**
     * Time since the previous frame start, in whole units of 100 ms, measured after the update. It
     * stays 0 on the first frame.
     */
    public int frameLag;
    public int screenHeight;

    public int screenWidth;

    Level level;
    public int phase = 0;
    byte[] endChunk = null;
    byte[] chunkBuf = null;
    byte[] chunk = null;
    short[][] pal = null;
    public byte[] headerChunk = null;
    public byte[] dataChunk = null;
    /**
     * Scratch buffer shared by every readChunk call for the 8 raw header bytes, overwritten on
     * each call.
     */
    byte[] header = new byte[8];
    byte hasPalette = 0;
    private int[] tileSizes = {1, 1, 10, 10};
    int[] pressedHistory;
    int[] releasedHistory;
    /**
     * Key bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x20/0x40/0x80/0x100 number keys
     * 1/3/7/9, 0x200 right soft or '#', 0x400 star. heldKeys gains a bit on press and loses it at
     * the latch after the release.
     */
    private int heldKeys;
    /**
     * Presses collected since the last latch. latchKeys copies them to pressedSinceLast, so each
     * press is reported for exactly one frame.
     */
    private int pressedKeys;
    /**
     * Releases collected since the last latch. They are applied to heldKeys and cleared in
     * latchKeys.
     */
    private int releasedKeys;
    private int gameKeys;
    private int pressedSinceLast;
    public static final int BUTTON_UP = 0x1;
    public static final int BUTTON_DOWN = 0x2;
    public static final int BUTTON_LEFT = 0x4;
    public static final int BUTTON_RIGHT = 0x8;
    public static final int KEY_RIGHT_SOFT = 0x200;
    public static final int KEY_STAR = 0x400;
    /**
     * Static, so the entered name and code survive between canvases. States 0x0F and 0x10 edit
     * these arrays in place, one character at a time.
     */
    public static char[] nameLetters = {'A', 'A', 'A', 'A', 'A'};
    public static char[] codeDigits = {'0', '0', '0', '0', '0'};
    /**
     * One cursor serves both fields. It is set back to 0 when name entry starts and when code
     * entry starts.
     */
    private static int nameCursor;
    /**
     * Becomes true after Registration.registerUser returns without throwing. From then on a failed
     * submit goes straight to the error state instead of asking for a name.
     */
    private static boolean registered = false;
    /**
     * Built by submitScore from the server response and shown by state 0x13.
     */
    private static String statusText;
    /**
     * Set in state 9 to text 37 followed by the score, and shown by state 0x0C.
     */
    public static String messageText;
    // Text ids of the menu entries, indexed by screen state
    private int[][] menuItems = {{0x0E, 0x0F, 0x10, 0x11}, {0x0D, 0x0E, 0x0F, 0x10, 0x11}, {0x12, 0x13, 0x14},
            {0x15, 0x16}, {0x17, 0x18, 0x19}, new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], {0x1E, 0x1F}};
    /**
     * Static, so the 41 strings are read from resource "t" once and reused by later canvases.
     */
    public static String[] textTable;
    private Image background;
    private Image fontImage;
    private Image vtImage;
    /**
     * Canvas whose keys, size and midlet the menu code reads. enterScreen passes this canvas
     * itself for screen 0.
     */
    private GameCanvas controller;
    /**
     * Menu state, separate from screenId. It picks the input handling in handleScreenInput and the
     * layout in drawScreen.
     */
    private int screenState;
    private int menuIndex;
    private int tickCount;
    /**
     * Pen position used by drawChar. drawString moves it right by 6 per character, and callers set
     * it with setTextPos before each line or glyph.
     */
    private int textX;

    private int textY;

    /**
     * When the resource is missing, getResourceAsStream returns null. That null is returned as is,
     * either directly when skip is 0 or after skip throws and the exception is caught.
     */
    public InputStream openResource(String path, int skip) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(path);
            if (skip != 0) {
                stream.skip(skip);
            }
        } catch (Exception e) {
        }
        return stream;
    }

    /**
     * Skips a fixed 6-byte prefix and returns the stream positioned after it, or null when opening
     * or reading throws.
     */
    public InputStream openResourceHeader(String path) {
        InputStream stream;
        try {
            stream = getClass().getResourceAsStream(path);
            stream.read(new byte[6]);
        } catch (Exception e) {
            stream = null;
        }
        return stream;
    }

    /**
     * Exceptions, including those from a null stream, are swallowed, so this can be called on any
     * result of the open methods.
     */
    public void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the parsed chunk and palette references so their memory can be reclaimed. chunk and
     * hasPalette are left as they are.
     */
    public void clearChunks() {
        endChunk = null;
        chunkBuf = null;
        dataChunk = null;
        headerChunk = null;
        pal = null;
    }

    /**
     * Low byte first. Bytes 0x34, 0x12 give 0x1234. At end of stream each read gives -1, masked to
     * 0xFF, so the result is (short) 0xFFFF = -1, the same as the exception path.
     */
    public short readShortLE(InputStream stream) {
        try {
            return (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Keyed palettes get alpha 0 on entry 0, so color index 0 decodes as transparent.
     */
    public short readHeaderKeyed(InputStream stream) {
        return readPaletteChunks(stream, true);
    }

    public short readHeader(InputStream stream) {
        return readPaletteChunks(stream, false);
    }

    /**
     * Reads a leading 16-bit little-endian value as the result, resets all palette and chunk
     * fields, and then reads chunks with their payload until an "nend" chunk. Each "npal" fills
     * the next of five palette slots in order, "nhdr" is kept as headerChunk, and any other tag is
     * read and dropped.
     */
    private short readPaletteChunks(InputStream stream, boolean keyed) {
        char[] tag = new char[4];
        short result = 0;
        try {
            result = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8));
        } catch (Exception e) {
        }

        pal = new short[5][];
        for (int i = 0; i < 5; i++) {
            pal[i] = null;
        }
        chunkBuf = null;
        endChunk = null;
        headerChunk = null;
        dataChunk = null;

        int paletteIndex = 0;
        boolean done = false;
        while (!done) {
            // readChunk puts the 4-character tag at bytes 4-7 and the payload from byte 8, which
            // the parsing below relies on.
            chunk = readChunk(stream, true);
            tag[0] = (char) chunk[4];
            tag[1] = (char) chunk[5];
            tag[2] = (char) chunk[6];
            tag[3] = (char) chunk[7];
            String name = new String(tag);
            if (name.compareTo("npal") == 0) {
                hasPalette = 1;
                // The first two payload bytes, low byte first, give the number of palette entries.
                // Entries follow from offset 10 at three bytes each, one per color channel.
                int byteCount = chunk[8]
                        + (chunk[9] << 8);
                pal[paletteIndex] = new short[byteCount];
                int pos = 10;
                for (int idx = 0; idx < byteCount; idx++) {
                    // first entry is transparent in keyed palettes
                    int mask;
                    if (idx == 0 && keyed) {
                        mask = 0;
                    } else {
                        mask = 0xF000;
                    }
                    // Keeps the top nibble of each channel and packs them with the alpha mask into
                    // a 4-4-4-4 value. Bytes 0xFF, 0x80, 0x10 with mask 0xF000 give 0xF000 | 0xF00
                    // | 0x80 | 0x1 = 0xFF81.
                    int color = mask
                            | ((chunk[pos++] >> 4) & 0xF) << 8
                            | ((chunk[pos++] >> 4) & 0xF) << 4
                            | ((chunk[pos++] >> 4) & 0xF);
                    pal[paletteIndex][idx] = (short) color;
                }
                paletteIndex++;
            }
            if (name.compareTo("nhdr") == 0) {
                headerChunk = chunk;
            }
            if (name.compareTo("nend") == 0) {
                endChunk = chunk;
                done = true;
            }
            // Clears the field so the last chunk read is not kept alive. Only chunks stored above
            // stay referenced.
            chunk = null;
        }

        return result;
    }

    // Reads an 8-byte chunk header (little-endian size + 4-char tag) and optionally its payload
    public byte[] readChunk(InputStream stream, boolean readData) {
        // Returns null when the tag's first byte is not 'n', and then the stream is left just
        // after the 8 header bytes. Exceptions are caught and whatever out holds at that point is
        // returned.
        byte[] out = null;
        try {
            // DataInputStream adds no buffering, so wrapping the stream anew on each call leaves
            // the underlying position exactly after the bytes consumed.
            DataInputStream in = new DataInputStream(stream);
            in.readFully(header);
            // Size is a 32-bit little-endian value in header bytes 0-3.
            int size = (header[0] & 0xFF) + ((header[1] & 0xFF) << 8)
                    + ((header[2] & 0xFF) << 16) + ((header[3] & 0xFF) << 24);
            if (header[4] == 'n') {
                if (!readData) {
                    out = new byte[8];
                    // The copy stores the size bytes in reverse order, most significant first, so
                    // out bytes 0-3 do not match the raw header order.
                    out[0] = header[3];
                    out[1] = header[2];
                    out[2] = header[1];
                    out[3] = header[0];
                    out[4] = header[4];
                    out[5] = header[5];
                    out[6] = header[6];
                    out[7] = header[7];
                    // Without the payload the caller gets only the 8 header bytes, and the stream
                    // is moved past the data. skipBytes goes on until all are skipped.
                    in.skipBytes(size);
                } else {
                    // For header 20 00 00 00 'n' 'p' 'a' 'l', size is 32. out is 40 bytes: 00 00
                    // 00 20, the tag, then the 32 payload bytes read into offset 8.
                    out = new byte[8 + size];
                    out[0] = header[3];
                    out[1] = header[2];
                    out[2] = header[1];
                    out[3] = header[0];
                    out[4] = header[4];
                    out[5] = header[5];
                    out[6] = header[6];
                    out[7] = header[7];
                    if (size != 0) {
                        in.readFully(out, 8, size);
                    }
                }
            }
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Reads the chunks with their payloads, so headerChunk and dataChunk carry their data.
     */
    public void readDataChunks(InputStream stream) {
        readChunkList(stream, true);
    }

    /**
     * Reads the headers only, so headerChunk and dataChunk are 8 bytes long and the payloads are
     * skipped in the stream.
     */
    public void readChunkSet(InputStream stream) {
        readChunkList(stream, false);
    }

    /**
     * Reads chunks until the first "nda6", "nda4" or "nda3" chunk, which is kept as dataChunk and
     * ends the loop. An "nhdr" seen on the way is kept as headerChunk, and every other tag is
     * dropped.
     */
    public void readChunkList(InputStream stream, boolean readData) {
        char[] tag = new char[4];
        boolean done = false;
        while (!done) {
            chunk = readChunk(stream, readData);
            tag[0] = (char) chunk[4];
            tag[1] = (char) chunk[5];
            tag[2] = (char) chunk[6];
            tag[3] = (char) chunk[7];
            String name = new String(tag);
            if (name.compareTo("nhdr") == 0) {
                headerChunk = chunk;
            }
            if (name.compareTo("nda6") == 0 || name.compareTo("nda4") == 0
                    || name.compareTo("nda3") == 0) {
                done = true;
                dataChunk = chunk;
            }
        }
        chunk = null;
    }

    /**
     * Allocates an empty color buffer from the header chunk, with width at byte 8 and height at
     * byte 10, each read as 0-255. A 16 by 12 header gives 192 entries. Its output can be passed
     * to decodeChunkInto so a buffer can be reused.
     */
    public short[] chunkPixelCount(byte[] header) {
        int width = header[8] & 0xFF;
        int height = header[10] & 0xFF;
        short[] out = new short[width * height];
        return out;
    }

    /**
     * Needs a payload-bearing header chunk whose tag starts with 'n', and otherwise returns null.
     * The new buffer has width times height entries.
     */
    public short[] decodeChunk(short[] palette, byte[] header, byte[] data) {
        if (header[4] == 'n') {
            int width = header[8] & 0xFF;
            int height = header[10] & 0xFF;
            short[] out = new short[width * height];
            return decodeChunkInto(palette, header, data, out);
        }
        return null;
    }

    // Expands 4-, 3- or 6-bit packed palette indices into colors
    public short[] decodeChunkInto(short[] palette, byte[] header, byte[] data, short[] out) {
        // Uses the same width and height bytes as chunkPixelCount, so out must have at least width
        // times height entries. The data chunk's last tag character, byte 7, picks the bit depth.
        int width = header[8] & 0xFF;
        int height = header[10] & 0xFF;

        // Two pixels per byte, low nibble first: byte 0x21 gives palette[1] then palette[2]. Each
        // row consumes width >> 1 bytes starting at payload offset 8.
        if (data[7] == '4') {
            int pos = 8;
            int outPos = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width >> 1; col++) {
                    byte packed = data[pos++];
                    out[outPos++] = palette[packed & 0xF];
                    out[outPos++] = palette[(packed >> 4) & 0xF];
                }
            }
            return out;
        }
        // Three bytes hold eight 3-bit indices, least significant first. Bytes 0xD1, 0x00, 0x00
        // give indices 1, 2, 3 and then five zeros. Each row consumes 3 * (width >> 3) bytes.
        if (data[7] == '3') {
            int pos = 8;
            int outPos = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width >> 3; col++) {
                    int bits = (data[pos++] & 0xFF)
                            | (data[pos++] & 0xFF) << 8
                            | (data[pos++] & 0xFF) << 16;
                    for (int bit = 0; bit < 8; bit++) {
                        out[outPos++] = palette[bits & 7];
                        bits >>= 3;
                    }
                }
            }
            return out;
        }
        // Three bytes hold four 6-bit indices, least significant first. Bytes 0x41, 0x00, 0x00
        // give indices 1, 1, 0, 0. Each row consumes 3 * (width >> 2) bytes.
        if (data[7] == '6') {
            int pos = 8;
            int outPos = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width >> 2; col++) {
                    int bits = (data[pos++] & 0xFF)
                            | (data[pos++] & 0xFF) << 8
                            | (data[pos++] & 0xFF) << 16;
                    for (int bit = 0; bit < 4; bit++) {
                        out[outPos++] = palette[bits & 0x3F];
                        bits >>= 6;
                    }
                }
            }
            return out;
        }
        // Any other depth character returns out untouched.
        return out;
    }

    /**
     * Caches the screen size and enters the starting screen before any thread runs. frameStart is
     * -1, so the first frame's previous start is -1 and frameLag is skipped for it.
     */
    public GameCanvas(TorrenteMidlet game, Display display, byte screen) {
        this.game = game;
        this.display = display;
        screenHeight = getScreenHeight();
        screenWidth = getScreenWidth();
        screenId = screen;
        initKeyArrays();
        enterScreen(screenId);
        frameStart = -1L;
    }

    /**
     * Stops sound and pauses the loop. The loop thread keeps running but does no update or paint
     * until showNotify clears paused.
     */
    protected void hideNotify() {
        game.soundPlayer.stopCurrent();
        paused = true;
        phase = 2;
    }

    protected void showNotify() {
        paused = false;
    }

    void initKeyArrays() {
        pressedHistory = new int[4];
        releasedHistory = new int[4];
    }

    /**
     * Re-reads the size because it can differ once the canvas is shown. Screen 0 attaches this
     * canvas as the menu controller, which loads the text and images. Screen 3 builds a Level from
     * game.startLevel. Other ids set nothing up.
     */
    void enterScreen(int screen) {
        screenHeight = getScreenHeight();
        screenWidth = getScreenWidth();
        switch (screen) {
            case 0:
                attachController(this);
                break;
            case 3:
                level = new Level(game.startLevel);
                level.init(this);
                break;
        }
    }

    /**
     * A new thread replaces the field. Any older loop thread then sees it is no longer current and
     * exits after its frame.
     */
    public synchronized void startLoop() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stopLoop() {
        thread = null;
    }

    /**
     * Loop exits when thread no longer names this thread. Any exception also ends the loop
     * silently, and in that case pendingScreen is not acted on.
     */
    public void run() {
        Thread current = Thread.currentThread();
        try {
            while (current == thread) {
                if (!paused) {
                    prevFrameStart = frameStart;
                    frameStart = game.nowMillis();
                    long start = game.nowMillis();
                    frameTime = (int) (frameStart - prevFrameStart);
                    // A gap of 1500 ms, or a negative gap from the first frame or a clock jump,
                    // becomes 999.
                    if (frameTime >= 999 || frameTime < 0) {
                        frameTime = 999;
                    }
                    updateScreen(frameTime);
                    boolean lagged = false;
                    frameLag = 0;
                    if (prevFrameStart >= 0L) {
                        // Measured after updateScreen, so it includes the update time. A gap of
                        // 250 ms gives 2.
                        frameLag = (int) ((game.nowMillis() - prevFrameStart) / 100L);
                    }
                    game.soundPlayer.update();
                    // serviceRepaints blocks until paint has run, so the frame is drawn before the
                    // wait below starts.
                    painting = 2;
                    repaint(0, 0, getScreenWidth(), getScreenHeight());
                    serviceRepaints();
                    long slack = game.nowMillis() - start - (lagged ? 1 : 0);
                    long frameMs = frameTime;
                    if (!lagged) {
                        // keep frames at least 100 ms apart
                        if (frameMs < 100L && frameMs > 0L) {
                            // wait must hold the monitor, so it is used here as a sleep. The
                            // length comes from frameTime, the gap between frame starts, not from
                            // this frame's own work. A gap of 60 ms waits 40 ms and sets idleMs to
                            // 40. A gap of 0, or of 100 or more, only yields and sets idleMs to 0.
                            synchronized (this) {
                                wait(100L - frameMs);
                                idleMs = (int) (100L - frameMs);
                            }
                        } else {
                            Thread.yield();
                            idleMs = 0;
                        }
                    }
                }
            }
            // pendingScreen is handed to game.switchScreen only after the loop has exited, on this
            // thread, and is then cleared.
            if (pendingScreen != SCREEN_NONE) {
                game.switchScreen(pendingScreen);
                pendingScreen = SCREEN_NONE;
            }
        } catch (Exception e) {
        }
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    /**
     * Re-entrant calls while a paint is in progress return at once. The clip is reset to the full
     * screen because the menu drawing leaves small clips behind.
     */
    public void paint(Graphics graphics) {
        if (painting == 1) {
            return;
        }
        painting = 1;
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        if (screenId != SCREEN_NONE) {
            switch (screenId) {
                case 0:
                    drawScreen(graphics);
                    break;
                case 3:
                    level.paint(graphics);
                    break;
            }
        }
        painting = 0;
    }

    /**
     * Releases the current screen's images or level before entering the new one, and clears keys
     * so nothing held carries over. SCREEN_NONE leaves no screen active, so update and paint then
     * do nothing.
     */
    public synchronized void changeScreen(byte screen) {
        // Synchronized with startLoop and stopLoop, so a screen change and a loop start or stop on
        // the same canvas do not interleave.
        switch (screenId) {
            case 0:
                releaseImages();
                break;
            case 3:
                level = null;
                break;
        }
        // Runs after the old screen's images or level are dropped, so their memory can be
        // reclaimed before the new screen loads its own.
        System.gc();
        game.soundPlayer.stopCurrent();
        resetKeys();
        screenId = screen;
        if (screenId != SCREEN_NONE) {
            enterScreen(screenId);
        }
    }

    /**
     * Latches keys first, so the menu and the level both see one consistent key snapshot for this
     * frame. level.dirty is set every frame before the level updates.
     */
    private void updateScreen(int elapsed) {
        latchKeys();
        if (screenId != SCREEN_NONE) {
            switch (screenId) {
                case 0:
                    handleScreenInput(elapsed);
                    break;
                case 3:
                    level.dirty = true;
                    level.update(elapsed);
                    break;
            }
        }
    }

    /**
     * Order matters. gameKeys is taken while released keys are still held, so a quick tap pressed
     * and released within one frame still shows once. For example, tapping FIRE puts 0x10 in
     * gameKeys and pressedSinceLast for that frame, after which heldKeys loses it. Every pressed
     * bit also sits in heldKeys, so the second step clears those press bits.
     */
    public void latchKeys() {
        gameKeys = mapKeyBits();
        pressedSinceLast = pressedKeys;
        pressedKeys &= ~heldKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    public int getGameKeys() {
        return gameKeys;
    }

    /**
     * Presses seen at the last latch. The menu uses these so a held key moves the cursor only
     * once.
     */
    public int getPressedKeys() {
        return pressedSinceLast;
    }

    /**
     * Clears every key stage, so nothing held or pressed carries into a new screen.
     */
    public void resetKeys() {
        pressedSinceLast = 0;
        gameKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
    }

    // Diagonal number keys set the matching pair of direction bits
    private int mapKeyBits() {
        // 0x61F keeps directions, fire, soft key and star and drops the raw number-key bits. Key 1
        // adds up|left (5), 3 adds up|right (9), 7 adds down|left (6), and 9 adds down|right
        // (0xA).
        int bits = heldKeys & 0x61F;
        if ((heldKeys & 0x20) != 0) {
            bits |= 5;
        }
        if ((heldKeys & 0x40) != 0) {
            bits |= 9;
        }
        if ((heldKeys & 0x80) != 0) {
            bits |= 6;
        }
        if ((heldKeys & 0x100) != 0) {
            bits |= 0xA;
        }
        return bits;
    }

    /**
     * The raw key code and its game action are both checked, so a key mapped to a game action by
     * the device sets both bits. Key '0' also triggers a garbage collection. -7 and '#' set the
     * same bit.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == '0') {
            Runtime.getRuntime().gc();
        }
        switch (keyCode) {
            case -7:
                heldKeys |= KEY_RIGHT_SOFT;
                pressedKeys |= KEY_RIGHT_SOFT;
                break;
            case '#':
                heldKeys |= KEY_RIGHT_SOFT;
                pressedKeys |= KEY_RIGHT_SOFT;
                break;
            case '*':
                heldKeys |= KEY_STAR;
                pressedKeys |= KEY_STAR;
                break;
            case '1':
                heldKeys |= 0x20;
                pressedKeys |= 0x20;
                break;
            case '3':
                heldKeys |= 0x40;
                pressedKeys |= 0x40;
                break;
            case '7':
                heldKeys |= 0x80;
                pressedKeys |= 0x80;
                break;
            case '9':
                heldKeys |= 0x100;
                pressedKeys |= 0x100;
                break;
        }
        switch (gameAction) {
            case UP:
                heldKeys |= BUTTON_UP;
                pressedKeys |= BUTTON_UP;
                break;
            case LEFT:
                heldKeys |= BUTTON_LEFT;
                pressedKeys |= BUTTON_LEFT;
                break;
            case RIGHT:
                heldKeys |= BUTTON_RIGHT;
                pressedKeys |= BUTTON_RIGHT;
                break;
            case DOWN:
                heldKeys |= BUTTON_DOWN;
                pressedKeys |= BUTTON_DOWN;
                break;
            case FIRE:
                heldKeys |= 0x10;
                pressedKeys |= 0x10;
                break;
        }
    }

    /**
     * Only marks the release. The held bit stays set until the next latchKeys, so the current
     * frame still sees the key as held.
     */
    public void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (keyCode) {
            case -7:
                releasedKeys |= KEY_RIGHT_SOFT;
                break;
            case '#':
                releasedKeys |= KEY_RIGHT_SOFT;
                break;
            case '*':
                releasedKeys |= KEY_STAR;
                break;
            case '1':
                releasedKeys |= 0x20;
                break;
            case '3':
                releasedKeys |= 0x40;
                break;
            case '7':
                releasedKeys |= 0x80;
                break;
            case '9':
                releasedKeys |= 0x100;
                break;
        }
        switch (gameAction) {
            case UP:
                releasedKeys |= BUTTON_UP;
                break;
            case LEFT:
                releasedKeys |= BUTTON_LEFT;
                break;
            case RIGHT:
                releasedKeys |= BUTTON_RIGHT;
                break;
            case DOWN:
                releasedKeys |= BUTTON_DOWN;
                break;
            case FIRE:
                releasedKeys |= 0x10;
                break;
        }
    }

    /**
     * Returns 1 when controller.game.level is nonzero, which selects menu state 1 with its extra
     * first entry, and 0 otherwise.
     */
    public int getMainMenuState() {
        if (controller.game.level != 0) {
            return 1;
        }
        return 0;
    }

    public int getMenuState() {
        return controller.game.menuState;
    }

    /**
     * Loads the text table once, then the screen images, and then picks the starting menu state
     * from the midlet. A saved menu state of 0 is replaced by the main menu state. Any image
     * failure nulls all three images, and drawing then skips the backgrounds.
     */
    public void attachController(GameCanvas canvas) {
        controller = canvas;
        if (textTable == null) {
            try {
                textTable = new String[41];
                InputStream stream = openResource("t", 0);
                // Three 16-bit header values are read only to move past them. They are not used.
                short headerA = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8));
                short headerB = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8));
                short headerC = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8));
                // zero-terminated strings follow the header
                for (int index = 0; index < 41; index++) {
                    StringBuffer buffer = new StringBuffer();
                    for (int ch = stream.read() & 0xFF; ch != 0; ch = stream.read() & 0xFF) {
                        buffer.append((char) ch);
                    }
                    textTable[index] = buffer.toString();
                }
                stream.close();
                stream = null;
            } catch (Exception e) {
            }
        }
        try {
            // The extra image loads only for menu state 0xB, which is the state in which
            // drawScreen shows it in place of the background.
            if (getMenuState() == 0xB) {
                vtImage = Image.createImage("/vt.png");
            }
            background = Image.createImage("/torrente.png");
            fontImage = Image.createImage("/set.png");
        } catch (Exception e) {
            vtImage = null;
            background = null;
            fontImage = null;
        }
        if (getMenuState() == 0) {
            controller.game.setMenuState(getMainMenuState());
        }
        screenState = getMenuState();
        resetCursor();
        // Queues sound 3 only when the state is the top-level menu, which is 0 or 1.
        if (screenState == getMainMenuState()) {
            controller.game.soundPlayer.queue(3);
        }
    }

    void resetCursor() {
        menuIndex = 0;
    }

    void setCursor(int cursor) {
        menuIndex = cursor;
    }

    /**
     * Drops the menu images so changeScreen can reclaim them before the next screen loads.
     */
    public void releaseImages() {
        fontImage = null;
        background = null;
        System.gc();
        vtImage = null;
    }

    /**
     * Works in three stages. First, navigation and automatic steps for the current state. Then the
     * fire action, which may move to another state. Then the 7 to 8 to loop-stop chain that leaves
     * for screen 3. tickCount counts calls.
     */
    public void handleScreenInput(int input) {
        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 0x0C:
                // The cursor clamps at both ends without wrapping. In state 2, with three entries,
                // down at index 2 stays at 2.
                if ((controller.getPressedKeys() & BUTTON_UP) != 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                }
                if ((controller.getPressedKeys() & BUTTON_DOWN) != 0) {
                    menuIndex++;
                    if (menuIndex >= menuItems[screenState].length) {
                        menuIndex = menuItems[screenState].length - 1;
                    }
                }
                break;
            // Steps to 0x0E after one frame. Both states draw text 34, so it is on screen before
            // the next frame runs the blocking submitScore call.
            case 0x0D:
                screenState = 0x0E;
                resetCursor();
                break;
            case 0x0E:
                // Before registration, result 1 (user not registered) leads to name entry. Once
                // registered, any failure leads to the error state 0x14.
                if (!registered) {
                    switch (submitScore()) {
                        case 0:
                            screenState = 0x13;
                            resetCursor();
                            break;
                        case 1:
                            screenState = 0x0F;
                            nameCursor = 0;
                            resetCursor();
                            break;
                        case 2:
                            screenState = 0x14;
                            resetCursor();
                            break;
                    }
                } else if (submitScore() == 0) {
                    screenState = 0x13;
                    resetCursor();
                } else {
                    screenState = 0x14;
                    resetCursor();
                }
                break;
            case 0x0F:
            case 0x10:
                // cycles through A-Z then 0-9
                char[] letters = screenState == 0x0F ? nameLetters : codeDigits;
                // Up moves backwards through the cycle A-Z, 0-9: up on 'A' gives '@', which
                // becomes '9', and up on '0' gives '/', which becomes 'Z'.
                if ((controller.getPressedKeys() & BUTTON_UP) != 0) {
                    letters[nameCursor]--;
                    if (letters[nameCursor] == '@') {
                        letters[nameCursor] = '9';
                    }
                    if (letters[nameCursor] == '/') {
                        letters[nameCursor] = 'Z';
                    }
                }
                if ((controller.getPressedKeys() & BUTTON_DOWN) != 0) {
                    // Down moves forwards: down on 'Z' gives '[', which becomes '0', and down on
                    // '9' gives ':', which becomes 'A'.
                    letters[nameCursor]++;
                    if (letters[nameCursor] == '[') {
                        letters[nameCursor] = '0';
                    }
                    if (letters[nameCursor] == ':') {
                        letters[nameCursor] = 'A';
                    }
                }
                // The cursor wraps around both ends of the five-character field.
                if ((controller.getPressedKeys() & BUTTON_RIGHT) != 0) {
                    nameCursor++;
                    if (nameCursor == letters.length) {
                        nameCursor = 0;
                    }
                }
                if ((controller.getPressedKeys() & BUTTON_LEFT) != 0) {
                    nameCursor--;
                    if (nameCursor == -1) {
                        nameCursor = letters.length - 1;
                    }
                }
                break;
            // Like 0x0D, this state waits one frame so text 34 is painted before the blocking
            // registration in 0x12.
            case 0x11:
                screenState = 0x12;
                resetCursor();
                break;
            case 0x12:
                try {
                    String name = new String(nameLetters);
                    String code = new String(codeDigits);
                    // On success, registered is set and the flow goes back to 0x0D, which submits
                    // the score again. Any exception leads to the error state.
                    Registration.registerUser(TorrenteMidlet.client, name, code);
                    registered = true;
                    screenState = 0x0D;
                    resetCursor();
                } catch (Exception e) {
                    screenState = 0x14;
                    resetCursor();
                }
                break;
        }
        // Fire is handled after navigation in the same call, so it acts on the cursor position
        // already updated for this frame.
        if ((controller.getPressedKeys() & 0x10) != 0) {
            switch (screenState) {
                case 0:
                case 1:
                    // State 0's list lacks state 1's first entry, so its index is shifted by one
                    // to share the same action numbers. For example, state 0 with index 0 runs
                    // action 1, which resets level and score.
                    switch (menuIndex + (screenState == 0 ? 1 : 0)) {
                        case 0:
                            // Continue keeps the saved level as the start level.
                            TorrenteMidlet.instance.startLevel = controller.game.level;
                            screenState = 6;
                            resetCursor();
                            break;
                        case 1:
                            // New game resets the saved level, start level and score, and saves
                            // them before moving to the start screen.
                            TorrenteMidlet.instance.startLevel = controller.game.level = 0;
                            TorrenteMidlet.score = 0;
                            controller.game.save();
                            screenState = 6;
                            resetCursor();
                            break;
                        case 2:
                            screenState = 2;
                            resetCursor();
                            break;
                        case 3:
                            screenState = 10;
                            resetCursor();
                            break;
                        case 4:
                            controller.game.exitGame();
                            break;
                    }
                    break;
                case 2:
                    switch (menuIndex) {
                        case 0:
                            screenState = 3;
                            // The cursor starts on the current setting: 0 when sound is on, 1 when
                            // it is off.
                            setCursor(controller.game.soundOn ? 0 : 1);
                            break;
                        case 1:
                            screenState = 4;
                            // difficulty is used directly as the cursor, matching the three
                            // entries of state 4.
                            setCursor(controller.game.difficulty);
                            break;
                        case 2:
                            screenState = getMainMenuState();
                            resetCursor();
                            break;
                    }
                    break;
                case 3:
                    // Saves only when the choice changes the setting.
                    boolean wasOn = TorrenteMidlet.instance.soundOn;
                    switch (menuIndex) {
                        case 0:
                            TorrenteMidlet.instance.soundOn = true;
                            break;
                        case 1:
                            TorrenteMidlet.instance.soundOn = false;
                            break;
                    }
                    if (TorrenteMidlet.instance.soundOn != wasOn) {
                        controller.game.save();
                    }
                    screenState = getMainMenuState();
                    resetCursor();
                    break;
                case 4:
                    int previous = TorrenteMidlet.instance.difficulty;
                    // The cursor index becomes the difficulty directly, so entry order in state 4
                    // defines the values 0, 1 and 2.
                    TorrenteMidlet.instance.difficulty = menuIndex;
                    if (TorrenteMidlet.instance.difficulty != previous) {
                        controller.game.save();
                    }
                    screenState = getMainMenuState();
                    resetCursor();
                    break;
                // State 6 shows text 3 plus the start level until fire, then moves to 7.
                case 6:
                    screenState = 7;
                    resetCursor();
                    break;
                case 9:
                    // submittedScore holds the value last submitted, set in submitScore, so the
                    // submit offer appears only when score exceeds it.
                    if (TorrenteMidlet.score > TorrenteMidlet.submittedScore) {
                        messageText = new StringBuffer().append(textTable[37]).append(TorrenteMidlet.score).toString();
                        screenState = 0x0C;
                        resetCursor();
                    } else {
                        screenState = getMainMenuState();
                        resetCursor();
                    }
                    break;
                case 10:
                case 0x13:
                case 0x14:
                    screenState = getMainMenuState();
                    resetCursor();
                    break;
                case 11:
                    // Writes the main menu state back to the midlet, so a later attach does not
                    // return to state 11, and queues sound 3 as a normal menu entry does.
                    controller.game.menuState = getMainMenuState();
                    screenState = getMainMenuState();
                    resetCursor();
                    controller.game.soundPlayer.queue(3);
                    break;
                case 0x0C:
                    switch (menuIndex) {
                        case 0:
                            screenState = 0x0D;
                            resetCursor();
                            break;
                        case 1:
                            screenState = getMainMenuState();
                            resetCursor();
                            break;
                    }
                    break;
                case 0x0F:
                    screenState = 0x10;
                    nameCursor = 0;
                    resetCursor();
                    break;
                case 0x10:
                    screenState = 0x11;
                    resetCursor();
                    break;
            }
        }
        // State 7 becomes 8 in the same call and is painted as 8. The next call stops the loop and
        // asks for screen 3, so the loading text (text 0) is shown for at least one frame before
        // the switch.
        if (screenState == 7) {
            screenState = 8;
        } else if (screenState == 8) {
            controller.stopLoop();
            controller.pendingScreen = 3;
        }
        tickCount++;
    }

    /**
     * Clears to black and centers the background, or the state-11 image when the midlet's menu
     * state is 11, then draws the current state's panel over it. States with no case draw only the
     * background.
     */
    public void drawScreen(Graphics graphics) {
        int width = controller.getScreenWidth();
        int height = controller.getScreenHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (getMenuState() == 11) {
            if (vtImage != null) {
                graphics.drawImage(vtImage, width / 2 - vtImage.getWidth() / 2, height / 2 - vtImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (background != null) {
                graphics.drawImage(background, width / 2 - background.getWidth() / 2, height / 2 - background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Main and option menus are centered on the fixed point (88, 56). drawMenu shifts
                // them left only when they would reach the right edge.
                drawMenu(graphics, 88, 56, menuItems[screenState], menuIndex);
                break;
            case 6:
                drawTextId(graphics, width >> 1, height >> 1, width - 16, 3 + TorrenteMidlet.instance.startLevel);
                break;
            case 7:
            case 8:
                drawTextId(graphics, width >> 1, height >> 1, width - 16, 0);
                break;
            case 9:
                drawTextId(graphics, width >> 1, height >> 1, width - 16, 1);
                break;
            case 10:
                drawTextId(graphics, width >> 1, height >> 1, width - 16, 2);
                break;
            case 0x0C:
                drawTextId(graphics, width >> 1, 26, width - 16, 29);
                drawWrappedText(graphics, width >> 1, 64, width - 16, messageText);
                drawMenu(graphics, width >> 1, 90, menuItems[screenState], menuIndex);
                break;
            case 0x0D:
            case 0x0E:
            case 0x11:
            case 0x12:
                drawTextId(graphics, width >> 1, 26, width - 16, 34);
                break;
            case 0x0F:
                drawTextId(graphics, width >> 1, 26, width - 16, 32);
                drawNameField(graphics, width >> 1, 90, width - 16, nameLetters);
                break;
            case 0x10:
                drawTextId(graphics, width >> 1, 26, width - 16, 33);
                drawNameField(graphics, width >> 1, 90, width - 16, codeDigits);
                break;
            case 0x13:
                // The score result shows text 35, a blank line and the response text built by
                // submitScore.
                drawWrappedText(graphics, width >> 1, height >> 1, width - 16, new StringBuffer().append(textTable[35]).append("\n\n").append(statusText).toString());
                break;
            case 0x14:
                drawTextId(graphics, width >> 1, 26, width - 16, 36);
                break;
        }
    }

    /**
     * Fills a box 3 pixels larger than the content on every side and outlines it in black. The
     * fill is cyan while the midlet is paused and yellow otherwise. The clip is left set to the
     * box.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x - 3, y - 3, w + 6, h + 6);
        if (controller.game.paused) {
            graphics.setColor(0x00FFFF);
        } else {
            graphics.setColor(0xFFFF00);
        }
        graphics.fillRect(x - 3, y - 3, w + 6, h + 6);
        graphics.setColor(0);
        graphics.drawRect(x - 3, y - 3, w + 6 - 1, h + 6 - 1);
    }

    private void setTextPos(int x, int y) {
        textX = x;
        textY = y;
    }

    /**
     * Each character is 6 pixels wide and each row 8 pixels high, so the panel is as wide as the
     * longest entry and centered on (cx, cy). With entries of 8 and 12 characters the width is 72.
     * At cx 88 on a screen 120 wide, 52 + 72 reaches 117, so left becomes 117 - 72 = 45.
     */
    private void drawMenu(Graphics graphics, int cx, int cy, int[] items, int selected) {
        int maxWidth = 0;
        for (int k = 0; k < items.length; k++) {
            int w = textTable[items[k]].length() * 6;
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        int height = items.length * 8;
        int left = cx - (maxWidth >> 1);
        if (left + maxWidth >= controller.getScreenWidth() - 3) {
            left = controller.getScreenWidth() - 3 - maxWidth;
        }
        int top = cy - (height >> 1);
        drawPanel(graphics, left, top, maxWidth, height);
        int rowY = top;
        for (int idx = 0; idx < items.length; idx++) {
            // Each entry is centered within the panel width. The selected one gets a white fill
            // under its text.
            int rowX = left + ((maxWidth - textTable[items[idx]].length() * 6) >> 1);
            setTextPos(rowX, rowY);
            if (selected == idx) {
                graphics.setClip(rowX, rowY, textTable[items[idx]].length() * 6, 8);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(rowX, rowY, textTable[items[idx]].length() * 6, 8);
            }
            drawString(graphics, textTable[items[idx]]);
            rowY += 8;
        }
    }

    // Returns the width of the next line in the low 16 bits and its character count in the high bits
    int measureLine(String s, int index, int maxWidth) {
        // Scans from index at 6 pixels per character and remembers the last point before a space
        // as a break. It stops at a newline, at the end of the text, or once the width exceeds
        // maxWidth. The returned break never includes the space or newline itself.
        int breakChars = 0;
        int chars = 0;
        int breakWidth = 0;
        int width = 0;
        int pass = 0;
        // The outer loop always runs exactly once.
        while (pass == 0) {
            boolean done = false;
            int begin = index;
            do {
                if (index >= s.length()) {
                    breakWidth = width;
                    breakChars = chars;
                    done = true;
                } else {
                    switch (s.charAt(index)) {
                        case '\n':
                            breakWidth = width;
                            breakChars = chars;
                            done = true;
                            break;
                        case ' ':
                            breakWidth = width;
                            breakChars = chars;
                            chars++;
                            width += 6;
                            break;
                        default:
                            width += 6;
                            chars++;
                            break;
                    }
                    index++;
                    if (width > maxWidth) {
                        done = true;
                    }
                }
            } while (!done);
            pass = 1;
        }
        // For "AB CD EF" with maxWidth 30, the scan passes "AB " and "CD ", and the width reaches
        // 36 at the second space. The result is width 30 and 5 characters, packed as 30 + (5 <<
        // 16), giving "AB CD".
        return breakWidth + (breakChars << 16);
    }

    /**
     * Draws a 5-cell field with 2 pixels of padding on each side. The cell under nameCursor gets a
     * green fill before its character is drawn.
     */
    private void drawNameField(Graphics graphics, int cx, int y, int width, char[] letters) {
        int fieldWidth = letters.length * 6 + 4;
        int left = cx - (fieldWidth >> 1);
        drawPanel(graphics, left, y, fieldWidth, 8);
        for (int k = 0; k < letters.length; k++) {
            if (k == nameCursor) {
                graphics.setColor(0xFF00);
                graphics.setClip(left + 2 + k * 6, y, 6, 8);
                graphics.fillRect(left + 2 + k * 6, y, 6, 8);
            }
            setTextPos(left + 2 + k * 6, y);
            drawChar(graphics, letters[k]);
        }
    }

    private void drawTextId(Graphics graphics, int cx, int cy, int width, int id) {
        drawWrappedText(graphics, cx, cy, width, textTable[id]);
    }

    /**
     * Measures twice. The first pass finds the line count and the widest line so the panel can be
     * sized and centered. The second pass cuts the same lines and draws them left-aligned in it.
     * Each step skips lineChars + 1, dropping the space or newline at the break. The top is
     * clamped to 0 so tall text starts at the screen top.
     */
    private void drawWrappedText(Graphics graphics, int cx, int cy, int maxWidth, String text) {
        int lines = 0;
        int pos = 0;
        int widest = 0;
        while (pos < text.length()) {
            int packed = measureLine(text, pos, maxWidth);
            int lineWidth = packed & 0xFFFF;
            int lineChars = packed >> 16;
            if (lineWidth > widest) {
                widest = lineWidth;
            }
            pos += lineChars + 1;
            lines++;
        }
        int top = cy - ((lines * 8) >> 1);
        int left = cx - (widest >> 1);
        if (top < 0) {
            top = 0;
        }
        drawPanel(graphics, left, top, widest, lines * 8);
        int pos2 = 0;
        while (pos2 < text.length()) {
            int count = measureLine(text, pos2, maxWidth) >> 16;
            StringBuffer buffer = new StringBuffer();
            for (int c = 0; c < count; c++) {
                buffer.append(text.charAt(pos2++));
            }
            pos2++;
            setTextPos(left, top);
            drawString(graphics, buffer.toString());
            top += 8;
        }
    }

    /**
     * Moves the pen 6 pixels per character, including spaces that drawChar skips, so text keeps
     * its spacing.
     */
    private void drawString(Graphics graphics, String text) {
        for (int idx = 0; idx < text.length(); idx++) {
            drawChar(graphics, text.charAt(idx));
            textX += 6;
        }
    }

    // Glyphs start at '!' in a grid of 8x8 cells
    private void drawChar(Graphics graphics, char c) {
        // Glyph index is the character code minus 33, laid out row by row in 8 by 8 cells. With a
        // font image 128 pixels wide (16 columns), 'A' (65) gives index 32, row 2, column 0.
        int index = c - 32 - 1;
        if (c == ' ') {
            return;
        }
        int row = index / (fontImage.getWidth() / 8);
        int col = index % (fontImage.getWidth() / 8);
        // The whole font image is drawn shifted so the wanted cell lands at the pen. The 6 by 8
        // clip shows only that cell's left 6 columns.
        graphics.setClip(textX, textY, 6, 8);
        graphics.drawImage(fontImage, textX - col * 8, textY - row * 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns 0 on success, 1 when the request fails with exactly "User Not Registered", and 2 on
     * any other failure. On success submittedScore is set to score and saved.
     */
    private int submitScore() {
        try {
            Hashtable hashtable = new Hashtable();
            // The score is sent as "N:" followed by its decimal digits. The player-creation flag
            // is always sent.
            hashtable.put("U_score", new StringBuffer().append("N:").append(Integer.toString(TorrenteMidlet.score)).toString());
            hashtable.put("U_command", "SCOREH");
            hashtable.put("A", TorrenteMidlet.client.getSetting("ARL"));
            hashtable.put("U_G_CREATEPLAYER", "true");
            Object response = TorrenteMidlet.client.send(hashtable);
            // Builds three lines from the response, labelled with texts 38, 39 and 40, for the
            // high score, the rank and the user's score. State 0x13 shows the result.
            statusText = new StringBuffer().append(textTable[38]).append(TorrenteMidlet.client.getValue(response, "high_score")).append("\n").append(textTable[39]).append(TorrenteMidlet.client.getValue(response, "user_rank")).append("\n").append(textTable[40]).append(TorrenteMidlet.client.getValue(response, "user_score")).toString();
            TorrenteMidlet.submittedScore = TorrenteMidlet.score;
            controller.game.save();
            return 0;
        } catch (Exception e) {
            // Checks the message for null before comparing, so an exception without a message
            // returns 2 instead of throwing here.
            if (e.getMessage() != null && e.getMessage().equals("User Not Registered")) {
                return 1;
            }
            return 2;
        }
    }
}
