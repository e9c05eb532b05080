// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws through the
// MIDP Graphics it wraps: ARGB 4444 pixels with flips and counter-clockwise rotations, and
// filled triangles. Only the members that RacingCanvas calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }

    /**
     * Draws width x height pixels read from offset with scanlength per row. The flips apply to the
     * source first, then the rotation (90, 180 or 270 degrees counter-clockwise, in the low bits);
     * a quarter turn swaps the drawn width and height.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
            return;
        }
        int rotation = manipulation & 0x1ff;
        boolean quarter = rotation == 90 || rotation == 270;
        int outW = quarter ? height : width;
        int outH = quarter ? width : height;
        int[] rgb = new int[outW * outH];
        for (int dy = 0; dy < outH; dy++) {
            for (int dx = 0; dx < outW; dx++) {
                int sx = dx;
                int sy = dy;
                if (rotation == 90) {
                    sx = width - 1 - dy;
                    sy = dx;
                } else if (rotation == 180) {
                    sx = width - 1 - dx;
                    sy = height - 1 - dy;
                } else if (rotation == 270) {
                    sx = dy;
                    sy = height - 1 - dx;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    sx = width - 1 - sx;
                }
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    sy = height - 1 - sy;
                }
                int p = pixels[offset + sy * scanlength + sx];
                int a = transparency ? (p >> 12 & 0xf) * 17 : 255;
                rgb[dy * outW + dx] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        // Only the part inside the clip is handed on, as a device draws.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + outW, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + outH, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) {
            g.drawRGB(rgb, (top - y) * outW + left - x, outW, left, top, right - left, bottom - top, transparency);
        }
    }
}
