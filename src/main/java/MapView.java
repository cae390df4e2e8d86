/*
 * Loads one stage's tile grid from /map.map and decodes from /map.bin only the tile images that
 * grid uses. It then serves three callers: scroll eases the camera offset toward a target,
 * isBlocked tests a box against each cell's passable flag, and paint draws the visible cells.
 * Offsets are fixed point with 8 fractional bits, while map sizes and isBlocked work in whole
 * pixels. Map and screen sizes are static, so the most recently constructed MapView sets them for
 * every instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Level layout: map dimensions, tile layer data and tile image palette
public class MapView {
    private short[][] tileImages = null;
    private GameCanvas game;
    private byte[] tileData;
    private static int screenWidth;
    private static int screenHeight;
    static int mapColumns;
    static int mapRows;
    static int mapWidthPx;
    static int mapHeightPx;
    private int paletteIndex;
    public int offsetX;
    public int offsetY;
    public int loadFlag;

    public MapView(GameCanvas canvas, int stage, int config[]) {
        game = canvas;
        screenWidth = canvas.screenWidth;
        screenHeight = canvas.screenHeight;
        // The config's third entry, 0..3 in the shown rows, becomes palette 1..4 into game.pal.
        paletteIndex = config[2] + 1;
        offsetX = 0;
        offsetY = 0;
        try {
            byte[] header = new byte[20];
            InputStream input = getClass().getResourceAsStream("/map.map");
            DataInputStream in = new DataInputStream(input);
            in.skipBytes(4);
            // The 20-byte table holds one two-byte offset per stage, read at stage * 2.
            in.readFully(header);
            // Offsets are little-endian and counted from the start of the file. 24 bytes (4
            // skipped plus the 20-byte table) are already consumed, so an offset of 100 skips 76.
            // skipBytes goes on until all are skipped, where one skip may stop at a buffer's end.
            in.skipBytes((header[stage * 2] & 0xff) + ((header[stage * 2 + 1] & 0xff) << 8) - 24);
            // Sizes are 16-bit little-endian, so they are assembled from bytes, since readShort
            // reads big-endian. Reading input directly keeps the position in step, because
            // DataInputStream keeps no buffer of its own.
            mapColumns = (short)((input.read() & 0xff) + ((input.read() & 0xff) << 8));
            // Cells are 24 pixels square, so 40 columns give 960 pixels.
            mapWidthPx = mapColumns * 24;
            mapRows = (short)((input.read() & 0xff) + ((input.read() & 0xff) << 8));
            mapHeightPx = mapRows * 24;
            // Each cell takes two bytes: the tile image index, then a flags byte. In the flags
            // byte, bit 0 is flip X, bit 1 is flip Y, and 0x10 is tested by isBlocked.
            tileData = new byte[mapColumns * mapRows * 2];
            // readFully goes on until all are read, where one read may stop short.
            in.readFully(tileData);
            input.close();
            // Marks which tile indices the grid uses so loadTiles decodes only those; the 100
            // slots match tileImages.
            short[] used = new short[100];
            for(int i = 0; i < mapRows * mapColumns; i++) {
                used[tileData[i * 2] & 0xff] = 1;
            }

            tileImages = new short[100][];
            loadTiles(used, paletteIndex);
        } catch(Exception e) {
        }
    }

    void loadTiles(short[] flags, int theme) {
        loadTiles(true, flags, theme);
    }

    /**
     * Walks every record of /map.bin in order so the stream stays aligned. Used tiles are read and
     * decoded with game.pal[theme], and unused ones are read past by readChunkSet. A null flags
     * array loads all of them. With load false, an existing image buffer is refilled in place, and
     * a buffer is allocated only for a tile never loaded.
     */
    void loadTiles(boolean load, short[] flags, int theme) {
        int wanted = 1;
        loadFlag = 0;
        InputStream fs = game.openResource("/map.bin", 0);
        short totalTiles = game.readHeader(fs);
        for(int i = 0; i < totalTiles; i++) {
            if(flags != null) {
                if(flags[i] != 0) {
                    wanted = 1;
                } else {
                    wanted = 0;
                }
            }
            if(wanted != 0) {
                game.readDataChunks(fs);
                if(load) {
                    tileImages[i] = game.decodeChunk(game.pal[theme], game.headerChunk, game.dataChunk);
                } else {
                    if(tileImages[i] == null) {
                        tileImages[i] = game.chunkPixelCount(game.headerChunk);
                    }
                    game.decodeChunkInto(game.pal[theme], game.headerChunk, game.dataChunk, tileImages[i]);
                }
            } else {
                game.readChunkSet(fs);
            }
        }

        game.closeStream(fs);
        game.clearChunks();
    }

    void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    void scroll(int targetX, int targetY, int facingDir) {
        // Direction table: dx component for each of 8 directions, then dy component
        int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
        int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

        // Aims the target 12 pixels off screen centre, opposite the facing direction, and closes a
        // quarter of the gap per call. On a 176-wide screen facing index 2, centerX is (88 - 12)
        // << 8 = 19456; a target 108 pixels right of offsetX is 8192 beyond that, so offsetX moves
        // 2048, that is 8 pixels.
        int centerX = ((screenWidth >> 1) - dirX[facingDir] * 12) << 8;
        int scrollX = (targetX - offsetX - centerX) >> 2;
        offsetX += scrollX;
        int centerY = ((screenHeight >> 1) - dirY[facingDir] * 12) << 8;
        int scrollY = (targetY - offsetY - centerY) >> 2;
        offsetY += scrollY;
        // Negative offsets clamp to 0. The upper limit is the map size minus the view, whose
        // height excludes the 16-pixel bottom strip: a 960-pixel map on a 176-wide screen caps
        // offsetX at 783 << 8.
        if(offsetY << 8 < 0) offsetY = 0;
        if(offsetX << 8 < 0) offsetX = 0;
        int maxSubY = mapHeightPx - screenHeight + 16;
        int maxSubX = mapWidthPx - screenWidth;
        if(offsetY >> 8 >= maxSubY)
            offsetY = (maxSubY - 1) << 8;
        if(offsetX >> 8 >= maxSubX)
            offsetX = (maxSubX - 1) << 8;
    }

    boolean isBlocked(int x, int y, int w, int h) {
        // The box is centred on x with its bottom edge at y, in pixels, and is clamped into the
        // map. Right and bottom subtract 1, so an edge on a tile boundary stays in the earlier
        // tile. For x 50, w 20, y 48, h 24, the box spans pixels 40..60 by 24..48, which is
        // columns 1..2 of row 1.
        int leftPx = x - (w >> 1);
        int topPx = y - h;
        int rightPx = x + (w >> 1);
        int bottomPx = y;
        if(leftPx < 0) leftPx = 0;
        if(rightPx < 0) rightPx = 0;
        if(topPx < 0) topPx = 0;
        if(bottomPx < 0) bottomPx = 0;
        if(leftPx >= mapWidthPx) leftPx = mapWidthPx - 1;
        if(rightPx >= mapWidthPx) rightPx = mapWidthPx - 1;
        if(topPx >= mapHeightPx) topPx = mapHeightPx - 1;
        if(bottomPx >= mapHeightPx) bottomPx = mapHeightPx - 1;
        int leftTile = leftPx / 24;
        int topTile = topPx / 24;
        int rightTile = (rightPx - 1) / 24;
        int bottomTile = (bottomPx - 1) / 24;
        boolean result = false;
        for(int c = leftTile; c <= rightTile; c++)
            for(int r = topTile; r <= bottomTile; r++) {
                // A cell blocks when its flags byte lacks 0x10. The break leaves only the row
                // loop, but result stays true once set.
                if((tileData[(r * mapColumns + c) * 2 + 1] & 0x10) == 0) {
                    result = true;
                    break;
                }
            }

        return result;
    }

    public synchronized void paint(Graphics g) {
        // The whole-pixel scroll position picks the first and last visible cell within a play area
        // screenHeight - 16 tall. With subX 30, firstCol is 1 and that column is drawn at x -6.
        int subX = offsetX >> 8;
        int subY = offsetY >> 8;
        int firstCol = subX / 24;
        int firstRow = subY / 24;
        int lastCol = (subX + screenWidth - 1) / 24;
        int lastRow = ((subY + screenHeight) - 16 - 1) / 24;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for(int r = 0; r <= lastRow - firstRow; r++) {
            for(int c = 0; c <= lastCol - firstCol; c++) {
                int cell = (firstRow + r) * mapColumns + (firstCol + c);
                short tileIndex = (short)(tileData[cell * 2] & 0xff);
                short flags = (short)(tileData[cell * 2 + 1] & 0xff);
                // Indices past the 100 image slots fall back to tile 1.
                if(tileIndex >= 100) tileIndex = 1;
                // 444 is DirectGraphics.TYPE_USHORT_444_RGB; 8192 and 16384 are FLIP_HORIZONTAL
                // and FLIP_VERTICAL, chosen by flag bits 0 and 1.
                int screenFormat = 444;
                int flipXOn = (flags & 1) != 0 ? 8192 : 0;
                int flipYOn = (flags & 2) != 0 ? 16384 : 0;
                int transformFlags = flipXOn | flipYOn;
                int drawX = c * 24 - (subX % 24);
                int drawY = r * 24 - (subY % 24);
                // A horizontally flipped tile whose bottom lands one pixel below the play area
                // gets a clip one row shorter; every other tile gets the full play-area clip.
                if((transformFlags & 8192) != 0 && drawY + 24 == (screenHeight - 16) + 1)
                    g.setClip(0, 0, screenWidth, (screenHeight - 16) - 1);
                else
                    g.setClip(0, 0, screenWidth, screenHeight - 16);
                // A failed draw, such as for a tile whose image was never decoded, is dropped so
                // the remaining cells still draw.
                try {
                    dg.drawPixels(tileImages[tileIndex],
                        false, 0, 24,
                        drawX, drawY, 24, 24,
                        transformFlags, screenFormat);
                } catch(Exception e) {
                }
            }

        }

    }
}
