/*
 * Runs the game screen as a frame-by-frame state machine. updateGame reads gameState and runs one
 * step of the current screen: the splash, a staged resource load, the sound prompt, the title, the
 * main menu with its dialogs, and the in-game states it passes to other methods. Screens share
 * their progress through statics. gameMode is the sub-step within a state, selectedIndex is either
 * the highlighted item or the loading step, and a keyStates entry below zero counts as pressed
 * this frame. Transitions go through setState, which records previousState and zeroes gameMode and
 * selectedIndex, because every state's first step relies on that. Music requests only set
 * SoundPlayer fields, while loadMusic builds players from the "/n" resource.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] colorBuffer;
    private static byte[] mapData;
    private static int[] levelThresholds;
    private static byte[] mapData2;
    private static byte[] tileData;
    private static byte[] lookupBytes;
    private static byte[] levelData;
    private static int[] maxDistances;
    static byte[] assetBytes;
    private static byte[] cacheBytes;
    static short[] frameTable;
    private static short[] animFrames;
    static short[] widths;
    static short[] heights;
    private static short[] animTable;
    static short[] enemyStats;
    static short[] bossStats;
    private static short[] cellTable;
    private static InputStream dataStream;
    private static Random random;
    /**
     * Holds 256 ints read from entry 0 of "/a". It stays null until loading step 0 runs and is
     * cleared again in state -1, so a later pass through state 2 reloads it.
     */
    private static int[] randomTable;
    private static short cooldownTicks;
    private static byte[] fileData;
    private static boolean needsRedraw;
    static boolean soundOn;
    /**
     * Per-track values compared in queueTrack: while a track plays, any request whose value here
     * is higher than the playing track's value is ignored.
     */
    private static byte[] levelData2;
    /**
     * Indexed by loadMusic with 2 for tracks below 11 and 1 for higher tracks, so it must hold at
     * least three entries.
     */
    private static String[] mimeTypes;
    private static SoundPlayer soundPlayer;
    /**
     * Screen that updateGame dispatches on; -1 persists and releases data, and any value without a
     * case is turned into -1.
     */
    private static int gameState;
    /**
     * Written only by setState; state 2 reads it to pick its progress scale and where to go once
     * loading ends.
     */
    private static int previousState;
    /**
     * Passes a value into the main menu's setup step: -1 picks the default item, -2 marks the
     * overwrite dialog, and any other value is the item to reselect.
     */
    private static int pendingState;
    /**
     * Sub-step within the current state; setState resets it to 0 so every state starts at its
     * first step.
     */
    private static byte gameMode;
    /**
     * Highlighted menu item, except in state 2, where it counts the loading steps 0 to 6.
     */
    static int selectedIndex;
    private static boolean imagesLoaded;
    private static boolean paused;
    private static boolean fullscreen;
    private static String message;
    static boolean displayFlag;
    private static Sprite pauseMenu;
    private static Sprite currentCanvas;
    private static Sprite iconSprite2;
    /**
     * While true the main menu hides item 0, offers item 2, and asks for confirmation before item
     * 1 starts.
     */
    private static boolean active;
    /**
     * Copied from LoadingScreen.isReady when the sound prompt closes; while false, menu navigation
     * steps over item 4.
     */
    private static boolean canContinue;
    private static Sprite cursorSprite;
    private static int menuStart;
    /**
     * Number of items the cursor cycles through; a value of 1 or less disables up and down
     * movement.
     */
    private static int menuCount;
    /**
     * Copied back into selectedIndex when state 11 returns to state 9.
     */
    private static int returnIndex;
    /**
     * State 11 offers a second soft key while this is negative, and key 6 counts it up toward
     * zero.
     */
    private static int combo;
    private static int counterX;
    static Graphics screenGraphics;
    /**
     * Frames spent on the splash; state 1 moves on when it reaches 30.
     */
    private static long frameTicks;
    /**
     * Input for the current frame by key slot; every test in this file treats a negative entry as
     * pressed.
     */
    static byte[] keyStates;
    private static byte[] cellData;
    /**
     * Bit 3 drives blinking: items are highlighted or drawn only while (tickCount & 8) is 0, which
     * flips every 8 ticks.
     */
    static long tickCount;
    /**
     * Lowest index that upward navigation may reach before it wraps to the last item.
     */
    private static int menuMin;
    private static Image logoImage;
    /**
     * Set to the opposite of LoadingScreen.isDone after the first load; it hides menu item 3 and
     * lets state 16 go straight to the menu.
     */
    private static boolean hardMode;
    private static int frameCount;
    private static boolean inGame;
    private static short[][] doorData;
    private static byte[] ammoData;
    private static byte[] mapData3;
    private static byte[][] frameData;
    private static boolean[] enabledFlags;
    private static byte[][] animData;
    static int animStep;
    static short[][] mapTiles;
    private static byte[] bonusData;
    private static boolean confirmed;
    private static boolean gameStarted;
    private static long lastFrameMillis;
    private static boolean exitRequested;
    public static boolean debugMode;
    /**
     * When set, the end of updateGame forces state 9 and sets debugMode.
     */
    private static boolean dirty2;
    private static boolean freshStart;
    static byte levelIndex;
    static byte animSpeed;
    static byte attackRange;
    static int currentLevel;
    private static byte[] animTable2;
    private static Sprite dialogBox;
    private static Sprite font;
    /**
     * Bit values used here are 1 on menu setup, 4 on a cursor move and 49 on leaving state 11.
     */
    public static int redrawFlags;
    private static int[] cellFlags;
    private static int[] resourceLengths;
    private static int[][] bonusTable;
    public static boolean fadeOut;
    static short[] attackTable;
    private static short[][] enemyFrames;
    static int selectedLevel;
    private static int delayTimer;
    static boolean inBattle;
    static int timer;
    private static String currentSfx;
    private static int cacheCount;
    private static boolean cameraLocked;
    private static int[] levelIndex2;
    /**
     * A 192 by 192 image that state 14 drops to free memory and recreates once LoadingScreen
     * finishes.
     */
    private static Image backBuffer;
    static Graphics backGraphics;
    private static int hudScale;
    private static int[] colorTable;
    private static int bestTime;
    private static int frameDelta;


    /**
     * Builds and realizes a player for track idx from entry idx of "/n", and does nothing if the
     * track is already built or confirmed is set. The resource is left open, so the caller closes
     * it after a batch of loads.
     */
    private static void loadMusic(int idx) {
        if (idx < 0) return;
        if (SoundPlayer.players[idx] != null) return;
        if (confirmed) return;
        
        openResource("/n");
        try {
            // The stream array is made lazily with 12 slots, so idx must stay below 12.
            if (SoundPlayer.streams == null) {
                SoundPlayer.streams = new ByteArrayInputStream[12];
            }
            byte[] data = readEntry(idx);
            SoundPlayer.streams[idx] = new ByteArrayInputStream(data);
            // Tracks 0 to 10 use MIME entry 2 and tracks 11 and up use entry 1.
            int type = 2;
            if (idx >= 11) {
                type = 1;
            }
            // If anything here throws, players[idx] stays null, so a later call retries the whole
            // load.
            SoundPlayer.players[idx] = Manager.createPlayer(SoundPlayer.streams[idx], mimeTypes[type]);
            SoundPlayer.players[idx].realize();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Only requests a collection; idx merely gates the call and selects nothing.
     */
    private static void forceGc(int idx) {
        if (idx < 0) return;
        System.gc();
    }

    /**
     * Switches music to track unless it is already playing, or unless the playing track's
     * levelData2 value is lower than the new one's. For example, if the playing track has value 1,
     * a request with value 2 is ignored and one with value 0 or 1 replaces it.
     */
    static void queueTrack(int track) {
        // The non-short-circuit & reads levelData2[soundIndex] even when nothing plays, so
        // soundIndex must always be a valid index there.
        if (!(SoundPlayer.isPlaying() & levelData2[SoundPlayer.soundIndex] < levelData2[track]) &&
            (!SoundPlayer.isPlaying() || SoundPlayer.soundIndex != track)) {
            if (SoundPlayer.isPlaying()) {
                SoundPlayer.stopCurrent();
            }
            SoundPlayer.soundIndex = track;
            SoundPlayer.enabled = true;
            // Playback is not started here; pendingStart marks the track to be started by whoever
            // polls SoundPlayer.
            if (!SoundPlayer.isPlaying()) {
                SoundPlayer.pendingStart = true;
            }
            needsRedraw = true;
        }
    }

    /**
     * Only raises flags; no player is stopped inside this method.
     */
    public static void stopPlayback() {
        SoundPlayer.enabled = false;
        SoundPlayer.stopRequested = true;
        needsRedraw = true;
    }

    /**
     * Selects variant 3 and queues track 10, first stopping playback when nothing plays or the
     * current index is 7 or above.
     */
    private static void startMenuMusic() {
        SoundPlayer.variant = 3;
        if (SoundPlayer.soundIndex >= 7 || !SoundPlayer.isPlaying()) {
            stopPlayback();
        }
        queueTrack(10);
    }

    /**
     * Every transition goes through here, so each new state begins with gameMode 0 and item 0.
     * Entering state 6 also marks images as loaded and clears the pause.
     */
    static void setState(int state) {
        previousState = gameState;
        gameState = state;
        gameMode = 0;
        selectedIndex = 0;
        if (state == 6) {
            imagesLoaded = true;
            if (paused) {
                paused = false;
            }
        }
    }

    /**
     * Runs one frame of the state machine. debugMode is saved on entry, and if it was already set
     * then it is cleared at the end unless fadeOut holds, so a debugMode raised during a frame
     * lasts into exactly one more frame.
     */
    private static void updateGame() {
        boolean oldDebug = debugMode;
        stateSwitch:
        switch (gameState) {
            default:
                setState(-1);
                break;
            // Shutdown step: saves, releases object lists and nulls the loaded tables and sprite
            // so that a restart reloads them in state 2.
            case -1:
                persistGame(true);
                releaseObjectLists();
                levelIndex2 = null;
                randomTable = null;
                random = null;
                currentCanvas = null;
                break;
            case 0:
                setState(1);
                break;
            // Splash. Sub-step 0 clears the screen and zeroes the frame count, sub-step 1 loads
            // the image, and later frames draw it centred until 30 frames have passed.
            case 1:
                if (gameMode == 0) {
                    setClip(screenGraphics, 0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, 208);
                    gameMode++;
                    frameTicks = 0L;
                } else {
                    frameTicks++;
                    // The image is loaded on the first frame after the clear. If loading throws,
                    // gameMode stays at 1 and the load is retried on the next frame.
                    if (gameMode == 1) {
                        try {
                            openResource("/t");
                            byte[] data = readEntry(1);
                            pauseMenu = new Sprite();
                            pauseMenu.load(data, 0);
                            pauseMenu.cacheFrame(0, 0, -1, -1);
                            pauseMenu.clearPalettes();
                            closeResource();
                        } catch (Exception e) {
                            break;
                        }
                        gameMode++;
                    }
                    // Combined with the increment above, gameMode passes 1 after the load and
                    // never returns to it, so the load runs once.
                    gameMode++;
                    setClip(screenGraphics, 0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, 208);
                    pauseMenu.paintFrame(screenGraphics, 0, 88, 104, 0, 0, 0);
                    // The splash image is dropped as the state changes, so only state 1 ever holds
                    // it.
                    if (frameTicks == 30L) {
                        setState(2);
                        pauseMenu = null;
                        System.gc();
                    }
                }
                break;
            // Staged loading, with one step per frame chosen by selectedIndex. After each step a
            // progress bar is drawn and the index advances; at 7 the state ends.
            case 2:
                // Step 0 loads the dialog font and its segment table from "/c", the sprite from
                // "/t" if absent, and the random table and generator if absent.
                if (selectedIndex == 0) {
                    byte[] tmp;
                    System.gc();
                    openResource("/c");
                    dialogBox = new Sprite();
                    dialogBox.load(readEntry(1), 0);
                    tmp = readEntry(3);
                    // 16-bit little-endian values following a 3-byte header
                    int[] si = new int[(tmp.length - 3) / 2];
                    // Each value is built from two bytes, low byte first: bytes 0x34 and 0x12 at
                    // offsets 3 and 4 give si[0] = 0x1234.
                    for (int i = 0; i < si.length; i++) {
                        si[i] = (tmp[(i << 1) + 3] & 0xFF) + ((tmp[(i << 1) + 4] & 0xFF) << 8) & 0xFFFF;
                    }
                    dialogBox.initSegments(si);
                    font = dialogBox;
                    dialogBox.setLeading(1);
                    dialogBox.setLeading(4);
                    closeResource();
                    if (currentCanvas == null) {
                        openResource("/t");
                        currentCanvas = new Sprite();
                        currentCanvas.load(readEntry(2), 0);
                    }
                    if (randomTable == null) {
                        openResource("/a");
                        seekEntry(0);
                        if (randomTable != null) {
                            randomTable = null;
                        }
                        randomTable = new int[256];
                        for (int i = 0; i < randomTable.length; i++) {
                            randomTable[i] = readInt();
                        }
                        closeResource();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }
                    hudScale = 1;
                    buildTileImage();
                    System.gc();
                } else if (selectedIndex == 1) {
                    // Step 1 unpacks the "/e" tables into fields by fixed position, only once
                    // while Actor.dirDeltas is null, and then loads map 2 on every pass. The
                    // indices used must match the layout of that resource.
                    if (Actor.dirDeltas == null) {
                        openResource("/e");
                        byte[][] t1 = readByteTable(0);
                        short[][] t2 = readShortTable(1);
                        int[][] t3 = readIntTable(2);
                        closeResource();
                        
                        // Unpack shorts
                        Actor.dirDeltas = t2[0];
                        Actor.shortBuffer = t2[1];
                        animTable = t2[2];
                        enemyStats = t2[3];
                        bossStats = t2[4];
                        cellTable = t2[5];
                        frameTable = t2[6];
                        animFrames = t2[7];
                        widths = t2[8];
                        heights = t2[9];
                        mapTiles = new short[5][];
                        mapTiles[0] = t2[12];
                        mapTiles[1] = t2[13];
                        mapTiles[2] = t2[14];
                        mapTiles[3] = t2[15];
                        mapTiles[4] = t2[16];
                        attackTable = t2[20];
                        enemyFrames = new short[6][];
                        enemyFrames[0] = t2[21];
                        enemyFrames[1] = t2[22];
                        enemyFrames[2] = t2[23];
                        enemyFrames[3] = t2[24];
                        enemyFrames[4] = t2[25];
                        enemyFrames[5] = t2[26];
                        
                        // Unpack ints
                        colorBuffer = t3[0];
                        levelThresholds = t3[1];
                        maxDistances = t3[2];
                        colorTable = t3[4];
                        Actor.animSequence = t3[7];
                        
                        // Unpack bytes
                        mapData2 = t1[0];
                        tileData = t1[1];
                        assetBytes = t1[2];
                        cacheBytes = t1[3];
                        mapData3 = t1[8];
                        frameData = new byte[2][];
                        frameData[0] = t1[9];
                        frameData[1] = t1[10];
                        // One flag per entry of frameData[0], all false at first.
                        enabledFlags = new boolean[frameData[0].length];
                        animData = new byte[2][];
                        animData[0] = t1[11];
                        animData[1] = t1[12];
                        Actor.animBytes = t1[13];
                        mapData = t1[14];
                        levelData = t1[15];
                        lookupBytes = t1[16];
                        System.gc();
                    }
                    loadMap(2);
                } else if (selectedIndex == 2) {
                } else if (selectedIndex == 3) {
                    // Step 3 loads the logo image, then a sprite from entry 2 of "/d". An image
                    // failure is printed and does not stop the sprite load.
                    try {
                        logoImage = Image.createImage("/IGP.png");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    openResource("/d");
                    byte[] logoData = readEntry(2);
                    iconSprite2 = new Sprite();
                    iconSprite2.load(logoData, 0);
                    closeResource();
                    iconSprite2.cacheFrame(0, 0, -1, -1);
                    iconSprite2.clearPalettes();
                } else if (selectedIndex == 6) {
                    // Step 6 loads tracks 1, 0 and 10 and then closes the "/n" resource that
                    // loadMusic leaves open.
                    loadMusic(1);
                    loadMusic(0);
                    loadMusic(10);
                    closeResource();
                } else if (selectedIndex == 4) {
                    // Step 4 loads the cursor sprite used by the sound prompt and the menus.
                    openResource("/b");
                    byte[] tmp2 = readEntry(1);
                    cursorSprite = new Sprite();
                    cursorSprite.load(tmp2, 0);
                    cursorSprite.cacheFrame(0, 0, -1, -1);
                    cursorSprite.clearPalettes();
                    closeResource();
                }
                int progress;
                // Coming from the splash, the bar fills in sixths of 176: step 3 gives 88.
                // Otherwise it starts near full: step 0 gives 31 * 176 / 36 = 151.
                if (previousState == 1) {
                    progress = selectedIndex * 176 / 6;
                } else {
                    progress = (31 + selectedIndex) * 176 / 36;
                }
                drawScreen(progress);
                selectedIndex++;
                System.gc();
                // First load (previousState below 2): saves, sets up LoadingScreen, derives
                // hardMode and shows the sound prompt. Any later load resumes to state 13 or to
                // the menu.
                if (selectedIndex >= 7) {
                    if (previousState < 2) {
                        persistGame(false);
                        LoadingScreen.init(GloftGRIO.instance, GloftGRIO.canvas, 176, 208);
                        hardMode = !LoadingScreen.isDone();
                        setState(3);
                        selectedIndex = 0;
                        break;
                    } else {
                        if (cameraLocked) {
                            persistGame(true);
                        }
                        if (fullscreen) {
                            setState(13);
                            break;
                        } else {
                            setState(5);
                            // Resetting selectedLevel to -1 keeps state 11 from building its level
                            // text until a level is chosen.
                            cacheCount = 0;
                            selectedLevel = -1;
                            queueTrack(0);
                        }
                    }
                }
                break;
            // Sound prompt. A box sized to the wrapped text shows string 2, and the two options
            // are drawn at x 60 and 116 with the cursor left of the selected one. Confirming moves
            // on to state 4.
            case 3:
                screenGraphics.setClip(0, 0, 176, 208);
                drawBackground(0);
                String text = getString(2);
                short[] lines = dialogBox.wrapText(text, 158, -1);
                int oldLead = dialogBox.getLeading();
                dialogBox.setLeading(5);
                // lines[0] is used as the line count. With 3 lines, a top of 10 and leading 5, h
                // is 30, so the box starts at y 113 and is 70 high.
                int h = (lines[0] - 1) * (dialogBox.getTop() + dialogBox.getLeading());
                drawGradientRect(screenGraphics, 5, 143 - h, 166, h + 40, 16776960, 1073216, false);
                int color = 16359443;
                screenGraphics.setColor(color);
                screenGraphics.drawRect(5, 143 - h, 166, h + 40);
                dialogBox.selectFrame(0);
                dialogBox.drawWrapped(screenGraphics, text, lines, 88, 158, 0, -1, 0x21);
                dialogBox.setLeading(oldLead);
                // The selected option alternates between frame 3 and frame 0 every 8 ticks.
                int frame = selectedIndex == 0 && (tickCount & 8L) == 0L ? 3 : 0;
                dialogBox.selectFrame(frame);
                Sprite sprite = dialogBox;
                Graphics graphics = screenGraphics;
                int index = selectedIndex;
                int i = 0;
                int offsetX = 14 - i;
                int yPos = 173;
                sprite.drawText(graphics, getString(offsetX), 60, yPos, 3);
                if (selectedIndex == 0) {
                    dialogBox.measureText(getString(14));
                    // The cursor sits half the measured width left of the centred label, plus a
                    // small margin.
                    cursorSprite.drawFrameSimple(screenGraphics, 1, 60 - (Sprite.maxLineWidth >> 1) - 5 - 3, 173, 3);
                }
                frame = selectedIndex == 1 && (tickCount & 8L) == 0L ? 3 : 0;
                dialogBox.selectFrame(frame);
                sprite = dialogBox;
                graphics = screenGraphics;
                index = selectedIndex;
                i = 0;
                offsetX = 15 + i;
                yPos = 173;
                sprite.drawText(graphics, getString(offsetX), 116, yPos, 3);
                if (selectedIndex == 1) {
                    dialogBox.measureText(getString(15));
                    cursorSprite.drawFrameSimple(screenGraphics, 1, 116 - (Sprite.maxLineWidth >> 1) - 5 - 4, 173, 3);
                }
                dialogBox.selectFrame(0);
                dialogBox.drawText(screenGraphics, getString(31), 3, 205, 36);
                if (keyStates[5] < 0 || keyStates[7] < 0) {
                    // XOR with 1 flips the choice between 0 and 1 for either horizontal key.
                    selectedIndex ^= 1;
                }
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                // Both options leave soundOn false. Option 0 turns variant 0 into 3 and keeps any
                // other value, while option 1 forces variant 0.
                if (selectedIndex == 0) {
                    soundOn = false;
                    if (SoundPlayer.variant == 0) {
                        SoundPlayer.variant = 3;
                    }
                } else {
                    soundOn = false;
                    SoundPlayer.variant = 0;
                }
                queueTrack(0);
                // Captured once here; the menu later uses it to decide whether item 4 can be
                // reached.
                canContinue = LoadingScreen.isReady();
                setState(4);
                break;
            // Title screen with blinking text string 3; key 6 opens the main menu with the default
            // item.
            case 4:
                setClip(screenGraphics, 0, 0, 176, 208);
                drawBackground(0);
                dialogBox.selectFrame(0);
                if ((tickCount & 8L) == 0L) {
                    dialogBox.drawText(screenGraphics, getString(3), 88, 178, 17);
                }
                if (keyStates[6] < 0) {
                    pendingState = -1;
                    setState(5);
                }
                if (font != null) {
                    font.selectFrame(0);
                    font.drawText(screenGraphics, new StringBuffer().append('\u00a9').append(" 2011 NORTHWIND GAMES").toString(), 88, 204, 33);
                }
                break;
            // Main menu and its dialogs, with gameMode as the sub-screen: 0 sets up, 1 is the main
            // list, 3 is sound options, 5 starts the game and 6 is a yes/no dialog. Steps that end
            // with break stateSwitch skip drawing and navigation for that frame.
            case 5:
                menuSwitch:
                switch (gameMode) {
                    default:
                        gameMode = 1;
                        getString(13);
                        redrawFlags = 1;
                        break;
                    case 0:
                        // pendingState -1 chooses the default item (2 when active, else 0), and
                        // any other value is reselected once and then cleared.
                        inGame = true;
                        redrawFlags = 1;
                        if (pendingState == -1) {
                            if (active) {
                                selectedIndex = 2;
                            } else {
                                selectedIndex = 0;
                            }
                        } else {
                            selectedIndex = pendingState;
                            pendingState = -1;
                        }
                        gameMode = 1;
                        menuStart = 4;
                        menuCount = 9;
                        getString(13);
                        resetFlags();
                        break;
                    case 1:
                        // Item 0 is unreachable from below while active, because upward navigation
                        // wraps at index 1.
                        if (active) {
                            menuMin = 1;
                        } else {
                            menuMin = 0;
                        }
                        // Nothing happens until key 6 or 14 confirms the highlighted item.
                        if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                            break;
                        }
                        int subState;
                        switch (subState = selectedIndex) {
                            case 0:
                                gameMode = 5;
                                freshStart = true;
                                resetState2();
                                break;
                            // Item 8 opens the exit dialog with pendingState -1 and an empty item
                            // range, so only keys 13 and 14 matter there.
                            case 8:
                                stopPlayback();
                                pendingState = -1;
                                getString(12);
                                gameMode = 6;
                                selectedIndex = 1;
                                redrawFlags = 1;
                                menuStart = 14;
                                menuCount = 0;
                                menuMin = 0;
                                message = getString(21);
                                break;
                            case 1:
                                menuMin = 0;
                                // While active, starting over first asks through a dialog marked
                                // with pendingState -2. Otherwise it starts directly.
                                if (active) {
                                    pendingState = -2;
                                    getString(5);
                                    gameMode = 6;
                                    redrawFlags = 1;
                                    selectedIndex = 1;
                                    menuStart = 14;
                                    menuCount = 2;
                                    message = getString(22);
                                    break;
                                }
                                gameMode = 5;
                                resetState2();
                                break;
                            // Item 2 resumes only while active. Otherwise the frame falls through
                            // to the normal draw and navigation.
                            case 2:
                                if (active) {
                                    gameMode = 5;
                                    break;
                                }
                                break menuSwitch;
                            case 3:
                                stopPlayback();
                                LoadingScreen.setMessage("", 0);
                                setState(14);
                                break;
                            case 6:
                                setState(12);
                                break;
                            case 7:
                                setState(13);
                                break;
                            case 4:
                                // Item 4 does nothing unless LoadingScreen reports ready.
                                if (LoadingScreen.isReady()) {
                                    stopPlayback();
                                    LoadingScreen.reset();
                                    LoadingScreen.advance(0);
                                    LoadingScreen.paint(screenGraphics);
                                }
                                break;
                            // Opens sound options with the cursor on the current setting: soundOn
                            // gives 0, variant 3 gives 1 (overriding 0), and sound off with
                            // variant 0 gives 2.
                            case 5:
                                gameMode = 3;
                                redrawFlags = 1;
                                getString(16);
                                menuStart = 18;
                                menuCount = 3;
                                if (soundOn) {
                                    selectedIndex = 0;
                                }
                                if (SoundPlayer.variant == 3) {
                                    selectedIndex = 1;
                                }
                                if (!soundOn && SoundPlayer.variant == 0) {
                                    selectedIndex = 2;
                                }
                                break menuSwitch;
                            default:
                                break menuSwitch;
                        }
                        break stateSwitch;
                    // Sound options: confirming applies the choice and saves it. Any of keys 6, 13
                    // or 14 then returns to the main list on item 5, because setup restores
                    // pendingState.
                    case 3:
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        dialogBox.drawText(screenGraphics, getString(16), 88, 10, 3);
                        menuMin = 0;
                        if (keyStates[6] < 0 || keyStates[14] < 0) {
                            switch (selectedIndex) {
                                case 0:
                                    soundOn = true;
                                    queueTrack(1);
                                    SoundPlayer.variant = 0;
                                    break;
                                case 1:
                                    soundOn = false;
                                    stopPlayback();
                                    startMenuMusic();
                                    break;
                                case 2:
                                    stopPlayback();
                                    soundOn = false;
                                    SoundPlayer.variant = 0;
                                    break;
                            }
                            saveSettings();
                        }
                        if (keyStates[13] >= 0 && keyStates[6] >= 0 && keyStates[14] >= 0) {
                            break;
                        }
                        pendingState = 5;
                        gameMode = 0;
                        break stateSwitch;
                    // Yes/no dialog. Key 14 either shuts down (exit dialog, pendingState -1) or
                    // resets and starts a new game (overwrite dialog). Key 13 returns to the main
                    // list on item 8 or 1 respectively.
                    case 6:
                        if (keyStates[14] < 0) {
                            if (pendingState == -1) {
                                setState(-1);
                            } else {
                                inBattle = false;
                                exitRequested = true;
                                resetState2();
                                gameMode = 5;
                                selectedIndex = 1;
                                redrawFlags = 1;
                                message = "";
                            }
                            break stateSwitch;
                        } else if (keyStates[13] < 0) {
                            pendingState = pendingState == -1 ? 8 : 1;
                            gameMode = 0;
                            message = "";
                            break stateSwitch;
                        }
                        break;
                    case 4:
                        break;
                    // Game start for items 0 to 2. The menu sprites and music are released to free
                    // memory before entering state 6.
                    case 5:
                        if (selectedIndex != 1 && selectedIndex != 2 && selectedIndex != 0) {
                            break;
                        }
                        animStep = 0;
                        animSpeed = -1;
                        attackRange = -1;
                        // animSpeed was just set to -1, so this holds only for items 1 and 2
                        // outside battle while not active; the start time is then recorded.
                        exitRequested = selectedIndex != 0 && !inBattle && animSpeed == -1 && !active;
                        if (exitRequested) {
                            lastFrameMillis = System.currentTimeMillis();
                        }
                        iconSprite2 = null;
                        currentCanvas = null;
                        if (cursorSprite != null) {
                            cursorSprite.release();
                            cursorSprite = null;
                        }
                        dialogBox = null;
                        stopPlayback();
                        // These only trigger collections, since forceGc loads nothing.
                        forceGc(10);
                        forceGc(1);
                        forceGc(0);
                        System.gc();
                        bestTime = 0;
                        frameDelta = 0;
                        setState(6);
                        gameStarted = true;
                        drawScreen(0);
                        break stateSwitch;
                }
                drawMenu();
                // Upward move wraps below menuMin to the last item, then steps over hidden
                // main-list items. Checks run from 4 down to 0 so skips chain: from 5 with item 4
                // and item 3 hidden, the cursor lands on 2.
                if (keyStates[3] < 0 && menuCount > 1) {
                    selectedIndex--;
                    if (selectedIndex < menuMin) {
                        selectedIndex = menuCount - 1;
                    }
                    if (!canContinue && gameMode == 1 && selectedIndex == 4) {
                        selectedIndex--;
                    }
                    if (hardMode && gameMode == 1 && selectedIndex == 3) {
                        selectedIndex--;
                    }
                    if (gameMode == 1 && selectedIndex == 2 && !active) {
                        selectedIndex--;
                    }
                    if (gameMode == 1 && selectedIndex == 0 && active) {
                        selectedIndex--;
                    }
                    redrawFlags = 4;
                } else if (keyStates[9] < 0 && menuCount > 1) {
                    // Downward move wraps through modulo, then skips hidden items in rising order.
                    // For example, with 9 items while active, moving down from 8 gives 0, which is
                    // skipped to 1.
                    selectedIndex = ++selectedIndex % menuCount;
                    if (gameMode == 1 && selectedIndex == 2 && !active) {
                        selectedIndex++;
                    }
                    if (gameMode == 1 && selectedIndex == 0 && active) {
                        selectedIndex++;
                    }
                    if (hardMode && gameMode == 1 && selectedIndex == 3) {
                        selectedIndex++;
                    }
                    if (!canContinue && gameMode == 1 && selectedIndex == 4) {
                        selectedIndex++;
                    }
                    redrawFlags = 4;
                }
                break;
            case 6:
                updateMenu();
                break;
            case 9:
                advanceState();
                break;
            case 10:
                renderGame();
                break;
            case 7:
                tick();
                break;
            // Information screen. The level text is built only when selectedLevel is 0 or more,
            // and the string base depends on levelIndex. Key 13 returns straight to state 9.
            case 11:
                screenGraphics.setColor(8461190);
                setClip(screenGraphics, 0, 0, 176, 208);
                fillRect(screenGraphics, 0, 0, 176, 208);
                font.selectFrame(2);
                drawGradientRect(screenGraphics, 0, 3, 176, 14, 16776960, 1073216, false);
                font.drawText(screenGraphics, getString(21), 88, 10, 3);
                int oldLead2 = font.getLeading();
                font.setLeading(5);
                if (selectedLevel >= 0) {
                    String text2 = new StringBuffer().append(getString(235)).append(" ").append(bonusTable[levelIndex][delayTimer]).append(" : ").append(getString((levelIndex == 0 ? 599 : 568) + selectedLevel)).append("\n\n").append(getString(21)).append(" : ").append(getString(257 + selectedLevel)).toString();
                    lines = font.wrapText(text2, 172, -1);
                    font.drawWrapped(screenGraphics, text2, lines, 88, 58, 0, -1, 3);
                }
                drawGradientRect(screenGraphics, 0, 94, 176, 50, 5619707, 15661307, false);
                screenGraphics.setColor(16554516);
                drawLine(screenGraphics, 0, 94, 176, 94);
                drawLine(screenGraphics, 0, 144, 176, 144);
                lines = font.wrapText(currentSfx, 168, -1);
                font.drawWrapped(screenGraphics, currentSfx, lines, 88, 119, 0, -1, 3);
                font.setLeading(oldLead2);
                if (combo < 0) {
                    drawSoftKeys(38, 39, -1);
                } else {
                    drawSoftKeys(38, -1, -1);
                }
                if (keyStates[13] < 0) {
                    redrawFlags |= 48 | 1;
                    debugMode = true;
                    // gameState is set directly rather than through setState, so previousState is
                    // kept and selectedIndex comes from returnIndex.
                    gameState = 9;
                    selectedIndex = returnIndex;
                    gameMode = 1;
                    drawBanner(true);
                    drawSlots(6, 7, currentLevel, false);
                }
                if (keyStates[6] < 0 && combo < 0) {
                    combo++;
                }
                break;
            // Hands input to LoadingScreen while the back buffer is released. With neither key 6
            // nor 14 pressed, direction and soft keys map to codes 21, 32, 23, 24 and 26; pressing
            // 6 or 14 sends 25.
            case 14:
                backGraphics = null;
                backBuffer = null;
                System.gc();
                int keyCode = 0;
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[3] < 0) {
                        keyCode = 21;
                    } else if (keyStates[9] < 0) {
                        keyCode = 32;
                    } else if (keyStates[5] < 0) {
                        keyCode = 23;
                    } else if (keyStates[7] < 0) {
                        keyCode = 24;
                    } else if (keyStates[13] < 0) {
                        keyCode = 26;
                    }
                } else {
                    keyCode = 25;
                }
                // When LoadingScreen finishes, the back buffer is rebuilt and the menu reopens on
                // item 3.
                if (LoadingScreen.advance(keyCode)) {
                    backBuffer = Image.createImage(192, 192);
                    backGraphics = backBuffer.getGraphics();
                    setState(5);
                    pendingState = 3;
                    queueTrack(0);
                }
                LoadingScreen.paint(screenGraphics);
                // Text string 0 is drawn over the screen while LoadingScreen reports zero
                // progress.
                if (LoadingScreen.getProgress() == 0) {
                    dialogBox.selectFrame(0);
                    dialogBox.drawText(screenGraphics, getString(0), 88, 94, 3);
                }
                break;
            case 8:
                break;
            // After a reset in fullscreen mode, hardMode goes straight to the menu with track 0.
            // Otherwise text string 239 is shown until key 14 opens LoadingScreen.
            case 16:
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.clipRect(0, 0, 176, 208);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, 208);
                if (fullscreen) {
                    resetState2();
                    fullscreen = false;
                }
                if (hardMode) {
                    setState(5);
                    queueTrack(0);
                    imagesLoaded = true;
                } else {
                    if (dialogBox != null) {
                        dialogBox.selectFrame(0);
                        lines = dialogBox.wrapText(getString(239), 170, 195);
                        dialogBox.drawWrapped(screenGraphics, getString(239), lines, 88, 97, 0, lines[0], 3);
                        dialogBox.selectFrame(0);
                        dialogBox.drawText(screenGraphics, getString(247), 3, 205, 36);
                    }
                    if (keyStates[14] < 0) {
                        LoadingScreen.setMessage("", 0);
                        setState(14);
                        imagesLoaded = true;
                    }
                }
                break;
            case 12:
            case 13:
                updateState();
                break;
        }
        // Runs after the state's own step, so a set dirty2 overrides any transition made this
        // frame.
        if (dirty2) {
            dirty2 = false;
            setState(9);
            debugMode = true;
        }
        if (oldDebug && !fadeOut) {
            debugMode = false;
        }
    }

}
