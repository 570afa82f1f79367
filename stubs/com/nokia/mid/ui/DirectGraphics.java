package com.nokia.mid.ui;

/**
 * A small replacement for the Nokia UI API's DirectGraphics, which no package registry serves.
 * It holds only the call the game makes: drawPixels with 32-bit ARGB pixels (format 8888), drawn
 * through MIDP Graphics by DirectUtils.
 */
public interface DirectGraphics
{
    /**
     * Draws width x height ARGB pixels from pixels[offset] (scanlength per row) at x, y. With
     * transparency the alpha byte of each pixel is used, otherwise every pixel is opaque. Only
     * manipulation 0 (no flip or rotation) and format 8888 are supported.
     */
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
