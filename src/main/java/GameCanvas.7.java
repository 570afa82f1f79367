/*
 * Runs the per-tick game logic for a player actor. updateGame first clamps the player to the map
 * and lets an active script hold the tick. It then decays or raises a level meter and sends input
 * down one of two control paths, chosen by autoFire. Last, it handles boss or tutorial level
 * endings and player death. All state is static and shared within a tick: keyStates, ammoCounts,
 * bossUnit, bulletSprite, aimActor and the progress counters are written by one method and read by
 * the next. Positions are fixed point with 8 fraction bits, so a pixel value n is stored as n <<
 * 8. Ammo is packed per slot and moves through grantItem, restoreSlots and cycleSelection.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // ─── Fields ───────────────────────────────────────────────────────────────
    static int blastScale;
    private static int[] levelOffsets;
    private static byte[] progressGains;     // progress gained per event type and level
    /**
     * Progress (cursorX2) needed to leave each level, indexed by currentLevel; falling below entry
     * currentLevel - 1 drops a level.
     */
    private static int[] levelThresholds;
    private static byte[] cellData;
    /**
     * Per-level value copied into bandBase whenever currentLevel changes.
     */
    private static byte[] levelData;
    private static byte[] levelData2;
    static byte[] assetBytes;
    private static byte[] cacheBytes;        // rounds per refill, by slot
    static short[] actionTimes;
    private static short[] animTable;        // reload time, by slot
    static short[] heights;
    static short[] bossStats;
    static short[] enemyStats;
    private static int tickCounter;
    private static Random random;
    private static int[] randomTable;
    private static short cooldownTicks;
    private static byte[] mapData;
    private static int[] mapOffsets;
    private static int scanLine;
    private static boolean imagesLoaded;
    static boolean isTransitioning;
    private static byte[] tileData;
    private static String[] stringTable;
    private static byte gameMode;
    static int selectedIndex;
    private static boolean paused;
    private static String message;
    static boolean menuFocused;
    private static Sprite pauseMenu;
    private static Sprite currentScreen2;
    static Graphics screenGraphics;
    /**
     * Per-key state read by index: the code tests for exactly 1, for any non-zero value, for
     * positive values and for negative values, and some paths zero an entry to consume the press.
     */
    static byte[] keyStates;
    private static int firstPressedKey;
    private static long lastTickTime;
    static long frameTicks;
    private static boolean needsRepaint;
    static int[][] entityLayouts;
    static short[][] collisionTable;
    /**
     * Eleven bytes per levelIndex; columns 7 to 10 give the frameX and cursorSpeed used when a
     * tutorial or boss level ends.
     */
    private static byte[] animTable2;
    static boolean campaignMode2;
    static int frameCounter;
    static int actionDelay;
    /**
     * Counts chase time in steps of 100 per tick; the chase is abandoned once it reaches 3000,
     * i.e. after 30 ticks.
     */
    private static int comboTicks;
    static int ageTicks;
    public static boolean gameOver;
    /**
     * Entry 3 being true makes addProgress do nothing.
     */
    private static boolean[] menuEnabled;
    static Actor player;
    static byte levelIndex;
    static byte frameX;
    static byte cursorSpeed;
    static byte attackRange;
    static short baseDamage;
    // per slot: low 16 bits are loaded rounds, high 16 bits are spare refills
    static final int[] ammoCounts;
    static short critChance;
    /**
     * Current target of the player's actions; in aim mode it is set to aimActor after each shot.
     */
    static Actor bossUnit;
    /**
     * Actor the player is being led toward or follows; cleared every tick on the steering path.
     */
    static Actor bulletSprite;
    /**
     * Actor the player runs toward before acting; set only while playerTurn is false and bit
     * 0x2000000 is set on the player's flags.
     */
    static Actor chaseActor;
    private static Actor cursorSprite;
    /**
     * Movable aim marker, used only while slot 5 is selected.
     */
    private static Actor aimActor;
    /**
     * Region index from findHitRegion, or -1; resetPosition checks it to decide between stopping
     * and resetting.
     */
    static int hitZone;
    /**
     * Level from 0 to 5; addProgress stops raising it at 5, and the decay loop in updateGame never
     * takes it below 0.
     */
    static int currentLevel;
    /**
     * Progress counter compared against levelThresholds to move between levels.
     */
    private static int cursorX2;
    /**
     * Decay timer: grows by 100 per tick and drops one point of progress each time it reaches 400;
     * a level-up sets it to -100.
     */
    private static int bestScore;
    static boolean autoFire;
    static boolean bossActive;
    static boolean doorOpen;
    /**
     * True while the player steers directly; false while the player runs to chaseActor or follows
     * bulletSprite.
     */
    static boolean playerTurn;
    static boolean inTutorial;
    static boolean inBattle;
    private static byte difficultyLevel;
    static int layoutIndex;
    private static long lastActionTime;
    /**
     * Maps key index to a direction index; a negative entry means the key does not steer.
     */
    private static byte[] bonusData;
    public static int redrawFlags;
    static boolean hitRegionsEnabled;
    /**
     * Stored in pairs; an item of type 7 raises the second value of a random pair.
     */
    private static short[] dropRates;
    /**
     * Active script index, or -1 when no script runs; while it is 0 or more, isBlocked may halt
     * the tick.
     */
    static int levelIndex3;
    static int comboState;
    private static int touchX;
    private static int touchY;
    private static int boundW;
    private static int boundH;
    static boolean scriptBlocking;
    static boolean cheatsOn;
    static boolean progressLocked;
    private static int messageTimer;
    static Actor flashSprite;
    private static String currentSfx;
    private static int lastHitX;
    private static int lastHitY;
    static int chapter;
    private static int combo;
    private static boolean bonusReady;
    private static byte defaultPointer;
    static boolean enableInput;
    /**
     * Copy of levelData for the current level, refreshed on every level change.
     */
    private static int bandBase;
    /**
     * Map size in pixels, used to clamp the player and the aim marker in fixed point.
     */
    private static int mapWidth;
    private static int mapHeight;

    /** Main game-logic tick. */
    private static void updateGame() {
        // Shift binds after the subtraction, so the upper bound is (mapWidth - 1) << 8, one pixel
        // inside the right edge; the lower bound is 1 fixed unit.
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, mapWidth - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, mapHeight - 1 << 8);
        // Must run before isBlocked, so neighbors are refreshed even on ticks a script halts.
        updateNeighbors();
        if (isBlocked()) {
            return;
        }
        if (currentLevel > 0) {
            // A bestScore of -100 to -1 means a level-up happened within the last tick, so the HUD
            // level area is redrawn.
            if (bestScore < 0 && 100 >= -bestScore) {
                redrawFlags |= 0x10;
            }
            if (!campaignMode2) {
                // Decay: starting from -100 after a level-up, it takes five ticks (-100, 0, 100,
                // 200, 300, 400) before the first point is lost, then one point every four ticks.
                bestScore += 100;
                while (bestScore >= 400) {
                    int prevLevel = 1;
                    cursorX2--;
                    int oldLevel = currentLevel;
                    // Drops as many levels as needed so that cursorX2 again meets the threshold
                    // for the level below.
                    while (currentLevel >= 1 && cursorX2 < levelThresholds[currentLevel - 1]) {
                        currentLevel--;
                    }
                    if (currentLevel <= 0) {
                        cursorX2 = 0;
                        currentLevel = 0;
                    }
                    if (oldLevel != currentLevel) {
                        redrawFlags |= 0x10;
                        if (currentLevel != 0) {
                            addMessage(getString(56) + currentLevel, 0, true);
                        }
                    }
                    // The bandBase refresh and the 400 subtraction run on every pass, so a large
                    // bestScore loses one point per 400.
                    bandBase = levelData[currentLevel];
                    bestScore -= 400;
                }
            }
        }
        if (!bossActive && !inTutorial) {
            if (!gameOver) {
                if (autoFire) {
                    input: {
                        if (playerTurn) {
                            byte prevState = player.state[3];
                            // A reload is pending: once the state timer passes the reload time for
                            // the selected slot, spare refills are moved into empty slots.
                            if (doorOpen && player.stateTimer > animTable[prevState]) {
                                restoreSlots();
                                doorOpen = false;
                                redrawFlags |= 4;
                                player.stateTimer = 0;
                            }
                            // Aim mode, with slot 5 selected and bit 8 set: direction keys move
                            // aimActor instead of the player.
                            if ((player.flags & 8) != 0 && prevState == 5) {
                                int key;
                                if ((key = getHeldKeyIndex()) >= 0) {
                                    int i = key << 1;
                                    // Step = dirDeltas * 2048 * 100 / blastScale >> 8; with
                                    // blastScale 100 that is dirDeltas * 8 fixed units, and with
                                    // 200 it is dirDeltas * 4.
                                    int deltaX = (Actor.dirDeltas[i] << 11) * 100 / blastScale >> 8;
                                    int deltaY = (Actor.dirDeltas[i + 1] << 11) * 100 / blastScale >> 8;
                                    aimActor.posX += deltaX;
                                    aimActor.posY += deltaY;
                                    // Each axis is undone on its own if it would take the marker
                                    // more than 151 pixels (38656 = 151 << 8) from the player.
                                    if (Math.abs(aimActor.posX - player.posX) > 38656) {
                                        aimActor.posX -= deltaX;
                                    }
                                    if (Math.abs(aimActor.posY - player.posY) > 38656) {
                                        aimActor.posY -= deltaY;
                                    }
                                    // Then the marker is kept 12 pixels (3072 = 12 << 8) inside
                                    // every map edge.
                                    if (aimActor.posX < 3072) {
                                        aimActor.posX = 3072;
                                    }
                                    if (aimActor.posX > mapWidth - 12 << 8) {
                                        aimActor.posX = mapWidth - 12 << 8;
                                    }
                                    if (aimActor.posY < 3072) {
                                        aimActor.posY = 3072;
                                    }
                                    if (aimActor.posY > mapHeight - 12 << 8) {
                                        aimActor.posY = mapHeight - 12 << 8;
                                    }
                                }
                                player.flags &= ~0x18;
                                player.flags |= 8;
                                // The shot goes at the old bossUnit first; only after that does
                                // aimActor become the target.
                                if (keyStates[6] == 1) {
                                    actionDelay = -30;
                                    player.processCommand(4, bossUnit);
                                    bossUnit = aimActor;
                                } else if (keyStates[1] < 0) {
                                    player.flags &= ~0x18;
                                    centerCameraOn(player);
                                    break input;
                                }
                                // Key 12 steps forward through slots, key 11 steps by 5, which
                                // modulo 6 is one step back (slot 2 becomes 7 % 6 = 1); neither
                                // works while a reload is pending.
                                if (keyStates[12] < 0 && enableInput && (chapter <= 0 || chapter > 0 && levelIndex3 < 0)) {
                                    if (!doorOpen) {
                                        cycleSelection(1);
                                        bossUnit = null;
                                        break input;
                                    }
                                } else if (keyStates[11] < 0 && !doorOpen) {
                                    cycleSelection(5);
                                    bossUnit = null;
                                    break input;
                                }
                                // In aim mode the player stands still and only turns toward its
                                // target.
                                player.setSpeed(0);
                                player.refreshFollowTarget();
                                player.steerTowardTarget(-1);
                                player.tick();
                                centerCameraOn(aimActor);
                            } else {
                                // The assignment inside the test means a script starts the moment
                                // selectNearestTarget finds one, and only when none is running.
                                if (levelIndex3 == -1 && (levelIndex3 = selectNearestTarget()) != -1) {
                                    currentSfx = "";
                                    resetLevel();
                                    clearLayer(3, false);
                                    clearLayer(2, false);
                                    if (levelIndex3 != 0 || levelIndex != 0) {
                                        queueTrack(3);
                                    }
                                    runScript3();
                                }
                                if ((bulletSprite = findNearestActor(3, 2025)) != null) {
                                    // Points the player toward the nearest actor of type 3 found
                                    // in range.
                                    player.setTarget(bulletSprite.getLeftEdge(), bulletSprite.getTopEdge());
                                }
                                // Short-circuit order means cycleSelection is called only if key
                                // 12 is negative, input is on, the game is running and no reload
                                // is pending; if it enters aim mode by returning true, the rest of
                                // the tick's steering is skipped.
                                if (keyStates[12] >= 0 || !enableInput || gameOver || doorOpen || !cycleSelection(1)) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        if (prevState == 0) {
                                            // Slot 0 searches with range 900, every other slot
                                            // with 12100.
                                            bossUnit = findTarget(player, 0, 900);
                                        } else {
                                            bossUnit = findTarget(player, 0, 12100);
                                        }
                                        if (keyStates[6] != 0 && enableInput && (chapter <= 0 || chapter > 0 && levelIndex3 < 0)) {
                                            if (prevState == 0) {
                                                // A target in state 9 that is out of reach is chased
                                                // instead: control passes to the chaseActor branch
                                                // until the two overlap or the chase times out.
                                                if (bossUnit != null && bossUnit.state[0] == 9 && !overlaps(player, bossUnit, 15, 3)) {
                                                    chaseActor = bossUnit;
                                                    bossUnit = null;
                                                    playerTurn = false;
                                                    comboTicks = 0;
                                                    player.flags |= 0x2000000;
                                                } else if (overlaps(player, bossUnit, 15, 3)) {
                                                    player.processCommand(4, bossUnit);
                                                }
                                            } else if (bossUnit != null && !bossUnit.isHidden()) {
                                                player.processCommand(4, bossUnit);
                                                actionDelay = -30;
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        // With no ready state, the action key triggers a blast
                                        // around the player and starts the ready state; for slot 5
                                        // it also places the aim marker and consumes the key so
                                        // the next tick does not fire.
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        player.updateSpriteIndex();
                                        actionDelay = -30;
                                        applyBlast(player.posX, player.posY, 0, 9216, player);
                                        if (player.state[3] == 5) {
                                            addMessage(getString(89), 0, true);
                                            aimAheadOfPlayer();
                                            keyStates[6] = 0;
                                            break input;
                                        }
                                    }
                                    // Once actionDelay, reset to -30 by each action, passes 30,
                                    // the ready state and the target are dropped.
                                    if ((bossUnit != null || (player.flags & 8) != 0) && actionDelay > 30) {
                                        computeCameraTarget();
                                        player.flags &= ~0x18;
                                        bossUnit = null;
                                        player.updateSpriteIndex();
                                    }
                                    // Hands control to following bulletSprite; playerTurn stays
                                    // false until the follow ends or a key cancels it.
                                    if (keyStates[1] < 0 && bulletSprite != null && !bulletSprite.isHidden()) {
                                        playerTurn = false;
                                        player.setFollowTarget(bulletSprite);
                                        bossUnit = null;
                                    }
                                    int key;
                                    if ((key = getHeldKeyIndex()) >= 0) {
                                        if (key != player.state[1]) {
                                            // Records when the facing direction last changed.
                                            lastActionTime = lastTickTime;
                                        }
                                        // A target outside the sector for the new direction is
                                        // dropped, so moving away releases the lock.
                                        if (bossUnit != null && !isInSector(player, bossUnit, key)) {
                                            bossUnit = null;
                                        }
                                        player.flags &= ~0x18;
                                        player.setDirection(key);
                                        player.accelerate(61439);
                                        player.flags &= ~8;
                                    } else if (player.getSpeed() != 0) {
                                        computeCameraTarget();
                                        player.setSpeed(0);
                                        player.updateSpriteIndex();
                                        if (actionDelay < 0) {
                                            player.flags &= ~0x18;
                                        }
                                    } else {
                                        player.updateSpriteIndex();
                                    }
                                    if (bossUnit != null && player.velX == 0 && player.velY == 0) {
                                        centerCameraOn(bossUnit);
                                    }
                                    player.tick();
                                    // The return value is not used here.
                                    directionOf(player.state[10], player.state[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.tick();
                            directionOf(player.state[10], player.state[9]);
                            computeCameraTarget();
                        } else if (chaseActor != null) {
                            // Reaching the chased actor performs the action and adds
                            // actionTimes[0] to the state timer as a cost.
                            if (overlaps(player, chaseActor, 15, 3)) {
                                playerTurn = true;
                                player.stateTimer += actionTimes[0];
                                player.processCommand(4, chaseActor);
                                actionDelay = -30;
                                chaseActor = null;
                                player.flags &= 0xfdffffff;
                            } else if (player.distanceTo(chaseActor) > 900 || comboTicks >= 3000
                                    || (player.flags & 0x2000000) != 33554432) {
                                playerTurn = true;
                                chaseActor = null;
                                player.flags &= 0xfdffffff;
                            }
                            comboTicks += 100;
                            player.tick();
                        } else {
                            // With nothing to follow, control returns to the player only once
                            // isDone reports true; flags are then reset to exactly 2.
                            if (bulletSprite == null) {
                                int done = 0;
                                if (player.isDone()) {
                                    done = 1;
                                }
                                if (done != 0) {
                                    playerTurn = true;
                                    player.flags = 2;
                                    player.updateSpriteIndex();
                                    break input;
                                }
                            }
                            // Any of keys 1 to 10 going negative cancels the follow and tells
                            // bulletSprite to stop.
                            if (bulletSprite != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0
                                    || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0
                                    || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                playerTurn = true;
                                bulletSprite.processCommand((byte) 0, null);
                                player.flags = 2;
                                player.updateSpriteIndex();
                            } else {
                                player.tick();
                                directionOf(player.state[10], player.state[9]);
                                if (bulletSprite != null) {
                                    player.processCommand(1, bulletSprite);
                                }
                            }
                        }
                    }
                    // Keeps posY at least stats[3]: with stats[3] = 512 and posY = 300, max(0,
                    // -212) + 512 gives 512; larger values pass through unchanged.
                    player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
                } else if (playerTurn) {
                    // Touch trigger: with comboState 40, a living player standing inside the
                    // stored touch rectangle runs the script.
                    if (comboState == 40 && (player.flags & 0x800) != 0
                            && player.overlapsRect(touchX, touchY, touchX + (boundW << 8), touchY + (boundH << 8))
                            && isActionAllowed() && player.stats[0] > 0) {
                        // Clears the remembered hit point once the touch rectangle sits on it.
                        if (lastHitX != -1 && lastHitY != -1 && touchX == computeX(lastHitX, lastHitY)
                                && touchY == computeY(lastHitX, lastHitY)) {
                            lastHitY = -1;
                            lastHitX = -1;
                        }
                        player.flags |= 4;
                        runScript3();
                    }
                    // bulletSprite is checked before it is cleared below, so this compares the
                    // value left from an earlier tick.
                    if (comboState == 32 && (player.flags & 0x800) != 0 && isActionAllowed() && bulletSprite == flashSprite) {
                        flashSprite = null;
                        runScript3();
                    }
                    bulletSprite = null;
                    // Entering a hit region while key 1 is negative starts battle mode with
                    // selection and counters reset.
                    if ((hitZone = findHitRegion()) != -1 && player.stats[0] > 0 && keyStates[1] < 0) {
                        inBattle = true;
                        selectedIndex = 1;
                        clearKeys();
                        frameCounter = 0;
                        Actor.lastAction = -1;
                        ageTicks = 0;
                    }
                    if (player.stats[0] > 0 && !autoFire) {
                        queueTrack(4);
                    }
                    if (!cheatsOn && keyStates[1] < 0 && !player.isSilenced() && player.stats[0] > 0) {
                        player.processCommand(2, null);
                        stopPlayback();
                    }
                    // On this path a script starts only while the player is silenced and none is
                    // running.
                    if (levelIndex3 == -1 && player.isSilenced() && (levelIndex3 = selectNearestTarget()) != -1) {
                        currentSfx = "";
                        resetLevel();
                        clearLayer(2, false);
                        queueTrack(3);
                        runScript3();
                    }
                    // A pending turn (Actor.lastAction) is steered toward over several ticks and
                    // cleared once the facing matches.
                    if (Actor.lastAction >= 0 && ageTicks >= 5) {
                        if (player.state[1] != Actor.lastAction) {
                            player.applyTurnSteer(false);
                        } else {
                            Actor.lastAction = -1;
                            player.state[17] = 0;
                        }
                    } else if (difficultyLevel == 1) {
                        Actor.enabledFlag = false;
                        Actor.flagC = false;
                        Actor.flagB = false;
                        Actor.clampSweep = false;
                        if (keyStates[3] != 0) {
                            Actor.enabledFlag = true;
                            player.adjustVolume(1);
                        } else if (keyStates[9] != 0) {
                            Actor.flagC = true;
                            player.adjustVolume(-1);
                        }
                        if (keyStates[7] > 0 && keyStates[5] == 0) {
                            // A quick turn needs key 7 pressed first while moving at least 512 in
                            // combined |velX| + |velY|; adding 15 and masking with 0xf turns one
                            // step back, so 0 becomes 15.
                            if (firstPressedKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.clampSweep = true;
                                player.state[1] += 15;
                                player.state[1] &= 0xf;
                                // Heading = (256 - facing * 16) << 8; facing 15 gives (256 - 240)
                                // << 8 = 4096.
                                player.heading = 256 - (player.state[1] << 4) << 8;
                                player.idleTicks = 1;
                            } else {
                                player.adjustSweep(1);
                            }
                        } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                            // The mirror of the key 7 case: facing goes one step forward, so 15
                            // wraps to 0.
                            if (firstPressedKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.clampSweep = true;
                                player.state[1]++;
                                player.state[1] &= 0xf;
                                player.heading = 256 - (player.state[1] << 4) << 8;
                                player.idleTicks = 1;
                            } else {
                                player.adjustSweep(-1);
                            }
                        } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                            player.adjustSweep(0);
                        }
                    }
                    bossUnit = null;
                    player.state[5] = 0;
                }
            }
        } else {
            // Boss or tutorial level: the player halts and, after more than 30 frames, the level
            // is finished with values chosen from animTable2.
            bossUnit = null;
            bulletSprite = null;
            player.setSpeed(0);
            computeCameraTarget();
            if (frameCounter > 30) {
                if (bossActive || inTutorial) {
                    randomRange(player.state[10], player.state[9]);
                }
                // Row offset is levelIndex * 11, so levelIndex 2 reads columns 22 + 7 to 22 + 10.
                if (levelIndex3 == 0 && levelIndex != 1) {
                    frameX = 0;
                    cursorSpeed = 49;
                } else if (bossActive) {
                    frameX = animTable2[levelIndex * 11 + 10];
                    cursorSpeed = animTable2[levelIndex * 11 + 9];
                } else if (inTutorial) {
                    frameX = animTable2[levelIndex * 11 + 8];
                    cursorSpeed = animTable2[levelIndex * 11 + 7];
                }
                if (levelIndex3 == 0 && levelIndex == 0) {
                    frameX = 0;
                    cursorSpeed = 56;
                    loadAssets(true);
                } else if (defaultPointer != -1 && (levelIndex3 != -1 || bonusReady)) {
                    cursorSpeed = defaultPointer;
                    attackRange = 3;
                    loadAssets(true);
                } else {
                    loadAssets(false);
                }
                critChance = 100;
                // A non-negative attackRange resets health and baseDamage to 40 before the level
                // closes.
                if (attackRange >= 0) {
                    player.stats[0] = 40;
                    baseDamage = 40;
                }
                releaseAll();
                updateStatus();
                finishLevel(true);
                return;
            }
        }
        // A target with flag 0x20 and state other than 6 sends event 10, which at most lifts level
        // 0 to 1.
        if (bossUnit != null && (bossUnit.flags & 0x20) == 32 && bossUnit.state[0] != 6) {
            addProgress(10);
        }
        // The camera follows the player unless a target is locked and the player stands still.
        if (bossUnit == null || player.velX != 0 || player.velY != 0) {
            computeCameraTarget();
        }
        cursorSprite = null;
        // With health at or below zero, autoFire sends command 8 to the player; otherwise, with no
        // script running, frameCounter restarts.
        if (!bossActive && player.stats[0] <= 0 && autoFire) {
            player.processCommand(8, null);
            return;
        }
        if (!bossActive && player.stats[0] <= 0 && !autoFire && levelIndex3 == -1) {
            frameCounter = 0;
        }
    }

    /**
     * Compares pixel rows and columns: each actor covers a band of its center row plus or minus 3,
     * the bands must touch, and the horizontal gap must be within 15 pixels either way. Rows 100
     * and 107 give bands 97 to 103 and 104 to 110, which miss; rows 100 and 106 touch, so only the
     * x gap decides.
     */
    public static boolean overlaps(Actor first, Actor second, int rangeX, int rangeY) {
        if (first != null && second != null) {
            int firstTop = (first.posY >> 8) - 3;
            int firstBottom = (first.posY >> 8) + 3;
            int secondTop = (second.posY >> 8) - 3;
            int secondBottom = (second.posY >> 8) + 3;
            if (firstBottom < secondTop) {
                return false;
            }
            if (firstTop > secondBottom) {
                return false;
            }
            // The subtraction happens before the shift, so the gap is rounded down: a gap of -15
            // pixels minus one fixed unit becomes -16 and fails.
            if (first.posX - second.posX >> 8 >= -15 && first.posX - second.posX >> 8 <= 15) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** Places the aim marker in front of the player, in the direction it faces. */
    public static void aimAheadOfPlayer() {
        aimActor.posX = player.posX;
        aimActor.posY = player.posY;
        // Offsets the marker by 62 times the direction delta for the facing, in fixed units; the
        // marker also becomes the target and the follow point.
        aimActor.posX += Actor.dirDeltas[player.state[1] << 1] * 62;
        aimActor.posY += Actor.dirDeltas[(player.state[1] << 1) + 1] * 62;
        bossUnit = aimActor;
        player.setFollowTarget(aimActor);
    }

    /**
     * Raises progress for an event type. Outside campaignMode2 only event 3 counts. Events 9 and
     * up use special rules, and smaller events add progressGains[event * 5 + currentLevel]. For
     * event 2 at level 1 that is entry 11.
     */
    static void addProgress(int event) {
        if (menuEnabled[3]) {
            return;
        }
        // Blocked while locked, or when the player has flag 0x8000 set and autoFire is off.
        if (!autoFire && (player.flags & 0x8000) != 0 || progressLocked) {
            return;
        }
        if (event != 3 && !campaignMode2) {
            return;
        }
        // Any progress restarts the decay timer from zero, so steady events keep the level from
        // falling.
        if (bestScore > 0) {
            bestScore = 0;
        }
        if (currentLevel == 5) {
            return;
        }
        int oldLevel = currentLevel;
        if (event >= 9) {
            // Event 12 forces one level up, capped at 4, and sets progress to the new level's
            // threshold.
            if (event == 12) {
                currentLevel++;
                bestScore = -100;
                currentLevel = Math.min(currentLevel, 4);
                redrawFlags |= 0x10;
                cursorX2 = levelThresholds[currentLevel];
                bandBase = levelData[currentLevel];
                queueTrack(9);
            } else if (currentLevel == 0) {
                currentLevel = 1;
                bestScore = -100;
                redrawFlags |= 0x10;
                cursorX2 = 90;
                addMessage(getString(56) + currentLevel, 0, true);
                bandBase = levelData[currentLevel];
            }
        } else if ((cursorX2 += progressGains[event * 5 + currentLevel]) >= levelThresholds[currentLevel]) {
            // Leaving level 0 sets progress 15 above its threshold, giving room before decay drops
            // it back.
            if (currentLevel == 0) {
                cursorX2 = levelThresholds[currentLevel] + 15;
            }
            currentLevel++;
            bestScore = -100;
            redrawFlags |= 0x10;
            addMessage(getString(56) + currentLevel, 0, true);
            bandBase = levelData[currentLevel];
            queueTrack(9);
        }
        if (oldLevel < currentLevel) {
            queueTrack(9);
        }
    }

    /**
     * Grants an item and always plays the pickup sound.
     */
    static void collectItem(int type, int amount) {
        grantItem(type, amount, true);
    }

    private static void grantItem(int type, int amount, boolean withSound) {
        // Item names are string entries 45 onward, one per type.
        String text = getString(type + 45);
        if (withSound) {
            queueTrack(7);
        }
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    // Types 0 to 4 fill ammo slots 1 to 5; slot 0 never holds ammo.
                    int slot = 1 + type;
                    int current;
                    int packed;
                    if ((current = ammoCounts[slot]) == 0) {
                        // An empty slot gets one refill loaded at once, and the rest are stored as
                        // spares: amount 3 with cacheBytes 10 gives rounds 10 and spares 2, packed
                        // as 0x2000A. If that slot is selected, a reload is marked pending.
                        packed = amount - 1 << 16 | cacheBytes[slot];
                        if (slot == player.state[3]) {
                            doorOpen = true;
                        }
                    } else {
                        // A slot with anything in it keeps its rounds and gains spares, capped at
                        // 4095; a slot with 0 rounds but spares stays at 0 rounds until
                        // restoreSlots runs.
                        int rounds = current & 0xffff;
                        int refills = current >> 16;
                        packed = rounds + (Math.min(refills + amount, 4095) << 16);
                    }
                    ammoCounts[slot] = packed;
                    // Under autoFire the selection moves up to the new slot if it is higher than
                    // the current one.
                    if (autoFire && player.state[3] < slot && slot <= 5) {
                        player.state[3] = (byte) slot;
                    }
                    redrawFlags |= 4;
                    break;
                }
            case 6:
                addFunds(amount);
                // Funds build their own message and return, so the generic item message below is
                // skipped.
                addMessage(formatAmount(amount) + " " + getString(51), 0, false);
                return;
            case 7:
                {
                    int index = randomRange(0, 7);
                    int increase = randomRange(1, 16);
                    dropRates[(index << 1) + 1] += increase;
                    break;
                }
            case 8:
                // Type 8 costs a level and sets progress to the lower level's threshold, or to 0
                // at level 0.
                currentLevel--;
                redrawFlags |= 0x10;
                if (currentLevel <= 0) {
                    cursorX2 = 0;
                    currentLevel = 0;
                } else {
                    cursorX2 = levelThresholds[currentLevel];
                    addMessage(getString(56) + currentLevel, 0, true);
                }
                bandBase = levelData[currentLevel];
                break;
            case 9:
                // Type 9 adds 30 to stats[0], capped at stats[1]; critChance is then set to the
                // new stats[0].
                player.stats[0] += 30;
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                critChance = player.stats[0];
                redrawFlags |= 2;
                break;
            default:
                break;
        }
        addMessage(text, 0, false);
    }

    /** Returns the index of the region of the current layout that the player stands in, or -1. */
    public static int findHitRegion() {
        // Returns -1 whenever regions are disabled, cheats are on, or no layout is loaded.
        if (!hitRegionsEnabled) {
            return -1;
        }
        if (cheatsOn) {
            return -1;
        }
        if (entityLayouts == null) {
            return -1;
        }
        int[] regions;
        if ((regions = entityLayouts[layoutIndex]) == null) {
            return -1;
        }
        // five ints per region: x, y, ..., and packed width (low 16 bits) / height (high 16 bits)
        for (int i = 0; i < regions.length; i += 5) {
            // Region corners are turned into fixed point after adding size, so x = 10 and width 4
            // give the edges 10 << 8 and 14 << 8; the height is read with an unsigned shift.
            if (player.overlapsRect(regions[i] << 8, regions[i + 1] << 8, regions[i] + (regions[i + 4] & 0xffff) << 8,
                    regions[i + 1] + (regions[i + 4] >>> 16) << 8)) {
                // The first matching region wins, and its number is the int offset divided by 5:
                // offsets 10 to 14 give region 2.
                return i / 5;
            }
        }
        return -1;
    }

    private static void resetPosition() {
        // Inside a hit region the player is just stopped; otherwise the level state is reset and
        // the player moves 36 pixels (9216) to the right.
        if (hitZone != -1) {
            player.setSpeed(0);
            player.state[17] = 0;
        } else {
            resetLevel2();
            levelIndex3 = -1;
            combo = 0;
            messageTimer = 0;
            player.posX += 9216;
        }
        // The camera's corner is set 88 pixels left of (22528) and 86 pixels above (22016) the
        // player.
        setCamera(player.posX - 22528, player.posY - 22016);
        redrawFlags |= 0xff;
        removeOverlapping(player);
    }

    /**
     * Gives the direction for the first held key, in key order, whose bonusData entry is a
     * direction, or -1. Input is read only while enabled and while no script runs in chapters
     * above 0.
     */
    private static int getHeldKeyIndex() {
        if (enableInput && (chapter <= 0 || chapter > 0 && levelIndex3 < 0)) {
            for (int i = 0; i < keyStates.length; i++) {
                if (bonusData[i] >= 0 && keyStates[i] != 0) {
                    // As a side effect, reading a direction clears flag 0x400 unless the player
                    // overlaps a sprite.
                    if (!player.hitsSprite(false)) {
                        player.flags &= ~0x400;
                    }
                    return bonusData[i];
                }
            }
        }
        return -1;
    }

    /**
     * Only an active script can block. With combo at 0, a met condition runs it first, then
     * scriptBlocking decides whether the tick stops.
     */
    private static boolean isBlocked() {
        if (levelIndex3 >= 0) {
            if (combo == 0 && checkScriptCondition()) {
                runScript3();
            }
            if (scriptBlocking) {
                return true;
            }
        }
        return false;
    }

    /** Moves a spare refill into every empty slot that still has one. */
    public static void restoreSlots() {
        for (int i = 1; i < 6; i++) {
            int tmp;
            // Slots 1 to 5 with 0 rounds and at least one spare spend one spare and load
            // cacheBytes[i] rounds: 0x20000 with cacheBytes 10 becomes 0x1000A. Slot 0 is not
            // touched.
            if (((tmp = ammoCounts[i]) & 0xffff) == 0 && (tmp & ~0xffff) != 0) {
                tmp -= 1 << 16;
                ammoCounts[i] = (tmp & ~0xffff) + cacheBytes[i];
            }
        }
    }

    /**
     * Steps the selected slot by direction modulo 6, skipping slots whose packed count is not
     * positive. Returns true only when slot 5 ends up selected, and in that case the aim marker is
     * also placed.
     */
    private static boolean cycleSelection(int direction) {
        if ((player.flags & 8) == 8) {
            player.flags &= ~8;
        }
        byte oldSlot = player.state[3];
        do {
            player.state[3] += direction;
            // Slot 0 always ends the search, and so does coming back to the start. From slot 3
            // with slots 4 and 5 empty and direction 1, the search goes 4, 5, then 0.
            player.state[3] %= 6;
        } while (player.state[3] != 0 && ammoCounts[player.state[3]] <= 0 && oldSlot != player.state[3]);
        redrawFlags |= 4;
        // A full circle back to the starting slot selects slot 0.
        if (player.state[3] == oldSlot) {
            player.state[3] = 0;
        }
        if (player.state[3] == 5) {
            aimAheadOfPlayer();
            return true;
        }
        return false;
    }
}
