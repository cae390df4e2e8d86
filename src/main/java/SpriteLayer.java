import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's sprite list. A sprite shows one frame of one animation of an image, the sprite set
 * loaded from /spr<sheet id>.bin. World sprites are drawn in depth order each paint; HUD sprites
 * (parentIds -1) sit in the bottom 16 px strip and are drawn again only when marked dirty.
 */
public class SpriteLayer {
    GameCanvas canvas;
    boolean[] loadPending = new boolean[14];
    int[] sheetIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * Per set: [0] holds five values a frame (width, height, animation, hotspot x, hotspot y),
     * then [1 + frame] the frame's 4444 pixels. The hotspot is the point placed at the sprite's
     * position.
     */
    short[][][] sheets = new short[14][][];
    private int count = 0;
    private int[] images = new int[40];
    int[] animations = new int[40];
    int[] frames = new int[40];
    int[] parentIds = new int[40];
    int[] scales = new int[40];
    byte[] alphas = new byte[40];
    byte[] barLength = new byte[40];
    boolean[] empty = new boolean[40];
    private int[] posX = new int[40];
    private int[] posY = new int[40];
    private int[] depths = new int[40];
    private int[] loops = new int[40];
    private boolean[] hidden = new boolean[40];
    private boolean[] flipped = new boolean[40];
    private boolean[] dirty = new boolean[40];

    public SpriteLayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * A deferred set is only marked in loadPending; its first user loads it with loadSheet.
     */
    public void loadSpriteSet(int set, boolean deferred) {
        if (deferred)
            loadPending[set] = true;
        else
            sheets[set] = loadSheet(sheetIds[set]);
    }

    /**
     * A leading frame count and a keyed palette, then an 'nhdr' (width, height, animation,
     * hotspot x and y, 16-bit each) and a pixel chunk per frame.
     */
    public short[][] loadSheet(int id) {
        InputStream stream = canvas.openResource("/spr" + id + ".bin", 0);
        int n = canvas.readHeaderKeyed(stream);
        short[] palette = canvas.pal[0];
        short[][] sheet = new short[n + 1][];
        sheet[0] = new short[n * 5];
        for (int f = 0; f < n; f++) {
            canvas.readDataChunks(stream);
            for (int k = 0; k < 5; k++)
                sheet[0][f * 5 + k] = (short)((canvas.headerChunk[8 + 2 * k] & 0xff) + (canvas.headerChunk[9 + 2 * k] << 8));
            sheet[f + 1] = canvas.decodeChunk(palette, canvas.headerChunk, canvas.dataChunk);
        }
        canvas.closeStream(stream);
        canvas.clearChunks();
        return sheet;
    }

    public int addSprite(int image) {
        images[count] = image;
        alphas[count] = 16;
        return count++;
    }

    public int addFixedSprite(int image) {
        int id = addSprite(image);
        parentIds[id] = -1;
        return id;
    }

    public void markDirty(int id) {
        dirty[id] = true;
    }

    public void setImage(int id, int image) {
        images[id] = image;
    }

    public void setAnimation(int id, int animation) {
        animations[id] = animation;
    }

    public void setFrame(int id, int frame) {
        frames[id] = frame;
    }

    /**
     * 1 lets paint step the animation by itself, 0 leaves stepping to the caller.
     */
    public void setLoop(int id, int loop) {
        loops[id] = loop;
    }

    public void setPosition(int id, int x, int y) {
        posX[id] = x;
        posY[id] = y;
    }

    public void setDepth(int id, int depth) {
        depths[id] = depth;
    }

    public void setHidden(int id, boolean b) {
        hidden[id] = b;
    }

    public void setFlipped(int id, boolean b) {
        flipped[id] = b;
    }

    // Frames in the sprite's current animation; 0 while its set is not loaded
    public int getFrameCount(int id) {
        short[][] sheet = sheets[images[id]];
        int n = 0;
        for (int f = 0; sheet != null && f < sheet[0].length; f += 5)
            if (sheet[0][f + 2] == animations[id])
                n++;
        return n;
    }

    /**
     * World sprites back to front, in the clip the caller set, then the dirty HUD sprites in the
     * order they were made, in the bottom strip; the caller's clip is set again at the end.
     */
    public void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        int[] order = new int[count];
        int n = 0;
        for (int id = 0; id < count; id++) {
            if (parentIds[id] == -1)
                continue;
            int i = n++;
            for (; i > 0 && depths[order[i - 1]] > depths[id]; i--)
                order[i] = order[i - 1];
            order[i] = id;
        }
        for (int i = 0; i < n; i++)
            draw(dg, order[i]);
        g.setClip(0, canvas.screenHeight - 16, canvas.screenWidth, 16);
        for (int id = 0; id < count; id++) {
            if (parentIds[id] == -1 && dirty[id]) {
                dirty[id] = false;
                draw(dg, id);
            }
            int frameCount = getFrameCount(id);
            if (loops[id] == 1 && frameCount != 0)
                frames[id] = (frames[id] + 1) % frameCount;
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * The frame shown is frames + scales; a health bar (barLength set) shows its first barLength
     * columns, and alphas fades from 16 (opaque) to 0 (gone).
     */
    private void draw(DirectGraphics dg, int id) {
        if (hidden[id] || empty[id])
            return;
        int n = getFrameCount(id);
        if (n == 0)
            return;
        short[][] sheet = sheets[images[id]];
        int k = (frames[id] + scales[id]) % n;
        int f = 0;
        for (; sheet[0][f * 5 + 2] != animations[id] || k-- > 0; f++) {
        }
        int w = sheet[0][f * 5];
        int x = posX[id] - (flipped[id] ? w - sheet[0][f * 5 + 3] : sheet[0][f * 5 + 3]);
        short[] pixels = sheet[f + 1];
        if (alphas[id] < 16) {
            pixels = new short[pixels.length];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = (short)((((sheet[f + 1][i] >> 12 & 0xf) * alphas[id] >> 4) << 12) | (sheet[f + 1][i] & 0xfff));
        }
        dg.drawPixels(pixels, true, 0, w, x, posY[id] - sheet[0][f * 5 + 4],
            barLength[id] != 0 ? barLength[id] : w, sheet[0][f * 5 + 1], flipped[id] ? 8192 : 0, 4444);
    }
}
