/*
 * Handles the camera and the wrapping back buffer, and saves and loads game state through the
 * record store. World positions are fixed-point values with 8 fractional bits, and the view is
 * 176×172 pixels. advanceScript steps through camera scripts and sets a target.
 * computeCameraTarget and centerCameraOn also set a target. updateCamera eases cameraX/cameraY
 * toward that target each update, clamps it to the map and calls redrawView. drawWrapped and
 * drawWrappedLine draw into a 192×192 back buffer that wraps at its edges, and split shapes across
 * the wrap seam. saveSettings and persistGame use the shared keyBuffer image, with fields at fixed
 * byte offsets.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] tileData;
    private static byte[] levelData;
    private static byte[] mapData3;
    private static Random random;

    private static int gameState;
    private static byte gameMode;
    static boolean isPaused;
    private static boolean active;
    private static int cameraTick;
    private static int firstPressedKey;

    private static long lastTickTime;
    private static long elapsedTicks2;
    private static long elapsedTime2;
    private static int animFrame;

    /**
     * Only declared here; no code shown in this class reads or writes it.
     */
    private static short[][] doorData;
    static Sprite[] sprites;

    static int animationTick;
    static Actor player;
    static byte levelIndex;
    static byte frameX;
    static byte cursorSpeed;

    /**
     * Six ammo counters, each saved as four big-endian bytes starting at offset 30.
     */
    static final int[] ammoCounts;
    static short critChance;
    static int coins;
    private static byte difficulty2;
    private static byte aggression;
    static boolean autoFire;

    private static byte difficultyLevel;

    private static long lastActionTime;
    private static int currentMenu;
    static boolean autoSave;
    public static boolean fadeOut;

    private static short[][] animScripts;
    static int comboState;
    static boolean hasFixedStart;
    private static byte[] extras;
    private static String dialogText;
    private static int textTimer;
    /**
     * Packed 2-bit states, four per byte, saved as 15 bytes (60 states) at offset 10; a state
     * equal to 2 counts toward aggression.
     */
    private static byte[] bitState;

    /**
     * offsetX/offsetY2 and boardWidth/boardHeight give the visible rectangle relative to the
     * camera, used by isActorVisible when hasFixedStart is set.
     */
    private static int offsetX;
    private static int offsetY2;
    private static int boardWidth;
    private static int boardHeight;

    /**
     * Heads of linked actor lists, walked through Actor.next; camera scripts pick list 2, 3 or 0.
     */
    static final Actor[] layers;
    static byte[] mapCells;
    private static int mapWidth;
    private static int mapHeight;

    static Graphics backGraphics;

    /**
     * A value of -1 in hoverRow/hoverCol blocks updateCamera's idle early return, so the next
     * update recomputes and redraws.
     */
    private static int hoverRow;
    private static int hoverCol;
    /**
     * Receives sprite bounds as fixed-point left, top, right and bottom, in slots 0 to 3.
     */
    private static int[] pointBuffer;

    /**
     * Whole-pixel camera origin used for drawing: cameraX/cameraY shifted right by 8, plus the
     * frameCount/frameDelta lead added in updateCamera.
     */
    static int cameraBaseX;
    static int cameraBaseY;
    /**
     * Fixed-point top-left of the view, kept within 0..(mapWidth-177)<<8 horizontally and
     * 0..(mapHeight-172-1)<<8 vertically.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Camera target in fixed point; set by scripts, by computeCameraTarget and by centerCameraOn.
     */
    private static int cutsceneStartX;
    private static int cutsceneStartY;
    /**
     * Camera velocity per update in hundredths of the step: updateCamera adds cutsceneOffset*100
     * to the camera each call.
     */
    private static int cutsceneOffsetX;
    private static int cutsceneOffsetY;
    /**
     * 0 follows focusSprite, 1 is a script wait, 2 is a scripted pan that updateCamera turns into
     * 3 when it arrives; computeCameraTarget leaves the target alone in modes 2 and 3.
     */
    private static byte cameraMode;
    /**
     * Decremented on every updateCamera call; the idle early return there is allowed only once it
     * is negative.
     */
    public static int focusId;
    private static int cutsceneIndex;
    /**
     * Index of the length word of the current entry in animScripts[cutsceneIndex]; a negative
     * value makes advanceScript start from entry 0.
     */
    private static int cutsceneStep;
    private static int cutsceneTimer;
    static Actor focusSprite;
    /**
     * Extra pixel lead added to cameraBaseX/cameraBaseY while the player moves; it changes in
     * steps of 2 and decays back to 0 once the player stops.
     */
    private static int frameCount;
    private static int frameDelta;

    // save record layout
    private static int saveOffsetBase;
    /**
     * Byte offset of the autosave flag in keyBuffer; saveOffsetBase is the offset of the four-byte
     * time slot.
     */
    private static int saveOffsetFlag;
    /**
     * A loaded record is accepted only when its length equals this value.
     */
    private static int recordLength;
    /**
     * Shared save image written by saveSettings and persistGame; its indices must match the
     * offsets persistGame reads back.
     */
    private static byte[] keyBuffer;


    /**
     * Draws a sprite frame at fixed-point x,y into the wrapping back buffer. The bounds from
     * getBounds, minus the aligned origin, give the sprite's box. The sprite is then drawn up to
     * four times, clipped to each quadrant the seam cuts. Example: cameraBaseX=400 gives
     * alignedX=396, wrapX=12 and splitX=180. A sprite spanning buffer columns 170–190 is drawn at
     * x clipped to [12,192) and at x-192 clipped to [0,12). The clip is reset to the full buffer
     * afterwards.
     */
    static void drawWrapped(final Sprite sprite, final int frame, final int world, int x, int y, final int anchor) {
        sprite.getBounds(GameCanvas.pointBuffer, frame, 0, x, y, 0);
        // tile-aligned camera origin
        final int alignedX = GameCanvas.cameraBaseX / 12 * 12;
        final int alignedY = GameCanvas.cameraBaseY / 12 * 12;
        // Sprite box relative to the aligned origin, before the wrap shift; comparing it against
        // splitX is the same as testing x+wrapX against 192.
        final int left = (GameCanvas.pointBuffer[0] >> 8) - alignedX;
        final int top = (GameCanvas.pointBuffer[1] >> 8) - alignedY;
        x >>= 8;
        y >>= 8;
        x -= alignedX;
        y -= alignedY;
        // the back buffer wraps around every 192 pixels
        final int wrapX = alignedX % 192;
        final int wrapY = alignedY % 192;
        x += wrapX;
        y += wrapY;
        final int right = left + (GameCanvas.pointBuffer[2] - GameCanvas.pointBuffer[0] >> 8);
        final int bottom = top + (GameCanvas.pointBuffer[3] - GameCanvas.pointBuffer[1] >> 8);
        final int splitX = 192 - wrapX;
        final int splitY = 192 - wrapY;
        // Each of the four tests picks the quadrant the box reaches: left/top before the seam,
        // right/bottom past it. The matching copy is shifted by -192 on each axis that wrapped.
        if (left < splitX && top < splitY) {
            backGraphics.setClip(wrapX, wrapY, splitX, splitY);
            sprite.drawFrame(backGraphics, frame, 0, x, y, 0, 0, 0);
        }
        if (right > splitX && top < splitY) {
            backGraphics.setClip(0, wrapY, wrapX, splitY);
            sprite.drawFrame(backGraphics, frame, 0, x - 192, y, 0, 0, 0);
        }
        if (right > splitX && bottom > splitY) {
            backGraphics.setClip(0, 0, wrapX, wrapY);
            sprite.drawFrame(backGraphics, frame, 0, x - 192, y - 192, 0, 0, 0);
        }
        if (left < splitX && bottom > splitY) {
            backGraphics.setClip(wrapX, 0, splitX, wrapY);
            sprite.drawFrame(backGraphics, frame, 0, x, y - 192, 0, 0, 0);
        }
        backGraphics.setClip(0, 0, 192, 192);
    }

    /**
     * Draws count parallel lines, the i-th one shifted i pixels right and i/2 pixels down, to form
     * a thick line. The endpoints are mapped into the wrapping buffer the same way drawWrapped
     * maps them. Copies shifted by 192 are drawn into the other quadrants whenever an endpoint
     * lies past the seam on that axis.
     */
    static void drawWrappedLine(final int x1, final int y1, final int x2, final int y2, final int count, final int col) {
        final int alignedX = GameCanvas.cameraBaseX / 12 * 12;
        final int alignedY = GameCanvas.cameraBaseY / 12 * 12;
        final int wrapX = alignedX % 192;
        final int wrapY = alignedY % 192;
        final int startX = (x1 >> 8) - alignedX + wrapX;
        final int startY = (y1 >> 8) - alignedY + wrapY;
        final int endX = startX + (x2 - x1 >> 8);
        final int endY = startY + (y2 - y1 >> 8);
        backGraphics.setColor(col);
        backGraphics.setClip(wrapX, wrapY, 192 - wrapX, 192 - wrapY);
        for (int i = 0; i < count; ++i) {
            backGraphics.drawLine(startX + i, startY + i / 2, endX + i, endY + i / 2);
        }
        // The corner copy, shifted on both axes, is drawn only when the line crosses both seams,
        // so it is nested inside the horizontal test.
        if (startX > 192 - wrapX || endX > 192 - wrapX) {
            backGraphics.setClip(0, wrapY, wrapX, 192 - wrapY);
            for (int i = 0; i < count; ++i) {
                backGraphics.drawLine(startX + i - 192, startY + i / 2, endX + i - 192, endY + i / 2);
            }
            if (startY > 192 - wrapY || endY > 192 - wrapY) {
                backGraphics.setClip(0, 0, wrapX, wrapY);
                for (int i = 0; i < count; ++i) {
                    backGraphics.drawLine(startX + i - 192, startY + i / 2 - 192, endX + i - 192, endY + i / 2 - 192);
                }
            }
        }
        if (startY > 192 - wrapY || endY > 192 - wrapY) {
            backGraphics.setClip(wrapX, 0, 192 - wrapX, wrapY);
            for (int i = 0; i < count; ++i) {
                backGraphics.drawLine(startX + i, startY + i / 2 - 192, endX + i, endY + i / 2 - 192);
            }
        }
        backGraphics.setClip(0, 0, 192, 192);
    }

    /**
     * Tests a fixed-point point strictly inside the 176×172 view; points exactly on an edge count
     * as outside.
     */
    private static boolean isPointInView(int x, int y) {
        return x < GameCanvas.cameraX + 176 * 256 && y < GameCanvas.cameraY + 172 * 256
            && x > GameCanvas.cameraX && y > GameCanvas.cameraY;
    }

    /**
     * Tests whether an actor's box overlaps the view. The box's left edge is posX-stats[2] with
     * width stats[4], and its top edge is posY-stats[3] with height stats[5]. The test uses strict
     * inequalities, so an actor that only touches an edge is not visible. When hasFixedStart is
     * set, the board rectangle replaces the full view.
     */
    public static boolean isActorVisible(final Actor actor) {
        if (!GameCanvas.hasFixedStart) {
            return actor.posX - actor.stats[2] + actor.stats[4] > GameCanvas.cameraX && actor.posY - actor.stats[3] + actor.stats[5] > GameCanvas.cameraY && actor.posX - actor.stats[2] < GameCanvas.cameraX + 176 * 256 && actor.posY - actor.stats[3] < GameCanvas.cameraY + 172 * 256;
        }

        return actor.posX - actor.stats[2] + actor.stats[4] > GameCanvas.cameraX + GameCanvas.offsetX && actor.posY - actor.stats[3] + actor.stats[5] > GameCanvas.cameraY + GameCanvas.offsetY2 && actor.posX - actor.stats[2] < GameCanvas.cameraX + GameCanvas.offsetX + GameCanvas.boardWidth && actor.posY - actor.stats[3] < GameCanvas.cameraY + GameCanvas.offsetY2 + GameCanvas.boardHeight;
    }

    /**
     * Jumps the camera straight to x,y and clamps it. For example, with mapWidth=400 the limit is
     * 223<<8=57088, because the shift binds after the subtraction. The target is set to the
     * clamped position and the velocity to zero, so updateCamera does not pan afterwards. The view
     * is redrawn unless gameState is 6.
     */
    private static void setCamera(final int x, final int y) {
        GameCanvas.cameraX = x;
        GameCanvas.cameraY = y;
        GameCanvas.cameraX = Math.max(0, GameCanvas.cameraX);
        GameCanvas.cameraY = Math.max(0, GameCanvas.cameraY);
        GameCanvas.cameraX = Math.min(GameCanvas.cameraX, GameCanvas.mapWidth - 176 - 1 << 8);
        GameCanvas.cameraY = Math.min(GameCanvas.cameraY, GameCanvas.mapHeight - 172 - 1 << 8);
        GameCanvas.cameraBaseX = GameCanvas.cameraX >> 8;
        GameCanvas.cameraBaseY = GameCanvas.cameraY >> 8;
        GameCanvas.cutsceneStartX = GameCanvas.cameraX;
        GameCanvas.cutsceneStartY = GameCanvas.cameraY;
        GameCanvas.cutsceneOffsetX = 0;
        GameCanvas.cutsceneOffsetY = 0;
        GameCanvas.hoverRow = -1;
        GameCanvas.hoverCol = -1;
        if (GameCanvas.gameState != 6) {
            redrawView();
        }
    }

    /**
     * Sets the follow target for modes 0 and 1 from focusSprite's movement and facing. When the
     * player is idle in mode 0, the velocity is zeroed and the old target is kept. Within 200 ms
     * of lastActionTime while the player is in focus, the velocity and lead are dropped. The
     * target is the focus edge minus half the view (88 and 86 pixels), plus a 12-pixel (3072) bias
     * toward the facing side, plus sp*176*sine/50.
     */
    private static void computeCameraTarget() {
        if (GameCanvas.fadeOut) {
            // While fading out, this one chained assignment zeroes the player's speed and both
            // velocities and cutsceneOffsetX.
            GameCanvas.cutsceneOffsetX = (player.velX = (player.velY = (player.speed = 0)));
        }
        if (GameCanvas.cameraMode == 3 || GameCanvas.cameraMode == 2) {
            return;
        }
        if (GameCanvas.cameraMode == 0 && (GameCanvas.player.flags & 0x8) == 0x0 && GameCanvas.player.velX == 0 && GameCanvas.player.velY == 0) {
            GameCanvas.cutsceneOffsetX = 0;
            GameCanvas.cutsceneOffsetY = 0;
            return;
        }
        int sp = 10;
        if ((GameCanvas.focusSprite.flags & 0x3) == 0x3) {
            // Lead factor scales with the focus actor's speed relative to Actor.frameTable[0][6];
            // the *12/12 steps leave the value unchanged.
            sp = GameCanvas.focusSprite.speed * 12 / 12 * 10 / Actor.frameTable[0][6];
        }
        GameCanvas.cutsceneOffsetX = GameCanvas.focusSprite.velX >> 8;
        GameCanvas.cutsceneOffsetX = GameCanvas.cutsceneOffsetX * 12 / 12;
        GameCanvas.cutsceneOffsetY = GameCanvas.focusSprite.velY >> 8;
        GameCanvas.cutsceneOffsetY = GameCanvas.cutsceneOffsetY * 12 / 12;
        if (GameCanvas.focusSprite == GameCanvas.player && GameCanvas.lastTickTime - GameCanvas.lastActionTime >= 0L && GameCanvas.lastTickTime - GameCanvas.lastActionTime < 200L) {
            sp = 0;
            GameCanvas.cutsceneOffsetX = 0;
            GameCanvas.cutsceneOffsetY = 0;
        }
        // look ahead in the facing direction
        final int sinX = sine(256 - (GameCanvas.focusSprite.state[1] << 4));
        final int sinY = sine(64 - (256 - (GameCanvas.focusSprite.state[1] << 4)));
        int biasX = 0;
        int biasY = 0;
        if (sinX != 0) {
            biasX = ((sinX >= 0) ? 1 : -1) * 3072;
        }
        if (sinY != 0) {
            biasY = ((sinX >= 0) ? 1 : -1) * 3072;
        }
        GameCanvas.cutsceneStartX = biasX + GameCanvas.focusSprite.getLeftEdge() - 88 * 256 + sp * 12 / 12 * 176 * sinX / 50;
        GameCanvas.cutsceneStartY = biasY + GameCanvas.focusSprite.getTopEdge() - 86 * 256 + sp * 12 / 12 * 172 * sinY / 50;
    }

    /**
     * Aims the camera at the midpoint between the actor's left/top edge and the player's position,
     * minus half the view. The target is clamped to within one view size less 12 pixels of the
     * player on each axis. Example: if the midpoint is 300 px right of the player, the view-left
     * target is clamped to player+164 px. The velocity is zeroed so updateCamera eases instead of
     * panning.
     */
    private static void centerCameraOn(final Actor p1) {
        final int a1x = p1.getLeftEdge();
        final int a1y = p1.getTopEdge();
        final int a2x = GameCanvas.player.posX;
        final int a2y = GameCanvas.player.posY;
        GameCanvas.cutsceneStartX = (a1x + a2x) / 2 - 88 * 256;
        GameCanvas.cutsceneStartY = (a1y + a2y) / 2 - 86 * 256;
        GameCanvas.cutsceneStartX = Math.min(GameCanvas.cutsceneStartX, a2x + 176 * 256 - 12 * 256);
        GameCanvas.cutsceneStartY = Math.min(GameCanvas.cutsceneStartY, a2y + 172 * 256 - 12 * 256);
        GameCanvas.cutsceneStartX = Math.max(GameCanvas.cutsceneStartX, a2x - 176 * 256 + 12 * 256);
        GameCanvas.cutsceneStartY = Math.max(GameCanvas.cutsceneStartY, a2y - 172 * 256 + 12 * 256);
        GameCanvas.cutsceneOffsetX = 0;
        GameCanvas.cutsceneOffsetY = 0;
    }

    // moves the camera toward its target with smoothing/snap
    private static void updateCamera() {
        // focusId counts down here on every call; see the idle test below.
        GameCanvas.focusId--;
        // Arrival test: within 3 pixels (768 fixed point) on both axes with no lead offsets. The
        // camera stops, the view is redrawn, and a scripted pan (mode 2) is marked done as mode 3.
        if (Math.abs(GameCanvas.cameraX - GameCanvas.cutsceneStartX) < 768 && Math.abs(GameCanvas.cameraY - GameCanvas.cutsceneStartY) < 768 && GameCanvas.frameCount == 0 && GameCanvas.frameDelta == 0) {
            GameCanvas.cutsceneOffsetX = 0;
            GameCanvas.cutsceneOffsetY = 0;
            redrawView();
            if (GameCanvas.cameraMode == 2) {
                GameCanvas.cameraMode = 3;
            }
            return;
        }
        // Idle shortcut: skips the move and the redraw when following a still player with no lead.
        // It needs focusId below zero and hoverRow/hoverCol set, and comboState must not be 193.
        if (GameCanvas.focusId < 0 && GameCanvas.cameraMode == 0 && (GameCanvas.player.flags & 0x8) == 0x0 && GameCanvas.player.velX == 0 && GameCanvas.player.velY == 0 && GameCanvas.hoverRow != -1 && GameCanvas.hoverCol != -1 && GameCanvas.comboState != 193 && GameCanvas.frameCount == 0 && GameCanvas.frameDelta == 0) {
            return;
        }
        final int currentCamX = GameCanvas.cameraX;
        final int currentCamY = GameCanvas.cameraY;
        // First applies the velocity: each update moves by offset*100 fixed-point units.
        GameCanvas.cameraX += GameCanvas.cutsceneOffsetX * 100;
        GameCanvas.cameraY += GameCanvas.cutsceneOffsetY * 100;
        // In a scripted pan, once the remaining distance is no more than one step, the velocity
        // becomes remaining/200. The next step then covers half the remaining gap, so the pan
        // slows into the target instead of overshooting.
        if (GameCanvas.cameraMode == 2) {
            if (Math.abs(GameCanvas.cameraX - GameCanvas.cutsceneStartX) <= Math.abs(GameCanvas.cutsceneOffsetX * 100)) {
                GameCanvas.cutsceneOffsetX = (GameCanvas.cutsceneStartX - GameCanvas.cameraX) / 200;
            }
            if (Math.abs(GameCanvas.cameraY - GameCanvas.cutsceneStartY) <= Math.abs(GameCanvas.cutsceneOffsetY * 100)) {
                GameCanvas.cutsceneOffsetY = (GameCanvas.cutsceneStartY - GameCanvas.cameraY) / 200;
            }
        } else {
            // When following, the camera also eases by one ninth of the remaining distance: a
            // target 9000 units away moves it 1000.
            GameCanvas.cameraX += (GameCanvas.cutsceneStartX - GameCanvas.cameraX) * 100 / 900;
            GameCanvas.cameraY += (GameCanvas.cutsceneStartY - GameCanvas.cameraY) * 100 / 900;
        }
        GameCanvas.cameraX = Math.max(0, GameCanvas.cameraX);
        GameCanvas.cameraY = Math.max(0, GameCanvas.cameraY);
        GameCanvas.cameraX = Math.min(GameCanvas.cameraX, GameCanvas.mapWidth - 176 - 1 << 8);
        GameCanvas.cameraY = Math.min(GameCanvas.cameraY, GameCanvas.mapHeight - 172 - 1 << 8);
        // With autoFire in follow mode, if the move leaves the camera more than half a view (88 or
        // 86 px) off-centre from a player inside the map, the move is undone and the velocity
        // cleared.
        if (GameCanvas.cameraMode == 0 && GameCanvas.autoFire) {
            final int val1 = Math.abs(GameCanvas.cameraX - (GameCanvas.player.getLeftEdge() - 88 * 256));
            final int val2 = Math.abs(GameCanvas.cameraY - (GameCanvas.player.getTopEdge() - 86 * 256));
            if ((val1 > 88 * 256 && GameCanvas.player.getLeftEdge() > 0 && GameCanvas.player.getLeftEdge() < GameCanvas.mapWidth << 8)
                    || (val2 > 86 * 256 && GameCanvas.player.getTopEdge() > 0 && GameCanvas.player.getTopEdge() < GameCanvas.mapHeight << 8)) {
                GameCanvas.cutsceneOffsetX = 0;
                GameCanvas.cutsceneOffsetY = 0;
                GameCanvas.cameraX = currentCamX;
                GameCanvas.cameraY = currentCamY;
            }
        }
        GameCanvas.cameraBaseX = GameCanvas.cameraX >> 8;
        GameCanvas.cameraBaseY = GameCanvas.cameraY >> 8;
        // Without autoFire, the lead grows by 2 pixels per update in the direction of travel. It
        // grows only while the player's screen position, backed off by a quarter of the velocity
        // and less the current lead, is below 137 (moving left) or above 39 (moving right). The
        // vertical limits are 141 and 31.
        if (!GameCanvas.autoFire && (GameCanvas.player.velX != 0 || GameCanvas.player.velY != 0)) {
            if (GameCanvas.player.velX < 0) {
                if ((GameCanvas.player.posX - GameCanvas.player.velX / 4 >> 8) - GameCanvas.cameraBaseX - GameCanvas.frameCount < 153 - 16) {
                    GameCanvas.frameCount -= 2;
                }
            } else if (GameCanvas.player.velX > 0 && (GameCanvas.player.posX - GameCanvas.player.velX / 4 >> 8) - GameCanvas.cameraBaseX - GameCanvas.frameCount > 71 - 32) {
                GameCanvas.frameCount += 2;
            }
            if (GameCanvas.player.velY < 0) {
                if ((GameCanvas.player.posY - GameCanvas.player.velY / 4 >> 8) - GameCanvas.cameraBaseY - GameCanvas.frameDelta < 157 - 16) {
                    GameCanvas.frameDelta -= 2;
                }
            } else if (GameCanvas.player.velY > 0 && (GameCanvas.player.posY - GameCanvas.player.velY / 4 >> 8) - GameCanvas.cameraBaseY - GameCanvas.frameDelta > 63 - 32) {
                GameCanvas.frameDelta += 2;
            }
        }
        // When movement on an axis stops, that axis's lead decays by 2 per update back to zero.
        if (GameCanvas.player.velX == 0 && GameCanvas.frameCount != 0) {
            if (GameCanvas.frameCount > 0) {
                GameCanvas.frameCount -= 2;
                if (GameCanvas.frameCount < 0) {
                    GameCanvas.frameCount = 0;
                }
            } else {
                GameCanvas.frameCount += 2;
            }
        }
        if (GameCanvas.player.velY == 0 && GameCanvas.frameDelta != 0) {
            if (GameCanvas.frameDelta > 0) {
                GameCanvas.frameDelta -= 2;
                if (GameCanvas.frameDelta < 0) {
                    GameCanvas.frameDelta = 0;
                }
            } else {
                GameCanvas.frameDelta += 2;
            }
        }
        GameCanvas.cameraBaseX += GameCanvas.frameCount;
        GameCanvas.cameraBaseY += GameCanvas.frameDelta;
        // Clamps the pixel origin, lead included, to the same map range as cameraX/cameraY, so
        // drawing never starts outside the map.
        if (GameCanvas.cameraBaseX < 0) {
            GameCanvas.cameraBaseX = 0;
        } else if (GameCanvas.cameraBaseX >= GameCanvas.mapWidth - 176) {
            GameCanvas.cameraBaseX = GameCanvas.mapWidth - 176 - 1;
        }
        if (GameCanvas.cameraBaseY < 0) {
            GameCanvas.cameraBaseY = 0;
        } else if (GameCanvas.cameraBaseY >= GameCanvas.mapHeight - 172) {
            GameCanvas.cameraBaseY = GameCanvas.mapHeight - 172 - 1;
        }
        redrawView();
    }

    // runs the next step of the current camera script; returns true when the script has ended
    private static boolean advanceScript() {
        final short[] muName = GameCanvas.animScripts[GameCanvas.cutsceneIndex];
        if (GameCanvas.cutsceneStep < 0) {
            GameCanvas.cutsceneStep = 0;
        } else {
            GameCanvas.cutsceneStep += muName[GameCanvas.cutsceneStep] + 1;
        }
        if (GameCanvas.cutsceneStep >= muName.length) {
            GameCanvas.cameraMode = 0;
            GameCanvas.focusSprite = GameCanvas.player;
            return true;
        }
        final int cutsceneMode = muName[GameCanvas.cutsceneStep + 1];
        switch (cutsceneMode) {
            case 3:
            case 5: {
                GameCanvas.cameraMode = 2;
            }
            case 0:
            case 2: {
                // Op 0 or 3: searches the chosen layer list for the first actor with flag 0x800
                // whose cooldown equals the entry's third argument.
                if (muName[GameCanvas.cutsceneStep + 1] != 5 && muName[GameCanvas.cutsceneStep + 1] != 2) {
                    int layerIndex = -1;
                    if (muName[GameCanvas.cutsceneStep + 2] == 0) {
                        layerIndex = 2;
                    } else if (muName[GameCanvas.cutsceneStep + 2] == 1) {
                        layerIndex = 3;
                    } else if (muName[GameCanvas.cutsceneStep + 2] == 2) {
                        layerIndex = 0;
                    }
                    Actor layerActor = GameCanvas.layers[layerIndex];
                    while (layerActor != null) {
                        if ((layerActor.flags & 0x800) != 0x0 && layerActor.cooldown == muName[GameCanvas.cutsceneStep + 3]) {
                            break;
                        }
                        layerActor = layerActor.next;
                    }
                    GameCanvas.focusSprite = layerActor;
                } else {
                    GameCanvas.focusSprite = GameCanvas.player;
                }
                GameCanvas.cutsceneStartX = GameCanvas.focusSprite.getLeftEdge() - 88 * 256;
                GameCanvas.cutsceneStartY = GameCanvas.focusSprite.getTopEdge() - 86 * 256;
                break;
            }
            case 4: {
                GameCanvas.cameraMode = 2;
            }
            case 1: {
                // Point target: kind 3 aims at the middle of an object, using computeX/computeY
                // plus half of getTileFlags/getTileOther. Kind 4 takes the map cell's low 5 bits
                // as the frame for the tile origin. Both then subtract half the view.
                if (muName[GameCanvas.cutsceneStep + 2] == 3) {
                    GameCanvas.cutsceneStartX = computeX(muName[GameCanvas.cutsceneStep + 4], muName[GameCanvas.cutsceneStep + 3]) + (getTileFlags(muName[GameCanvas.cutsceneStep + 4], muName[GameCanvas.cutsceneStep + 3]) / 2 << 8);
                    GameCanvas.cutsceneStartY = computeY(muName[GameCanvas.cutsceneStep + 4], muName[GameCanvas.cutsceneStep + 3]) + (getTileOther(muName[GameCanvas.cutsceneStep + 4], muName[GameCanvas.cutsceneStep + 3]) / 2 << 8);
                } else if (muName[GameCanvas.cutsceneStep + 2] == 4) {
                    final short targetX = muName[GameCanvas.cutsceneStep + 4];
                    final int targetFrame = mapCells[targetX] & 0x1F;
                    GameCanvas.cutsceneStartX = Actor.getTileOriginX(targetFrame, muName[GameCanvas.cutsceneStep + 3]) + (tileToPixelX(targetX) << 8);
                    GameCanvas.cutsceneStartY = Actor.getTileOriginY(targetFrame, muName[GameCanvas.cutsceneStep + 3]) + (tileToPixelY(targetX) << 8);
                }
                GameCanvas.cutsceneStartX -= 88 * 256;
                GameCanvas.cutsceneStartY -= 86 * 256;
                break;
            }
            case 6: {
                // A positive argument gives the wait in units of 1000; zero or less stores -1.
                if (muName[GameCanvas.cutsceneStep + 2] > 0) {
                    GameCanvas.cutsceneTimer = muName[GameCanvas.cutsceneStep + 2] * 1000;
                } else {
                    GameCanvas.cutsceneTimer = -1;
                }
                GameCanvas.cameraMode = 1;
                break;
            }
            case 7: {
                GameCanvas.cutsceneTimer = muName[GameCanvas.cutsceneStep + 2] * 1000;
                break;
            }
            case 8: {
                GameCanvas.cutsceneTimer = 0;
                break;
            }
            case 9: {
                GameCanvas.animationTick = 0;
                GameCanvas.dialogText = getString(muName[GameCanvas.cutsceneStep + 2]);
                GameCanvas.textTimer = 0;
                GameCanvas.currentMenu = muName[GameCanvas.cutsceneStep + 3];
                break;
            }
        }
        // Clamps the target to the same range as the camera, so a pan always ends at a position
        // the camera can reach.
        GameCanvas.cutsceneStartX = Math.max(0, GameCanvas.cutsceneStartX);
        GameCanvas.cutsceneStartY = Math.max(0, GameCanvas.cutsceneStartY);
        GameCanvas.cutsceneStartX = Math.min(GameCanvas.cutsceneStartX, GameCanvas.mapWidth - 176 - 1 << 8);
        GameCanvas.cutsceneStartY = Math.min(GameCanvas.cutsceneStartY, GameCanvas.mapHeight - 172 - 1 << 8);
        // Ops 7, 8 and 9 leave the camera velocity untouched. Other ops start a pan in mode 2 or
        // stop motion otherwise.
        if (muName[GameCanvas.cutsceneStep + 1] != 7 && muName[GameCanvas.cutsceneStep + 1] != 8 && muName[GameCanvas.cutsceneStep + 1] != 9) {
            if (GameCanvas.cameraMode == 2) {
                int cutsceneXDir = 1;
                int cutsceneYDir = 1;
                if (GameCanvas.cutsceneStartX - GameCanvas.cameraX > 0) {
                    cutsceneXDir = 1;
                } else {
                    cutsceneXDir = -1;
                }
                if (GameCanvas.cutsceneStartY - GameCanvas.cameraY > 0) {
                    cutsceneYDir = 1;
                } else {
                    cutsceneYDir = -1;
                }
                // Pan speed is the distance divided by 10000, with a minimum of 30 (3000 per
                // update) in the direction of the target. Example: 512000 away gives 51, so 5100
                // per update; 100000 away gives 10, which is raised to 30.
                GameCanvas.cutsceneOffsetX = (GameCanvas.cutsceneStartX - GameCanvas.cameraX) / 10000;
                GameCanvas.cutsceneOffsetY = (GameCanvas.cutsceneStartY - GameCanvas.cameraY) / 10000;
                if (Math.abs(GameCanvas.cutsceneOffsetX * 100) < 3072) {
                    if (cutsceneXDir < 0) {
                        GameCanvas.cutsceneOffsetX = -30;
                    } else {
                        GameCanvas.cutsceneOffsetX = 30;
                    }
                }
                if (Math.abs(GameCanvas.cutsceneOffsetY * 100) < 3072) {
                    if (cutsceneYDir < 0) {
                        GameCanvas.cutsceneOffsetY = -30;
                    } else {
                        GameCanvas.cutsceneOffsetY = 30;
                    }
                }
            } else {
                GameCanvas.cutsceneOffsetX = 0;
                GameCanvas.cutsceneOffsetY = 0;
            }
        }
        return false;
    }

    /**
     * Opens the record store by name, creating it if absent. It writes the sound variant at byte 0
     * and the difficulty at byte 2 of keyBuffer. It then overwrites the first enumerated record,
     * or adds one when the store is empty. Any exception returns false. The finally block always
     * releases the enumeration and closes the store.
     */
    private static boolean saveSettings() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("Gangstar2", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);

            GameCanvas.keyBuffer[0] = (byte) SoundPlayer.variant;
            GameCanvas.keyBuffer[2] = GameCanvas.difficultyLevel;

            if (recordEnum.hasNextElement()) {
                recordStore.setRecord(recordEnum.nextRecordId(), GameCanvas.keyBuffer, 0, GameCanvas.keyBuffer.length);
            } else {
                recordStore.addRecord(GameCanvas.keyBuffer, 0, GameCanvas.keyBuffer.length);
            }
            return true;
        } catch (final Exception ex) {
            return false;
        } finally {
            if (recordEnum != null) {
                recordEnum.reset();
                recordEnum.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (final RecordStoreException ex2) {
                }
            }
            System.gc();
        }

    }

    /**
     * Saves when save is true, otherwise loads, using one record and the fixed keyBuffer layout.
     * Multi-byte ints are big-endian. The layout: byte 0 sound, 2 difficulty, 3–6 coins, 7
     * difficulty2, 8 critChance, 9 extras, 10–24 bitState, 25 aggression, 30–53 ammo. Then 54
     * levelIndex, 55 frameX, 56 cursorSpeed, followed by the time slot and the autosave flag. It
     * returns false on store errors, a length mismatch, or a missing record.
     */
    private static boolean persistGame(final boolean save) {
        int i;
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("GangStarRIO", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (save) {
                GameCanvas.keyBuffer[0] = (byte) SoundPlayer.variant;
                GameCanvas.keyBuffer[2] = GameCanvas.difficultyLevel;

                // Coins are capped at 999999999 before being written as four bytes; the cap also
                // changes the live value.
                if (GameCanvas.coins > 999999999) {
                    GameCanvas.coins = 999999999;
                }
                GameCanvas.keyBuffer[3] = (byte) (GameCanvas.coins >> 24);
                GameCanvas.keyBuffer[4] = (byte) (GameCanvas.coins >>> 16);
                GameCanvas.keyBuffer[5] = (byte) (GameCanvas.coins >>> 8);
                GameCanvas.keyBuffer[6] = (byte) GameCanvas.coins;

                GameCanvas.keyBuffer[7] = GameCanvas.difficulty2;
                GameCanvas.keyBuffer[8] = (byte) GameCanvas.critChance;
                System.arraycopy(GameCanvas.extras, 0, GameCanvas.keyBuffer, 9, 1);
                System.arraycopy(GameCanvas.bitState, 0, GameCanvas.keyBuffer, 10, 15);

                // 2-bit states packed four per byte; count those equal to 2
                final int m = Math.min(25, GameCanvas.coins / 100000);
                int n = 0;
                for (i = 0; i < 60; ++i) {
                    if (((GameCanvas.bitState[i / 4] & 0xFF) >> (i % 4 << 1) & 3) == 2) {
                        ++n;
                    }
                }

                GameCanvas.aggression = (byte) (m + n * 75 / 60);
                GameCanvas.keyBuffer[25] = GameCanvas.aggression;

                GameCanvas.keyBuffer[26] = 0;
                for (i = 0; i < 6; ++i) {
                    GameCanvas.keyBuffer[30 + (i << 2)] = (byte) (GameCanvas.ammoCounts[i] >> 24);
                    GameCanvas.keyBuffer[30 + (i << 2) + 1] = (byte) (GameCanvas.ammoCounts[i] >>> 16);
                    GameCanvas.keyBuffer[30 + (i << 2) + 2] = (byte) (GameCanvas.ammoCounts[i] >>> 8);
                    GameCanvas.keyBuffer[30 + (i << 2) + 3] = (byte) GameCanvas.ammoCounts[i];
                }

                GameCanvas.keyBuffer[54] = GameCanvas.levelIndex;

                GameCanvas.keyBuffer[55] = GameCanvas.frameX;
                GameCanvas.keyBuffer[56] = GameCanvas.cursorSpeed;

                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase] = (byte) ((int) (GameCanvas.elapsedTicks2 / 1000L & 255L) >> 24);
                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase + 1] = (byte) ((int) (GameCanvas.elapsedTicks2 / 1000L & 255L) >>> 16);
                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase + 2] = (byte) ((int) (GameCanvas.elapsedTicks2 / 1000L & 255L) >>> 8);
                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase + 3] = (byte) (GameCanvas.elapsedTicks2 / 1000L & 255L);

                GameCanvas.keyBuffer[GameCanvas.saveOffsetFlag] = (byte) (GameCanvas.autoSave ? 1 : 0);

                if (recordEnum.hasNextElement()) {
                    recordStore.setRecord(recordEnum.nextRecordId(), GameCanvas.keyBuffer, 0, GameCanvas.keyBuffer.length);
                } else {
                    recordStore.addRecord(GameCanvas.keyBuffer, 0, GameCanvas.keyBuffer.length);
                }
            } else {
                try {
                    // In an empty store nextRecordId throws InvalidRecordIDException, which is
                    // caught below and reported as a failed load.
                    final byte[] localRecord = recordStore.getRecord(recordEnum.nextRecordId());
                    if (localRecord.length == GameCanvas.recordLength) {
                        SoundPlayer.variant = (localRecord[0] & 0xFFFF);

                        GameCanvas.difficultyLevel = localRecord[2];

                        GameCanvas.coins = ((localRecord[3] & 0xFF) << 24 | (localRecord[4] & 0xFF) << 16 | (localRecord[5] & 0xFF) << 8 | (localRecord[6] & 0xFF));
                        GameCanvas.difficulty2 = localRecord[7];
                        GameCanvas.critChance = (short) localRecord[8];

                        System.arraycopy(localRecord, 9, GameCanvas.extras, 0, 1);
                        System.arraycopy(localRecord, 10, GameCanvas.bitState, 0, 15);
                        GameCanvas.aggression = localRecord[25];
                        for (i = 0; i < 6; ++i) {
                            GameCanvas.ammoCounts[i] = ((localRecord[30 + (i << 2)] & 0xFF) << 24 | (localRecord[30 + (i << 2) + 1] & 0xFF) << 16 | (localRecord[30 + (i << 2) + 2] & 0xFF) << 8 | (localRecord[30 + (i << 2) + 3] & 0xFF));
                        }
                        GameCanvas.levelIndex = localRecord[54];

                        GameCanvas.frameX = localRecord[55];

                        GameCanvas.cursorSpeed = localRecord[56];

                        // The time slot holds thousands of ticks; it is read back as a big-endian
                        // int and multiplied by 1000.
                        GameCanvas.elapsedTicks2 = (((localRecord[GameCanvas.saveOffsetBase] & 0xFF) << 24 | (localRecord[GameCanvas.saveOffsetBase + 1] & 0xFF) << 16 | (localRecord[GameCanvas.saveOffsetBase + 2] & 0xFF) << 8 | (localRecord[GameCanvas.saveOffsetBase + 3] & 0xFF)) * 1000);
                        GameCanvas.autoSave = (localRecord[GameCanvas.saveOffsetFlag] != 0);

                        // The first packed state being 2 marks the game active after a load.
                        if ((GameCanvas.bitState[0] & 0x3) == 0x2) {
                            GameCanvas.active = true;
                        }
                    } else {
                        return false;
                    }
                } catch (final InvalidRecordIDException ex) {
                    recordEnum.reset();
                    return false;
                }
            }
            return true;
        } catch (final RecordStoreException ex2) {
            return false;
        } finally {
            if (recordEnum != null) {
                recordEnum.reset();
                recordEnum.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (final RecordStoreException ex3) {
                }
            }
            System.gc();
        }

    }
}
