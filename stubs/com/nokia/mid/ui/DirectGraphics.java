package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served. drawPixels really draws,
 * through the MIDP Graphics it wraps, so clip, translation and alpha apply as to any image.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * format is 4444 (ARGB, 4 bits each) or 444 (RGB, 4 bits each); manipulation 8192 flips
     * horizontally and 16384 vertically. Without transparency every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = format == 4444 && transparency ? (p >> 12) & 0xF : 0xF;
                int argb = alpha * 0x11000000 | ((p >> 8) & 0xF) * 0x110000
                        | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                int dx = (manipulation & 8192) != 0 ? width - 1 - col : col;
                int dy = (manipulation & 16384) != 0 ? height - 1 - row : row;
                rgb[dy * width + dx] = argb;
            }
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
