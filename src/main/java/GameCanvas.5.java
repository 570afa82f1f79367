/*
 * Paints a fixed 176 by 208 loading screen, finds neighbouring entries in the hitboxes table by
 * direction, and loads sprites from resource entries. drawScreen clears to black, then draws the
 * back buffer, a one-time title and wrapped-text screen, or the background, and finishes with a
 * progress bar whose filled width is barWidth and a caption. findNeighbor reads each hitboxes row
 * as packed entries of COL_COUNT ints: x, y, then a direction bit mask. loadSprite fills one slot
 * of the shared sprites array.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int COL_COUNT = 7;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private static byte[] scratchData;
    static Sprite[] sprites;
    static Graphics screenGraphics;
    static int[][] hitboxes;
    private static Image backBuffer;
    private static Sprite font;
    private static boolean imagesLoaded;
    private static boolean needsRedraw;
    private static Random random;
    private static final int RECTS_PER_CACHE = 1;
    private static Sprite currentScreen2;

    private static void drawScreen(int barWidth) {
        setClip(screenGraphics, 0, 0, 176, 208);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 208);
        // The back buffer is drawn only while it exists and imagesLoaded is still false; anchor 20
        // is TOP|LEFT.
        if (backBuffer != null && !imagesLoaded) {
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        } else {
            if (needsRedraw) {
                // The flag is cleared first, so the text screen is drawn once; later calls fall
                // through to the background branch.
                needsRedraw = false;
                font.selectFrame(2);
                font.drawText(screenGraphics, getString(252), 1, 90, 36);
                font.selectFrame(0);
                font.setLeading(3);
                // Wrap positions are computed for a 156-pixel width, and the text is drawn centred
                // on x 88, half the screen width.
                short[] wrapped = font.wrapText(getString(253), 156, -1);
                font.drawWrapped(screenGraphics, getString(253), wrapped, 88, 100, 0, -1, 17);
            } else if (currentScreen2 != null) {
                drawBackground(0);
            }
        }
        fillGradient(screenGraphics, 0, 179, 176, 12, 0, 3026967, true);
        // The clip keeps the bar fill inside the 12-pixel band over the dark track just drawn.
        setClip(screenGraphics, 0, 179, 176, 12);
        fillGradient(screenGraphics, 0, 179, barWidth, 12, 10639365, 15124744, true);
        // The full-screen clip is restored so the caption is not cut to the bar band.
        setClip(screenGraphics, 0, 0, 176, 208);
        font.selectFrame(0);
        font.drawText(screenGraphics, getString(0), 88, 184, 3);
    }

    // Finds the nearest entry (7 ints each) in the given direction; returns (row << 8 | entry) or -1.
    private static short findNeighbor(int row, int col, int dir) {
        // col is an int offset to the entry's first value, not an entry number; direction d needs
        // bit 2*d, so dir 1 tests value 4.
        if ((hitboxes[row][col + 2] & 1 << (dir << 1)) == 0) {
            return -1;
        }
        int x0 = hitboxes[row][col];
        int y0 = hitboxes[row][col + 1];
        byte bestIndex = -1;
        // Starting bound that any closer candidate replaces.
        int bestDist = 268435455;
        int dx, dist, i;
        for (i = 0; i < hitboxes[row].length; i += COL_COUNT) {
            if (i != col) {
                // Candidates must share y (dirs 0 and 2) or x (dirs 1 and 3), with dir 0 taking x
                // >= x0, 1 taking y <= y0, 2 taking x <= x0, and 3 taking y >= y0.
                switch (dir) {
                case 0:
                    if (hitboxes[row][i + 1] != y0 || hitboxes[row][i] < x0) {
                        continue;
                    }
                    break;
                case 1:
                    if (hitboxes[row][i] != x0 || hitboxes[row][i + 1] > y0) {
                        continue;
                    }
                    break;
                case 2:
                    if (hitboxes[row][i + 1] != y0 || hitboxes[row][i] > x0) {
                        continue;
                    }
                    break;
                case 3:
                    if (hitboxes[row][i] != x0 || hitboxes[row][i + 1] < y0) {
                        continue;
                    }
                    break;
                }
                // Squared distance avoids a square root; the strict comparison keeps the first of
                // tied entries.
                if ((dist = (dx = (hitboxes[row][i] - x0) * (hitboxes[row][i] - x0))
                        + (hitboxes[row][i + 1] - y0) * (hitboxes[row][i + 1] - y0)) < bestDist) {
                    bestDist = dist;
                    bestIndex = (byte) (i / COL_COUNT);
                }
            }
        }
        if (bestIndex == -1) {
            return -1;
        }
        // Packs the row into the high byte and the entry into the low byte, so row 3, entry 2
        // gives 0x0302.
        return (short) ((bestIndex & 0xff) | ((row & 0xff) << 8));
    }

    private static void loadSprite(int index, int fileId, int id, boolean isBackground, boolean vertical) {
        sprites[index] = new Sprite();
        byte[] spriteBytes = readEntry(fileId);
        sprites[index].load(spriteBytes, 0);
        // RECTS_PER_CACHE is 1, so frame caching and palette clearing run once.
        for (int i = 0; i < RECTS_PER_CACHE; i++) {
            sprites[index].cacheFrame(0, 0, -1, -1);
            sprites[index].clearPalettes();
        }
        System.gc();
    }
}
