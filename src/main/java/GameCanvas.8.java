/*
 * Draws the HUD and overlay of a 176x208 game screen each frame from static state shared with the
 * rest of the game. drawScreen is the entry point. It picks a screen for drawPausedScreen, a boss
 * or tutorial banner, or the normal top and bottom bars with hint box, item counter, speed gauge,
 * timer bar and radar. Which parts are repainted depends on bits in redrawFlags, which callers set
 * and drawScreen clears before returning. drawGradientRect supplies every banner background.
 * drawEntities2 draws the radar and passes world positions to drawMarker, which maps them either
 * onto the map view or into the radar box.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int blastScale;
    private static int[] colorBuffer;
    private static byte[] tileData;
    private static byte[] mapData3;
    private static Random random;
    private static int gameState;
    private static boolean dirty2;
    private static boolean paused2;
    static boolean soundOn;
    private static boolean active;
    private static boolean dirty;
    private static int counterX;
    private static int cameraTick;
    static Graphics screenGraphics;
    private static boolean inPaint;
    static long frameTicks;
    private static long elapsedTicks2;
    private static long elapsedTime2;
    static int[][] entityLayouts;
    static short[][] collisionTable;
    static Sprite[] sprites;
    static int animationTick;
    public static boolean debugMode;
    public static boolean gameOver;
    private static boolean hasMessage;
    private static boolean[] menuEnabled;
    static Actor player;
    static final int[] ammoCounts;
    static Actor bulletSprite;
    static int currentLevel;
    private static int bestScore;
    static int coins;
    static boolean autoFire;
    static boolean bossActive;
    static boolean playerTurn;
    static boolean inTutorial;
    static boolean defeated;
    private static int cameraX2;
    private static int cameraY3;
    private static SpritePlayer itemIcon;
    private static SpritePlayer itemIconAlt;
    private static Sprite activeFont;
    private static Sprite font;
    private static String[] helpLines;
    private static int[] buttonStates;
    private static int bonusCount;
    private static int bonusTick;
    /**
     * Bit set of parts to repaint on the next drawScreen: 0x1 coin area, 0x4 bottom-right counter,
     * 0x10 top slots, 0x102 speed gauge, 0x200 timer-bar border, 0xFF the whole bottom bar. 0x100
     * defers a gauge repaint: drawScreen turns it into 0x2 for the frame after.
     */
    public static int redrawFlags;
    static boolean autoSave;
    private static boolean forceExit;
    private static boolean helpVisible;
    /**
     * drawScreen resets this to 208 once it falls below 16 while no entity label is shown.
     */
    private static int labelY;
    public static boolean fadeOut;
    private static int fadeTarget;
    private static int fadeAlpha;
    private static short[][] levelLayout;
    static int levelIndex3;
    private static int elapsedTicks;
    static int comboState;
    static boolean cheatsOn;
    static boolean inBattle;
    static boolean hasFixedStart;
    private static byte bonusValue;
    private static int messageTimer;
    private static int fadeLevel;
    private static String configLabel;
    private static int introTimer;
    private static boolean levelComplete;
    private static String dialogText;
    private static int textTimer;
    /**
     * Acts as the hint box's display budget: each frame the hint is drawn it drops by 100, and the
     * hint is cleared when it reaches 0 or less.
     */
    static int chapter;
    private static String hintText;
    private static int combo;
    /**
     * Indexed by the low 4 bits of a collision entry's fourth field; a zero entry hides that
     * marker on the radar.
     */
    private static final byte[] collisionMask;
    private static int errorCount;
    static boolean enableInput;
    private static boolean cameraLocked;
    private static byte facingX;
    private static byte facingZ;
    static int tileWidth;
    static int tileHeight;
    static byte[] mapCells;
    private static int scaleX;
    private static int scaleY;

    // Fills the area with a vertical gradient, drawn in 2-pixel bands from the bottom up.
    private static void drawGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color1, final int color2, final boolean b) {
        // Channel steps are kept in 8.8 fixed point so small colour differences spread over many
        // bands without rounding to zero. For example, a red difference of 80 over 8 bands gives
        // 80*256/8 = 2560, so band j adds j*2560/256 = 10*j.
        int i = 0;
        final int n = height / 2;
        final int n2 = (((color1 >> 16 & 0xFF) - (color2 >> 16 & 0xFF)) << 8) / n;
        final int n3 = (((color1 >> 8 & 0xFF) - (color2 >> 8 & 0xFF)) << 8) / n;
        final int n4 = (((color1 & 0xFF) - (color2 & 0xFF)) << 8) / n;
        int j = 1;
        // Band 1 sits at the bottom, with color2 plus one step, and band n reaches the top row
        // near color1. With an odd height the top pixel row is left unpainted.
        while (j <= n) {
            graphics.setColor(color2 + (j * n2 / 256 << 16) + (j * n3 / 256 << 8) + j * n4 / 256);
            fillRect(graphics, x, y + height - (j << 1), width, 2);
            ++j;
        }
    }

    /**
     * Clears the current dialog and resumes play, returning false only when another step should
     * follow. If b2 is true it returns true at once and changes nothing. In the cheatsOn branch
     * nothing resumes unless advanceScript() reports true, and if it reports false the method
     * returns false.
     */
    private static boolean handleDialog(final boolean b, final boolean b2) {
        if (!b) {
            GameCanvas.font.measureText(GameCanvas.dialogText);
        }
        if (!b2) {
            GameCanvas.dialogText = "";
            GameCanvas.textTimer = 0;
            if (GameCanvas.cheatsOn) {
                if (advanceScript()) {
                    GameCanvas.cheatsOn = false;
                    GameCanvas.hasMessage = false;
                    GameCanvas.redrawFlags = 255;
                    resumeGame();
                    if (!b) {
                        return true;
                    }
                    if (GameCanvas.levelIndex3 < 0) {
                        return true;
                    }
                    // Returns false only when b is set, a level layout is active, another layout
                    // entry exists after elapsedTicks and comboState is 112. Any other case ends
                    // the dialog.
                    if (GameCanvas.elapsedTicks + 1 >= GameCanvas.levelLayout[GameCanvas.levelIndex3].length) {
                        return true;
                    }
                    if (GameCanvas.comboState != 112) {
                        return true;
                    }
                }
            } else {
                GameCanvas.redrawFlags = 255;
                resumeGame();
                if (!b) {
                    return true;
                }
                if (GameCanvas.levelIndex3 < 0) {
                    return true;
                }
                // Same test as the script branch, except the comboState value that continues is
                // 96.
                if (GameCanvas.elapsedTicks + 1 >= GameCanvas.levelLayout[GameCanvas.levelIndex3].length) {
                    return true;
                }
                if (GameCanvas.comboState != 96) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static void drawScreen() {
        // The exit path runs when a fade with target 3 nearly finishes while fading in, or after
        // three errors. It also requests a repaint of the coin, slot and label areas through 0x31.
        if ((GameCanvas.fadeTarget == 3 && !GameCanvas.fadeOut && GameCanvas.fadeAlpha < 16) || GameCanvas.errorCount >= 3) {
            GameCanvas.forceExit = true;
            GameCanvas.redrawFlags |= 0x31;
            GameCanvas.fadeTarget = -1;
        }
        // forceExit and gameState 9 both skip the paused screen, so the normal HUD is drawn even
        // while cheatsOn or gameOver is set.
        if ((GameCanvas.cheatsOn || GameCanvas.gameOver) && !GameCanvas.forceExit && GameCanvas.gameState != 9) {
            drawPausedScreen();
            return;
        }
        GameCanvas.forceExit = false;
        if (GameCanvas.bossActive) {
            if (GameCanvas.animationTick < 0) {
                GameCanvas.animationTick = 0;
            }
            drawGradientRect(GameCanvas.screenGraphics, 0, 57, 176, 43, 16776960, 1073216, false);
            GameCanvas.screenGraphics.setColor(5244753);
            drawLine(GameCanvas.screenGraphics, 0, 57, 176, 57);
            drawLine(GameCanvas.screenGraphics, 0, 100, 176, 100);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(60), 88, 79, 3);
            // Frame index grows with animationTick and covers the animation twice per 30 ticks. It
            // starts two steps late so that early ticks show nothing. With 10 frames and tick 6 it
            // is 6*10*2/30-2 = 2. It is clamped to the last frame below.
            final int n = (GameCanvas.animationTick * GameCanvas.sprites[18].getFrameCount(11) << 1) / 30 - 2;
            if (n >= 0) {
                final int min = Math.min(n, GameCanvas.sprites[18].getFrameCount(11) - 1);
                GameCanvas.sprites[18].paintAnimFrame(GameCanvas.screenGraphics, 11, min, 44, 69, 0, 0, 0);
            }
            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
            GameCanvas.screenGraphics.setColor(0);
            // Black strips cover the top 16 and bottom 20 pixels, hiding the usual bars behind the
            // banner.
            fillRect(GameCanvas.screenGraphics, 0, 0, 176, 16);
            fillRect(GameCanvas.screenGraphics, 0, 188, 176, 20);
            return;
        }
        if (GameCanvas.inTutorial) {
            drawGradientRect(GameCanvas.screenGraphics, 0, 57, 176, 43, 16776960, 1073216, false);
            GameCanvas.screenGraphics.setColor(5244753);
            drawLine(GameCanvas.screenGraphics, 0, 57, 176, 57);
            drawLine(GameCanvas.screenGraphics, 0, 100, 176, 100);
            GameCanvas.sprites[4].drawFrameSimple(GameCanvas.screenGraphics, 0, 88 - GameCanvas.sprites[4].measureWidth(0) / 2, 86 - GameCanvas.font.getTop(), 0);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(61), 88, 86, 3);
            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
            GameCanvas.screenGraphics.setColor(0);
            fillRect(GameCanvas.screenGraphics, 0, 0, 176, 16);
            fillRect(GameCanvas.screenGraphics, 0, 188, 176, 20);
            return;
        }
        setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
        // While bonus messages are queued, the oldest one is removed every 31 frames.
        ++GameCanvas.bonusTick;
        if (GameCanvas.bonusCount > 0) {
            if (GameCanvas.bonusTick > 30) {
                removeOldestMessage();
                GameCanvas.bonusTick = 0;
            }
            else if (GameCanvas.buttonStates[0] == 1) {
                GameCanvas.redrawFlags |= 0x1;
            }
        }
        // With autoFire on, any gauge repaint request becomes a full repaint.
        if ((GameCanvas.redrawFlags & 0x102) != 0x0 && GameCanvas.autoFire) {
            GameCanvas.redrawFlags = 255;
        }
        if (!GameCanvas.hasFixedStart) {
            // Blink condition: true on even frames when a level is reached but bestScore is still
            // negative. It makes drawSlots flash the current level's slot and forces the slots to
            // be redrawn.
            final boolean b = GameCanvas.currentLevel > 0 && GameCanvas.bestScore < 0 && GameCanvas.frameTicks % 2L == 0L;
            if (((GameCanvas.redrawFlags & 0x10) == 0x10 || b) && GameCanvas.combo >= 0) {
                drawBanner(true);
                drawSlots(6, 7, GameCanvas.currentLevel, b);
            }
            if ((GameCanvas.redrawFlags & 0x1) == 0x1) {
                // The coin total is drawn right-aligned at x 174 only when combo is 0. It is
                // replaced by the first help line while a bonus is shown and buttonStates[0] is 1.
                if (GameCanvas.combo == 0) {
                    if (GameCanvas.bonusCount > 0) {
                        if (GameCanvas.buttonStates[0] == 0) {
                            GameCanvas.helpVisible = true;
                        }
                        else {
                            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                            GameCanvas.font.selectFrame(2);
                            GameCanvas.font.drawText(GameCanvas.screenGraphics, GameCanvas.helpLines[0], 88, 52, 17);
                        }
                    }
                    if (GameCanvas.bonusCount <= 0 || GameCanvas.buttonStates[0] == 1) {
                        setClip(GameCanvas.screenGraphics, 56, 0, 120, 16);
                        drawBanner(true);
                        GameCanvas.font.selectFrame(0);
                        GameCanvas.font.drawText(GameCanvas.screenGraphics, formatIndex(GameCanvas.coins), 174, 3, 24);
                    }
                }
                if (GameCanvas.bossActive || GameCanvas.inTutorial || (GameCanvas.inBattle && GameCanvas.combo < 0)) {
                    setClip(GameCanvas.screenGraphics, 56, 0, 120, 16);
                    drawBanner(true);
                    GameCanvas.font.drawText(GameCanvas.screenGraphics, formatIndex(GameCanvas.coins), 174, 3, 24);
                }
            }
            // Hint box: wrapText's first entry is used as the line count. The height is
            // lines*(top+leading)+leading with leading forced to 5, so 2 lines of a 10-pixel font
            // give 2*15+5 = 35 pixels starting at y 40. The caller's leading is restored
            // afterwards.
            if (!GameCanvas.fadeOut && GameCanvas.hintText.compareTo("") != 0 && GameCanvas.chapter > 0) {
                final int leading = GameCanvas.font.getLeading();
                final short[] wrapText = GameCanvas.font.wrapText(GameCanvas.hintText, 168, -1);
                GameCanvas.font.setLeading(5);
                GameCanvas.font.selectFrame(0);
                final int n2 = wrapText[0] * (GameCanvas.font.getTop() + GameCanvas.font.getLeading()) + GameCanvas.font.getLeading();
                GameCanvas.screenGraphics.setColor(0);
                fillRect(GameCanvas.screenGraphics, 0, 40, 176, n2);
                GameCanvas.screenGraphics.setColor(65280);
                drawLine(GameCanvas.screenGraphics, 0, 40, 176, 40);
                drawLine(GameCanvas.screenGraphics, 0, n2 + 40, 176, n2 + 40);
                GameCanvas.font.drawWrapped(GameCanvas.screenGraphics, GameCanvas.hintText, wrapText, 88, 40 + n2 / 2, 0, -1, 3);
                GameCanvas.font.setLeading(leading);
                GameCanvas.chapter -= 100;
                if (GameCanvas.chapter <= 0) {
                    GameCanvas.hintText = "";
                    GameCanvas.chapter = 0;
                    GameCanvas.textTimer = 0;
                }
            }
        }
        if (GameCanvas.inBattle) {
            // In battle the right counter shows bonusValue+1 instead of the item counter.
            if ((GameCanvas.redrawFlags & 0xFF) == 0xFF) {
                setClip(GameCanvas.screenGraphics, 0, 188, 176, 20);
                drawBanner(false);
            }
            else if ((GameCanvas.redrawFlags & 0x4) == 0x4) {
                setClip(GameCanvas.screenGraphics, 104, 188, 72, 20);
                drawBanner(false);
                drawCounter(169, 199, GameCanvas.bonusValue + 1, 16, 4);
            }
        }
        else {
            if ((GameCanvas.redrawFlags & 0xFF) == 0xFF) {
                setClip(GameCanvas.screenGraphics, 0, 188, 176, 20);
                drawBanner(false);
            }
            else if ((GameCanvas.redrawFlags & 0x4) != 0x0) {
                setClip(GameCanvas.screenGraphics, 51, 188, 125, 20);
                drawBanner(false);
            }
            if ((GameCanvas.redrawFlags & 0x4) != 0x0) {
                if (GameCanvas.hasFixedStart) {
                    GameCanvas.screenGraphics.setClip(0, 188, 176, 20);
                    GameCanvas.sprites[1].paintAnimFrame(GameCanvas.screenGraphics, 3, 0, 61, 203, 0, 0, 0);
                    drawCounter(169, 199, GameCanvas.facingX, 15, GameCanvas.facingZ);
                }
                else {
                    setClip(GameCanvas.screenGraphics, 51, 188, 125, 20);
                    // The item icon is skipped only when player state 0 is 4 and slot 3 is empty.
                    // State 4 always shows slot 3; otherwise player.state[3] picks the slot, and a
                    // negative slot shows nothing.
                    if (GameCanvas.player.state[0] != 4 || GameCanvas.ammoCounts[3] != 0) {
                        byte n3;
                        if (GameCanvas.player.state[0] == 4) {
                            n3 = 3;
                        }
                        else {
                            n3 = GameCanvas.player.state[3];
                        }
                        final byte b2 = n3;
                        final int n4 = 200;
                        final int n5 = 169;
                        final int n6 = 205;
                        final int n7 = 131;
                        if (b2 >= 0) {
                            GameCanvas.itemIcon.setAnimation(b2);
                            GameCanvas.itemIcon.x = 131;
                            GameCanvas.itemIcon.y = 205;
                            GameCanvas.itemIcon.paint(GameCanvas.screenGraphics);
                            // Slot 0 shows only its icon with no count.
                            if (b2 >= 1) {
                                // Low 16 bits hold the current count, high 16 bits the maximum.
                                final int n8 = GameCanvas.ammoCounts[b2];
                                drawCounter(169, 198, n8 & 0xFFFF, 15, n8 >> 16);
                            }
                        }
                    }
                }
            }
        }
        // Speed gauge: frame 5 is the full background and frame 6 the fill. The fill is clipped to
        // abs(speed)*26/max pixels from x 76, so half of the maximum speed gives 13 pixels.
        if ((GameCanvas.redrawFlags & 0x102) != 0x0 && !GameCanvas.autoFire) {
            drawBanner(false);
            final int abs = Math.abs(GameCanvas.player.speed);
            final short n9 = Actor.frameTable[Actor.animOffset][6];
            setClip(GameCanvas.screenGraphics, 50, 191, 52, 12);
            GameCanvas.sprites[1].paintFrame(GameCanvas.screenGraphics, 5, 50, 191, 0, 0, 0);
            setClip(GameCanvas.screenGraphics, 76, 191, abs * 26 / n9, 12);
            GameCanvas.sprites[1].paintFrame(GameCanvas.screenGraphics, 6, 50, 191, 0, 0, 0);
            int n10;
            // The number shown is (speed/27)^2/blastScale, with speed capped at the table maximum.
            // For example, speed 270 and blastScale 4 give 10*10/4 = 25.
            if (Math.abs(GameCanvas.player.speed) > Math.abs(n9)) {
                n10 = n9 / 27;
            }
            else {
                n10 = GameCanvas.player.speed / 27;
            }
            final int n11 = n10 * n10 / GameCanvas.blastScale;
            setClip(GameCanvas.screenGraphics, 51, 188, 56, 20);
            GameCanvas.font.selectFrame(0);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(n11).toString(), 72, 201, 40);
        }
        if (!GameCanvas.hasFixedStart && (!GameCanvas.debugMode || !GameCanvas.cameraLocked)) {
            drawEntities2();
        }
        // Timer bar drawn at y 16, or at y 0 when hasFixedStart, while a level is complete and
        // either fadeLevel is non-negative or a message timer runs. The bar is at most 54 pixels
        // wide and scales against introTimer.
        if (!GameCanvas.inBattle && GameCanvas.levelIndex3 >= 0 && GameCanvas.levelComplete && (GameCanvas.fadeLevel >= 0 || (GameCanvas.combo == 0 && GameCanvas.messageTimer > 0)) && (!GameCanvas.hasFixedStart || GameCanvas.dialogText == "")) {
            int n12 = 0;
            if (GameCanvas.hasFixedStart) {
                n12 = 16;
            }
            setClip(GameCanvas.screenGraphics, 0, 16 - n12, 176, 12);
            GameCanvas.screenGraphics.setColor(0);
            fillRect(GameCanvas.screenGraphics, 0, 16 - n12, 176, 12);
            GameCanvas.font.selectFrame(0);
            if (GameCanvas.configLabel != null) {
                GameCanvas.font.drawText(GameCanvas.screenGraphics, GameCanvas.configLabel, 62, 22 - n12, 6);
            }
            GameCanvas.screenGraphics.setColor(16777215);
            fillRect(GameCanvas.screenGraphics, 4, 18 - n12, 56, 8);
            GameCanvas.screenGraphics.setColor(16711680);
            int n13;
            if (GameCanvas.fadeLevel < 0) {
                n13 = 54 * GameCanvas.messageTimer / GameCanvas.introTimer;
            }
            else if (GameCanvas.fadeLevel * 5 < GameCanvas.introTimer && GameCanvas.frameTicks % (30 * GameCanvas.fadeLevel / GameCanvas.introTimer + 1) == 0L) {
                // Bar blinks faster as the value gets lower.
                n13 = 0;
            }
            else {
                n13 = 54 * GameCanvas.fadeLevel / GameCanvas.introTimer;
            }
            fillRect(GameCanvas.screenGraphics, 5, 19 - n12, n13, 6);
            // A low or empty bar also draws a red screen border and sets 0x200.
            if ((GameCanvas.fadeLevel >= 0 && GameCanvas.fadeLevel * 5 < GameCanvas.introTimer) || GameCanvas.fadeLevel == 0) {
                setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                GameCanvas.screenGraphics.setColor(16711680);
                drawRect(GameCanvas.screenGraphics, 0, 0, 175, 207);
                GameCanvas.redrawFlags |= 0x200;
            }
        }
        setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
        if (!GameCanvas.debugMode) {
            drawOverlay();
        }
        if (GameCanvas.bulletSprite != null && (GameCanvas.player.flags & 0x200) != 0x0 && !GameCanvas.playerTurn) {
            drawEntityLabel(GameCanvas.bulletSprite);
        }
        if (!GameCanvas.autoFire && (GameCanvas.player.flags & 0x4) != 0x0) {
            drawEntityLabel(GameCanvas.player);
        }
        if (GameCanvas.hasMessage && !GameCanvas.cheatsOn && GameCanvas.combo == 0 && GameCanvas.dialogText == "" && !GameCanvas.bossActive && !GameCanvas.inTutorial && !GameCanvas.debugMode) {
            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
            GameCanvas.sprites[1].paintFrame(GameCanvas.screenGraphics, 0, 7, 204, 0, 0, 0);
        }
        // A pending 0x100 is carried into a gauge repaint on the next frame. Otherwise all repaint
        // bits handled here are cleared, so callers must set them again to get another repaint.
        if ((GameCanvas.redrawFlags & 0x100) != 0x0) {
            GameCanvas.redrawFlags = ((GameCanvas.redrawFlags &= ~0x100) | 0x2);
        }
        else {
            GameCanvas.redrawFlags &= ~0x3ff;
        }
        // With autoFire and stats[0] below 20, the deferred gauge repaint is requested every other
        // frame, so the gauge refreshes at half rate.
        if (GameCanvas.autoFire && GameCanvas.player.stats[0] < 20 && (GameCanvas.frameTicks & 0x1L) == 0x0L) {
            GameCanvas.redrawFlags |= 0x100;
        }
        // When no entity label is showing and labelY has dropped below 16, labelY is reset to 208
        // and the top areas are repainted.
        if ((GameCanvas.bulletSprite == null || (GameCanvas.player.flags & 0x200) == 0x0 || GameCanvas.playerTurn) && (GameCanvas.autoFire || (GameCanvas.player.flags & 0x4) == 0x0) && GameCanvas.labelY < 16) {
            GameCanvas.labelY = 208;
            GameCanvas.redrawFlags |= 0x31;
        }
        if (GameCanvas.menuEnabled[1]) {
            GameCanvas.font.selectFrame(2);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, "Invincible!!!", 160, 3, 0);
        }
        // Leaves the clip on the play area between the bars (y 16 to 188) for whatever draws after
        // the HUD.
        setClip(GameCanvas.screenGraphics, 0, 16, 176, 172);
    }

    /**
     * Draws five slot icons 11 pixels apart from x 6 at y 7; n and n2 are not read. n7 never
     * returns to 1 once cleared, so the first matching slot and every later slot use itemIcon, and
     * earlier slots use itemIconAlt. With selected 2, slots 0 and 1 use the alternate icon and
     * slots 2 to 4 the main one.
     */
    private static void drawSlots(final int n, final int n2, final int selected, final boolean b) {
        final int n3 = 5;
        final boolean b2 = b;
        final int n4 = selected;
        final int n5 = 7;
        int n6 = 6;
        GameCanvas.itemIconAlt.setAnimation(8);
        GameCanvas.itemIconAlt.y = n5;
        GameCanvas.itemIcon.setAnimation(8);
        GameCanvas.itemIcon.y = n5;
        int n7 = 1;
        for (int i = 0; i < n3; ++i) {
            // The blinking slot currentLevel-1 counts as a match on two frames out of every four.
            if (i == n4 || (i == GameCanvas.currentLevel - 1 && b2 && GameCanvas.frameTicks / 2L % 2L == 0L)) {
                n7 = 0;
            }
            if (n7 != 0) {
                GameCanvas.itemIconAlt.x = n6;
                GameCanvas.itemIconAlt.paint(GameCanvas.screenGraphics);
            }
            else {
                GameCanvas.itemIcon.x = n6;
                GameCanvas.itemIcon.paint(GameCanvas.screenGraphics);
            }
            n6 += 11;
        }
    }

    /**
     * true paints the 16-pixel top strip and false the 20-pixel bottom strip. The colour order is
     * swapped between the two.
     */
    private static void drawBanner(final boolean b) {
        if (b) {
            drawGradientRect(GameCanvas.screenGraphics, 0, 0, 176, 16, 1073216, 16776960, true);
        }
        else {
            drawGradientRect(GameCanvas.screenGraphics, 0, 188, 176, 20, 16776960, 1073216, true);
        }
    }

    private static void drawPanel(final int n, final int n2) {
        // Paints a full-width gradient between rows n and n2, in either order.
        drawGradientRect(GameCanvas.screenGraphics, 0, n, Math.abs(176), Math.abs(n2 - n), 16776960, 1073216, false);
    }

    // Draws "value<separator>max"; -1 leaves out either number.
    private static void drawCounter(final int n, final int n2, final int n3, final int frame, final int n4) {
        // Text is placed 10 pixels left of n and 1 above n2. Anchor 33 is Graphics.HCENTER|BOTTOM,
        // so drawCounter(169, 198, 5, 15, 12) centres the text "5", string 15, "12" on x 159 with
        // its bottom at 197.
        GameCanvas.font.selectFrame(0);
        final int n5 = n - 10;
        if (n3 != -1) {
            if (n4 != -1) {
                GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(n3).append(getString(frame)).append(n4).toString(), n5, n2 - 1, 33);
            }
            else {
                GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(n3).append(getString(frame)).toString(), n5, n2 - 1, 33);
            }
        }
        else if (n4 != -1) {
            GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(getString(frame)).append(n4).toString(), n5, n2 - 1, 33);
        }
        else {
            // Only the label-only case uses activeFont.
            GameCanvas.activeFont.drawText(GameCanvas.screenGraphics, getString(frame), n5, n2 - 1, 33);
        }
    }

    /**
     * Draws the radar panel and its markers, but only while input is enabled, the game is not
     * over, combo is 0 and the player is not defeated.
     */
    private static void drawEntities2() {
        if (!GameCanvas.enableInput || GameCanvas.gameOver) {
            return;
        }
        if (GameCanvas.combo == 0 && !GameCanvas.defeated) {
            if (GameCanvas.gameState == 7 || GameCanvas.debugMode) {
                setClip(GameCanvas.screenGraphics, 0, 178, 51, 30);
                final int n = 167;
                final int n2 = 18;
                if ((GameCanvas.redrawFlags & 0x100) == 0x0 || GameCanvas.gameState == 8) {
                    setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                    GameCanvas.sprites[18].paintFrame(GameCanvas.screenGraphics, 22, 18, 167, 0, 0, 0);
                    // Health bar width is 31*hp/maxHp+1, so 50 of 100 gives 16 pixels. The fill
                    // frame is skipped at zero health so that the 1-pixel minimum stays empty.
                    setClip(GameCanvas.screenGraphics, 19, 167, 31 * GameCanvas.player.stats[0] / GameCanvas.player.stats[1] + 1, 12);
                    if (GameCanvas.player.stats[0] > 0) {
                        GameCanvas.sprites[18].paintFrame(GameCanvas.screenGraphics, 23, 18, 167, 0, 0, 0);
                    }
                }
                setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                GameCanvas.screenGraphics.setColor(11665597);
                // Radar box: a 34x34 frame around a 32x32 dark field, with crosshair lines through
                // x 30 and y 188 marking the player's position.
                fillRect(GameCanvas.screenGraphics, 13, 171, 34, 34);
                GameCanvas.screenGraphics.setColor(723209);
                fillRect(GameCanvas.screenGraphics, 14, 172, 32, 32);
                GameCanvas.screenGraphics.setColor(7154035);
                drawLine(GameCanvas.screenGraphics, 30, 172, 30, 203);
                drawLine(GameCanvas.screenGraphics, 14, 188, 45, 188);
            }
            if (GameCanvas.collisionTable != null) {
                // Each map cell's low 5 bits select a list of 6-short collision entries. An entry
                // gets a marker only if its fourth field is non-negative, its mask bit is set and
                // its high byte equals this cell's index.
                for (int i = 0; i < GameCanvas.mapCells.length; ++i) {
                    final int n3 = GameCanvas.mapCells[i] & 0x1F;
                    if (GameCanvas.collisionTable[n3] != null) {
                        final short[] array = GameCanvas.collisionTable[n3];
                        for (int j = 0; j < array.length; j += 6) {
                            if (array[j + 3] >= 0 && GameCanvas.collisionMask[array[j + 3] & 0xF] != 0 && array[j + 3] >> 8 == i) {
                                final int n4 = array[j] + tileToPixelX(i);
                                final int n5 = array[j + 1] + tileToPixelY(i);
                                GameCanvas.screenGraphics.setColor(16744448);
                                setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                                drawMarker(n4 - GameCanvas.cameraX2, n5 - GameCanvas.cameraY3, false);
                            }
                        }
                    }
                }
            }
            if (GameCanvas.autoSave && GameCanvas.entityLayouts != null) {
                for (int k = 0; k < GameCanvas.entityLayouts.length; ++k) {
                    if (GameCanvas.entityLayouts[k] != null) {
                        final int[] array2 = GameCanvas.entityLayouts[k];
                        // Entity layouts use 5 ints per entry. The fifth packs width in the low 16
                        // bits and height in the high 16, and half of each is added to get the
                        // marker centre.
                        for (int l = 0; l < array2.length; l += 5) {
                            // Colour pulses with the low 4 bits of frameTicks, mapping 0..15 to
                            // 0..255 red and the inverse on green and blue.
                            final int n4 = (int)((GameCanvas.frameTicks & 0xFL) * 255L / 15L);
                            GameCanvas.screenGraphics.setColor(n4, 255 - n4, 255 - n4);
                            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                            final int n5 = array2[l] + tileToPixelX(l) + (array2[l + 4] & 0xFFFF) / 2;
                            final int n6 = array2[l + 1] + tileToPixelY(l) + (array2[l + 4] >>> 16) / 2;
                            drawMarker(n5 - GameCanvas.cameraX2, n6 - GameCanvas.cameraY3, true);
                            // highlightPosition receives the centre in 8.8 fixed point.
                            highlightPosition(n5 << 8, n6 << 8, false, false, false, false);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Receives a position relative to the camera and draws a dot for it. In map view (gameState
     * 10) the dot is 5x5 on the map grid; otherwise it is a 3x3 dot in the radar box. b keeps
     * markers that fall outside the radar circle by pinning them to its edge.
     */
    private static void drawMarker(int n, int n2, final boolean b) {
        if (GameCanvas.cheatsOn) {
            return;
        }
        int n5 = 5;
        int n6 = 5;
        if (GameCanvas.gameState == 10) {
            // Map view: world coordinates (8.8 fixed point, 12-pixel tiles) scaled to the map grid.
            final int n7 = n + GameCanvas.cameraX2;
            final int n8 = n2 + GameCanvas.cameraY3;
            final int n9 = n7 / 12 >> 8;
            final int n10 = n7 - (n9 * 12 << 8);
            final int n11 = n8 / 12 >> 8;
            final int n12 = n8 - (n11 * 12 << 8);
            // For example, 7680 (30 pixels) gives 2 whole tiles and a 1536 (6-pixel) remainder.
            // With scaleX 4 that is 2*4 + (1536*4/12 >> 8) = 10, then 2 is subtracted to centre
            // the 5-pixel dot.
            n = GameCanvas.counterX + n9 * GameCanvas.scaleX + (n10 * GameCanvas.scaleX / 12 >> 8) - 2;
            n2 = GameCanvas.cameraTick + n11 * GameCanvas.scaleY + (n12 * GameCanvas.scaleY / 12 >> 8) - 2;
        }
        else {
            // Radar: position relative to the player, clamped to the radar circle and box.
            final int n13 = n + GameCanvas.cameraX2 - (GameCanvas.player.posX >> 8);
            final int n14 = n2 + GameCanvas.cameraY3 - (GameCanvas.player.posY >> 8);
            // Scales the offset so that one screen width or height maps to 17 radar pixels.
            n = n13 * 17 / GameCanvas.tileWidth;
            n2 = n14 * 17 / GameCanvas.tileHeight;
            final int n15 = n * n + n2 * n2;
            // Points outside radius 15 (squared 225) are dropped unless b is set. With b set they
            // are scaled onto radius 16. For example, (20, 0) gives 400 >= 225, so n = 320/20 =
            // 16.
            if (n15 >= 225) {
                if (!b) {
                    return;
                }
                n = (n << 4) / isqrt(n15);
                n2 = (n2 << 4) / isqrt(n15);
            }
            // Shifts the point to the radar centre (+29, +187) and clamps the dot into the box, x
            // 14..43 and y 172..201. The 16 from the example becomes 45, which is clamped to 43.
            n += 7;
            n2 += 7;
            n += 22;
            n2 += 180;
            n5 = 3;
            n6 = 3;
            if (n + 3 > 46) {
                n = 43;
            }
            if (n < 14) {
                n = 14;
            }
            if (n2 + 3 > 204) {
                n2 = 201;
            }
            if (n2 < 172) {
                n2 = 172;
            }
        }
        fillRect(GameCanvas.screenGraphics, n, n2, n5, n6);
    }
}
