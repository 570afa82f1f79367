/*
 * Runs the game loop, the pause menu and the map screen on one full-screen canvas whose state is
 * all static and shared. The constructor fills the key tables and starts a thread that calls run.
 * Each run requests a repaint, waits for it through serviceRepaints, pads the frame to at least
 * 100 ms and reschedules itself with callSerially, so later frames run on the display's event
 * thread. paint publishes its Graphics in screen, calls updateFrame, then turns the raw counts
 * written by keyPressed into the per-frame keysPressed snapshot. updateMenu and updateMap read
 * that snapshot and pass control through menuMode, menuSelection, savedSelection, menuTarget,
 * gameState and the redraw flags.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] expTable;
    private static byte[] levelData;
    private static short[] tileFlags;
    static short[] tileAnimations;
    private static short[] objectTypes;
    static short[] objectX;
    static short[] objectY;
    private static short[] objectStates;
    private static Random random;
    private static boolean soundReleasePending;
    static boolean soundEnabled;
    private static byte[] saveData;
    private static String[] texts;
    private static SoundPlayer soundPlayer;
    /**
     * A value of -1 ends the loop: run then saves the game and destroys the application, and any
     * exception in run or paint sets it. Value 10 is the map screen driven by updateMap.
     */
    private static int gameState;
    private static int savedState;
    private static int menuTarget;
    /**
     * Sub-step of the pause menu: 0 picks the starting row, 1 shows the main list, 3 the sound
     * options, 5 carries out the chosen row for one frame, and 6 shows a confirmation box.
     * updateMap reuses it, where any value other than 1 means the minimap is still being built.
     */
    private static byte menuMode;
    static int menuSelection;
    private static boolean loaded;
    static boolean vibrationEnabled;
    private static int legendBottomY;
    private static int legendTopY;
    private static boolean restoreSelection;
    /**
     * Main-list row to return to after the sound options, the map or a cancelled confirmation; set
     * to -1 on resume.
     */
    private static int savedSelection;
    private static int pageScroll;
    private static int mapOriginX;
    private static int mapOriginY;
    static Graphics screen;
    /**
     * Per-frame snapshot of keyStates, copied at the end of paint and read by the next frame's
     * updates. The menus treat a negative entry as a one-shot press, and a positive entry as a key
     * held for that many frames.
     */
    static byte[] keysPressed;
    /**
     * Raw counters written by keyPressed and advanced by paint: 0 is idle, 1 to 126 is held, and a
     * negative value is a single-shot press waiting to be consumed.
     */
    private static byte[] keyStates;
    /**
     * Index of the key whose counter was exactly 1 at the last paint, meaning it was pressed since
     * the previous frame; otherwise -1.
     */
    private static int lastKeyPressed;
    private static boolean displayResetRequested;
    private static boolean hidden;
    /**
     * Guards paint against re-entry. It is set for the whole body and cleared on every exit path.
     */
    private static boolean painting;
    private static long frameStartTime;
    private boolean running;
    static long frameCount;
    private static boolean centerLabelSkipped;
    private static boolean resetRequested;
    private static short[][] animationFrames;
    private static byte[] collisionMap;
    private static byte[] layerData;
    static Sprite[] sprites;
    static int stageTimer;
    private static boolean transitionActive;
    public static boolean fullRedraw;
    private static boolean pauseMenuPending;
    public static boolean forcePause;
    private static boolean showMenuIcon;
    private static int[] spriteOffsetsX;
    private static int[] spriteOffsetsY;
    static Actor player;
    static byte mapType;
    static byte saveSlot;
    static int currentLevel;
    static int levelCount;
    static boolean playerFrozen;
    static boolean dialogOpen;
    static boolean cutscenePlaying;
    static boolean gameOverShown;
    private static byte swapSoftKeys;
    static int statusValue;
    private static boolean levelComplete;
    private static byte[] keyIndexMap;
    private static Sprite font;
    /**
     * Bit mask of areas to redraw. updateMap redraws the whole map while any bit is set, and
     * hideNotify sets state-specific bits so the screen is rebuilt when it is shown again.
     */
    public static int redrawFlags;
    private static int[] colorTable;
    private static boolean pausedByInterrupt;
    public static boolean suppressPauseMenu;
    static boolean paused;
    static boolean timedEvent;
    static boolean mapUnavailable;
    private static int eventTimer;
    private static String resumeText;
    static int score;
    private static int eventPhase;
    private static boolean checkpointReached;
    static boolean newGame;
    private static boolean saveExists;
    private static byte[] minimapPixels;
    private static byte[] minimapTiles;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileSize;
    static byte[] mapCells;
    static int mapColumns;
    private static int mapRows;
    private static Image minimapImage;
    static Graphics minimapGraphics;
    private static int lastCellX;
    private static int lastCellY;
    private static int mapTimer;
    private static int savedMapTimer;
    private static int[] minimapColors;
    /**
     * Horizontal map scale in 8.8 fixed point, so 256 draws a tile at full size and 128 at half
     * size; mapScaleY is the vertical counterpart.
     */
    private static int mapScaleX;
    private static int mapScaleY;
    /**
     * Extra left inset used when clamping the player marker; it is 2 pixels when mapType is 1 and
     * 0 otherwise.
     */
    private static int mapOffsetX;
    static int areaIndex;
    static int areaEntry;
    private static int cameraDeltaX;
    private static int cameraDeltaY;
    private static Display display;
    private static long startTime;
    static GameCanvas instance;
    /**
     * Maps keypad character codes, the soft keys and the clear key to internal key codes.
     */
    private static Hashtable keyCodeMap;
    /**
     * Maps the device codes for fire and the four directions to internal key codes.
     */
    private static Hashtable gameActionMap;

    /**
     * Draws and drives the pause menu for one frame as a small state machine over menuMode. Each
     * call handles one step, and an early return leaves the next step to the following frame.
     */
    private static void updateMenu()
    {
        // A full redraw repaints the background once and widens the clip to the whole 176 by 208
        // screen. Later frames draw only the box and its contents over it.
        if (fullRedraw)
        {
            drawBackground();
            setClip(screen, 0, 0, 176, 208);
            fullRedraw = false;
        }

        int textY = menuMode == 1 ? 40 : 51;

        if (menuMode != 6 && menuMode != 0 && menuMode != 5)
        {
            // Counts rows that will not be drawn, so the box shrinks to fit only the visible rows.
            int hiddenItems = 0;

            if (menuMode == 6)
            {
                hiddenItems = 3;
            }
            else
            {
                if (menuMode == 1 && resumeText == "")
                {
                    hiddenItems++;
                }

                if (menuMode == 1 && mapUnavailable)
                {
                    hiddenItems++;
                }

                if (menuMode == 3)
                {
                    hiddenItems++;
                }
            }

            // The height is one 15-pixel row per visible item plus one, minus a line height. For
            // example, the main list with nothing hidden gives (7 - 0 + 1) * 15 = 120, minus the
            // font's line height. The sound options count 4 items minus their hidden one.
            int boxHeight = ((menuMode == 1 ? 7 : 4) - hiddenItems + 1) * 15 - font.getLineHeight();
            // Centres the box on y = 104, the middle of the 208-pixel screen, with a 15-pixel
            // title strip directly above it.
            int boxTop = 104 - boxHeight / 2;
            screen.setColor(1582344);
            fillRect(screen, 0, boxTop - 15, 176, 15);
            screen.setColor(2776074);
            fillRect(screen, 0, boxTop, 176, boxHeight);
            screen.setColor(16776960);
            drawRect(screen, 0, boxTop, 175, boxHeight);
            drawRect(screen, 0, boxTop - 15, 175, 15);
            // Text starts one line height below the box top; the title is drawn bottom-anchored 11
            // pixels above that.
            textY = 104 - boxHeight / 2 + font.getLineHeight();
            screen.setColor(0);
            // Clears the bottom 20-pixel strip before the soft-key labels are drawn over it.
            screen.fillRect(0, 188, 176, 20);
            drawSoftKeys(38, -1, 42);
        }

        switch (menuMode)
        {
            case 0:
                // Mode 0 lasts a single frame. It starts at row 0, or at the row saved before a
                // cancelled confirmation.
                if (!restoreSelection)
                {
                    menuSelection = 0;
                }
                else
                {
                    menuSelection = savedSelection;
                    restoreSelection = false;
                }

                // A menuTarget of 3 opens the sound options on the row that matches the current
                // settings: 0 when sound is on, 1 when SoundPlayer.mode is 3, and 2 when sound is
                // off with mode 0. If more than one holds, the later check wins.
                if (menuTarget == 3)
                {
                    menuMode = 3;

                    if (soundEnabled)
                    {
                        menuSelection = 0;
                    }

                    if (SoundPlayer.mode == 3)
                    {
                        menuSelection = 1;
                    }

                    if (!soundEnabled && SoundPlayer.mode == 0)
                    {
                        menuSelection = 2;
                    }
                }
                else
                {
                    // Otherwise the menu goes to the main list and remembers this row for later
                    // returns.
                    menuMode = 1;
                    savedSelection = menuSelection;
                }

                stopPlayback();
                return;

            case 1:
            {
                font.setPalette(2);
                font.drawString(screen, getText(41), 88, textY - 11, 33);
                font.setPalette(0);
                // row counts only the items actually drawn, so each item's highlight bar and text
                // sit at its visible position rather than at its index times 15.
                int row = 0;

                for (int item = 0; item < 7; item++)
                {
                    if (item == menuSelection)
                    {
                        font.setPalette(2);
                        fillGradient(screen, 1, textY + row * 15 - 4, 174, 15, 12515879, 3573256, false);
                    }
                    else
                    {
                        font.setPalette(0);
                    }

                    // Item 3 needs a resume text, item 1 is hidden while the map is unavailable
                    if ((item != 3 || resumeText != "") && (item != 1 || !mapUnavailable))
                    {
                        // Item n uses text id n + 18.
                        font.drawString(screen, getText(item + 18), 88, textY + row * 15, 17);
                        row++;
                    }
                }

                // Key 3 moves back and wraps from 0 to 6. A hidden item is skipped by one more
                // step, which is enough because the hideable items 1 and 3 are never adjacent. For
                // example, from 4 with item 3 hidden, the selection becomes 2.
                if (keysPressed[3] < 0)
                {
                    if (--menuSelection < 0)
                    {
                        menuSelection = 6;
                    }

                    if (menuSelection == 3 && resumeText == "")
                    {
                        menuSelection--;
                    }
                    else if (menuSelection == 1 && mapUnavailable)
                    {
                        menuSelection--;
                    }

                    savedSelection = menuSelection;
                }

                // Key 9 moves forward modulo 7, so 6 wraps to 0, and skips a hidden item the same
                // way; from 2 with item 3 hidden it lands on 4.
                if (keysPressed[9] < 0)
                {
                    if ((menuSelection = ++menuSelection % 7) == 3 && resumeText == "")
                    {
                        menuSelection++;
                    }
                    else if (menuSelection == 1 && mapUnavailable)
                    {
                        menuSelection++;
                    }

                    savedSelection = menuSelection;
                }

                // Key 13 selects row 0 and switches to mode 5 without returning, so that row's
                // action runs on the next frame.
                if (keysPressed[13] < 0)
                {
                    menuSelection = 0;
                    menuMode = 5;
                }

                // Keys 6 and 14 confirm the current row. If neither is pressed this frame, the
                // menu stays in its current mode.
                if (keysPressed[6] >= 0 && keysPressed[14] >= 0)
                {
                    break;
                }

                menuMode = 5;
                return;
            }

            // The sound options show three rows with text ids 7 to 9. Row 3 is never drawn, and
            // navigation always steps over it.
            case 3:
            {
                font.setPalette(2);
                font.drawString(screen, getText(5), 88, textY - 11, 33);
                int row = 0;

                for (int item = 0; item < 4; item++)
                {
                    if (item != 3)
                    {
                        if (item == menuSelection)
                        {
                            font.setPalette(2);
                            fillGradient(screen, 1, textY + row * 15 - 4, 174, 15, 12515879, 3573256, false);
                        }
                        else
                        {
                            font.setPalette(0);
                        }

                        font.drawString(screen, getText(item + 7), 88, textY + row * 15, 17);
                        row++;
                    }
                }

                // Stepping back from 0 wraps to 3 and then lands on 2, so only rows 0 to 2 can
                // ever be selected.
                if (keysPressed[3] < 0)
                {
                    if (--menuSelection < 0)
                    {
                        menuSelection = 3;
                    }

                    if (menuSelection == 3)
                    {
                        menuSelection--;
                    }
                }

                // Stepping forward from 2 reaches 3 and is advanced again, to 0.
                if (keysPressed[9] < 0 && (menuSelection = ++menuSelection % 4) == 3)
                {
                    menuSelection = ++menuSelection % 4;
                }

                // Row 0 turns sound on and plays track 1 with SoundPlayer.mode briefly set to 3.
                // Row 1 turns sound off and starts the menu music, and row 2 turns sound off and
                // stops playback. The settings are saved in every case.
                if (keysPressed[6] < 0 || keysPressed[14] < 0)
                {
                    switch (menuSelection)
                    {
                        case 0:
                            soundEnabled = true;
                            SoundPlayer.mode = 3;
                            queueTrack(1);
                            SoundPlayer.mode = 0;
                            break;

                        case 1:
                            soundEnabled = false;
                            startMenuMusic();
                            break;

                        case 2:
                            soundEnabled = false;
                            SoundPlayer.mode = 0;
                            stopPlayback();
                            break;

                        case 3:
                            swapSoftKeys = (byte) (1 - swapSoftKeys);
                            break;

                        default:
                            break;
                    }

                    saveSettings();
                }

                // Keys 13, 6 or 14 all leave the options. Confirming therefore also returns to the
                // main list at its saved row, with a full redraw.
                if (keysPressed[13] >= 0 && keysPressed[6] >= 0 && keysPressed[14] >= 0)
                {
                    break;
                }

                menuMode = 1;
                menuSelection = savedSelection;
                menuTarget = -1;
                fullRedraw = true;
                return;
            }

            // Mode 5 performs the chosen main-list row once. Every branch returns, leaving the
            // next mode to later frames.
            case 5:
                switch (menuSelection)
                {
                    // Resuming reloads the current area, restores the state saved on entering the
                    // menu, and replays any track deferred while paused.
                    case 0:
                        savedSelection = -1;
                        redrawFlags |= 0xff;
                        loadArea(areaIndex, areaEntry);
                        setState(savedState);
                        font.setPalette(2);

                        // A timed event in progress (phase 0 with 0 < eventTimer < 4000) or a
                        // forced pause needs a full redraw. A forced pause also marks the pause as
                        // interrupt-caused and sets redrawFlags to 49.
                        if (timedEvent && eventPhase == 0 && eventTimer > 0 && eventTimer < 4000 || forcePause)
                        {
                            fullRedraw = true;

                            if (forcePause)
                            {
                                pausedByInterrupt = true;
                                redrawFlags = 49;
                            }
                        }

                        if (SoundPlayer.pendingTrack != -1)
                        {
                            queueTrack(SoundPlayer.pendingTrack);
                            SoundPlayer.pendingTrack = -1;
                        }

                        // A moving player is pulled back by half its velocity and the camera
                        // deltas are zeroed, so the first resumed frame does not jump ahead.
                        if (!playerFrozen && (player.velX != 0 || player.velY != 0))
                        {
                            player.posX -= player.velX / 2;
                            player.posY -= player.velY / 2;
                            cameraDeltaX = 0;
                            cameraDeltaY = 0;
                            return;
                        }

                        return;

                    // Draws the loading screen once and enters state 10 with mode 0 and selection
                    // 0, the starting point from which updateMap builds the minimap.
                    case 1:
                        screen.setClip(0, 0, 176, 208);
                        screen.setColor(0);
                        screen.fillRect(0, 0, 176, 208);
                        drawLoadingFrame(96, 112);
                        font.drawString(screen, getText(0), 88, 104, 3);
                        gameState = 10;
                        menuMode = 0;
                        menuSelection = 0;
                        return;

                    // The sound options are reached through mode 0, which picks their starting row
                    // from the current settings.
                    case 2:
                        menuMode = 0;
                        menuTarget = 3;
                        fullRedraw = true;
                        return;

                    case 3:
                        gameState = 11;
                        pageScroll = 0;
                        return;

                    // Enters state 12 with resetRequested set.
                    case 4:
                        resetRequested = true;
                        gameState = 12;
                        menuMode = 0;
                        return;

                    // Rows 5 and 6 both open the confirmation box with row 1 selected. A
                    // menuTarget of 6 or -1 decides its message and the state entered on
                    // confirmation.
                    case 5:
                        menuMode = 6;
                        menuTarget = 6;
                        menuSelection = 1;
                        fullRedraw = true;
                        return;

                    case 6:
                        menuMode = 6;
                        menuTarget = -1;
                        menuSelection = 1;
                        fullRedraw = true;
                        return;

                    default:
                        return;
                }

            case 6:
                // Text 25 is shown when a target state is set, and text 4 when menuTarget is -1.
                drawMessageBox(getText(menuTarget == -1 ? 4 : 25), font);
                screen.setColor(0);
                screen.fillRect(0, 188, 176, 20);
                drawSoftKeys(95, -1, 94);

                // Key 14 confirms. It clears the progress flags and saves, except when no slot is
                // chosen while a save already exists. It then resets score and spawn count and
                // enters the target state, after which menuTarget becomes 2.
                if (keysPressed[14] < 0)
                {
                    checkpointReached = false;
                    levelComplete = false;

                    if (saveSlot != -1 || !saveExists)
                    {
                        persistGame(false);
                    }

                    score = 0;
                    newGame = true;
                    Actor.spawnCount = 0;
                    setState(menuTarget);
                    resetRequested = true;
                    menuTarget = 2;
                    SoundPlayer.pendingTrack = -1;
                }

                // Key 13 cancels, going to mode 0 with restoreSelection so the main list reopens
                // at savedSelection.
                if (keysPressed[13] < 0)
                {
                    menuMode = 0;
                    restoreSelection = true;
                    fullRedraw = true;
                    menuTarget = -1;
                    return;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Builds the minimap image step by step, then shows it with the player marker. While menuMode
     * is not 1, each call draws the loading screen and performs the build step given by
     * menuSelection, which grows by one per call. After the last tile it switches to mode 1, and
     * later calls draw the map and handle leaving it.
     */
    private static void updateMap()
    {
        if (menuMode != 1)
        {
            // mapTimer is held at 22 on every build frame.
            mapTimer = 22;
            setClip(screen, 0, 0, 176, 208);
            screen.setColor(0);
            fillRect(screen, 0, 0, 176, 208);
            drawLoadingFrame(96, 112);
            font.drawString(screen, getText(0), 88, 104, 3);

            // Step 0 picks scales that fit the whole map into 176 by 156 pixels, since 45056 and
            // 39936 are those sizes times 256. For example, 16 columns of 12-pixel tiles give
            // 45056 / 192 = 234, so each tile shrinks to 12 * 234 >> 8 = 10 pixels. The scales are
            // capped at 256, so tiles are never enlarged.
            if (menuSelection == 0)
            {
                mapScaleX = 45056 / (mapColumns * tileWidth);
                mapScaleY = 39936 / (mapRows * tileHeight);

                if (mapScaleX > 256)
                {
                    mapScaleX = 256;
                }

                if (mapScaleY > 256)
                {
                    mapScaleY = 256;
                }

                // Clears the last drawn player cell so it is worked out again.
                lastCellX = -1;
                lastCellY = -1;
            }
            else if (menuSelection <= minimapTiles.length / tileSize)
            {
                // One tile is rendered into the minimap image per frame
                int tile = menuSelection - 1;
                // Tiles are laid out in the minimap image in rows of 192 / tileWidth, each
                // occupying its scaled size.
                int tilesPerRow = 192 / tileWidth;
                int originX = tile % tilesPerRow * (tileWidth * mapScaleX >> 8);
                int originY = tile / tilesPerRow * (tileHeight * mapScaleY >> 8);

                for (int px = 0; px < tileWidth; px++)
                {
                    for (int py = 0; py < tileHeight; py++)
                    {
                        // Index of the pixel within the packed tile data: tiles are tileSize
                        // pixels each, stored row by row.
                        int pixel = tile * tileSize + px + py * tileWidth;
                        // Pixels are packed four to a byte, two bits each
                        minimapGraphics.setColor(minimapColors[minimapPixels[pixel / 4] >> (3 - (pixel & 3) << 1) & 3]);
                        // The first pixel of each byte sits in its top two bits; pixel 5, for
                        // example, is in byte 1 at shift (3 - 1) << 1 = 4. Each source pixel is
                        // plotted at its scaled position, so when a tile shrinks, several source
                        // pixels land on the same spot.
                        minimapGraphics.fillRect(originX + px * mapScaleX / 256, originY + py * mapScaleY / 256, 1, 1);
                    }
                }
            }
            else
            {
                // After the last tile the map is ready: the timer is kept, display mode begins and
                // a full redraw is requested.
                savedMapTimer = mapTimer;
                menuMode = 1;
                redrawFlags = 255;
            }

            // Advances the build one step per frame; step n + 1 renders tile n.
            menuSelection++;
            return;
        }

        // The map grid and legend are redrawn only while a redraw is flagged.
        if (redrawFlags != 0)
        {
            setClip(screen, 0, 0, 176, 208);
            screen.setColor(2513926);
            fillRect(screen, 0, 0, 176, 208);
            // Centres the scaled map horizontally; it starts 18 pixels down, below the title bar.
            mapOriginX = (176 - (mapColumns * tileWidth * mapScaleX >> 8)) / 2;
            mapOriginY = 18;
            screen.setColor(2513926);
            fillRect(screen, mapOriginX, mapOriginY, 176 - 2 * mapOriginX, 208);
            Graphics target = screen;
            int tilesPerRow = 192 / tileWidth;
            int cellWidth = mapScaleX * tileWidth >> 8;
            int cellHeight = mapScaleY * tileHeight >> 8;
            mapOffsetX = 0;

            if (mapType == 1)
            {
                mapOffsetX = 2;
            }

            for (int column = 0; column < mapColumns; column++)
            {
                for (int row = 0; row < mapRows; row++)
                {
                    // The low 5 bits of the cell select its tile, 0 to 31.
                    int tile = mapCells[column + row * mapColumns] & 0x1f;
                    int cellX = column * cellWidth;
                    int cellY = row * cellHeight;
                    // The clip is saved, narrowed to the cell and then restored. Drawing the whole
                    // minimap image, shifted by the tile's position within it, therefore shows
                    // only that tile.
                    int clipX = target.getClipX();
                    int clipY = target.getClipY();
                    int clipWidth = target.getClipWidth();
                    int clipHeight = target.getClipHeight();
                    target.clipRect(mapOriginX + cellX, mapOriginY + cellY, cellWidth, cellHeight);
                    target.drawImage(minimapImage, mapOriginX + cellX - tile % tilesPerRow * cellWidth, mapOriginY + cellY - tile / tilesPerRow * cellHeight, 20);
                    target.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }

            drawMapIcons();
            drawMapObjects();
            setClip(screen, 0, 0, 176, 208);
            // The legend shows three coloured squares with labels, plus a label at x 78 on the top
            // row, whose square is drawn with the player marker below.
            font.setPalette(2);
            screen.setColor(41215);
            fillRect(screen, 8, legendTopY - 9, 8, 8);
            screen.setColor(0);
            drawRect(screen, 7, legendTopY - 1 - 9, 9, 9);
            font.drawString(screen, getText(235), 18, legendTopY + 8 - 9, 36);
            screen.setColor(16776960);
            fillRect(screen, 8, legendBottomY - 9, 8, 8);
            screen.setColor(0);
            drawRect(screen, 7, legendBottomY - 1 - 9, 9, 9);
            font.drawString(screen, getText(237), 18, legendBottomY + 8 - 9, 36);
            font.drawString(screen, getText(234), 78, legendTopY + 8 - 9, 36);
            screen.setColor(16711935);
            fillRect(screen, 68, legendBottomY - 9, 8, 8);
            screen.setColor(0);
            drawRect(screen, 67, legendBottomY - 1 - 9, 9, 9);
            font.drawString(screen, getText(238), 78, legendBottomY + 8 - 9, 36);
            // Only bits 8 to 15 are cleared, so a set low byte keeps the map redrawing on the
            // following frames.
            redrawFlags &= ~0xff00;
        }

        setClip(screen, 0, 0, 176, 208);
        // Shifting the coordinates right by 16 gives whole units, and 12 units form one cell; the
        // remainder within the cell is kept in 1/256 units. For example, position 30 gives cell 2
        // and a remainder of 6 << 8 = 1536.
        int cellX = (player.posX >> 8 >> 8) / 12;
        int offsetX = (player.posX >> 8) - (cellX * 12 << 8);
        int cellY = (player.posY >> 8 >> 8) / 12;
        int offsetY = (player.posY >> 8) - (cellY * 12 << 8);
        // The cell index and the in-cell remainder are both scaled by mapScale, and the -2 centres
        // the 5-pixel square on the result.
        int markerX = mapOriginX + cellX * mapScaleX + (offsetX * mapScaleX / 12 >> 8) - 2;
        int markerY = mapOriginY + cellY * mapScaleY + (offsetY * mapScaleY / 12 >> 8) - 2;

        // The marker is kept inside the left, right and bottom edges of the drawn map.
        if (markerX < mapOriginX + mapOffsetX)
        {
            markerX = mapOriginX + mapOffsetX;
        }

        if (markerX + 5 > mapColumns * (mapScaleX * tileWidth >> 8) + (mapOriginX + mapOffsetX))
        {
            markerX = mapColumns * (mapScaleX * tileWidth >> 8) + (mapOriginX + mapOffsetX) - 5;
        }

        if (markerY + 5 > mapRows * (mapScaleY * tileHeight >> 8) + mapOriginY)
        {
            markerY = mapRows * (mapScaleY * tileHeight >> 8) + mapOriginY - 5;
        }

        // Pulsing red marker for the player and its legend entry
        screen.setColor(Math.abs(((int) frameCount * 6 & 0xff) - 127) + 126, 0, 0);
        // The red value follows a triangle wave: (frameCount * 6 & 0xff) runs from 0 to 255 and
        // its distance from 127 from 0 to 128, so red swings between 126 and 254 about every 43
        // frames.
        fillRect(screen, markerX, markerY, 5, 5);
        // The legend square at x 68 on the top row pulses in step with the marker.
        fillRect(screen, 68, legendTopY - 9, 8, 8);
        screen.setColor(0);
        drawRect(screen, 67, legendTopY - 1 - 9, 9, 9);
        drawSoftKeys(38, -1, -1);
        // The title bar shows text 19, a dash, and then text 231 or 232 depending on mapType.
        fillGradient(screen, 0, 1, 176, 15, 16776960, 1073216, false);
        font.setPalette(2);
        font.drawString(screen, new StringBuffer().append(getText(19)).append("-").append(getText(mapType == 0 ? 231 : 232)).toString(), 88, 8,
                3);

        // Key 13 leaves the map. It releases the map, returns to state 9 with the pause menu's
        // main list at its saved row, and resumes the game.
        if (keysPressed[13] < 0)
        {
            mapTimer = 1;
            lastCellX = -1;
            lastCellY = -1;
            releaseMap();
            redrawFlags = 49;
            fullRedraw = true;
            gameState = 9;
            menuSelection = savedSelection;
            menuMode = 1;
            resumeGame(true);
            changeScreen(6, 7, currentLevel, false);
        }
    }

    /**
     * Makes this canvas current and full-screen, fills the key tables and the initial state, and
     * starts the loop thread last so run sees everything already set up.
     */
    public GameCanvas(Object midlet, Object displayObject)
    {
        super();
        instance = this;
        display = (Display) displayObject;
        setFullScreenMode(true);

        if (display != null && display.getCurrent() != this)
        {
            display.setCurrent(this);
        }

        gameActionMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));

        // KeyCodes.softKeysReversed decides which soft key maps to 18 and which to 19.
        if (KeyCodes.softKeysReversed)
        {
            keyCodeMap.put(new Integer(KeyCodes.leftSoftKey), new Integer(18));
            keyCodeMap.put(new Integer(KeyCodes.rightSoftKey), new Integer(19));
        }
        else
        {
            keyCodeMap.put(new Integer(KeyCodes.leftSoftKey), new Integer(19));
            keyCodeMap.put(new Integer(KeyCodes.rightSoftKey), new Integer(18));
        }

        keyCodeMap.put(new Integer(KeyCodes.clearKey), new Integer(24));
        gameActionMap.put(new Integer(KeyCodes.fireKey), new Integer(5));
        gameActionMap.put(new Integer(KeyCodes.upKey), new Integer(1));
        gameActionMap.put(new Integer(KeyCodes.downKey), new Integer(2));
        gameActionMap.put(new Integer(KeyCodes.leftKey), new Integer(3));
        gameActionMap.put(new Integer(KeyCodes.rightKey), new Integer(4));
        startTime = System.currentTimeMillis();
        running = false;
        soundPlayer = new SoundPlayer();
        keysPressed = new byte[15];
        keyStates = new byte[15];

        // Every entry starts at -1, and only the indices listed below get a value.
        for (int i = 0; i < keyIndexMap.length; i++)
        {
            keyIndexMap[i] = -1;
        }

        keyIndexMap[7] = 0;
        keyIndexMap[5] = 8;
        keyIndexMap[3] = 4;
        keyIndexMap[9] = 12;
        keyIndexMap[4] = 2;
        keyIndexMap[2] = 6;
        keyIndexMap[8] = 10;
        keyIndexMap[10] = 14;
        // The game starts in state 0 with no saved state and no menu target.
        setState(0);
        savedState = -1;
        menuTarget = -1;
        new Thread(this).start();
    }

    public final void refreshDisplay()
    {
        if (displayResetRequested)
        {
            displayResetRequested = false;
            // The canvas is made current again only once per request.
            Display.getDisplay(GloftGRIO.instance).setCurrent(this);
        }

        repaint();
    }

    public static void requestDisplayReset()
    {
        // Only records the request; refreshDisplay applies it.
        displayResetRequested = true;
    }

    public static void shutdown()
    {
        // A gameState of -1 makes the next run skip the frame, save the game and destroy the
        // application.
        gameState = -1;
        Display.getDisplay(GloftGRIO.instance).setCurrent(null);
    }

    public final void hideNotify()
    {
        // On being hidden, the game is paused and sound is stopped and released. The menu row and
        // redraw flags are then prepared so the right screen is rebuilt once the canvas is shown
        // again.
        pausedByInterrupt = true;
        pauseGame();
        hidden = true;
        SoundPlayer.pause();
        stopPlayback();
        SoundPlayer.release();

        // In state 3, or while a confirmation box is open outside state 14, row 1 is selected.
        // Otherwise, a timed event with a negative phase selects row 0.
        if (gameState != 3 && (gameState == 14 || menuMode != 6))
        {
            if (timedEvent && eventPhase < 0)
            {
                menuSelection = 0;
            }
        }
        else
        {
            menuSelection = 1;
        }

        // The redraw cases are skipped only when a timed event has run out (eventTimer <= 0),
        // stageTimer has passed 25, and the phase is negative.
        if (!timedEvent || eventTimer > 0 || stageTimer <= 25 || eventPhase >= 0)
        {
            if (timedEvent && eventPhase == 0 && eventTimer > 0 && eventTimer < 4000)
            {
                fullRedraw = true;
                pauseMenuPending = true;
            }
            else if (gameState == 7 && !paused && !transitionActive)
            {
                fullRedraw = true;

                if (!gameOverShown && !dialogOpen && !cutscenePlaying && eventPhase == 0)
                {
                    pauseMenuPending = true;
                }
            }
            else if (gameState == 9)
            {
                fullRedraw = true;
            }
            else if (gameState == 8)
            {
                // State 8 sets bits 16 to 19, and state 10, the map, sets bits 8 to 15, which
                // makes updateMap redraw the map.
                redrawFlags = 983040;
            }
            else if (gameState == 10)
            {
                redrawFlags = 65280;
            }
            else if (gameState == 5 || gameState == 14)
            {
                redrawFlags = 1;
            }
        }

        if (fullRedraw)
        {
            // Any full redraw also sets the low byte.
            redrawFlags = 255;
        }

        resetRequested = true;

        // suppressPauseMenu overrides the pending pause menu decided above.
        if (suppressPauseMenu)
        {
            pauseMenuPending = false;
        }

        if (gameOverShown)
        {
            menuSelection = 1;
        }
    }

    public final void showNotify()
    {
        // Clearing this lets run and paint draw frames again.
        hidden = false;
    }

    public final void run()
    {
        // One frame step, run first on the thread started by the constructor and then repeatedly
        // through callSerially, so at most one step is scheduled at a time.
        try
        {
            running = true;

            if (gameState >= 0)
            {
                try
                {
                    // A short pause before each frame; an interrupted sleep is ignored.
                    Thread.sleep(10L);
                }
                catch (Exception e)
                {
                }

                // While hidden, no frame is drawn, but the step is still rescheduled so drawing
                // resumes after showNotify.
                if (hidden)
                {
                    Display.getDisplay(GloftGRIO.instance).callSerially(this);
                    return;
                }

                frameStartTime = System.currentTimeMillis();
                // serviceRepaints blocks until paint has run, so the frame time measured below
                // includes both updating and drawing.
                repaint();
                Thread.yield();
                serviceRepaints();

                // Hold each frame to at least 100 ms
                if (gameState != 2)
                {
                    // Busy-waits, yielding, until 100 ms have passed since frameStartTime, except
                    // in state 2. A negative difference from a clock going backwards also ends the
                    // wait.
                    long elapsed;

                    do
                    {
                        elapsed = System.currentTimeMillis() - frameStartTime;
                        Thread.yield();
                    }
                    while (elapsed >= 0L && elapsed < 100L);
                }

                // A sound release requested elsewhere is carried out here, after the frame.
                if (soundReleasePending)
                {
                    SoundPlayer.release();
                    soundReleasePending = false;
                }

                Display.getDisplay(GloftGRIO.instance).callSerially(this);
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop; the code after this block saves the game and destroys
            // the application.
            gameState = -1;
        }

        persistGame(true);
        GloftGRIO.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics)
    {
        // Draws one frame and advances the key counters. The whole body is skipped while not
        // running or hidden, so the counters do not advance then either.
        if (!painting)
        {
            painting = true;

            if (!running)
            {
                painting = false;
                return;
            }

            if (hidden)
            {
                painting = false;
                return;
            }

            // Counts drawn frames only and drives animations such as the map marker's pulse.
            frameCount += 1L;

            try
            {
                screen = graphics;
                updateFrame();

                // A deferred track starts only when the pause menu is not pending and the game is
                // outside states 9 to 12.
                if (SoundPlayer.pendingTrack != -1 && !pauseMenuPending && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12)
                {
                    queueTrack(SoundPlayer.pendingTrack);
                    SoundPlayer.pendingTrack = -1;
                }
            }
            catch (Exception e)
            {
                // Setting -1 makes the next run end the loop.
                gameState = -1;
            }

            lastKeyPressed = -1;

            // The key counters advance after the frame, so every update in a frame sees the same
            // snapshot. A pending negative value is exposed for one frame and then cleared, while
            // a positive count grows by one per frame, up to 126.
            for (int i = 0; i < 15; i++)
            {
                keysPressed[i] = keyStates[i];

                if (keyStates[i] != 0)
                {
                    if (keyStates[i] < 0)
                    {
                        keyStates[i] = 0;
                    }
                    else if (keyStates[i] < 126)
                    {
                        if (keyStates[i] == 1)
                        {
                            lastKeyPressed = i;
                        }

                        keyStates[i]++;

                        // Soft keys are negated so they register only once
                        if (i >= 13)
                        {
                            // For example, when key 14 is pressed, keyPressed sets 1. The next
                            // paint exposes 1 and stores -2, and the paint after that exposes -2,
                            // which the menus act on, then clears it to 0.
                            keyStates[i] = (byte) -keyStates[i];
                        }
                    }
                }
            }

            painting = false;
        }
    }

    /**
     * Draws the soft-key labels, given as text ids, along the bottom row: leftLabel at the bottom
     * left, rightLabel at the bottom right, and centerLabel centred. The parameter order is right,
     * centre, left.
     */
    private static void drawSoftKeys(int rightLabel, int centerLabel, int leftLabel)
    {
        // With no left label, the menu icon sprite is drawn instead, but only outside states 10
        // and 11, when not paused, and with no event, dialog or cutscene active.
        if (leftLabel == -1 && gameState != 10 && gameState != 11 && showMenuIcon && !paused && eventPhase == 0 && !dialogOpen && !cutscenePlaying)
        {
            sprites[1].paintFrame(screen, 0, 7, 204, 0, 0, 0);
        }

        screen.setClip(0, 0, 176, 208);
        font.setPalette(0);
        font.setSpacing(1);
        font.drawString(screen, getText(leftLabel), 1, 205, 36);
        font.drawString(screen, getText(rightLabel), 174, 205, 40);

        // Label 39 is not drawn in state 7, and centerLabelSkipped records that it was skipped.
        if (centerLabel == 39 && gameState == 7)
        {
            centerLabelSkipped = true;
            return;
        }

        font.drawString(screen, getText(centerLabel), 88, 205, 33);
    }

    protected final void keyPressed(int keyCode)
    {
        // Records a key press in keyStates for paint to publish.
        byte action = mapKeyCode(keyCode);

        // A counter already above 0 means the key is held, so repeated press events are ignored.
        if (keyStates[action] > 0)
        {
            return;
        }

        // An unconsumed single-shot value is dropped, and the press restarts at 1.
        if (keyStates[action] < 0)
        {
            keyStates[action] = 0;
        }

        if (keyStates[action] < 126)
        {
            keyStates[action]++;
        }
    }
}
