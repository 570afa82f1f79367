/*
 * Runs the game world's per-frame logic on a Canvas. Actors live in five doubly linked lists,
 * `layers`; `obtainActor` takes them from a fixed pool and `releaseActor` returns them.
 * `updateActors` ticks every list and every third call drops actors that are too far away or
 * outside the loaded cells. `runScript2` executes short-array scripts that change 2-bit entry
 * states in `bitState`, then calls `resetState` to clear marked actors and request a full redraw.
 * `initView` sets a view window in pixels and in 256-scaled units, which `drawMarkers` uses to
 * place markers inside it or arrows at its edge.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] levelData;
    private static byte[] layerData;
    /**
     * Per-layer squared-distance limit; `updateActors` releases an unanchored actor whose distance
     * exceeds its layer's entry.
     */
    private static int[] maxDistances;
    private static byte[] frameData;
    private static int score;
    private static int scrollY;
    private static int keyState;
    private static int gameState;
    private static int frameCounter;
    private static int frameCounter2;
    private static byte gameMode;
    private static int pendingState;
    static boolean doorOpen;
    private static Sprite cursorSprite;
    static Graphics screenGraphics;
    private static long elapsedTicks;
    private static boolean isPaused;
    private static boolean forcingWalk;
    static int[][] hitboxes;
    static int[][] entityLayouts;      // rectangles per tile, five ints each
    static short[][] collisionTable;
    /**
     * Indexed by the low 5 bits of a map cell; each slot uses four shorts: x offset, y offset,
     * packed width (low byte) and height (high byte), and direction.
     */
    private static short[][] decorTiles;
    static byte[][] animFrames;
    private static byte[] animTable2;
    private static boolean inGame;
    static boolean campaignMode2;
    static Sprite[] sprites;
    static int animationTick;
    static int offsetX2;
    static int offsetY3;
    private static int countdown;
    public static boolean gameOver;
    private static Graphics backBuffer2;
    static Actor player;          // main player
    static byte levelIndex;
    static byte frameX;
    static byte cursorSpeed;
    static short critChance;
    static Actor bossUnit;
    static Actor bulletSprite;
    private static Actor cursorSprite2;
    static int currentLevel;
    private static int cursorX2;
    static boolean autoFire;
    static boolean bossActive;
    static boolean flashMode;
    static boolean inTutorial;
    static int currentTile;
    /**
     * Four ids that `updateActors` matches against the high 16 bits of an actor's `aimIndex`; an
     * anchored actor whose id is not among them is released.
     */
    private static int[] neighborIds;
    public static int redrawFlags;
    static boolean autoSave;
    /**
     * Scripts indexed by entry number, run by `runScript2` as sequences of length-prefixed steps.
     */
    private static short[][] animLayerC;
    static int levelIndex3;
    private static int campaignMode;
    private static int touchX;
    private static int touchY;
    private static int boundW;
    private static int boundH;
    private static int cursorDirection;
    private static int prevTouchX;
    private static int prevTouchY;
    private static int prevBoundW;
    private static int prevBoundH;
    static boolean cheatsOn;
    static boolean inBattle;
    static boolean hasFixedStart;
    private static int animIndex;
    private static byte aiState;
    private static int messageTimer;
    private static int fadeLevel;
    private static int interpStep;
    static Actor flashSprite;
    static int activeCount;
    static int listCount;
    /**
     * Compact array: only the first `listCount` slots are meaningful, and `removeFromList` shifts
     * later entries down to keep it gap-free.
     */
    static final Actor[] actorList;
    private static byte[] extras;
    private static String hintText;
    private static String dialogText;
    private static int dialogScene;
    private static String currentSfx;
    private static int combo;
    private static int levelOffset;
    private static byte[] bitState;        // four 2-bit states per byte
    /**
     * Entries are set to 1 by script opcode 5.
     */
    private static final byte[] collisionMask;
    private static boolean cameraLocked;
    static int scrollX;
    static int scrollY2;
    private static int boundsW;
    private static int boundsH;
    private static int curW;
    private static int curOffsetY;
    private static int offsetX;
    private static int offsetY;
    private static int boardWidth;
    private static int boardHeight;
    private static byte facingX;
    private static byte facingY;
    private static byte facingZ;
    private static short jumpThreshold;
    private static short chargeMax;
    private static boolean fastMode;
    private static int[] offscreenPixels;
    private static Actor savedPlayer;
    private static int[] hitTimers;
    /**
     * Stack of free actors; entries below `maxProjectiles` are available and the slot at
     * `maxProjectiles` is the next free position.
     */
    private static final Actor[] actorPool;
    /**
     * Number of free actors in `actorPool`: `obtainActor` pops index maxProjectiles-1 and
     * `releaseActor` pushes at `maxProjectiles`.
     */
    private static int maxProjectiles;
    /**
     * Heads of five lists linked forward by `next` and backward by `firstNode`; a head's
     * `firstNode` is null.
     */
    static final Actor[] layers;
    private static int[] budgets;          // entity counts per layer
    /**
     * Counts of counted actors per team (0 when state[0] is 9, else 1), rebuilt on each
     * `updateActors` call.
     */
    private static int[] counts2;
    /**
     * Lowered by 100 per `updateActors` call and reset to 300 after a culling pass, so culling
     * runs on every third call.
     */
    private static int cullTimer;
    private static int bandStart;
    private static int bandEnd;
    private static int bandBase;
    /**
     * The low 5 bits of each cell choose the `decorTiles` row used for that cell.
     */
    static byte[] mapCells;
    private static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Set to -1 by `initView` to mark them unset.
     */
    private static int lastTileIndex;
    private static int lastTileSlot;
    static int cameraX;
    static int cameraY;
    static Actor focusSprite;

    /**
     * Acts only while `combo` is 0. It marks entry `levelIndex3`'s state as 2, locks the camera,
     * runs each step of that entry's script, then sets `messageTimer` and calls `resetState`.
     * Because `combo` becomes nonzero here, a second call does nothing until `combo` is set back
     * to 0.
     */
    private static void runScript2() {
        if (combo == 0) {
            short[] steps = animLayerC[levelIndex3];
            // The entry number is levelIndex3 + levelOffset*30, with four entries per byte.
            // Example: `levelIndex3` 5 and `levelOffset` 1 give entry 35, byte 8 and shift
            // (35%4)*2 = 6, so bits 6–7 of bitState[8].
            int bit, byteIndex = (bit = levelIndex3 + levelOffset * 30) / 4;
            int shift = bit % 4 << 1;
            // Clearing the two bits before OR-ing in 2 makes the state exactly 2 whatever it held
            // before.
            bitState[byteIndex] = (byte) (bitState[byteIndex] & ~(3 << shift));
            bitState[byteIndex] = (byte) (bitState[byteIndex] | 2 << shift);
            combo = 1;
            // True only for entry 0, which requires `levelOffset` 0. It loads `frameX` and
            // `cursorSpeed` from columns 6 and 5 of the 11-byte `animTable2` row for `levelIndex`.
            if (levelIndex3 == 0 && byteIndex == 0) {
                frameX = animTable2[levelIndex * 11 + 6];
                cursorSpeed = animTable2[levelIndex * 11 + 5];
            }
            // The script array was already captured in `steps`, so clearing the index here does
            // not affect the loop.
            levelIndex3 = -1;
            dialogText = "";
            cameraLocked = true;
            short step = 0;

            // each step: length, opcode, arguments
            for (int pos = 0; pos < steps.length; pos += step) {
                // `step` is the count of the opcode plus its arguments, excluding the length word.
                // After `pos++` the loop adds `step`, so [2, 7, 1] reads opcode 7 with argument 1
                // and the next step starts at index 3.
                step = steps[pos];
        pos++;
                switch (steps[pos]) {
                // Opcode 0 applies effect 6 with the argument and stores the argument in `combo`,
                // replacing the 1 set above.
                case 0:
                    applyItemEffect(6, steps[pos + 1], false);
                    combo = steps[pos + 1];
                break;

                    // Opcodes without a case, such as 1, do nothing but are still skipped by their
                    // length.
                    case 2:
                        applyItemEffect(steps[pos + 1], 1, true);
                        break;
                    // Opcode 3 sets the state of the absolute entry given by the argument, with no
                    // `levelOffset` added, to exactly 1; opcode 4 below clears it to 0.
                    case 3:
                        byteIndex = steps[pos + 1];
                        bitState[byteIndex / 4] = (byte) (bitState[byteIndex / 4] & ~(3 << (byteIndex % 4 << 1)));
                        bitState[byteIndex / 4] = (byte) (bitState[byteIndex / 4] | 1 << (byteIndex % 4 << 1));
                        break;
                    case 7:
                        // A positive argument turns `autoSave` on; zero or a negative argument
                        // turns it off. The game is then persisted.
                        autoSave = steps[pos + 1] > 0;
                        persistGame(true);
                        break;
                    case 4:
                        byteIndex = steps[pos + 1];
                        bitState[byteIndex / 4] = (byte) (bitState[byteIndex / 4] & ~(3 << (byteIndex % 4 << 1)));
                        break;
                    case 5:
                        // Marks the argument's mask entry, then respawns objects for the current
                        // tile at the player's cell so the change takes effect at once.
                        collisionMask[steps[pos + 1]] = 1;
                        spawnCellObjects(currentTile, tileIndexAt(player.posX, player.posY));
                        break;
                    case 6:
                        cursorX2 = 0;
                        currentLevel = 0;
                        redrawFlags |= 0x10;
                        break;

                    case 8:
                        // Releases the lock taken before the loop; a script without opcode 8
                        // leaves the camera locked.
                        cameraLocked = false;
                    break;
                }
            }

            messageTimer = 2000;

            resetState();
        }
    }

    /**
     * Acts only while `combo` is 0. Setting `combo` to -1 makes repeat calls no-ops until it is
     * cleared. When campaign mode and `levelIndex` are 0, `autoFire` is on and the player still
     * has stats[0] > 0, it frees the player's node and reloads the level with fixed `frameX`,
     * `cursorSpeed` and `critChance` values.
     */
    static void resetLevel2() {
        if (combo == 0) {
            combo = -1;
            messageTimer = 2000;
            dialogText = "";
            hintText = "";
            currentSfx = "";
            dialogScene = 0;
            resetState();
            if (campaignMode == 0 && levelIndex == 0 && autoFire && player.stats[0] > 0) {
                freeNode(player.state[10], player.state[9]);
                frameX = 0;
                cursorSpeed = 56;
                loadAssets(true);
                critChance = 100;
                resetLevel(true);
            }
        }
    }

    /**
     * Clears flag 2048 on every actor in layers 0–3 (layer 4 is not visited). Setting `cooldown`
     * to -1 also means a later `releaseActor` will not decrement `activeCount` for that actor.
     */
    private static void resetState() {
        for (int i = 0; i < 4; i++) {
            for (Actor a = layers[i]; a != null; a = a.next) {
                if ((a.flags & 2048) != 0) {
                    // -2049 is ~2048, so only that bit is cleared.
                    a.flags &= -2049;
                    a.cooldown = -1;
                }
            }
        }

        flashSprite = null;
        fadeLevel = -1;
        cheatsOn = false;
        animationTick = 0;
        if (!inBattle) {
            // Outside battle, the band resets to 3 and 2, and its base is read from `levelData`
            // for the current level.
            bandStart = 4 - 1;
            bandEnd = 4 - 2;
            bandBase = levelData[currentLevel];
        }

        // `hasFixedStart` is cleared before `initView` runs, so `initView` takes its non-mask
        // branch, restoring `screenGraphics` and the normal clip. The camera is then placed
        // relative to the player, and actors in layer 3 that overlap the player are removed.
        if (hasFixedStart) {
            hasFixedStart = false;
            initView(0, 0, 0, 0, 0, 0, 0, 0);
            setCamera(player.posX - 22528, player.posY - 22016);
            removeOverlapping(player);
        }

        // 255 sets all eight redraw bits.
        redrawFlags = 255;
    }

    /**
     * Saves the current target rectangle into the prev* fields and restarts `interpStep` at 0. It
     * then loads the new target from `decorTiles` slot `slot` of the cell's row, using the same
     * four-short layout that `computeX`, `computeY`, `getTileFlags` and `getTileOther` read.
     */
    private static void updateSource(int cell, int slot) {
        prevTouchX = touchX;
        prevTouchY = touchY;
        prevBoundW = boundW;
        prevBoundH = boundH;
        interpStep = 0;
        touchX = computeX(cell, slot);
        touchY = computeY(cell, slot);
        boundW = decorTiles[mapCells[cell] & 31][(slot << 2) + 2] & 255;
        boundH = decorTiles[mapCells[cell] & 31][(slot << 2) + 2] >> 8 & 255;
        cursorDirection = decorTiles[mapCells[cell] & 31][(slot << 2) + 3] & 255;
        // The `& 255` mask means the value is never -1; 255 is kept as is and any other value is
        // multiplied by 4, so 3 becomes 12, matching the 0/4/8/12 directions set by `resetSource`.
        if (cursorDirection != -1 && cursorDirection != 255) {
            cursorDirection <<= 2;
        }
    }

    /**
     * Moves the target to a fixed 64x64 box at the path point stored at offsets aiState+2 (x) and
     * aiState+1 (y) of the current `animFrames` row; records are three bytes long. Direction comes
     * from the sign of the step to the next record, with x taking precedence.
     */
    private static void resetSource() {
        prevTouchX = touchX;
        prevTouchY = touchY;
        prevBoundW = boundW;
        prevBoundH = boundH;
        interpStep = 0;
        boundW = 64;
        boundH = 64;
        byte cx = animFrames[animIndex][aiState + 2];
        byte cy = animFrames[animIndex][aiState + 1];
        touchX = Actor.getPathX(cx, cy) - 8192;
        touchY = Actor.getPathY(cx, cy) - 8192;
        cursorDirection = -1;
        // With no next record, or when the next point equals this one, `cursorDirection` stays -1.
        if (aiState + 3 < animFrames[animIndex].length) {
            byte nx = animFrames[animIndex][aiState + 3 + 2];
            byte ny = animFrames[animIndex][aiState + 3 + 1];
            int dx = Actor.getPathX(nx, ny) - 8192 - touchX > 0 ? 1
                    : Actor.getPathX(nx, ny) - 8192 - touchX == 0 ? 0
                    : -1;
            int dy = Actor.getPathY(nx, ny) - 8192 - touchY > 0 ? 1
                    : Actor.getPathY(nx, ny) - 8192 - touchY == 0 ? 0
                    : -1;
            if (dx == 1) {
                cursorDirection = 0;
            } else if (dx == -1) {
                cursorDirection = 8;
            } else if (dy == -1) {
                cursorDirection = 4;
            } else if (dy == 1) {
                cursorDirection = 12;
            }
        }
    }

    /**
     * The slot's x offset and the cell's pixel x are each shifted left by 8, giving a position in
     * the same 256-scaled units as `offsetX`.
     */
    static int computeX(int cell, int slot) {
        return (decorTiles[mapCells[cell] & 31][slot << 2] << 8) + (tileToPixelX(cell) << 8);
    }

    static int computeY(int cell, int slot) {
        return (decorTiles[mapCells[cell] & 31][(slot << 2) + 1] << 8) + (tileToPixelY(cell) << 8);
    }

    /**
     * Reads the low byte of the packed third short, the same value `updateSource` stores in
     * `boundW`; `getTileOther` reads the high byte used for `boundH`.
     */
    private static int getTileFlags(int cell, int slot) {
        return decorTiles[mapCells[cell] & 31][(slot << 2) + 2] & 255;
    }

    private static int getTileOther(int cell, int slot) {
        return decorTiles[mapCells[cell] & 31][(slot << 2) + 2] >> 8 & 255;
    }

    /**
     * Does nothing when `flashSprite` is null, so the previous target stays. Otherwise it shifts
     * the target left and up by half the sprite's stats[4] and stats[5], and stores those sizes
     * shifted right by 8 as the bounds.
     */
    private static void followTarget() {
        if (flashSprite != null) {
            touchX = flashSprite.getLeftEdge();
            touchY = flashSprite.getTopEdge();
            boundW = flashSprite.stats[4] >> 8;
            boundH = flashSprite.stats[5] >> 8;

            touchX -= flashSprite.stats[4] / 2;
            touchY -= flashSprite.stats[5] / 2;
        }
    }

    /**
     * `next` is read before releasing, because `releaseActor` unlinks and resets `b`. When the
     * player is among the overlapping actors, it receives command 2 before being released.
     */
    private static void removeOverlapping(Actor a) {
        Actor next;
        for (Actor b = layers[3]; b != null; b = next) {
            next = b.next;
            if (a != b && a.overlaps(b)) {
                if (b == player) {
                    player.processCommand(2, null);
                }

                releaseActor(3, b);
            }
        }
    }

    /**
     * Each match is removed by shifting later entries down one slot, then clearing the vacated
     * last slot.
     */
    public static void removeFromList(Actor a) {
        for (int i = 0; i < listCount; i++) {
            if (a == actorList[i]) {
                for (int j = i + 1; j < listCount; j++) {
                    actorList[j - 1] = actorList[j];
                }

                actorList[--listCount] = null;
            }
        }
    }

    /**
     * `i--` makes the loop look at the same index again after each release. It only moves past an
     * index once that slot is null, so entries must leave `actorList` as they are released for the
     * loop to advance.
     */
    private static void releaseAll() {
        for (int i = 0; i < listCount; i++) {
            if (actorList[i] != null) {
                releaseActor(2, actorList[i]);
                i--;
            }
        }
    }

    /**
     * Copies stats[0] of `actorList[0]` into `extras[0]`, or 0 when that slot is empty. It is
     * skipped entirely during battle.
     */
    private static void updateStatus() {
        if (inBattle) {
            return;
        }

        for (int i = 0; i < 1; i++) {
            if (actorList[i] != null) {
                extras[i] = (byte) actorList[i].stats[0];
            } else {
                extras[i] = 0;
            }
        }
    }

    /**
     * Stores the window twice: in pixels (`scrollX`, `boundsW`) and shifted left by 8 (`offsetX`,
     * `boardWidth`) for comparison with actor positions. `facingX` and `facingY` both receive
     * `slot`.
     */
    private static void initView(int x, int y, int w, int h, int slot, int tile, int map0, int map1) {
        scrollX  = x;
        scrollY2 = y;
        boundsW  = w;
        boundsH  = h;
        offsetX  = x << 8;
        offsetY  = y << 8;
        boardWidth  = w << 8;
        boardHeight = h << 8;
        facingX = (byte) slot;
        facingY = (byte) slot;
        facingZ = (byte) tile;
        chargeMax = (short) map1;
        jumpThreshold = (short) map0;
        flashMode    = false;
        curOffsetY   = 0;
        curW         = 0;
        System.gc();
        if (hasFixedStart) {
            // circular mask: pixels inside the drawn circle become white
            offscreenPixels = new int[w * h];
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, w, h);
            backGraphics.setColor(0xFFFF00);
            backGraphics.fillArc(0, 0, w, h, 0, 360);
            // `getDisplayColor` gives the colour the device actually stored for yellow, which can
            // differ from 0xFFFF00 on reduced colour depths. Comparing against it is what lets the
            // readback test match.
            int maskColor = backGraphics.getDisplayColor(0xFFFF00);
            backBuffer.getRGB(offscreenPixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < w * h; i++) {
                if ((offscreenPixels[i] & 0x00FFFFFF) == maskColor) {
                    offscreenPixels[i] = 0x00FFFFFF;
                }
            }
            // The screen clip covers 188 rows, but the fill covers 208.
            setClip(screenGraphics, 0, 0, 176, 188);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 208);
        } else {
            // Drops the mask array. If a graphics context was set aside in `backBuffer2`, it
            // becomes `screenGraphics` again, and the clip starts 16 rows down.
            offscreenPixels = null;
            System.gc();
            if (backBuffer2 != null) {
                screenGraphics = backBuffer2;
                backBuffer2 = null;
            }
            setClip(screenGraphics, 0, 16, 176, 172);
            countdown = 10;
        } 
        lastTileIndex = -1;
        lastTileSlot = -1;
    }

    /**
     * Looks at actors in layers 2 and 3 that have flag 2048 and are not the player. With `clamp`
     * false, it draws a sprite marker in the back buffer for actors inside the view ellipse. With
     * `clamp` true, it draws an arrow at the view edge for actors outside the ellipse but inside
     * the camera rectangle. Both cases require `fastMode` and flag 4096 to be clear.
     */
    private static void drawMarkers(boolean clamp, int color) {
        for (int slot = 2; slot <= 3; slot++) {
            for (Actor a = layers[slot]; a != null; a = a.next) {
                if ((a.flags & 2048) != 2048 || a == player) {
                    continue;
                }

                int x = a.getLeftEdge();
                int y = a.getTopEdge();
                int centerX = cameraX + offsetX + boardWidth / 2;
                int centerY = cameraY + offsetY + boardHeight / 2;
                // `rx` and `ry` are the actor's offset from the view centre in pixels; `rx²+ry² <=
                // hw*hh` is the inside-the-ellipse test.
                int rx = x - centerX >> 8;
                int ry = y - centerY >> 8;
                int tx = boundsW / 2 + rx;
                int ty = boundsH / 2 + ry;
                int hw = boundsW / 2;
                int hh = boundsH / 2;

                if (!clamp && rx * rx + ry * ry <= hw * hh && (a.flags & 6144) == 2048) {
                    if (fastMode) {
                        sprites[1].drawFrame(backGraphics, 3, 0, tx, ty - 12 + (curOffsetY >> 8), 0, 0, 0);
                    }
                } else if (clamp && rx * rx + ry * ry > hw * hh && x > cameraX && x < cameraX + 90112
                        && y > cameraY && y < cameraY + 88064 && fastMode && (a.flags & 6144) == 2048) {
                    // arrow on the edge of the view, pointing toward the actor
                    int ox = 0 + scrollX / 2 + hw;
                    int oy = scrollY2 / 2 + hh + 12;
                    // `dist` is not zero here, because the outside test fails when `rx` and `ry`
                    // are both 0. `nx` and `ny` scale the direction so that their absolute values
                    // sum to about 100: `rx` 30 and `ry` -10 give 75 and -25.
                    int dist = Math.abs(rx) + Math.abs(ry);
                    int ny = ry * 100 / dist;
                    int nx = rx * 100 / dist;
                    int manDen = Math.abs(nx) + Math.abs(ny);
                    if (manDen == 0) {
                        manDen = 1;
                    }

                    // These give a 0-or-1 pixel offset across the arrow, used to draw each line
                    // twice for thickness. With nx 75 and ny -25, `manDen` is 100, so `perpX` is
                    // 49/101 = 0 and `perpY` is 150/101 = 1.
                    int perpX = ((Math.abs(ny) << 1) - 1) / (manDen + 1);
                    int perpY = (Math.abs(nx) << 1) / (manDen + 1);
                    int weightX = nx * Math.abs(nx);
                    int weightY = ny * Math.abs(ny);
                    int sum = Math.abs(weightX) + Math.abs(weightY);
                    if (sum == 0) {
                        sum = 1;
                    }

                    weightX = nx * 100 * manDen / (sum + 1);
                    weightY = ny * 100 * manDen / (sum + 1);
                    int sx = weightX + nx * 100 / manDen;
                    int sy = weightY + ny * 100 / manDen;
                    int hx = sx / 2;
                    int hy = sy / 2;

                    screenGraphics.setColor(color);
                    // Fills the arrowhead with 19 lines whose length shrinks as 9-|i|, forming a
                    // wedge that starts 5 pixels beyond the half-size along the direction.
                    for (int i = -9; i < 10; i++) {
                        int len = 9 - Math.abs(i);
                        int xx = ox + (-(hy * i) / 2 + hx * (hw + 5)) / 100;
                        int yy = oy + (hx * i / 2 + hy * (hh + 5)) / 100;
                        int bx = ox + (-(hy * i) / 2 + hx * (hw + 5 + len)) / 100;
                        int by = oy + (hx * i / 2 + hy * (hh + 5 + len)) / 100;

                        drawLine(screenGraphics, xx + perpX, yy + perpY, bx + perpX, by + perpY);
                        drawLine(screenGraphics, xx, yy, bx, by);
                    }

                    // Masking with 0xFEFEFE before shifting halves each 8-bit channel without a
                    // low bit spilling into the next channel, giving a darker outline colour.
                    screenGraphics.setColor((color & 0xFEFEFE) >> 1);
                    int sx1 = ox + (-(hy * -10) / 2 + hx * (hw + 5)) / 100;
                    int sy1 = oy + (hx * -10 / 2 + hy * (hh + 5)) / 100;
                    int sx2 = ox + (-(hy * 10) / 2 + hx * (hw + 5)) / 100;
                    int sy2 = oy + (hx * 10 / 2 + hy * (hh + 5)) / 100;
                    int mx = ox + (hx * (hw + 5 + 11)) / 100;
                    int my = oy + (hy * (hh + 5 + 11)) / 100;
                    drawLine(screenGraphics, mx, my, sx1, sy1);
                    drawLine(screenGraphics, mx, my, sx2, sy2);
                    drawLine(screenGraphics, mx + perpX, my + perpY, sx1 + perpX, sy1 + perpY);
                    drawLine(screenGraphics, mx + perpX, my + perpY, sx2 + perpX, sy2 + perpY);
                }
            }
        }
    }

    /**
     * Draws a single red pixel at the centre of the back buffer's view area.
     */
    private static void drawCursor() {
        backGraphics.setColor(16711680);
        drawLine(backGraphics, boundsW / 2, boundsH / 2, boundsW / 2, boundsH / 2);
    }

    /**
     * Reads one back-buffer pixel at (boundsW/2, boundsW/2) into hitTimers[0], which must have at
     * least one element. If that pixel is neither red nor grey, the actor is recorded in
     * `savedPlayer`.
     */
    private static void captureTarget(Actor a) {
        backBuffer.getRGB(hitTimers, 0, 1, boundsW / 2, boundsW / 2, 1, 1);
        int check1 = backGraphics.getDisplayColor(0xFF0000);
        int check2 = backGraphics.getDisplayColor(0x646464);
        if ((hitTimers[0] & 0x00FFFFFF) != check1 && (hitTimers[0] & 0x00FFFFFF) != check2) {
            savedPlayer = a;
        }
    }

    /**
     * Ticks every actor in all five layers, counts team members and notes whether any counted
     * actor is visible. On a culling pass, it releases actors that qualify for culling.
     */
    private static void updateActors() {
        campaignMode2 = false;
        cullTimer -= 100;
        counts2[0] = 0;
        counts2[1] = 0;

        for (int layer = 0; layer < 5; layer++) {
            Actor a = layers[layer];
            while (a != null) {
                // `next` is saved first, because `tick` or a release below may unlink `a`.
                Actor next = a.next;
                a.tick();
                if ((a.flags & 32) != 0) {
                    int team = a.state[0] == 9 ? 0 : 1;
                    // Actors in state 6 or 4 are not counted, and nothing is counted while a boss
                    // is active or in the tutorial.
                    if (a.state[0] != 6 && a.state[0] != 4 && !bossActive && !inTutorial) {
                        counts2[team]++;
                        if (isActorVisible(a)) {
                            campaignMode2 = true;
                        }
                    }
                }

                if (a.state[9] != 0) {
                    fixListOrder(a.state[10], a.state[9]);
                }

                // periodically drop actors that are too far away or outside the loaded cells
                if (cullTimer <= 0 && a.state[0] != 0 && (a.stats[1] <= 0 || a.stats[0] > 0)
                        && (a.flags & 2048) == 0 && a.state[6] != 2 && a.state[6] != 3 && (a.flags & 0x800000) == 0) {
                    if (a.aimIndex == -1) {
                        int dist;
                        // With a fixed start, distance is measured in pixels from a fixed point
                        // offset from the camera; otherwise it is the player's squared distance.
                        // No actor is culled by distance after game over.
                        if (hasFixedStart) {
                            int dx = a.posX - (cameraX + (32768 + 12288)) >> 8;
                            int dy = a.posY - (cameraY + (32768 + 11264)) >> 8;
                            dist = dx * dx + dy * dy;
                        } else {
                            dist = player.distanceSquaredTo(a);
                        }
                        if (dist > maxDistances[layer] && !gameOver) {
                            releaseActor(layer, a);
                        }
                    } else {
                        int id = a.aimIndex >> 16;
                        int found = 0;
                        for (int k = 0; found == 0 && k < 4; k++) {
                            if (neighborIds[k] == id) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            releaseActor(layer, a);
                        }
                    }
                }
                a = next;
            }
        }

        // The reset happens after all layers are processed, so every layer is culled in the same
        // call.
        if (cullTimer <= 0) {
            cullTimer = 300;
        }
    }

    /**
     * Draws red outlines for the current tile's rectangles, and only when `autoSave` is on outside
     * battle. Width comes from the low 16 bits of entries[i+4] and height from the high 16 bits;
     * culling uses the same 176-wide, 16-to-172 area as the normal clip.
     */
    private static void drawEntities() {
        if (!autoSave || inBattle || entityLayouts == null) {
            return;
        }

        int[] entries = entityLayouts[currentTile];

        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.length; i += 5) {
            // The counter advances on every call for every rectangle, visible or not.
            entries[i + 3]++;
            int x = entries[i];
            int y = entries[i + 1];
            int w = entries[i + 4] & 65535;
            int h = entries[i + 4] >>> 16;

            int px = x + offsetX2;
            int py = y + offsetY3;

            if (px <= 176 && px + w >= 0 && py <= 172 && py + h >= 16) {
                screenGraphics.setColor(16711680);
                drawRect(screenGraphics, px, py, w, h);
            }
        }
    }

    /**
     * `next` is saved before each release, because `releaseActor` resets the actor.
     */
    private static void clearAllLists() {
        for (int layer = 0; layer < 5; layer++) {
            Actor a = layers[layer];
            while (a != null) {
                Actor next = a.next;
                releaseActor(layer, a);
                a = next;
            }

            layers[layer] = null;
        }
    }

    /**
     * Returns null when the pool is empty. Otherwise it pops the top free actor, counts it against
     * the layer's budget and pushes it onto the head of that layer's list, fixing the old head's
     * back link.
     */
    static Actor obtainActor(int layer) {
        if (maxProjectiles <= 0) {
            return null;
        }

        maxProjectiles--;
        budgets[layer]++;
        Actor a = actorPool[maxProjectiles];
        actorPool[maxProjectiles] = null;
        a.next = layers[layer];
        layers[layer] = a;
        if (a.next != null) {
            a.next.firstNode = a;
        }

        return a;
    }

    // always moves the actor from layer 2 to layer 0
    static void moveToFirstList(int fromLayer, Actor a, int toLayer) {
        // The caller must pass an actor currently linked into layer 2, since the head check,
        // unlinking and budget changes all assume that list.
        if (a == layers[2]) {
            layers[2] = a.next;
            if (layers[2] != null) {
                layers[2].firstNode = null;
            }
        } else {
            a.firstNode.next = a.next;
            if (a.next != null) {
                a.next.firstNode = a.firstNode;
            }
        }

        budgets[2]--;
        budgets[0]++;
        a.next = layers[0];
        a.firstNode = null;
        layers[0] = a;
        if (a.next != null) {
            a.next.firstNode = a;
        }
    }

    /**
     * `layer` must be the list that actually holds `a`; the head test and budget decrement both
     * rely on it. Global references to the actor are cleared first, except `focusSprite`, which
     * falls back to the player.
     */
    static void releaseActor(int layer, Actor a) {
        if (a == bossUnit) {
            bossUnit = null;
        }

        if (a == bulletSprite) {
            bulletSprite = null;
        }

        if (a == cursorSprite2) {
            cursorSprite2 = null;
        }

        if (a == flashSprite) {
            flashSprite = null;
        }

        if (a == focusSprite) {
            focusSprite = player;
        }

        if (a == layers[layer]) {
            layers[layer] = a.next;
            if (layers[layer] != null) {
                layers[layer].firstNode = null;
            }
        } else {
            a.firstNode.next = a.next;
            if (a.next != null) {
                a.next.firstNode = a.firstNode;
            }
        }

        // A `cooldown` of 0 or more marks the actor as included in `activeCount`.
        if (a.cooldown >= 0) {
            activeCount--;
        }

        a.reset();
        budgets[layer]--;
        actorPool[maxProjectiles++] = a;
    }

    /**
     * Scans only layer 3, skipping actors with flag 4 or stats[0] <= 0. `maxDist` shrinks to each
     * better distance, so the closest actor wins and the first one is kept on ties. A distance of
     * 0 is excluded, and null is returned when nothing is closer than the starting limit.
     */
    private static Actor findNearestActor(int category, int maxDist) {
        Actor best = null;
        for (Actor a = layers[3]; a != null; a = a.next) {
            if ((a.flags & 4) != 0) {
                continue;
            }

            if (a.stats[0] <= 0) {
                continue;
            }

            int dist = a.distanceSquaredTo(player);
            if (dist > 0 && dist < maxDist) {
                best = a;
                maxDist = dist;
            }
        }

        return best;
    }

}
