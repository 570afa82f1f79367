/*
 * Draws the step guidance layer of a game canvas and routes actor events into level-step logic. It
 * also keeps a four-slot priority table and manages actor lists. drawMarkers and drawOverlay read
 * the current step from levelLayout, the target rectangle fields and the camera offsets, then
 * paint arrows, rings, spot highlights and pointers onto screenGraphics. handleEvent is called by
 * actors when something happens to them; it forwards the event to actorList, then may clear or
 * restore flashSprite, run the next script or call resetLevel2. resetLevel starts a step by
 * backing up bitState before marking its entry, so restoreLevelData can roll back every flag
 * change made since. The slot table is kept sorted by sortPriorities, which also feeds aiTarget
 * and bonusValue.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] rawData;
    private static byte[] packedData;
    private static byte[] scratchData;
    private static byte[] extraData;
    private static Random random;
    private static int gameState;
    private static byte subState;
    static boolean toggled;
    private static GameResource gameResource;

    // ── graphics & rasterising ─────────────────────────────────────
    static Graphics screenGraphics;   // Graphics for the 176×208 screen

    private static boolean suspended;
    private static boolean redrawPending;
    private boolean threadStarted;

    /** Frame tick counter; its low four bits drive the pulsing marker colours. */
    static long frameTicks;

    private static boolean visible;
    private static Image bufferImage;

    /** Per-type frame tables, indexed by an actor's {@code state[2]}. */
    static byte[][] animFrames;

    /**
     * Offsets added to a map pixel position to get its screen position; the drawing code tests the
     * result against the 176-pixel width and the band from y 16 to y 172.
     */
    static int offsetX2, offsetY3;

    /**
     * When set, drawOverlay draws nothing.
     */
    public static boolean gameOver;

    // last position computed for a map marker
    private static int markerX, markerY;

    /**
     * The player-controlled hero actor.
     */
    static Actor player;

    /**
     * Target handed to every actorList entry on event code 4, while it is active or its state[6]
     * is 5 or 7.
     */
    static Actor bossUnit;
    
    /**
     * Actor never treated as the flashing target in drawOverlay, and compared with flashSprite to
     * choose which layer-3 actors get an indicator.
     */
    static Actor bulletSprite;
    static boolean autoFire, bossActive, inTutorial;

    /**
     * Set to 1 when the step at absolute entry 1 starts; no other write to it appears here.
     */
    private static byte difficultyLevel;

    /**
     * Camera anchor X (pixel).
     */
    private static int cameraX2;

    /**
     * Camera anchor Y (pixel).
     */
    private static int cameraY3;

    /**
     * Icon sprite used for the arrow and map markers.
     */
    private static SpritePlayer iconSprite;

    /**
     * Render-dirty flags; OR-ed together.
     */
    public static int redrawFlags;

    /**
     * Level configuration table; column 1 holds the step's condition code,
     * columns 2 and 3 a map position and column 4 an icon index (negative = none).
     */
    private static short[][] levelLayout;

    /**
     * Row index into {@link #levelLayout}; negative when no step is active.
     */
    static int levelIndex3;

    /**
     * Offset of the current step's entries within its row.
     */
    private static int elapsedTicks;

    /**
     * Condition code of the current step.
     */
    static int comboState;

    /**
     * Target rectangle X (8.8 fixed point).
     */
    private static int touchX;

    /**
     * Target rectangle Y (8.8 fixed point).
     */
    private static int touchY;

    /**
     * Target rectangle width in pixels.
     */
    private static int boundW;

    /**
     * Target rectangle height in pixels.
     */
    private static int boundH;

    /**
     * Arrow direction (0, 4, 8, ...); 255 or -1 draws a ring instead of arrows.
     */
    private static int cursorDirection;

    /**
     * Bitmask of the current step's control flags.
     */
    private static short controlFlags;

    /**
     * X of a secondary rectangle (8.8 fixed point); -1 once it has timed out.
     */
    private static int idleTime;

    /**
     * Y of the secondary rectangle (8.8 fixed point).
     */
    private static int comboCount;

    /**
     * Width of the secondary rectangle.
     */
    private static int maxCombo;

    /**
     * Height of the secondary rectangle.
     */
    private static int hitCount;

    /**
     * While set, a player event 8 calls resetLevel2, and events from other active actors only
     * update the slot table.
     */
    static boolean inBattle;

    /**
     * While set, both marker painters draw nothing, and a dying actor whose state[6] is 2 or 3
     * calls resetLevel2.
     */
    static boolean hasFixedStart;

    /**
     * Threshold that an actor's state[16] must exceed before updateThreat forces aiTarget to 127.
     */
    private static byte aiState;

    /**
     * Highest priority code held by a slot other than the player's.
     */
    private static byte aiTarget;

    /**
     * Index of the player's slot in {@link #battleSlots}.
     */
    private static byte bonusValue;

    /**
     * Priority codes for the four slots.
     */
    static final byte[] directionCodes;

    /**
     * Actor references for the four slots.
     */
    static final Actor[] battleSlots;

    private static int messageTimer;

    /**
     * Set to 7000 together with introTimer when the player reaches the target rectangle on step
     * code 4.
     */
    private static int fadeLevel;

    /**
     * Active HUD overlay string.
     */
    private static String configLabel;

    private static int introTimer;

    /**
     * Frame counter used for blink and pulse timing.
     */
    private static int interpStep;

    /**
     * Actor currently targeted by the step.
     */
    static Actor flashSprite;

    /**
     * Saved copy of {@link #flashSprite}.
     */
    private static Actor dialogSprite;

    /**
     * Decremented once for each counted target that dies during step codes 1 and 2; setting the
     * dead actor's cooldown to -1 stops a second decrement.
     */
    static int activeCount;

    /**
     * Number of entries used in {@link #actorList}.
     */
    static int bestTime;

    /**
     * Actors that receive every event passed to handleEvent; their death during a step calls
     * resetLevel2.
     */
    static final Actor[] actorList;

    /**
     * At zero or below, drawOverlay also draws screen markers on the flashing target and
     * indicators on chosen layer actors.
     */
    static int chapter;

    /**
     * Nonzero while a step is in progress beyond its start; both painters and the step part of
     * handleEvent stop early while it is nonzero.
     */
    private static int combo;

    /**
     * Page of 30 entries in {@link #bitState}.
     */
    private static int levelOffset;

    /**
     * Packed bitmask of level flags (two bits per level).
     */
    private static byte[] bitState;

    /**
     * Backup copy of {@link #bitState} taken at level setup time.
     */
    private static byte[] levelBackup;

    /**
     * Must be true for drawOverlay to draw anything.
     */
    static boolean enableInput;

    /**
     * Heads of the four actor lists.
     */
    static final Actor[] layers;

    /**
     * Draws the marker around the current target rectangle, or the highlighted
     * spots of the current page when no step is active.
     */
    private static void drawMarkers() {
        // increment frame counter for blink/flicker timing
        interpStep++;
        // Counting interpStep before these checks keeps blink timing running even on frames where
        // nothing is drawn.
        if (hasFixedStart || combo != 0 || levelOffset < 0) {
            return;
        }
        // Only condition codes 40, 4, 8 and 88 have a target rectangle to frame.
        if (levelIndex3 >= 0) {
            if (comboState != 40 && comboState != 4
                    && comboState != 8 && comboState != 88) {
                return;
            }
            // autoFireActive is 1 when controlFlags has no bits outside the low five; a negative
            // short sign-extends and never qualifies.
            int autoFireActive = (controlFlags | 0x1F) == 0x1F ? 1 : 0;
            int triggHandled = (controlFlags & 0x02) == 0x02 && autoFire ? 1 : 0;
            // idleDelay is 1 when flag 0x10 is set and the player is not an active actor of state
            // 4.
            int idleDelay = (controlFlags & 0x10) != 0x10 || (player.state[0] == 4 && (player.flags & 0x800) != 0) ? 0 : 1;
            // The rectangle stays undrawn only when all three checks agree; drawOverlay uses the
            // inverse test to decide whether to draw its marker.
            if (autoFireActive == 1 && (triggHandled == 1 || idleDelay == 1)) {
                return;
            }
            // convert 8.8 position to screen-relative pixel coords
            int localX = touchX >> 8;
            int localY = touchY >> 8;
            int screenX = localX + offsetX2;
            int screenY = localY + offsetY3;
            // draw only if at least partly on screen
            if (screenX < 176 && screenX + boundW >= 0 && screenY < 172 && screenY + boundH >= 16) {
                if (cursorDirection != 255 && cursorDirection != -1) {
                    // four arrows along the edge given by the direction
                    if (interpStep % 10 != 0) {
                        // Directions 0, 4 and 8 pick frames 6, 7 and 8; any other direction falls
                        // through to the bottom-edge layout below.
                        iconSprite.setAnimation(6 + (cursorDirection >> 2));   // arrow icon frame by direction
                        for (int step = 0; step < 4; step++) {
                            if (cursorDirection == 0) {
                                iconSprite.x = screenX + boundW;
                                // Arrows sit at 1/8, 3/8, 5/8 and 7/8 of the edge; for boundH 16
                                // the y offsets are 2, 6, 10 and 14.
                                iconSprite.y = screenY + (step * 2 + 1) * boundH / 8;
                            } else if (cursorDirection == 8) {
                                iconSprite.x = screenX;
                                iconSprite.y = screenY + (step * 2 + 1) * boundH / 8;
                            } else if (cursorDirection == 4) {
                                iconSprite.x = screenX + (step * 2 + 1) * boundW / 8;
                                iconSprite.y = screenY;
                            } else {
                                iconSprite.x = screenX + (step * 2 + 1) * boundW / 8;
                                iconSprite.y = screenY + boundH;
                            }
                            iconSprite.paint(screenGraphics);
                        }
                    }
                } else {
                    // double ring around the rectangle
                    screenGraphics.setColor(0xFF55FF);
                    // Wide rectangles, and every rectangle of code 40, get a 52-pixel rounded
                    // square; small ones get an 18-pixel circle.
                    if (comboState == 40 || boundW > 15) {
                        for (int ring = 0; ring < 2; ring++) {
                            int ringSz = 52;
                            // Centring: with boundW 20, x starts at screenX-16 and the 52-pixel
                            // box ends at screenX+36, so its centre is screenX+10, the middle of
                            // the rectangle; the second ring is one pixel inset and two smaller.
                            screenGraphics.drawRoundRect(
                                screenX - 1 - (50 - boundW >> 1) + ring,
                                screenY - 1 - (50 - boundH >> 1) + ring,
                                ringSz - (ring << 1), ringSz - (ring << 1), 5, 5);
                        }
                    } else {
                        for (int ring = 0; ring < 2; ring++) {
                            // With boundW 8 the circle starts at screenX-5 and is 18 wide, so its
                            // centre is screenX+4, the rectangle's middle.
                            int cx = screenX - 1 - (16 - boundW >> 1) + ring;
                            int cy = screenY - 1 - (16 - boundH >> 1) + ring;
                            drawArc(screenGraphics, cx, cy, 18 - (ring << 1), 18 - (ring << 1), 0, 360);
                        }
                    }
                }
            }
            // secondary rectangle, cleared after the first frames
            screenX = (idleTime >> 8) + offsetX2;
            screenY = (comboCount >> 8) + offsetY3;
            if (screenX >= 176 || screenX + maxCombo < 0 || screenY >= 172 || screenY + hitCount < 16) {
                return;
            }
            // From interpStep 4 on, the secondary rectangle's coordinates are set to -1;
            // interpStep 2 leaves them untouched.
            if (interpStep == 1 || interpStep == 3) {
                screenGraphics.setColor(0xFFFFFF);
            } else if (interpStep > 2) {
                idleTime = -1;
                comboCount = -1;
            }
            return;
        }
        // ── no active step: highlight the flagged spots of this page ──────────
        int baseIdx = levelOffset * 30;
        // Each page covers 30 entries, and row idx-baseIdx of levelLayout describes entry idx of
        // the page.
        int maxIdx = baseIdx + 30;
        for (int idx = baseIdx; idx < maxIdx; idx++) {
            // skip entries whose low flag bit is clear
            if (((bitState[idx / 4] & 0xFF) >> (idx % 4 << 1) & 1) != 1) {
                continue;
            }
            // convert map position to world pixel, then to screen-relative coords
            int col = levelLayout[idx - baseIdx][3];
            int row = levelLayout[idx - baseIdx][2];
            // computeX and computeY return 8.8 values, which is why both are shifted right by 8
            // below.
            markerX = computeX(col, row);
            markerY = computeY(col, row);
            int screenX3 = (markerX >> 8) + offsetX2;
            int screenY3 = (markerY >> 8) + offsetY3;
            // The spot is culled by its 26×14 size plus a 2-pixel margin.
            if (screenX3 > 176 || screenX3 + 26 + 2 < 0 || screenY3 > 172 || screenY3 + 14 + 2 < 16) {
                continue;
            }
            // colour pulses with the sine wave for a glowing effect
            int bright = sine(interpStep * 6 & 0xFF) * 255 / 256;
            screenGraphics.setColor(127 + (bright / 2), 191 + (bright / 4), 255);
            // In game state 10 the spot is a filled box; otherwise it is outlined and may carry an
            // icon.
            if (gameState == 10) {
                fillRect(screenGraphics, screenX3, screenY3, 26, 14);
            } else {
                // three nested ellipse outlines
                for (int ellipse = 0; ellipse < 3; ellipse++) {
                    // Each ellipse is one pixel further in and two pixels smaller, giving three
                    // nested rings 6 pixels below the spot's top.
                    drawArc(screenGraphics, screenX3 + ellipse, screenY3 + ellipse + 6,
                        26 - (ellipse << 1), 14 - (ellipse << 1), 0, 360);
                }
                int iconId3;
                if ((iconId3 = levelLayout[idx - baseIdx][4]) < 0) {
                    continue;
                }
                // bobbing sine-wave animation on the icon above the spot
                int bob;
                // The icon is raised 16 pixels plus a sine-driven bob, then drawn centred 13
                // pixels across the 26-pixel spot.
                screenY3 -= 16 + ((bob = 8 * sine(interpStep * 10 & 0xFF) / 3) >> 8);
                // Icon indexes in the table are offset by 2 to reach the animation number.
                iconId3 += 2;
                iconSprite.setAnimation(iconId3);
                iconSprite.x = screenX3 + 13;
                iconSprite.y = screenY3 + 14 + 6;
                iconSprite.paint(screenGraphics);
            }
        }
    }

    /**
     * Draws the pointers to the current target rectangle and target actors, or
     * to the flagged spots of the current page when no step is active.
     */
    private static void drawOverlay() {
        // Besides the drawMarkers checks, the overlay also hides during a boss fight, the
        // tutorial, game over, or while input is off.
        if (hasFixedStart || combo != 0 || levelOffset < 0 || bossActive || inTutorial || gameOver || !enableInput) {
            return;
        }
        if (levelIndex3 >= 0) {
            if (comboState == 40 || comboState == 4
                    || comboState == 8 || comboState == 88) {
                int triggHandled = (controlFlags | 0x1F) == 0x1F ? 1 : 0;
                int alreadyHandled = (controlFlags & 0x02) == 0x02 && autoFire ? 1 : 0;
                int autoFireActive = (controlFlags & 0x10) == 0x10 && (player.state[0] != 4 || (player.flags & 0x800) == 0) ? 1 : 0;
                // This is the inverse of the skip test in drawMarkers, so the screen marker and
                // the framed rectangle appear and vanish together.
                if (triggHandled == 0 || alreadyHandled == 0 && autoFireActive == 0) {
                    screenGraphics.setColor(0xFF00FF);
                    setClip(screenGraphics, 0, 0, 176, 208);
                    // The marker points at the centre of the rectangle relative to the camera
                    // anchor.
                    drawMarker((touchX >> 8) - cameraX2 + boundW / 2, (touchY >> 8) - cameraY3 + boundH / 2, true);
                }
                // pulse intensity 0-255 from the frame counter
                int pulse = (int) ((frameTicks & 0xF) * 255L / 15L);
                screenGraphics.setColor(pulse, 0, pulse);
                // The indicator is aimed at the rectangle's centre in 8.8 units; 3072 lifts it 12
                // pixels.
                drawTargetIndicator(touchX + (boundW / 2 << 8), touchY + (boundH / 2 << 8) - 3072,
                    true, false, false, true);
                // Code 40 also needs pointers to actors, so only it continues past the rectangle.
                if (comboState != 40) {
                    return;
                }
            }
            // Pointers go to the flashing target when it is active and is not bulletSprite, or to
            // every type-9 actor when there is no target on codes 2 and 42.
            if (flashSprite != null && (flashSprite.flags & 0x800) != 0 && flashSprite != bulletSprite
                    || flashSprite == null && (comboState == 2 || comboState == 42)) {
                if (comboState != 1 && comboState != 2 && comboState != 3) {
                    screenGraphics.setColor(0xFFFF00);
                } else {
                    screenGraphics.setColor(0xFFFF00);
                }
                setClip(screenGraphics, 0, 0, 176, 208);
                // pulse intensity 0-255 from the frame counter
                int pulse = (int) ((frameTicks & 0xF) * 255L / 15L);
                if (flashSprite == null) {
                    // point at every active actor of type 9
                    if (comboState != 2 && comboState != 42) {
                        return;
                    }
                    // All four layer lists are walked, and only active actors other than the
                    // player with state[0] 9 are marked.
                    for (int layer = 0; layer < 4; layer++) {
                        for (Actor actor = layers[layer]; actor != null; actor = actor.next) {
                            if ((actor.flags & 0x800) == 2048
                                && actor != player
                                && actor.state[0] == 9) {
                                int actorLeft = actor.getLeftEdge();
                                int actorTop = actor.getTopEdge();
                                screenGraphics.setColor(0xFF0000);
                                // Edges come back in 8.8 units, so they are shifted to pixels
                                // before being made camera-relative.
                                drawMarker((actorLeft >> 8) - cameraX2,
                                    (actorTop >> 8) - cameraY3, true);
                                screenGraphics.setColor(pulse, 0, 0);
                                drawTargetIndicator(actorLeft, actorTop - 3072,
                                    false, false, false, false);
                            }
                        }
                    }
                    return;
                }
                // ── single target actor ───────────────────────────────────────
                int tLeft = flashSprite.getLeftEdge();
                int tTop = flashSprite.getTopEdge();
                // Codes 1 and 3 pulse red; all other codes pulse yellow.
                if (comboState != 1 && comboState != 3) {
                    screenGraphics.setColor(pulse, pulse, 0);
                } else {
                    screenGraphics.setColor(pulse, 0, 0);
                }
                drawMarker((tLeft >> 8) - cameraX2, (tTop >> 8) - cameraY3, true);
                // The last argument is false only for code 40.
                drawTargetIndicator(tLeft, tTop - 3072, false, false, false, comboState != 40);
                return;
            }
            // Codes 96 and 144 draw no actor pointers.
            if (comboState == 96 || comboState == 144) {
                return;
            }
            // first becomes true after the first active non-player actor, so at most one actor,
            // the earliest in layer order, can get the true final argument.
            boolean first = false;
            for (int layer = 0; layer < 4; layer++) {
                for (Actor actor = layers[layer]; actor != null; actor = actor.next) {
                    if ((actor.flags & 0x800) != 2048 || actor == player) {
                        continue;
                    }
                    // The red/yellow choice here matches the pulse colour chosen after the marker.
                    if ((comboState == 2 && actor.state[0] == 9)
                            || comboState == 3) {
                        screenGraphics.setColor(0xFF0000);
                    } else {
                        screenGraphics.setColor(0xFFFF00);
                    }
                    setClip(screenGraphics, 0, 0, 176, 208);
                    int atLeft = actor.getLeftEdge();
                    int atTop = actor.getTopEdge();
                    if (chapter <= 0 && flashSprite == actor) {
                        drawMarker((atLeft >> 8) - cameraX2, (atTop >> 8) - cameraY3, true);
                    }
                    // pulse intensity 0-255 from the frame counter
                    int pulse = (int) ((frameTicks & 0xF) * 255L / 15L);
                    if ((comboState == 2 && actor.state[0] == 9)
                            || comboState == 3) {
                        screenGraphics.setColor(pulse, 0, 0);
                    } else {
                        screenGraphics.setColor(pulse, pulse, 0);
                    }
                    // Indicators are drawn only in chapter 0 or below, for layer-3 actors on codes
                    // 32 and 40 or for layer-0 actors on code 16; on layer 3 the actor must be the
                    // target when there is no bulletSprite, while if bulletSprite is set it must
                    // differ from the target.
                    if (chapter <= 0 && ((bulletSprite == null && actor == flashSprite
                            || bulletSprite != null && bulletSprite != flashSprite)
                        && layer == 3
                        && (comboState == 32 || comboState == 40)
                        || (comboState == 16 && layer == 0))) {
                        drawTargetIndicator(atLeft, atTop - 3072, false, false, false,
                            !first && comboState != 40);
                    }
                    if (!first) {
                        first = true;
                    }
                }
            }
        } else {
            // ── no active step: point at the flagged spots of this page ──────
            int baseIdx2 = levelOffset * 30;
            int maxIdx2 = baseIdx2 + 30;
            for (int idx = baseIdx2; idx < maxIdx2; idx++) {
                if (((bitState[idx / 4] & 0xFF) >> (idx % 4 << 1) & 1) != 1) {
                    continue;
                }
                // Uses the same page-relative row and low-bit test as the spot highlights in
                // drawMarkers.
                int col2 = levelLayout[idx - baseIdx2][3];
                int row2 = levelLayout[idx - baseIdx2][2];
                int cx2 = computeX(col2, row2) >> 8;
                int cy2 = computeY(col2, row2) >> 8;
                screenGraphics.setColor(0xA0FF);
                setClip(screenGraphics, 0, 0, 176, 208);
                drawMarker(cx2 - cameraX2, cy2 - cameraY3, true);
                // Precedence makes these (cx2 + 12) << 8, aiming 12 pixels right and down of the
                // spot in 8.8 units; the fifth argument is true for the last ten entries of a
                // page.
                drawTargetIndicator(cx2 + 12 << 8, cy2 + 12 << 8, false, true, idx - baseIdx2 >= 20, false);
            }
        }
    }

    /**
     * Raises aiTarget when the actor's state[16] has run past the end of its animFrames row and
     * beyond aiState, then resorts the slot table.
     */
    public static void updateThreat(Actor actor) {
        // state[16] past the end of its animFrames row and above aiState raises aiTarget to the maximum
        if (actor.state[16] >= animFrames[actor.state[2]].length
                && actor.state[16] > aiState) {
            // 127 is the largest byte value, so no slot code can raise aiTarget further
            // afterwards.
            aiTarget = 127;
        }
        sortPriorities();
    }

    /**
     * Sorts the battle-slot priority table in descending order, keeping
     * {@link #directionCodes} and {@link #battleSlots} in sync.
     * Also records the index of the player's own slot in {@link #bonusValue}.
     */
    private static void sortPriorities() {
        // exchange sort (descending)
        for (int a = 0; a < 3; a++) {
            // Swapping only on a strict less-than moves a slot only when a later slot has a larger
            // code; removed slots hold -1 and sink to the end.
            for (int b = a + 1; b < 4; b++) {
                if (directionCodes[a] < directionCodes[b]) {
                    byte swapCode = directionCodes[a];
                    directionCodes[a] = directionCodes[b];
                    directionCodes[b] = swapCode;
                    Actor swapSlot = battleSlots[a];
                    battleSlots[a] = battleSlots[b];
                    battleSlots[b] = swapSlot;
                }
            }
        }
        // raise aiTarget to the highest code of any slot other than the player's
        for (int s = 0; s < 4; s++) {
            // aiTarget is only ever raised here, never lowered, so it keeps the highest code seen
            // across calls.
            if (battleSlots[s] != player && aiTarget < directionCodes[s]) {
                aiTarget = directionCodes[s];
            }
        }
        // record player's own slot
        byte playerSlot;
        // The player must occupy one of the four slots; otherwise this scan runs past the end of
        // battleSlots and throws.
        for (playerSlot = 0; battleSlots[playerSlot] != player; playerSlot++);
        if (bonusValue != playerSlot) {
            bonusValue = playerSlot;
            // Bit 4 of redrawFlags marks the player's slot change for repaint.
            redrawFlags |= 4;
        }
    }

    /* ═════════════════════════════════════════════════════════════
     *  STAGE TRIGGER EVENT HANDLER
     * ═════════════════════════════════════════════════════════════ */

    /**
     * Called when an actor reports an event.
     *
     * <pre>
     *  sprite → the reporting actor
     *  state  → event code (1, 2, 4, 8 and 14 are handled here)
     * </pre>
     */
    public static void handleEvent(Actor sprite, int state) {
        // pass the event on to every actor in actorList
        if (bestTime > 0) {
            // Events 1, 2 and 4 are forwarded before any step check, so listed actors react even
            // when no step is active.
            for (int r = 0; r < bestTime; r++) {
                if (state == 1) {
                    actorList[r].processCommand(1, sprite);
                    // After command 1, flags 0x200000 and 0x100 are cleared on each listed actor.
                    actorList[r].flags &= ~0x200100;
                } else if (state == 2) {
                    actorList[r].processCommand(0x202, sprite);
                    // Command 0x202 is followed by an immediate tick so its effect shows this
                    // frame.
                    actorList[r].tick();
                } else if (state == 4 && bossUnit != null
                    && ((bossUnit.flags & 0x800) == 0x800
                      || bossUnit.state[6] == 7 || bossUnit.state[6] == 5)) {
                    actorList[r].setState((byte) 3, bossUnit);
                }
            }
        }

        // Everything below depends on an active step row.
        if (levelIndex3 < 0) return;

        // ── an active actor of actorList died ────────────────────────────────
        if (bestTime > 0 && sprite.stats[0] <= 0) {
            for (int r = 0; r < bestTime; r++) {
                if (sprite == actorList[r] && (sprite.flags & 0x800) != 0) {
                    resetLevel2();
                    return;
                }
            }
        }

        // ── special actor (flag 0x1000) death ────────────────────────────────
        if ((sprite.flags & 0x1000) == 0x1000 && sprite.stats[0] <= 0) {
            resetLevel2();
            return;
        }

        // ── actor of kind 2 or 3 died while hasFixedStart is set ────────────
        if (hasFixedStart && (sprite.state[6] == 2 || sprite.state[6] == 3)
                && sprite.stats[0] <= 0) {
            resetLevel2();
            return;
        }

        // While combo is nonzero, no further step logic runs for this event.
        if (combo != 0) return;

        short[] row = levelLayout[levelIndex3];
        // The step's entries start after elapsedTicks, so row[rowStart + 1] holds the step's
        // control flags.
        int rowStart = elapsedTicks + 1;

        // ── player-specific checks ───────────────────────────────────────────
        if (sprite == player) {
            if (inBattle && state == 8) {
                resetLevel2();
                return;
            }
            switch (state) {
            case 1:
                // Event 1 stores the current target in dialogSprite so that event 2 can restore
                // it.
                dialogSprite = flashSprite;
                if (comboState == 32 && (sprite.flags & 0x800) != 0
                        && sprite == flashSprite) {
                    flashSprite = null;
                    // On code 32 the player being the active target finishes the step at once;
                    // returning skips the checks for other actors.
                    runScript3();
                    return;
                }
                if (comboState == 40
                        && (sprite.flags & 0x800) != 0
                        && sprite == flashSprite) {
                    // Code 40 only drops the target here and falls through to the active-actor
                    // checks.
                    flashSprite = null;
                }
                if (comboState == 33) {
                    flashSprite = null;
                    runScript3();
                }
                break;
            case 2:
                flashSprite = dialogSprite;
                // player overlaps the target rectangle
                if (comboState == 4 && (sprite.flags & 0x4000) != 0
                        && sprite.overlapsRect(touchX, touchY,
                                touchX + (boundW << 8), touchY + (boundH << 8))) {
                    fadeLevel = 7000;
                    introTimer = 7000;
                    configLabel = getString(68);
                    sprite.flags |= 4;
                    // Bit 0x20 of redrawFlags asks for the HUD label to be repainted.
                    redrawFlags |= 0x20;
                }
                if (comboState == 34) {
                    flashSprite = null;
                    runScript3();
                }
                break;
            case 14:
                if (comboState == 41) {
                    // 22528 and 22016 are 88 and 86 shifted left by 8; 88 is half of the 176-pixel
                    // screen width.
                    setCamera(player.x - 22528, player.y - 22016);
                    flashSprite = null;
                    runScript3();
                }
                break;
            }
        }

        // ── other active actors ──────────────────────────────────────────────
        if ((sprite.flags & 0x800) == 0x000) return;

        if (inBattle) {
            // remove the actor from the slot table
            if (state == 8) {
                for (int s = 0; s < battleSlots.length; s++) {
                    if (battleSlots[s] == sprite) {
                        battleSlots[s] = null;
                        directionCodes[s] = -1;
                        // Resorting right after clearing moves the -1 code to the end and rechecks
                        // the player's slot index.
                        sortPriorities();
                    }
                }
            }
            return;
        }

        switch (comboState) {
        case 1:
        case 2:
            // Only deaths matter for codes 1 and 2; other events from active actors change
            // nothing.
            if (sprite.stats[0] <= 0) {
                if (sprite == flashSprite) {
                    if (sprite.cooldown >= 0) {
                        activeCount--;
                        sprite.cooldown = -1;
                    }
                    flashSprite = null;
                }
                int nextFlags = row[rowStart + 1];
                // Flag 0x02 with autoFire, or flag 0x10 while the player is not an active state-4
                // actor, makes any death end the step.
                if ((nextFlags & 0x02) == 0x02 && autoFire
                        || (nextFlags & 0x10) == 0x10
                            && (player.state[0] != 4 || (player.flags & 0x800) == 0)) {
                    resetLevel2();
                }
                // When checkScriptCondition holds without autoFire, the player is stopped and sent
                // command 2; both paths return here, without the restart below.
                if (checkScriptCondition() && !autoFire) {
                    player.velX = 0;
                    player.velY = 0;
                    player.processCommand(2, null);
                    return;
                }
                return;
            }
            return;

        case 4:
        case 32:
        case 40:
            // Codes 4, 32 and 40 react only to dead actors with both low flag bits set.
            if ((sprite.flags & 3) != 3) return;
            if (sprite.stats[0] > 0) return;
            if (sprite == flashSprite) flashSprite = null;
            break;   // on to the restart below

        case 8:
            if (sprite.state[0] != 6) return;
            if (sprite.stats[0] > 0) return;
            // Code 8 restarts only on the death of a state-6 actor while the step's flag 0x02 is
            // set.
            if ((row[rowStart + 1] & 0x02) != 0x02) return;
            break;   // on to the restart below

        default:
            return;
        }

        resetLevel2();
    }

    /* ═════════════════════════════════════════════════════════════
     *  SPRITE POOL MANAGEMENT
     * ═════════════════════════════════════════════════════════════ */

    /**
     * Releases every actor in the given layer's list and empties the layer.
     */
    private static void clearLayer(int layer, boolean unused) {
        // next is read before each release so the walk does not depend on the link of an actor
        // that has already been handed back.
        Actor current = layers[layer];
        while (current != null) {
            Actor next = current.next;
            releaseActor(layer, current);
            current = next;
        }
        layers[layer] = null;
    }

    /* ═════════════════════════════════════════════════════════════
     *  LEVEL SETUP  /  RESET
     * ═════════════════════════════════════════════════════════════ */

    /**
     * Starts the step in {@link #levelIndex3}: resets counters, reads its condition
     * code from {@link #levelLayout}, backs up {@link #bitState} and sets both
     * flag bits of the step's entry.
     */
    private static void resetLevel() {
        elapsedTicks  = 0;
        combo  = 0;
        messageTimer  = 0;
        activeCount   = 0;
        // Column 1 of the step's row supplies its condition code.
        comboState = levelLayout[levelIndex3][1];

        // absolute entry index in the packed bitState array
        int cell = levelIndex3 + levelOffset * 30;
        int byteIdx = cell / 4;

        if (cell == 1) difficultyLevel = 1;

        // back up current bitState, then set the bit pair for this entry to 0b11
        System.arraycopy(bitState, 0, levelBackup, 0, bitState.length);
        bitState[byteIdx] &= ~(3 << ((cell % 4) << 1));
        // Both bits set mark the entry as started; the painters test only the low bit.
        bitState[byteIdx] |= 3 << ((cell % 4) << 1);

        // move the secondary rectangle off screen
        idleTime = -176;
        comboCount = -208;
    }

    /**
     * Restores {@link #bitState} from the {@link #levelBackup} copy.
     */
    public static void restoreLevelData() {
        // Copies back every flag change made since the last resetLevel, including its own mark.
        System.arraycopy(levelBackup, 0, bitState, 0, levelBackup.length);
    }

    /* ═════════════════════════════════════════════════════════════
     *  HIT-TEST / SPRITE LOOKUP
     * ═════════════════════════════════════════════════════════════ */

    /**
     * Returns the first active actor in {@code layer} whose {@code state[0]}
     * equals {@code type} (any type when negative) and whose cooldown equals
     * {@code id}, or {@code null}.
     */
    public static Actor findEntity(int layer, int type, int id) {
        Actor s = layers[layer];
        while (s != null) {
            // A negative type skips the type test; inactive actors, those without flag 0x800,
            // never match.
            if ((type >= 0 && s.state[0] != type)
                    || (s.flags & 0x800) != 0x800
                    || s.cooldown != id) {
                s = s.next;
                continue;
            }
            return s;
        }
        return null;
    }

}
