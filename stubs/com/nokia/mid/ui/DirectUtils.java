package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small replacement for the Nokia UI API's DirectUtils, which no package registry serves.
 * getDirectGraphics wraps a MIDP Graphics, and its drawPixels draws the pixels as an RGB Image.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new MidpDirectGraphics(g);
    }

    // DirectGraphics over a plain MIDP 2.0 Graphics
    private static final class MidpDirectGraphics implements DirectGraphics
    {
        private final Graphics g;

        MidpDirectGraphics(Graphics g)
        {
            this.g = g;
        }

        public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format)
        {
            if (manipulation != 0 || format != 8888)
            {
                throw new IllegalArgumentException();
            }

            // createRGBImage takes whole rows from index 0, so other layouts are copied first
            int[] argb = pixels;

            if (offset != 0 || scanlength != width)
            {
                argb = new int[width * height];

                for (int row = 0; row < height; ++row)
                {
                    System.arraycopy(pixels, offset + row * scanlength, argb, row * width, width);
                }
            }

            // The image keeps the alpha byte when transparency is on, and drawImage blends by it
            // (the emulator's drawRGB draws every pixel opaque)
            g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
