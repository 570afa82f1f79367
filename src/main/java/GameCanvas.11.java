/*
 * Runs the game's scripted sequences. runScript walks an array of records, each a length word
 * followed by an opcode and its arguments, and applies each opcode to shared static state: the
 * player, the actor lists, the camera, the on-screen counter, and the dialog and menu fields.
 * Opcodes that finish at once call runScript again to reach the next record. Opcodes that need
 * time or input return instead, so a later call resumes after them. Opcode 176 runs a second,
 * nested record format from spawnTables that creates, moves, retags or swaps actors and sets
 * music, rank and event values. All state is static, so every caller shares one script position,
 * one current actor and one set of counters.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Keeps the script state in static fields, so the interpreter below reads and writes the same
 * values as the rest of the game without needing an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] npcBaseStats;
    private static int[] rankThresholds;
    private static byte[] mapBuffer;
    private static byte[] tileBuffer;
    private static byte[] layerBuffer;
    private static byte[] collisionBuffer;
    static short[] frameTable;
    private static int stageIndex;
    private static Random random;
    private static byte[] saveData;
    private static int frameCounter;
    static boolean soundEnabled;
    private static byte gameMode;
    /**
     * Reset to zero when a battle script aborts because the wave count ran past its limit.
     */
    static int scriptTimer;
    private static boolean skipRequested;
    static boolean paused;
    private static long lastTickTime;
    private static Image screenBuffer;
    private static boolean needsRepaint;
    static int[][] pathData;
    private static boolean loading;
    static SpriteSet[] spriteSets;
    static int dialogPhase;
    private static long fadeStartTime;
    private static boolean fading;
    public static boolean finalDialog;
    public static boolean cinematicMode;
    private static int fadeType;
    /**
     * The actor the script treats as the player. Spawn type 13 swaps a new actor in here, and
     * spawn type 14 swaps back the one held in savedPlayer.
     */
    static Actor player;
    static Actor savedPlayer;
    static byte currentArea;
    /**
     * Set to currentArea when a script starts a regular battle.
     */
    static byte returnArea;
    /**
     * Copied into the returning player's stats[0] by spawn type 14.
     */
    static short savedPlayerHealth;
    static Actor target;
    static Actor interactionTarget;
    static int rank;
    private static int rankThreshold;
    static int money;
    static boolean ownPlayerActive;
    static boolean inputEnabled;
    static boolean specialBattle;
    private static int dialogPortrait;
    private static int dialogSide;
    private static boolean scriptedMovement;
    /**
     * Bit mask of redraw requests. Waiting script records set 0x20, a rank change sets 0x10, and
     * player swaps and the end of a cinematic set all eight low bits.
     */
    public static int dirtyFlags;
    private static boolean blockInput;
    /**
     * One record stream per script id. Each record is a length word counting the opcode and its
     * arguments, followed by those words.
     */
    private static short[][] scripts;
    /**
     * Tables for opcode 176, laid out the same way: a length word, then a type word and its
     * arguments.
     */
    private static short[][] spawnTables;
    static int scriptId;
    /**
     * Index of the length word of the record last taken. Each pass of runScript first steps past
     * that record.
     */
    private static int scriptPos;
    /**
     * Opcode of the record being run. Its prior value is read before it is replaced, so dialog
     * records can tell what came before them.
     */
    static int scriptOp;
    private static int targetX;
    private static int targetY;
    /**
     * First argument of the current record, or zero when the record ends at its opcode.
     */
    private static short scriptArg;
    static boolean menuOpen;
    static boolean inBattle;
    static boolean arenaMode;
    private static int battleId;
    /**
     * In a battle the script aborts once waveCount passes waveLimit or reaches 127. Battle setup
     * sets the count to -1 and the limit to 0.
     */
    private static byte waveLimit;
    private static byte waveCount;
    /**
     * Enemies spawned in battle formation, indexed by spawn order.
     */
    static final Actor[] battleSlots;
    /**
     * On-screen counter in milliseconds. Script arguments are whole units multiplied by 1000.
     */
    private static int counterValue;
    /**
     * Negative when only script records drive the counter. Opcode 4 instead copies an actor's
     * stats[0] into it.
     */
    private static int counterSource;
    private static String counterLabel;
    private static int counterMax;
    private static boolean counterExpired;
    static Actor scriptActor;
    /**
     * Running number handed out as the cooldown tag of each spawned actor whose 0x800 bit is set.
     * In battle it also picks the formation place and the battleSlots entry.
     */
    static int spawnIndex;
    private static String dialogText;
    private static String lastMessage;
    private static int dialogOffset;
    static int messageTimer;
    private static String messageText;
    private static int stepDelay;
    private static boolean waitingForKey;
    private static boolean possessionActive;
    static boolean scriptRunning;
    private static boolean autoWalk;
    private static boolean eventFlag;
    /**
     * Heads of linked actor lists joined through Actor.next. The shown code walks indexes 0 to 3
     * and removes actors by list index.
     */
    static final Actor[] actorLists;
    private static int musicId;
    private static int ambienceId;
    private static int paletteId;
    private static short[] characterTable;
    static int cameraX;
    static int cameraY;
    static int arenaX;
    static int arenaY;
    public static int scrollSpeed;
    private static int menuType;
    private static int menuSelection;
    static Actor cameraFocus;
    private static int effectIndexCount;
    private static int animationIndex;

    // Runs script records (length, opcode, arguments) until one has to wait.
    public static void runScript() {
        // The loop only repeats for opcodes 192 and 193, which go on to the next record in the
        // same call. Every other path returns, or breaks out of the switch to the final return.
        while (true) {
            // Nothing runs while the script is paused or no script is selected. Spawn records
            // pause it when they give an actor a script of its own.
            if (!scriptRunning) {
                return;
            }
            if (scriptId < 0) {
                return;
            }
            // Steps from the length word of the record just done to the next one, and points pos
            // at its opcode. For example, a record at index 0 with length 3 covers indexes 0 to 3,
            // so scriptPos becomes 4 and the opcode is read at index 5.
            int pos = (scriptPos += scripts[scriptId][scriptPos] + 1) + 1;
            // Checked before any record runs, so a battle script stops as soon as the wave count
            // passes the limit or hits 127, the largest byte value.
            if (inBattle && (waveCount > waveLimit || waveCount == 127)) {
                scriptTimer = 0;
                abortScript();
                return;
            }
            // Past the end of the script: in a battle the player goes back to mode 0 before the
            // script is finished.
            if (pos > scripts[scriptId].length) {
                if (inBattle) {
                    player.setMode(0);
                }
                finishScript();
                return;
            }
            short[] script = scripts[scriptId];
            // Kept so a dialog record can tell whether it directly follows another dialog or
            // opcode 144.
            int previousOp = scriptOp;
            scriptOp = script[pos];
            if (pos + 1 < scripts[scriptId].length) {
                scriptArg = script[pos + 1];
            } else {
                scriptArg = 0;
            }
            // Every record restarts the step delay at 1500, whatever its opcode.
            stepDelay = 1500;
            // Opcodes that call runScript again finish at once and chain to the next record, each
            // chained record adding one level of recursion. Opcodes that only break keep this
            // record current and end at the shared return below, so the script waits for the next
            // call.
            switch (scriptOp) {
                case 1:
                    // Picks the list-2 actor whose tag matches the argument and locks onto it.
                    scriptActor = findActor(2, -1, script[pos + 1]);
                    lockOnTarget();
                    break;
                case 2:
                case 24:
                    scriptActor = null;
                    // Clears the current actor and parks the target position at -65535 on both
                    // axes.
                    targetX = -65535;
                    targetY = -65535;
                    break;
                case 3:
                    // When no list-3 actor carries the tag, the rest of the script runs at once.
                    // This call still ends at the shared return like a waiting record.
                    if ((scriptActor = findActor(3, -1, script[pos + 2])) == null) {
                        runScript();
                        break;
                    }
                    scriptActor.flags |= 4;
                    lockOnTarget();
                    break;
                case 4:
                    // As in every area lookup in this method, the argument at pos+3 is passed
                    // before the one at pos+2.
                    centerOn(script[pos + 3], script[pos + 2]);
                    // Unless the current actor is in state 4, the first list-3 actor with both the
                    // 0x800 and 0x4000 bits takes over. Spawn type 0 with kind 2 is one way an
                    // actor gets 0x4000.
                    if (scriptActor == null || scriptActor.state[0] != 4) {
                        for (Actor actor = actorLists[3]; actor != null; actor = actor.next) {
                            if ((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0) {
                                scriptActor = actor;
                                break;
                            }
                        }
                    }
                    // The counter now follows this actor's stats[0] and stats[1], with text 74 as
                    // its label.
                    counterSource = scriptActor.stats[0];
                    counterMax = scriptActor.stats[1];
                    counterLabel = getText(74);
                    break;
                case 8:
                    centerOn(script[pos + 3], script[pos + 2]);
                    scriptActor = null;
                    break;
                case 16:
                    // Searches with a first argument of 0 and a second of 2, using the tag at
                    // pos+2.
                    scriptActor = findActor(0, 2, script[pos + 2]);
                    lockOnTarget();
                    break;
                case 32:
                    // A missing actor ends the whole script instead of skipping the record.
                    if ((scriptActor = findActor(3, -1, script[pos + 1])) == null) {
                        abortScript();
                        return;
                    }
                    lockOnTarget();
                    break;
                case 35:
                    {
                        Actor actor;
                        if ((actor = findActor(2, -1, script[pos + 1])) != null) {
                            actor.state[3] = (byte) script[pos + 2];
                            if (actor.state[3] > 0) {
                                // A positive count in state[3] also sets state[8] to one less, the
                                // same rule spawn types 2 and 3 apply.
                                actor.state[8] = (byte) (actor.state[3] - 1);
                            }
                            actor.state[6] = (byte) script[pos + 3];
                            // the record length sits just before the opcode
                            if (script[pos - 1] == 5) {
                                // Only a five-word record, the opcode plus four arguments, carries
                                // a value for state[2].
                                actor.state[2] = (byte) script[pos + 4];
                            }
                        }
                        runScript();
                        break;
                    }
                case 36:
                    // Script 0 reloads assets before the fade starts.
                    if (scriptId == 0) {
                        loadAssets(false);
                    }
                    showHud(false);
                    // The fade is timed from now, and its kind comes from the first argument.
                    fading = true;
                    fadeStartTime = System.currentTimeMillis();
                    fadeType = script[pos + 1];
                    runScript();
                    break;
                case 37:
                    // A tag of -1 clears the whole layer. Any other tag removes the first actor in
                    // the list whose non-negative cooldown equals it.
                    if (script[pos + 2] != -1) {
                        short listIndex = script[pos + 1];
                        short tag = script[pos + 2];
                        Actor following;
                        for (Actor actor = actorLists[listIndex]; actor != null; actor = following) {
                            // The next link is read before any removal, so the walk never depends
                            // on a removed actor's link.
                            following = actor.next;
                            if (actor.cooldown >= 0 && actor.cooldown == tag) {
                                removeActor(listIndex, actor);
                                break;
                            }
                        }
                    } else {
                        clearLayer(script[pos + 1], false);
                    }
                    runScript();
                    break;
                case 38:
                    // Resets both indexes. Argument 0 also clears layer 3 before loading, argument
                    // 1 loads without clearing, and other values skip loading.
                    effectIndexCount = 0;
                    animationIndex = 0;
                    if (script[pos + 1] == 0) {
                        clearLayer(3, false);
                        loadAssets(true);
                    } else if (script[pos + 1] == 1) {
                        loadAssets(false);
                    }
                    showHud(false);
                    runScript();
                    break;
                case 40:
                    centerOn(script[pos + 3], script[pos + 2]);
                    break;
                case 43:
                    // A message already on screen is not replaced. Otherwise the text shows for
                    // 3000 and is also kept in lastMessage, and the record waits.
                    if (messageTimer == 0) {
                        messageText = lastMessage = getText(script[pos + 1]);
                        messageTimer = 3000;
                    }
                    break;
                case 44:
                    waitingForKey = true;
                    break;
                case 56:
                    // A counter that has run out restarts from zero. For example, a value of -200
                    // with an argument of 5 becomes 5000, and the maximum becomes 5000 too.
                    if (counterValue <= 0) {
                        counterValue = 0;
                        counterMax = 0;
                    }
                    counterValue += script[pos + 1] * 1000;
                    // With no actor bound to the counter, the maximum grows by the same amount and
                    // the second argument's text becomes the label.
                    if (counterSource < 0) {
                        counterMax += script[pos + 1] * 1000;
                        counterLabel = getText(script[pos + 2]);
                    }
                    runScript();
                    break;
                case 64:
                    counterValue = 0;
                    counterSource = -1;
                    runScript();
                    break;
                case 72:
                    // Starts a fresh countdown of the given units in milliseconds, with no label
                    // and no maximum, and turns input off. The record then waits.
                    counterValue = script[pos + 1] * 1000;
                    counterSource = -1;
                    counterLabel = "";
                    counterMax = 0;
                    counterExpired = false;
                    inputEnabled = false;
                    break;
                case 80:
                    // Battle data is loaded with the wave limit at 0 and the count at -1.
                    battleId = script[pos + 2];
                    waveLimit = 0;
                    waveCount = -1;
                    loadBattleData();
                    // Script ids whose remainder modulo 30 is 20 to 29 only flag a special battle
                    // and reset the dialog phase. For example, script 52 gives 22 and takes this
                    // path, while script 47 gives 17 and starts a normal battle. Both paths return
                    // without setting the redraw bit.
                    if (scriptId % 30 >= 20) {
                        specialBattle = true;
                        dialogPhase = 0;
                        return;
                    }
                    startBattle();
                    inBattle = true;
                    // The area in use is recorded in returnArea before state 6 is set.
                    returnArea = currentArea;
                    setState(6);
                    return;
                case 88:
                    // Sets the counter to 4000 and the wave count to -1, then waits.
                    counterValue = 4000;
                    waveCount = -1;
                    break;
                case 96:
                    blockInput = true;
                    // Dialog that follows another dialog record, or opcode 144, starts at phase 8
                    // instead of 0.
                    if (previousOp != 96 && previousOp != 144) {
                        dialogPhase = 0;
                    } else {
                        dialogPhase = 8;
                    }
                    dialogText = getText(script[pos + 1]);
                    dialogOffset = 0;
                    // In arena mode the portrait is always 1 and dialogSide keeps its earlier
                    // value.
                    if (!arenaMode) {
                        dialogPortrait = script[pos + 2];
                        dialogSide = script[pos + 3];
                    } else {
                        dialogPortrait = 1;
                    }
                    // Portrait 20 sets finalDialog.
                    if (dialogPortrait == 20) {
                        finalDialog = true;
                    }
                    break;
                case 112:
                    {
                        blockInput = true;
                        // The selection starts at -1, so no entry is chosen when the menu opens.
                        menuType = script[pos + 1];
                        menuSelection = -1;
                        openMenu();
                        menuOpen = true;
                        // The player returns to mode 0 unless its 0x100 bit is set. Bits 0x40 and
                        // 0x80 are always cleared, and the buffer is refreshed afterwards.
                        if ((player.flags & 0x100) == 0) {
                            player.setMode(0);
                        }
                        player.flags &= ~0xc0;
                        player.updateBuffer();
                        break;
                    }
                case 128:
                    // Works like opcode 43, with three differences: the duration is the second
                    // argument times 1500 (2 gives 3000), lastMessage is left as it was, and the
                    // script goes on at once.
                    if (messageTimer == 0) {
                        messageText = getText(script[pos + 1]);
                        messageTimer = script[pos + 2] * 1500;
                    }
                    runScript();
                    break;
                case 160:
                    // Resets the player's flags and targets and marks the whole screen dirty
                    // before the arena is built.
                    player.flags = 2;
                    interactionTarget = null;
                    target = null;
                    dirtyFlags = 255;
                    // Arena origin in fixed point with 8 fractional bits, which the later shifts
                    // by 8 turn into camera pixels.
                    arenaX = computeX(script[pos + 3], script[pos + 2]);
                    arenaY = computeY(script[pos + 3], script[pos + 2]);
                    // The player is first put at offsets 45056 and 44032 from the origin, which
                    // are 176 and 172 pixels. The camera is set to the midpoint of origin and
                    // player for one updateCamera pass, then snapped to the origin itself.
                    player.bDeltaX = arenaX + 45056;
                    player.bDeltaY = arenaY + 44032;
                    cameraX = (arenaX + player.bDeltaX >> 8) / 2;
                    cameraY = (arenaY + player.bDeltaY >> 8) / 2;
                    updateCamera();
                    cameraX = arenaX >> 8;
                    cameraY = arenaY >> 8;
                    // The player then moves to the centre of the second area. Half the area's
                    // pixel size is shifted left by 8 to match, so a width of 40 adds 20 << 8 =
                    // 5120.
                    player.bDeltaX = computeX(script[pos + 5], script[pos + 4]) + (getAreaWidth(script[pos + 5], script[pos + 4]) / 2 << 8);
                    player.bDeltaY = computeY(script[pos + 5], script[pos + 4]) + (getAreaHeight(script[pos + 5], script[pos + 4]) / 2 << 8);
                    arenaMode = true;
                    startScreenEffect(70, 68, 36, 36, 5, 2, 3000, 500);
                    runScript();
                    break;
                case 168:
                    // Counter and maximum both start at the given units times 1000, labelled with
                    // text 76, and the record waits.
                    counterMax = counterValue = script[pos + 1] * 1000;
                    counterSource = -1;
                    counterLabel = getText(76);
                    break;
                case 176:
                    {
                        // Each table record is a length word, then a type and its arguments. at
                        // moves onto the type, then jumps by the length to the next length word.
                        short tableId = script[pos + 1];
                        short[] table = spawnTables[tableId];
                        Actor actor = null;
                        // y carries over between records, so a type 1 record after another spawn
                        // takes the earlier record's y, with x given as -1.
                        int y = 0;
                        short recordLength;
                        for (int at = 0; at < table.length; at += recordLength) {
                            recordLength = table[at];
                            at++;
                            switch (table[at]) {
                                case 0:
                                    {
                                        // Type 0 places a character at the centre of an area: the
                                        // area's origin shifted out of fixed point plus half its
                                        // size. Each characterTable entry spans three shorts, the
                                        // first being the sprite set and the second the variant.
                                        int x = (computeX(table[at + 3], table[at + 2]) >> 8) + getAreaWidth(table[at + 3], table[at + 2]) / 2;
                                        y = (computeY(table[at + 3], table[at + 2]) >> 8) + getAreaHeight(table[at + 3], table[at + 2]) / 2;
                                        actor = gNewSprite(3);
                                        short spriteIndex = characterTable[table[at + 1] * 3];
                                        short variant = characterTable[table[at + 1] * 3 + 1];
                                        actor.init((byte) 6, x, y, spriteSets[spriteIndex], variant, (byte) 1, 2051, 3300, 500, 40, -1);
                                        actor.setFacing(table[at + 4]);
                                        if (table[at + 1] == 0) {
                                            actor.flags |= 0x20;
                                        }
                                        actor.state[8] = (byte) table[at + 5];
                                        // The sixth argument picks extras. 1 sets bit 4; 2 sets
                                        // bit 0x4000 with 35 in stats[0] and stats[1]; 3 gives 400
                                        // with bit 0x10000; 4 sets bit 0x8000; 5 gives 32000 with
                                        // bit 4.
                                        if (table[at + 6] == 1) {
                                            actor.flags |= 4;
                                        } else if (table[at + 6] == 2) {
                                            actor.flags |= 0x4000;
                                            actor.stats[1] = 35;
                                            actor.stats[0] = 35;
                                        } else if (table[at + 6] == 3) {
                                            actor.stats[1] = 400;
                                            actor.stats[0] = 400;
                                            actor.flags |= 0x10000;
                                        } else if (table[at + 6] == 4) {
                                            actor.flags |= 0x8000;
                                        } else if (table[at + 6] == 5) {
                                            actor.stats[1] = 32000;
                                            actor.stats[0] = 32000;
                                            actor.flags |= 4;
                                        }
                                        // state[14] keeps the character id, and bit 0x100000 is
                                        // set before the actor is registered.
                                        actor.state[14] = (byte) table[at + 1];
                                        actor.flags |= 0x100000;
                                        registerActor(actor);
                                        break;
                                    }
                                case 1:
                                    {
                                        // Type 1 places a character on a path rather than at an
                                        // area centre. Its fifth argument goes to init as the
                                        // script index.
                                        short spriteIndex = characterTable[table[at + 1] * 3];
                                        short variant = characterTable[table[at + 1] * 3 + 1];
                                        (actor = gNewSprite(3))
                                                .init((byte) 7, -1, y, spriteSets[spriteIndex], variant, (byte) 1, 2051, 3300, 500, 40,
                                                table[at + 5]);
                                        if (table[at + 1] == 0) {
                                            actor.flags |= 0x20;
                                        }
                                        actor.state[6] = (byte) table[at + 6];
                                        short row = table[at + 3];
                                        short column = table[at + 2];
                                        int pathMask = -1;
                                        // Shift binds before xor, so side is (facing >> 2) ^ 2. A
                                        // facing of 4 gives 3 and a facing of 8 gives 0.
                                        int side = table[at + 4] >> 2 ^ 2;
                                        // With a valid cell, the path mask is the third of the
                                        // seven ints stored per column, and the start direction is
                                        // set from the cell. Otherwise setStartPaths takes the
                                        // negative row or column.
                                        if (row >= 0 && column >= 0) {
                                            pathMask = pathData[row][column * 7 + 2];
                                            actor.setFacing(table[at + 4]);
                                            actor.setStartPathDirection(row, column, side);
                                        } else {
                                            actor.setFacing(table[at + 4]);
                                            actor.setStartPaths(row, column);
                                        }
                                        actor.updateBuffer();
                                        // state[15] keeps the direction state[1] held before the
                                        // actor is aligned.
                                        actor.state[15] = actor.state[1];
                                        actor.alignToPath(row, column, side);
                                        // Direction 4 in state[1] gives (256 - 64) << 8 = 49152.
                                        actor.direction = 256 - (actor.state[1] << 4) << 8;
                                        if (inBattle) {
                                            // line the enemies up in formation behind each other
                                            int min = Math.min(actor.stats[4], actor.stats[5]);
                                            // Spacing is twice the larger of stats[4] and
                                            // stats[5]. dirX and dirY are only the signs of the
                                            // direction vector read from Actor.shortBuffer.
                                            int spacing = Math.max(actor.stats[4], actor.stats[5]) << 1;
                                            int dirX = Actor.shortBuffer[actor.state[1] << 1] > 0 ? 1 : Actor.shortBuffer[actor.state[1] << 1] == 0 ? 0 : -1;
                                            int dirY = Actor.shortBuffer[(actor.state[1] << 1) + 1] > 0 ? 1
                                                    : Actor.shortBuffer[(actor.state[1] << 1) + 1] == 0 ? 0 : -1;
                                            // Each enemy is pushed spawnIndex + 2 spacings along
                                            // its facing, and odd indexes also shift by 1.5 times
                                            // the smaller size with the axes swapped. For example,
                                            // facing +x with spacing 20, index 1 moves 60 in x and
                                            // 1.5 times the smaller size in y.
                                            actor.bDeltaX += dirX * (spawnIndex + 2) * spacing;
                                            actor.bDeltaY += dirY * (spawnIndex + 2) * spacing;
                                            if ((spawnIndex & 1) != 0) {
                                                actor.bDeltaX += dirY * (min * 3) / 2;
                                                actor.bDeltaY += dirX * (min * 3) / 2;
                                            }
                                            // stats[6] and stats[7] scale by spawn order: index 0
                                            // gains a tenth, index 1 is unchanged and index 2
                                            // loses a tenth. So 50 becomes 55, 50 and 45, with
                                            // integer division dropping remainders.
                                            actor.stats[6] += (1 - spawnIndex) * (actor.stats[6] / 10);
                                            actor.stats[7] -= (spawnIndex - 1) * (actor.stats[7] / 10);
                                            battleSlots[spawnIndex] = actor;
                                        } else if (pathMask != -1 && (pathMask & 2 << (side << 1)) != 0) {
                                            short pathValue;
                                            // The path value packs the target row in its high byte
                                            // and the column in its low byte. A negative value
                                            // gives a row of -1, and the masked column is never
                                            // negative, so only the row can rule out a target.
                                            byte targetRow = (byte) ((pathValue = Actor.getPathValue(row, column, side)) >>> 8);
                                            short targetColumn;
                                            int offsetX;
                                            int offsetY;
                                            int step;
                                            if ((targetColumn = (short) (pathValue & 0xff)) >= 0 && targetRow >= 0) {
                                                offsetX = Actor.computePathX(targetRow, targetColumn, side, 0) - actor.bDeltaX;
                                                offsetY = Actor.computePathY(targetRow, targetColumn, side, 0) - actor.bDeltaY;
                                                step = 0;
                                            } else {
                                                offsetX = 0;
                                                offsetY = 0;
                                                step = 5;
                                            }
                                            // move along the path until the actor no longer overlaps another one
                                            boolean blocked;
                                            do {
                                                // Each pass moves by step fifths of the offset, and
                                                // the moves add up: after steps 0, 1 and 2 the actor
                                                // has gone 3/5 of the way. The loop stops on the
                                                // first pass with no list-3 overlap, or once step
                                                // passes 5.
                                                actor.bDeltaX += offsetX * step / 5;
                                                actor.bDeltaY += offsetY * step / 5;
                                                blocked = false;
                                                for (Actor other = actorLists[3]; other != null; other = other.next) {
                                                    if (other != actor && other.intersects(actor)) {
                                                        blocked = true;
                                                        break;
                                                    }
                                                }
                                            } while (++step <= 5 && blocked);
                                        }
                                        // The fifth argument goes to state[8] and the character id
                                        // to state[14], as for type 0.
                                        actor.state[8] = (byte) table[at + 5];
                                        actor.state[14] = (byte) table[at + 1];
                                        registerActor(actor);
                                        break;
                                    }
                                case 2:
                                case 3:
                                    {
                                        // Types 2 and 3 place a scripted figure from a sprite set
                                        // and variant at an area centre. Type 2 with a variant of
                                        // -1 uses variant 0 and 8 * 35 = 280 in place of 35. Type
                                        // 3 passes 6145, which is 2049 with bit 0x1000 also set.
                                        int x = (computeX(table[at + 4], table[at + 3]) >> 8) + getAreaWidth(table[at + 4], table[at + 3]) / 2;
                                        y = (computeY(table[at + 4], table[at + 3]) >> 8) + getAreaHeight(table[at + 4], table[at + 3]) / 2;
                                        actor = gNewSprite(2);
                                        if (table[at] == 2) {
                                            actor.init((byte) 9, x, y, spriteSets[table[at + 1]],
                                                    table[at + 2] == -1 ? 0 : (int) table[at + 2], (byte) 1, 2049, npcBaseStats[0],
                                                    85, (table[at + 2] == -1 ? 8 : 1) * 35, table[at + 7]);
                                        } else {
                                            actor.init((byte) 9, x, y, spriteSets[table[at + 1]], table[at + 2], (byte) 1, 6145,
                                                    npcBaseStats[0], 85, 35, table[at + 7]);
                                        }
                                        actor.state[3] = (byte) table[at + 5];
                                        // A script index of 0 or more pauses the main script.
                                        // pendingScripts is first raised from a negative value to
                                        // 0, then counts this actor, which starts with scriptDone
                                        // false.
                                        if (table[at + 7] >= 0) {
                                            scriptRunning = false;
                                            if (Actor.pendingScripts < 0) {
                                                Actor.pendingScripts = 0;
                                            }
                                            Actor.pendingScripts++;
                                            actor.scriptDone = false;
                                        }
                                        if (table[at + 2] == 1) {
                                            actor.flags |= 0x20;
                                        }
                                        // A non-negative state[2] after init starts the actor's
                                        // script at once.
                                        if (actor.state[2] >= 0) {
                                            actor.advanceScript();
                                        }
                                        if (actor.state[3] > 0) {
                                            actor.state[8] = (byte) (actor.state[3] - 1);
                                        }
                                        // The collision type is applied against the player. Types
                                        // 0 and 2 then clear bit 0x800, so these actors get no tag
                                        // below, and type 2 outside arena mode also sets stats[7]
                                        // to 1536.
                                        actor.onCollide((byte) table[at + 6], player);
                                        if (table[at + 6] == 0) {
                                            actor.flags &= ~0x800;
                                        }
                                        if (table[at + 6] == 2) {
                                            actor.flags &= ~0x800;
                                            if (!arenaMode) {
                                                actor.stats[7] = 1536;
                                            }
                                        }
                                        // A nine-word record marks the actor with state[18] = 1,
                                        // which opcode 194 later uses to remove it from list 2.
                                        if (recordLength == 9) {
                                            actor.state[18] = 1;
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        // Type 4 makes an actor through gNewSprite(0) at an area
                                        // centre, with the fifth argument in stats[9]. When its
                                        // state[12] is 6 and money already covers that value,
                                        // stats[9] becomes 100.
                                        int x = (computeX(table[at + 4], table[at + 3]) >> 8) + getAreaWidth(table[at + 4], table[at + 3]) / 2;
                                        y = (computeY(table[at + 4], table[at + 3]) >> 8) + getAreaHeight(table[at + 4], table[at + 3]) / 2;
                                        (actor = gNewSprite(0))
                                                .init((byte) 2, x, y, spriteSets[table[at + 1]], table[at + 2], (byte) 0, 2048);
                                        actor.stats[9] = table[at + 5];
                                        if (actor.state[12] == 6 && money >= actor.stats[9]) {
                                            actor.stats[9] = 100;
                                        }
                                        break;
                                    }
                                case 5:
                                    // Type 5 gives a tagged actor a new script. It searches list 2
                                    // first and list 3 only when list 2 has no match, and the
                                    // found actor also becomes scriptActor.
                                    for (actor = actorLists[2]; actor != null; actor = actor.next) {
                                        if ((actor.flags & 0x800) != 0 && actor.cooldown == table[at + 1]) {
                                            scriptActor = actor;
                                            break;
                                        }
                                    }
                                    if (actor == null) {
                                        for (actor = actorLists[3]; actor != null; actor = actor.next) {
                                            if ((actor.flags & 0x800) != 0 && actor.cooldown == table[at + 1]) {
                                                scriptActor = actor;
                                                break;
                                            }
                                        }
                                    }
                                    if (actor != null) {
                                        actor.state[2] = (byte) table[at + 2];
                                        // A new script pauses the main one and is counted in
                                        // pendingScripts, as for types 2 and 3.
                                        if (actor.state[2] >= 0) {
                                            scriptRunning = false;
                                            if (Actor.pendingScripts < 0) {
                                                Actor.pendingScripts = 0;
                                            }
                                            Actor.pendingScripts++;
                                            actor.scriptDone = false;
                                        }
                                        // State 6 moves on to 7, and state[16] restarts at 0.
                                        if (actor.state[0] == 6) {
                                            actor.state[0] = 7;
                                        }
                                        actor.state[16] = 0;
                                    }
                                    // continue skips the tagging step, so the actor keeps its
                                    // existing tag.
                                    continue;
                                case 6:
                                case 7:
                                    {
                                        boolean found = false;
                                        // Types 6 and 7 find the first actor across lists 0 to 3
                                        // with bit 0x800 and the given tag. Type 7 clears bit
                                        // 0x1000; type 6 clears 0x1800, which also removes the tag
                                        // bit. found ends the outer loop once the inner one
                                        // breaks.
                                        for (int list = 0; list < 4 && !found; list++) {
                                            actor = actorLists[list];
                                            while (actor != null) {
                                                if ((actor.flags & 0x800) == 0 || actor.cooldown != table[at + 1]) {
                                                    actor = actor.next;
                                                    continue;
                                                }
                                                if (table[at] == 7) {
                                                    actor.flags &= ~0x1000;
                                                } else {
                                                    actor.flags &= ~0x1800;
                                                }
                                                found = true;
                                                break;
                                            }
                                        }
                                        continue;
                                    }
                                case 8:
                                    // Types 8, 9 and 10 only store the music, ambience and palette
                                    // ids.
                                    musicId = table[at + 1];
                                    break;
                                case 9:
                                    ambienceId = table[at + 1];
                                    break;
                                case 10:
                                    paletteId = table[at + 1];
                                    break;
                                case 11:
                                    // Sound 9 plays only when the rank goes up. The threshold
                                    // becomes the table entry for the new rank plus 10, so rank 3
                                    // uses rankThresholds[2] + 10 and rank 0 gives 0.
                                    if (rank < table[at + 1]) {
                                        playSound(9);
                                    }
                                    if ((rank = table[at + 1]) > 0) {
                                        rankThreshold = rankThresholds[rank - 1] + 10;
                                    } else {
                                        rankThreshold = 0;
                                    }
                                    dirtyFlags |= 0x10;
                                    break;
                                case 12:
                                    // eventFlag is true only for an argument of 1.
                                    eventFlag = table[at + 1] == 1;
                                    break;
                                case 13:
                                    {
                                        int x = (computeX(table[at + 3], table[at + 2]) >> 8) + getAreaWidth(table[at + 3], table[at + 2]) / 2;
                                        y = (computeY(table[at + 3], table[at + 2]) >> 8) + getAreaHeight(table[at + 3], table[at + 2]) / 2;
                                        // Type 13 builds a character actor at an area centre the
                                        // same way as type 0, then makes it the player.
                                        actor = gNewSprite(3);
                                        short spriteIndex = characterTable[table[at + 1] * 3];
                                        short variant = characterTable[table[at + 1] * 3 + 1];
                                        actor.init((byte) 4, x, y, spriteSets[spriteIndex], variant, (byte) 1, 2051, 3300, 500, 40, -1);
                                        actor.setFacing(table[at + 4]);
                                        // the new actor takes over from the player until opcode 14
                                        savedPlayer = player;
                                        // The player's slot is released and its state[9] and
                                        // state[10] are reset to 0 and -1 before the new actor
                                        // becomes player and camera focus.
                                        releaseSlot(player.state[10], player.state[9]);
                                        player.state[9] = 0;
                                        player.state[10] = -1;
                                        player = actor;
                                        cameraFocus = actor;
                                        ownPlayerActive = false;
                                        actor.updateBuffer();
                                        actor.state[14] = (byte) table[at + 1];
                                        actor.flags |= 0x100000;
                                        registerActor(actor);
                                        break;
                                    }
                                case 14:
                                    {
                                        // Type 14 needs savedPlayer from an earlier type 13. The
                                        // actor that stood in is set to state 6. The kept player
                                        // comes back in state 5 with flags 2, speed 1, stats[1] at
                                        // 100 and stats[0] from savedPlayerHealth.
                                        possessionActive = false;
                                        player.state[0] = 6;
                                        player = savedPlayer;
                                        savedPlayer = null;
                                        cameraFocus = player;
                                        player.state[0] = 5;
                                        player.flags = 2;
                                        player.stats[0] = savedPlayerHealth;
                                        player.stats[1] = 100;
                                        player.speed = 1;
                                        int x = (computeX(table[at + 2], table[at + 1]) >> 8) + getAreaWidth(table[at + 2], table[at + 1]) / 2;
                                        y = (computeY(table[at + 2], table[at + 1]) >> 8) + getAreaHeight(table[at + 2], table[at + 1]) / 2;
                                        // The area centre in pixels is shifted into fixed point.
                                        // The camera is then placed 22528 and 22016 (88 and 86
                                        // pixels) below the player's position on each axis.
                                        player.bDeltaX = x << 8;
                                        player.bDeltaY = y << 8;
                                        setCamera(player.bDeltaX - 22528, player.bDeltaY - 22016);
                                        player.updateBuffer();
                                        // A fresh slot is taken and state[10] set to 1, reversing
                                        // what type 13 did to the player.
                                        player.state[9] = allocateSlot((byte) 1, player);
                                        player.state[10] = 1;
                                        ownPlayerActive = true;
                                        refreshScreen();
                                        dirtyFlags |= 0xff;
                                        break;
                                    }
                                case 15:
                                    // Passes both arguments to giveReward with false.
                                    giveReward(table[at + 1], table[at + 2], false);
                                    break;
                                default:
                                    break;
                            }
                            // After each record, the actor last set gets the next spawnIndex as
                            // its cooldown tag if its 0x800 bit is set. Types 5, 6 and 7 bypass
                            // this step through continue.
                            if (actor != null && (actor.flags & 0x800) != 0) {
                                actor.cooldown = spawnIndex++;
                            }
                        }
                        // Once the table is done the script goes on. Input is unblocked only if
                        // cinematicMode is on and scriptRunning is false when that call returns.
                        runScript();
                        if (cinematicMode && !scriptRunning) {
                            blockInput = false;
                            break;
                        }
                        blockInput = true;
                        break;
                    }
                case 184:
                    {
                        // Takes the given units times 1000 from money, but never more than money
                        // holds: with 2500 money and an argument of 3 it takes 2500.
                        // persistGame(true) then runs before the script continues.
                        addCoins(-Math.min(script[pos + 1] * 1000, money));
                        persistGame(true);
                        runScript();
                        break;
                    }
                case 192:
                    // Sets skipRequested and moves to the next record in the same call.
                    skipRequested = true;
                    continue;
                case 193:
                    // Starts a cinematic: input off, command 0 sent to the player, scroll speed 5,
                    // auto walk on. With the player's own actor active, the camera focuses on it
                    // and the call returns without setting the redraw bit. Otherwise the next
                    // record runs in this call.
                    blockInput = true;
                    scriptedMovement = true;
                    player.processCommand(0, player);
                    scrollSpeed = 5;
                    inputEnabled = false;
                    cinematicMode = true;
                    autoWalk = true;
                    if (ownPlayerActive) {
                        focusOn(player);
                        return;
                    }
                    continue;
                case 194:
                    {
                        // Ends the cinematic and removes list-2 actors that nine-word spawn
                        // records marked with state[18] = 1. It then runs the rest of the script
                        // and asks for a full redraw before returning.
                        blockInput = true;
                        inputEnabled = true;
                        cinematicMode = false;
                        Actor following;
                        for (Actor actor = actorLists[2]; actor != null; actor = following) {
                            following = actor.next;
                            if (actor.state[18] == 1) {
                                removeActor(2, actor);
                            }
                        }
                        runScript();
                        dirtyFlags |= 0xff;
                        refreshScreen();
                        return;
                    }
                default:
                    break;
            }
            // Waiting records end here. Bit 0x20 asks for a redraw, and scriptPos still points at
            // this record, so the next call moves past it.
            dirtyFlags |= 0x20;
            return;
        }
    }
}
