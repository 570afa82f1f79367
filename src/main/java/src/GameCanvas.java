/*
 * A J2ME canvas whose game state lives entirely in static fields shared by its methods. resetLevel
 * rebuilds the scene for the current level: it clears per-level flags, reads the start cell and
 * facing from animTable2 and frameTable2, and then builds either a battle anchor actor or a field
 * player with optional followers and a mounted actor. It then positions the camera and refreshes
 * the four neighbouring cells, which spawns their objects, and requests a full redraw. addScore
 * keeps coins within a fixed range.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] colorBuffer;
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] levelData;
    private static byte[] mapData3;
    static byte[] assetBytes;
    private static byte[] cacheBytes;
    static short[] frameTable;
    private static int[] counts;
    private static short cooldownTicks;
    private static byte[] cellData;
    private static int frameCounter2;
    private static SoundPlayer currentScreen;
    private static byte gameMode;
    static int selectedIndex;
    private static boolean canContinue;
    private static Sprite cursor;
    private static long elapsedTicks2;
    static int[][] hitboxes;
    private static short[][] frameTable2;
    private static byte[] animTable2;
    static Sprite[] sprites;
    static int animationTick;
    static int actionDelay;
    public static boolean gameOver;
    private static int keySeqIndex;
    private static boolean[] menuEnabled;
    static Actor player;
    static Actor enemySprite;
    static byte levelIndex;
    static byte frameX;
    static byte cursorSpeed;
    static byte attackRange;
    static short baseDamage;
    static short critChance;
    static int currentLevel;
    private static int cursorX2;
    private static int bestScore;
    static int coins;
    static boolean autoFire;
    static boolean bossActive;
    static boolean doorOpen;
    static boolean playerTurn;
    static boolean inTutorial;
    static int currentTile;
    private static int[] neighborOffsets;
    private static int[] neighborValues;
    private static int[] previousIds;
    private static int[] neighborIds;
    private static int cameraX2;
    private static int cameraY3;
    public static int redrawFlags;
    static int levelIndex3;
    static boolean cheatsOn;
    static boolean inBattle;
    private static byte bonusValue;
    static final byte[] directionCodes;
    static final Actor[] battleSlots;
    private static int fadeLevel;
    static int bestTime;
    static final Actor[] actorList;
    private static byte[] extras;
    private static String dialogText;
    private static String currentSfx;
    private static int textTimer;
    static int chapter;
    private static String hintText;
    private static int combo;
    private static boolean bonusReady;
    private static byte defaultPointer;
    private static boolean cameraLocked;
    static final Actor[] layers;
    private static int bandStart;
    private static int bandEnd;
    private static int bandBase;
    /**
     * Read in triples: the first value of each triple is an index into sprites and the second is
     * passed as the fifth argument of initFull.
     */
    private static short[] spawnTable;
    static int tileWidth;
    static int tileHeight;
    static byte[] mapCells;
    static int cameraBaseX;
    static int cameraBaseY;
    static Actor focusSprite;

    private static void resetFlags() {
        menuEnabled = new boolean[11];
        for (int i = 0; i < 11; i++) {
            menuEnabled[i] = false;
        }
        keySeqIndex = 0;
    }

    /**
     * No bounds check is made: index must be 0 to 10, and resetFlags must already have allocated
     * menuEnabled.
     */
    public static boolean isUnlocked(int index) {
        return menuEnabled[index];
    }

    /**
     * With clearProgress set, currentLevel, cursorX2 and bestScore are zeroed, and at the end the
     * text state may be cleared and clearMessages called.
     */
    private static void resetLevel(boolean clearProgress) {
        bonusReady = false;
        autoFire = true;
        bossActive = false;
        doorOpen = false;
        playerTurn = true;
        gameOver = false;
        inTutorial = false;
        actionDelay = 0;
        enemySprite = null;
        cheatsOn = false;
        if (clearProgress) {
            currentLevel = 0;
            cursorX2 = 0;
            bestScore = 0;
        }
        if (levelIndex3 >= 0 && !inBattle) {
            resetLevel2();
        }
        animationTick = 0;
        int changed = 0;
        // animTable2 holds 11 bytes per levelIndex, with column 6 giving frameX and column 5
        // giving cursorSpeed; for levelIndex 2 these are bytes 28 and 27.
        if (cursorSpeed != 56) {
            frameX = animTable2[levelIndex * 11 + 6];
            cursorSpeed = animTable2[levelIndex * 11 + 5];
            changed = 1;
        }
        byte dir = cursorSpeed;
        // The low 5 bits of the start map cell select a frameTable2 row, which holds an (offX,
        // offY, dirCode) triple per frameX; frameX 2 reads entries 6, 7 and 8.
        int mapCell = mapCells[dir] & 0x1f;
        short offX = frameTable2[mapCell][frameX * 3];
        short offY = frameTable2[mapCell][frameX * 3 + 1];
        short dirCode = frameTable2[mapCell][frameX * 3 + 2];
        int startX = offX + tileToPixelX(dir);
        int startY = offY + tileToPixelY(dir);
        // The start position above was already computed from the values held before this reload,
        // so only the changed flag and later uses see the reloaded pair.
        if (frameX != animTable2[levelIndex * 11 + 6] || cursorSpeed != animTable2[levelIndex * 11 + 5]) {
            frameX = animTable2[levelIndex * 11 + 6];
            cursorSpeed = animTable2[levelIndex * 11 + 5];
            changed = 1;
        }
        if (inBattle) {
            runScript3();
            // pick the flagged actor on layer 3 with the highest cooldown as the anchor
            Actor actor = layers[3];
            int bestCooldown = -1;
            Actor best = null;
            for (; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0 && actor.cooldown > bestCooldown) {
                    best = actor;
                    bestCooldown = actor.cooldown;
                }
            }
            player = obtainActor(3);
            // If no layer-3 actor carries flag 0x800, best is null and this line throws.
            byte frame = best.state[1];
            int minSize = Math.min(best.stats[4], best.stats[5]);
            int maxSize;
            // offset is maxSize * 8 / 4, that is twice the larger of stats 4 and 5. With stats of
            // 10 and 6, minSize is 6 and offset is 20, and the sum below is shifted right by 8 to
            // turn fixed-point units into pixels.
            int offset = ((maxSize = Math.max(best.stats[4], best.stats[5])) << 3) / 4;
            int signX = Actor.shortBuffer[frame << 1] > 0 ? 1 : Actor.shortBuffer[frame << 1] == 0 ? 0 : -1;
            int signY = Actor.shortBuffer[(frame << 1) + 1] > 0 ? 1 : Actor.shortBuffer[(frame << 1) + 1] == 0 ? 0 : -1;
            int px = best.x + signX * offset >> 8;
            int py = best.y + signY * offset >> 8;
            // The test is true when bestCooldown is even, and then the anchor is pushed sideways
            // using swapped signs; a minSize of 512 gives 768 >> 8, which is 3 pixels.
            if ((bestCooldown + 1 & 1) != 0) {
                px += signY * (minSize * 3) / 2 >> 8;
                py += signX * (minSize * 3) / 2 >> 8;
            }
            player.initFull((byte) 4, px, py, sprites[15], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(frame);
            // Finds the spawnTable triple that matches sprite 15 with parameter 1, as used above;
            // if none matches, state[14] is left unchanged.
            for (int idx = 0; idx < spawnTable.length / 3; idx++) {
                if (spawnTable[idx * 3] == 15 && spawnTable[idx * 3 + 1] == 1) {
                    player.state[14] = (byte) idx;
                    break;
                }
            }
            autoFire = false;
            for (int idx = 0; idx < 4; idx++) directionCodes[idx] = 0;
            bonusValue = 3;
            // The anchor is registered in battle slot 3, the slot that bonusValue names.
            battleSlots[bonusValue] = player;
            Actor.kind = 5;
        } else {
            player = new Actor();
            // collisionAt takes 8.8 fixed-point coordinates; a result of 2 records the start cell
            // in defaultPointer, and any other result records -1.
            if (collisionAt(startX << 8, startY << 8) == 2) {
                final byte ducking = dir;
                defaultPointer = (byte) ducking;
            } else {
                defaultPointer = -1;
            }
            player.initFull((byte) 5, startX, startY, sprites[2], 0,
                    (byte) 1, 2, 1536, 32767, 100, -1);
            player.setDirection(dirCode);
            player.stats[0] = critChance;
            player.flags &= ~0x18;
            player.state[3] = 0;
            restoreSlots();
            // This loop runs only for slot 0. Each follower is placed from bestTime: when bestTime
            // is 3, the follower is offset by 3 pixels in both x and y. resetLevel itself never
            // resets bestTime.
            for (int slot = 0; slot < 1; slot++) {
                if (extras[slot] > 0) {
                    byte extra = extras[slot];
                    Actor spawned;
                    (spawned = obtainActor(2)).initFull((byte) 9,
                            (player.x >> 8) + bestTime / 2 * 3,
                            (player.y >> 8) + bestTime % 2 * 3, sprites[2], 0,
                            (byte) 1, 1, 1536, 32767, 35, -1);
                    spawned.setDirection(0);
                    spawned.stats[0] = extra;
                    spawned.state[3] = 3;
                    spawned.setState((byte) 2, player);
                    spawned.flags |= 0x800000;
                    actorList[bestTime] = spawned;
                    bestTime++;
                }
            }
            // A non-negative attackRange means a mounted actor: the field actor is kept as
            // enemySprite, and player is replaced by a layer-3 actor built from spawnTable entry
            // attackRange.
            if (attackRange >= 0) {
                markCell((enemySprite = player).state[10], enemySprite.state[9]);
                (player = obtainActor(3)).initFull((byte) 4, startX, startY,
                        sprites[spawnTable[attackRange * 3]], spawnTable[attackRange * 3 + 1],
                        (byte) 1, 3, -1, -1, 40, -1);
                player.setDirection(levelIndex == 0 ? 0 : 8);
                player.state[14] = attackRange;
                player.stats[0] = baseDamage;
                player.takeDamage(0);
                if (attackRange == 0) player.flags |= 0x20;
                autoFire = false;
                handleEvent(player, 1);
            }
            // Set back to -1 so that the mount is applied only once.
            attackRange = -1;
        }
        updateStatus();
        // The game is saved only when the start cell or frame was reloaded, cameraLocked is set,
        // and either levelIndex3 is not 0 or combo is non-negative.
        if (changed != 0 && cameraLocked && (levelIndex3 != 0 || combo >= 0)) {
            persistGame(true);
        }
        focusSprite = player;
        // The offsets are 88 and 86 pixels in 8.8 fixed point. setCamera runs before
        // updateNeighbors, which reads cameraBaseX and cameraBaseY, and runs again after it.
        setCamera(player.x - 22528, player.y - 22016);
        // Setting every id to -1 makes every neighbour look new, so the first updateNeighbors call
        // spawns objects for each distinct neighbouring cell.
        for (int slot = 0; slot < 4; slot++) {
            previousIds[slot] = -1;
            neighborIds[slot] = -1;
        }
        updateNeighbors();
        setCamera(player.x - 22528, player.y - 22016);
        bandStart = 3;
        bandEnd = 2;
        bandBase = levelData[0];
        if (inBattle) {
            // Battles use a zero band; field levels take bandBase from the first byte of
            // levelData.
            bandStart = 0;
            bandEnd = 0;
            bandBase = 0;
        } else {
            trySpawnPatrol();
            trySpawnAttacker();
        }
        // Every redraw bit is set, so the whole screen is redrawn.
        redrawFlags = 0xFF;
        if (clearProgress) {
            if (combo == 0) {
                levelIndex3 = -1;
                fadeLevel = -1;
                dialogText = "";
                currentSfx = "";
                hintText = "";
                textTimer = 0;
            }
            clearMessages();
        }
    }

    private static void addScore(int amount) {
        // Clamps coins to 0 through 999999999: 999999990 plus 20 becomes 999999999. A sum that
        // overflows int wraps negative and is then clamped to 0.
        if ((coins += amount) > 999999999) coins = 999999999;
        if (coins < 0) coins = 0;
    }

    private static void updateNeighbors() {
        currentTile = tileTypeAt(player.x, player.y);
        // The player position is snapped down to a tile boundary in pixels: x 25600 is 100 pixels,
        // which becomes 96 when tileWidth is 16.
        cameraX2 = (player.x >> 8) / tileWidth * tileWidth;
        cameraY3 = (player.y >> 8) / tileHeight * tileHeight;
        for (int dirIdx = 0; dirIdx < 4; dirIdx++) {
            // neighborOffsets stores a (dx, dy) pair for each direction. The pair is added to the
            // camera base in pixels, and the sum is shifted into 8.8 form before lookup.
            neighborValues[dirIdx] = tileTypeAt
                    (cameraBaseX + neighborOffsets[dirIdx << 1] << 8,
                            cameraBaseY + neighborOffsets[(dirIdx << 1) + 1] << 8);
            previousIds[dirIdx] = neighborIds[dirIdx];
            neighborIds[dirIdx] = cellIdAt
                    (cameraBaseX + neighborOffsets[dirIdx << 1] << 8,
                            cameraBaseY + neighborOffsets[(dirIdx << 1) + 1] << 8);
            if (previousIds[dirIdx] != neighborIds[dirIdx]) {
                // only spawn for a cell that was not already seen and is not covered by another direction
                int dup = 0;
                // Later directions still hold their ids from the last call while this runs. So if
                // directions 0 and 1 both reach a new cell 5, direction 0 spawns it and direction
                // 1 then sees neighborIds[0] equal to 5 and skips it.
                for (int other = 0; dup == 0 && other < 4; other++)
                    if (previousIds[other] == neighborIds[dirIdx] ||
                            other != dirIdx && neighborIds[other] == neighborIds[dirIdx]) dup = 1;
                if (dup == 0) spawnCellObjects(neighborValues[dirIdx], neighborIds[dirIdx]);
            }
        }
    }
}
