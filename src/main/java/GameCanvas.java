import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    /*
     * Runs the game screen as a frame-by-frame state machine. updateFrame reads gameState and runs one
     * step of the current screen: the splash, a staged resource load, the sound prompt, the title, the
     * main menu with its dialogs, and the in-game states it passes to other methods. Screens share
     * their progress through statics. gameMode is the sub-step within a state, selectedIndex is either
     * the highlighted item or the loading step, and a keyStates entry below zero counts as pressed
     * this frame. Transitions go through setState, which records previousState and zeroes gameMode and
     * selectedIndex, because every state's first step relies on that. Music requests only set
     * SoundPlayer fields, while loadMusic builds players from the "/n" resource.
     */

    private static int[] colorBuffer;
    private static int[] levelThresholds;
    private static byte[] tierWeights;
    private static byte[] tileData;
    private static byte[] lookupBytes;
    private static byte[] levelData;
    private static int[] maxDistances;
    static byte[] assetBytes;
    private static byte[] cacheBytes;
    private static short[] animFrameTable;
    static short[] widths;
    static short[] playerShotSpreads;
    private static short[] animTable;
    static short[] enemyStats;
    static short[] bossStats;
    private static short[] enemyShotSpreads;
    /**
     * Speed of a shot per weapon tier (state[3]), for the player's shots and for everyone
     * else's; a shot's velocity has this length in 8.8 units.
     */
    static short[] playerSpeeds;
    static short[] enemySpeeds;
    private static InputStream dataStream;
    private static Random random;
    /**
     * Holds 256 ints read from entry 0 of "/a". It stays null until loading step 0 runs and is
     * cleared again in state -1, so a later pass through state 2 reloads it.
     * They are the sine table that sin and cos read: 256 steps per turn, scaled by 256.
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
    private static byte[] trackPriorities;
    /**
     * Indexed by loadMusic with 2 for tracks below 11 and 1 for higher tracks, so it must hold at
     * least three entries. SoundPlayer's static initializer fills it.
     */
    static String[] mimeTypes;
    private static SoundPlayer soundPlayer;
    /**
     * Screen that updateFrame dispatches on; -1 persists and releases data, and any value without a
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
    private static String message;
    static boolean displayFlag;
    private static Sprite splashSprite;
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
    private static int menuStart;
    /**
     * Number of items the cursor cycles through; a value of 1 or less disables up and down
     * movement.
     */
    private static int menuCount;
    /**
     * The mission's result: zero while playing, positive once won (the pay; it saves and may
     * unlock), negative once lost (a battle then offers retry or leave). State 11 offers a second
     * soft key while this is negative, and key 6 counts it up toward zero.
     */
    private static int missionResult;
    private static int counterX;
    static Graphics screenGraphics;
    /**
     * Frames spent on the splash; state 1 moves on when it reaches 30.
     */
    static long frameTicks;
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
    private static short[][] cellPickups;
    /**
     * One byte per frame of the sprite being scanned in steps 64 to 90; the bits come from that
     * sprite's 5-byte pixel records.
     */
    private static byte[] spriteFrameBits;
    private static byte[] boostPhaseLengths;
    private static byte[][] levelSpriteFlags;
    /**
     * Per sprite slot, whether the sprite-loading steps 37 to 63 should read it; filled in step
     * 36.
     */
    private static boolean[] enabledFlags;
    private static byte[][] battleSpriteFlags;
    static int animStep;
    static short[][] mapTiles;
    private static boolean confirmed;
    private static boolean gameStarted;
    private static long lastFrameMillis;
    private static boolean exitRequested;
    private static boolean dirty2;
    private static boolean freshStart;
    static byte levelIndex;
    static byte animSpeed;
    static byte startVehicleKind;
    static int currentLevel;
    /**
     * Per-level entry table read in step 32, laid out in rows of 11 bytes per levelIndex: +0 map
     * entry, +1 tile entry, +2 backdrop entry, +3 record entry, +4 layout offset.
     */
    private static byte[] levelSettings;
    private static Sprite dialogFont;
    private static Sprite font;
    /**
     * Bit values used here are 1 on menu setup, 4 on a cursor move and 49 on leaving state 11.
     */
    public static int redrawFlags;
    private static int[] cellFlags;
    private static int[] resourceLengths;
    /**
     * Mission numbers, indexed by levelIndex, then triggeredMission; the result panel, the mission card
     * and the objective screen show them.
     */
    private static int[][] missionNumbers;
    public static boolean fadeOut;
    static short[] attackTable;
    private static short[][] enemyFrames;
    private static int triggeredMission;
    static boolean inBattle;
    static int timer;
    private static String currentSfx;
    private static int cacheCount;
    private static boolean cameraLocked;
    /**
     * Entry ids to load into sprite slots, with -1 separating the runs that belong to consecutive
     * resources in spriteResourceNames.
     */
    private static byte[] spriteEntryIds;
    /**
     * A 192 by 192 image that state 14 drops to free memory and recreates once LoadingScreen
     * finishes.
     */
    private static Image backBuffer;
    static Graphics backGraphics;
    private static int hudScale;
    static int[] colorTable;
    static int followerCount;
    private static int frameDelta;

    /**
     * Opens the pack file name, closing any pack still open. A pack holds a u16 entry count N, then
     * N + 1 u32 entry starts counted from the end of that table (the last one is the data size), then
     * the data; every value is little-endian. The data is read whole into fileData, the starts into
     * resourceLengths, and dataStream then reads from fileData, so entries can be read in any order.
     */
    static void openResource(String name) {
        closeResource();
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        // The header and the data are read with the same helpers, straight from the file.
        dataStream = in;
        int count = readUShort();
        resourceLengths = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            resourceLengths[i] = readInt();
        }
        fileData = new byte[resourceLengths[count]];
        readFully(fileData, 0, fileData.length);
        try {
            in.close();
        } catch (IOException e) {
        }
        dataStream = new ByteArrayInputStream(fileData);
    }

    /**
     * Drops the open pack; with nothing open it does nothing.
     */
    static void closeResource() {
        dataStream = null;
        fileData = null;
        resourceLengths = null;
    }

    /**
     * Points dataStream at the start of entry i of the open pack; reads end at the end of the entry.
     */
    static void seekEntry(int i) {
        dataStream = new ByteArrayInputStream(fileData, resourceLengths[i], resourceLengths[i + 1] - resourceLengths[i]);
    }

    /**
     * Returns a copy of entry i of the open pack; its length is the entry's length.
     */
    static byte[] readEntry(int i) {
        byte[] data = new byte[resourceLengths[i + 1] - resourceLengths[i]];
        System.arraycopy(fileData, resourceLengths[i], data, 0, data.length);
        return data;
    }

    /**
     * Returns the next byte of dataStream as 0 to 255, or -1 at the end of the data.
     */
    static int readByte() {
        try {
            return dataStream.read();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns the next two bytes as an unsigned little-endian value: bytes 0x34, 0x12 give 0x1234.
     */
    static int readUShort() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    /**
     * Returns the next four bytes as a signed little-endian value.
     */
    static int readInt() {
        return readUShort() | readUShort() << 16;
    }

    /**
     * Reads exactly len bytes into buf from off; running out of data throws a RuntimeException, which
     * the callers' catch blocks take as a failed read.
     */
    static void readFully(byte[] buf, int off, int len) {
        try {
            while (len > 0) {
                int bytesRead = dataStream.read(buf, off, len);
                if (bytesRead < 0) {
                    throw new IOException("end of data");
                }
                off += bytesRead;
                len -= bytesRead;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Reads entry i as a table: a u16 row count, then per row a u16 length and that many bytes. A
     * length of 0xFFFF stands for a null row.
     */
    static byte[][] readByteTable(int i) {
        seekEntry(i);
        byte[][] table = new byte[readUShort()][];
        for (int row = 0; row < table.length; row++) {
            int len = readUShort();
            if (len != 0xFFFF) {
                readFully(table[row] = new byte[len], 0, len);
            }
        }
        return table;
    }

    /**
     * Reads entry i as a table like readByteTable, with 16-bit little-endian elements.
     */
    static short[][] readShortTable(int i) {
        seekEntry(i);
        short[][] table = new short[readUShort()][];
        for (int row = 0; row < table.length; row++) {
            int len = readUShort();
            if (len != 0xFFFF) {
                table[row] = new short[len];
                for (int k = 0; k < len; k++) {
                    table[row][k] = (short) readUShort();
                }
            }
        }
        return table;
    }

    /**
     * Reads entry i as a table like readByteTable, with 32-bit little-endian elements.
     */
    static int[][] readIntTable(int i) {
        seekEntry(i);
        int[][] table = new int[readUShort()][];
        for (int row = 0; row < table.length; row++) {
            int len = readUShort();
            if (len != 0xFFFF) {
                table[row] = new int[len];
                for (int k = 0; k < len; k++) {
                    table[row][k] = readInt();
                }
            }
        }
        return table;
    }

    /**
     * Returns text id of the loaded table. While no table is loaded (boot step 0 draws before the
     * first loadTexts) it returns "", and so it does for id -1, the label drawSoftKeys leaves empty.
     */
    static String getString(int id) {
        if (texts == null || id < 0) {
            return "";
        }
        return texts[id];
    }

    /**
     * Loads text table tableIndex, entry tableIndex of "/l", into texts: 2 holds the menu texts (boot step 1), 0 the
     * in-game texts of level 0 and 1 those of the other levels (loader step 0). The entry is a u16
     * count, count + 1 u32 string starts counted from the end of that table, then the UTF-8 bytes.
     * An empty string is kept as the "" literal, because callers compare texts with "" by
     * reference. While no sprite-slot plan is set, it also sets the plan that steps 36 to 63 load.
     */
    static void loadTexts(int tableIndex) {
        texts = null;
        openResource("/l");
        seekEntry(tableIndex);
        String[] table = new String[readUShort()];
        int[] starts = new int[table.length + 1];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = readInt();
        }
        // The bytes of the strings follow the start table inside entry n.
        int base = resourceLengths[tableIndex] + 2 + 4 * starts.length;
        for (int i = 0; i < table.length; i++) {
            int len = starts[i + 1] - starts[i];
            table[i] = "";
            if (len > 0) {
                try {
                    table[i] = new String(fileData, base + starts[i], len, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    table[i] = new String(fileData, base + starts[i], len);
                }
            }
        }
        closeResource();
        texts = table;
        System.gc();
        // Slots 0-1, 4-11 and 16-25 come from "/m" (entry = slot), slots 2-3 from "/i" 0-1, slots
        // 12-15 from "/k" 0-3, which loadAssets also reads, and slot 26 from "/p" 1, the loading
        // sprite that loader step 1 reads itself.
        if (spriteEntryIds == null) {
            spriteResourceNames = new String[] { "/m", "/i", "/m", "/k", "/m", "/p" };
            spriteEntryIds = new byte[] { 0, 1, -1, 0, 1, -1, 4, 5, 6, 7, 8, 9, 10, 11, -1, 0, 1, 2, 3, -1,
                    16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, 1 };
        }
    }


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
     * trackPriorities value is lower than the new one's. For example, if the playing track has value 1,
     * a request with value 2 is ignored and one with value 0 or 1 replaces it.
     */
    static void queueTrack(int track) {
        // The non-short-circuit & reads trackPriorities[soundIndex] even when nothing plays, so
        // soundIndex must always be a valid index there.
        if (!(SoundPlayer.isPlaying() & trackPriorities[SoundPlayer.soundIndex] < trackPriorities[track]) &&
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
     * Selects sound mode 3 and queues track 10, first stopping playback when nothing plays or the
     * current index is 7 or above.
     */
    private static void startMenuMusic() {
        SoundPlayer.soundMode = 3;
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
        gameMode = menuMode = 0;
        selectedIndex = 0;
        if (state == 6) {
            imagesLoaded = true;
            if (logicPaused) {
                logicPaused = false;
            }
        }
    }

    /**
     * Runs one frame of the state machine. logicPaused is saved on entry, and if it was already set
     * then it is cleared at the end unless fadeOut holds, so a logicPaused raised during a frame
     * lasts into exactly one more frame.
     */
    private static void updateFrame() {
        boolean wasPaused = logicPaused;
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
                spriteEntryIds = null;
                randomTable = null;
                random = null;
                backgroundSprite = null;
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
                            splashSprite = new Sprite();
                            splashSprite.load(data, 0);
                            splashSprite.cacheModules(0, 0, -1, -1);
                            splashSprite.freeImageData();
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
                    splashSprite.paintFrame(screenGraphics, 0, 88, 104, 0, 0, 0);
                    // The splash image is dropped as the state changes, so only state 1 ever holds
                    // it.
                    if (frameTicks == 30L) {
                        setState(2);
                        splashSprite = null;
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
                    byte[] charTableBytes;
                    System.gc();
                    openResource("/c");
                    dialogFont = new Sprite();
                    dialogFont.load(readEntry(1), 0);
                    charTableBytes = readEntry(3);
                    // 16-bit little-endian values following a 3-byte header
                    int[] charTable = new int[(charTableBytes.length - 3) / 2];
                    // Each value is built from two bytes, low byte first: bytes 0x34 and 0x12 at
                    // offsets 3 and 4 give charTable[0] = 0x1234.
                    for (int i = 0; i < charTable.length; i++) {
                        charTable[i] = (charTableBytes[(i << 1) + 3] & 0xFF) + ((charTableBytes[(i << 1) + 4] & 0xFF) << 8) & 0xFFFF;
                    }
                    dialogFont.setCharTable(charTable);
                    font = smallFont = menuFont = dialogFont;
                    dialogFont.setLeading(1);
                    dialogFont.setLeading(4);
                    closeResource();
                    if (backgroundSprite == null) {
                        openResource("/t");
                        backgroundSprite = new Sprite();
                        backgroundSprite.load(readEntry(2), 0);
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
                        byte[][] byteTables = readByteTable(0);
                        short[][] shortTables = readShortTable(1);
                        int[][] intTables = readIntTable(2);
                        closeResource();
                        
                        // Unpack shorts
                        Actor.dirDeltas = shortTables[0];
                        Actor.facingVectors = shortTables[1];
                        animTable = shortTables[2];
                        actionTimes = shortTables[3];
                        weaponDamage = shortTables[4];
                        enemyShotSpreads = shortTables[5];
                        tierDamage = shortTables[6];
                        animFrameTable = shortTables[7];
                        spawnIntervals = shortTables[8];
                        playerShotSpreads = shortTables[9];
                        mapTiles = new short[5][];
                        mapTiles[0] = shortTables[12];
                        mapTiles[1] = shortTables[13];
                        mapTiles[2] = shortTables[14];
                        mapTiles[3] = shortTables[15];
                        mapTiles[4] = shortTables[16];
                        attackTable = shortTables[20];
                        playerSpeeds = shortTables[10];
                        enemySpeeds = shortTables[11];
                        enemyFrames = new short[6][];
                        enemyFrames[0] = shortTables[21];
                        enemyFrames[1] = shortTables[22];
                        enemyFrames[2] = shortTables[23];
                        enemyFrames[3] = shortTables[24];
                        enemyFrames[4] = shortTables[25];
                        enemyFrames[5] = shortTables[26];
                        
                        // Unpack ints
                        colorBuffer = intTables[0];
                        levelThresholds = intTables[1];
                        maxDistances = intTables[2];
                        slotTable = intTables[5];
                        slotFrames = intTables[6];
                        colorTable = intTables[4];
                        Actor.palette = intTables[7];
                        tilePalette = intTables[8];
                        // Tile count of each level's tile entry, read by loader step 35.
                        frameCounts = intTables[3];
                        
                        // Unpack bytes
                        tierWeights = byteTables[0];
                        tileData = byteTables[1];
                        missChance = byteTables[2];
                        cacheBytes = byteTables[3];
                        // One priority per music track 0 to 11, compared by queueTrack.
                        trackPriorities = byteTables[4];
                        boostPhaseLengths = byteTables[8];
                        levelSpriteFlags = new byte[2][];
                        levelSpriteFlags[0] = byteTables[9];
                        levelSpriteFlags[1] = byteTables[10];
                        // One flag per entry of levelSpriteFlags[0], all false at first.
                        enabledFlags = new boolean[levelSpriteFlags[0].length];
                        battleSpriteFlags = new byte[2][];
                        battleSpriteFlags[0] = byteTables[11];
                        battleSpriteFlags[1] = byteTables[12];
                        Actor.turnOffsets = byteTables[13];
                        progressGains = byteTables[14];
                        levelData = byteTables[15];
                        lookupBytes = byteTables[16];
                        System.gc();
                    }
                    loadTexts(2);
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
                    iconSprite2.cacheModules(0, 0, -1, -1);
                    iconSprite2.freeImageData();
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
                    byte[] cursorSpriteData = readEntry(1);
                    menuSprite = new Sprite();
                    menuSprite.load(cursorSpriteData, 0);
                    menuSprite.cacheModules(0, 0, -1, -1);
                    menuSprite.freeImageData();
                    closeResource();
                }
                int progress;
                // Coming from the splash, the bar fills in sixths of 176: step 3 gives 88.
                // Otherwise it starts near full: step 0 gives 31 * 176 / 36 = 151, capped at 176.
                if (previousState == 1) {
                    progress = selectedIndex * 176 / 6;
                } else {
                    progress = Math.min(176, (31 + selectedIndex) * 176 / 36);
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
                        if (fromGame) {
                            setState(13);
                            break;
                        } else {
                            setState(5);
                            // Resetting activeScript to -1 keeps state 11 from building its level
                            // text until a level is chosen.
                            cacheCount = 0;
                            activeScript = -1;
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
                short[] lines = dialogFont.wrapText(text, 158, -1);
                int oldLead = dialogFont.getLeading();
                dialogFont.setLeading(5);
                // lines[0] is used as the line count. With 3 lines, a top of 10 and leading 5, extraHeight
                // is 30, so the box starts at y 113 and is 70 high.
                int extraHeight = (lines[0] - 1) * (dialogFont.getFontHeight() + dialogFont.getLeading());
                drawGradientRect(screenGraphics, 5, 143 - extraHeight, 166, extraHeight + 40, 16776960, 1073216, false);
                int color = 16359443;
                screenGraphics.setColor(color);
                screenGraphics.drawRect(5, 143 - extraHeight, 166, extraHeight + 40);
                dialogFont.selectPalette(0);
                dialogFont.drawWrapped(screenGraphics, text, lines, 88, 158, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
                dialogFont.setLeading(oldLead);
                // The selected option alternates between frame 3 and frame 0 every 8 ticks.
                int optionPalette = selectedIndex == 0 && (tickCount & 8L) == 0L ? 3 : 0;
                dialogFont.selectPalette(optionPalette);
                dialogFont.drawText(screenGraphics, getString(14), 60, 173, Graphics.VCENTER | Graphics.HCENTER);
                if (selectedIndex == 0) {
                    dialogFont.measureText(getString(14));
                    // The cursor sits half the measured width left of the centred label, plus a
                    // small margin.
                    menuSprite.drawFrameSimple(screenGraphics, 1, 60 - (Sprite.textWidth >> 1) - 5 - 3, 173, 3);
                }
                optionPalette = selectedIndex == 1 && (tickCount & 8L) == 0L ? 3 : 0;
                dialogFont.selectPalette(optionPalette);
                dialogFont.drawText(screenGraphics, getString(15), 116, 173, Graphics.VCENTER | Graphics.HCENTER);
                if (selectedIndex == 1) {
                    dialogFont.measureText(getString(15));
                    menuSprite.drawFrameSimple(screenGraphics, 1, 116 - (Sprite.textWidth >> 1) - 5 - 4, 173, 3);
                }
                dialogFont.selectPalette(0);
                dialogFont.drawText(screenGraphics, getString(31), 3, 205, Graphics.BOTTOM | Graphics.LEFT);
                if (keyStates[5] < 0 || keyStates[7] < 0) {
                    // XOR with 1 flips the choice between 0 and 1 for either horizontal key.
                    selectedIndex ^= 1;
                }
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                // Both options leave soundOn false. Option 0 turns sound mode 0 into 3 and keeps any
                // other value, while option 1 forces sound mode 0.
                if (selectedIndex == 0) {
                    soundOn = false;
                    if (SoundPlayer.soundMode == 0) {
                        SoundPlayer.soundMode = 3;
                    }
                } else {
                    soundOn = false;
                    SoundPlayer.soundMode = 0;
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
                dialogFont.selectPalette(0);
                if ((tickCount & 8L) == 0L) {
                    dialogFont.drawText(screenGraphics, getString(3), 88, 178, Graphics.TOP | Graphics.HCENTER);
                }
                if (keyStates[6] < 0) {
                    pendingState = -1;
                    setState(5);
                }
                if (font != null) {
                    font.selectPalette(0);
                    font.drawText(screenGraphics, new StringBuffer().append('\u00a9').append(" 2011 NORTHWIND GAMES").toString(), 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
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
                        int chosenItem;
                        switch (chosenItem = selectedIndex) {
                            case 0:
                                gameMode = 5;
                                freshStart = true;
                                resetProgress();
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
                                resetProgress();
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
                            // gives 0, sound mode 3 gives 1 (overriding 0), and sound off with
                            // sound mode 0 gives 2.
                            case 5:
                                gameMode = 3;
                                redrawFlags = 1;
                                getString(16);
                                menuStart = 18;
                                menuCount = 3;
                                if (soundOn) {
                                    selectedIndex = 0;
                                }
                                if (SoundPlayer.soundMode == 3) {
                                    selectedIndex = 1;
                                }
                                if (!soundOn && SoundPlayer.soundMode == 0) {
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
                        dialogFont.drawText(screenGraphics, getString(16), 88, 10, Graphics.VCENTER | Graphics.HCENTER);
                        menuMin = 0;
                        if (keyStates[6] < 0 || keyStates[14] < 0) {
                            switch (selectedIndex) {
                                case 0:
                                    soundOn = true;
                                    queueTrack(1);
                                    SoundPlayer.soundMode = 0;
                                    break;
                                case 1:
                                    soundOn = false;
                                    stopPlayback();
                                    startMenuMusic();
                                    break;
                                case 2:
                                    stopPlayback();
                                    soundOn = false;
                                    SoundPlayer.soundMode = 0;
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
                                resetProgress();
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
                        startVehicleKind = -1;
                        // animSpeed was just set to -1, so this holds only for items 1 and 2
                        // outside battle while not active; the start time is then recorded.
                        exitRequested = selectedIndex != 0 && !inBattle && animSpeed == -1 && !active;
                        if (exitRequested) {
                            lastFrameMillis = System.currentTimeMillis();
                        }
                        iconSprite2 = null;
                        backgroundSprite = null;
                        if (menuSprite != null) {
                            menuSprite.freeData();
                            menuSprite = null;
                        }
                        dialogFont = null;
                        stopPlayback();
                        // These only trigger collections, since forceGc loads nothing.
                        forceGc(10);
                        forceGc(1);
                        forceGc(0);
                        System.gc();
                        followerCount = 0;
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
                advanceState();
                break;
            case 9:
                updateMenu();
                break;
            case 10:
                updateMap();
                break;
            case 7:
                tick();
                break;
            // Information screen. The level text is built only when activeScript is 0 or more,
            // and the string base depends on levelIndex. Key 13 returns straight to state 9.
            case 11:
                screenGraphics.setColor(8461190);
                setClip(screenGraphics, 0, 0, 176, 208);
                fillRect(screenGraphics, 0, 0, 176, 208);
                font.selectPalette(2);
                drawGradientRect(screenGraphics, 0, 3, 176, 14, 16776960, 1073216, false);
                font.drawText(screenGraphics, getString(21), 88, 10, Graphics.VCENTER | Graphics.HCENTER);
                int savedLeading = font.getLeading();
                font.setLeading(5);
                if (activeScript >= 0) {
                    String missionSummary = new StringBuffer().append(getString(235)).append(" ").append(missionNumbers[levelIndex][triggeredMission]).append(" : ").append(getString((levelIndex == 0 ? 599 : 568) + activeScript)).append("\n\n").append(getString(21)).append(" : ").append(getString(257 + activeScript)).toString();
                    lines = font.wrapText(missionSummary, 172, -1);
                    font.drawWrapped(screenGraphics, missionSummary, lines, 88, 58, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawGradientRect(screenGraphics, 0, 94, 176, 50, 5619707, 15661307, false);
                screenGraphics.setColor(16554516);
                drawLine(screenGraphics, 0, 94, 176, 94);
                drawLine(screenGraphics, 0, 144, 176, 144);
                lines = font.wrapText(currentSfx, 168, -1);
                font.drawWrapped(screenGraphics, currentSfx, lines, 88, 119, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
                font.setLeading(savedLeading);
                if (missionResult < 0) {
                    drawSoftKeys(38, 39, -1);
                } else {
                    drawSoftKeys(38, -1, -1);
                }
                if (keyStates[13] < 0) {
                    redrawFlags |= 48 | 1;
                    logicPaused = true;
                    // gameState is set directly rather than through setState, so previousState is
                    // kept and selectedIndex comes from savedSelection.
                    gameState = 9;
                    menuSelection = savedSelection;
                    menuMode = 1;
                    drawBanner(true);
                    drawSlots(6, 7, currentLevel, false);
                }
                if (keyStates[6] < 0 && missionResult < 0) {
                    missionResult++;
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
                    dialogFont.selectPalette(0);
                    dialogFont.drawText(screenGraphics, getString(0), 88, 94, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 8:
                break;
            // After a reset in fromGame mode, hardMode goes straight to the menu with track 0.
            // Otherwise text string 239 is shown until key 14 opens LoadingScreen.
            case 16:
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.clipRect(0, 0, 176, 208);
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, 208);
                if (fromGame) {
                    resetProgress();
                    fromGame = false;
                }
                if (hardMode) {
                    setState(5);
                    queueTrack(0);
                    imagesLoaded = true;
                } else {
                    if (dialogFont != null) {
                        dialogFont.selectPalette(0);
                        lines = dialogFont.wrapText(getString(239), 170, 195);
                        dialogFont.drawWrapped(screenGraphics, getString(239), lines, 88, 97, 0, lines[0], Graphics.VCENTER | Graphics.HCENTER);
                        dialogFont.selectPalette(0);
                        dialogFont.drawText(screenGraphics, getString(247), 3, 205, Graphics.BOTTOM | Graphics.LEFT);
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
        // Runs after the state's own step, so a set pauseMenuPending overrides any transition made this
        // frame.
        if (pauseMenuPending) {
            pauseMenuPending = false;
            setState(9);
            logicPaused = true;
        }
        if (wasPaused && !fadeOut) {
            logicPaused = false;
        }
    }

    /**
     * Set while sprite pixel effects may run; Sprite passes image modules through getEffect's
     * effect only then.
     */
    static boolean effectsEnabled;
    /**
     * The sprite pixel effect that getEffect reports: 0 leaves the pixels as they are, and 1 to
     * 255 fades them by that much, so at 255 nothing is left to draw.
     */
    static int effectLevel;
    /**
     * Set by applyEffect and applyImageEffect: whether the returned pixels need alpha processing,
     * and their size after the flip or turn.
     */
    static boolean effectAlpha;
    static int effectWidth;
    static int effectHeight;
    /**
     * Size of the pixels the last prepareEffect returned.
     */
    static int preparedWidth;
    static int preparedHeight;
    private static int[] effectPixels;
    /**
     * ARGB colour that fillAlphaRect blends, and the row of it that fillAlphaRect draws.
     */
    private static int alphaColor;
    private static int[] alphaRow;

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        // drawBufferImage cuts the world buffer's pieces to the clip set last.
        clipOriginY = y;
        clipWidth = w;
        clipHeight = h;
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Sprite skips modules that lie wholly outside the clip while this holds. Every Graphics here
     * carries a clip, so it always holds.
     */
    static boolean isCullingEnabled(Graphics g) {
        return true;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Outlines w + 1 by h + 1 pixels, as Graphics.drawRect does.
     */
    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.drawArc(x, y, w, h, start, arc);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    /**
     * Blends the colour given to setAlphaColor, alpha included, over the area: one drawRGB row
     * per line, since plain Graphics fills only opaque colours.
     */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0) {
            return;
        }
        if (alphaRow == null || alphaRow.length < w) {
            alphaRow = new int[w];
        }
        for (int i = 0; i < w; i++) {
            alphaRow[i] = alphaColor;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(alphaRow, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * Fills the area with a gradient from c1 to c2, one pixel line per step. mode tells where c1
     * lies, as the anchor bits do: 4 left, 8 right (both run across), 16 top, 32 bottom (both
     * run down).
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode) {
        boolean across = (mode & 12) != 0;
        int lineCount = across ? w : h;
        if ((mode & 40) != 0) {
            // c1 lies at the right or bottom end, so the steps run from c2.
            int c = c1;
            c1 = c2;
            c2 = c;
        }
        int divisor = lineCount > 1 ? lineCount - 1 : 1;
        for (int i = 0; i < lineCount; i++) {
            int r = (c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * i / divisor;
            int gr = (c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * i / divisor;
            int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / divisor;
            g.setColor(r << 16 | gr << 8 | b);
            if (across) {
                g.fillRect(x + i, y, 1, h);
            } else {
                g.fillRect(x, y + i, w, 1);
            }
        }
    }

    /**
     * Makes an image of w by h ARGB pixels; the pixels are copied, so the array may be reused.
     */
    static Image createImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    static void drawRgb(Graphics g, int[] px, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(px, off, scan, x, y, w, h, alpha);
    }

    /**
     * Draws w by h pixels turned by sprite flags: 1 mirrors left to right, 2 top to bottom, and 4
     * turns a quarter clockwise, so that the drawn area is h wide and w high. A turned or mirrored
     * draw reads the pixels from index 0 with scanline w, as Sprite passes them; alpha2 repeats
     * alpha in every call.
     */
    static void drawRgbTransformed(Graphics g, int[] px, int off, int scan, int x, int y, int w, int h, boolean alpha, boolean alpha2, int flags) {
        if ((flags & 7) == 0) {
            g.drawRGB(px, off, scan, x, y, w, h, alpha);
            return;
        }
        int dw = (flags & 4) != 0 ? h : w;
        int dh = (flags & 4) != 0 ? w : h;
        g.drawRGB(Sprite.transformPixels(px, dw, dh, flags), 0, dw, x, y, dw, dh, alpha);
    }

    /**
     * Draws cached pixels as drawRgbTransformed does. They already hold the colours of the palette
     * they were cached for; Sprite passes palette -1, which asks for no other.
     */
    static void drawRgbWithPalette(Graphics g, int[] px, int off, int scan, int x, int y, int w, int h, boolean alpha, boolean alpha2, int flags, int palette, boolean cached) {
        drawRgbTransformed(g, px, off, scan, x, y, w, h, alpha, alpha2, flags);
    }

    static int getEffect() {
        return effectLevel;
    }

    /**
     * Turns w by h sprite pixels by the flags (see drawRgbTransformed) and fades them by
     * effectLevel. It returns null when nothing is left to draw, or else a shared buffer whose size
     * is put in effectWidth and effectHeight; the faded pixels always need effectAlpha.
     */
    static int[] applyEffect(Graphics g, int[] px, int x, int y, int w, int h, int flags, boolean alpha, boolean transl) {
        if (effectLevel >= 255) {
            return null;
        }
        effectWidth = (flags & 4) != 0 ? h : w;
        effectHeight = (flags & 4) != 0 ? w : h;
        effectAlpha = true;
        return fadePixels(Sprite.transformPixels(px, effectWidth, effectHeight, flags), w * h, alpha);
    }

    /**
     * applyEffect for a module already made into a w by h image.
     */
    static int[] applyImageEffect(Graphics g, Image image, int x, int y, int w, int h, int flags, boolean alpha, boolean transl) {
        if (effectLevel >= 255) {
            return null;
        }
        int[] px = Sprite.getPixelBuffer(null);
        image.getRGB(px, 0, w, 0, 0, w, h);
        return applyEffect(g, px, x, y, w, h, flags, alpha, transl);
    }

    /**
     * applyEffect for pixels about to be cached: it never returns null, and puts the size in
     * preparedWidth and preparedHeight. Sprite passes no Graphics and a last argument of false.
     */
    static int[] prepareEffect(Graphics g, int[] px, int x, int y, int w, int h, int flags, boolean alpha, boolean transl, boolean b) {
        preparedWidth = (flags & 4) != 0 ? h : w;
        preparedHeight = (flags & 4) != 0 ? w : h;
        return fadePixels(Sprite.transformPixels(px, preparedWidth, preparedHeight, flags), w * h, alpha);
    }

    /**
     * Copies size pixels into effectPixels with their alpha cut by effectLevel; without alpha the
     * pixels count as opaque.
     */
    private static int[] fadePixels(int[] px, int size, boolean alpha) {
        if (effectPixels == null || effectPixels.length < size) {
            effectPixels = new int[size];
        }
        for (int i = 0; i < size; i++) {
            int a = alpha ? px[i] >>> 24 : 255;
            effectPixels[i] = a * (255 - effectLevel) / 255 << 24 | px[i] & 0xFFFFFF;
        }
        return effectPixels;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Sine of an angle of 256 steps per turn, scaled by 256: sin(64) is 256. Any int is taken
     * modulo 256. With the 256 - direction * 16 angles of the actors, direction 4 gives -256, up
     * the screen.
     */
    static int sin(int angle) {
        return randomTable[angle & 255];
    }

    /**
     * Cosine in the same steps as sin: cos(0) is 256.
     */
    static int cos(int angle) {
        return randomTable[angle + 64 & 255];
    }

    /**
     * Integer square root, rounded down; 0 for 0 and below. 250000 gives 500.
     */
    static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Random number from lo up to but not including hi; lo itself when hi is not above lo. For
     * example randomRange(-32, 33) is as likely below zero as above.
     */
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }

    /**
     * An amount of money as text, with a comma between groups of three digits: 1234567 gives
     * "1,234,567".
     */
    static String formatIndex(int amount) {
        String digits = Integer.toString(amount);
        StringBuffer text = new StringBuffer();
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            if (i > 0 && (len - i) % 3 == 0 && digits.charAt(i - 1) != '-') {
                text.append(',');
            }
            text.append(digits.charAt(i));
        }
        return text.toString();
    }

    /*
     * Runs the game loop, the pause menu and the map screen on one full-screen canvas whose state is
     * all static and shared. The constructor fills the key tables and starts a thread that calls run.
     * Each run requests a repaint, waits for it through serviceRepaints, pads the frame to at least
     * 100 ms and reschedules itself with callSerially, so later frames run on the display's event
     * thread. paint publishes its Graphics in screen, calls updateFrame, then turns the raw counts
     * written by keyPressed into the per-frame keyStates snapshot. updateMenu and updateMap read
     * that snapshot and pass control through menuMode, menuSelection, savedSelection, menuTarget,
     * gameState and the redraw flags.
     */

    private static int[] expTable;
    private static short[] tileFlags;
    static short[] tileAnimations;
    private static short[] objectTypes;
    static short[] objectX;
    static short[] objectY;
    private static short[] objectStates;
    private static boolean soundReleasePending;
    private static byte[] saveData;
    private static String[] texts;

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
     * Raw counters written by keyPressed and advanced by paint: 0 is idle, 1 to 126 is held, and a
     * negative value is a single-shot press waiting to be consumed.
     */
    private static byte[] keyCounters;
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
    static boolean running;
    private static boolean centerLabelSkipped;
    private static short[][] animationFrames;
    private static byte[] collisionMap;
    private static byte[] layerData;
    /**
     * Sprite slots 0 to 26; slot 26 holds the loading-screen sprite from entry 1 of "/p" and is
     * excluded from the release loop in steps 3 to 29.
     */
    static Sprite[] sprites;
    static int stageTimer;
    public static boolean fullRedraw;
    /**
     * When set, the end of updateFrame forces state 9 and sets logicPaused.
     */
    private static boolean pauseMenuPending;
    public static boolean forcePause;
    private static boolean showMenuIcon;
    private static int[] spriteOffsetsX;
    private static int[] spriteOffsetsY;
    static Actor player;
    static byte mapType;
    static byte saveSlot;
    static int levelCount;
    static boolean playerFrozen;
    static boolean dialogOpen;
    static boolean cutscenePlaying;
    static boolean gameOverShown;
    private static byte swapSoftKeys;
    static int statusValue;
    static boolean levelComplete;
    private static byte[] keyIndexMap;

    private static boolean pausedByInterrupt;
    public static boolean suppressPauseMenu;
    static boolean timedEvent;
    static boolean mapUnavailable;
    private static int eventTimer;
    private static String resumeText;
    static int score;
    private static int eventPhase;
    private static boolean checkpointReached;
    static boolean newGame;
    private static boolean saveExists;
    static int tileWidth;
    static int tileHeight;
    /**
     * One byte per map cell in row-major order; the low 5 bits (value & 31) select the record
     * group that places pathNodes and hit zones on the cell.
     */
    static byte[] mapCells;
    private static int lastCellX;
    private static int lastCellY;
    private static int mapTimer;
    private static int savedMapTimer;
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
     * Resumes play from the pause menu: the world logic runs again, and the whole tile view is
     * painted afresh on the next redraw, since the menu and the map have drawn over the screen.
     * The area in play stays loaded; area and entry (areaIndex and areaEntry) name it.
     */
    private static void loadArea(int area, int entry)
    {
        logicPaused = false;
        hoverRow = -1;
        hoverCol = -1;
    }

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
                if (menuMode == 1 && currentSfx == "")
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
                // settings: 0 when sound is on, 1 when SoundPlayer.soundMode is 3, and 2 when sound is
                // off with sound mode 0. If more than one holds, the later check wins.
                if (menuTarget == 3)
                {
                    menuMode = 3;

                    if (soundOn)
                    {
                        menuSelection = 0;
                    }

                    if (SoundPlayer.soundMode == 3)
                    {
                        menuSelection = 1;
                    }

                    if (!soundOn && SoundPlayer.soundMode == 0)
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
                font.selectPalette(2);
                font.drawText(screen, getString(41), 88, textY - 11, Graphics.BOTTOM | Graphics.HCENTER);
                font.selectPalette(0);
                // row counts only the items actually drawn, so each item's highlight bar and text
                // sit at its visible position rather than at its index times 15.
                int row = 0;

                for (int item = 0; item < 7; item++)
                {
                    if (item == menuSelection)
                    {
                        font.selectPalette(2);
                        drawGradientRect(screen, 1, textY + row * 15 - 4, 174, 15, 12515879, 3573256, false);
                    }
                    else
                    {
                        font.selectPalette(0);
                    }

                    // Item 3 needs a resume text, item 1 is hidden while the map is unavailable
                    if ((item != 3 || currentSfx != "") && (item != 1 || !mapUnavailable))
                    {
                        // Item n uses text id n + 18.
                        font.drawText(screen, getString(item + 18), 88, textY + row * 15, Graphics.TOP | Graphics.HCENTER);
                        row++;
                    }
                }

                // Key 3 moves back and wraps from 0 to 6. A hidden item is skipped by one more
                // step, which is enough because the hideable items 1 and 3 are never adjacent. For
                // example, from 4 with item 3 hidden, the selection becomes 2.
                if (keyStates[3] < 0)
                {
                    if (--menuSelection < 0)
                    {
                        menuSelection = 6;
                    }

                    if (menuSelection == 3 && currentSfx == "")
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
                if (keyStates[9] < 0)
                {
                    if ((menuSelection = ++menuSelection % 7) == 3 && currentSfx == "")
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
                if (keyStates[13] < 0)
                {
                    menuSelection = 0;
                    menuMode = 5;
                }

                // Keys 6 and 14 confirm the current row. If neither is pressed this frame, the
                // menu stays in its current mode.
                if (keyStates[6] >= 0 && keyStates[14] >= 0)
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
                font.selectPalette(2);
                font.drawText(screen, getString(5), 88, textY - 11, Graphics.BOTTOM | Graphics.HCENTER);
                int row = 0;

                for (int item = 0; item < 4; item++)
                {
                    if (item != 3)
                    {
                        if (item == menuSelection)
                        {
                            font.selectPalette(2);
                            drawGradientRect(screen, 1, textY + row * 15 - 4, 174, 15, 12515879, 3573256, false);
                        }
                        else
                        {
                            font.selectPalette(0);
                        }

                        font.drawText(screen, getString(item + 7), 88, textY + row * 15, Graphics.TOP | Graphics.HCENTER);
                        row++;
                    }
                }

                // Stepping back from 0 wraps to 3 and then lands on 2, so only rows 0 to 2 can
                // ever be selected.
                if (keyStates[3] < 0)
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
                if (keyStates[9] < 0 && (menuSelection = ++menuSelection % 4) == 3)
                {
                    menuSelection = ++menuSelection % 4;
                }

                // Row 0 turns sound on and plays track 1 with SoundPlayer.soundMode briefly set to 3.
                // Row 1 turns sound off and starts the menu music, and row 2 turns sound off and
                // stops playback. The settings are saved in every case.
                if (keyStates[6] < 0 || keyStates[14] < 0)
                {
                    switch (menuSelection)
                    {
                        case 0:
                            soundOn = true;
                            SoundPlayer.soundMode = 3;
                            queueTrack(1);
                            SoundPlayer.soundMode = 0;
                            break;

                        case 1:
                            soundOn = false;
                            startMenuMusic();
                            break;

                        case 2:
                            soundOn = false;
                            SoundPlayer.soundMode = 0;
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
                if (keyStates[13] >= 0 && keyStates[6] >= 0 && keyStates[14] >= 0)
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
                        setState(previousState);
                        font.selectPalette(2);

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
                        drawPanel(96, 112);
                        font.drawText(screen, getString(0), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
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

                    // Enters state 12 with needsRedraw set.
                    case 4:
                        needsRedraw = true;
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
                drawTextBox(getString(menuTarget == -1 ? 4 : 25), font);
                screen.setColor(0);
                screen.fillRect(0, 188, 176, 20);
                drawSoftKeys(95, -1, 94);

                // Key 14 confirms. It clears the progress flags and saves, except when no slot is
                // chosen while a save already exists. It then resets score and spawn count and
                // enters the target state, after which menuTarget becomes 2.
                if (keyStates[14] < 0)
                {
                    checkpointReached = false;
                    levelComplete = false;

                    if (saveSlot != -1 || !saveExists)
                    {
                        persistGame(false);
                    }

                    score = 0;
                    newGame = true;
                    spawnIndex = 0;
                    setState(menuTarget);
                    needsRedraw = true;
                    pendingState = 2;
                    SoundPlayer.pendingTrack = -1;
                }

                // Key 13 cancels, going to mode 0 with restoreSelection so the main list reopens
                // at savedSelection.
                if (keyStates[13] < 0)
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
            drawPanel(96, 112);
            font.drawText(screen, getString(0), 88, 104, Graphics.VCENTER | Graphics.HCENTER);

            // Step 0 picks scales that fit the whole map into 176 by 156 pixels, since 45056 and
            // 39936 are those sizes times 256. For example, 16 columns of 12-cell chunks give
            // 45056 / 192 = 234, so each chunk shrinks to 12 * 234 >> 8 = 10 pixels. The scales are
            // capped at 256, so tiles are never enlarged.
            if (menuSelection == 0)
            {
                mapScaleX = 45056 / (chunkColumns * chunkWidth);
                mapScaleY = 39936 / (chunkRows * chunkHeight);

                if (mapScaleX > 256)
                {
                    mapScaleX = 256;
                }

                if (mapScaleY > 256)
                {
                    mapScaleY = 256;
                }

                // The legend's two rows sit under the map, the first 12 pixels below it.
                legendTopY = chunkRows * (mapScaleY * chunkHeight >> 8) + 30;
                legendBottomY = legendTopY + 11;

                // Clears the last drawn player cell so it is worked out again.
                lastCellX = -1;
                lastCellY = -1;
            }
            else if (menuSelection <= cellFrameIds.length / cellCount)
            {
                // One tile is rendered into the minimap image per frame
                int tile = menuSelection - 1;
                // Tiles are laid out in the minimap image in rows of 192 / chunkWidth, each
                // occupying its scaled size.
                int tilesPerRow = 192 / chunkWidth;
                int originX = tile % tilesPerRow * (chunkWidth * mapScaleX >> 8);
                int originY = tile / tilesPerRow * (chunkHeight * mapScaleY >> 8);

                for (int px = 0; px < chunkWidth; px++)
                {
                    for (int py = 0; py < chunkHeight; py++)
                    {
                        // Index of the pixel within the packed tile data: tiles are cellCount
                        // pixels each, stored row by row.
                        int pixel = tile * cellCount + px + py * chunkWidth;
                        // Pixels are packed four to a byte, two bits each
                        backGraphics.setColor(tilePalette[collisionBits[pixel / 4] >> (3 - (pixel & 3) << 1) & 3]);
                        // The first pixel of each byte sits in its top two bits; pixel 5, for
                        // example, is in byte 1 at shift (3 - 1) << 1 = 4. Each source pixel is
                        // plotted at its scaled position, so when a tile shrinks, several source
                        // pixels land on the same spot.
                        backGraphics.fillRect(originX + px * mapScaleX / 256, originY + py * mapScaleY / 256, 1, 1);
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
            mapOriginX = (176 - (chunkColumns * chunkWidth * mapScaleX >> 8)) / 2;
            mapOriginY = 18;
            screen.setColor(2513926);
            fillRect(screen, mapOriginX, mapOriginY, 176 - 2 * mapOriginX, 208);
            Graphics target = screen;
            int tilesPerRow = 192 / chunkWidth;
            int cellWidth = mapScaleX * chunkWidth >> 8;
            int cellHeight = mapScaleY * chunkHeight >> 8;
            mapOffsetX = 0;

            if (mapType == 1)
            {
                mapOffsetX = 2;
            }

            for (int column = 0; column < chunkColumns; column++)
            {
                for (int row = 0; row < chunkRows; row++)
                {
                    // The low 5 bits of the cell select its tile, 0 to 31.
                    int tile = mapCells[column + row * chunkColumns] & 0x1f;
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
                    target.drawImage(backBuffer, mapOriginX + cellX - tile % tilesPerRow * cellWidth, mapOriginY + cellY - tile / tilesPerRow * cellHeight, Graphics.TOP | Graphics.LEFT);
                    target.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }

            drawMarkers();
            drawOverlay();
            setClip(screen, 0, 0, 176, 208);
            // The legend shows three coloured squares with labels, plus a label at x 78 on the top
            // row, whose square is drawn with the player marker below.
            font.selectPalette(2);
            screen.setColor(41215);
            fillRect(screen, 8, legendTopY - 9, 8, 8);
            screen.setColor(0);
            drawRect(screen, 7, legendTopY - 1 - 9, 9, 9);
            font.drawText(screen, getString(235), 18, legendTopY + 8 - 9, Graphics.BOTTOM | Graphics.LEFT);
            screen.setColor(16776960);
            fillRect(screen, 8, legendBottomY - 9, 8, 8);
            screen.setColor(0);
            drawRect(screen, 7, legendBottomY - 1 - 9, 9, 9);
            font.drawText(screen, getString(237), 18, legendBottomY + 8 - 9, Graphics.BOTTOM | Graphics.LEFT);
            font.drawText(screen, getString(234), 78, legendTopY + 8 - 9, Graphics.BOTTOM | Graphics.LEFT);
            screen.setColor(16711935);
            fillRect(screen, 68, legendBottomY - 9, 8, 8);
            screen.setColor(0);
            drawRect(screen, 67, legendBottomY - 1 - 9, 9, 9);
            font.drawText(screen, getString(238), 78, legendBottomY + 8 - 9, Graphics.BOTTOM | Graphics.LEFT);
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

        if (markerX + 5 > chunkColumns * (mapScaleX * chunkWidth >> 8) + (mapOriginX + mapOffsetX))
        {
            markerX = chunkColumns * (mapScaleX * chunkWidth >> 8) + (mapOriginX + mapOffsetX) - 5;
        }

        if (markerY + 5 > chunkRows * (mapScaleY * chunkHeight >> 8) + mapOriginY)
        {
            markerY = chunkRows * (mapScaleY * chunkHeight >> 8) + mapOriginY - 5;
        }

        // Pulsing red marker for the player and its legend entry
        screen.setColor(Math.abs(((int) tickCount * 6 & 0xff) - 127) + 126, 0, 0);
        // The red value follows a triangle wave: (tickCount * 6 & 0xff) runs from 0 to 255 and
        // its distance from 127 from 0 to 128, so red swings between 126 and 254 about every 43
        // frames.
        fillRect(screen, markerX, markerY, 5, 5);
        // The legend square at x 68 on the top row pulses in step with the marker.
        fillRect(screen, 68, legendTopY - 9, 8, 8);
        screen.setColor(0);
        drawRect(screen, 67, legendTopY - 1 - 9, 9, 9);
        drawSoftKeys(38, -1, -1);
        // The title bar shows text 19, a dash, and then text 231 or 232 depending on mapType.
        drawGradientRect(screen, 0, 1, 176, 15, 16776960, 1073216, false);
        font.selectPalette(2);
        font.drawText(screen, new StringBuffer().append(getString(19)).append("-").append(getString(mapType == 0 ? 231 : 232)).toString(), 88, 8,
                Graphics.VCENTER | Graphics.HCENTER);

        // Key 13 leaves the map. It releases the map, returns to state 9 with the pause menu's
        // main list at its saved row, and resumes the game.
        if (keyStates[13] < 0)
        {
            mapTimer = 1;
            lastCellX = -1;
            lastCellY = -1;
            buildTileImage();
            redrawFlags = 49;
            fullRedraw = true;
            gameState = 9;
            menuSelection = savedSelection;
            menuMode = 1;
            drawBanner(true);
            drawSlots(6, 7, currentLevel, false);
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
        (keyCodeMap = new Hashtable()).put(new Integer(KEY_NUM0), new Integer(6));
        keyCodeMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyCodeMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyCodeMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyCodeMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyCodeMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyCodeMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyCodeMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyCodeMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyCodeMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyCodeMap.put(new Integer(KEY_POUND), new Integer(17));
        keyCodeMap.put(new Integer(KEY_STAR), new Integer(16));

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
        // A world tick stands for 100 ms: blastScale is that length (speeds per tick are scaled
        // by 100 / blastScale), and speedDivisor turns a speed into steps of the 256-long
        // direction vectors (Actor.updateVelocity), which moveByVelocity multiplies by 100 again.
        blastScale = 100;
        speedDivisor = 100;
        running = false;
        soundPlayer = new SoundPlayer();
        keyStates = new byte[15];
        keyCounters = new byte[15];
        keyIndexMap = new byte[15];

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

    /**
     * Runs on every startApp, a resume too. The loop thread already runs from the constructor, so
     * the first start finds it shown. A resume after pause shows it again, and makes it current
     * again if something else is; setting a current canvas again would hide it.
     */
    public final void start()
    {
        if (hidden)
        {
            showNotify();

            if (Display.getDisplay(GloftGRIO.instance).getCurrent() != this)
            {
                requestDisplayReset();
                refreshDisplay();
            }
        }
    }

    /**
     * Runs on pauseApp: the game pauses as it does when the canvas is hidden.
     */
    public static void pause()
    {
        if (instance != null)
        {
            instance.hideNotify();
        }
    }

    /**
     * Runs on destroyApp: ends the loop and saves the progress, unless run has already done both,
     * then stops and frees the sound.
     */
    public static void destroy()
    {
        if (gameState >= 0)
        {
            gameState = -1;
            persistGame(true);
        }

        SoundPlayer.release();
    }

    public static void shutdown()
    {
        // A gameState of -1 makes the next run skip the frame, save the game and destroy the
        // application.
        gameState = -1;
        Display.getDisplay(GloftGRIO.instance).setCurrent(null);
    }

    /**
     * Called as the canvas is hidden. Key releases do not reach a hidden canvas, so every key
     * state is dropped here; otherwise a key held at that moment would stay held afterwards.
     */
    private static void pauseGame()
    {
        clearKeys();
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
            else if (gameState == 7 && !logicPaused && !fadeOut)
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

        needsRedraw = true;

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

                // Track requests and stops queued during the frame are carried out here, once per
                // frame; queueTrack and stopPlayback only set SoundPlayer's flags.
                SoundPlayer.update();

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
            tickCount += 1L;

            try
            {
                screen = screenGraphics = GameCanvas.graphics = graphics;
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
                // Setting -1 makes the next run end the loop; the trace tells what failed.
                e.printStackTrace();
                gameState = -1;
            }

            lastKeyPressed = -1;

            // The key counters advance after the frame, so every update in a frame sees the same
            // snapshot. A pending negative value is exposed for one frame and then cleared, while
            // a positive count grows by one per frame, up to 126.
            for (int i = 0; i < 15; i++)
            {
                keyStates[i] = keyCounters[i];

                if (keyCounters[i] != 0)
                {
                    if (keyCounters[i] < 0)
                    {
                        keyCounters[i] = 0;
                    }
                    else if (keyCounters[i] < 126)
                    {
                        if (keyCounters[i] == 1)
                        {
                            lastKeyPressed = i;
                        }

                        keyCounters[i]++;

                        // Soft keys are negated so they register only once
                        if (i >= 13)
                        {
                            // For example, when key 14 is pressed, keyPressed sets 1. The next
                            // paint exposes 1 and stores -2, and the paint after that exposes -2,
                            // which the menus act on, then clears it to 0.
                            keyCounters[i] = (byte) -keyCounters[i];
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
        if (leftLabel == -1 && gameState != 10 && gameState != 11 && showMenuIcon && !logicPaused && eventPhase == 0 && !dialogOpen && !cutscenePlaying)
        {
            sprites[1].paintFrame(screen, 0, 7, 204, 0, 0, 0);
        }

        screen.setClip(0, 0, 176, 208);
        font.selectPalette(0);
        font.setSpacing(1);
        font.drawText(screen, getString(leftLabel), 1, 205, Graphics.BOTTOM | Graphics.LEFT);
        font.drawText(screen, getString(rightLabel), 174, 205, Graphics.BOTTOM | Graphics.RIGHT);

        // Label 39 is not drawn in state 7, and centerLabelSkipped records that it was skipped.
        if (centerLabel == 39 && gameState == 7)
        {
            centerLabelSkipped = true;
            return;
        }

        font.drawText(screen, getString(centerLabel), 88, 205, Graphics.BOTTOM | Graphics.HCENTER);
    }

    protected final void keyPressed(int keyCode)
    {
        // Records a key press in keyCounters for paint to publish.
        byte action = keyToButton(keyCode);

        // A counter already above 0 means the key is held, so repeated press events are ignored.
        if (keyCounters[action] > 0)
        {
            return;
        }

        // An unconsumed single-shot value is dropped, and the press restarts at 1.
        if (keyCounters[action] < 0)
        {
            keyCounters[action] = 0;
        }

        if (keyCounters[action] < 126)
        {
            keyCounters[action]++;
        }
    }

    /*
     * Runs the menu screens on a 176 by 208 canvas. Key codes are folded into fifteen button slots,
     * drawMenu paints the list layouts chosen by gameMode, and updateState steps a small state
     * machine that pages through text screens and picks where control goes on exit. All state is
     * static and shared, so drawing and input read the same selectedIndex, currentMenu and key arrays.
     * updateState paints a page only while needsRedraw is set, then reads keyStates to turn pages or to
     * move to state 5. Text comes from getString ids, and every draw goes through the static graphics
     * field, which must be set before any drawing runs.
     */


    /**
     * Every field is static, so all instances share one menu state, and screen coordinates assume 176
     * by 208 throughout.
     */

    private static byte[] byteData;
    private static byte[] byteTable;
    static short[] shortTable;
    static short[] shortData;
    private static String[] stringTable;
    /**
     * Selects the paged screen in state 1: 13 gives 20 pages of about text, 12 limits paging to 3
     * pages.
     */
    private static int currentMenu;

    private static boolean fromGame;
    private static String messageText;
    private static Sprite backgroundSprite;
    private static SpritePlayer iconSprite;
    private static Sprite menuSprite;
    static Graphics graphics;


    /**
     * Number of font heights kept free below drawTextBox's box, which is raised by that
     * amount.
     */
    private static int textBoxLines = 2;
    /**
     * String ids for main list positions 0 to 8, read through the carousel in drawMenu.
     */
    private static final int[] menuItemStrings;

    /**
     * Frame counter for the page arrows; (arrowTick % 6) / 2 gives a 0 to 2 pixel bob.
     */
    private static int arrowTick;
    private static byte[] byteCache;
    public static boolean resumeRequested;
    static int currentSlot;
    private static byte[] byteStore;
    private static Sprite menuFont;
    private static Sprite smallFont;

    /**
     * Left empty, so holding a key adds nothing between press and release.
     */
    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte button = keyToButton(keyCode);

        // Only a positive state is flipped, so a release with no recorded press (0) or a repeated
        // release leaves the slot unchanged.
        if (keyCounters[button] > 0) {
            keyCounters[button] = (byte) -keyCounters[button];
        }
    }

    /**
     * 把输入的kay转换为Button的索引
     *
     * @param keyCode 键值
     * @return 按钮索引
     */
    private static byte keyToButton(int keyCode) {
        // Digit keys 0 to 9 (codes 48 to 57) map to slots 1 to 10, so each negative code shares a
        // slot with a digit: -1 with 2, -2 with 8, -3 with 4, -4 with 6, -5 with 5. The * and #
        // keys take 11 and 12, and -7 and -6 take 13 and 14.
        if (keyCode == KeyCodes.upKey) {
            return 3;
        }
        if (keyCode == KeyCodes.downKey) {
            return 9;
        }
        if (keyCode == KeyCodes.leftKey) {
            return 5;
        }
        if (keyCode == KeyCodes.rightKey) {
            return 7;
        }
        if (keyCode == KeyCodes.fireKey) {
            return 6;
        }
        if (keyCode == KEY_POUND) {
            return 12;
        }
        if (keyCode == KEY_STAR) {
            return 11;
        }
        if (keyCode == KEY_NUM0) {
            return 1;
        }
        if (keyCode == KEY_NUM1) {
            return 2;
        }
        if (keyCode == KEY_NUM2) {
            return 3;
        }
        if (keyCode == KEY_NUM3) {
            return 4;
        }
        if (keyCode == KEY_NUM4) {
            return 5;
        }
        if (keyCode == KEY_NUM5) {
            return 6;
        }
        if (keyCode == KEY_NUM6) {
            return 7;
        }
        if (keyCode == KEY_NUM7) {
            return 8;
        }
        if (keyCode == KEY_NUM8) {
            return 9;
        }
        if (keyCode == KEY_NUM9) {
            return 10;
        }
        if (keyCode == (KeyCodes.softKeysReversed ? KeyCodes.leftSoftKey : KeyCodes.rightSoftKey)) {
            return 13;
        }
        if (keyCode == (KeyCodes.softKeysReversed ? KeyCodes.rightSoftKey : KeyCodes.leftSoftKey)) {
            return 14;
        }
        // Any other code lands in slot 0, which keeps every result inside the 15 slots that
        // clearKeys resets.
        return 0;
    }

    /**
     * 清空按键缓存
     */
    static void clearKeys() {
        // 15 covers slots 0 to 14 from keyToButton; both arrays are reset together so no stale
        // press or release carries over.
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
            keyCounters[i] = 0;
        }
    }


    /**
     * Paints over one box of a help or about page in the page's own background colour: black, or
     * 0x3D2150 for the help opened from the game (previousState 7), as updateState fills the page.
     */
    private static void clearRegion(Graphics g, int x, int y, int w, int h) {
        g.setColor(previousState == 7 ? 0x3D2150 : 0);
        fillRect(g, x, y, w, h);
    }

    /**
     * Paints the frozen game behind the pause menu: black bars, the world buffer in four pieces
     * as tick draws it, and the three actor lists over it.
     */
    private static void drawBackground() {
        setClip(screenGraphics, 0, 0, 176, 208);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 208);
        setClip(screenGraphics, 0, 16, 176, 172);
        // The 192 by 192 buffer wraps, so the view is cut where the buffer's edge falls.
        int x = cameraBaseX % 192;
        int y = cameraBaseY % 192;
        drawBufferImage(0, 16, 192 - x, 192 - y, 0 - x, 16 - y);
        drawBufferImage(192 - x, 16, x, 192 - y, 192 - x, 16 - y);
        drawBufferImage(0, 192 - y + 16, 192 - x, y, 0 - x, 192 - y + 16);
        drawBufferImage(192 - x, 192 - y + 16, x, y, 192 - x, 192 - y + 16);
        setClip(screenGraphics, 0, 16, 176, 172);
        drawActorList(0);
        drawActorList(1);
        drawActorList(2);
    }

    private static void drawBackground(int anim) {
        // With no background sprite nothing is drawn, not even the black fill.
        if (backgroundSprite != null) {
            backgroundSprite.selectPalette(anim);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
            // 88,104 is the centre of the 176 by 208 screen.
            backgroundSprite.drawFrameSimple(graphics, 0, 88, 104, 0);
        }
    }

    private static void drawTextBox(String text, Sprite textbox) {
        short lineBreaks[];
        // The caller's leading is saved and restored at the end, because the box is laid out with
        // a fixed leading of 5.
        int leading = textbox.getLeading();
        textbox.setLeading(5);
        textbox.selectPalette(0);

        // Wraps to 168 pixels (8 of margin) and takes lineBreaks[0] as the row count; e.g. 2 rows
        // with getFontHeight() 10 and leading 5 give 2*15+5 = 35 pixels.
        int boxHeight = (lineBreaks = textbox.wrapText(text,
                176 - 8, -1))[0] * (textbox.getFontHeight() + textbox.getLeading())
                + textbox.getLeading();
        // The box bottom sits textBoxLines * getFontHeight() above the screen bottom; with 35 high,
        // getFontHeight() 10 and one line, it starts at y = 208-10-35 = 163.
        drawGradientRect(graphics, 0, 208 - textbox.getFontHeight() * textBoxLines
                - boxHeight, 176, boxHeight, 0xffff00, 0x106040, true);
        graphics.setColor(0xffff00);
        // Width 175 rather than 176 because drawRect covers width+1 pixels, keeping the right edge
        // on screen.
        graphics.drawRect(0, 208 - textbox.getFontHeight() * textBoxLines
                - boxHeight, 175, boxHeight);
        // Text is centred horizontally and placed at the box's vertical middle.
        textbox.drawWrapped(graphics, text, lineBreaks, 88, 208
                - textbox.getFontHeight() * textBoxLines - boxHeight / 2, 0, -1, Graphics.VCENTER | Graphics.HCENTER);

        textbox.setLeading(leading);
    }

    /**
     * 画游戏的菜单页面
     */
    private static void drawMenu() {
        int selected = selectedIndex;

        if (hardMode && gameMode == 1 && selected > 3) {
            selected--;
        }


        // State 3 draws over whatever is already there; every other state repaints background
        // frame 1 first.
        if (gameMode != 3) {
            drawBackground(1);
        }
        boolean pause = (gameMode == 6);

        // The message box is drawn before the list so the rows appear over it.
        if ((message != null && message.length() != 0)
                && message.trim().length() != 0) {
            drawTextBox(message, menuFont);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        int textShift = 0;
        // Highlight row y is 68 plus 15 per row, and pause starts two rows lower; e.g. selected 2
        // outside pause gives 98.
        int highlightY = 68 + (pause ? selected + 2 : selected) * 15;
        int rowShiftY = 0;
        // Carousel buffer: slots 0 to 2 hold the selected item and the two after it, slots 3 and 4
        // the two before it.
        int[] carouselTextIds = new int[5];

        if (gameMode == 1) {
            rowShiftY = 10;
            menuSprite.paintFrame(graphics, 5, 25, 114, 0, 0, 0);
            backgroundSprite.selectPalette(0);
            backgroundSprite.drawFrameSimple(graphics, 1, 0, 114, 0);
            backgroundSprite.selectPalette(1);

            int carouselCount = 0;
            int carouselItem = selectedIndex;
            // Walks forward skipping hidden items: 0 when a save exists, 2 when none does, 3 in
            // restricted mode, 4 without the extra item. The checks run in ascending order, so a
            // chain such as 2, 3, 4 hidden in a row is skipped in one pass.
            while (carouselCount < 3) {
                if (carouselItem == 0 && active) {
                    carouselItem++;
                }
                if (carouselItem == 2 && !active) {
                    carouselItem++;
                }
                if (carouselItem == 3 && hardMode) {
                    carouselItem++;
                }
                if (carouselItem == 4 && !canContinue) {
                    carouselItem++;
                }
                // Past item 8 it wraps to 0 and loops again so the skip checks run on 0. E.g.
                // selectedIndex 7 with a save gives 7, 8, then 0 skipped to 1.
                if (carouselItem >= 9) {
                    carouselItem = 0;
                    continue;
                }

                carouselTextIds[carouselCount] = menuItemStrings[carouselItem];
                carouselCount++;
                carouselItem++;
            }

            // Fills the last two slots backwards from the item before the selection, with the skip
            // checks in descending order.
            carouselItem = selectedIndex - 1;
            while (carouselCount < 5) {
                if (carouselItem == 4 && !canContinue) {
                    carouselItem--;
                }
                if (carouselItem == 3 && hardMode) {
                    carouselItem--;
                }
                if (carouselItem == 2 && !active) {
                    carouselItem--;
                }
                if (carouselItem == 0 && active) {
                    carouselItem--;
                }
                // Below 0 it wraps to 8; e.g. from selectedIndex 0 with a save, slot 3 is item 8.
                if (carouselItem < 0) {
                    carouselItem = 8;
                    continue;
                }

                carouselTextIds[carouselCount] = menuItemStrings[carouselItem];
                carouselCount++;
                carouselItem--;
            }
            menuCount = carouselCount;
        }

        int counter = 0;
        for (int index = 0; index < menuCount; index++) {
            textShift = 0;
            if (pause) {
                // In pause every row moves the highlight offset down 15 and lifts the bar by 6, so
                // its y also grows with the loop index.
                rowShiftY = -6;
                highlightY += 15;
            }

            // In state 1 the selection is always carousel slot 0, so index 0 is the highlighted
            // row there.
            if ((index == selectedIndex && gameMode != 1) || (index == 0 && gameMode == 1)) {
                // The selection bar is painted only when no message is showing and not in state 1.
                if ((message == null || message.length() == 0
                        || message.trim() == "") && gameMode != 1) {
                    menuSprite.paintFrame(graphics, 0, 0, highlightY
                            + rowShiftY, 0, 0, 0);
                }
                menuFont.selectPalette(3);
                if (!pause) {
                    textShift = 3;
                }
            } else if (!hardMode && gameMode == 1
                    && (carouselTextIds[index] == 251 || carouselTextIds[index] == 9)) {
                menuFont.selectPalette(1);
            } else {
                menuFont.selectPalette(0);
            }

            // State 3 centres rows from menuStart downward, 15 pixels apart.
            if (gameMode == 3) {
                menuFont.drawText(graphics, getString(menuStart + index), 88,
                        68 + counter * 15, Graphics.TOP | Graphics.HCENTER);
            } else if (gameMode == 1) {
                // Row anchors come from backgroundSprite frame 1 offsets, starting at offset index
                // 2.
                int buttonX = backgroundSprite.getFrameModuleX(1, counter + 2);
                int buttonY = backgroundSprite.getFrameModuleY(1, counter + 2);

                menuFont.drawText(graphics,
                        getString(carouselTextIds[index]), buttonX, 104 + rowShiftY
                        + buttonY, Graphics.VCENTER | Graphics.LEFT);

                //在菜单项文字右侧绘制图片
                if (!hardMode && gameMode == 1
                        && carouselTextIds[index] == 251 && iconSprite != null) {
                    // Called before Sprite.textWidth is read, because the icon's x position
                    // below uses that value.
                    menuFont.measureText(getString(carouselTextIds[index]));

                    LoadingScreen.drawImageAt(graphics, logoImage, buttonX
                            + Sprite.textWidth + 5, 104 + rowShiftY
                            + buttonY, Graphics.VCENTER | Graphics.LEFT);
                }
            } else {
                // Pause draws no row text here, only the highlight and the soft key labels.
                if (!pause) {
                    menuFont.drawText(graphics, getString(menuStart + index),
                            25 + textShift, 74 + counter * 15, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            counter++;
        }

        // The right label is drawn only outside state 1.
        if (gameMode != 1) {
            menuFont.selectPalette(0);
            menuFont.drawText(graphics, getString(pause ? 15 : 30),
                    176 - 3, 197 + 8, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // Restores menuCount to the full nine items after the carousel used 5.
            menuCount = 9;
        }

        menuFont.selectPalette(0);
        // The left label reads string 14 in pause and 31 otherwise.
        menuFont.drawText(graphics, getString(pause ? 14 : 31), 3,
                197 + 8, Graphics.BOTTOM | Graphics.LEFT);


        // The small-font footer appears only on the state 1 list and only when smallFont is
        // loaded.
        if (smallFont != null && gameMode == 1) {
            smallFont.selectPalette(0);
            smallFont.drawText(graphics, "©" + " 2011 ACME STUDIO",
                    176 / 2, 208 - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Plain assignment, so any other bits set in redrawFlags are dropped here.
        redrawFlags = 2;
    }

    /**
     * 更新游戏状态
     */
    private static void updateState() {
        // Clears the whole screen before a repaint, so stale page text never shows through.
        if (needsRedraw) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
        }
        switch (gameMode) {
            // Entry state: resets the selection and moves straight to state 1.
            case 0:
                selectedIndex = 0;
                gameMode = 1;
                getString(13);
                break;

            case 1:
                //获取游戏的版本
                String ver = ((MIDlet) GloftGRIO.instance).getAppProperty("MIDlet-Version");
                String aboutText;

                if (needsRedraw) {
                    if (gameState == 13) {
                        menuFont.selectPalette(1);
                        menuFont.drawText(graphics, getString(11),
                                176 / 2, 10, Graphics.VCENTER | Graphics.HCENTER);

                        //这里计算About界面的文本下标
                        int LINES_NUM = 10;
                        // Ten string ids per page from 33; page 19 covers 223 to 232, so the cap
                        // of 233 ends exactly after 20 pages.
                        int aboutStart = 33 + selectedIndex * LINES_NUM;
                        int aboutEnd = Math.min(aboutStart + LINES_NUM, 233);

                        menuFont.selectPalette(0);
                        // The page counter moves to the bottom right when fromGame is true and
                        // sits bottom left otherwise.
                        if (fromGame) {
                            menuFont.drawText(graphics, selectedIndex + 1 + "/"
                                    + 20, 174,
                                    208 - 3, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            menuFont.drawText(graphics, selectedIndex + 1 + "/"
                                    + 20, 2, 197 + 8,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }

                        //截取标题和内容到About
                        aboutText = "";
                        for (int j = aboutStart; j < aboutEnd; j++) {
                            // String 36 gets the version appended after a space.
                            if (j == 36) {
                                aboutText += "\\0" + getString(36) + " "
                                        + ver + "\n";
                            } else if (getString(j).equals("\\N")) {
                                aboutText += "\n";
                            } else {
                                aboutText += "\\0" + getString(j) + "\n";
                            }
                        }


                        // Wrapped to 168 pixels, the same margin drawTextBox uses.
                        short lineBreaks[] = menuFont.wrapText(aboutText, 176 - 8, -1);//计算出About文本的高宽

                        menuFont.drawWrapped(graphics, aboutText, lineBreaks, 88, 104,
                                0, -1, Graphics.VCENTER | Graphics.HCENTER);

                        menuFont.selectPalette(0);
                        // The back label swaps sides with fromGame, matching which back key is
                        // checked below.
                        if (fromGame) {
                            menuFont.drawText(graphics, getString(32),
                                    3, 197 + 8, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            menuFont.drawText(graphics, getString(30),
                                    176 - 3, 197 + 8, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    } else {
                        int leading = smallFont.getLeading();

                        // previousState 7 uses a solid fill and smallFont frame 2 in place of the
                        // background.
                        if (previousState == 7) {
                            graphics.setColor(0x3D2150);
                            fillRect(graphics, 0, 0, 176, 208);
                            smallFont.selectPalette(2);

                            smallFont.setLeading(5);
                            smallFont.drawText(graphics, getString(22),
                                    176 / 2, 10, Graphics.VCENTER | Graphics.HCENTER);

                            short lineBreaks[];

                            // Two strings per page, title then body, from 26; e.g. page 2 reads 30
                            // and 31.
                            int strIndex = 26 + (selectedIndex << 1);

                            smallFont.drawText(graphics, getString(strIndex),
                                    176 / 2, 45, Graphics.VCENTER | Graphics.HCENTER);

                            //找到该字符串的最佳宽高
                            lineBreaks = smallFont.wrapText(
                                    getString(strIndex + 1),
                                    176 - 4, -1);
                            smallFont.drawWrapped(graphics, getString(strIndex + 1),
                                    lineBreaks, 176 / 2, 124, 0, -1, Graphics.VCENTER | Graphics.HCENTER);

                            smallFont.drawText(graphics, getString(38),
                                    176 - 3, 197 + 8, Graphics.BOTTOM | Graphics.RIGHT);
                            smallFont.drawText(graphics, selectedIndex + 1
                                    + "/" + 3, 2,
                                    197 + 8, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            menuFont.selectPalette(1);
                            menuFont.drawText(graphics, getString(10),
                                    176 / 2, 10, Graphics.VCENTER | Graphics.HCENTER);

                            // Same title and body layout from 233, so page 1 reads 235 and 236.
                            int strIndex = 233 + (selectedIndex << 1);

                            menuFont.selectPalette(1);
                            smallFont.setLeading(5);
                            menuFont.drawText(graphics, getString(strIndex),
                                    176 / 2, 45, Graphics.VCENTER | Graphics.HCENTER);

                            menuFont.selectPalette(0);

                            short lineBreaks[] =
                                    menuFont.wrapText(getString(strIndex + 1),
                                            176 - 4, -1);

                            menuFont.drawWrapped(graphics, getString(strIndex + 1),
                                    lineBreaks, 176 / 2, 124, 0, -1, Graphics.VCENTER | Graphics.HCENTER);

                            menuFont.selectPalette(0);
                            menuFont.drawText(graphics, getString(30),
                                    176 - 3, 197 + 8, Graphics.BOTTOM | Graphics.RIGHT);
                            menuFont.drawText(graphics, selectedIndex + 1
                                    + "/" + 3, 2,
                                    197 + 8, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // Restores the leading saved before either branch changed it.
                        smallFont.setLeading(leading);
                    }
                    // Cleared so the page is painted once and stays until a key asks for another.
                    needsRedraw = false;
                }

                // Up (slot 3) goes back one page and stops at 0.
                if (keyStates[3] < 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }

                    needsRedraw = true;
                } else if (keyStates[9] < 0) {
                    // Down (slot 9) advances while a page is left, otherwise pins to the last
                    // page, 19 or 2.
                    if ((gameState == 13 && selectedIndex + 1 < 20)
                            || (gameState == 12
                            && selectedIndex + 1 < 3)) {
                        selectedIndex++;
                    } else {
                        if (gameState == 13) {
                            selectedIndex = 19;
                        }

                        if (gameState == 12) {
                            selectedIndex = 2;
                        }
                    }

                    needsRedraw = true;
                } else if (fromGame && keyStates[14] < 0
                        || !fromGame && keyStates[13] < 0) { //菜单界面的BACK键
                    gameMode = 5;
                }

                // The top arrow shows on every page but the first.
                if (selectedIndex != 0) {
                    if (menuSprite != null) {
                        // Clears a box 4 pixels wider and 3 taller than sprite frame 4, with its
                        // top at 30 minus the bob minus the frame height, removing the arrow's
                        // previous bobbed position.
                        clearRegion(graphics, 88
                                - (menuSprite.measureWidth(4) >> 1)
                                - 2, 31 - 11 - (arrowTick % 6) / 2
                                - menuSprite.measureHeight(4) - 1 + 11,
                                menuSprite.measureWidth(4) + 4,
                                menuSprite.measureHeight(4) + 3);
                    } else if (sprites[1] != null) {
                        clearRegion(graphics, 88
                                - (sprites[1].measureWidth(4) >> 1)
                                - 2, 31 - 11 - (arrowTick % 6) / 2
                                - sprites[1].measureHeight(4) - 1 + 11,
                                sprites[1].measureWidth(4) + 4,
                                sprites[1].measureHeight(4) + 3);
                    }
                    drawScrollArrow(88, 31, false, -7);
                }

                // The bottom arrow shows while a later page exists.
                if ((gameState == 13 && selectedIndex < 19)
                        || (gameState == 12
                        && selectedIndex < 2)) {
                    if (menuSprite != null) {
                        clearRegion(
                                graphics,
                                88 - (menuSprite.measureWidth(4) >> 1)
                                        - 2, 208 - 18 + (arrowTick % 6) / 2 - 1,
                                menuSprite.measureWidth(4) + 4, menuSprite
                                .measureHeight(4) + 3);
                    } else if (sprites[1] != null) {
                        clearRegion(graphics, 88
                                - (sprites[1].measureWidth(4) >> 1)
                                - 2, 208 - 18 + (arrowTick % 6) / 2 - 1,
                                sprites[1].measureWidth(4) + 4,
                                sprites[1].measureHeight(4) + 3);
                    }
                    drawScrollArrow(88, 208 - 18, false, 7);
                }
                // Advances each call so the arrows keep bobbing even when no page is repainted.
                arrowTick++;
                break;

            case 5:
                // For previousState 7, control returns to gameState 9, restoring savedSelection and
                // the slot display.
                if (previousState == 7) {
                    // ORs in 0x31 (0x1, 0x10 and 0x20) so bits already set are kept.
                    redrawFlags |= 0x1 + 0x10 + 0x20;
                    fullRedraw = true;
                    gameState = 9;
                    menuSelection = savedSelection;
                    menuMode = 1;
                    getString(13);
                    drawBanner(true);
                    drawSlots(6, 7, currentSlot, false);
                } else {
                    // From a game, playback stops and memory is collected before switching to
                    // state 16.
                    if (fromGame) {
                        stopPlayback();
                        System.gc();
                        setState(16);
                    } else {
                        // pendingState records which screen was left: 7 after the about pages, 6
                        // after the others.
                        if (gameState == 13) {
                            pendingState = 7;
                        } else {
                            pendingState = 6;
                        }
                        needsRedraw = true;
                        setState(5);
                    }
                }
                break;

            default:
                break;
        }
    }

    /*
     * Runs a level-loading sequence one step per call. Each call does the work for the step number
     * held in selectedIndex and then moves to the next step, so the caller can repaint between steps.
     * The early steps release the previous level's sprites, tables and pools. Later steps read the
     * map, tiles, backdrop, sprite sheets and level records from packed resource streams into the
     * shared static fields. A progress bar is drawn on the back buffer every step, and the last step
     * hands control to game state 7. Because every value lives in a static field, each step relies on
     * fields filled by earlier steps.
     */


 
    
    
    private static short[] tierDamage; 
    
    private static String label;    
    
    
    
    
    
    
    
    
    
    static int campaignMode;

    
    /**
     * Set once the static loading-screen text has been painted; while it stays true, later steps
     * only redraw the progress bar.
     */
    private static boolean loadingTextDrawn; 
    
    private static int counter;
    static boolean bloodEnabled;
    static boolean copsKillable;
    private static int cacheLevel;    
    
    
    
    
    
    
    
    private static int actionCounter;
    
    
    
    private static long lastTickTime;
    
    
    private static long playTimeMillis;
       
    
    
    
    
    
    
    /**
     * Per map cell, a list of boxes stored as 7 ints each: x, y, edge flags, two packed byte
     * quads, and two link words that each hold two 16-bit neighbour references.
     */
    static int[][] pathNodes; 
    
    /**
     * Per record group, 5 ints per entry: x, y, three packed bytes, a zero slot, and two packed
     * 16-bit values.
     */
    static int[][] entityLayouts; 

    
    
    private static short[][] startPoints; 
    private static short[][] cellDecorations;
    private static short[][] exitPoints;
    private static short[][] parkedVehicles;
    private static short[][] bridgeSlots;
    static short[][] collisionTable;
    static short[][] pathData;
    private static short[][] decorTiles;
    
    
    
    
    
    
     
    
    
    static byte[][] routeScripts; 
    static byte[][] textOffsets; 
    
 
    
    
    
    
    
    
    
    private static int[] frameCounts;
    
    
    /**
     * Resource names for each run of spriteEntryIds; the run number (count of -1 separators passed so
     * far) indexes this array.
     */
    private static String[] spriteResourceNames;
    

    
    
 

    /**
     * Number of -1 separators skipped so far in steps 37 to 63; subtracting it from a spriteEntryIds
     * position gives the sprite slot.
     */
    private static int spriteRunIndex;
    
    

    
    
    
    
    
   

    
    
    
    private static int blinkTimer;
    
    
    
    private static int delayFrames;
    
    
    /**
     * Up to 80 zones of 5 ints each (left, top, right, bottom, facing), built from type-4 records;
     * hitZoneCount counts how many are filled.
     */
    private static int[] hitBoxes;
    
    static Actor enemySprite;
    

    static Actor lockedTarget;
    static Actor nearbyVehicle;  
    private static Actor cursorSprite2; 
    static Actor focusSprite;
    private static boolean confirmedSave;
    
    
    private static SpritePlayer itemIconAlt;
    private static Sprite activeFont;
    private static short[][] missionScripts;
    private static short[][] sceneSetupTables;
    private static short[][] missionWinScripts;
    private static short[][] animScripts;
    static final Actor[] battleSlots;
    private static int missionGroup;
    
    
    
    private static boolean assetsLoaded;
    
    
    
    
    /**
     * Fixed pool of 36 actors, cleared in step 2 and refilled with new Actor objects in step 93.
     */
    private static final Actor[] actorPool;
    private static int hitZoneCount;
    private static int maxProjectiles;
    
    
    static final Actor[] layers;
    private static int[] budgets;
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    private static int spawnRecordCount;    
    
    private static short[] spawnTable;  
    
    
    
    
    
    /**
     * Groups of 6 ints; step 31 resets each group to -1, -1, 0, 0, -1, 0 and clears
     * entityObjects[group index].
     */
    private static final int[] shotRecords;
    private static final Actor[] entityObjects;
    /**
     * Groups of 4 ints; only the first int of each group is reset to -1 in step 31.
     */
    private static final int[] effectRecords;
    private static Sprite backdrop; 
    private static byte[] collisionBits;  
    private static byte[] cellFrameIds;  
    private static byte[] cellFrameFlags;
    /**
     * Tile size in cells, read from the tile entry header; multiplied by 12 to give tileWidth and
     * tileHeight.
     */
    private static int chunkWidth;     
    private static int chunkHeight;    
    private static int cellCount;          
    
     
    /**
     * Used as the map's row length in cells: cell index % chunkColumns is the column and cell index /
     * chunkColumns is the row.
     */
    static int chunkColumns;          
    private static int chunkRows;          
    static int cellTotal;       
    /**
     * Read from the map header and used as the number of record groups when the per-group tables
     * are allocated in step 93.
     */
    private static int recordGroupCount;
    private static int flickerState;
    private static int mapHeight;

    private static int[] drawListHeads;
    
    
    
    
    /**
     * Head of the free list held in linkedNext; 0 ends the list, so slot 0 is never handed out.
     */
    private static int freeSlot;
    
    
    
    
    
    
    
    
    
    
    
    
    private static Actor[] drawListActors;   
    
    private static int hoverRow;        
    private static int hoverCol;       

    static Actor trackedActor;
    
    /**
     * Does not loop: each call does exactly one step and, apart from the early return in step 30,
     * ends by incrementing selectedIndex, so calls must keep coming until the final step switches
     * state.
     */
    private static void advanceState()
    {
        int progress;
        if (selectedIndex == 0)
        {
            // Step 0 loads map 0 for level 0 and map 1 for any other level.
            if (levelIndex == 0)
                loadTexts(0);
            else
                loadTexts(1);
        }
        else if (selectedIndex == 1)
        {
            // Restarts the animation step counter when this load begins from a battle.
            if(inBattle) {
                animStep = 0;
            }
            
            delayFrames = 233;
            // A fresh load (no pending state 2, not in battle, animSpeed -1) jumps straight to
            // step 31 and runs it in this same call, skipping the release steps 1 to 30.
            if (pendingState != 2 && !inBattle && animSpeed == -1)
                selectedIndex = 31;
            else
            {
                // Leaving a battle on a full load drops the battle flag and every battle slot
                // reference.
                if(inBattle && animSpeed == -1) {
                    inBattle = false;
                    for(int k = 0; k < battleSlots.length; k++) {
                        battleSlots[k] = null;
                    }
                }
                
                // Records which sprite slots are currently filled before they are released, so
                // steps 3 to 29 and 36 can decide what to free and what to reload.
                for (int i = 0; i < enabledFlags.length; ++i)
                    enabledFlags[i] = sprites[i] != null;
                
                stopPlayback();
                selectedIndex = 1;
            }
            // In both branches the loading-screen sprite is read into slot 26 before anything is
            // drawn with it; step 96 clears that slot again.
            openResource("/p");
            byte[] data = readEntry(1);
            sprites[26] = new Sprite();
            sprites[26].load(data, 0);
            closeResource();
        }
        // loading bar width for the current step
        if (pendingState == 2)
            progress = selectedIndex * 176 / 36;
        else if (!inBattle && animSpeed == -1)
            progress = (selectedIndex - 31) * 176 / 65;
        else
            progress = selectedIndex * 176 / 96;
        // Example of the progress formula above: at step 18 with pendingState 2 the bar is 18 *
        // 176 / 36 = 88, half of 176; a fresh load starts its bar at step 31, so (31 - 31) * 176 /
        // 65 = 0.
        Graphics graphics;
        // Paints the title and wrapped message only on the first step after loadingTextDrawn was cleared;
        // the back buffer keeps them for the later steps.
        if (!loadingTextDrawn)
        {
            imagesLoaded = false;
            setClip(graphics = backGraphics, 0, 0, 176, 208);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
            font.selectPalette(2);
            font.drawText(graphics, getString(10), 1, 90, Graphics.BOTTOM | Graphics.LEFT);
            font.selectPalette(0);
            font.setLeading(3);
            counter = 11;
            short[] lineBreaks = font.wrapText(getString(counter), 156, -1);
            font.drawWrapped(graphics, getString(counter), lineBreaks, 88, 100, 0, -1, Graphics.TOP | Graphics.HCENTER);
            // counter is left pointing at a string index shifted by randomRange(0, 2) from 11, for
            // use by code outside this method.
            counter = 11 + randomRange(0, 2);
            loadingTextDrawn = true;
        }
        // Runs on every step, so the bar grows as selectedIndex advances.
        drawScreen(progress);
        // Step 1 drops object lists and the actor references that point into the level being
        // unloaded.
        if (selectedIndex == 1)
        {
            clearAllLists();
            resetState();
            player = null;
            enemySprite = null;
            lockedTarget = null;
            nearbyVehicle = null;
            cursorSprite2 = null;
            trackedActor = null;
        }
        else if (selectedIndex == 2)
        {
            // Step 2 empties the actor pool, the layers and the level-wide arrays, and releases
            // the tile data and tile cache.
            releaseObjectLists();
            for (int i = 0; i < 36; ++i)
                actorPool[i] = null;
            for (int i = 0; i < 5; ++i)
                layers[i] = null;
            hitZoneCount = 0;
            hitBoxes = null;
            drawListHeads = null;
            spawnTable = null;
            mapCells = null;
            releaseTileData();
            releaseTileCache();
            Actor.clearEffects();
            for (int i = 0; i < spawnedSprites.length; i++) {
                spawnedSprites[i] = null;
            }
            clearMessages();
        }
        else if (selectedIndex >= 3 && selectedIndex < 30)
        {
            // Steps 3 to 29 map to sprite slots 0 to 26, one slot per step.
            gameMode = (byte) (selectedIndex - 3);
            // Slot 26 is always kept. On a full load (animSpeed -1) every other slot is freed;
            // otherwise only slots that were filled when step 1 ran are freed.
            if ((animSpeed == -1 || enabledFlags[gameMode]) && gameMode != 26)
                sprites[gameMode] = null;
        }
        else if (selectedIndex == 30)
        {
            // Step 30 drops every level table; the arrays are set to null before System.gc so that
            // their memory can be reclaimed.
            itemIcon = null;
            itemIconAlt = null;
            iconSprite = null;
            activeFont = null;
            routeScripts = null;
            textOffsets = null;
            pathNodes = null;
            entityLayouts = null;
            startPoints = null;
            cellDecorations = null;
            exitPoints = null;
            cellPickups = null;
            parkedVehicles = null;
            bridgeSlots = null;
            collisionTable = null;
            pathData = null;
            decorTiles = null;
            missionScripts = null;
            sceneSetupTables = null;
            missionWinScripts = null;
            animScripts = null;
            Actor.gearTopSpeeds = null;
            Actor.gearAccels = null;
            System.gc();
            levelSettings = null;
            stopPlayback();
            for (int i = 1; i < 12; ++i)
                forceGc(i);
            assetsLoaded = false;
            // With pendingState 2 the sequence ends here: the step counter is reset to 0, the
            // pending state is entered and cleared, and the method returns before the shared
            // increment at its end.
            if (pendingState == 2)
            {
                System.gc();
                selectedIndex = 0;
                animSpeed = -1;
                setState(pendingState);
                pendingState = -1;
                return;
            }
        }
        else if (selectedIndex == 31)
        {
            // Step 31 starts the loading path; it reloads assets and resets the hover cell and
            // enemy states.
            loadAssets(true);
            hoverRow = -1;
            hoverCol = -1;
            if (drawListHeads == null)
                drawListHeads = new int[3];
            for (int i = 0; i < 3; ++i)
                drawListHeads[i] = 0;
            if (linkedNext == null)
            {
                linkedNext = new int[255];
                drawListActors = new Actor[255];
            }
            // chain the free slots into a linked list
            freeSlot = 1;
            for (int i = 1; i < 254; ++i)
                linkedNext[i] = i + 1;
            linkedNext[254] = 0;
            // Each bullet entry spans 6 ints, so i / 6 is the entry's index in entityObjects.
            for (int i = 0; i < shotRecords.length; i += 6)
            {
                shotRecords[i] = -1;
                shotRecords[i + 1] = -1;
                shotRecords[i + 2] = 0;
                shotRecords[i + 3] = 0;
                shotRecords[i + 4] = -1;
                shotRecords[i + 5] = 0;
                entityObjects[i / 6] = null;
            }
            for (int i = 0; i < effectRecords.length; i += 4)
                effectRecords[i] = -1;
            String appProperty;
            // getAppProperty returns null when the property is absent; only an exact value of "1"
            // turns bloodEnabled off.
            if ((appProperty = ((MIDlet)GloftGRIO.instance).getAppProperty("Blood-Censor")) != null && appProperty.compareTo("1") == 0)
                bloodEnabled = false;
            else
                bloodEnabled = true;
            // In the same way, copsKillable ends up false only when that property is exactly "1".
            if ((appProperty = ((MIDlet)GloftGRIO.instance).getAppProperty("Cop-Censor")) != null && appProperty.compareTo("1") == 0)
                copsKillable = false;
            else
                copsKillable = true;
        }
        else if (selectedIndex == 32)
        {
            // Step 32 reads entry 10 of "/e" into levelSettings. Its length comes from an unsigned
            // 16-bit prefix; the mask keeps that length within 0 to 65535.
            openResource("/e");
            seekEntry(10);
            
            
            byte[] table = new byte[readUShort() & '\uffff']; 
            
            readFully(table, 0, table.length);
            levelSettings = table;
            closeResource();
        }
        else if (selectedIndex == 33)
        {
            // Step 33: levels other than 0 share the second resource; the backdrop is read only
            // when none is loaded yet, so it survives later reloads.
            if (levelIndex == 0)
                openResource("/r");
            else
                openResource("/g");
            int entry = levelSettings[levelIndex * 11 + 2];
            if (backdrop == null)
            {
                try
                {
                    byte[] data = readEntry(entry);
                    (backdrop = new Sprite()).load(data, 0);
                    // The backdrop's pixel bytes are stored in the entry right after its sprite
                    // entry.
                    collisionBits = readEntry(entry + 1);
                }
                catch (Exception e)
                {
                    // Any read failure drops the tile cache; backdrop may still hold a sprite if
                    // the failure came from the second read.
                    releaseTileCache();
                }
            }
            closeResource();
        }
        else if (selectedIndex == 34)
        {
            // Step 34 leaves the resource open, because step 35 seeks further into it and closes
            // it.
            if (levelIndex == 0)
                openResource("/s");
            else
                openResource("/h");
            int entry = levelSettings[levelIndex * 11];
            // The map header holds four bytes: row length, row count, a byte that is read but not
            // stored, and the group count. For example, row length 20 and row count 15 give
            // cellTotal 300 cell bytes.
            if (mapCells == null)
                try
                {
                    seekEntry(entry);
                    chunkColumns = readByte() & 255;
                    chunkRows = readByte() & 255;
                    readByte();
                    cellTotal = chunkColumns * chunkRows;
                    recordGroupCount = readByte() & 255;
                    readFully(mapCells = new byte[cellTotal], 0, cellTotal); 
                }
                catch (Exception e)
                {
                    // A failed read leaves mapCells null, and the whole map is read again the next
                    // time step 34 runs.
                    mapCells = null;
                }
        }
        else if (selectedIndex == 35)
        {
            // Step 35 reads the tiles from the same open stream, at the tile entry of this level's
            // levelSettings row.
            int entry = levelSettings[levelIndex * 11 + 1];
            if (cellFrameIds == null)
            {
                try
                {
                    seekEntry(entry);
                    // The number of tiles for this level comes from frameCounts, not from the
                    // stream.
                    int count = frameCounts[levelIndex];
                    chunkWidth = readByte() & 255;
                    chunkHeight = readByte() & 255;
                    // Tile size in units is 12 per chunk cell; for example, 4 by 3 cells gives 48
                    // by 36 and cellCount 12.
                    tileWidth = chunkWidth * 12;
                    tileHeight = chunkHeight * 12;
                    cellCount = chunkWidth * chunkHeight;
                    cellFrameIds = new byte[count * cellCount];
                    // The second array uses one byte per four cells, rounded up: cellCount 10
                    // gives (10 + 3) / 4 = 3 bytes per tile.
                    int maskSize = (cellCount + 3) / 4;
                    cellFrameFlags = new byte[count * maskSize];
                    // Skips two header bytes that come before the tile bytes.
                    dataStream.skip(2L);
                    readFully(cellFrameIds, 0, count * cellCount);
                    readFully(cellFrameFlags, 0, count * maskSize);
                }
                catch (Exception e)
                {
                    releaseTileData();
                }
                // Map size in units is tile size times map cells in each direction; this runs even
                // when the read above failed.
                mapWidth = tileWidth * chunkColumns;
                mapHeight = tileHeight * chunkRows;
            }
            closeResource();
        }
        else if (selectedIndex == 36)
        {
            // Step 36 decides which sprite slots to load; runIndex counts the -1 separators seen so far,
            // so entryPos - runIndex is the slot and spriteResourceNames[runIndex] names the resource of the current run.
            spriteRunIndex = 0;
            animStep = 0;
            {
                // mapTiles[0] is read as 3-short records whose first short is a sprite slot; a
                // length of 12 gives 4 records.
                spawnRecordCount = mapTiles[0].length / 3;
                spawnTable = mapTiles[0];
                int runIndex = 0;
                if (inBattle)
                    for (int entryPos = 0; entryPos < spriteEntryIds.length; entryPos ++) {
                        if (spriteEntryIds[entryPos] == -1) runIndex ++;
                        else {
                            int slotIndex = entryPos - runIndex;
                            // In battle, slots from the "/k" run are loaded only when some spawn
                            // record names them and they are not already loaded; other slots
                            // follow this level's battleSpriteFlags flag.
                            if (spriteResourceNames[runIndex] == "/k") {
                                enabledFlags[slotIndex] = false;
                                for (int recordPos = 0; recordPos < spawnRecordCount * 3; recordPos += 3){
                                    if (spawnTable[recordPos] == slotIndex){
                                        enabledFlags[slotIndex] = sprites[slotIndex] == null;
                                        break;
                                    }
                                }
                            }else {
                                enabledFlags[slotIndex] = (battleSpriteFlags[levelIndex][slotIndex] == 1) && sprites[slotIndex] == null;
                            }
                        }
                    }
                else
                    for (int entryPos = 0; entryPos < spriteEntryIds.length; ++entryPos) {
                        if (spriteEntryIds[entryPos] == -1)
                            runIndex++;
                        else {
                            int slotIndex = entryPos - runIndex;
                            // Outside battle, while active is set and the save is not confirmed, a
                            // "/k" slot is loaded only for entry ids 0 or 1; all other slots
                            // follow levelSpriteFlags.
                            if (active && spriteResourceNames[runIndex] == "/k" && !confirmedSave) {
                                enabledFlags[slotIndex] = false;
                                if (spriteEntryIds[entryPos] == 0 || spriteEntryIds[entryPos] == 1)
                                    enabledFlags[slotIndex] = sprites[slotIndex] == null;
                            } else {
                                enabledFlags[slotIndex] = (levelSpriteFlags[levelIndex][slotIndex] == 1) && sprites[slotIndex] == null;
                            }
                            
                            // Under the same conditions, the "/i" slot whose entry id is 1 is
                            // never loaded.
                            if (active && spriteResourceNames[runIndex] == "/i" && !confirmedSave && spriteEntryIds[entryPos] == 1)
                                enabledFlags[slotIndex] = false;
                        }
                    }
            }
        }
        else if (selectedIndex >= 37 && selectedIndex < 64)
        {
            // Steps 37 to 63 walk spriteEntryIds. Example with {5, 6, -1, 2}: step 37 opens run 0 and
            // loads entry 5 into slot 0; step 38 loads entry 6 into slot 1; step 39 reaches the
            // -1, skips to entry 2, opens run 1 and loads it into slot 2.
            gameMode = (byte) (selectedIndex + spriteRunIndex - 37);
            boolean reopen = false;
            // The first position always opens the first resource, because no resource is open yet.
            if (gameMode == 0)
                reopen = true;
            // -1 separates the entries of consecutive resource files
            if (spriteEntryIds[gameMode] == -1)
            {
                ++gameMode;
                ++spriteRunIndex;
                reopen = true;
            }
            if (reopen)
            {
                // Closes the previous run's resource before opening the next one; the last one
                // opened stays open until step 91.
                closeResource();
                openResource(spriteResourceNames[spriteRunIndex]);
            }
            // The slot index removes the skipped separators, so it lines up with enabledFlags and
            // sprites.
            if (enabledFlags[gameMode - spriteRunIndex])
            {
                byte[] data = readEntry(spriteEntryIds[gameMode]);
                sprites[gameMode - spriteRunIndex] = new Sprite();
                sprites[gameMode - spriteRunIndex].load(data, 0);
            }
        }
        else if (selectedIndex >= 64 && selectedIndex < 91)
        {
            // Steps 64 to 90 scan the sprites loaded for slots 0 to 26. Each 5-byte pixel record
            // without bit 16 in its fifth byte sets bit (fourth byte) in spriteFrameBits[first byte].
            gameMode = (byte) (selectedIndex - 64);
            if (enabledFlags[gameMode])
            {
                Sprite sprite;
                if ((sprite = sprites[gameMode]).getAnimCount() > 1 && sprite.animFrameRecords != null)
                {
                    int length = sprite.animFrameRecords.length;
                    spriteFrameBits = new byte[sprite.frameCount];
                    // spriteFrameBits is replaced for each sprite scanned, so only the last qualifying
                    // sprite's bits remain.
                    for (int i = 0; i < length; i += 5)
                        if ((sprite.animFrameRecords[i + 4] & 16) == 0)
                        {
                            int frame = sprite.animFrameRecords[i] & 255;
                            byte bit = sprite.animFrameRecords[i + 3];
                            spriteFrameBits[frame] |= 1 << bit;
                        }
                }
                System.gc();
            }
        }
        else if (selectedIndex == 91)
        {
            // Step 91 loads music tracks 1 to 11 and closes the last sprite resource opened in
            // steps 37 to 63.
            for (int i = 1; i < 12; ++i)
                loadMusic(i);
            closeResource();
            confirmed = true;
        }
        else if (selectedIndex == 92)
        {
            // Step 92 builds the menu and icon players from sprite slots 0, 18 and 1, which must
            // have been loaded by the earlier steps.
            hoverRow = -1;
            hoverCol = -1;
            activeFont = font;
            font.selectPalette(2);
            itemIcon = new SpritePlayer(sprites[0], 0, 0);
            itemIconAlt = new SpritePlayer(sprites[18], 0, 0);
            (iconSprite = new SpritePlayer(sprites[1], 0, 0)).setAnimation(1);
        }
        else if (selectedIndex == 93)
        {
            // Step 93: the three layout tables exist only for levels whose row in levelSettings has a
            // non-negative layout offset; the remaining tables use fixed entries.
            openResource("/e");
            if ((missionGroup = levelSettings[levelIndex * 11 + 4]) >= 0)
            {
                missionScripts = readShortTable(3 + missionGroup);
                sceneSetupTables = readShortTable(5 + missionGroup);
                missionWinScripts = readShortTable(7 + missionGroup);
            }
            animScripts = readShortTable(9);
            routeScripts = readByteTable(11);
            textOffsets = readByteTable(12);
            Actor.gearTopSpeeds = readShortTable(13);
            Actor.gearAccels = readShortTable(14);
            missionNumbers = readIntTable(15);
            closeResource();
            // Refills the pool that step 2 emptied, resets the five budgets and allows up to 36
            // projectiles.
            for (int i = 0; i < 36; ++i)
                actorPool[i] = new Actor();
            // The aim marker is a bare actor of its own, outside the pool; the end of this step
            // sets it up.
            aimActor = new Actor();
            
            for (int i = 0; i < 5; ++i)
                budgets[i] = 0;
            maxProjectiles = 36;
            System.gc();
            int entry = levelSettings[levelIndex * 11 + 3];
            // tables is indexed by record type 2 to 11, and then by group; values holds one
            // record's 16-bit fields, up to 11 of them.
            short[][][] tables = new short[12][][];
            short[] values = new short[11];
            short[] table = null;
            // If the record entry cannot be read, the parse is abandoned and the named tables keep
            // the null they were given in step 30.
            parse:
            {
                byte[] data;
                try {
                    if (levelIndex == 0)
                        openResource("/u");
                    else
                        openResource("/f");
                    data = readEntry(entry);
                    closeResource();
                } catch (Exception ex) {
                    break parse;
                }
                
                // records grouped by cell type; each record is a list of 16-bit values
                int group = 0;
                // Data layout per group: one count byte, then blocks of (type, record count, field
                // count) headers, each followed by its records of little-endian 16-bit fields,
                // until the record counts add up to the count byte.
                for (int pos = 0; pos < data.length;) {
                    byte count = data[pos ++];
                    short recordCount;
                    for (int done = 0; done < count; done += recordCount) {
                        short type = (short) (data[(pos ++)] & 255);
                        recordCount = (short) (data[(pos ++)] & 255);
                        short fieldCount = (short) (data[(pos ++)] & 255);
                        int cell;
                        if (type == 0) {
                            if (pathNodes == null)
                                pathNodes = new int[cellTotal][];
                        } else if (type == 1) {
                            if (entityLayouts == null)
                                entityLayouts = new int[recordGroupCount][];
                            entityLayouts[group] = new int[recordCount * 5];
                        } else {
                            if (tables[type] == null)
                                tables[type] = new short[recordGroupCount][];
                            // The inline array gives the number of shorts per record for types 2
                            // to 11; for example, type 8 uses 6, which matches the rec * 6 writes
                            // below.
                            tables[type][group] = new short[recordCount * (new short[]{-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3})[type]];
                            table = tables[type][group];
                        }
                        for (short rec = 0; rec < recordCount; ++rec) {
                            for (short field = 0; field < fieldCount; ++field)
                                values[field] = (short) ((data[(pos ++)] & 255) | ((data[(pos ++)] & 255) << 8));
                            if (type == 0) {
                                // A type-0 record is copied to every map cell whose low 5 bits
                                // equal the current group, with x and y offset by that cell's
                                // origin.
                                for (cell = 0; cell < cellTotal; ++cell) {
                                    if ((mapCells[cell] & 31) == group) {
                                        if (pathNodes[cell] == null)
                                            pathNodes[cell] = new int[recordCount * 7];
                                        // A box slot whose x is still 0 is treated as empty; a
                                        // nonzero x means the box was already filled and is kept.
                                        if (pathNodes[cell][rec * 7] == 0) {
                                            pathNodes[cell][rec * 7] = values[0] + tileToPixelX(cell);
                                            pathNodes[cell][rec * 7 + 1] = values[1] + tileToPixelY(cell);
                                            // Each signed field is biased by 128 and masked to one
                                            // byte before packing four of them into an int; for
                                            // example, -2 becomes 126.
                                            pathNodes[cell][rec * 7 + 3] = ((values[3] + 128) & 255) << 24 | ((values[2] + 128) & 255) << 16 | ((values[5] + 128) & 255) << 8 | ((values[4] + 128) & 255);
                                            pathNodes[cell][rec * 7 + 4] = ((values[6] + 128) & 255) << 24 | ((values[7] + 128) & 255) << 16 | ((values[8] + 128) & 255) << 8 | ((values[9] + 128) & 255);
                                            pathNodes[cell][rec * 7 + 2] = (values[10] & 255);
                                            // Both link words start at -1, so every 16-bit
                                            // reference in them starts as -1 (no neighbour); step
                                            // 94 fills them in.
                                            pathNodes[cell][rec * 7 + 5] = -1;
                                            pathNodes[cell][rec * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (type == 1) {
                                // values[5] is a cell index here, so the entry's position is its
                                // offset plus that cell's origin.
                                entityLayouts[group][rec * 5] = values[0] + tileToPixelX(values[5]);
                                entityLayouts[group][rec * 5 + 1] = values[1] + tileToPixelY(values[5]);
                                entityLayouts[group][rec * 5 + 2] = (values[2] & 255) | (values[3] << 8) | (values[4] << 16);
                                entityLayouts[group][rec * 5 + 3] = 0;
                                entityLayouts[group][rec * 5 + 4] = (values[6] & 65535) | (values[7] << 16);
                            } else {
                                table[rec * (new short[]{-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3})[type]] = values[0];
                                table[rec * (new short[]{-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3})[type] + 1] = values[1];
                                switch (type) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        for (short field = 2; field < fieldCount; ++field)
                                            table[rec * (new short[]{-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3})[type] + field] = values[field];
                                        break;
                                    case 4:
                                        if (hitBoxes == null)
                                            hitBoxes = new int[80 * 5];
                                        // Adds one hit zone per map cell in the record's group
                                        // until 80 zones exist. Sprite 17's frame 0 gives the zone
                                        // size, and values[3] chooses whether the zone extends to
                                        // the right of x (0) or to the left.
                                        for (int index = 0; index < mapCells.length; ++index) {
                                            if (values[4] == (mapCells[index] & 31) && hitZoneCount < hitBoxes.length / 5) {
                                                if (values[3] == 0) {
                                                    hitBoxes[hitZoneCount * 5] = values[0] + index % chunkColumns * tileWidth;
                                                    hitBoxes[hitZoneCount * 5 + 2] = values[0] + index % chunkColumns * tileWidth + sprites[17].measureWidth(0);
                                                } else {
                                                    hitBoxes[hitZoneCount * 5] = values[0] + index % chunkColumns * tileWidth - sprites[17].measureWidth(0);
                                                    hitBoxes[hitZoneCount * 5 + 2] = values[0] + index % chunkColumns * tileWidth;
                                                }
                                                hitBoxes[hitZoneCount * 5 + 1] = values[1] + index / chunkColumns * tileHeight;
                                                hitBoxes[hitZoneCount * 5 + 3] = values[1] + index / chunkColumns * tileHeight + sprites[17].measureHeight(0);
                                                hitBoxes[hitZoneCount * 5 + 4] = values[3];
                                                ++hitZoneCount;
                                            }
                                        }
                                        break;
                                    case 6:
                                        // Types 6, 8 and 10 pack pairs of fields into one short,
                                        // the first field as the low byte and the second shifted
                                        // up by 8.
                                        table[rec * 3 + 2] = (short) ((values[2] & 255) | (values[3] << 8));
                                        break;
                                    case 7:
                                        table[rec * 6 + 2] = values[2];
                                        table[rec * 6 + 3] = -1;
                                        break;
                                    case 8:
                                        table[rec * 6 + 2] = values[2];
                                        table[rec * 6 + 3] = (short) (values[3] | (values[4] << 8));
                                        table[rec * 6 + 4] = (short) ((values[5] & 255) | (values[6] << 8));
                                        table[rec * 6 + 5] = (short) (values[7] | (values[8] << 8));
                                        break;
                                    case 10:
                                        table[(rec << 2) + 2] = (short) (values[2] | (values[3] << 8));
                                        table[(rec << 2) + 3] = values[4];
                                        break;
                                }
                            }
                        }
                    }
                    // group advances once per count byte, matching the per-group rows allocated
                    // from recordGroupCount.
                    ++group;
                }
            
                startPoints = tables[2];
                cellDecorations = tables[3];
                exitPoints = tables[4];
                cellPickups = tables[5];
                parkedVehicles = tables[6];
                bridgeSlots = tables[7];
                collisionTable = tables[8];
                pathData = tables[9];
                decorTiles = tables[10];
                System.gc();
            }
            // Runs whether or not the parse succeeded.
            aimActor.init((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        } else if (selectedIndex == 94) {
        // Step 94 links pathNodes across cells. First, findNeighbor fills each link word: word 5
        // holds direction 0 in its high half and direction 1 in its low half, and word 6 holds
        // directions 2 and 3.
        if (pathNodes != null) {
            for (int cell = 0; cell < pathNodes.length; ++cell)
                if (pathNodes[cell] != null)
                    for (int offset = 0; offset < pathNodes[cell].length; offset += 7) {
                        short first = findNeighbor(cell, offset, 0);
                        short second = findNeighbor(cell, offset, 1);
                        pathNodes[cell][offset + 5] = ((first & 65535) << 16) | (second & 65535);
                        first = findNeighbor(cell, offset, 2);
                        second = findNeighbor(cell, offset, 3);
                        pathNodes[cell][offset + 6] = ((first & 65535) << 16) | (second & 65535);
                    } 
            // link open edges to the matching box in the adjacent cell
            for (int cell = 0; cell < pathNodes.length; ++cell)
                if (pathNodes[cell] != null)
                    for (int start = 0; start < pathNodes[cell].length; start += 7) {
                        int box = start;
                        int cellIndex = cell;
                        if (pathNodes[cellIndex] != null) {
                            // Neighbour cell offsets for directions 0 to 3 are right, up, left and
                            // down in the row-major map of width chunkColumns.
                            int[] neighborOffsets = {
                                    1, -chunkColumns, -1, chunkColumns
                                };
                            for (int dir = 0; dir < 4; ++dir) {
                                // Each direction owns two flag bits in word 2, at bit positions
                                // dir * 2 and dir * 2 + 1; the lower bit marks an open edge, and a
                                // link already found (>= 0) skips it.
                                if ((pathNodes[cellIndex][box + 2] & 1 << (dir << 1)) != 0) {
                                    switch (dir) {
                                        case 0:
                                            if ((pathNodes[cellIndex][box + 5] >> 16) >= 0)
                                                continue;
                                            break;
                                        case 1:
                                            if ((short) pathNodes[cellIndex][box + 5] >= 0)
                                                continue;
                                            break;
                                        case 2:
                                            if ((pathNodes[cellIndex][box + 6] >> 16) >= 0)
                                                continue;
                                            break;
                                        case 3:
                                            if ((short) pathNodes[cellIndex][box + 6] >= 0)
                                                continue;
                                            break;
                                    } 
                                    int neighbor = cellIndex + neighborOffsets[dir];
                                    // The edge's two flag bits are cleared when no usable
                                    // neighbour exists. For dir 1 the mask clears bits 2 and 3.
                                    if (neighbor < 0 || neighbor >= cellTotal || pathNodes[neighbor] == null)
                                        pathNodes[cellIndex][box + 2] &= (3 << (dir << 1)) ^ 0xFFFFFFFF;
                                    else
                                        if ((dir == 0 && cellIndex % chunkColumns == chunkColumns - 1) || (dir == 2 && cellIndex % chunkColumns == 0)) {
                                            pathNodes[cellIndex][box + 2] &= (3 << (dir << 1)) ^ 0xFFFFFFFF;
                                        } else {
                                            int x = pathNodes[cellIndex][box];
                                            int y = pathNodes[cellIndex][box + 1];
                                            // A reference packs the box number (offset / 7) into
                                            // the low byte and the cell's low byte into the high
                                            // byte. For example, offset 14 in cell 5 gives 2 | 5
                                            // << 8 = 0x0502.
                                            short selfRef = (short) (box / 7 & 255 | (cellIndex & 255) << 8);
                                            boolean found = false;
                                            // A candidate must share the edge's y (horizontal
                                            // moves) or x (vertical moves) and lie in the
                                            // direction of travel.
                                            for (int other = 0; !found && other < pathNodes[neighbor].length; other += 7) {
                                                switch (dir) {
                                                    case 0:
                                                        if (pathNodes[neighbor][other + 1] != y || pathNodes[neighbor][other] < x)
                                                            continue;
                                                        break;
                                                    case 1:
                                                        if (pathNodes[neighbor][other] != x || pathNodes[neighbor][other + 1] > y)
                                                            continue;
                                                        break;
                                                    case 2:
                                                        if (pathNodes[neighbor][other + 1] != y || pathNodes[neighbor][other] > x)
                                                            continue;
                                                        break;
                                                    case 3:
                                                        if (pathNodes[neighbor][other] != x || pathNodes[neighbor][other + 1] < y)
                                                            continue;
                                                        break;
                                                } 
                                                // dir ^ 2 is the opposite direction (0↔2, 1↔3); the
                                                // candidate must have the upper bit of that
                                                // direction's flag pair set.
                                                if ((pathNodes[neighbor][other + 2] & 2 << ((dir ^ 0x2) << 1)) != 0) {
                                                    short otherRef = (short) (other / 7 & 255 | (neighbor & 255) << 8);
                                                    // Links both boxes to each other: this box's slot
                                                    // for dir and the neighbour's slot for the opposite
                                                    // direction.
                                                    switch (dir) {
                                                        case 0:
                                                            pathNodes[cellIndex][box + 5] = otherRef << 16 | pathNodes[cellIndex][box + 5] & 65535;
                                                            pathNodes[neighbor][other + 6] = selfRef << 16 | pathNodes[neighbor][other + 6] & 65535;
                                                            break;
                                                        case 1:
                                                            pathNodes[cellIndex][box + 5] = pathNodes[cellIndex][box + 5] & 0xFFFF0000 | otherRef;
                                                            pathNodes[neighbor][other + 6] = pathNodes[neighbor][other + 6] & 0xFFFF0000 | selfRef;
                                                            break;
                                                        case 2:
                                                            pathNodes[cellIndex][box + 6] = otherRef << 16 | pathNodes[cellIndex][box + 6] & 65535;
                                                            pathNodes[neighbor][other + 5] = selfRef << 16 | pathNodes[neighbor][other + 5] & 65535;
                                                            break;
                                                        case 3:
                                                            pathNodes[cellIndex][box + 6] = pathNodes[cellIndex][box + 6] & 0xFFFF0000 | otherRef;
                                                            pathNodes[neighbor][other + 5] = pathNodes[neighbor][other + 5] & 0xFFFF0000 | selfRef;
                                                            break;
                                                    } 
                                                    found = true;
                                                } 
                                            } 
                                            // An edge with no matching box in the neighbour cell
                                            // is closed by clearing its flag pair.
                                            if (!found)
                                                pathNodes[cellIndex][box + 2] &= (3 << (dir << 1)) ^ 0xFFFFFFFF;
                                        } 
                                }
                            } 
                        } 
                    }  
        } 
        } else if (selectedIndex == 95) {
            // Step 95 sets up the actor effects that step 2 cleared.
            Actor.initEffects();
        
        } else if (selectedIndex == 96) {
        // Step 96 finishes the load: a full reset is done when not in battle and animSpeed is -1,
        // the loading sprite is freed, and the game enters state 7 with every redraw flag set.
        boolean fullLoad = (!inBattle && animSpeed == -1);
        resetLevel(fullLoad);
        // A battle is loaded now; the next load leaves it.
        animSpeed = -1;
        sprites[26] = null;
        blinkTimer = 0;
        clearKeys();
        setState(7);
        redrawFlags = 255;
        // The frame timer restarts here unless a pending state 2 is set.
        if (pendingState != 2)
            lastFrameMillis = System.currentTimeMillis();
        stopPlayback();
        }
        // Every step except the early return in step 30 ends here, so the next call runs the
        // following step.
        ++selectedIndex;
        System.gc();
    }

    /*
     * Paints a fixed 176 by 208 loading screen, finds neighbouring entries in the pathNodes table by
     * direction, and loads sprites from resource entries. drawScreen clears to black, then draws the
     * back buffer, a one-time title and wrapped-text screen, or the background, and finishes with a
     * progress bar whose filled width is barWidth and a caption. findNeighbor reads each pathNodes row
     * as packed entries of COL_COUNT ints: x, y, then a direction bit mask. loadSprite fills one slot
     * of the shared sprites array.
     */

    static final int COL_COUNT = 7;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private static byte[] scratchData;
    private static final int RECTS_PER_CACHE = 1;
    private static Sprite currentScreen2;

    private static void drawScreen(int barWidth) {
        setClip(screenGraphics, 0, 0, 176, 208);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 208);
        // The back buffer is drawn only while it exists and imagesLoaded is still false.
        if (backBuffer != null && !imagesLoaded) {
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            if (needsRedraw) {
                // The flag is cleared first, so the text screen is drawn once; later calls fall
                // through to the background branch.
                needsRedraw = false;
                font.selectPalette(2);
                font.drawText(screenGraphics, getString(252), 1, 90, Graphics.BOTTOM | Graphics.LEFT);
                font.selectPalette(0);
                font.setLeading(3);
                // Wrap positions are computed for a 156-pixel width, and the text is drawn centred
                // on x 88, half the screen width.
                short[] wrapped = font.wrapText(getString(253), 156, -1);
                font.drawWrapped(screenGraphics, getString(253), wrapped, 88, 100, 0, -1, Graphics.TOP | Graphics.HCENTER);
            } else if (currentScreen2 != null) {
                drawBackground(0);
            }
        }
        drawGradientRect(screenGraphics, 0, 179, 176, 12, 0, 3026967, true);
        // The clip keeps the bar fill inside the 12-pixel band over the dark track just drawn.
        setClip(screenGraphics, 0, 179, 176, 12);
        drawGradientRect(screenGraphics, 0, 179, barWidth, 12, 10639365, 15124744, true);
        // The full-screen clip is restored so the caption is not cut to the bar band.
        setClip(screenGraphics, 0, 0, 176, 208);
        font.selectPalette(0);
        font.drawText(screenGraphics, getString(0), 88, 184, Graphics.VCENTER | Graphics.HCENTER);
    }

    // Finds the nearest entry (7 ints each) in the given direction; returns (cell << 8 | entry) or -1.
    private static short findNeighbor(int cell, int boxOffset, int dir) {
        // boxOffset is an int offset to the entry's first value, not an entry number; direction d needs
        // bit 2*d, so dir 1 tests value 4.
        if ((pathNodes[cell][boxOffset + 2] & 1 << (dir << 1)) == 0) {
            return -1;
        }
        int x0 = pathNodes[cell][boxOffset];
        int y0 = pathNodes[cell][boxOffset + 1];
        byte bestIndex = -1;
        // Starting bound that any closer candidate replaces.
        int bestDist = 268435455;
        int dx, dist, i;
        for (i = 0; i < pathNodes[cell].length; i += COL_COUNT) {
            if (i != boxOffset) {
                // Candidates must share y (dirs 0 and 2) or x (dirs 1 and 3), with dir 0 taking x
                // >= x0, 1 taking y <= y0, 2 taking x <= x0, and 3 taking y >= y0.
                switch (dir) {
                case 0:
                    if (pathNodes[cell][i + 1] != y0 || pathNodes[cell][i] < x0) {
                        continue;
                    }
                    break;
                case 1:
                    if (pathNodes[cell][i] != x0 || pathNodes[cell][i + 1] > y0) {
                        continue;
                    }
                    break;
                case 2:
                    if (pathNodes[cell][i + 1] != y0 || pathNodes[cell][i] > x0) {
                        continue;
                    }
                    break;
                case 3:
                    if (pathNodes[cell][i] != x0 || pathNodes[cell][i + 1] < y0) {
                        continue;
                    }
                    break;
                }
                // Squared distance avoids a square root; the strict comparison keeps the first of
                // tied entries.
                if ((dist = (dx = (pathNodes[cell][i] - x0) * (pathNodes[cell][i] - x0))
                        + (pathNodes[cell][i + 1] - y0) * (pathNodes[cell][i + 1] - y0)) < bestDist) {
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
        return (short) ((bestIndex & 0xff) | ((cell & 0xff) << 8));
    }

    private static void loadSprite(int index, int fileId, int id, boolean isBackground, boolean vertical) {
        sprites[index] = new Sprite();
        byte[] spriteBytes = readEntry(fileId);
        sprites[index].load(spriteBytes, 0);
        // RECTS_PER_CACHE is 1, so frame caching and palette clearing run once.
        for (int i = 0; i < RECTS_PER_CACHE; i++) {
            sprites[index].cacheModules(0, 0, -1, -1);
            sprites[index].freeImageData();
        }
        System.gc();
    }

    /*
     * Runs one frame of the game each time tick is called. Several full-screen modes come first: timed
     * splash text, a timed intro, the mission countdown, dialog boxes, the event menu and the mission
     * result panel. Each of these can paint the frame and return before the world is touched. When
     * none of them takes the frame, tick moves the camera or the map view, runs the level script and
     * input, and draws the background, zones, actors, effects and markers. It then lays fades,
     * transitions, notices and the title over the result. All state is static and shared from tick to
     * tick, and the timers count each tick as 100 ms. In map mode, drawing goes to mapGraphics and is
     * switched back before that buffer is copied to the screen.
     */



    /**
     * Divides player.speed before it is turned into velocity in map mode.
     */
    static int speedDivisor;
    /**
     * Speed (8.8 per tick) at which an actor drifts back onto the line of its path: one pixel.
     */
    static final int chaseStep = 256;
    private static byte[] levelBytes;
    private static byte[] mapBytes;
    private static byte[] tileBytes;
    private static int tileCount;
    private static boolean vibrationOn;
    static boolean nextPageSound;
    private static byte[] layerBytes;

    private static int stateTicks;
    private static byte cameraMode;
    private static boolean worldLoaded;
    private static boolean hudDirty;
    private static int questIndex;
    private static boolean introActive;
    static boolean bonusFlag;
    private static boolean gameSaved;
    private static boolean alarmFlag;
    private static int rowCount;
    private static int spawnTimer;
    private static int turnTimer;
    private static boolean bossFlag;
    private static int viewY;

    private static boolean cutsceneFlag;
    private static boolean debugFlag;


    private static long menuTime;
    /**
     * Grows by 100 per world tick outside the map and cutscenes; menuTime also grows, but only
     * when no mission is running.
     */
    private static long playTime;
    private static boolean blinkPhase;
    private static boolean hintShown;
    private static boolean inputLocked;
    private static boolean jumpFlag;
    /**
     * Indices used here: 1 for prompts and hints, 4 to 8 for portraits, 17 for zone frames, 18 for
     * the intro and 24 for the countdown.
     */

    static int animationTick;
    static int ageTicks;
    /**
     * Milliseconds since the player's hold on another actor began: the player's tick (Actor.tick)
     * adds 100. The hold breaks or ends in a takeover at 375, 750 and 1500.
     */
    static int holdTimer;
    static int actionDelay;
    private static int markerTimer;
    static boolean markerFlash;
    static int viewOffsetX;
    static int viewOffsetY;
    /**
     * While 0 or more, the unpaused tick paints the whole screen black and counts down by one.
     */
    private static int blackoutFrames;
    /**
     * Counts down the line fade. A value of 0 starts the intro timer, and -1 marks the intro as
     * running.
     */
    private static int fadeCountdown;
    private static int hintFrames;

    private static boolean splashActive;
    public static boolean logicPaused;
    public static boolean guideActive;
    /**
     * Holds the real screen Graphics while screenGraphics points at the map buffer. It is null on
     * frames where no swap happened.
     */
    private static Graphics savedGraphics;
    private static boolean frameStarted;
    private static int splashTextId;
    /**
     * Five ints per zone: left, top, right and bottom in pixels, then a flags word. The low four
     * bits of the flags shift the sprite by whole frame widths, and the full word is passed to
     * drawFrameSimple.
     */
    private static int[] zoneRects;
    private static boolean splashSkipped;
    /**
     * Counts how many entries of cheatKeys have been matched in order. Once all have matched, the
     * next press is looked up in cheatCodes, and its index picks the action.
     */
    private static int keySeqIndex;
    private static int[] cheatKeys;
    private static int[] cheatCodes;
    private static int checkpointX;
    private static int checkpointY;
    static byte defaultPointer;
    /**
     * Indexed by weapon number. The target marker is only drawn for a weapon with ammo left,
     * except weapon 0.
     */
    static final int[] ammoCounts;
    static short healthCheat;
    static Actor targetUnit;
    static Actor statusUnit;
    /**
     * Region the player stands in, from findHitRegion each tick; -1 means none.
     */
    static int eventCode;
    static int cheatTimer;
    private static int cheatTicks;
    static boolean feedbackOn;
    /**
     * Set when the player dies (Actor command 8): the death banner shows, and 30 ticks later
     * updateInputs puts the player back at the level's respawn spot. resetLevel clears it.
     */
    static boolean playerKilled;
    static boolean warping;
    /** False while the player's control is handed over: a follow, a hold on another actor (Actor
     *  command 1) or a knock-down; true again once that ends. */
    static boolean playerTurn;
    /**
     * Set when the player is arrested (Actor command 11); the arrest banner and respawn follow as
     * for playerKilled.
     */
    static boolean playerArrested;
    /**
     * Open while the event menu of a hit region is shown (drawn and answered in tick): set
     * when key 1 is pressed inside the region, by updateInputs or by the player's tick.
     */
    static boolean eventMenuOpen;
    /**
     * Frame counter for the sliding map dialog. In a normal dialog it offsets the string id of the
     * speaker name.
     */
    private static int dialogState;
    /**
     * A value of -1 hides the portrait. Speakers 0 and 4 put portrait and name on the left, the
     * others put them on the right.
     */
    private static int speaker;
    private static int dialogScroll;
    private static boolean resultSoundPlayed;
    private static int dialogPage;
    private static int dialogPages;
    private static boolean alertPending;

    private static int[] scores;
    static boolean skipAutoSave;
    private static boolean resultHidden;
    private static boolean titleVisible;
    private static int transitionTimer;
    private static int transitionPhase;
    private static int curtainHeight;
    private static boolean showMissionCard;
    private static boolean resumeFromSave;

    static int tutorialStep;
    private static int warpX;
    private static int warpY;
    static boolean cutsceneActive;
    static boolean mapMode;
    /**
     * Race progress: the player's (an offset in the route row) and the furthest rival's, 127 once
     * a rival finished. In a battle the script aborts once rivalRaceProgress passes playerRaceProgress or reaches 127.
     */
    private static byte playerRaceProgress;
    private static byte rivalRaceProgress;
    /**
     * Counted in ms and reduced by 100 per tick. The countdown uses values below 4000, and a
     * result panel starts at 2000.
     */
    static int messageTimer;
    private static int hudTimer;
    private static boolean hudVisible;
    static int scriptTimer;
    static int totalTime;
    private static String dialogText;
    private static int dialogIndex;
    static int feedbackTimer;
    private static int campaignOffset;
    /**
     * Two bits per entry, four entries per byte. Entry b lives in byte b / 4 at shift (b % 4) * 2.
     */
    private static byte[] progressBits;
    private static boolean flashActive;
    private static int flashCount;
    private static byte savedPointer;
    private static boolean greetSoundPending;
    private static int dialogDelay;
    private static boolean resultReady;
    static int scrollX;
    static int scrollY;
    private static int mapViewWidth;
    private static int mapViewHeight;
    private static int zoomVelocity;
    private static int zoomHeight;
    private static int mapPosX;
    private static int mapPosY;
    private static int mapHalfWidth;
    private static int mapHalfHeight;
    private static int inputDx;
    private static int inputDy;
    private static byte warpTarget;
    private static byte warpSource;
    private static byte warpsLeft;
    private static short warpDuration;
    private static short warpChargeMax;
    /**
     * ARGB pixels drawn with transparency over the copied map buffer.
     */
    private static int[] mapPixels;
    private static Actor selectedUnit;
    private static int zoneCount;
    /**
     * layerHeads gives the first unit index of a layer, and unitLinks[j] & 0xff gives the next
     * one. The zone walk stops when it comes back to the head, so each layer's list is circular.
     */
    private static int[] layerHeads;
    private static int[] unitLinks;
    private static Actor[] units;
    private static Image mapImage;
    static Graphics mapGraphics;
    static int cameraX;
    static int cameraY;

    /**
     * Runs one frame. Each early mode returns once it has painted. The rest of the method assumes
     * no mode took the frame and that screenGraphics is the real screen on entry.
     */
    private static void tick() {
        // Marks that a tick has begun; the key-14 pause check near the end requires it.
        frameStarted = true;
        // Splash text, shown for up to eight seconds
        if (splashActive) {
            // The splash stays until 8000 ms have passed since lastFrameMillis or it is skipped.
            // Each frame repaints the whole 176 by 208 screen white and wraps the text to 168
            // pixels, centred on 88,104.
            if (System.currentTimeMillis() - lastFrameMillis < 8000L && !splashSkipped) {
                setClip(screenGraphics, 0, 0, 176, 208);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 176, 208);
                font.setLeading(3);
                font.selectPalette(3);
                short[] lines = font.wrapText(getString(splashTextId), 168, -1);
                font.drawWrapped(screenGraphics, getString(splashTextId), lines, 88, 104, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            // Resets only if a start time was recorded. With lastFrameMillis at 0 the elapsed time
            // is huge, so drawing just falls through while splashActive stays set.
            if (lastFrameMillis > 0L) {
                splashActive = false;
                lastFrameMillis = 0L;
                splashSkipped = false;
            }
        }
        // Intro screen, shown for up to six seconds
        if (introActive && missionResult == 0) {
            // A fadeCountdown of 0 starts the intro: it becomes -1 and the current time is stored
            // as the start.
            if (fadeCountdown == 0) {
                fadeCountdown--;
                lastFrameMillis = System.currentTimeMillis();
            } else if (fadeCountdown == -1) {
                // Pulls the start back so a tick time older than the start gives zero elapsed
                // time, not a negative one.
                if (lastTickTime < lastFrameMillis) {
                    lastFrameMillis = lastTickTime;
                }
                // Example: a start of 1000 and a lastTickTime of 4000 give 3000 ms, which is under
                // 6000. The intro is painted and the frame ends.
                if (lastTickTime - lastFrameMillis < 6000L) {
                    setClip(screenGraphics, 0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, 208);
                    sprites[18].paintFrame(screenGraphics, 5, 68, 12, 0, 0, 0);
                    sprites[18].paintFrame(screenGraphics, 5, 88, 12, 0, 0, 0);
                    sprites[18].paintFrame(screenGraphics, 5, 108, 12, 0, 0, 0);
                    String text = getString(239);
                    short[] lines = font.wrapText(text, 168, -1);
                    font.setLeading(5);
                    font.drawWrapped(screenGraphics, text, lines, 88, 104, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                // When the time is up, the state switches to 6 with 2 pending. Clearing the start
                // keeps this switch from running again, and the frame still returns.
                if (lastFrameMillis > 0L) {
                    introActive = true;
                    setState(6);
                    pendingState = 2;
                    lastFrameMillis = 0L;
                }
                return;
            }
        }
        // Frame counters and the key sequence only advance while logic runs.
        if (!logicPaused) {
            animationTick++;
            actionDelay++;
            ageTicks++;
            frameCounter++;
            // Cheat key sequence, followed by a cheat code key
            keys: for (int key = 0; key < 15; key++) {
                if (keyStates[key] < 0) {
                    if (keySeqIndex >= cheatKeys.length) {
                        int code = 0;
                        while (true) {
                            // No code matched, so the whole sequence stays armed for the next key.
                            if (code >= 11) {
                                continue keys;
                            }
                            if (key == cheatCodes[code]) {
                                switch (code) {
                                    case 0:
                                        // Sets the current mission's progress entry to 2 and the
                                        // entry at missionNumbers[1].length - 1 + 30 to 1.
                                        // Example: missionIndex 7 with campaignOffset 1 gives
                                        // entry 37, which is byte 9 at shift 2. Bits 2 and 3 of
                                        // byte 9 are cleared, then set to binary 10.
                                        if (activeScript >= 0) {
                                            guideActive = false;
                                            feedbackTimer = 0;
                                            dialogIndex = 0;
                                            int missionEntry = activeScript + campaignOffset * 30;
                                            progressBits[missionEntry / 4] &= ~(3 << (missionEntry % 4 << 1));
                                            progressBits[missionEntry / 4] |= 2 << (missionEntry % 4 << 1);
                                            int lastEntry = missionNumbers[1].length - 1 + 30;
                                            progressBits[lastEntry / 4] &= ~(3 << (lastEntry % 4 << 1));
                                            progressBits[lastEntry / 4] |= 1 << (lastEntry % 4 << 1);
                                            // Only on level 0 does this flip cheatSwitches[0],
                                            // which the result handling later reads to unlock the
                                            // campaign.
                                            if (levelIndex == 0) {
                                                cheatSwitches[code] = !cheatSwitches[code];
                                            }
                                            // Recorded as a win and saved, then play goes straight
                                            // on to the next mission.
                                            missionResult = 1;
                                            persistGame(true);
                                            gameSaved = true;
                                            startNextMission();
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 9:
                                        // Plain toggles. Code 3 also zeroes its two counters so
                                        // its effect starts from the beginning.
                                        cheatSwitches[code] = !cheatSwitches[code];
                                        if (code == 3) {
                                            cheatTicks = 0;
                                            cheatTimer = 0;
                                        }
                                        break;
                                    case 4:
                                        healthCheat = 0;
                                        player.stats[0] = healthCheat;
                                        break;
                                    case 6:
                                        // Positions are 8.8 fixed point. Subtracting 22528 and
                                        // 22016 (88 and 86 pixels) centres the player in the 176
                                        // by 172 view.
                                        if (warpX > 0 && warpY > 0) {
                                            player.posX = warpX;
                                            player.posY = warpY;
                                            setCamera(player.posX - 22528, player.posY - 22016);
                                        }
                                        // Outside a mission, a stored checkpoint wins over the
                                        // warp point because it is applied second.
                                        if (activeScript < 0 && checkpointX > 0 && checkpointY > 0) {
                                            player.posX = checkpointX;
                                            player.posY = checkpointY;
                                            setCamera(player.posX - 22528, player.posY - 22016);
                                        }
                                        break;
                                    case 7:
                                        // Codes 7 and 8 close the guide, feedback and dialog, then
                                        // finish the mission through completeMission or
                                        // endMission.
                                        if (activeScript >= 0) {
                                            guideActive = false;
                                            feedbackTimer = 0;
                                            dialogIndex = 0;
                                            winMission();
                                        }
                                        break;
                                    case 8:
                                        if (activeScript >= 0) {
                                            guideActive = false;
                                            feedbackTimer = 0;
                                            dialogIndex = 0;
                                            failMission();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Any matched code, even one with no action, rearms the sequence
                                // from its first key.
                                keySeqIndex = 0;
                                continue keys;
                            }
                            // Set for every code entry compared without a match.
                            redrawFlags = 255;
                            code++;
                        }
                    }
                    // A wrong key resets to 0 and is not itself counted as the first key of a new
                    // attempt.
                    if (key == cheatKeys[keySeqIndex]) {
                        keySeqIndex++;
                    } else {
                        keySeqIndex = 0;
                    }
                }
            }
        }
        // A value of 1 means the block below painted a complete modal frame.
        int handled;
        draw: {
            if (!fadeOut) {
                // Mission start countdown
                if (inBattle && missionResult == 0 && messageTimer > 0) {
                    if (messageTimer < 4000) {
                        sprites[24].paintFrame(screenGraphics, messageTimer / 1000, 88, 104, 0, 0, 0);
                        messageTimer -= 100;
                        if (keyStates[14] < 0) {
                            setState(9);
                        }
                        handled = 1;
                        break draw;
                    }
                    messageTimer -= 100;
                }
                setClip(screenGraphics, 0, 0, 176, 208);
                // Compares references with the literal. The code clears dialogText by
                // assigning that same literal.
                if (dialogText != "" && missionResult == 0) {
                    // In map mode the dialog slides up over the map and never blocks the world
                    // update.
                    if (mapMode) {
                        // Dialog text scrolling in over the map
                        dialogScroll = 0;
                        // Slide in: dialogState 0 gives an offset of 60, 10 gives 30 and 19 gives
                        // 3. From 20 to 100 the text stays still.
                        if (dialogState < 20) {
                            dialogScroll = 60 - 3 * dialogState;
                        } else if (dialogState > 100) {
                            if (handleDialog(false, true)) {
                                dialogScroll = (dialogState - 100) * 3;
                            } else {
                                dialogState = 20;
                            }
                        }
                        // At 121 the slide-out has moved 63 pixels and the dialog is cleared.
                        if (dialogState > 120) {
                            dialogText = "";
                            dialogIndex = 0;
                            dialogState = 0;
                        }
                        setClip(screenGraphics, 0, 0, 176, 188);
                        short[] lines = font.wrapText(dialogText, 168, -1);
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, 183 + dialogScroll, 0, -1, Graphics.BOTTOM | Graphics.LEFT);
                        // The script advances once, on the first frame of each map dialog.
                        if (dialogState == 0) {
                            advanceScript();
                        }
                        dialogState++;
                        handled = 0;
                        break draw;
                    }
                    // A normal dialog takes the whole frame once animationTick passes 1.
                    if (animationTick > 1) {
                        if (keyStates[14] < 0) {
                            setState(9);
                            logicPaused = true;
                            handled = 1;
                            break draw;
                        }
                        if (keyStates[13] < 0) {
                            // Skip the whole dialog
                            animationTick = 8;
                            dialogPage = 0;
                            // Calls handleDialog until it reports the dialog finished, so every
                            // remaining page is used up in this one frame.
                            while (!handleDialog(true, false)) {}
                            handled = 1;
                            break draw;
                        }
                        // Turns the page, or hands over to handleDialog after the last page.
                        // Clearing the key makes one press move exactly one page.
                        if (keyStates[6] < 0) {
                            logicPaused = true;
                            keyStates[6] = 0;
                            if (dialogPage < dialogPages - 1) {
                                dialogPage++;
                            } else {
                                dialogPage = 0;
                                if (handleDialog(false, false)) {
                                    handled = 1;
                                    break draw;
                                }
                            }
                        }
                        if (gameState != 9) {
                            setClip(screenGraphics, 0, 0, 176, 208);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 188, 176, 20);
                            drawSoftKeys(40, 39, -1);
                            setClip(screenGraphics, 0, 16, 176, 172);
                        }
                        // The greeting sound plays only for speakers 3 and 4, at animationTick 2
                        // or 8, and once per greetSoundPending. Otherwise a page sound plays, or a
                        // one-time alert plays when no sound is running.
                        if (animationTick != 8 && animationTick != 2 || speaker != 3 && speaker != 4 || !greetSoundPending) {
                            if (speaker >= 0 && gameState != 9) {
                                if (nextPageSound) {
                                    queueTrack(5);
                                } else if (alertPending && !SoundPlayer.isPlaying()) {
                                    queueTrack(6);
                                    alertPending = false;
                                }
                            }
                        } else {
                            queueTrack(8);
                            greetSoundPending = false;
                            dialogDelay = 10;
                        }
                        // After the greeting, drawing is held back: dialogDelay 10 skips eleven
                        // frames (10 down to 0), and the text appears when it reaches -1.
                        if (dialogDelay >= 0) {
                            dialogDelay--;
                            handled = 1;
                            break draw;
                        }
                        int lastLeading = font.getLeading();
                        font.setLeading(5);
                        short[] lines = font.wrapText(dialogText, 168, -1);
                        // Three lines per page, rounded up: 7 lines give (7 + 2) / 3 = 3 pages.
                        dialogPages = (lines[0] + 3 - 1) / 3;
                        int dy = 0;
                        // A short last page shrinks the box. Example: 7 lines on page 2 leave 1
                        // line, so dy is two line pitches and the box top moves down by that much.
                        if (lines[0] - dialogPage * 3 < 3) {
                            dy = ((dialogPage + 1) * 3 - lines[0]) * (font.getFontHeight() + font.getLeading());
                        }
                        // The box is 47 pixels tall minus dy and ends just above the soft-key
                        // strip at 188.
                        int y = 188 - (47 - dy);
                        drawGradientRect(screenGraphics, 0, y - 1, 176, 47 - dy, 16776960, 1073216, true);
                        screenGraphics.setColor(5244753);
                        drawLine(screenGraphics, 0, y - 1, 176, y - 1);
                        drawLine(screenGraphics, 0, y + 44 + 2 - dy, 176, y + 44 + 2 - dy);
                        // portraits
                        setClip(screenGraphics, 0, 0, 176, 208);
                        // The portrait width positions the name bar. Speaker 4 uses frame 1 of
                        // sprites[4] instead of a sprite of its own.
                        int avatarWidth;
                        if (speaker == 4) {
                            avatarWidth = sprites[4].measureWidth(1);
                        } else {
                            avatarWidth = sprites[4 + speaker].measureWidth(0);
                        }
                        if (speaker >= 0) {
                            Sprite portrait;
                            Graphics target;
                            int frame;
                            int portraitX;
                            if (speaker == 4) {
                                portrait = sprites[4];
                                target = screenGraphics;
                                frame = 1;
                                portraitX = 0;
                            } else {
                                portrait = sprites[4 + speaker];
                                target = screenGraphics;
                                frame = 0;
                                if (speaker != 0) {
                                    portraitX = 176 - avatarWidth;
                                } else {
                                    portraitX = 0;
                                }
                            }
                            portrait.paintFrame(target, frame, portraitX, y, 0, 0, 0);
                        }
                        font.selectPalette(0);
                        // Draws three lines starting at line dialogPage * 3, centred vertically in
                        // the box.
                        font.drawWrapped(screenGraphics, dialogText, lines, 2, y + (47 - dy >> 1), dialogPage * 3, 3, Graphics.VCENTER | Graphics.LEFT);
                        // Puts the previous leading back so other text keeps its own spacing.
                        font.setLeading(lastLeading);
                        // name bar
                        if (dialogState >= 0) {
                            int nameY = y - 2 - 7;
                            String str = getString(240 + dialogState);
                            font.measureText(str);
                            screenGraphics.setColor(11260425);
                            fillRect(screenGraphics,
                                    speaker != 0 && speaker != 4 ? 176 - avatarWidth - Sprite.textWidth - 4 : avatarWidth,
                                    y - 1 - 15, Sprite.textWidth + 4, 15);
                            screenGraphics.setColor(5244753);
                            drawRect(screenGraphics,
                                    speaker != 0 && speaker != 4 ? 176 - avatarWidth - Sprite.textWidth - 4 : avatarWidth,
                                    y - 1 - 15, Sprite.textWidth + 3, 14);
                            font.selectPalette(3);
                            font.drawText(screenGraphics, str,
                                    speaker != 0 && speaker != 4 ? 176 - avatarWidth - 3 : avatarWidth + 1, nameY,
                                    speaker != 0 && speaker != 4 ? Graphics.VCENTER | Graphics.RIGHT : Graphics.VCENTER | Graphics.LEFT);
                        }
                        if (blinkPhase && gameState != 9) {
                            sprites[1].drawFrameSimple(screenGraphics, 29, 88, 188, 0);
                        }
                        handled = 1;
                        break draw;
                    }
                }
                // While a result shows, key 13 first jumps a win's reveal to animationTick 10. The
                // next press, or any press on a loss, sets messageTimer to -1 and animationTick to
                // 26, which meets the leave condition below at once.
                if (missionResult != 0) {
                    if (messageTimer != 2000) {
                        messageTimer -= 100;
                        if (keyStates[13] < 0) {
                            if (missionResult > 0 && animationTick < 10) {
                                animationTick = 10;
                            } else {
                                messageTimer = -1;
                                animationTick = 26;
                            }
                            // Clearing key 14 stops the same press from acting as pause or confirm
                            // later in this frame.
                            keyStates[14] = 0;
                        }
                    }
                    handled = 0;
                } else if (eventMenuOpen) {
                    if (eventCode != -1) {
                        drawPanel(79, 129);
                        font.selectPalette(0);
                        String str;
                        if (eventCode != -1) {
                            str = getString(65 + levelIndex);
                        } else {
                            str = getString(67);
                        }
                        short[] lines = font.wrapText(str, 168, -1);
                        font.drawWrapped(screenGraphics, str, lines, 88, 82, 0, -1, Graphics.TOP | Graphics.HCENTER);
                        // menu
                        drawGradientRect(screenGraphics, 0, (selectedIndex == 0 ? 112 : 122) - (font.getFontHeight() >> 1) - 1,
                                176, font.getFontHeight() + 2, 5291515, 14737632, false);
                        font.selectPalette(selectedIndex == 0 ? 2 : 0);
                        font.drawText(screenGraphics, getString(94), 88, 112, Graphics.HCENTER | Graphics.VCENTER);
                        font.selectPalette(selectedIndex == 1 ? 2 : 0);
                        font.drawText(screenGraphics, getString(95), 88, 122, Graphics.HCENTER | Graphics.VCENTER);
                        setClip(screenGraphics, 0, 0, 176, 208);
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 176, 16);
                        fillRect(screenGraphics, 0, 188, 176, 20);
                        drawSoftKeys(38, -1, 42);
                        confirmedSave = false;
                        // Keys 9 or 3 flip the selection, keys 6 or 14 confirm, and key 13 closes
                        // the menu and resets the position.
                        if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                            if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                                if (keyStates[13] < 0) {
                                    keyStates[13] = 0;
                                    eventMenuOpen = false;
                                    resetPosition();
                                }
                            } else {
                                keyStates[6] = 0;
                                eventMenuOpen = false;
                                // On the first row with an event pending, the player runs command
                                // 9 and the game is saved with resumeFromSave set. The other
                                // branch starts a mission at levelIndex through state 6.
                                if (selectedIndex == 0) {
                                    updateStatus();
                                    if (eventCode != -1) {
                                        player.processCommand(9, null);
                                        confirmedSave = true;
                                        resumeFromSave = true;
                                        skipAutoSave = false;
                                        persistGame(true);
                                    } else {
                                        inBattle = true;
                                        defaultPointer = levelIndex;
                                        setState(6);
                                    }
                                } else {
                                    resetPosition();
                                }
                            }
                        } else {
                            selectedIndex ^= 1;
                            keyStates[9] = 0;
                            keyStates[3] = 0;
                        }
                    } else {
                        eventMenuOpen = false;
                    }
                    // The menu takes the frame only once animationTick passes 1.
                    handled = animationTick > 1 ? 1 : 0;
                } else {
                    handled = 0;
                }
            } else {
                handled = 0;
            }
        }
        // A painted modal frame ends the tick. While logic is paused, the world is still drawn
        // after it.
        if (handled != 0 && !logicPaused) {
            return;
        }
        // During feedback, only the screen overlay is redrawn and the world stays frozen, except
        // on ticks where the timer is a multiple of 1500.
        if (feedbackTimer > 0 && feedbackTimer % 1500 != 0 && activeScript >= 0 && feedbackOn && redrawFlags != 255
                && gameState != 9) {
            drawScreen();
            if (keyStates[14] < 0) {
                setState(9);
                logicPaused = true;
            }
            return;
        }
        // Mission won or lost
        if (missionResult != 0 && !playerKilled && !playerArrested) {
            if (animationTick > 3 && !resultHidden) {
                // A loss shows at once; a win waits for resultReady.
                if (missionResult < 0 || missionResult > 0 && resultReady) {
                    String missionText = "\\0" + getString(235) + " " + missionNumbers[levelIndex][triggeredMission] + ": "
                            + getString((levelIndex == 0 ? 599 : 568) + triggeredMission) + " \\1"
                            + getString(missionResult > 0 ? 90 : 91);
                    short[] lines = font.wrapText(missionText, 168, -1);
                    font.setLeading(5);
                    // Height is the line count times the line pitch plus one top margin. The panel
                    // starts at y 60.
                    int height = lines[0] * (font.getFontHeight() + font.getLeading()) + font.getFontHeight();
                    drawPanel(60, height + 60);
                    if (animationTick > 5) {
                        font.drawWrapped(screenGraphics, missionText, lines, 88, 60 + (height >> 1), 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    font.selectPalette(0);
                    // A messageTimer of 2000 marks the first result frame and rearms the sound so
                    // it plays on the following frame.
                    if (messageTimer == 2000) {
                        resultSoundPlayed = false;
                    } else if (!resultSoundPlayed) {
                        if (missionResult > 0) {
                            queueTrack(1);
                        } else {
                            queueTrack(2);
                        }
                        // Only a win without skipAutoSave autosaves; the sound is marked as played.
                        if (missionResult > 0 && !skipAutoSave) {
                            int resetPointer = -1;
                            savedPointer = -1;
                            persistGame(true);
                            gameSaved = true;
                        }
                        resultSoundPlayed = true;
                        clearMessages();
                    }
                    // The panel is left only after the timer has run out and more than 25 frames
                    // have passed.
                    if (messageTimer <= 0 && animationTick > 25) {
                        redrawFlags = 255;
                        if (inBattle) {
                            // A failed battle offers two choices. The strings for
                            // the two rows are chosen from selectedIndex.
                            if (missionResult <= 0) {
                                // retry or leave
                                playerTurn = false;
                                player.speed = 0;
                                drawPanel(79, 129);
                                screenGraphics.setClip(0, 0, 176, 208);
                                screenGraphics.setColor(0);
                                fillRect(screenGraphics, 0, 0, 176, 16);
                                fillRect(screenGraphics, 0, 188, 176, 20);
                                drawSoftKeys(-1, -1, 42);
                                font.drawText(screenGraphics, getString(93), 88, 82, Graphics.TOP | Graphics.HCENTER);
                                font.drawText(screenGraphics, getString(96 - (selectedIndex << 1)), 88, 112, Graphics.HCENTER | Graphics.VCENTER);
                                font.drawText(screenGraphics, getString(95 + (selectedIndex << 1)), 88, 122, Graphics.HCENTER | Graphics.VCENTER);
                                if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                                    if (keyStates[6] < 0 || keyStates[14] < 0) {
                                        missionResult = 0;
                                        if (selectedIndex == 0) {
                                            scriptOffset = 0;
                                            scriptTimer = 0;
                                            // Entries are length-prefixed: the short at scriptOffset
                                            // counts the shorts that follow, so adding count + 1
                                            // reaches the next entry. The scan stops at the first
                                            // entry whose next short is 80. Example: entries of
                                            // length 2 and 3 move scriptOffset through 0, 3 and 7.
                                            while (missionScripts[activeScript][scriptOffset + 1] != 80) {
                                                scriptOffset += missionScripts[activeScript][scriptOffset] + 1;
                                            }
                                            clearAllLists();
                                            playerRaceProgress = 0;
                                            rivalRaceProgress = -1;
                                            resetSource();
                                            resetLevel(false);
                                            logicPaused = true;
                                        } else {
                                            // Leaving clears the mission and returns through state
                                            // 6 with no default pointer.
                                            activeScript = -1;
                                            defaultPointer = -1;
                                            setState(6);
                                        }
                                    }
                                } else {
                                    selectedIndex ^= 1;
                                }
                            } else {
                                // A won battle always goes back through state 6 and
                                // clears the dialog and frame counters.
                                defaultPointer = -1;
                                setState(6);
                                missionResult = 0;
                                activeScript = -1;
                                dialogText = "";
                                dialogIndex = 0;
                                frameCount = 0;
                                frameDelta = 0;
                                resetFlags();
                            }
                        } else {
                            missionResult = 0;
                            activeScript = -1;
                            dialogText = "";
                            dialogIndex = 0;
                            // Outside battle, finishing level 0 with cheatSwitches[0] set
                            // unlocks the campaign and moves to level 1.
                            if (levelIndex == 0 && cheatSwitches[0]) {
                                unlockCampaign();
                                levelIndex = 1;
                                defaultPointer = 0;
                                setState(6);
                            }
                            frameCount = 0;
                            frameDelta = 0;
                            resetFlags();
                        }
                    } else {
                        resetFlags();
                    }
                    messageTimer -= 100;
                    // A result cleared during the intro restarts the line fade at 10.
                    if (introActive && missionResult == 0) {
                        fadeCountdown = 10;
                    }
                    return;
                }
                // A win without resultReady is cleared here instead of shown.
                missionResult = 0;
            } else {
                // Until the panel may show, the world is drawn but not updated.
                logicPaused = true;
            }
        }
        updateStatus();
        // Each unpaused tick with blackoutFrames at 0 or above paints a black screen and counts
        // down by one.
        if (!logicPaused && blackoutFrames >= 0) {
            blackoutFrames--;
            setClip(screenGraphics, 0, 0, 176, 208);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 176, 208);
            redrawFlags = 255;
        }
        if (!cutsceneActive && activeScript >= 0 && !inBattle && (hudTimer >= 0 || missionResult == 0 && messageTimer > 0)) {
            if (mapMode) {
                setClip(screenGraphics, 0, 12, 176, 176);
            } else {
                setClip(screenGraphics, 0, 28, 176, 160);
            }
        }
        // In map mode with dialog showing, the clip stops above the sliding text, using
        // dialogScroll.
        if (mapMode && dialogText != "" && missionResult == 0) {
            setClip(screenGraphics, 0, 16, 176, 167 + dialogScroll - Sprite.textHeight - 4);
        } else {
            setClip(screenGraphics, 0, 16, 176, 172);
        }
        // Null here means no swap to the map buffer has happened this frame.
        savedGraphics = null;
        if (!playerTurn) {
            Actor.frozen = false;
        }
        // The camera follows only while logic runs and actors are not frozen. World y is offset by
        // 16 for the top bar.
        if (!mapMode) {
            if (!logicPaused && !Actor.frozen) {
                updateCamera();
            }
            viewOffsetX = -cameraBaseX;
            viewOffsetY = -cameraBaseY + 16;
        } else {
            // Map view: the map is drawn into its own buffer
            redrawFlags |= 0xff;
            drawMarkers(true, 0);
            selectedUnit = null;
            // Panning moves 100 units per step of input, and the view is clamped so its full width
            // 2 * mapHalfWidth stays inside the map bounds.
            if (!logicPaused) {
                mapPosX += inputDx * 100;
                mapPosY += inputDy * 100;
                if (mapPosX < 0) {
                    mapPosX = 0;
                } else if (mapPosX + (mapHalfWidth << 1) >= 90112) {
                    mapPosX = 90112 - (mapHalfWidth << 1) - 1;
                }
                if (mapPosY < 0) {
                    mapPosY = 0;
                } else if (mapPosY + (mapHalfHeight << 1) >= 88064) {
                    mapPosY = 88064 - (mapHalfHeight << 1) - 1;
                }
                // Zoom bounce: each tick the height grows by 100 times the velocity and the
                // velocity drops by 5. Below 4608 the velocity also loses two fifths of itself.
                // Example: velocity 20 at height 1000 gives height 3000, then velocity 15, then 9.
                if (zoomVelocity <= 0 && zoomHeight <= 0) {
                    if (zoomHeight < 0) {
                        zoomHeight = 0;
                        zoomVelocity = 0;
                    }
                } else {
                    zoomHeight += zoomVelocity * 100;
                    zoomVelocity -= 5;
                    if (zoomHeight < 4608) {
                        zoomVelocity -= (zoomVelocity << 1) / 5;
                    }
                }
                // gentle camera drift
                int dx = cos((int) (frameTicks & 0xffffL) * 10) / 2;
                int dy = cos(64 - (int) (frameTicks & 0xffffL) * 15) / 2;
                if (inputDx != 0 || inputDy != 0) {
                    dx /= 2;
                    dy /= 2;
                }
                mapPosX += dx;
                mapPosY += dy;
                // Turns fixed point into pixels. The zoom height lifts the view upward.
                scrollX = mapPosX >> 8;
                scrollY = mapPosY - zoomHeight >> 8;
            }
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 12, 176, 176);
            viewOffsetX = -(cameraBaseX + scrollX);
            viewOffsetY = -(cameraBaseY + scrollY);
            redrawView();
            // From here on, drawing goes into the map buffer until the real Graphics is put back
            // further down.
            savedGraphics = screenGraphics;
            screenGraphics = mapGraphics;
        }
        // Script and input run only while unpaused. Any state other than 7 ends the tick after
        // input.
        if (!logicPaused) {
            updateTimers();
            runScript();
            if (mapMode) {
                // Charges the player's stateTimer by 100 per tick, which also times how long a
                // warp lasts.
                if (warping || player.stateTimer < warpChargeMax) {
                    player.stateTimer += 100;
                }
                // Directions are even steps out of 16. Keys are checked in a fixed order, so the
                // first one held wins.
                int direction = -1;
                byte speed = 0;
                if (keyStates[7] > 0) {
                    direction = 0;
                    speed = keyStates[7];
                } else if (keyStates[5] > 0) {
                    direction = 8;
                    speed = keyStates[5];
                } else if (keyStates[3] > 0) {
                    direction = 4;
                    speed = keyStates[3];
                } else if (keyStates[9] > 0) {
                    direction = 12;
                    speed = keyStates[9];
                } else if (keyStates[4] > 0) {
                    direction = 2;
                    speed = keyStates[4];
                } else if (keyStates[2] > 0) {
                    direction = 6;
                    speed = keyStates[2];
                } else if (keyStates[8] > 0) {
                    direction = 10;
                    speed = keyStates[8];
                } else if (keyStates[10] > 0) {
                    direction = 14;
                    speed = keyStates[10];
                }
                // Example: stats[7] of 50 with a key value of 3 gives 2 * 50 * 3 * 100 / 1000 =
                // 30. A key value of 6 would give 60 and is capped at 50.
                int moveSpeed = 2 * player.stats[7] * speed * 100 / 1000;
                if (moveSpeed > player.stats[7]) {
                    moveSpeed = player.stats[7];
                }
                if (direction >= 0) {
                    player.setDirection(direction);
                    player.speed = moveSpeed;
                    // Adds a third of speed / speedDivisor along the delta pair for the player's
                    // current direction.
                    player.velX += Actor.dirDeltas[player.state[1] << 1] * (player.speed / speedDivisor) / 3;
                    player.velY += Actor.dirDeltas[(player.state[1] << 1) + 1] * (player.speed / speedDivisor) / 3;
                }
                // Scales the velocity to three quarters each tick, so it dies away when no key is
                // held.
                player.velX *= 3;
                player.velY *= 3;
                player.velX /= 4;
                player.velY /= 4;
                // The whole-pixel part of the velocity becomes the pan input used at the start of
                // the next map tick.
                inputDx = (player.velX >> 8) * 12 / 12;
                inputDy = (player.velY >> 8) * 12 / 12;
                // A finished warp with no warps left ends the mission. With warps left, it uses
                // one up and retargets to warpSource. A negative count does neither.
                if (warping && player.stateTimer > warpDuration) {
                    warping = false;
                    if (warpsLeft == 0) {
                        failMission();
                    } else if (warpsLeft > 0) {
                        warpsLeft--;
                        warpTarget = warpSource;
                    }
                    redrawFlags |= 4;
                }
                if (isBlocked()) {}
            } else if (!eventMenuOpen) {
                updateInputs();
                player.buildSweepBoxes();
                player.collideWith(layers[0], true, false);
            }
            // Only state 7 runs updateWorld and everything drawn after it.
            if (gameState != 7) {
                return;
            }
            updateWorld();
        }
        // A flash lasts four ticks. Odd counts paint the screen white, and the end of the flash
        // advances the script.
        if (flashActive && ++flashCount > 3) {
            flashActive = false;
            flashCount = 0;
            advanceScript();
        }
        if (!mapMode) {
            if (flashActive && flashCount % 2 != 0) {
                setClip(screenGraphics, 0, 0, 176, 208);
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 176, 208);
            } else {
                setClip(screenGraphics, 0, 16, 176, 172);
                Graphics g2 = screenGraphics;
                // background tiles of 192 pixels, drawn in four pieces
                int wrapX = cameraBaseX % 192;
                int wrapY = cameraBaseY % 192;
                int leftWidth = 192 - wrapX;
                int rightWidth = 192 - leftWidth;
                int topHeight = 192 - wrapY;
                int bottomHeight = 192 - topHeight;
                drawBufferImage(0, 16, leftWidth, topHeight, 0 - wrapX, 16 - wrapY);
                drawBufferImage(leftWidth + 0, 16, rightWidth, topHeight, leftWidth + 0, 16 - wrapY);
                drawBufferImage(0, topHeight + 16, leftWidth, bottomHeight, 0 - wrapX, topHeight + 16);
                drawBufferImage(leftWidth + 0, topHeight + 16, rightWidth, bottomHeight, leftWidth + 0, topHeight + 16);
                g2.setClip(0, 16, 176, 172);
                setClip(screenGraphics, 0, 16, 176, 172);
                drawEntities();
                drawMarkers();
            }
        }
        // The three drawActorList calls are interleaved with the zone frames so zones fall between
        // actor layers.
        drawActorList(0);
        int head = drawListHeads[1];
        // per zone: -1 off screen, 0 covered by a unit, 1 free
        byte[] zoneStates = new byte[zoneCount];
        for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
            // The zone overlaps the 176 by 172 view area.
            if (zoneRects[zoneIndex * 5] <= cameraBaseX + 176 && zoneRects[zoneIndex * 5 + 2] >= cameraBaseX && zoneRects[zoneIndex * 5 + 1] <= cameraBaseY + 172
                    && zoneRects[zoneIndex * 5 + 3] >= cameraBaseY) {
                // Walks layer 1's circular unit list from its head until it comes back around.
                int j = head;
                int occupied = 0;
                while (true) {
                    check: {
                        Actor actor;
                        if ((actor = units[j]) != null && isActorVisible(actor)) {
                            // Units in states 4 and 6 are tested box by box, using the three boxes
                            // that buildSweepBoxes leaves in Actor.partX, partY, partWidth and
                            // partHeight. Other units need overlapping bounds and a y strictly
                            // inside the zone.
                            if (actor.state[0] == 4 || actor.state[0] == 6) {
                                int[] box = new int[4];
                                actor.buildSweepBoxes();
                                for (int part = 0; part < 3; part++) {
                                    box[0] = Actor.sweepX[part] >> 8;
                                    box[1] = Actor.sweepY[part] >> 8;
                                    box[2] = box[0] + (Actor.sweepWidth >> 8);
                                    box[3] = box[1] + (Actor.sweepHeight >> 8);
                                    if (zoneRects[zoneIndex * 5] <= box[2] && zoneRects[zoneIndex * 5 + 2] >= box[0] && zoneRects[zoneIndex * 5 + 1] <= box[3]
                                            && zoneRects[zoneIndex * 5 + 3] >= box[1]) {
                                        occupied = 1;
                                        break;
                                    }
                                }
                                if (occupied != 0) {
                                    break check;
                                }
                            } else if (actor.overlapsRect(zoneRects[zoneIndex * 5] << 8, zoneRects[zoneIndex * 5 + 1] << 8, zoneRects[zoneIndex * 5 + 2] << 8,
                                    zoneRects[zoneIndex * 5 + 3] << 8) && actor.posY >> 8 > zoneRects[zoneIndex * 5 + 1] && actor.posY >> 8 < zoneRects[zoneIndex * 5 + 3]) {
                                occupied = 1;
                                break check;
                            }
                        }
                        if ((j = unitLinks[j] & 0xff) != head) {
                            continue;
                        }
                    }
                    if (occupied != 0) {
                        zoneStates[zoneIndex] = 0;
                        break;
                    }
                    zoneStates[zoneIndex] = 1;
                    break;
                }
            } else {
                zoneStates[zoneIndex] = -1;
            }
        }
        // Free zones are drawn before layer 1 actors, and covered zones after them, so covered
        // zones sit on top.
        for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
            if (zoneStates[zoneIndex] == 1) {
                // The x position moves by the low nibble of the flags word times the frame width;
                // the y position adds 16 for the top bar.
                sprites[17].drawFrameSimple(screenGraphics, 0, zoneRects[zoneIndex * 5] - cameraBaseX + (zoneRects[zoneIndex * 5 + 4] & 0xf) * sprites[17].measureWidth(0),
                        zoneRects[zoneIndex * 5 + 1] - cameraBaseY + 16, zoneRects[zoneIndex * 5 + 4]);
            }
        }
        drawActorList(1);
        for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
            if (zoneStates[zoneIndex] == 0) {
                sprites[17].drawFrameSimple(screenGraphics, 0, zoneRects[zoneIndex * 5] - cameraBaseX + (zoneRects[zoneIndex * 5 + 4] & 0xf) * sprites[17].measureWidth(0),
                        zoneRects[zoneIndex * 5 + 1] - cameraBaseY + 16, zoneRects[zoneIndex * 5 + 4]);
            }
        }
        if ((player.flags & 0x100) != 0) {
            player.draw();
        }
        // The hint arrow shows for at most 30 frames at tutorial step 8, while progress entry 0 is
        // not 2. The frame (frameTicks % 15) / 8 is 0 for 0 to 7 and 1 for 8 to 14.
        if (playerTurn && !cutsceneActive && !guideActive && tutorialStep == 8 && (progressBits[0] & 3) != 2 && hintFrames < 30) {
            sprites[1].drawFrame(screenGraphics, 11, (int) (frameTicks % 15L) / 8, (player.getCenterX() >> 8) + viewOffsetX,
                    (player.getCenterY() >> 8) + viewOffsetY, 0, 0, 0);
            hintFrames++;
        }
        if (!logicPaused) {
            updateShots();
            updateEffects();
        }
        Actor.drawEffects();
        drawSpawnedSprites();
        drawActorList(2);
        if (!mapMode) {
            // target marker
            if (targetUnit != null && (player.flags & 8) != 0 && !targetUnit.isHidden()) {
                markerTimer++;
                byte weapon = player.state[3];
                // When state[0] is 4, weapon 3 is used for the ammo check instead of state[3].
                if (player.state[0] == 4) {
                    weapon = 3;
                }
                if (player.state[3] == 5) {
                    targetUnit.drawCornerMarkers(12, markerTimer);
                } else if (weapon == 0 || ammoCounts[weapon] > 0) {
                    if (markerFlash) {
                        markerTimer = Math.min(8, markerTimer);
                        targetUnit.drawSelectionMarker(16777215, 6, markerTimer);
                        markerFlash = false;
                    } else if (weapon != 0 || markerTimer <= 15) {
                        targetUnit.drawSelectionMarker(-1, 6, markerTimer);
                    }
                }
            } else {
                markerTimer = 0;
            }
            if (statusUnit != null) {
                statusUnit.drawStatusIcon();
            }
        } else if (savedGraphics != null) {
            drawMarkers(false, 0);
            screenGraphics = savedGraphics;
            screenGraphics.getClipX();
            screenGraphics.getClipY();
            screenGraphics.getClipWidth();
            screenGraphics.getClipHeight();
            screenGraphics.drawImage(mapImage, scrollX / 2, scrollY / 2 + 12, Graphics.TOP | Graphics.LEFT);
            DirectGraphics dg = DirectUtils.getDirectGraphics(screenGraphics);
            dg.drawPixels(mapPixels, true, 0, mapViewWidth, scrollX / 2, scrollY / 2 + 12, mapViewWidth, mapViewHeight, 0, 8888);
            drawMarkers(true, 11189247);
            // crosshair in the middle of the map view
            int baseX = scrollX / 2;
            int baseY = scrollY / 2 + 12;
            int offsetX = baseX;
            screenGraphics.setColor(0);
            drawLine(screenGraphics, offsetX + mapViewWidth / 4, baseY + mapViewHeight / 2, offsetX + (mapViewWidth - 12) / 2, baseY + mapViewHeight / 2);
            drawLine(screenGraphics, offsetX + mapViewWidth * 3 / 4, baseY + mapViewHeight / 2, offsetX + (mapViewWidth + 12) / 2, baseY + mapViewHeight / 2);
            drawLine(screenGraphics, offsetX + mapViewWidth / 2, baseY + mapViewHeight / 4, offsetX + mapViewWidth / 2, baseY + (mapViewHeight - 12) / 2);
            drawLine(screenGraphics, offsetX + mapViewWidth / 2, baseY + mapViewHeight * 3 / 4, offsetX + mapViewWidth / 2, baseY + (mapViewHeight + 12) / 2);
        }
        drawScreen();
        if (!mapMode && !cutsceneActive && gameState == 7) {
            if (activeScript < 0) {
                menuTime += 100L;
            }
            playTime += 100L;
            // line fade
            if (fadeCountdown > 0) {
                fadeCountdown--;
                setClip(screenGraphics, 0, 0, 176, 208);
                screenGraphics.setColor(0);
                int lineHeight;
                if (introActive && missionResult == 0) {
                    lineHeight = fadeCountdown + 1;
                    fillRect(screenGraphics, 0, 0, 176, 16);
                    fillRect(screenGraphics, 0, 188, 176, 20);
                } else {
                    lineHeight = 10 - fadeCountdown;
                }
                for (int j = 0; j < 208; j += lineHeight) {
                    drawLine(screenGraphics, 0, j, 176, j);
                }
                redrawFlags = 255;
            }
        }
        // Key 14 pauses only when no dialog, result, cutscene, death or arrest is active.
        if (!logicPaused && keyStates[14] < 0 && frameStarted && !cutsceneActive && missionResult == 0 && dialogText == "" && !playerKilled && !playerArrested) {
            setState(9);
            logicPaused = true;
            return;
        }
        // Each transition phase lasts 1500 ms, or 3000 with the mission card. Phase 1 is white,
        // phase 2 shows the card or an opening curtain, and phase 3 ends the transition and
        // unpauses.
        if (fadeOut) {
            if (transitionPhase == 3) {
                logicPaused = false;
                fadeOut = false;
                redrawFlags = 255;
                showMissionCard = false;
                if (resumeFromSave) {
                    resumeFromSave = false;
                }
            } else {
                if ((transitionTimer -= 100) <= 0) {
                    transitionPhase++;
                    transitionTimer = 1500;
                    if (transitionPhase == 2) {
                        transitionTimer = transitionTimer;
                    }
                    if (showMissionCard) {
                        redrawFlags |= 0xff;
                        transitionTimer += 1500;
                        feedbackTimer = 0;
                    }
                }
                switch (transitionPhase) {
                    case 1:
                        curtainHeight = 104;
                        setClip(screenGraphics, 0, 0, 176, 208);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 0, 176, 208);
                        break;
                    case 2:
                        if (showMissionCard) {
                            setClip(screenGraphics, 0, 0, 176, 208);
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, 176, 16);
                            fillRect(screenGraphics, 0, 188, 176, 20);
                            String missionText = "\\0" + getString(235) + " " + missionNumbers[levelIndex][triggeredMission]
                                    + ":\n\n" + "\\0"
                                    + getString((levelIndex == 0 ? 599 : 568) + triggeredMission);
                            short[] lines = font.wrapText(missionText, 168, -1);
                            font.setLeading(5);
                            int boxHeight = lines[0] * (font.getFontHeight() + font.getLeading()) + font.getFontHeight();
                            drawGradientRect(screenGraphics, 0, 60, 176, boxHeight, 15724288, 5596672, true);
                            font.drawWrapped(screenGraphics, missionText, lines, 88, 60 + (boxHeight >> 1), 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                            font.selectPalette(0);
                            break;
                        }
                        // Asks for a full redraw while the curtain edge is inside the top or
                        // bottom strip.
                        if (curtainHeight <= 16 || curtainHeight >= 188) {
                            redrawFlags = 255;
                        }
                        // Two white bars shrink by 6 pixels a tick from 104 each, so 18 ticks open
                        // the screen fully.
                        if ((curtainHeight -= 6) <= 0) {
                            curtainHeight = 0;
                        }
                        setClip(screenGraphics, 0, 0, 176, 208);
                        screenGraphics.setColor(16777215);
                        fillRect(screenGraphics, 0, 0, 176, curtainHeight);
                        fillRect(screenGraphics, 0, 208 - curtainHeight, 176, curtainHeight);
                        break;
                    default:
                        break;
                }
            }
            // Keeps the world paused for the rest of the transition.
            logicPaused = true;
        }
        // Polled every tick. Any value other than -1 shows a notice unless the event menu is
        // already open.
        if ((eventCode = findHitRegion()) != -1 && !eventMenuOpen) {
            setClip(screenGraphics, 0, 0, 176, 208);
            int lastLeading = font.getLeading();
            String str = getString(3);
            short[] lines = font.wrapText(str, 168, -1);
            font.setLeading(5);
            font.selectPalette(0);
            // The notice height is the line count times the line pitch plus one leading, drawn
            // from y 40.
            int boxHeight = lines[0] * (font.getFontHeight() + font.getLeading()) + font.getLeading();
            drawGradientRect(screenGraphics, 0, 40, 176, boxHeight, 16776960, 1073216, false);
            screenGraphics.setColor(0);
            drawLine(screenGraphics, 0, 40, 176, 40);
            drawLine(screenGraphics, 0, boxHeight + 40, 176, boxHeight + 40);
            font.drawWrapped(screenGraphics, str, lines, 88, 40 + boxHeight / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            font.setLeading(lastLeading);
        }
        // Once bonusCount is 0 the title is hidden for good. Otherwise it is held back under the
        // overlays listed here and drawn centred at the top with anchor 17, which is HCENTER with
        // TOP.
        if (titleVisible) {
            if (bonusCount == 0) {
                titleVisible = false;
                return;
            }
            if (fadeOut || cutsceneActive || !inBattle && activeScript >= 0 && hudVisible
                    && (hudTimer >= 0 || missionResult == 0 && messageTimer > 0) && (!mapMode || dialogText == "")) {
                return;
            }
            font.selectPalette(2);
            if (helpLines[0] != null) {
                font.drawText(screenGraphics, helpLines[0], 88, 21, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /*
     * Runs the per-tick game logic for a player actor. updateInputs first clamps the player to the map
     * and lets an active script hold the tick. It then decays or raises a level meter and sends input
     * down one of two control paths, chosen by onFoot. Last, it handles the level ending after
     * the player's death or arrest. All state is static and shared within a tick: keyStates, ammoCounts,
     * lockedTarget, nearbyVehicle, aimActor and the progress counters are written by one method and read by
     * the next. Positions are fixed point with 8 fraction bits, so a pixel value n is stored as n <<
     * 8. Ammo is packed per slot and moves through grantItem, restoreSlots and cycleSelection.
     */


    // ─── Fields ───────────────────────────────────────────────────────────────
    static int blastScale;
    private static int[] levelOffsets;
    private static byte[] progressGains;     // progress gained per event type and level

    static short[] actionTimes;        // reload time, by slot
    /**
     * Per weapon slot, like actionTimes above, which holds the time between two shots ("/e" short
     * table 3): the damage of a hit (kept below 256), the chance in percent that a shot from
     * farther than 30 pixels misses, and the firing period in ms of shooters other than the player.
     */
    static short[] weaponDamage;
    static byte[] missChance;
    static short[] spawnIntervals;
    /**
     * frameCounter at the player's last shot; Actor.draw shows the muzzle flash on that tick.
     */
    static int syncTick;
    /**
     * Icons over type-11 actors: 10 values per slot and 8 per icon kind ("/e" int tables 5 and 6).
     */
    static int[] slotTable;
    static int[] slotFrames;

    private static int tickCounter;
    private static int[] mapOffsets;
    private static int scanLine;
    static boolean isTransitioning;
    static boolean menuFocused;

    private static int firstPressedKey;
    private static boolean needsRepaint;

    static boolean policeInSight;
    static int frameCounter;
    /**
     * Counts chase time in steps of 100 per tick; the chase is abandoned once it reaches 3000,
     * i.e. after 30 ticks.
     */
    private static int chaseTime;
    public static boolean gameOver;
    /**
     * Entry 3 being true makes addProgress do nothing.
     */
    private static boolean[] cheatSwitches;
    static byte startPoint;
    static byte startCell;
    static short vehicleHealth;

    static short playerHealth;


    /**
     * Actor the player runs toward before acting; set only while playerTurn is false and bit
     * 0x2000000 is set on the player's flags.
     */
    static Actor chaseActor;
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
     * Progress counter compared against levelThresholds to move between levels.
     */
    private static int levelProgress;
    /**
     * Decay timer: grows by 100 per tick and drops one point of progress each time it reaches 400;
     * a level-up sets it to -100.
     */
    private static int decayTimer;
    static boolean onFoot;
    static boolean reloadPending;

    private static byte difficultyLevel;
    static int layoutIndex;
    private static long lastActionTime;

    /**
     * Stored in pairs; an item of type 7 raises the second value of a random pair.
     */
    private static short[] dropRates;
    /**
     * Active script index, or -1 when no script runs; while it is 0 or more, isBlocked may halt
     * the tick.
     */
    static int activeScript = -1;
    static int scriptOpcode;
    private static int touchX;
    private static int touchY;
    private static int boundW;
    private static int boundH;
    static boolean scriptBlocking;
    static boolean cheatsOn;
    static boolean progressLocked;
    static Actor missionTarget;
    private static int lastHitX;
    private static int lastHitY;
    static int hintTimer;
    private static boolean bonusReady;
    static boolean enableInput;
    /**
     * Copy of levelData for the current level, refreshed on every level change.
     */
    private static int bandBase;
    /**
     * Map size in pixels, used to clamp the player and the aim marker in fixed point.
     */
    private static int mapWidth;

    /** Main game-logic tick. */
    private static void updateInputs() {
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
            // A decayTimer of -100 to -1 means a level-up happened within the last tick, so the HUD
            // level area is redrawn.
            if (decayTimer < 0 && 100 >= -decayTimer) {
                redrawFlags |= 0x10;
            }
            if (!policeInSight) {
                // Decay: starting from -100 after a level-up, it takes five ticks (-100, 0, 100,
                // 200, 300, 400) before the first point is lost, then one point every four ticks.
                decayTimer += 100;
                while (decayTimer >= 400) {
                    int prevLevel = 1;
                    levelProgress--;
                    int oldLevel = currentLevel;
                    // Drops as many levels as needed so that levelProgress again meets the threshold
                    // for the level below.
                    while (currentLevel >= 1 && levelProgress < levelThresholds[currentLevel - 1]) {
                        currentLevel--;
                    }
                    if (currentLevel <= 0) {
                        levelProgress = 0;
                        currentLevel = 0;
                    }
                    if (oldLevel != currentLevel) {
                        redrawFlags |= 0x10;
                        if (currentLevel != 0) {
                            addMessage(getString(56) + currentLevel, 0, true);
                        }
                    }
                    // The bandBase refresh and the 400 subtraction run on every pass, so a large
                    // decayTimer loses one point per 400.
                    bandBase = levelData[currentLevel];
                    decayTimer -= 400;
                }
            }
        }
        if (!playerKilled && !playerArrested) {
            if (!gameOver) {
                if (onFoot) {
                    input: {
                        if (playerTurn) {
                            byte weaponSlot = player.state[3];
                            // A reload is pending: once the state timer passes the reload time for
                            // the selected slot, spare refills are moved into empty slots.
                            if (reloadPending && player.stateTimer > animTable[weaponSlot]) {
                                restoreSlots();
                                reloadPending = false;
                                redrawFlags |= 4;
                                player.stateTimer = 0;
                            }
                            // Aim mode, with slot 5 selected and bit 8 set: direction keys move
                            // aimActor instead of the player.
                            if ((player.flags & 8) != 0 && weaponSlot == 5) {
                                int key;
                                if ((key = getHeldDirection()) >= 0) {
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
                                // The shot goes at the old lockedTarget first; only after that does
                                // aimActor become the target.
                                if (keyStates[6] == 1) {
                                    actionDelay = -30;
                                    player.processCommand(4, lockedTarget);
                                    lockedTarget = aimActor;
                                } else if (keyStates[1] < 0) {
                                    player.flags &= ~0x18;
                                    centerCameraOn(player);
                                    break input;
                                }
                                // Key 12 steps forward through slots, key 11 steps by 5, which
                                // modulo 6 is one step back (slot 2 becomes 7 % 6 = 1); neither
                                // works while a reload is pending.
                                if (keyStates[12] < 0 && enableInput && (hintTimer <= 0 || hintTimer > 0 && activeScript < 0)) {
                                    if (!reloadPending) {
                                        cycleSelection(1);
                                        lockedTarget = null;
                                        break input;
                                    }
                                } else if (keyStates[11] < 0 && !reloadPending) {
                                    cycleSelection(5);
                                    lockedTarget = null;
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
                                // findTriggerAtPlayer finds one, and only when none is running.
                                if (activeScript == -1 && (activeScript = findTriggerAtPlayer()) != -1) {
                                    currentSfx = "";
                                    resetLevel();
                                    clearLayer(3, false);
                                    clearLayer(2, false);
                                    if (activeScript != 0 || levelIndex != 0) {
                                        queueTrack(3);
                                    }
                                    advanceMissionScript();
                                }
                                if ((nearbyVehicle = findNearestActor(3, 2025)) != null) {
                                    // Points the player toward the nearest actor of type 3 found
                                    // in range.
                                    player.setTarget(nearbyVehicle.getCenterX(), nearbyVehicle.getCenterY());
                                }
                                // Short-circuit order means cycleSelection is called only if key
                                // 12 is negative, input is on, the game is running and no reload
                                // is pending; if it enters aim mode by returning true, the rest of
                                // the tick's steering is skipped.
                                if (keyStates[12] >= 0 || !enableInput || gameOver || reloadPending || !cycleSelection(1)) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        if (weaponSlot == 0) {
                                            // Slot 0 searches with range 900, every other slot
                                            // with 12100.
                                            lockedTarget = findTarget(player, 0, 900);
                                        } else {
                                            lockedTarget = findTarget(player, 0, 12100);
                                        }
                                        if (keyStates[6] != 0 && enableInput && (hintTimer <= 0 || hintTimer > 0 && activeScript < 0)) {
                                            if (weaponSlot == 0) {
                                                // A target in state 9 that is out of reach is chased
                                                // instead: control passes to the chaseActor branch
                                                // until the two overlap or the chase times out.
                                                if (lockedTarget != null && lockedTarget.state[0] == 9 && !overlaps(player, lockedTarget, 15, 3)) {
                                                    chaseActor = lockedTarget;
                                                    lockedTarget = null;
                                                    playerTurn = false;
                                                    chaseTime = 0;
                                                    player.flags |= 0x2000000;
                                                } else if (overlaps(player, lockedTarget, 15, 3)) {
                                                    player.processCommand(4, lockedTarget);
                                                }
                                            } else if (lockedTarget != null && !lockedTarget.isHidden()) {
                                                player.processCommand(4, lockedTarget);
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
                                    if ((lockedTarget != null || (player.flags & 8) != 0) && actionDelay > 30) {
                                        computeCameraTarget();
                                        player.flags &= ~0x18;
                                        lockedTarget = null;
                                        player.updateSpriteIndex();
                                    }
                                    // Hands control to following nearbyVehicle; playerTurn stays
                                    // false until the follow ends or a key cancels it.
                                    if (keyStates[1] < 0 && nearbyVehicle != null && !nearbyVehicle.isHidden()) {
                                        playerTurn = false;
                                        player.setFollowTarget(nearbyVehicle);
                                        lockedTarget = null;
                                    }
                                    int key;
                                    if ((key = getHeldDirection()) >= 0) {
                                        if (key != player.state[1]) {
                                            // Records when the facing direction last changed.
                                            lastActionTime = lastTickTime;
                                        }
                                        // A target outside the sector for the new direction is
                                        // dropped, so moving away releases the lock.
                                        if (lockedTarget != null && !isInSector(player, lockedTarget, key)) {
                                            lockedTarget = null;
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
                                    if (lockedTarget != null && player.velX == 0 && player.velY == 0) {
                                        centerCameraOn(lockedTarget);
                                    }
                                    player.tick();
                                    // The return value is not used here.
                                    fixListOrder(player.state[10], player.state[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.tick();
                            fixListOrder(player.state[10], player.state[9]);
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
                            } else if (player.distanceSquaredTo(chaseActor) > 900 || chaseTime >= 3000
                                    || (player.flags & 0x2000000) != 33554432) {
                                playerTurn = true;
                                chaseActor = null;
                                player.flags &= 0xfdffffff;
                            }
                            chaseTime += 100;
                            player.tick();
                        } else {
                            // With nothing to follow, control returns to the player only once
                            // isDone reports true; flags are then reset to exactly 2.
                            if (nearbyVehicle == null) {
                                int done = 0;
                                if (player.isAnimationDone()) {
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
                            // nearbyVehicle to stop.
                            if (nearbyVehicle != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0
                                    || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0
                                    || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                playerTurn = true;
                                nearbyVehicle.processCommand(0, null);
                                player.flags = 2;
                                player.updateSpriteIndex();
                            } else {
                                player.tick();
                                fixListOrder(player.state[10], player.state[9]);
                                if (nearbyVehicle != null) {
                                    player.processCommand(1, nearbyVehicle);
                                }
                            }
                        }
                    }
                    // Keeps posY at least stats[3]: with stats[3] = 512 and posY = 300, max(0,
                    // -212) + 512 gives 512; larger values pass through unchanged.
                    player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
                } else if (playerTurn) {
                    // Touch trigger: with scriptOpcode 40, a living player standing inside the
                    // stored touch rectangle runs the script.
                    if (scriptOpcode == 40 && (player.flags & 0x800) != 0
                            && player.overlapsRect(touchX, touchY, touchX + (boundW << 8), touchY + (boundH << 8))
                            && isActionAllowed() && player.stats[0] > 0) {
                        // Clears the remembered hit point once the touch rectangle sits on it.
                        if (lastHitX != -1 && lastHitY != -1 && touchX == computeX(lastHitX, lastHitY)
                                && touchY == computeY(lastHitX, lastHitY)) {
                            lastHitY = -1;
                            lastHitX = -1;
                        }
                        player.flags |= 4;
                        advanceMissionScript();
                    }
                    // nearbyVehicle is checked before it is cleared below, so this compares the
                    // value left from an earlier tick.
                    if (scriptOpcode == 32 && (player.flags & 0x800) != 0 && isActionAllowed() && nearbyVehicle == missionTarget) {
                        missionTarget = null;
                        advanceMissionScript();
                    }
                    nearbyVehicle = null;
                    // Entering a hit region while key 1 is negative starts battle mode with
                    // selection and counters reset.
                    // That mode is the region's event menu (eventMenuOpen), which tick draws.
                    if ((hitZone = findHitRegion()) != -1 && player.stats[0] > 0 && keyStates[1] < 0) {
                        eventMenuOpen = true;
                        selectedIndex = 1;
                        clearKeys();
                        frameCounter = 0;
                        Actor.pendingFacing = -1;
                        ageTicks = 0;
                    }
                    if (player.stats[0] > 0 && !onFoot) {
                        queueTrack(4);
                    }
                    if (!cheatsOn && keyStates[1] < 0 && !player.isInLockedVehicle() && player.stats[0] > 0) {
                        player.processCommand(2, null);
                        stopPlayback();
                    }
                    // On this path a script starts only while the player is in a locked vehicle and none is
                    // running.
                    if (activeScript == -1 && player.isInLockedVehicle() && (activeScript = findTriggerAtPlayer()) != -1) {
                        currentSfx = "";
                        resetLevel();
                        clearLayer(2, false);
                        queueTrack(3);
                        advanceMissionScript();
                    }
                    // A pending turn (Actor.pendingFacing) is steered toward over several ticks and
                    // cleared once the facing matches.
                    if (Actor.pendingFacing >= 0 && ageTicks >= 5) {
                        if (player.state[1] != Actor.pendingFacing) {
                            player.applyTurnSteer(false);
                        } else {
                            Actor.pendingFacing = -1;
                            player.state[17] = 0;
                        }
                    } else if (difficultyLevel == 1) {
                        Actor.throttleHeld = false;
                        Actor.brakeHeld = false;
                        Actor.flagB = false;
                        Actor.clampSweep = false;
                        if (keyStates[3] != 0) {
                            Actor.throttleHeld = true;
                            player.applyThrottle(1);
                        } else if (keyStates[9] != 0) {
                            Actor.brakeHeld = true;
                            player.applyThrottle(-1);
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
                                player.turnRate = 1;
                            } else {
                                player.applySteering(1);
                            }
                        } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                            // The mirror of the key 7 case: facing goes one step forward, so 15
                            // wraps to 0.
                            if (firstPressedKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                                Actor.clampSweep = true;
                                player.state[1]++;
                                player.state[1] &= 0xf;
                                player.heading = 256 - (player.state[1] << 4) << 8;
                                player.turnRate = 1;
                            } else {
                                player.applySteering(-1);
                            }
                        } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                            player.applySteering(0);
                        }
                    }
                    lockedTarget = null;
                    player.state[5] = 0;
                }
            }
        } else {
            // Player dead or arrested: the player halts and, after more than 30 frames, the level
            // is finished with values chosen from levelSettings.
            lockedTarget = null;
            nearbyVehicle = null;
            player.setSpeed(0);
            computeCameraTarget();
            if (frameCounter > 30) {
                if (playerKilled || playerArrested) {
                    freeNode(player.state[10], player.state[9]);
                }
                // Row offset is levelIndex * 11, so levelIndex 2 reads columns 22 + 7 to 22 + 10.
                if (activeScript == 0 && levelIndex != 1) {
                    startPoint = 0;
                    startCell = 49;
                } else if (playerKilled) {
                    startPoint = levelSettings[levelIndex * 11 + 10];
                    startCell = levelSettings[levelIndex * 11 + 9];
                } else if (playerArrested) {
                    startPoint = levelSettings[levelIndex * 11 + 8];
                    startCell = levelSettings[levelIndex * 11 + 7];
                }
                if (activeScript == 0 && levelIndex == 0) {
                    startPoint = 0;
                    startCell = 56;
                    loadAssets(true);
                } else if (defaultPointer != -1 && (activeScript != -1 || bonusReady)) {
                    startCell = defaultPointer;
                    startVehicleKind = 3;
                    loadAssets(true);
                } else {
                    loadAssets(false);
                }
                playerHealth = 100;
                // A non-negative startVehicleKind resets health and vehicleHealth to 40 before the level
                // closes.
                if (startVehicleKind >= 0) {
                    player.stats[0] = 40;
                    vehicleHealth = 40;
                }
                releaseAll();
                updateStatus();
                resetLevel(true);
                return;
            }
        }
        // A target with flag 0x20 and state other than 6 sends event 10, which at most lifts level
        // 0 to 1.
        if (lockedTarget != null && (lockedTarget.flags & 0x20) == 32 && lockedTarget.state[0] != 6) {
            addProgress(10);
        }
        // The camera follows the player unless a target is locked and the player stands still.
        if (lockedTarget == null || player.velX != 0 || player.velY != 0) {
            computeCameraTarget();
        }
        cursorSprite2 = null;
        // With health at or below zero, onFoot sends command 8 to the player; otherwise, with no
        // script running, frameCounter restarts.
        if (!playerKilled && player.stats[0] <= 0 && onFoot) {
            player.processCommand(8, null);
            return;
        }
        if (!playerKilled && player.stats[0] <= 0 && !onFoot && activeScript == -1) {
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
        lockedTarget = aimActor;
        player.setFollowTarget(aimActor);
    }

    /**
     * Raises progress for an event type. Outside policeInSight only event 3 counts. Events 9 and
     * up use special rules, and smaller events add progressGains[event * 5 + currentLevel]. For
     * event 2 at level 1 that is entry 11.
     */
    static void addProgress(int event) {
        if (cheatSwitches[3]) {
            return;
        }
        // Blocked while locked, or when the player has flag 0x8000 set and onFoot is off.
        if (!onFoot && (player.flags & 0x8000) != 0 || progressLocked) {
            return;
        }
        if (event != 3 && !policeInSight) {
            return;
        }
        // Any progress restarts the decay timer from zero, so steady events keep the level from
        // falling.
        if (decayTimer > 0) {
            decayTimer = 0;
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
                decayTimer = -100;
                currentLevel = Math.min(currentLevel, 4);
                redrawFlags |= 0x10;
                levelProgress = levelThresholds[currentLevel];
                bandBase = levelData[currentLevel];
                queueTrack(9);
            } else if (currentLevel == 0) {
                currentLevel = 1;
                decayTimer = -100;
                redrawFlags |= 0x10;
                levelProgress = 90;
                addMessage(getString(56) + currentLevel, 0, true);
                bandBase = levelData[currentLevel];
            }
        } else if ((levelProgress += progressGains[event * 5 + currentLevel]) >= levelThresholds[currentLevel]) {
            // Leaving level 0 sets progress 15 above its threshold, giving room before decay drops
            // it back.
            if (currentLevel == 0) {
                levelProgress = levelThresholds[currentLevel] + 15;
            }
            currentLevel++;
            decayTimer = -100;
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
                            reloadPending = true;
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
                    // Under onFoot the selection moves up to the new slot if it is higher than
                    // the current one.
                    if (onFoot && player.state[3] < slot && slot <= 5) {
                        player.state[3] = (byte) slot;
                    }
                    redrawFlags |= 4;
                    break;
                }
            case 6:
                addScore(amount);
                // Funds build their own message and return, so the generic item message below is
                // skipped.
                addMessage(formatIndex(amount) + " " + getString(51), 0, false);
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
                    levelProgress = 0;
                    currentLevel = 0;
                } else {
                    levelProgress = levelThresholds[currentLevel];
                    addMessage(getString(56) + currentLevel, 0, true);
                }
                bandBase = levelData[currentLevel];
                break;
            case 9:
                // Type 9 adds 30 to stats[0], capped at stats[1]; playerHealth is then set to the
                // new stats[0].
                player.stats[0] += 30;
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                playerHealth = player.stats[0];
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
        if (!autoSave) {
            return -1;
        }
        if (cheatsOn) {
            return -1;
        }
        if (entityLayouts == null) {
            return -1;
        }
        int[] regions;
        // The regions are grouped like the map cells: the type of the player's cell picks the group.
        layoutIndex = tileTypeAt(player.posX, player.posY);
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
            failMission();
            activeScript = -1;
            missionResult = 0;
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
     * Gives the direction for the first held key, in key order, whose keyIndexMap entry is a
     * direction, or -1. Input is read only while enabled and while no script runs in chapters
     * above 0.
     */
    private static int getHeldDirection() {
        if (enableInput && (hintTimer <= 0 || hintTimer > 0 && activeScript < 0)) {
            for (int i = 0; i < keyStates.length; i++) {
                if (keyIndexMap[i] >= 0 && keyStates[i] != 0) {
                    // As a side effect, reading a direction clears flag 0x400 unless the player
                    // overlaps a sprite.
                    if (!player.hitsSprite(false)) {
                        player.flags &= ~0x400;
                    }
                    return keyIndexMap[i];
                }
            }
        }
        return -1;
    }

    /**
     * Only an active script can block. With missionResult at 0, a met condition runs it first, then
     * scriptBlocking decides whether the tick stops.
     */
    private static boolean isBlocked() {
        if (activeScript >= 0) {
            if (missionResult == 0 && checkScriptCondition()) {
                advanceMissionScript();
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
            int packedCount;
            // Slots 1 to 5 with 0 rounds and at least one spare spend one spare and load
            // cacheBytes[i] rounds: 0x20000 with cacheBytes 10 becomes 0x1000A. Slot 0 is not
            // touched.
            if (((packedCount = ammoCounts[i]) & 0xffff) == 0 && (packedCount & ~0xffff) != 0) {
                packedCount -= 1 << 16;
                ammoCounts[i] = (packedCount & ~0xffff) + cacheBytes[i];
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

    /*
     * Draws the HUD and overlay of a 176x208 game screen each frame from static state shared with the
     * rest of the game. drawScreen is the entry point. It picks a screen for drawPausedScreen, a death
     * or arrest banner, or the normal top and bottom bars with hint box, item counter, speed gauge,
     * timer bar and radar. Which parts are repainted depends on bits in redrawFlags, which callers set
     * and drawScreen clears before returning. drawGradientRect supplies every banner background.
     * drawRadar draws the radar and passes world positions to drawMarker, which maps them either
     * onto the map view or into the radar box.
     */

    private static boolean paused2;
    private static boolean dirty;
    private static int cameraTick;
    private static boolean inPaint;
    private static long elapsedTime2;
    private static boolean hasMessage;
    static int coins;
    static boolean defeated;
    private static int playerCellX;
    private static int playerCellY;
    private static SpritePlayer itemIcon;
    private static String[] helpLines;
    private static int[] buttonStates;
    private static int bonusCount;
    private static int bonusTick;

    static boolean autoSave;
    private static boolean forceExit;
    /**
     * drawScreen resets this to 208 once it falls below 16 while no entity label is shown.
     */
    private static int labelY;
    private static int fadeAlpha;
    private static int scriptOffset;
    static boolean hasFixedStart;
    private static byte playerRank;
    private static int barValue;
    private static String barLabel;
    private static int barMax;
    private static int textTimer;

    private static String hintText;
    /**
     * Indexed by the low 4 bits of a collision entry's fourth field; a zero entry hides that
     * marker on the radar.
     */
    private static final byte[] collisionMask;
    private static int errorCount;
    private static byte shotsLeft;
    private static byte facingZ;
    private static int scaleX;
    private static int scaleY;

    // Fills the area with a vertical gradient, drawn in 2-pixel bands from the bottom up.
    private static void drawGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color1, final int color2, final boolean b) {
        // Channel steps are kept in 8.8 fixed point so small colour differences spread over many
        // bands without rounding to zero. For example, a red difference of 80 over 8 bands gives
        // 80*256/8 = 2560, so band j adds j*2560/256 = 10*j.
        int i = 0;
        final int bandCount = height / 2;
        final int redStep = (((color1 >> 16 & 0xFF) - (color2 >> 16 & 0xFF)) << 8) / bandCount;
        final int greenStep = (((color1 >> 8 & 0xFF) - (color2 >> 8 & 0xFF)) << 8) / bandCount;
        final int blueStep = (((color1 & 0xFF) - (color2 & 0xFF)) << 8) / bandCount;
        int j = 1;
        // Band 1 sits at the bottom, with color2 plus one step, and band n reaches the top row
        // near color1. With an odd height the top pixel row is left unpainted.
        while (j <= bandCount) {
            graphics.setColor(color2 + (j * redStep / 256 << 16) + (j * greenStep / 256 << 8) + j * blueStep / 256);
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
    private static boolean handleDialog(final boolean skipAll, final boolean keepDialog) {
        if (!skipAll) {
            GameCanvas.font.measureText(GameCanvas.dialogText);
        }
        if (!keepDialog) {
            GameCanvas.dialogText = "";
            GameCanvas.textTimer = 0;
            if (GameCanvas.cheatsOn) {
                if (advanceScript()) {
                    GameCanvas.cheatsOn = false;
                    GameCanvas.hasMessage = false;
                    GameCanvas.redrawFlags = 255;
                    // Play resumes: the page keys froze the world while the dialog showed.
                    GameCanvas.logicPaused = false;
                    advanceMissionScript();
                    if (!skipAll) {
                        return true;
                    }
                    if (GameCanvas.activeScript < 0) {
                        return true;
                    }
                    // Returns false only when b is set, a level layout is active, another layout
                    // entry exists after scriptOffset and scriptOpcode is 112. Any other case ends
                    // the dialog.
                    if (GameCanvas.scriptOffset + 1 >= GameCanvas.missionScripts[GameCanvas.activeScript].length) {
                        return true;
                    }
                    if (GameCanvas.scriptOpcode != 112) {
                        return true;
                    }
                }
            } else {
                GameCanvas.redrawFlags = 255;
                // Play resumes: the page keys froze the world while the dialog showed.
                GameCanvas.logicPaused = false;
                advanceMissionScript();
                if (!skipAll) {
                    return true;
                }
                if (GameCanvas.activeScript < 0) {
                    return true;
                }
                // Same test as the script branch, except the scriptOpcode value that continues is
                // 96.
                if (GameCanvas.scriptOffset + 1 >= GameCanvas.missionScripts[GameCanvas.activeScript].length) {
                    return true;
                }
                if (GameCanvas.scriptOpcode != 96) {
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
        if ((GameCanvas.transitionPhase == 3 && !GameCanvas.fadeOut && GameCanvas.fadeAlpha < 16) || GameCanvas.errorCount >= 3) {
            GameCanvas.forceExit = true;
            GameCanvas.redrawFlags |= 0x31;
            GameCanvas.transitionPhase = -1;
        }
        // forceExit and gameState 9 both skip the paused screen, so the normal HUD is drawn even
        // while cheatsOn or gameOver is set.
        if ((GameCanvas.cheatsOn || GameCanvas.gameOver) && !GameCanvas.forceExit && GameCanvas.gameState != 9) {
            drawDialog();
            return;
        }
        GameCanvas.forceExit = false;
        if (GameCanvas.playerKilled) {
            if (GameCanvas.animationTick < 0) {
                GameCanvas.animationTick = 0;
            }
            drawGradientRect(GameCanvas.screenGraphics, 0, 57, 176, 43, 16776960, 1073216, false);
            GameCanvas.screenGraphics.setColor(5244753);
            drawLine(GameCanvas.screenGraphics, 0, 57, 176, 57);
            drawLine(GameCanvas.screenGraphics, 0, 100, 176, 100);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(60), 88, 79, Graphics.HCENTER | Graphics.VCENTER);
            // Frame index grows with animationTick and covers the animation twice per 30 ticks. It
            // starts two steps late so that early ticks show nothing. With 10 frames and tick 6 it
            // is 6*10*2/30-2 = 2. It is clamped to the last frame below.
            final int deathFrame = (GameCanvas.animationTick * GameCanvas.sprites[18].getAnimFrameCount(11) << 1) / 30 - 2;
            if (deathFrame >= 0) {
                final int shownFrame = Math.min(deathFrame, GameCanvas.sprites[18].getAnimFrameCount(11) - 1);
                GameCanvas.sprites[18].drawFrame(GameCanvas.screenGraphics, 11, shownFrame, 44, 69, 0, 0, 0);
            }
            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
            GameCanvas.screenGraphics.setColor(0);
            // Black strips cover the top 16 and bottom 20 pixels, hiding the usual bars behind the
            // banner.
            fillRect(GameCanvas.screenGraphics, 0, 0, 176, 16);
            fillRect(GameCanvas.screenGraphics, 0, 188, 176, 20);
            return;
        }
        if (GameCanvas.playerArrested) {
            drawGradientRect(GameCanvas.screenGraphics, 0, 57, 176, 43, 16776960, 1073216, false);
            GameCanvas.screenGraphics.setColor(5244753);
            drawLine(GameCanvas.screenGraphics, 0, 57, 176, 57);
            drawLine(GameCanvas.screenGraphics, 0, 100, 176, 100);
            GameCanvas.sprites[4].drawFrameSimple(GameCanvas.screenGraphics, 0, 88 - GameCanvas.sprites[4].measureWidth(0) / 2, 86 - GameCanvas.font.getFontHeight(), 0);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(61), 88, 86, Graphics.HCENTER | Graphics.VCENTER);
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
        // With onFoot on, any gauge repaint request becomes a full repaint.
        if ((GameCanvas.redrawFlags & 0x102) != 0x0 && GameCanvas.onFoot) {
            GameCanvas.redrawFlags = 255;
        }
        if (!GameCanvas.hasFixedStart) {
            // Blink condition: true on even frames when a level is reached but decayTimer is still
            // negative. It makes drawSlots flash the current level's slot and forces the slots to
            // be redrawn.
            final boolean slotBlink = GameCanvas.currentLevel > 0 && GameCanvas.decayTimer < 0 && GameCanvas.frameTicks % 2L == 0L;
            if (((GameCanvas.redrawFlags & 0x10) == 0x10 || slotBlink) && GameCanvas.missionResult >= 0) {
                drawBanner(true);
                drawSlots(6, 7, GameCanvas.currentLevel, slotBlink);
            }
            if ((GameCanvas.redrawFlags & 0x1) == 0x1) {
                // The coin total is drawn right-aligned at x 174 only when missionResult is 0. It is
                // replaced by the first help line while a bonus is shown and buttonStates[0] is 1.
                if (GameCanvas.missionResult == 0) {
                    if (GameCanvas.bonusCount > 0) {
                        if (GameCanvas.buttonStates[0] == 0) {
                            GameCanvas.titleVisible = true;
                        }
                        else {
                            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                            GameCanvas.font.selectPalette(2);
                            GameCanvas.font.drawText(GameCanvas.screenGraphics, GameCanvas.helpLines[0], 88, 52, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (GameCanvas.bonusCount <= 0 || GameCanvas.buttonStates[0] == 1) {
                        setClip(GameCanvas.screenGraphics, 56, 0, 120, 16);
                        drawBanner(true);
                        GameCanvas.font.selectPalette(0);
                        GameCanvas.font.drawText(GameCanvas.screenGraphics, formatIndex(GameCanvas.coins), 174, 3, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                if (GameCanvas.playerKilled || GameCanvas.playerArrested || (GameCanvas.inBattle && GameCanvas.missionResult < 0)) {
                    setClip(GameCanvas.screenGraphics, 56, 0, 120, 16);
                    drawBanner(true);
                    GameCanvas.font.drawText(GameCanvas.screenGraphics, formatIndex(GameCanvas.coins), 174, 3, Graphics.TOP | Graphics.RIGHT);
                }
            }
            // Hint box: hintLines's first entry is used as the line count. The height is
            // lines*(top+leading)+leading with leading forced to 5, so 2 lines of a 10-pixel font
            // give 2*15+5 = 35 pixels starting at y 40. The caller's leading is restored
            // afterwards.
            if (!GameCanvas.fadeOut && GameCanvas.hintText.compareTo("") != 0 && GameCanvas.hintTimer > 0) {
                final int leading = GameCanvas.font.getLeading();
                final short[] hintLines = GameCanvas.font.wrapText(GameCanvas.hintText, 168, -1);
                GameCanvas.font.setLeading(5);
                GameCanvas.font.selectPalette(0);
                final int hintBoxHeight = hintLines[0] * (GameCanvas.font.getFontHeight() + GameCanvas.font.getLeading()) + GameCanvas.font.getLeading();
                GameCanvas.screenGraphics.setColor(0);
                fillRect(GameCanvas.screenGraphics, 0, 40, 176, hintBoxHeight);
                GameCanvas.screenGraphics.setColor(65280);
                drawLine(GameCanvas.screenGraphics, 0, 40, 176, 40);
                drawLine(GameCanvas.screenGraphics, 0, hintBoxHeight + 40, 176, hintBoxHeight + 40);
                GameCanvas.font.drawWrapped(GameCanvas.screenGraphics, GameCanvas.hintText, hintLines, 88, 40 + hintBoxHeight / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas.font.setLeading(leading);
                GameCanvas.hintTimer -= 100;
                if (GameCanvas.hintTimer <= 0) {
                    GameCanvas.hintText = "";
                    GameCanvas.hintTimer = 0;
                    GameCanvas.textTimer = 0;
                }
            }
        }
        if (GameCanvas.inBattle) {
            // In battle the right counter shows playerRank+1 instead of the item counter.
            if ((GameCanvas.redrawFlags & 0xFF) == 0xFF) {
                setClip(GameCanvas.screenGraphics, 0, 188, 176, 20);
                drawBanner(false);
            }
            if ((GameCanvas.redrawFlags & 0x4) == 0x4) {
                setClip(GameCanvas.screenGraphics, 104, 188, 72, 20);
                drawBanner(false);
                drawCounter(169, 199, GameCanvas.playerRank + 1, 16, 4);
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
                    GameCanvas.sprites[1].drawFrame(GameCanvas.screenGraphics, 3, 0, 61, 203, 0, 0, 0);
                    drawCounter(169, 199, GameCanvas.shotsLeft, 15, GameCanvas.facingZ);
                }
                else {
                    setClip(GameCanvas.screenGraphics, 51, 188, 125, 20);
                    // The item icon is skipped only when player state 0 is 4 and slot 3 is empty.
                    // State 4 always shows slot 3; otherwise player.state[3] picks the slot, and a
                    // negative slot shows nothing.
                    if (GameCanvas.player.state[0] != 4 || GameCanvas.ammoCounts[3] != 0) {
                        byte slotChoice;
                        if (GameCanvas.player.state[0] == 4) {
                            slotChoice = 3;
                        }
                        else {
                            slotChoice = GameCanvas.player.state[3];
                        }
                        final byte itemSlot = slotChoice;
                        if (itemSlot >= 0) {
                            GameCanvas.itemIcon.setAnimation(itemSlot);
                            GameCanvas.itemIcon.x = 131;
                            GameCanvas.itemIcon.y = 205;
                            GameCanvas.itemIcon.paint(GameCanvas.screenGraphics);
                            // Slot 0 shows only its icon with no count.
                            if (itemSlot >= 1) {
                                // Low 16 bits hold the current count, high 16 bits the maximum.
                                final int packedAmmo = GameCanvas.ammoCounts[itemSlot];
                                drawCounter(169, 198, packedAmmo & 0xFFFF, 15, packedAmmo >> 16);
                            }
                        }
                    }
                }
            }
        }
        // Speed gauge: frame 5 is the full background and frame 6 the fill. The fill is clipped to
        // abs(speed)*26/max pixels from x 76, so half of the maximum speed gives 13 pixels.
        if ((GameCanvas.redrawFlags & 0x102) != 0x0 && !GameCanvas.onFoot) {
            setClip(GameCanvas.screenGraphics, 50, 188, 57, 20);
            drawBanner(false);
            final int absSpeed = Math.abs(GameCanvas.player.speed);
            final short topSpeed = Actor.gearTopSpeeds[Actor.vehicleClass][6];
            setClip(GameCanvas.screenGraphics, 50, 191, 52, 12);
            GameCanvas.sprites[1].paintFrame(GameCanvas.screenGraphics, 5, 50, 191, 0, 0, 0);
            setClip(GameCanvas.screenGraphics, 76, 191, absSpeed * 26 / topSpeed, 12);
            GameCanvas.sprites[1].paintFrame(GameCanvas.screenGraphics, 6, 50, 191, 0, 0, 0);
            int speedUnits;
            // The number shown is (speed/27)^2/blastScale, with speed capped at the table maximum.
            // For example, speed 270 and blastScale 4 give 10*10/4 = 25.
            if (Math.abs(GameCanvas.player.speed) > Math.abs(topSpeed)) {
                speedUnits = topSpeed / 27;
            }
            else {
                speedUnits = GameCanvas.player.speed / 27;
            }
            final int shownSpeed = speedUnits * speedUnits / GameCanvas.blastScale;
            setClip(GameCanvas.screenGraphics, 51, 188, 56, 20);
            GameCanvas.font.selectPalette(0);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(shownSpeed).toString(), 72, 201, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (!GameCanvas.hasFixedStart && (!GameCanvas.logicPaused || !GameCanvas.cameraLocked)) {
            drawRadar();
        }
        // Timer bar drawn at y 16, or at y 0 when hasFixedStart, while a level is complete and
        // either barValue is non-negative or a message timer runs. The bar is at most 54 pixels
        // wide and scales against barMax.
        if (!GameCanvas.inBattle && GameCanvas.activeScript >= 0 && GameCanvas.levelComplete && (GameCanvas.barValue >= 0 || (GameCanvas.missionResult == 0 && GameCanvas.messageTimer > 0)) && (!GameCanvas.hasFixedStart || GameCanvas.dialogText == "")) {
            int barShiftY = 0;
            if (GameCanvas.hasFixedStart) {
                barShiftY = 16;
            }
            setClip(GameCanvas.screenGraphics, 0, 16 - barShiftY, 176, 12);
            GameCanvas.screenGraphics.setColor(0);
            fillRect(GameCanvas.screenGraphics, 0, 16 - barShiftY, 176, 12);
            GameCanvas.font.selectPalette(0);
            if (GameCanvas.barLabel != null) {
                GameCanvas.font.drawText(GameCanvas.screenGraphics, GameCanvas.barLabel, 62, 22 - barShiftY, Graphics.VCENTER | Graphics.LEFT);
            }
            GameCanvas.screenGraphics.setColor(16777215);
            fillRect(GameCanvas.screenGraphics, 4, 18 - barShiftY, 56, 8);
            GameCanvas.screenGraphics.setColor(16711680);
            int barFill;
            if (GameCanvas.barValue < 0) {
                barFill = 54 * GameCanvas.messageTimer / GameCanvas.barMax;
            }
            else if (GameCanvas.barValue * 5 < GameCanvas.barMax && GameCanvas.frameTicks % (30 * GameCanvas.barValue / GameCanvas.barMax + 1) == 0L) {
                // Bar blinks faster as the value gets lower.
                barFill = 0;
            }
            else {
                barFill = 54 * GameCanvas.barValue / GameCanvas.barMax;
            }
            fillRect(GameCanvas.screenGraphics, 5, 19 - barShiftY, barFill, 6);
            // A low or empty bar also draws a red screen border and sets 0x200.
            if ((GameCanvas.barValue >= 0 && GameCanvas.barValue * 5 < GameCanvas.barMax) || GameCanvas.barValue == 0) {
                setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                GameCanvas.screenGraphics.setColor(16711680);
                drawRect(GameCanvas.screenGraphics, 0, 0, 175, 207);
                GameCanvas.redrawFlags |= 0x200;
            }
        }
        setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
        if (!GameCanvas.logicPaused) {
            drawOverlay();
        }
        if (GameCanvas.nearbyVehicle != null && (GameCanvas.player.flags & 0x200) != 0x0 && !GameCanvas.playerTurn) {
            drawEntityLabel(GameCanvas.nearbyVehicle);
        }
        if (!GameCanvas.onFoot && (GameCanvas.player.flags & 0x4) != 0x0) {
            drawEntityLabel(GameCanvas.player);
        }
        if (GameCanvas.hasMessage && !GameCanvas.cheatsOn && GameCanvas.missionResult == 0 && GameCanvas.dialogText == "" && !GameCanvas.playerKilled && !GameCanvas.playerArrested && !GameCanvas.logicPaused) {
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
        // With onFoot and stats[0] below 20, the deferred gauge repaint is requested every other
        // frame, so the gauge refreshes at half rate.
        if (GameCanvas.onFoot && GameCanvas.player.stats[0] < 20 && (GameCanvas.frameTicks & 0x1L) == 0x0L) {
            GameCanvas.redrawFlags |= 0x100;
        }
        // When no entity label is showing and labelY has dropped below 16, labelY is reset to 208
        // and the top areas are repainted.
        if ((GameCanvas.nearbyVehicle == null || (GameCanvas.player.flags & 0x200) == 0x0 || GameCanvas.playerTurn) && (GameCanvas.onFoot || (GameCanvas.player.flags & 0x4) == 0x0) && GameCanvas.labelY < 16) {
            GameCanvas.labelY = 208;
            GameCanvas.redrawFlags |= 0x31;
        }
        if (GameCanvas.cheatSwitches[1]) {
            GameCanvas.font.selectPalette(2);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, "Invincible!!!", 160, 3, 0);
        }
        // Leaves the clip on the play area between the bars (y 16 to 188) for whatever draws after
        // the HUD.
        setClip(GameCanvas.screenGraphics, 0, 16, 176, 172);
    }

    /**
     * Draws five slot icons 11 pixels apart from x 6 at y 7; n and n2 are not read. useAltIcon never
     * returns to 1 once cleared, so the first matching slot and every later slot use itemIcon, and
     * earlier slots use itemIconAlt. With selected 2, slots 0 and 1 use the alternate icon and
     * slots 2 to 4 the main one.
     */
    private static void drawSlots(final int n, final int n2, final int selected, final boolean blink) {
        final int slotCount = 5;
        final int iconY = 7;
        int iconX = 6;
        GameCanvas.itemIconAlt.setAnimation(8);
        GameCanvas.itemIconAlt.y = iconY;
        GameCanvas.itemIcon.setAnimation(8);
        GameCanvas.itemIcon.y = iconY;
        int useAltIcon = 1;
        for (int i = 0; i < slotCount; ++i) {
            // The blinking slot currentLevel-1 counts as a match on two frames out of every four.
            if (i == selected || (i == GameCanvas.currentLevel - 1 && blink && GameCanvas.frameTicks / 2L % 2L == 0L)) {
                useAltIcon = 0;
            }
            if (useAltIcon != 0) {
                GameCanvas.itemIconAlt.x = iconX;
                GameCanvas.itemIconAlt.paint(GameCanvas.screenGraphics);
            }
            else {
                GameCanvas.itemIcon.x = iconX;
                GameCanvas.itemIcon.paint(GameCanvas.screenGraphics);
            }
            iconX += 11;
        }
    }

    /**
     * true paints the 16-pixel top strip and false the 20-pixel bottom strip. The colour order is
     * swapped between the two.
     */
    private static void drawBanner(final boolean topStrip) {
        if (topStrip) {
            drawGradientRect(GameCanvas.screenGraphics, 0, 0, 176, 16, 1073216, 16776960, true);
        }
        else {
            drawGradientRect(GameCanvas.screenGraphics, 0, 188, 176, 20, 16776960, 1073216, true);
        }
    }

    private static void drawPanel(final int fromY, final int toY) {
        // Paints a full-width gradient between rows fromY and toY, in either order.
        drawGradientRect(GameCanvas.screenGraphics, 0, fromY, 176, Math.abs(toY - fromY), 16776960, 1073216, false);
    }

    // Draws "value<separator>max"; -1 leaves out either number.
    private static void drawCounter(final int anchorX, final int anchorY, final int value, final int separatorId, final int max) {
        // Text is placed 10 pixels left of anchorX and 1 above anchorY. Anchor 33 is Graphics.HCENTER|BOTTOM,
        // so drawCounter(169, 198, 5, 15, 12) centres the text "5", string 15, "12" on x 159 with
        // its bottom at 197.
        GameCanvas.font.selectPalette(0);
        final int textX = anchorX - 10;
        if (value != -1) {
            if (max != -1) {
                GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(value).append(getString(separatorId)).append(max).toString(), textX, anchorY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else {
                GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(value).append(getString(separatorId)).toString(), textX, anchorY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if (max != -1) {
            GameCanvas.font.drawText(GameCanvas.screenGraphics, new StringBuffer().append(getString(separatorId)).append(max).toString(), textX, anchorY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            // Only the label-only case uses activeFont.
            GameCanvas.activeFont.drawText(GameCanvas.screenGraphics, getString(separatorId), textX, anchorY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws the radar panel and its markers, but only while input is enabled, the game is not
     * over, missionResult is 0 and the player is not defeated.
     */
    private static void drawRadar() {
        if (!GameCanvas.enableInput || GameCanvas.gameOver) {
            return;
        }
        if (GameCanvas.missionResult == 0 && !GameCanvas.defeated) {
            if (GameCanvas.gameState == 7 || GameCanvas.logicPaused) {
                setClip(GameCanvas.screenGraphics, 0, 178, 51, 30);
                final int healthBarY = 167;
                final int healthBarX = 18;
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
                    final int cellList = GameCanvas.mapCells[i] & 0x1F;
                    if (GameCanvas.collisionTable[cellList] != null) {
                        final short[] collisionEntries = GameCanvas.collisionTable[cellList];
                        for (int j = 0; j < collisionEntries.length; j += 6) {
                            if (collisionEntries[j + 3] >= 0 && GameCanvas.collisionMask[collisionEntries[j + 3] & 0xF] != 0 && collisionEntries[j + 3] >> 8 == i) {
                                final int n4 = collisionEntries[j] + tileToPixelX(i);
                                final int n5 = collisionEntries[j + 1] + tileToPixelY(i);
                                GameCanvas.screenGraphics.setColor(16744448);
                                setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                                drawMarker(n4 - GameCanvas.playerCellX, n5 - GameCanvas.playerCellY, false);
                            }
                        }
                    }
                }
            }
            if (GameCanvas.autoSave && GameCanvas.entityLayouts != null) {
                for (int k = 0; k < GameCanvas.entityLayouts.length; ++k) {
                    if (GameCanvas.entityLayouts[k] != null) {
                        final int[] layoutEntries = GameCanvas.entityLayouts[k];
                        // Entity layouts use 5 ints per entry, x and y already in map pixels. The
                        // fifth packs width in the low 16 bits and height in the high 16, and half
                        // of each is added to get the marker centre.
                        for (int l = 0; l < layoutEntries.length; l += 5) {
                            // Colour pulses with the low 4 bits of frameTicks, mapping 0..15 to
                            // 0..255 red and the inverse on green and blue.
                            final int n4 = (int)((GameCanvas.frameTicks & 0xFL) * 255L / 15L);
                            GameCanvas.screenGraphics.setColor(n4, 255 - n4, 255 - n4);
                            setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
                            final int n5 = layoutEntries[l] + (layoutEntries[l + 4] & 0xFFFF) / 2;
                            final int centerY = layoutEntries[l + 1] + (layoutEntries[l + 4] >>> 16) / 2;
                            drawMarker(n5 - GameCanvas.playerCellX, centerY - GameCanvas.playerCellY, true);
                            // highlightPosition receives the centre in 8.8 fixed point.
                            drawTargetIndicator(n5 << 8, centerY << 8, false, false, false, false);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Receives a position relative to the camera and draws a dot for it. In map view (gameState
     * 10) the dot is 5x5 on the map grid; otherwise it is a 3x3 dot in the radar box. pinToEdge keeps
     * markers that fall outside the radar circle by pinning them to its edge.
     */
    private static void drawMarker(int dotX, int dotY, final boolean pinToEdge) {
        if (GameCanvas.cheatsOn) {
            return;
        }
        int dotWidth = 5;
        int dotHeight = 5;
        if (GameCanvas.gameState == 10) {
            // Map view: world coordinates (8.8 fixed point, 12-pixel tiles) scaled to the map grid.
            final int worldX = dotX + GameCanvas.playerCellX;
            final int worldY = dotY + GameCanvas.playerCellY;
            final int tileCol = worldX / 12 >> 8;
            final int tileRemX = worldX - (tileCol * 12 << 8);
            final int tileRow = worldY / 12 >> 8;
            final int tileRemY = worldY - (tileRow * 12 << 8);
            // For example, 7680 (30 pixels) gives 2 whole tiles and a 1536 (6-pixel) remainder.
            // With scaleX 4 that is 2*4 + (1536*4/12 >> 8) = 10, then 2 is subtracted to centre
            // the 5-pixel dot.
            dotX = GameCanvas.counterX + tileCol * GameCanvas.scaleX + (tileRemX * GameCanvas.scaleX / 12 >> 8) - 2;
            dotY = GameCanvas.cameraTick + tileRow * GameCanvas.scaleY + (tileRemY * GameCanvas.scaleY / 12 >> 8) - 2;
        }
        else {
            // Radar: position relative to the player, clamped to the radar circle and box.
            final int playerDx = dotX + GameCanvas.playerCellX - (GameCanvas.player.posX >> 8);
            final int playerDy = dotY + GameCanvas.playerCellY - (GameCanvas.player.posY >> 8);
            // Scales the offset so that one screen width or height maps to 17 radar pixels.
            dotX = playerDx * 17 / GameCanvas.tileWidth;
            dotY = playerDy * 17 / GameCanvas.tileHeight;
            final int distSq = dotX * dotX + dotY * dotY;
            // Points outside radius 15 (squared 225) are dropped unless b is set. With b set they
            // are scaled onto radius 16. For example, (20, 0) gives 400 >= 225, so n = 320/20 =
            // 16.
            if (distSq >= 225) {
                if (!pinToEdge) {
                    return;
                }
                dotX = (dotX << 4) / isqrt(distSq);
                dotY = (dotY << 4) / isqrt(distSq);
            }
            // Shifts the point to the radar centre (+29, +187) and clamps the dot into the box, x
            // 14..43 and y 172..201. The 16 from the example becomes 45, which is clamped to 43.
            dotX += 7;
            dotY += 7;
            dotX += 22;
            dotY += 180;
            dotWidth = 3;
            dotHeight = 3;
            if (dotX + 3 > 46) {
                dotX = 43;
            }
            if (dotX < 14) {
                dotX = 14;
            }
            if (dotY + 3 > 204) {
                dotY = 201;
            }
            if (dotY < 172) {
                dotY = 172;
            }
        }
        fillRect(GameCanvas.screenGraphics, dotX, dotY, dotWidth, dotHeight);
    }

    /*
     * A MIDP canvas that keeps all game state in static fields and, in this part, draws overlays and
     * runs level scripts. World positions are 8.8 fixed point, so shifting right by 8 gives pixels,
     * and the screen is 176 by 208 with a play area clipped to rows 16 to 187. runScript advances the
     * command selected by scriptOpcode by one tick, while checkScriptCondition reports when that command
     * is met; both read arguments from missionScripts[activeScript]. A queue of up to five messages feeds
     * the HUD, and redrawFlags bits tell the painter which parts to repaint, with 0xFF repainting
     * everything.
     */


    /**
     * Several timers in this class (messageTimer, barValue, ammo, cutsceneTimer) lose 100 on each
     * tick or drawn frame, so their values are multiples of that step.
     */

	private static int entryCount;
	/**
	 * keyStates[13] going negative skips a running cutscene in checkScriptCondition.
	 */

	private static boolean isLoading;
	private static int animFrame;
	static int lifeBarCapacity;
	/**
	 * Values paired with helpLines, slot for slot; bonusCount says how many leading slots are
	 * live.
	 */

	/**
	 * Bit 1 asks for the message area to be redrawn and 0x20 follows a change to barLabel; 0xFF
	 * redraws everything.
	 */

	static boolean scriptRunning;
	/**
	 * Bits 1, 2, 4, 8 and 0x10 each block actions under one condition; isActionAllowed spells them
	 * out.
	 */
	private static short controlFlags;
	private static int prevCheckpointX;
	private static int prevCheckpointY;
	private static int prevCheckpointW;
	private static int prevCheckpointH;
	private static int raceRoute;
	static final byte[] slotProgress;
	private static int interpStep;
	private static int ammo;
	/**
	 * Packed two bits per trigger and four triggers per byte; the low bit marks the trigger as
	 * active.
	 */
	private static byte[] bitState;
	private static boolean attackerSpawnsOn;
	private static boolean fastMode;
	private static int cutsceneStartX;
	private static int cutsceneStartY;
	private static int cutsceneOffsetX;
	private static int cutsceneOffsetY;
	/**
	 * 0 means the camera follows the player, 2 holds a cutscene step until it is cleared, and 3 is
	 * set by the fixed-position camera moves.
	 */

	public static int focusId;
	private static int cutsceneIndex;
	private static int cutsceneStep;
	private static int cutsceneTimer;

	/**
	 * Draws a marker over a target in view, or an edge arrow pointing at a target out of view.
	 */
	private static void drawTargetIndicator( int targetX, int targetY, boolean useDiamond, boolean skipInViewMarker, boolean skipEdgeArrow, boolean allowsSelfTarget ) {
	   if( gameOver || gameState == 10 ) {}
	   else {
	      // True only when controlFlags has no bits above the low five.
	      boolean onlyLowFlags = ( controlFlags | 0x1F ) == 31;
	      // These two tests repeat the bit 2 and bit 0x10 rules of isActionAllowed.
	      boolean autoModeBlocked = ( controlFlags & 2 ) == 2 && onFoot;
	      boolean flag10Blocked = ( controlFlags & 0x10 ) == 16 && ( player.state[ 0 ] != 4 || ( player.flags & 0x800 ) == 0 );
	      if( allowsSelfTarget && onlyLowFlags && ( autoModeBlocked || flag10Blocked ) )
	         return;
	      // The default play area starts at row 16 and is 172 rows high; 172 * 256 = 44032 gives
	      // its height in fixed point.
	      int clipPx = 16;
	      int clipSz = 172;
	      /* clip height in 8.8 fixed point */
	      int clipSzFixed = 44032;
	      // A running fuse timer or time limit shrinks the area to rows 28 to 187, and 160 * 256 =
	      // 40960.
	      if( barValue >= 0 || messageTimer > 0 && missionResult == 0 ) {
	         clipPx = 28;
	         clipSz = 160;
	         clipSzFixed = 40960;
	      }
	      // 22528 is 88 * 256, half the 176-pixel width, so viewPx and viewPy are the view centre
	      // in fixed point.
	      int viewPx = cameraX + 22528;
	      int viewPy = cameraY + clipSzFixed / 2;
	      int dx = targetX - viewPx;
	      int dy = targetY - viewPy;
	      // The target is in view when it lies within half the width and half the height of that
	      // centre.
	      if( Math.abs( dx ) < 22528 && Math.abs( dy ) < clipSzFixed / 2 ) {
	         /* Target is inside the view: draw a bobbing marker over it */
	         setClip( screenGraphics, 0, clipPx, 176, clipSz );
	         // The offset follows the sine of the frame step, scaled by 8/3, so the marker bobs.
	         int bobOffset = 8 * cos( interpStep << 2 & 0xFF ) / 3;
	         int markX = ( targetX >> 8 ) + viewOffsetX;
	         // The subtraction binds before the shift, so the bob is taken off the fixed-point Y.
	         // The marker sits 16 pixels above the target.
	         int markY = ( targetY - bobOffset >> 8 ) + viewOffsetY - 16;
	         if( useDiamond ) {
	            if( ( scriptOpcode != 8 || ( controlFlags & 2 ) == 0 || ( controlFlags & 4 ) != 0 ) && scriptOpcode != 88 ) {
	               // Each row i is (8 - i) / 3 pixels wide on each side, 2 at i = 0 and 0 from i =
	               // 6. Drawing it above and below the centre row gives a small diamond in four
	               // shades.
	               for( int i = 0 ; i < 8 ; i++ ) {
	                  /* Lower left */
	                  screenGraphics.setColor( 0x990099 );
	                  drawLine( screenGraphics, markX - ( 8 - i ) / 3, markY + i, markX, markY + i );
	                  /* Lower right */
	                  screenGraphics.setColor( 0xCC00DD );
	                  drawLine( screenGraphics, markX + 1, markY + i, markX + 1 + ( 8 - i ) / 3, markY + i );
	                  /* Upper left */
	                  screenGraphics.setColor( 0xDD00CC );
	                  drawLine( screenGraphics, markX - ( 8 - i ) / 3, markY - i, markX, markY - i );
	                  /* Upper right */
	                  screenGraphics.setColor( 0xFF66FF );
	                  drawLine( screenGraphics, markX + 1, markY - i, markX + 1 + ( 8 - i ) / 3, markY - i );
	               }
	            }
	         }
	         else if( !skipInViewMarker ) {
	            // No marker is drawn for this targeting command while a bullet target exists and
	            // no fuse sprite is set.
	            if( scriptOpcode == 40 && nearbyVehicle != null && !onFoot && missionTarget == null ) {
	               return;
	            }
	            int triangleTop = markY - 6;
	            // The half-width runs from (12 - j) / 3 = 4 down to 0, so the rows from markY -
	            // 6 to markY + 5 form a triangle pointing down.
	            for( int j = 0 ; j < 12 ; j++ ) {
	               drawLine( screenGraphics, markX - ( 12 - j ) / 3, triangleTop + j, markX + ( 12 - j ) / 3, triangleTop + j );
	            }
	         }
	      } else if( !hasFixedStart && !skipEdgeArrow && hintTimer <= 0 ) {
	         /* Target is outside the view: draw an arrow at the nearest edge */
	         if( Math.abs( dx / 172 ) < Math.abs( dy / 176 ) ) {
	            /* Arrow on the top or bottom edge */
	            long x = 88L + 78L * dx * 176L / Math.abs( dy * 172 );
	            int y;
	            int tipDirY;
	            if( dy > 0 ) {
	               // Placed 11 rows inside the clip so that the 10 rows of the arrow stay visible;
	               // v gives the direction the tip points.
	               y = clipPx + clipSz - 10 - 1;
	               tipDirY = 1;
	            } else {
	               y = clipPx + 10;
	               tipDirY = -1;
	            }
	            // Row i has half-width 10 - i, so the base is 20 pixels wide and the tip lies 9
	            // rows further out.
	            for( int i = 0 ; i < 10 ; i++ ) {
	               drawLine( screenGraphics, (int) x - ( 10 - i ), y + i * tipDirY, (int) x + ( 10 - i ), y + i * tipDirY );
	            }
	            /* Outline */
	            screenGraphics.setColor( 0xFFFFFF );
	            drawLine( screenGraphics, (int) x - 10, y, (int) x, y + tipDirY * 10 );
	            drawLine( screenGraphics, (int) x + 10, y, (int) x, y + tipDirY * 10 );
	            drawLine( screenGraphics, (int) x - 10, y, (int) x + 10, y );
	            /* Blinking label beside the arrow */
	            if( allowsSelfTarget && ammo > 0 && frameTicks % 8 < 4 ) {
	               ammo -= 100;
	               font.selectPalette( 2 );
	               // The caption is placed on the inner side of the arrow, above a bottom arrow
	               // and below a top one.
	               if( ( nearbyVehicle == null || ( player.flags & 0x200 ) == 0 || playerTurn ) && ( onFoot || ( player.flags & 4 ) == 0 ) ) {
	                  if( tipDirY == 1 ) {
	                     font.drawText( screenGraphics, getString( 44 ), (int) x, y - 3, Graphics.BOTTOM | Graphics.HCENTER );
	                  }
	                  else {
	                     font.drawText( screenGraphics, getString( 44 ), (int) x, y + 3, Graphics.TOP | Graphics.HCENTER );
	                  }
	               }
	            }
	         }
	         else {
	            /* Arrow on the left or right edge */
	            long y = clipSz / 2 + clipPx + (long) ( ( clipSz - 20 ) / 2 ) * dy * clipSz / Math.abs( dx * 176 );
	            int x;
	            int tipDirX;
	            if( dx > 0 ) {
	               // x = 165 on the right and 10 on the left keep the 10-column arrow on screen;
	               // tipDirX points the tip outward.
	               x = 165;
	               tipDirX = 1;
	            } else {
	               x = 10;
	               tipDirX = -1;
	            }
	            for( int i = 0 ; i < 10 ; i++ ) {
	               drawLine( screenGraphics, x + i * tipDirX, (int) y - ( 10 - i ), x + i * tipDirX, (int) y + ( 10 - i ) );
	            }
	            screenGraphics.setColor( 0xFFFFFF );
	            drawLine( screenGraphics, x, (int) y - 10, x + tipDirX * 10, (int) y );
	            drawLine( screenGraphics, x, (int) y + 10, x + tipDirX * 10, (int) y );
	            drawLine( screenGraphics, x, (int) y - 10, x, (int) y + 10 );
	            if( allowsSelfTarget && ammo > 0 && frameTicks % 8 < 4 ) {
	               ammo -= 100;
	               font.selectPalette( 2 );
	               if( ( nearbyVehicle == null || ( player.flags & 0x200 ) == 0 || playerTurn ) && ( onFoot || ( player.flags & 4 ) == 0 ) ) {
	                  if( tipDirX == 1 ) {
	                     font.drawText( screenGraphics, getString( 44 ), x - 2, (int) y, Graphics.VCENTER | Graphics.RIGHT );
	                  }
	                  else {
	                     font.drawText( screenGraphics, getString( 44 ), x + 2, (int) y, Graphics.VCENTER | Graphics.LEFT );
	                  }
	               }
	            }
	         }
	      }
	   }
	}

	/**
	 * Draws a bar and a caption above the given actor.
	 */
	private static void drawEntityLabel( Actor actor ) {
	   // stats[9] is subtracted from posY before the shift, which lifts the bar above the actor.
	   int barX = ( actor.posX >> 8 ) + viewOffsetX;
	   int barY = ( actor.posY - actor.stats[ 9 ] >> 8 ) + viewOffsetY;
	   // After the clamp to row 16 and the extra 25 rows, barY is at least 41.
	   barY = Math.max( barY, 16 );
	   barY = barY + 25;
	   if( barY - 4 <= 16 ) {
	      barY += 16 - barY + 12;
	   }
	   int stringID;
	   // Capacity comes from lifeBarCapacity and is doubled while the actor is in state 6.
	   int barCapacity = lifeBarCapacity;
	   int barColor;
	   if( actor.state[ 0 ] == 4 ) {
	      stringID = 61;
	      barColor = 0xFF;
	   } else {
	      if( actor.state[ 0 ] == 6 ) {
	         barCapacity <<= 1;
	         stringID = 64;
	      } else {
	         stringID = 63;
	      }
	      barColor = 0xFF862D;
	   }
	   // The bar grows 12 pixels per 500 units and is capped at 36. For example, 1000 gives 24
	   // pixels and 1500 or more gives 36.
	   int fillWidth = barCapacity * 12 / 500;
	   if( fillWidth > 36 ) {
	      fillWidth = 36;
	   }
	   /* Outline, then the filled part */
	   screenGraphics.setColor( 0xFFFFFF );
	   // The 38-pixel white frame spans barX - 19 to barX + 18, with a 1-pixel border around the
	   // fill.
	   fillRect( screenGraphics, barX - 18 - 1, barY - 3, 38, 6 );
	   screenGraphics.setColor( barColor );
	   fillRect( screenGraphics, barX - 18, barY - 2, fillWidth, 4 );
	   // measureText leaves its result in Sprite.textWidth, which the caption background below
	   // relies on.
	   font.measureText( getString( stringID ) );
	   /* Caption background sized to the measured text */
	   screenGraphics.setColor( 0 );
	   fillRect( screenGraphics, barX - Sprite.textWidth / 2 - 1, barY - font.getFontHeight() - 7, Sprite.textWidth + 2, font.getFontHeight() + 4 );
	   // Records the caption row in labelY for other drawing code.
	   labelY = barY - 11;
	   font.drawText( screenGraphics, getString( stringID ), barX, barY - font.getFontHeight() / 2 - 2, Graphics.BOTTOM | Graphics.HCENTER );
	}

	/**
	 * Queues a message with a value for display.
	 *
	 * @param message the message text
	 * @param value   the value shown with it
	 * @param instant whether to replace the message at the head of the queue
	 */
	static void addMessage( String message, int value, boolean instant ) {
	   getString( 89 );
	   // The instant path overwrites the head slot in place. It keeps the count at least 1, so an
	   // empty queue gains this single entry.
	   if( instant ) {
	      bonusTick = 0;
	      helpLines[ 0 ] = message;
	      buttonStates[ 0 ] = value;
	      if( bonusCount == 0 ) {
	         bonusCount = 1;
	      }
	      redrawFlags |= 1;
	   } else {
	      // Appending past five entries drops the oldest first. For example, a count of 5 becomes
	      // 6, one removal brings it back to 5, and the new entry lands in slot 4.
	      bonusCount++;
	      while( bonusCount > 5 ) {
	         removeOldestMessage();
	      }
	      helpLines[ bonusCount - 1 ] = message;
	      buttonStates[ bonusCount - 1 ] = value;
	      // The display tick restarts and a redraw is requested only when the new message becomes
	      // the head of an empty queue.
	      if( bonusCount == 1 ) {
	         bonusTick = 0;
	         redrawFlags |= 1;
	      }
	   }
	}

	/**
	 * Drops the message at the head of the queue.
	 */
	private static void removeOldestMessage() {
	   // Nothing happens on an empty queue, so bonusCount never goes below zero.
	   if( bonusCount > 0 ) {
	      bonusCount--;
	      // All five slots shift down regardless of the count, and the last slot keeps its
	      // previous contents.
	      for( int i = 1 ; i < 5 ; i++ ) {
	         helpLines[ i - 1 ] = helpLines[ i ];
	         buttonStates[ i - 1 ] = buttonStates[ i ];
	      }
	      redrawFlags |= 1;
	   }
	}

	/**
	 * Clear all messages.
	 */
	private static void clearMessages() {
	   // Each removal also sets redraw bit 1.
	   while( bonusCount > 0 ) {
	      removeOldestMessage();
	   }
	}

	/**
	 * The cursor sprite, when one is set, replaces sprites[1]. Frame 4 is drawn for a positive
	 * arrowDir and frame 3 otherwise, always at column 88 and row ty.
	 */
	private static void drawScrollArrow( int tx, int ty, boolean isSprite, int arrowDir ) {
	   Sprite arrowSprite;
	   arrowSprite = sprites[ 1 ];
	   if( menuSprite != null ) {
	      arrowSprite = menuSprite;
	   }
	   if( arrowDir > 0 ) {
	      arrowSprite.paintFrame( screenGraphics, 4, 88, ty, 0, 0, 0 );
	   } else {
	      arrowSprite.paintFrame( screenGraphics, 3, 88, ty, 0, 0, 0 );
	   }
	}

	/**
	 * Clears the bottom bar and restores the play area clip.
	 */
	private static void drawDialog() {
	   // During a fade, neither the bar nor the clip changes.
	   if( fadeOut ) {
	   } else {
	      setClip( screenGraphics, 0, 0, 176, 208 );
	      screenGraphics.setColor( 0x000000 );
	      // Rows 188 to 207 hold the bottom bar under the 172-row play area.
	      fillRect( screenGraphics, 0, 188, 176, 20 );
	      if( ( !inBattle || missionResult != -1 ) && scriptRunning ) {
	         drawSoftKeys( 40, -1, -1 );
	      }
	      // Restores the play-area clip that the other drawing here expects.
	      setClip( screenGraphics, 0, 16, 176, 172 );
	   }
	}

	/**
	 * Starts the transition (tick runs its phases) with fadeAlpha at 0; a mission's start (reload)
	 * also shows the mission card.
	 */
	private static void startTransition( boolean reload ) {
	   showMissionCard = reload;
	   fadeOut = true;
	   transitionTimer = 1500;
	   transitionPhase = 1;
	   fadeAlpha = 0;
	}

	/**
	 * Looks for an active trigger of the current group that the player stands on.
	 *
	 * @return the trigger's index within the group, or -1
	 */
	private static int findTriggerAtPlayer() {
	   // Triggers are checked only when no script command is running, missionResult is 0 and a trigger
	   // group is selected.
	   if( activeScript >= 0 || missionResult != 0 ) {
	   } else if( missionGroup < 0 ) {
	   } else {
	      int scriptStart;
	      // Each group covers 30 trigger indices; for example, group 2 covers indices 60 to 89.
	      int scriptEnd = ( scriptStart = missionGroup * 30 ) + 30;
	      for( int i = scriptStart ; i < scriptEnd ; i++ ) {
	         /* Two state bits per trigger, four triggers per byte */
	         int state = ( bitState[ i / 4 ] & 0xFF ) >> ( i % 4 << 1 ) & 3;
	         if( ( state & 1 ) == 1 ) {
	            // Columns 3 and 2 of a missionScripts row locate the trigger and are converted to
	            // fixed-point positions, flags and extra data by these helpers.
	            int triggerX = computeX( missionScripts[ i - scriptStart ][ 3 ], missionScripts[ i - scriptStart ][ 2 ] );
	            int triggerY = computeY( missionScripts[ i - scriptStart ][ 3 ], missionScripts[ i - scriptStart ][ 2 ] );
	            int areaWidth = getAreaWidth( missionScripts[ i - scriptStart ][ 3 ], missionScripts[ i - scriptStart ][ 2 ] );
	            int areaHeight = getAreaHeight( missionScripts[ i - scriptStart ][ 3 ], missionScripts[ i - scriptStart ][ 2 ] );
	            // 6144 is 24 * 256, so the trigger area is a 24-pixel square.
	            if( player.overlapsRect( triggerX, triggerY, triggerX + 6144, triggerY + 6144 ) ) {
	               if( currentLevel == 0 ) {
	                  // i here is the absolute index, so only trigger 0 of group 0 skips the
	                  // repositioning.
	                  if( i != 0 ) {
	                     // Centres the player inside the trigger by using half of the two tile
	                     // values as pixel offsets. The camera is then placed 88 by 86 pixels up
	                     // and left of the player.
	                     player.posX = triggerX + ( areaWidth << 8 >> 1 );
	                     player.posY = triggerY + ( areaHeight << 8 >> 1 );
	                     setCamera( player.posX - 22528, player.posY - 22016 );
	                     startTransition( true );
	                  }
	                  fastMode = true;
	                  triggeredMission = i - scriptStart;
	                  hintTimer = 0;
	                  currentSfx = "";
	                  hintText = "";
	                  // Clears both texts to the "" literal, which runScript compares against by
	                  // reference.
	                  return triggeredMission;
	               }
	               // While currentLevel is not 0, string 256 shows as a hint, and hintTimer holds it
	               // for 3000 units before it can show again.
	               if( hintTimer == 0 ) {
	                  hintText = currentSfx = getString( 256 );
	                  hintTimer = 3000;
	               }
	            }
	         }
	      }
	   }
	   return -1;
	}

	private static void loadAssets( boolean finished ) {
	   // assetsLoaded makes the loading run at most once.
	   if( assetsLoaded ) {
	      /* Only load once */
	   } else {
	      assetsLoaded = true;
	      attackerSpawnsOn = finished;
	      // Garbage collection runs between the two resources so memory from one load can be freed
	      // before the next.
	      System.gc();
	      openResource( "/k" );
	      loadSprite( 15, 3, 1, true, true );
	      closeResource();
	      openResource( "/i" );
	      loadSprite( 3, 1, 1, true, true );
	      closeResource();
	      System.gc();
	      System.gc();
	      openResource( "/k" );
	      loadSprite( 12, 0, 1, true, true );
	      loadSprite( 13, 1, 1, true, true );
	      closeResource();
	      System.gc();
	   }
	}

	/**
	 * Runs one tick of the current script command.
	 */
	private static void runScript() {
	   // Runs only while a script command is active and missionResult is 0. The command's arguments start
	   // at script[scriptOffset + 2].
	   if( activeScript >= 0 && missionResult == 0 ) {
	      short[] script = missionScripts[ activeScript ];
	      /* Count down the command's time limit */
	      if( messageTimer > 0 && ( hintText == "" || !onFoot ) ) {
	         if( !hasFixedStart || dialogText == "" ) {
	            messageTimer -= 100;
	         }
	         // For command 72, running out the time limit completes the command instead of failing
	         // it.
	         if( scriptOpcode == 72 ) {
	            if( messageTimer <= 0 ) {
	               playerTurn = true;
	               advanceMissionScript();
	               levelComplete = true;
	            }
	            return;
	         }
	         // For every other command, running out of time resets the level.
	         if( messageTimer <= 0 ) {
	            failMission();
	            return;
	         }
	      }
	      switch( scriptOpcode ) {
	         case 1:
	         case 16:
	         case 32:
	            followTarget();
	            return;
	         case 3:
	            // Without a fuse sprite, barValue is set to -1 and nothing else happens.
	            if( missionTarget == null ) {
	               barValue = -1;
	               return;
	            }
	            followTarget();
	            // Waits until stats[0] rises above stats[1].
	            if( missionTarget.stats[ 0 ] <= missionTarget.stats[ 1 ] ) {
	               return;
	            }
	            break;
	         case 4:
	            if( !onFoot ) {
	               // Without a fuse sprite, barValue is set to -1, as in command 3.
	               if( missionTarget == null ) {
	                  barValue = -1;
	                  return;
	               }
	               // Outside auto mode, the sprite's two stats are copied into the values shown in
	               // the label, and redraw bit 0x20 is set.
	               barValue = missionTarget.stats[ 0 ];
	               barMax = missionTarget.stats[ 1 ];
	               barLabel = getString( 74 );
	               redrawFlags |= 0x20;
	               return;
	            }
	            /* Fuse burnt down: blast at the sprite */
	            if( barValue > 0 && ( barValue -= 100 ) <= 0 ) {
	               applyBlast( missionTarget.posX, missionTarget.posY, 100, 40000, null );
	               if( missionTarget != null ) {
	                  missionTarget.processCommand( 8, null );
	               }
	               // If the blast kills the player, the level resets instead of advancing.
	               if( player.stats[ 0 ] <= 0 ) {
	                  failMission();
	                  return;
	               }
	               barValue = -1;
	               advanceMissionScript();
	               return;
	            }
	            break;
	         case 33:
	            nearbyVehicle = findNearestActor( 3, 22500 );
	            player.processCommand( 1, nearbyVehicle );
	            return;
	         case 34:
	            player.speed = 0;
	            player.scriptedExit = true;
	            player.processCommand( 2, null );
	            return;
	         case 39: {
	            if( onFoot ) {
	               failMission();
	               return;
	            }
	            int argIndex = scriptOffset + 1;
	            // Completes when currentLevel equals the first argument.
	            if( currentLevel == script[ argIndex + 1 ] ) {
	               advanceMissionScript();
	               return;
	            }
	            break;
	         }
	         case 40: {
	            Actor targetSprite;
	            // When the active bonus entry is 20, the level resets once the type 3 entity falls
	            // below 80 percent of stats[1]. For example, a maximum of 500 gives a limit of
	            // 400.
	            if( missionNumbers[ levelIndex ][ triggeredMission ] == 20 && ( targetSprite = findActor( 3, -1, 0 ) ).stats[ 0 ] < targetSprite.stats[ 1 ] * 80 / 100 ) {
	               failMission();
	            }
	            break;
	         }
	         case 41:
	            bonusReady = true;
	            currentLevel = 0;
	            nearbyVehicle = findNearestActor( 3, 22500 );
	            player.processCommand( 14, nearbyVehicle );
	            return;
	         case 42: {
	            int argIndex = scriptOffset + 1;
	            Actor targetSprite;
	            // Arguments are the entity kind, its id and a percentage. For example, with 50 and
	            // a maximum of 200, the command completes at 100 or less.
	            if( ( targetSprite = findActor( script[ argIndex + 1 ], -1, script[ argIndex + 2 ] ) ) != null && targetSprite.stats[ 0 ] <= targetSprite.stats[ 1 ] * script[ argIndex + 3 ] / 100 ) {
	               advanceMissionScript();
	               return;
	            }
	            break;
	         }
	         case 43:
	            if( hintTimer == 0 ) {
	               advanceMissionScript();
	               return;
	            }
	            break;
	         case 45: {
	            /* Pay the given amount of coins */
	            int argIndex = scriptOffset + 1;
	            // The command waits until enough coins are held, then deducts them once and
	            // redraws the whole screen.
	            if( coins >= script[ argIndex + 1 ] ) {
	               coins -= script[ argIndex + 1 ];
	               redrawFlags = 0xFF;
	               advanceMissionScript();
	               return;
	            }
	            break;
	         }
	         case 193:
	            if( onFoot ) {
	               if( focusId < 0 ) {
	                  advanceMissionScript();
	                  return;
	               }
	               processFocus();
	               return;
	            }
	            break;
	         case 195:
	            // Turns the player until its facing matches the argument, then waits for the turn
	            // to finish.
	            if( player.getFacing() != script[ scriptOffset + 2 ] ) {
	               player.setDirection( script[ scriptOffset + 2 ] );
	               return;
	            }
	            if( player.isAnimationDone() ) {
	               advanceMissionScript();
	               return;
	            }
	            break;
	         case 197:
	            // Finds the layer 3 actor whose scriptId equals the argument at scriptOffset + 3.
	            missionTarget = null;
	            for( Actor candidate = layers[ 3 ] ; candidate != null ; candidate = candidate.next ) {
	               if( missionScripts[ activeScript ][ scriptOffset + 3 ] == candidate.spawnTag ) {
	                  missionTarget = candidate;
	                  break;
	               }
	            }
	            if( missionTarget != null ) {
	               // That actor's stats[0] is cut to a quarter, and an effect actor is spawned at
	               // its pixel position.
	               missionTarget.stats[ 0 ] = (short) ( missionTarget.stats[ 0 ] / 4 );
	               missionTarget.processCommand( 10, missionTarget );
	               Actor effect;
	               ( effect = obtainActor( 0 ) ).init( (byte) 2, missionTarget.posX >> 8, missionTarget.posY >> 8, sprites[ 21 ], 23, (byte) 2, 2048 );
	               effect.stats[ 9 ] = 1;
	               advanceMissionScript();
	               return;
	            }
	            break;
	         default:
	            break;
	      }
	   }
	}

	/**
	 * Checks whether the current script command has been completed.
	 */
	private static boolean checkScriptCondition() {
	   // Returns true once the command in scriptOpcode is satisfied. Unknown commands never finish.
	   switch( scriptOpcode ) {
	      case 1:
	      case 3:
	      case 4:
	      case 16:
	      case 32:
	         // These commands finish when actions are no longer blocked and the fuse sprite is
	         // gone.
	         if( isActionAllowed() && missionTarget == null ) {
	            return true;
	         }
	         return false;
	      case 2:
	         // Finishes when no layer 2 actor still has flag 0x800.
	         for( Actor listActor = layers[ 2 ] ;
	              listActor != null ;
	              listActor = listActor.next ) {
	            if( ( listActor.flags & 0x800 ) != 0 ) {
	               return false;
	            }
	         }
	         return true;
	      case 8:
	         /* Player has to reach the target area */
	         if( isActionAllowed() && player.overlapsRect( touchX, touchY, touchX + ( boundW << 8 ), touchY + ( boundH << 8 ) ) && ( player.flags & 0x100 ) == 0 ) {
	            // In auto mode the player is brought to a full stop on arrival.
	            if( onFoot ) {
	               player.speed = 0;
	               player.angle = 0;
	               player.heading = 0;
	               player.updateSpriteIndex();
	            }
	            return true;
	         }
	         return false;
	      case 24:
	         if( !isActionAllowed() ) {
	            return false;
	         }
	         for( Actor listActor = layers[ 0 ] ; listActor != null ; listActor = listActor.next ) {
	            if( listActor.state[ 0 ] == 2 && ( listActor.flags & 0x800 ) != 0 ) {
	               return false;
	            }
	         }
	         return true;
	      case 88:
	         /* Checkpoint sequence: step to the next area each time the current one is reached */
	         if( player.overlapsRect( touchX, touchY, touchX + ( boundW << 8 ), touchY + ( boundH << 8 ) ) ) {
	            // Each row entry holds the count of values that follow it, so playerRaceProgress skips over
	            // them. For example, with {2, a, b, 1, c} it moves 0, then 3, then 5, and
	            // finishes.
	            playerRaceProgress += routeScripts[ raceRoute ][ playerRaceProgress ] + 1;
	            int playerSlot;
	            // Assumes the player is in battleSlots; the slot index stores the progress in
	            // slotProgress.
	            for( playerSlot = 0 ; battleSlots[ playerSlot ] != player ; playerSlot++ ) {
	            }
	            slotProgress[ playerSlot ] = playerRaceProgress;
	            if( playerRaceProgress >= routeScripts[ raceRoute ].length ) {
	               return true;
	            }
	            sortPriorities();
	            addMessage( getString( 100 ), 1, true );
	            // Copies the current area into the four saved fields before resetSource is called.
	            prevCheckpointX = touchX;
	            prevCheckpointY = touchY;
	            prevCheckpointW = boundW;
	            prevCheckpointH = boundH;
	            resetSource();
	         }
	         return false;
	      case 112: {
	         /* Cutscene: runs the camera commands of the current cutscene */
	         if( ( player.flags & 0x100 ) == 0 ) {
	            player.setSpeed( 0 );
	         }
	         player.updateSpriteIndex();
	         if( actionDelay < 0 ) {
	            player.flags &= ~0x18;
	            player.flags |= 8;
	         }
	         // The cutscene row is read in groups starting at cutsceneStep: the command type is at
	         // +1 and its argument at +2.
	         short[] moves = animScripts[ cutsceneIndex ];
	         boolean done;
	         if( keyStates[ 13 ] < 0 ) {
	            /* Skipped: put the camera back on the player */
	            cameraMode = 0;
	            // The camera is set 88 by 86 pixels up and left of the player's edges, and
	            // cutsceneStep jumps to the end of the row.
	            cutsceneStartX = ( focusSprite = player ).getCenterX() - 22528;
	            cutsceneStartY = focusSprite.getCenterY() - 22016;
	            cutsceneOffsetX = 0;
	            cutsceneOffsetY = 0;
	            setCamera( cutsceneStartX, cutsceneStartY );
	            cutsceneStep = moves.length;
	            done = true;
	         }
	         else if( cutsceneStep >= moves.length ) {
	            cameraMode = 0;
	            focusSprite = player;
	            done = true;
	         }
	         else if( cameraMode == 2 ) {
	            done = false;
	         } else {
	            switch( moves[ cutsceneStep + 1 ] ) {
	               case 0:
	               case 1:
	               case 2:
	                  setCamera( cutsceneStartX, cutsceneStartY );
	                  cameraMode = 3;
	                  done = advanceScript();
	                  break;
	               case 6:
	                  /* Follow the focused sprite */
	                  if( focusSprite == null ) {
	                     done = true;
	                     break;
	                  }
	                  computeCameraTarget();
	                  // A non-positive argument waits for the focused sprite's state[2] to reach
	                  // -1; otherwise the step lasts until the timer runs out.
	                  if( moves[ cutsceneStep + 2 ] <= 0 ) {
	                     if( focusSprite.state[ 2 ] != -1 ) {
	                        done = false;
	                        break;
	                     }
	                     done = advanceScript();
	                     break;
	                  }
	                  if( ( cutsceneTimer -= 100 ) > 0 ) {
	                     done = false;
	                     break;
	                  }
	                  done = advanceScript();
	                  break;
	               case 7:
	                  /* Wait */
	                  if( ( cutsceneTimer -= 100 ) > 0 ) {
	                     done = false;
	                     break;
	                  }
	                  done = advanceScript();
	                  break;
	               case 8:
	                  /* Shrink the visible area towards the centre */
	                  if( ++cutsceneTimer * 3 < 30 ) {
	                     int visibleWidth = 176 - 176 * cutsceneTimer * 3 / 30;
	                     int visibleHeight = 144 - 144 * cutsceneTimer * 3 / 30;
	                     int visibleLeft = 0 + ( 176 - visibleWidth ) / 2;
	                     int visibleTop = 32 + ( 144 - visibleHeight ) / 2;
	                     setClip( screenGraphics, 0, 32, 176, 144 );
	                     screenGraphics.setColor( 0 );
	                     fillRect( screenGraphics, 0, 32, 176, 144 );
	                     setClip( screenGraphics, visibleLeft, visibleTop, visibleWidth, visibleHeight );
	                     done = false;
	                     break;
	                  }
	                  done = advanceScript();
	                  break;
	               case 9:
	                  // This step never finishes on its own; only the skip key ends it.
	                  done = false;
	                  break;
	               default:
	                  done = advanceScript();
	                  break;
	            }
	         }
	         // On completion the message flags are cleared and the whole screen is redrawn.
	         if( done ) {
	            cheatsOn = false;
	            hasMessage = false;
	            redrawFlags = 0xFF;
	            return true;
	         }
	         return false;
	      }
	      case 168:
	         for( Actor listActor = layers[ 2 ] ;
	              listActor != null ;
	              listActor = listActor.next ) {
	            // Actors that also have flag 0x1000 do not block completion.
	            if( ( listActor.flags & 0x800 ) != 0 && ( listActor.flags & 0x1000 ) == 0 ) {
	               return false;
	            }
	         }
	         return true;
	      default:
	         return false;
	   }
	}

	private static boolean isActionAllowed() {
	   // Actions are blocked by each of these conditions: bit 2 in auto mode, bit 1 outside it,
	   // bit 4 while the player moves, bit 8 when currentLevel is positive, and bit 0x10 unless
	   // the player is in state 4 with flag 0x800.
	   if( ( controlFlags & 2 ) == 2 && onFoot || ( controlFlags & 1 ) == 1 && !onFoot || ( controlFlags & 4 ) == 4 && player.getSpeed() != 0 || ( controlFlags & 8 ) == 8 && currentLevel > 0 || ( controlFlags & 0x10 ) == 16 && ( player.state[ 0 ] != 4 || ( player.flags & 0x800 ) == 0 ) ) {
	      return false;
	   }
	   return true;
	}

    /*
     * Draws the step guidance layer of a game canvas and routes actor events into level-step logic. It
     * also keeps a four-slot priority table and manages actor lists. drawMarkers and drawOverlay read
     * the current step from missionScripts, the target rectangle fields and the camera offsets, then
     * paint arrows, rings, spot highlights and pointers onto screenGraphics. handleEvent is called by
     * actors when something happens to them; it forwards the event to actorList, then may clear or
     * restore missionTarget, run the next script or call failMission. resetLevel starts a step by
     * backing up bitState before marking its entry, so restoreLevelData can roll back every flag
     * change made since. The slot table is kept sorted by sortPriorities, which also feeds rivalRaceProgress
     * and playerRank.
     */


    private static byte[] rawData;
    private static byte[] packedData;
    private static byte[] extraData;
    private static byte subState;
    static boolean toggled;

    // ── graphics & rasterising ─────────────────────────────────────
   // Graphics for the 176×208 screen

    private static boolean suspended;
    private static boolean redrawPending;
    private boolean threadStarted;

    /** Frame tick counter; its low four bits drive the pulsing marker colours. */


    private static boolean visible;
    private static Image bufferImage;

    /** Per-type frame tables, indexed by an actor's {@code state[2]}. */


    /**
     * Offsets added to a map pixel position to get its screen position; the drawing code tests the
     * result against the 176-pixel width and the band from y 16 to y 172.
     */


    /**
     * When set, drawOverlay draws nothing.
     */


    // last position computed for a map marker
    private static int markerX, markerY;

    /**
     * The player-controlled hero actor.
     */


    /**
     * Target handed to every actorList entry on event code 4, while it is active or its state[6]
     * is 5 or 7.
     */

    
    /**
     * Actor never treated as the flashing target in drawOverlay, and compared with missionTarget to
     * choose which layer-3 actors get an indicator.
     */


    /**
     * Set to 1 when the step at absolute entry 1 starts; no other write to it appears here.
     */


    /**
     * Camera anchor X (pixel).
     */


    /**
     * Camera anchor Y (pixel).
     */


    /**
     * Icon sprite used for the arrow and map markers.
     */


    /**
     * Render-dirty flags; OR-ed together.
     */


    /**
     * Level configuration table; column 1 holds the step's condition code,
     * columns 2 and 3 a map position and column 4 an icon index (negative = none).
     */


    /**
     * Row index into {@link #missionScripts}; negative when no step is active.
     */


    /**
     * Offset of the current step's entries within its row.
     */


    /**
     * Condition code of the current step.
     */


    /**
     * Target rectangle X (8.8 fixed point).
     */


    /**
     * Target rectangle Y (8.8 fixed point).
     */


    /**
     * Target rectangle width in pixels.
     */


    /**
     * Target rectangle height in pixels.
     */


    /**
     * Arrow direction (0, 4, 8, ...); 255 or -1 draws a ring instead of arrows.
     */
    private static int cursorDirection;

    /**
     * Bitmask of the current step's control flags.
     */


    /**
     * X of a secondary rectangle (8.8 fixed point); -1 once it has timed out.
     */


    /**
     * Y of the secondary rectangle (8.8 fixed point).
     */


    /**
     * Width of the secondary rectangle.
     */


    /**
     * Height of the secondary rectangle.
     */


    /**
     * While set, a player event 8 calls failMission, and events from other active actors only
     * update the slot table.
     */


    /**
     * While set, both marker painters draw nothing, and a dying actor whose state[6] is 2 or 3
     * calls failMission.
     */


    /**
     * Threshold that an actor's state[16] must exceed before updateRaceStandings forces rivalRaceProgress to 127.
     */


    /**
     * Highest priority code held by a slot other than the player's.
     */


    /**
     * Index of the player's slot in {@link #battleSlots}.
     */


    /**
     * Priority codes for the four slots.
     */


    /**
     * Actor references for the four slots.
     */




    /**
     * Active HUD overlay string.
     */


    /**
     * Frame counter used for blink and pulse timing.
     */


    /**
     * Actor currently targeted by the step.
     */


    /**
     * Saved copy of {@link #missionTarget}.
     */
    private static Actor savedMissionTarget;

    /**
     * Decremented once for each counted target that dies during step codes 1 and 2; setting the
     * dead actor's spawnTag to -1 stops a second decrement.
     */
    static int activeCount;

    /**
     * Number of entries used in {@link #actorList}.
     */


    /**
     * Actors that receive every event passed to handleEvent; their death during a step calls
     * failMission.
     */
    static final Actor[] actorList;

    /**
     * At zero or below, drawOverlay also draws screen markers on the flashing target and
     * indicators on chosen layer actors.
     */


    /**
     * Nonzero while a step is in progress beyond its start; both painters and the step part of
     * handleEvent stop early while it is nonzero.
     */


    /**
     * Page of 30 entries in {@link #bitState}.
     */


    /**
     * Packed bitmask of level flags (two bits per level).
     */


    /**
     * Backup copy of {@link #bitState} taken at level setup time.
     */
    private static byte[] levelBackup;

    /**
     * Must be true for drawOverlay to draw anything.
     */


    /**
     * Heads of the four actor lists.
     */


    /**
     * Draws the marker around the current target rectangle, or the highlighted
     * spots of the current page when no step is active.
     */
    private static void drawMarkers() {
        // increment frame counter for blink/flicker timing
        interpStep++;
        // Counting interpStep before these checks keeps blink timing running even on frames where
        // nothing is drawn.
        if (hasFixedStart || missionResult != 0 || missionGroup < 0) {
            return;
        }
        // Only condition codes 40, 4, 8 and 88 have a target rectangle to frame.
        if (activeScript >= 0) {
            if (scriptOpcode != 40 && scriptOpcode != 4
                    && scriptOpcode != 8 && scriptOpcode != 88) {
                return;
            }
            // onlyLowFlags is 1 when controlFlags has no bits outside the low five; a negative
            // short sign-extends and never qualifies.
            int onlyLowFlags = (controlFlags | 0x1F) == 0x1F ? 1 : 0;
            int autoModeBlocked = (controlFlags & 0x02) == 0x02 && onFoot ? 1 : 0;
            // flag10Blocked is 1 when flag 0x10 is set and the player is not an active actor of state
            // 4.
            int flag10Blocked = (controlFlags & 0x10) != 0x10 || (player.state[0] == 4 && (player.flags & 0x800) != 0) ? 0 : 1;
            // The rectangle stays undrawn only when all three checks agree; drawOverlay uses the
            // inverse test to decide whether to draw its marker.
            if (onlyLowFlags == 1 && (autoModeBlocked == 1 || flag10Blocked == 1)) {
                return;
            }
            // convert 8.8 position to screen-relative pixel coords
            int localX = touchX >> 8;
            int localY = touchY >> 8;
            int screenX = localX + viewOffsetX;
            int screenY = localY + viewOffsetY;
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
                    if (scriptOpcode == 40 || boundW > 15) {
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
            screenX = (prevCheckpointX >> 8) + viewOffsetX;
            screenY = (prevCheckpointY >> 8) + viewOffsetY;
            if (screenX >= 176 || screenX + prevCheckpointW < 0 || screenY >= 172 || screenY + prevCheckpointH < 16) {
                return;
            }
            // From interpStep 4 on, the secondary rectangle's coordinates are set to -1;
            // interpStep 2 leaves them untouched.
            if (interpStep == 1 || interpStep == 3) {
                screenGraphics.setColor(0xFFFFFF);
            } else if (interpStep > 2) {
                prevCheckpointX = -1;
                prevCheckpointY = -1;
            }
            return;
        }
        // ── no active step: highlight the flagged spots of this page ──────────
        int baseIdx = missionGroup * 30;
        // Each page covers 30 entries, and row idx-baseIdx of missionScripts describes entry idx of
        // the page.
        int maxIdx = baseIdx + 30;
        for (int idx = baseIdx; idx < maxIdx; idx++) {
            // skip entries whose low flag bit is clear
            if (((bitState[idx / 4] & 0xFF) >> (idx % 4 << 1) & 1) != 1) {
                continue;
            }
            // convert map position to world pixel, then to screen-relative coords
            int cell = missionScripts[idx - baseIdx][3];
            int slot = missionScripts[idx - baseIdx][2];
            // computeX and computeY return 8.8 values, which is why both are shifted right by 8
            // below.
            markerX = computeX(cell, slot);
            markerY = computeY(cell, slot);
            int spotX = (markerX >> 8) + viewOffsetX;
            int spotY = (markerY >> 8) + viewOffsetY;
            // The spot is culled by its 26×14 size plus a 2-pixel margin.
            if (spotX > 176 || spotX + 26 + 2 < 0 || spotY > 172 || spotY + 14 + 2 < 16) {
                continue;
            }
            // colour pulses with the sine wave for a glowing effect
            int bright = cos(interpStep * 6 & 0xFF) * 255 / 256;
            screenGraphics.setColor(127 + (bright / 2), 191 + (bright / 4), 255);
            // In game state 10 the spot is a filled box; otherwise it is outlined and may carry an
            // icon.
            if (gameState == 10) {
                fillRect(screenGraphics, spotX, spotY, 26, 14);
            } else {
                // three nested ellipse outlines
                for (int ellipse = 0; ellipse < 3; ellipse++) {
                    // Each ellipse is one pixel further in and two pixels smaller, giving three
                    // nested rings 6 pixels below the spot's top.
                    drawArc(screenGraphics, spotX + ellipse, spotY + ellipse + 6,
                        26 - (ellipse << 1), 14 - (ellipse << 1), 0, 360);
                }
                int iconAnim;
                if ((iconAnim = missionScripts[idx - baseIdx][4]) < 0) {
                    continue;
                }
                // bobbing sine-wave animation on the icon above the spot
                int bob;
                // The icon is raised 16 pixels plus a sine-driven bob, then drawn centred 13
                // pixels across the 26-pixel spot.
                spotY -= 16 + ((bob = 8 * cos(interpStep * 10 & 0xFF) / 3) >> 8);
                // Icon indexes in the table are offset by 2 to reach the animation number.
                iconAnim += 2;
                iconSprite.setAnimation(iconAnim);
                iconSprite.x = spotX + 13;
                iconSprite.y = spotY + 14 + 6;
                iconSprite.paint(screenGraphics);
            }
        }
    }

    /**
     * Draws the pointers to the current target rectangle and target actors, or
     * to the flagged spots of the current page when no step is active.
     */
    private static void drawOverlay() {
        // Besides the drawMarkers checks, the overlay also hides after death or arrest,
        // on game over, or while input is off.
        if (hasFixedStart || missionResult != 0 || missionGroup < 0 || playerKilled || playerArrested || gameOver || !enableInput) {
            return;
        }
        if (activeScript >= 0) {
            if (scriptOpcode == 40 || scriptOpcode == 4
                    || scriptOpcode == 8 || scriptOpcode == 88) {
                int onlyLowFlags = (controlFlags | 0x1F) == 0x1F ? 1 : 0;
                int autoModeBlocked = (controlFlags & 0x02) == 0x02 && onFoot ? 1 : 0;
                int flag10Blocked = (controlFlags & 0x10) == 0x10 && (player.state[0] != 4 || (player.flags & 0x800) == 0) ? 1 : 0;
                // This is the inverse of the skip test in drawMarkers, so the screen marker and
                // the framed rectangle appear and vanish together.
                if (onlyLowFlags == 0 || autoModeBlocked == 0 && flag10Blocked == 0) {
                    screenGraphics.setColor(0xFF00FF);
                    setClip(screenGraphics, 0, 0, 176, 208);
                    // The marker points at the centre of the rectangle relative to the camera
                    // anchor.
                    drawMarker((touchX >> 8) - playerCellX + boundW / 2, (touchY >> 8) - playerCellY + boundH / 2, true);
                }
                // pulse intensity 0-255 from the frame counter
                int pulse = (int) ((frameTicks & 0xF) * 255L / 15L);
                screenGraphics.setColor(pulse, 0, pulse);
                // The indicator is aimed at the rectangle's centre in 8.8 units; 3072 lifts it 12
                // pixels.
                drawTargetIndicator(touchX + (boundW / 2 << 8), touchY + (boundH / 2 << 8) - 3072,
                    true, false, false, true);
                // Code 40 also needs pointers to actors, so only it continues past the rectangle.
                if (scriptOpcode != 40) {
                    return;
                }
            }
            // Pointers go to the flashing target when it is active and is not nearbyVehicle, or to
            // every type-9 actor when there is no target on codes 2 and 42.
            if (missionTarget != null && (missionTarget.flags & 0x800) != 0 && missionTarget != nearbyVehicle
                    || missionTarget == null && (scriptOpcode == 2 || scriptOpcode == 42)) {
                if (scriptOpcode != 1 && scriptOpcode != 2 && scriptOpcode != 3) {
                    screenGraphics.setColor(0xFFFF00);
                } else {
                    screenGraphics.setColor(0xFFFF00);
                }
                setClip(screenGraphics, 0, 0, 176, 208);
                // pulse intensity 0-255 from the frame counter
                int pulse = (int) ((frameTicks & 0xF) * 255L / 15L);
                if (missionTarget == null) {
                    // point at every active actor of type 9
                    if (scriptOpcode != 2 && scriptOpcode != 42) {
                        return;
                    }
                    // All four layer lists are walked, and only active actors other than the
                    // player with state[0] 9 are marked.
                    for (int layer = 0; layer < 4; layer++) {
                        for (Actor actor = layers[layer]; actor != null; actor = actor.next) {
                            if ((actor.flags & 0x800) == 2048
                                && actor != player
                                && actor.state[0] == 9) {
                                int actorCenterX = actor.getCenterX();
                                int actorCenterY = actor.getCenterY();
                                screenGraphics.setColor(0xFF0000);
                                // Edges come back in 8.8 units, so they are shifted to pixels
                                // before being made camera-relative.
                                drawMarker((actorCenterX >> 8) - playerCellX,
                                    (actorCenterY >> 8) - playerCellY, true);
                                screenGraphics.setColor(pulse, 0, 0);
                                drawTargetIndicator(actorCenterX, actorCenterY - 3072,
                                    false, false, false, false);
                            }
                        }
                    }
                    return;
                }
                // ── single target actor ───────────────────────────────────────
                int targetCenterX = missionTarget.getCenterX();
                int targetCenterY = missionTarget.getCenterY();
                // Codes 1 and 3 pulse red; all other codes pulse yellow.
                if (scriptOpcode != 1 && scriptOpcode != 3) {
                    screenGraphics.setColor(pulse, pulse, 0);
                } else {
                    screenGraphics.setColor(pulse, 0, 0);
                }
                drawMarker((targetCenterX >> 8) - playerCellX, (targetCenterY >> 8) - playerCellY, true);
                // The last argument is false only for code 40.
                drawTargetIndicator(targetCenterX, targetCenterY - 3072, false, false, false, scriptOpcode != 40);
                return;
            }
            // Codes 96 and 144 draw no actor pointers.
            if (scriptOpcode == 96 || scriptOpcode == 144) {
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
                    if ((scriptOpcode == 2 && actor.state[0] == 9)
                            || scriptOpcode == 3) {
                        screenGraphics.setColor(0xFF0000);
                    } else {
                        screenGraphics.setColor(0xFFFF00);
                    }
                    setClip(screenGraphics, 0, 0, 176, 208);
                    int pointedX = actor.getCenterX();
                    int pointedY = actor.getCenterY();
                    if (hintTimer <= 0 && missionTarget == actor) {
                        drawMarker((pointedX >> 8) - playerCellX, (pointedY >> 8) - playerCellY, true);
                    }
                    // pulse intensity 0-255 from the frame counter
                    int pulse = (int) ((frameTicks & 0xF) * 255L / 15L);
                    if ((scriptOpcode == 2 && actor.state[0] == 9)
                            || scriptOpcode == 3) {
                        screenGraphics.setColor(pulse, 0, 0);
                    } else {
                        screenGraphics.setColor(pulse, pulse, 0);
                    }
                    // Indicators are drawn only while hintTimer is 0 or below, for layer-3 actors on codes
                    // 32 and 40 or for layer-0 actors on code 16; on layer 3 the actor must be the
                    // target when there is no nearbyVehicle, while if nearbyVehicle is set it must
                    // differ from the target.
                    if (hintTimer <= 0 && ((nearbyVehicle == null && actor == missionTarget
                            || nearbyVehicle != null && nearbyVehicle != missionTarget)
                        && layer == 3
                        && (scriptOpcode == 32 || scriptOpcode == 40)
                        || (scriptOpcode == 16 && layer == 0))) {
                        drawTargetIndicator(pointedX, pointedY - 3072, false, false, false,
                            !first && scriptOpcode != 40);
                    }
                    if (!first) {
                        first = true;
                    }
                }
            }
        } else {
            // ── no active step: point at the flagged spots of this page ──────
            int pageStart = missionGroup * 30;
            int pageEnd = pageStart + 30;
            for (int idx = pageStart; idx < pageEnd; idx++) {
                if (((bitState[idx / 4] & 0xFF) >> (idx % 4 << 1) & 1) != 1) {
                    continue;
                }
                // Uses the same page-relative row and low-bit test as the spot highlights in
                // drawMarkers.
                int spotCell = missionScripts[idx - pageStart][3];
                int spotSlot = missionScripts[idx - pageStart][2];
                int spotX = computeX(spotCell, spotSlot) >> 8;
                int spotY = computeY(spotCell, spotSlot) >> 8;
                screenGraphics.setColor(0xA0FF);
                setClip(screenGraphics, 0, 0, 176, 208);
                drawMarker(spotX - playerCellX, spotY - playerCellY, true);
                // Precedence makes these (spotX + 12) << 8, aiming 12 pixels right and down of the
                // spot in 8.8 units; the fifth argument is true for the last ten entries of a
                // page.
                drawTargetIndicator(spotX + 12 << 8, spotY + 12 << 8, false, true, idx - pageStart >= 20, false);
            }
        }
    }

    /**
     * Raises rivalRaceProgress when the actor's state[16] has run past the end of its routeScripts row and
     * beyond playerRaceProgress, then resorts the slot table.
     */
    public static void updateRaceStandings(Actor actor) {
        // state[16] past the end of its routeScripts row and above playerRaceProgress raises rivalRaceProgress to the maximum
        if (actor.state[16] >= routeScripts[actor.state[2]].length
                && actor.state[16] > playerRaceProgress) {
            // 127 is the largest byte value, so no slot code can raise rivalRaceProgress further
            // afterwards.
            rivalRaceProgress = 127;
        }
        sortPriorities();
    }

    /**
     * Sorts the battle-slot priority table in descending order, keeping
     * {@link #slotProgress} and {@link #battleSlots} in sync.
     * Also records the index of the player's own slot in {@link #playerRank}.
     */
    private static void sortPriorities() {
        // exchange sort (descending)
        for (int a = 0; a < 3; a++) {
            // Swapping only on a strict less-than moves a slot only when a later slot has a larger
            // code; removed slots hold -1 and sink to the end.
            for (int b = a + 1; b < 4; b++) {
                if (slotProgress[a] < slotProgress[b]) {
                    byte swapCode = slotProgress[a];
                    slotProgress[a] = slotProgress[b];
                    slotProgress[b] = swapCode;
                    Actor swapSlot = battleSlots[a];
                    battleSlots[a] = battleSlots[b];
                    battleSlots[b] = swapSlot;
                }
            }
        }
        // raise rivalRaceProgress to the highest code of any slot other than the player's
        for (int s = 0; s < 4; s++) {
            // rivalRaceProgress is only ever raised here, never lowered, so it keeps the highest code seen
            // across calls.
            if (battleSlots[s] != player && rivalRaceProgress < slotProgress[s]) {
                rivalRaceProgress = slotProgress[s];
            }
        }
        // record player's own slot
        byte playerSlot;
        // The player must occupy one of the four slots; otherwise this scan runs past the end of
        // battleSlots and throws.
        for (playerSlot = 0; battleSlots[playerSlot] != player; playerSlot++);
        if (playerRank != playerSlot) {
            playerRank = playerSlot;
            // Flag 0x4 of redrawFlags (bottom-right counter) marks the player's rank change for repaint.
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
    public static void handleEvent(Actor sprite, int eventId) {
        // pass the event on to every actor in actorList
        if (followerCount > 0) {
            // Events 1, 2 and 4 are forwarded before any step check, so listed actors react even
            // when no step is active.
            for (int r = 0; r < followerCount; r++) {
                if (eventId == 1) {
                    actorList[r].processCommand(1, sprite);
                    // After command 1, flags 0x200000 and 0x100 are cleared on each listed actor.
                    actorList[r].flags &= ~0x200100;
                } else if (eventId == 2) {
                    actorList[r].processCommand(0x202, sprite);
                    // Command 0x202 is followed by an immediate tick so its effect shows this
                    // frame.
                    actorList[r].tick();
                } else if (eventId == 4 && lockedTarget != null
                    && ((lockedTarget.flags & 0x800) == 0x800
                      || lockedTarget.state[6] == 7 || lockedTarget.state[6] == 5)) {
                    actorList[r].setState((byte) 3, lockedTarget);
                }
            }
        }

        // Everything below depends on an active step row.
        if (activeScript < 0) return;

        // ── an active actor of actorList died ────────────────────────────────
        if (followerCount > 0 && sprite.stats[0] <= 0) {
            for (int r = 0; r < followerCount; r++) {
                if (sprite == actorList[r] && (sprite.flags & 0x800) != 0) {
                    failMission();
                    return;
                }
            }
        }

        // ── special actor (flag 0x1000) death ────────────────────────────────
        if ((sprite.flags & 0x1000) == 0x1000 && sprite.stats[0] <= 0) {
            failMission();
            return;
        }

        // ── actor of kind 2 or 3 died while hasFixedStart is set ────────────
        if (hasFixedStart && (sprite.state[6] == 2 || sprite.state[6] == 3)
                && sprite.stats[0] <= 0) {
            failMission();
            return;
        }

        // While missionResult is nonzero, no further step logic runs for this event.
        if (missionResult != 0) return;

        short[] row = missionScripts[activeScript];
        // The step's entries start after scriptOffset, so row[rowStart + 1] holds the step's
        // control flags.
        int rowStart = scriptOffset + 1;

        // ── player-specific checks ───────────────────────────────────────────
        if (sprite == player) {
            if (inBattle && eventId == 8) {
                failMission();
                return;
            }
            switch (eventId) {
            case 1:
                // Event 1 stores the current target in savedMissionTarget so that event 2 can restore
                // it.
                savedMissionTarget = missionTarget;
                if (scriptOpcode == 32 && (sprite.flags & 0x800) != 0
                        && sprite == missionTarget) {
                    missionTarget = null;
                    // On code 32 the player being the active target finishes the step at once;
                    // returning skips the checks for other actors.
                    advanceMissionScript();
                    return;
                }
                if (scriptOpcode == 40
                        && (sprite.flags & 0x800) != 0
                        && sprite == missionTarget) {
                    // Code 40 only drops the target here and falls through to the active-actor
                    // checks.
                    missionTarget = null;
                }
                if (scriptOpcode == 33) {
                    missionTarget = null;
                    advanceMissionScript();
                }
                break;
            case 2:
                missionTarget = savedMissionTarget;
                // player overlaps the target rectangle
                if (scriptOpcode == 4 && (sprite.flags & 0x4000) != 0
                        && sprite.overlapsRect(touchX, touchY,
                                touchX + (boundW << 8), touchY + (boundH << 8))) {
                    barValue = 7000;
                    barMax = 7000;
                    barLabel = getString(68);
                    sprite.flags |= 4;
                    // Bit 0x20 of redrawFlags asks for the HUD label to be repainted.
                    redrawFlags |= 0x20;
                }
                if (scriptOpcode == 34) {
                    missionTarget = null;
                    advanceMissionScript();
                }
                break;
            case 14:
                if (scriptOpcode == 41) {
                    // 22528 and 22016 are 88 and 86 shifted left by 8; 88 is half of the 176-pixel
                    // screen width.
                    setCamera(player.posX - 22528, player.posY - 22016);
                    missionTarget = null;
                    advanceMissionScript();
                }
                break;
            }
        }

        // ── other active actors ──────────────────────────────────────────────
        if ((sprite.flags & 0x800) == 0x000) return;

        if (inBattle) {
            // remove the actor from the slot table
            if (eventId == 8) {
                for (int s = 0; s < battleSlots.length; s++) {
                    if (battleSlots[s] == sprite) {
                        battleSlots[s] = null;
                        slotProgress[s] = -1;
                        // Resorting right after clearing moves the -1 code to the end and rechecks
                        // the player's slot index.
                        sortPriorities();
                    }
                }
            }
            return;
        }

        switch (scriptOpcode) {
        case 1:
        case 2:
            // Only deaths matter for codes 1 and 2; other events from active actors change
            // nothing.
            if (sprite.stats[0] <= 0) {
                if (sprite == missionTarget) {
                    if (sprite.spawnTag >= 0) {
                        activeCount--;
                        sprite.spawnTag = -1;
                    }
                    missionTarget = null;
                }
                int nextFlags = row[rowStart + 1];
                // Flag 0x02 with onFoot, or flag 0x10 while the player is not an active state-4
                // actor, makes any death end the step.
                if ((nextFlags & 0x02) == 0x02 && onFoot
                        || (nextFlags & 0x10) == 0x10
                            && (player.state[0] != 4 || (player.flags & 0x800) == 0)) {
                    failMission();
                }
                // When checkScriptCondition holds without onFoot, the player is stopped and sent
                // command 2; both paths return here, without the restart below.
                if (checkScriptCondition() && !onFoot) {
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
            if (sprite == missionTarget) missionTarget = null;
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

        failMission();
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
     * Starts the step in {@link #activeScript}: resets counters, reads its condition
     * code from {@link #missionScripts}, backs up {@link #bitState} and sets both
     * flag bits of the step's entry.
     */
    private static void resetLevel() {
        scriptOffset  = 0;
        missionResult  = 0;
        messageTimer  = 0;
        activeCount   = 0;
        // Column 1 of the step's row supplies its condition code.
        scriptOpcode = missionScripts[activeScript][1];
        // The step's records run from here on (advanceMissionScript waits while this is false).
        scriptRunning = true;

        // absolute entry index in the packed bitState array
        int entryIndex = activeScript + missionGroup * 30;
        int byteIdx = entryIndex / 4;

        if (entryIndex == 1) difficultyLevel = 1;

        // back up current bitState, then set the bit pair for this entry to 0b11
        System.arraycopy(bitState, 0, levelBackup, 0, bitState.length);
        bitState[byteIdx] &= ~(3 << ((entryIndex % 4) << 1));
        // Both bits set mark the entry as started; the painters test only the low bit.
        bitState[byteIdx] |= 3 << ((entryIndex % 4) << 1);

        // move the secondary rectangle off screen
        prevCheckpointX = -176;
        prevCheckpointY = -208;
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
     * equals {@code type} (any type when negative) and whose spawnTag equals
     * {@code id}, or {@code null}.
     */
    public static Actor findActor(int layer, int type, int id) {
        Actor actor = layers[layer];
        while (actor != null) {
            // A negative type skips the type test; inactive actors, those without flag 0x800,
            // never match.
            if ((type >= 0 && actor.state[0] != type)
                    || (actor.flags & 0x800) != 0x800
                    || actor.spawnTag != id) {
                actor = actor.next;
                continue;
            }
            return actor;
        }
        return null;
    }

    /*
     * Runs the game's scripted sequences. advanceMissionScript walks an array of records, each a length word
     * followed by an opcode and its arguments, and applies each opcode to shared static state: the
     * player, the actor lists, the camera, the on-screen counter, and the dialog and menu fields.
     * Opcodes that finish at once call advanceMissionScript again to reach the next record. Opcodes that need
     * time or input return instead, so a later call resumes after them. Opcode 176 runs a second,
     * nested record format from sceneSetupTables that creates, moves, retags or swaps actors and sets
     * music, rank and event values. All state is static, so every caller shares one script position,
     * one current actor and one set of counters.
     */


    /**
     * Keeps the script state in static fields, so the interpreter below reads and writes the same
     * values as the rest of the game without needing an instance.
     */

    private static int[] npcBaseStats;
    private static int[] rankThresholds;
    private static byte[] mapBuffer;
    private static byte[] tileBuffer;
    private static byte[] layerBuffer;
    private static byte[] collisionBuffer;
    private static int stageIndex;
    /**
     * `scriptTimer` is reset to zero when a battle script aborts because a rival is ahead.
     */

    private static boolean skipRequested;
    private static Image screenBuffer;
    private static boolean loading;
    static int dialogPhase;
    private static long fadeStartTime;
    private static boolean fading;
    public static boolean finalDialog;
    public static boolean cinematicMode;
    private static int fadeType;
    /**
     * The player actor set aside while another actor stands in as `player`. Spawn type 13 stores it here and swaps a new actor in, and
     * spawn type 14 swaps it back.
     */

    static Actor savedPlayer;
    /**
     * Set to levelIndex when a script starts a regular battle.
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
    static boolean specialBattle;
    private static int dialogPortrait;
    private static int dialogSide;
    private static boolean scriptedMovement;
    /**
     * `redrawFlags` is a bit mask of redraw requests. Waiting script records set 0x20, a rank change sets 0x10, and
     * player swaps and the end of a cinematic set all eight low bits.
     */
    private static boolean blockInput;
    /**
     * One record stream per script id. Each record is a length word counting the opcode and its
     * arguments, followed by those words.
     */
    /**
     * Tables for opcode 176, laid out the same way: a length word, then a type word and its
     * arguments.
     */
    /**
     * Index of the length word of the record last taken. each pass of advanceMissionScript first steps past
     * that record.
     */

    /**
     * `scriptOpcode` is the opcode of the record being run. Its prior value is read before it is replaced, so dialog
     * records can tell what came before them.
     */
    private static int targetX;
    private static int targetY;
    /**
     * First argument of the current record, or zero when the record ends at its opcode.
     */
    private static short scriptArg;
    static boolean menuOpen;
    static boolean arenaMode;
    /**
     * `battleSlots`: enemies spawned in battle formation, indexed by spawn order.
     */

    private static boolean counterExpired;
    static Actor scriptActor;
    /**
     * Running number handed out as the spawn tag of each spawned actor whose 0x800 bit is set.
     * In battle it also picks the formation place and the battleSlots entry.
     */
    static int spawnIndex;
    private static int dialogOffset;
    private static int stepDelay;
    private static boolean waitingForKey;
    private static boolean possessionActive;
    private static boolean autoWalk;
    private static boolean eventFlag;
    /**
     * The same array as `layers` (see the static initializer): heads of linked actor lists joined through Actor.next. advanceMissionScript walks indexes 0 to 3
     * and removes actors by list index.
     */
    static final Actor[] actorLists;
    private static int musicId;
    private static int ambienceId;
    private static int paletteId;
    static int arenaX;
    static int arenaY;
    public static int scrollSpeed;
    private static int menuType;
    static Actor cameraFocus;
    private static int effectIndexCount;
    private static int animationIndex;

    /**
     * Clears what an earlier battle left before a new one is set up: no formation place is taken,
     * and the running spawn number, which indexes battleSlots, starts again at 0. The player's
     * first race point is taken from the route.
     */
    private static void loadBattleData() {
        for (int i = 0; i < battleSlots.length; i++) {
            battleSlots[i] = null;
        }
        spawnIndex = 0;
        resetSource();
    }

    /**
     * Prepares the reload into a battle. No key carries over, and animSpeed leaves -1: with -1
     * the loader makes a full load, which drops inBattle and the battle slots.
     */
    private static void startBattle() {
        clearKeys();
        animSpeed = 0;
    }

    // Runs script records (length, opcode, arguments) until one has to wait.
    public static void advanceMissionScript() {
        // The loop only repeats for opcodes 192 and 193, which go on to the next record in the
        // same call. Every other path returns, or breaks out of the switch to the final return.
        while (true) {
            // Nothing runs while the script is paused or no script is selected. Spawn records
            // pause it when they give an actor a script of its own.
            if (!scriptRunning) {
                return;
            }
            if (activeScript < 0) {
                return;
            }
            // Steps from the length word of the record just done to the next one, and points pos
            // at its opcode. For example, a record at index 0 with length 3 covers indexes 0 to 3,
            // so scriptPos becomes 4 and the opcode is read at index 5.
            int pos = (scriptOffset += missionScripts[activeScript][scriptOffset] + 1) + 1;
            // Checked before any record runs, so a lost race stops as soon as a rival's progress
            // passes the player's or hits 127, the largest byte value.
            if (inBattle && (rivalRaceProgress > playerRaceProgress || rivalRaceProgress == 127)) {
                scriptTimer = 0;
                failMission();
                return;
            }
            // Past the end of the script: in a battle the player goes back to mode 0 before the
            // script is finished.
            if (pos > missionScripts[activeScript].length) {
                if (inBattle) {
                    player.setSpeed(0);
                }
                winMission();
                return;
            }
            short[] script = missionScripts[activeScript];
            // Kept so a dialog record can tell whether it directly follows another dialog or
            // opcode 144.
            int previousOp = scriptOpcode;
            scriptOpcode = script[pos];
            if (pos + 1 < missionScripts[activeScript].length) {
                scriptArg = script[pos + 1];
            } else {
                scriptArg = 0;
            }
            // Every record restarts the step delay at 1500, whatever its opcode.
            stepDelay = 1500;
            // Opcodes that call advanceMissionScript again finish at once and chain to the next record, each
            // chained record adding one level of recursion. Opcodes that only break keep this
            // record current and end at the shared return below, so the script waits for the next
            // call.
            switch (scriptOpcode) {
                case 1:
                    // Picks the list-2 actor whose tag matches the argument and locks onto it.
                    scriptActor = findActor(2, -1, script[pos + 1]);
                    followTarget();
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
                        advanceMissionScript();
                        break;
                    }
                    scriptActor.flags |= 4;
                    followTarget();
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
                    barValue = scriptActor.stats[0];
                    barMax = scriptActor.stats[1];
                    barLabel = getString(74);
                    break;
                case 8:
                    centerOn(script[pos + 3], script[pos + 2]);
                    scriptActor = null;
                    break;
                case 16:
                    // Searches with a first argument of 0 and a second of 2, using the tag at
                    // pos+2.
                    scriptActor = findActor(0, 2, script[pos + 2]);
                    followTarget();
                    break;
                case 32:
                    // A missing actor ends the whole script instead of skipping the record.
                    if ((scriptActor = findActor(3, -1, script[pos + 1])) == null) {
                        failMission();
                        return;
                    }
                    followTarget();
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
                        advanceMissionScript();
                        break;
                    }
                case 36:
                    // Script 0 reloads assets before the fade starts.
                    if (activeScript == 0) {
                        loadAssets(false);
                    }
                    startTransition(false);
                    // The fade is timed from now, and its kind comes from the first argument.
                    fading = true;
                    fadeStartTime = System.currentTimeMillis();
                    fadeType = script[pos + 1];
                    advanceMissionScript();
                    break;
                case 37:
                    // A tag of -1 clears the whole layer. Any other tag removes the first actor in
                    // the list whose non-negative spawnTag equals it.
                    if (script[pos + 2] != -1) {
                        short listIndex = script[pos + 1];
                        short tag = script[pos + 2];
                        Actor following;
                        for (Actor actor = actorLists[listIndex]; actor != null; actor = following) {
                            // The next link is read before any removal, so the walk never depends
                            // on a removed actor's link.
                            following = actor.next;
                            if (actor.spawnTag >= 0 && actor.spawnTag == tag) {
                                releaseActor(listIndex, actor);
                                break;
                            }
                        }
                    } else {
                        clearLayer(script[pos + 1], false);
                    }
                    advanceMissionScript();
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
                    startTransition(false);
                    advanceMissionScript();
                    break;
                case 40:
                    centerOn(script[pos + 3], script[pos + 2]);
                    break;
                case 43:
                    // A message already on screen is not replaced. Otherwise the text shows for
                    // 3000 and is also kept in currentSfx, and the record waits.
                    if (hintTimer == 0) {
                        hintText = currentSfx = getString(script[pos + 1]);
                        hintTimer = 3000;
                    }
                    break;
                case 44:
                    waitingForKey = true;
                    break;
                case 56:
                    // A counter that has run out restarts from zero. For example, a value of -200
                    // with an argument of 5 becomes 5000, and the maximum becomes 5000 too.
                    if (messageTimer <= 0) {
                        messageTimer = 0;
                        barMax = 0;
                    }
                    messageTimer += script[pos + 1] * 1000;
                    // With no actor bound to the counter, the maximum grows by the same amount and
                    // the second argument's text becomes the label.
                    if (barValue < 0) {
                        barMax += script[pos + 1] * 1000;
                        barLabel = getString(script[pos + 2]);
                    }
                    advanceMissionScript();
                    break;
                case 64:
                    messageTimer = 0;
                    barValue = -1;
                    advanceMissionScript();
                    break;
                case 72:
                    // Starts a fresh countdown of the given units in milliseconds, with no label
                    // and no maximum, and turns input off. The record then waits.
                    messageTimer = script[pos + 1] * 1000;
                    barValue = -1;
                    barLabel = "";
                    barMax = 0;
                    counterExpired = false;
                    enableInput = false;
                    break;
                case 80:
                    // The race takes route (routeScripts row) arg 2, with the player's progress at 0
                    // and the rivals' at -1.
                    raceRoute = script[pos + 2];
                    playerRaceProgress = 0;
                    rivalRaceProgress = -1;
                    loadBattleData();
                    // Script ids whose remainder modulo 30 is 20 to 29 only flag a special battle
                    // and reset the dialog phase. For example, script 52 gives 22 and takes this
                    // path, while script 47 gives 17 and starts a normal battle. Both paths return
                    // without setting the redraw bit.
                    if (activeScript % 30 >= 20) {
                        specialBattle = true;
                        dialogPhase = 0;
                        return;
                    }
                    startBattle();
                    inBattle = true;
                    // The area in use is recorded in returnArea before state 6 is set.
                    returnArea = levelIndex;
                    setState(6);
                    return;
                case 88:
                    // Sets the counter to 4000 (the 3-2-1 start) and the rivals' progress to -1,
                    // then waits.
                    messageTimer = 4000;
                    rivalRaceProgress = -1;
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
                    dialogText = getString(script[pos + 1]);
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
                        advanceScript();
                        menuOpen = true;
                        // The player returns to mode 0 unless its 0x100 bit is set. Bits 0x40 and
                        // 0x80 are always cleared, and the buffer is refreshed afterwards.
                        if ((player.flags & 0x100) == 0) {
                            player.setSpeed(0);
                        }
                        player.flags &= ~0xc0;
                        player.updateSpriteIndex();
                        break;
                    }
                case 128:
                    // Works like opcode 43, with three differences: the duration is the second
                    // argument times 1500 (2 gives 3000), currentSfx is left as it was, and the
                    // script goes on at once.
                    if (hintTimer == 0) {
                        hintText = getString(script[pos + 1]);
                        hintTimer = script[pos + 2] * 1500;
                    }
                    advanceMissionScript();
                    break;
                case 160:
                    // Resets the player's flags and targets and marks the whole screen dirty
                    // before the arena is built.
                    player.flags = 2;
                    interactionTarget = null;
                    target = null;
                    redrawFlags = 255;
                    // Arena origin in fixed point with 8 fractional bits, which the later shifts
                    // by 8 turn into camera pixels.
                    arenaX = computeX(script[pos + 3], script[pos + 2]);
                    arenaY = computeY(script[pos + 3], script[pos + 2]);
                    // The player is first put at offsets 45056 and 44032 from the origin, which
                    // are 176 and 172 pixels. The camera is set to the midpoint of origin and
                    // player for one updateCamera pass, then snapped to the origin itself.
                    player.posX = arenaX + 45056;
                    player.posY = arenaY + 44032;
                    cameraX = (arenaX + player.posX >> 8) / 2;
                    cameraY = (arenaY + player.posY >> 8) / 2;
                    updateCamera();
                    cameraX = arenaX >> 8;
                    cameraY = arenaY >> 8;
                    // The player then moves to the centre of the second area. Half the area's
                    // pixel size is shifted left by 8 to match, so a width of 40 adds 20 << 8 =
                    // 5120.
                    player.posX = computeX(script[pos + 5], script[pos + 4]) + (getAreaWidth(script[pos + 5], script[pos + 4]) / 2 << 8);
                    player.posY = computeY(script[pos + 5], script[pos + 4]) + (getAreaHeight(script[pos + 5], script[pos + 4]) / 2 << 8);
                    arenaMode = true;
                    initView(70, 68, 36, 36, 5, 2, 3000, 500);
                    advanceMissionScript();
                    break;
                case 168:
                    // Counter and maximum both start at the given units times 1000, labelled with
                    // text 76, and the record waits.
                    barMax = messageTimer = script[pos + 1] * 1000;
                    barValue = -1;
                    barLabel = getString(76);
                    break;
                case 176:
                    {
                        // Each table record is a length word, then a type and its arguments. at
                        // moves onto the type, then jumps by the length to the next length word.
                        short tableId = script[pos + 1];
                        short[] table = sceneSetupTables[tableId];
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
                                        // size. Each spawnTable entry spans three shorts, the
                                        // first being the sprite set and the second the variant.
                                        int x = (computeX(table[at + 3], table[at + 2]) >> 8) + getAreaWidth(table[at + 3], table[at + 2]) / 2;
                                        y = (computeY(table[at + 3], table[at + 2]) >> 8) + getAreaHeight(table[at + 3], table[at + 2]) / 2;
                                        actor = obtainActor(3);
                                        short spriteIndex = spawnTable[table[at + 1] * 3];
                                        short variant = spawnTable[table[at + 1] * 3 + 1];
                                        actor.init((byte) 6, x, y, sprites[spriteIndex], variant, (byte) 1, 2051, 3300, 500, 40, -1);
                                        actor.setDirection(table[at + 4]);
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
                                        short spriteIndex = spawnTable[table[at + 1] * 3];
                                        short variant = spawnTable[table[at + 1] * 3 + 1];
                                        (actor = obtainActor(3))
                                                .init((byte) 7, -1, y, sprites[spriteIndex], variant, (byte) 1, 2051, 3300, 500, 40,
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
                                            pathMask = pathNodes[row][column * 7 + 2];
                                            actor.setDirection(table[at + 4]);
                                            actor.setPositionFromTile(row, column, side);
                                        } else {
                                            actor.setDirection(table[at + 4]);
                                            actor.setPositionNegated(row, column);
                                        }
                                        actor.updateSpriteIndex();
                                        // state[15] keeps the direction state[1] held before the
                                        // actor is aligned.
                                        actor.state[15] = actor.state[1];
                                        actor.updateWaypoint(row, column, side);
                                        // Direction 4 in state[1] gives (256 - 64) << 8 = 49152.
                                        actor.heading = 256 - (actor.state[1] << 4) << 8;
                                        if (inBattle) {
                                            // line the enemies up in formation behind each other
                                            int smallerSize = Math.min(actor.stats[4], actor.stats[5]);
                                            // Spacing is twice the larger of stats[4] and
                                            // stats[5]. dirX and dirY are only the signs of the
                                            // direction vector read from Actor.facingVectors.
                                            int spacing = Math.max(actor.stats[4], actor.stats[5]) << 1;
                                            int dirX = Actor.facingVectors[actor.state[1] << 1] > 0 ? 1 : Actor.facingVectors[actor.state[1] << 1] == 0 ? 0 : -1;
                                            int dirY = Actor.facingVectors[(actor.state[1] << 1) + 1] > 0 ? 1
                                                    : Actor.facingVectors[(actor.state[1] << 1) + 1] == 0 ? 0 : -1;
                                            // Each enemy is pushed spawnIndex + 2 spacings along
                                            // its facing, and odd indexes also shift by 1.5 times
                                            // the smaller size with the axes swapped. For example,
                                            // facing +x with spacing 20, index 1 moves 60 in x and
                                            // 1.5 times the smaller size in y.
                                            actor.posX += dirX * (spawnIndex + 2) * spacing;
                                            actor.posY += dirY * (spawnIndex + 2) * spacing;
                                            if ((spawnIndex & 1) != 0) {
                                                actor.posX += dirY * (smallerSize * 3) / 2;
                                                actor.posY += dirX * (smallerSize * 3) / 2;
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
                                                offsetX = Actor.computePathX(targetRow, targetColumn, side, 0) - actor.posX;
                                                offsetY = Actor.computePathY(targetRow, targetColumn, side, 0) - actor.posY;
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
                                                actor.posX += offsetX * step / 5;
                                                actor.posY += offsetY * step / 5;
                                                blocked = false;
                                                for (Actor other = actorLists[3]; other != null; other = other.next) {
                                                    if (other != actor && other.overlaps(actor)) {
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
                                        actor = obtainActor(2);
                                        if (table[at] == 2) {
                                            actor.init((byte) 9, x, y, sprites[table[at + 1]],
                                                    table[at + 2] == -1 ? 0 : table[at + 2], (byte) 1, 2049, npcBaseStats[0],
                                                    85, (table[at + 2] == -1 ? 8 : 1) * 35, table[at + 7]);
                                        } else {
                                            actor.init((byte) 9, x, y, sprites[table[at + 1]], table[at + 2], (byte) 1, 6145,
                                                    npcBaseStats[0], 85, 35, table[at + 7]);
                                        }
                                        actor.state[3] = (byte) table[at + 5];
                                        // A script index of 0 or more pauses the main script.
                                        // Actor.unfinishedScripts is first raised from a negative value to
                                        // 0, then counts this actor, which starts with scriptFinished
                                        // false.
                                        if (table[at + 7] >= 0) {
                                            scriptRunning = false;
                                            if (Actor.unfinishedScripts < 0) {
                                                Actor.unfinishedScripts = 0;
                                            }
                                            Actor.unfinishedScripts++;
                                            actor.scriptFinished = false;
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
                                        actor.setState((byte) table[at + 6], player);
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
                                        (actor = obtainActor(0))
                                                .init((byte) 2, x, y, sprites[table[at + 1]], table[at + 2], (byte) 0, 2048);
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
                                        if ((actor.flags & 0x800) != 0 && actor.spawnTag == table[at + 1]) {
                                            scriptActor = actor;
                                            break;
                                        }
                                    }
                                    if (actor == null) {
                                        for (actor = actorLists[3]; actor != null; actor = actor.next) {
                                            if ((actor.flags & 0x800) != 0 && actor.spawnTag == table[at + 1]) {
                                                scriptActor = actor;
                                                break;
                                            }
                                        }
                                    }
                                    if (actor != null) {
                                        actor.state[2] = (byte) table[at + 2];
                                        // A new script pauses the main one and is counted in
                                        // Actor.unfinishedScripts, as for types 2 and 3.
                                        if (actor.state[2] >= 0) {
                                            scriptRunning = false;
                                            if (Actor.unfinishedScripts < 0) {
                                                Actor.unfinishedScripts = 0;
                                            }
                                            Actor.unfinishedScripts++;
                                            actor.scriptFinished = false;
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
                                                if ((actor.flags & 0x800) == 0 || actor.spawnTag != table[at + 1]) {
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
                                        queueTrack(9);
                                    }
                                    if ((rank = table[at + 1]) > 0) {
                                        rankThreshold = rankThresholds[rank - 1] + 10;
                                    } else {
                                        rankThreshold = 0;
                                    }
                                    redrawFlags |= 0x10;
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
                                        actor = obtainActor(3);
                                        short spriteIndex = spawnTable[table[at + 1] * 3];
                                        short variant = spawnTable[table[at + 1] * 3 + 1];
                                        actor.init((byte) 4, x, y, sprites[spriteIndex], variant, (byte) 1, 2051, 3300, 500, 40, -1);
                                        actor.setDirection(table[at + 4]);
                                        // the new actor takes over from the player until opcode 14
                                        savedPlayer = player;
                                        // The player's slot is released and its state[9] and
                                        // state[10] are reset to 0 and -1 before the new actor
                                        // becomes player and camera focus.
                                        freeNode(player.state[10], player.state[9]);
                                        player.state[9] = 0;
                                        player.state[10] = -1;
                                        player = actor;
                                        cameraFocus = actor;
                                        ownPlayerActive = false;
                                        actor.updateSpriteIndex();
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
                                        player.posX = x << 8;
                                        player.posY = y << 8;
                                        setCamera(player.posX - 22528, player.posY - 22016);
                                        player.updateSpriteIndex();
                                        // A fresh slot is taken and state[10] set to 1, reversing
                                        // what type 13 did to the player.
                                        player.state[9] = allocNode((byte) 1, player);
                                        player.state[10] = 1;
                                        ownPlayerActive = true;
                                        refreshScreen();
                                        redrawFlags |= 0xff;
                                        break;
                                    }
                                case 15:
                                    // Passes both arguments to grantItem with false.
                                    grantItem(table[at + 1], table[at + 2], false);
                                    break;
                                default:
                                    break;
                            }
                            // After each record, the actor last set gets the next spawnIndex as
                            // its spawn tag if its 0x800 bit is set. Types 5, 6 and 7 bypass
                            // this step through continue.
                            if (actor != null && (actor.flags & 0x800) != 0) {
                                actor.spawnTag = spawnIndex++;
                            }
                        }
                        // Once the table is done the script goes on. Input is unblocked only if
                        // cinematicMode is on and scriptRunning is false when that call returns.
                        advanceMissionScript();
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
                        addScore(-Math.min(script[pos + 1] * 1000, money));
                        persistGame(true);
                        advanceMissionScript();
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
                    enableInput = false;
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
                        enableInput = true;
                        cinematicMode = false;
                        Actor following;
                        for (Actor actor = actorLists[2]; actor != null; actor = following) {
                            following = actor.next;
                            if (actor.state[18] == 1) {
                                releaseActor(2, actor);
                            }
                        }
                        advanceMissionScript();
                        redrawFlags |= 0xff;
                        refreshScreen();
                        return;
                    }
                default:
                    break;
            }
            // Waiting records end here. Bit 0x20 asks for a redraw, and scriptPos still points at
            // this record, so the next call moves past it.
            redrawFlags |= 0x20;
            return;
        }
    }

    /*
     * Runs the game world's per-frame logic on a Canvas. Actors live in five doubly linked lists,
     * `layers`; `obtainActor` takes them from a fixed pool and `releaseActor` returns them.
     * `updateWorld` ticks every list and every third call drops actors that are too far away or
     * outside the loaded cells. `winMission` executes short-array scripts that change 2-bit entry
     * states in `bitState`, then calls `resetState` to clear marked actors and request a full redraw.
     * `initView` sets a view window in pixels and in 256-scaled units, which `drawMarkers` uses to
     * place markers inside it or arrows at its edge.
     */

    /**
     * `maxDistances`: per-layer squared-distance limit; `updateWorld` releases an unanchored actor whose distance
     * exceeds its layer's entry.
     */

    private static int keyState;
    private static int frameCounter2;
    private static boolean forcingWalk;

    /**
     * `decorTiles`: indexed by the low 5 bits of a map cell; each slot uses four shorts: x offset, y offset,
     * packed width (low byte) and height (high byte), and direction.
     */

    private static int countdown;
    private static Graphics backBuffer2;

    static boolean flashMode;
    static int currentTile;
    /**
     * Four ids that `updateWorld` matches against the high 16 bits of an actor's `spawnCellRef`; an
     * anchored actor whose id is not among them is released.
     */
    private static int[] neighborIds;
    /**
     * `missionWinScripts`: scripts indexed by entry number, run by `winMission` as sequences of length-prefixed steps.
     */

    private static int prevTouchX;
    private static int prevTouchY;
    private static int prevBoundW;
    private static int prevBoundH;
    static int listCount;
    /**
     * `actorList` is a compact array: only the first `listCount` slots are meaningful, and `removeFromList` shifts
     * later entries down to keep it gap-free.
     */

    private static byte[] followerHealth;
    private static int dialogScene;
    /**
     * `collisionMask`: entries are set to 1 by script opcode 5.
     */

    static int viewWindowY;
    private static int boundsW;
    private static int boundsH;
    private static int curW;
    private static int curOffsetY;
    private static int offsetX;
    private static int offsetY;
    private static int boardWidth;
    private static int boardHeight;
    private static byte facingY;
    private static short jumpThreshold;
    private static short chargeMax;
    private static int[] offscreenPixels;
    private static Actor capturedTarget;
    private static int[] hitTimers;
    /**
     * Stack of free actors; entries below `maxProjectiles` are available and the slot at
     * `maxProjectiles` is the next free position.
     */

    /**
     * Number of free actors in `actorPool`: `obtainActor` pops index maxProjectiles-1 and
     * `releaseActor` pushes at `maxProjectiles`.
     */

    /**
     * Heads of five lists linked forward by `next` and backward by `prevNode`; a head's
     * `prevNode` is null.
     */
    /**
     * Counts of boosted (flag 0x20) actors, not in state 6 or 4: 0 for patrols (state[0] 9), 1 for the rest, rebuilt on each
     * `updateWorld` call.
     */
    private static int[] boostedCounts;
    /**
     * Lowered by 100 per `updateWorld` call and reset to 300 after a culling pass, so culling
     * runs on every third call.
     */
    private static int cullTimer;
    private static int bandStart;
    private static int bandEnd;
    /**
     * The low 5 bits of each cell choose the `decorTiles` row used for that cell.
     */

    /**
     * Set to -1 by `initView` to mark them unset.
     */
    private static int lastTileIndex;
    private static int lastTileSlot;

    /**
     * Acts only while `missionResult` is 0. It marks entry `activeScript`'s state as 2, locks the camera,
     * runs each step of that entry's script, then sets `messageTimer` and calls `resetState`.
     * Because `missionResult` becomes nonzero here, a second call does nothing until `missionResult` is set back
     * to 0.
     */
    private static void winMission() {
        if (missionResult == 0) {
            short[] steps = missionWinScripts[activeScript];
            // The entry number is activeScript + missionGroup*30, with four entries per byte.
            // Example: `activeScript` 5 and `missionGroup` 1 give entry 35, byte 8 and shift
            // (35%4)*2 = 6, so bits 6–7 of bitState[8].
            int bit, byteIndex = (bit = activeScript + missionGroup * 30) / 4;
            int shift = bit % 4 << 1;
            // Clearing the two bits before OR-ing in 2 makes the state exactly 2 whatever it held
            // before.
            bitState[byteIndex] = (byte) (bitState[byteIndex] & ~(3 << shift));
            bitState[byteIndex] = (byte) (bitState[byteIndex] | 2 << shift);
            missionResult = 1;
            // True only for entry 0, which requires `missionGroup` 0. It loads `startPoint` and
            // `startCell` from columns 6 and 5 of the 11-byte `levelSettings` row for `levelIndex`.
            if (activeScript == 0 && byteIndex == 0) {
                startPoint = levelSettings[levelIndex * 11 + 6];
                startCell = levelSettings[levelIndex * 11 + 5];
            }
            // The script array was already captured in `steps`, so clearing the index here does
            // not affect the loop.
            activeScript = -1;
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
                // Opcode 0 applies effect 6 with the argument and stores the argument in `missionResult`,
                // replacing the 1 set above.
                case 0:
                    grantItem(6, steps[pos + 1], false);
                    missionResult = steps[pos + 1];
                break;

                    // Opcodes without a case, such as 1, do nothing but are still skipped by their
                    // length.
                    case 2:
                        grantItem(steps[pos + 1], 1, true);
                        break;
                    // Opcode 3 sets the state of the absolute entry given by the argument, with no
                    // `missionGroup` added, to exactly 1; opcode 4 below clears it to 0.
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
                        levelProgress = 0;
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
            // The win's result panel may show (tick drops a win that is not ready).
            resultReady = true;

            resetState();
        }
    }

    /**
     * Acts only while `missionResult` is 0. Setting `missionResult` to -1 makes repeat calls no-ops until it is
     * cleared. When campaign mode and `levelIndex` are 0, `onFoot` is on and the player still
     * has stats[0] > 0, it frees the player's node and reloads the level with fixed `startPoint`,
     * `startCell` and `playerHealth` values.
     */
    static void failMission() {
        if (missionResult == 0) {
            missionResult = -1;
            messageTimer = 2000;
            dialogText = "";
            hintText = "";
            currentSfx = "";
            dialogScene = 0;
            resetState();
            if (campaignMode == 0 && levelIndex == 0 && onFoot && player.stats[0] > 0) {
                freeNode(player.state[10], player.state[9]);
                startPoint = 0;
                startCell = 56;
                loadAssets(true);
                playerHealth = 100;
                resetLevel(true);
            }
        }
    }

    /**
     * The player has been arrested, or has lost a locked vehicle outside a mission (Actor command 8
     * ends the round there). frameCounter restarts, so the arrest banner stays up for 30
     * ticks before updateInputs moves the player to the respawn spot; a death restarts it the same
     * way.
     */
    static void onMissionEnd() {
        frameCounter = 0;
    }

    /**
     * Buzzes the phone for the given number of milliseconds as feedback: 10 when the player's gun
     * fires, 11 when a melee blow lands.
     */
    static void playEffect(int duration) {
        if (display != null) {
            display.vibrate(duration);
        }
    }

    /**
     * Ends the running mission as won without running its steps; the caller has already marked
     * the entry done, set the result and saved. The mission is closed as winMission closes it, and
     * messageTimer 2000 opens the result panel.
     */
    private static void startNextMission() {
        activeScript = -1;
        dialogText = "";
        messageTimer = 2000;
        resetState();
    }

    /**
     * Makes the first entry of level 1's page available (state 1, as opcode 3 of winMission sets
     * it), so its first mission can start once the caller has moved to level 1. levelSettings column
     * 4 holds the page of each level.
     */
    private static void unlockCampaign() {
        int entry = levelSettings[11 + 4] * 30;
        bitState[entry / 4] = (byte) (bitState[entry / 4] & ~(3 << (entry % 4 << 1)));
        bitState[entry / 4] = (byte) (bitState[entry / 4] | 1 << (entry % 4 << 1));
    }

    /**
     * Clears flag 2048 on every actor in layers 0–3 (layer 4 is not visited). Setting `spawnTag`
     * to -1 also means a later `releaseActor` will not decrement `activeCount` for that actor.
     */
    private static void resetState() {
        for (int i = 0; i < 4; i++) {
            for (Actor a = layers[i]; a != null; a = a.next) {
                if ((a.flags & 2048) != 0) {
                    // -2049 is ~2048, so only that bit is cleared.
                    a.flags &= -2049;
                    a.spawnTag = -1;
                }
            }
        }

        missionTarget = null;
        barValue = -1;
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
     * four-short layout that `computeX`, `computeY`, `getAreaWidth` and `getAreaHeight` read.
     */
    private static void centerOn(int cell, int slot) {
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
     * Moves the target to a fixed 64x64 box at the path point stored at offsets playerRaceProgress+2 (x) and
     * playerRaceProgress+1 (y) of the current `routeScripts` row; records are three bytes long. Direction comes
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
        byte cx = routeScripts[raceRoute][playerRaceProgress + 2];
        byte cy = routeScripts[raceRoute][playerRaceProgress + 1];
        touchX = Actor.getPathX(cx, cy) - 8192;
        touchY = Actor.getPathY(cx, cy) - 8192;
        cursorDirection = -1;
        // With no next record, or when the next point equals this one, `cursorDirection` stays -1.
        if (playerRaceProgress + 3 < routeScripts[raceRoute].length) {
            byte nx = routeScripts[raceRoute][playerRaceProgress + 3 + 2];
            byte ny = routeScripts[raceRoute][playerRaceProgress + 3 + 1];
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
     * Reads the low byte of the packed third short, the same value `centerOn` stores in
     * `boundW`; `getAreaHeight` reads the high byte used for `boundH`.
     */
    private static int getAreaWidth(int cell, int slot) {
        return decorTiles[mapCells[cell] & 31][(slot << 2) + 2] & 255;
    }

    private static int getAreaHeight(int cell, int slot) {
        return decorTiles[mapCells[cell] & 31][(slot << 2) + 2] >> 8 & 255;
    }

    /**
     * Does nothing when `missionTarget` is null, so the previous target stays. Otherwise it shifts
     * the target left and up by half the sprite's stats[4] and stats[5], and stores those sizes
     * shifted right by 8 as the bounds.
     */
    private static void followTarget() {
        if (missionTarget != null) {
            touchX = missionTarget.getCenterX();
            touchY = missionTarget.getCenterY();
            boundW = missionTarget.stats[4] >> 8;
            boundH = missionTarget.stats[5] >> 8;

            touchX -= missionTarget.stats[4] / 2;
            touchY -= missionTarget.stats[5] / 2;
        }
    }

    /**
     * `next` is read before releasing, because `releaseActor` unlinks and resets `other`. When the
     * player is among the overlapping actors, it receives command 2 before being released.
     */
    private static void removeOverlapping(Actor a) {
        Actor next;
        for (Actor other = layers[3]; other != null; other = next) {
            next = other.next;
            if (a != other && a.overlaps(other)) {
                if (other == player) {
                    player.processCommand(2, null);
                }

                releaseActor(3, other);
            }
        }
    }

    /**
     * Adds a scripted character to the follower list that handleEvent passes the player's events
     * to; the first followerCount entries of actorList are in use.
     */
    static void registerActor(Actor a) {
        actorList[followerCount++] = a;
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
     * True for a follower of the player: followers carry flag 0x800000, which findTarget skips and
     * which is cleared when a follower drops out.
     */
    static boolean isAlly(Actor a) {
        return (a.flags & 0x800000) != 0;
    }

    /**
     * Direction from the origin to (dx, dy) in twelve steps of 30 degrees: 0 is +x, 3 is -y (up), 6
     * is -x and 9 is +y. Each step covers 15 degrees either side; tan 15 degrees is about 67 / 250.
     */
    static int directionIndex(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int step;
        if (ay * 250 < ax * 67) {
            step = 0;
        } else if (ax * 250 < ay * 67) {
            step = 3;
        } else if (ay < ax) {
            step = 1;
        } else {
            step = 2;
        }
        if (dx >= 0) {
            return dy <= 0 ? step : (12 - step) % 12;
        }
        return dy <= 0 ? 6 - step : 6 + step;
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
     * Copies stats[0] of `actorList[0]` into `followerHealth[0]`, or 0 when that slot is empty. It is
     * skipped entirely during battle.
     */
    private static void updateStatus() {
        if (inBattle) {
            return;
        }

        for (int i = 0; i < 1; i++) {
            if (actorList[i] != null) {
                followerHealth[i] = (byte) actorList[i].stats[0];
            } else {
                followerHealth[i] = 0;
            }
        }
    }

    /**
     * Stores the window twice: in pixels (`scrollX`, `boundsW`) and shifted left by 8 (`offsetX`,
     * `boardWidth`) for comparison with actor positions. `shotsLeft` and `facingY` both receive
     * `shotCount`.
     */
    private static void initView(int x, int y, int w, int h, int shotCount, int tile, int map0, int chargeTime) {
        scrollX  = x;
        viewWindowY = y;
        boundsW  = w;
        boundsH  = h;
        offsetX  = x << 8;
        offsetY  = y << 8;
        boardWidth  = w << 8;
        boardHeight = h << 8;
        shotsLeft = (byte) shotCount;
        facingY = (byte) shotCount;
        facingZ = (byte) tile;
        chargeMax = (short) chargeTime;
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
        for (int layer = 2; layer <= 3; layer++) {
            for (Actor a = layers[layer]; a != null; a = a.next) {
                if ((a.flags & 2048) != 2048 || a == player) {
                    continue;
                }

                int x = a.getCenterX();
                int y = a.getCenterY();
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
                    int oy = viewWindowY / 2 + hh + 12;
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
     * Reads one back-buffer pixel at (boundsW/2, boundsH/2) into hitTimers[0], which must have at
     * least one element. If that pixel is neither red nor grey, the actor is recorded in
     * `capturedTarget`.
     */
    private static void captureTarget(Actor a) {
        backBuffer.getRGB(hitTimers, 0, 1, boundsW / 2, boundsH / 2, 1, 1);
        int redDisplay = backGraphics.getDisplayColor(0xFF0000);
        int greyDisplay = backGraphics.getDisplayColor(0x646464);
        if ((hitTimers[0] & 0x00FFFFFF) != redDisplay && (hitTimers[0] & 0x00FFFFFF) != greyDisplay) {
            capturedTarget = a;
        }
    }

    /**
     * Ticks every actor in all five layers, counts team members and notes whether any counted
     * actor is visible. On a culling pass, it releases actors that qualify for culling.
     */
    private static void updateWorld() {
        policeInSight = false;
        cullTimer -= 100;
        boostedCounts[0] = 0;
        boostedCounts[1] = 0;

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
                    if (a.state[0] != 6 && a.state[0] != 4 && !playerKilled && !playerArrested) {
                        boostedCounts[team]++;
                        if (isActorVisible(a)) {
                            policeInSight = true;
                        }
                    }
                }

                if (a.state[9] != 0) {
                    fixListOrder(a.state[10], a.state[9]);
                }

                // periodically drop actors that are too far away or outside the loaded cells
                if (cullTimer <= 0 && a.state[0] != 0 && (a.stats[1] <= 0 || a.stats[0] > 0)
                        && (a.flags & 2048) == 0 && a.state[6] != 2 && a.state[6] != 3 && (a.flags & 0x800000) == 0) {
                    if (a.spawnCellRef == -1) {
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
                        int id = a.spawnCellRef >> 16;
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
     * culling uses the same 176-wide, 16-to-188 area as the normal clip.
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

            int px = x + viewOffsetX;
            int py = y + viewOffsetY;

            if (px <= 176 && px + w >= 0 && py <= 188 && py + h >= 16) {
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
            a.next.prevNode = a;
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
                layers[2].prevNode = null;
            }
        } else {
            a.prevNode.next = a.next;
            if (a.next != null) {
                a.next.prevNode = a.prevNode;
            }
        }

        budgets[2]--;
        budgets[0]++;
        a.next = layers[0];
        a.prevNode = null;
        layers[0] = a;
        if (a.next != null) {
            a.next.prevNode = a;
        }
    }

    /**
     * `layer` must be the list that actually holds `a`; the head test and budget decrement both
     * rely on it. Global references to the actor are cleared first, except `focusSprite`, which
     * falls back to the player.
     */
    static void releaseActor(int layer, Actor a) {
        if (a == lockedTarget) {
            lockedTarget = null;
        }

        if (a == nearbyVehicle) {
            nearbyVehicle = null;
        }

        if (a == cursorSprite2) {
            cursorSprite2 = null;
        }

        if (a == missionTarget) {
            missionTarget = null;
        }

        if (a == focusSprite) {
            focusSprite = player;
        }

        if (a == layers[layer]) {
            layers[layer] = a.next;
            if (layers[layer] != null) {
                layers[layer].prevNode = null;
            }
        } else {
            a.prevNode.next = a.next;
            if (a.next != null) {
                a.next.prevNode = a.prevNode;
            }
        }

        // A `spawnTag` of 0 or more marks the actor as included in `activeCount`.
        if (a.spawnTag >= 0) {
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

    /*
     * Handles enemy spawning, target picking and the motion of shots and short effects for a
     * tile-based game drawn on a MIDP canvas. All state is static: actors sit in linked lists whose
     * heads are kept in layers, per-cell tables describe spawn points, and two flat int arrays hold
     * fixed-size slots for shots and effects. updateTimers counts down timers and, when they run out,
     * calls trySpawnPatrol and trySpawnAttacker, which pick a spot near the neighbour cells, take an
     * actor from obtainActor and set it up (patrols through configureUnit). spawnCellObjects rebuilds
     * key, bridge and door actors for a cell, using a marker bit so entries whose actor still lives
     * are skipped. findTarget chooses what a shooter aims at, addShot and spawnEffect fill slots,
     * and updateShots advances and retires them.
     */

    /**
     * Passed to setCharge on every attacker that trySpawnAttacker places.
     */

    /**
     * Entry 2 of `maxDistances`, times 12, is the largest distance a patrol path node may be from the player or the
     * fixed point and still be used.
     */

    private static int[] valueTable;
    static int mode;
    private static Sprite activeSprite;
    private static int screenW;
    private static int screenH;
    /**
     * Read as a percentage: aggression * tileData.length / 100 picks the tileData threshold in
     * configureUnit.
     */
    private static byte aggression;
    private static int[] neighborValues;
    /**
     * Indexed by the low four bits of a bridge entry's cell word; a zero entry keeps that bridge
     * from spawning.
     */

    /**
     * Heads of singly linked actor lists chained through next; indexes 0 to 3 are walked here,
     * with units on 3 and targets also on 2.
     */

    /**
     * budgets[2] and budgets[3] are subtracted from bandStart and bandEnd to decide whether
     * another patrol or attacker may spawn, and serve as divisors in the boost ratio.
     */

    /**
     * boostedCounts[0] and boostedCounts[1] are turned into percentages of budgets[2] and budgets[3] and
     * compared with bandBase to decide boosted spawns.
     */

    /**
     * Used as the patrol spawn countdown by updateTimers.
     */
    private static int patrolSpawnTimer;
    /**
     * Used as the attacker spawn countdown; it only resets while attackerSpawnsOn is set.
     */
    private static int attackerSpawnTimer;
    /**
     * Swings from +boostPhaseLengths[level]*1000 down to the negative of that value and jumps back, so it
     * is positive for the first half of each cycle; boosted spawns need it positive.
     */
    private static int boostCycle;
    /**
     * Counts configureUnit calls that reach tier selection; from the 20th call on the tier stays
     * 0.
     */
    private static int tieredUnitCount;
    /**
     * Six ints per shot: x, y, vx, vy, the parent's attrs[3] and an age; x of -1 marks a free
     * slot.
     */

    /**
     * Owner of each shot slot, indexed by slot offset / 6.
     */

    /**
     * `effectRecords`: four ints per effect: x, y, type and age; x of -1 marks a free slot.
     */

    static int cameraBaseX;
    static int cameraBaseY;

    // Tests on which side of one of sixteen direction lines the target lies, seen from the source.
    private static boolean isInSector(Actor from, Actor to, int row) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        // Rows 0, 4, 8 and 12 test the sign of dx or dy, the others compare dy with dx scaled by
        // 2, 1 or one half; for example row 2 from (0,0) to (5,3) gives 3 < 5, so true. A row
        // outside 0 to 15 yields false.
        switch (row) {
            case 0: if (dx > 0) return true; break;
            case 1: if (dy < dx * 2) return true; break;
            case 2: if (dy < dx) return true; break;
            case 3: if ((dy << 1) < dx) return true; break;
            case 4: if(dy < 0) return true; break;
            case 5: if ((dy << 1) < (-dx)) return true; break;
            case 6: if (dy < (-dx)) return true; break;
            case 7: if (dy < dx * -2) return true; break;
            case 8: if (dx < 0) return true; break;
            case 9: if (dy > dx * 2) return true; break;
            case 10: if (dy > dx) return true; break;
            case 11: if ((dy << 1) > dx) return true; break;
            case 12: if(dy > 0) return true; break;
            case 13: if ((dy << 1) > (-dx)) return true; break;
            case 14: if (dy > (-dx)) return true; break;
            case 15: if (dy > 2 * (-dx)) return true; break;
        }
        return false;
    }

    /**
     * Returns the best live candidate from layer 2, else from layer 3, else possibly lockedTarget;
     * maxDist is both the exclusive upper bound and the starting best distance, and distances are
     * measured from each candidate to the player, not to from.
     */
    private static Actor findTarget(Actor from, int layer, int maxDist) {
        Actor best = null;
        int bestDistSq = maxDist;
        int priority = 0;
        int filterRow;
        byte rowIdx = from.state[1];
        // Shooters with attrs[0] == 4 use their own attrs[1] mod 15 as the sector row; all others
        // use the player's direction times 4.
        if (from.state[0] == 4) {
            // Side effect: while key 6 is pressed, every such call also sets the player's attrs[5]
            // to 6.
            if (keyStates[6] > 0) {
                player.state[5] = 6;
            }
            filterRow = rowIdx % 15;
        } else {
            filterRow = player.getDirection() << 2;
        }
        // Layer 3 is only searched when layer 2 gave no candidate, because the loop returns as
        // soon as best is set.
        for (int l = 2; l != 4; ++l) {
            for (Actor contender = layers[l]; contender != null; contender = contender.next) {
                if (contender.stats[0] > 0 && contender.state[0] != 11) {
                    int contenderFlags = contender.flags;
                    // The player never targets actors whose attrs[6] is 2 or 3 or that carry flag
                    // 0x800000.
                    if (from == player && (contender.state[6] == 2 || contender.state[6] == 3 || (contender.flags & 0x800000) != 0)) continue;
                    // On level 0, candidates with flag 0x20 are ignored once a best without that
                    // flag exists.
                    if (currentLevel == 0 && (contenderFlags & 0x20) != 0 && best != null && (best.flags & 0x20) == 0) continue;
                    // once a preferred kind of target was chosen, only candidates that may still outrank it count
                    boolean threat;
                    // priority records the kind already chosen: 1 for attrs[6] above 4, 2 for flag
                    // 0x20 outside level 0, 3 for flag 0x800; higher kinds are never replaced by
                    // lower ones.
                    switch (priority) {
                        case 0: threat = true; break;
                        case 1: threat = contender.state[6] > 4 || (contenderFlags & 0x20) != 0 || (contenderFlags & 0x800) != 0; break;
                        case 2: threat = (contenderFlags & 0x20) != 0 || (contenderFlags & 0x800) != 0; break;
                        case 3: threat = (contenderFlags & 0x800) != 0; break;
                        default: continue;
                    }
                    if (!threat) continue;
                    int distSq;
                    if (!isInSector(from, contender, filterRow)) continue;
                    // A non-positive distance, such as an actor at the player's spot, is skipped.
                    if ((distSq = contender.distanceSquaredTo(player)) <= 0 || distSq >= maxDist) continue;
                    // A candidate is taken when it is closer, when the current best is a flagged
                    // level 0 target, or when it has attrs[6] above 4 and no kind is chosen yet; a
                    // closer candidate of a lower kind still loses through the continue checks
                    // below.
                    if (distSq < bestDistSq || (best != null && (best.flags & 0x20) != 0 && currentLevel == 0)
                            || (contender.state[6] > 4 && priority < 1)) {
                        if (currentLevel != 0 && ((contenderFlags & 0x20) != 0)) {
                            if (priority > 2 || distSq > bestDistSq) continue;
                            priority = 2;
                        } else if ((contenderFlags & 0x800) != 0) {
                            if (priority > 3 || distSq > bestDistSq) continue;
                            priority = 3;
                        } else if (contender.state[6] > 4) {
                            if (priority > 1 || distSq > bestDistSq) continue;
                            priority = 1;
                        }
                        bestDistSq = distSq;
                        best = contender;
                    }
                }
            }
            if (best != null) return best;
        }
        // best is always null here, since each layer pass returns once it is set, so lockedTarget is
        // returned whenever it is alive and inside the sector.
        if (lockedTarget != null && lockedTarget.stats[0] > 0 && isInSector(from, lockedTarget, filterRow)
                && (best == null || best.distanceSquaredTo(player) > lockedTarget.distanceSquaredTo(player))) {
            return lockedTarget;
        }
        return best;
    }

    /**
     * Each call lowers every countdown by 100, so a reset value of 1000 to 1500 lasts about 10 to
     * 15 calls.
     */
    private static void updateTimers() {
        patrolSpawnTimer = patrolSpawnTimer - 100;
        if (patrolSpawnTimer <= 0) {
            // The loop body runs once; a true result only ends it early.
            for (int i = 0; i < 1; i++) if (trySpawnPatrol()) break;
            patrolSpawnTimer = 1000 + randomRange(0, 500);
        }
        attackerSpawnTimer = attackerSpawnTimer - 100;
        // While attackers do not spawn the countdown keeps falling below zero and fires on the
        // first call after they spawn again.
        if (attackerSpawnTimer <= 0 && attackerSpawnsOn) {
            for (int i = 0; i < 1; i++) if (trySpawnAttacker()) break;
            attackerSpawnTimer = 1000 + randomRange(0, 1000);
        }
        boostCycle = boostCycle - 100;
        // Example with boostPhaseLengths[level] = 5: the value goes 5000, 4900, ... down to -5000, then
        // -5100 is below -5000 and it jumps back to 5000.
        if (boostCycle < -boostPhaseLengths[currentLevel] * 1000) {
            boostCycle = boostPhaseLengths[currentLevel] * 1000;
        }
    }

    /**
     * Tests the box px..px2 by py..py2 against each layer 3 actor's box, whose left and top are x
     * - stats[2] and y - stats[3] and whose size is stats[4] by stats[5]; edges touching count as
     * overlap, and passing the same point twice tests a single point.
     */
    private static boolean overlapsUnit(int px, int py, int px2, int py2) {
        for (Actor unit = layers[3]; null != unit; unit = unit.next) {
            int left = unit.posX - unit.stats[2], top = unit.posY - unit.stats[3];
            int right = left + unit.stats[4], bottom = top + unit.stats[5];
            if (px <= right && px2 >= left && py <= bottom && py2 >= top) return true;
        }
        return false;
    }

    /**
     * Tries to place one patrol unit on a path node of a random neighbour cell, falling back to
     * the current cell's path when the neighbour has none.
     */
    private static boolean trySpawnPatrol() {
        // Nothing spawns unless bandStart still exceeds budgets[2].
        int spawnRoom = bandStart - budgets[2];
        if (spawnRoom > 0) {
            int loopCount = 0;
            int cellIdx = randomRange(0, 4);
            int code = neighborValues[cellIdx];
            if (pathData[code] == null) {
                code = currentTile;
                if (pathData[code] == null) return false;
            }
            // Cell origin in pixels shifted left by 8 to match the 1/256 units of path and actor
            // positions.
            int cellBaseX = tileToPixelX(neighborIds[cellIdx]) << 8;
            int cellBaseY = tileToPixelY(neighborIds[cellIdx]) << 8;
            // Five path entries per node; an empty path gives no spawn.
            int dataLen = pathData[code].length / 5;
            if (dataLen == 0) return false;
            int idx = randomRange(0, dataLen);
            int candidateX;
            int candidateY;
            int distance;
            // walk the path nodes from a random start until one is free and near enough
            do {
                idx++;
                idx %= dataLen;
                candidateX = Actor.getTileOriginX(code, idx) + cellBaseX;
                candidateY = Actor.getTileOriginY(code, idx) + cellBaseY;
                // With a fixed start the distance is measured in whole pixels to a point offset
                // from the camera, otherwise to the player.
                if (hasFixedStart) {
                    int dx = (candidateX >> 8) - ((cameraX + 45056) >> 8);
                    int dy = (candidateY >> 8) - ((cameraY + 44032) >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = player.distanceSquaredToPoint(candidateX, candidateY);
                }
            } while (loopCount++ < dataLen && (isPointInView(candidateX - 3072, candidateY - 6144)
                    || isPointInView(candidateX + 3072, candidateY) || distance < 0
                    || distance > maxDistances[2] * 12));
            if (loopCount > dataLen) return false;
            int nodeX = Actor.getTileOriginX(code, idx) + cellBaseX;
            int nodeY = Actor.getTileOriginY(code, idx) + cellBaseY;
            // Example: boostedCounts[0] = 3 and budgets[2] = 10 give 30, so with bandBase 40 and a
            // positive boostCycle the unit is boosted; the budgets check keeps the division from
            // failing on zero.
            boolean makeBoosted = (boostCycle > 0 && budgets[2] != 0 && boostedCounts[0] * 100 / (budgets[2]) <= bandBase);
            // The spawn spot is jittered by randomRange(-768, 1024) on each axis around the node.
            int spawnX = nodeX + randomRange(-768, 1024);
            int spawnY = nodeY + randomRange(-768, 1024);
            // The unit is created only when the spot is not inside a layer 3 actor and collisionAt
            // does not report 2; this path returns false after spawning and true when the spot is
            // rejected.
            if (!overlapsUnit(spawnX, spawnY, spawnX, spawnY) && collisionAt(spawnX, spawnY) != 2) {
                Actor newUnit = obtainActor(2);
                configureUnit(newUnit, spawnX, spawnY, makeBoosted, -1);
                newUnit.setTile(code, idx);
                newUnit.setDirection(randomRange(0, 4) << 2);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sub-type 1 means boosted; otherwise a roll above 40 gives 0 and the rest give 2. The
     * sub-type picks the colour from colorBuffer and decides which branch sets attrs[3] (tier) and
     * attrs[8].
     */
    static void configureUnit(Actor unit, int x, int y, boolean boosted, int spriteIdx) {
        int roll = 0;
        int subType;
        if (boosted) {
            subType = 1;
        } else if (randomRange(0, 100) > 40) {
            subType = 0;
        } else {
            subType = 2;
            roll = 1;
        }
        unit.init((byte) 9, x >> 8, y >> 8, sprites[2], subType, (byte) 1, 1, colorBuffer[subType], 85, 35, -1);

        if (boosted) {
            unit.flags |= 0x20;
            // Boosted tier follows the level: below 3 gives 1, level 3 gives 2, higher gives 4,
            // and attrs[8] is one less.
            if (currentLevel < 3) unit.state[3] = 1;
            else if (currentLevel == 3) unit.state[3] = 2;
            else unit.state[3] = 4;
            unit.state[8] = (byte) (unit.state[3] - 1);
            return;
        }
        if (roll != 0) {
            unit.state[3] = 0;
            if (randomRange(0, 100) < 50) {
                unit.state[8] = 6;
            }
            return;
        }
        int tierRoll = randomRange(0, 100);
        byte tierIndex = 0;
        if (++tieredUnitCount < 20) {
            // If the roll is under the aggression-selected threshold, the unit is set to state 7
            // against the player and rerolled between tierWeights[0] and 100.
            if (tierRoll < tileData[aggression * tileData.length / 100]) {
                unit.setState((byte) 7, player);
                tierRoll = randomRange(tierWeights[0], 100);
            }
            // pick a tier by subtracting the weights of the tier table
            while (tierRoll >= 0) {
                tierRoll -= tierWeights[tierIndex];
                tierIndex++;
            }
            if (tierIndex > 0) {
                --tierIndex;
            }
        }
        unit.state[3] = tierIndex;
        // Half the units get attrs[8] set: 30% of those with a tier above 0 get tier - 1, the rest
        // get 6.
        if (randomRange(0, 100) < 50) {
            if (randomRange(0, 100) < 30 && tierIndex > 0) {
                unit.state[8] = (byte) (tierIndex - 1);
                return;
            }
            unit.state[8] = 6;
        }
    }

    /**
     * Places one attacker at the spawn point of a random neighbour cell nearest the player or
     * fixed point, then slides it off that point along an open side until it overlaps nothing.
     */
    private static boolean trySpawnAttacker() {
        int spawnRoom = bandEnd - budgets[3];
        if (spawnRoom > 0) {
            int code = neighborIds[randomRange(0, 4)];
            if (pathNodes != null && pathNodes[code] != null) {
                // Seven ints per spawn point; entry 2 holds the open-side bits read below.
                int dataLen = pathNodes[code].length / 7;
                if (dataLen == 0) return false;
                int bestDist2 = 268435455;
                int bestI = -1;
                for (int i = 0; i < dataLen; i++) {
                    int candidateDist2;
                    if (hasFixedStart) {
                        int dx = (Actor.getPathX(code, i) >> 8) - ((cameraX + 45056) >> 8);
                        int dy = (Actor.getPathY(code, i) >> 8) - ((cameraY + 44032) >> 8);
                        candidateDist2 = dx * dx + dy * dy;
                    } else {
                        candidateDist2 = player.distanceSquaredToPoint(Actor.getPathX(code, i), Actor.getPathY(code, i));
                    }
                    if (candidateDist2 < bestDist2 && candidateDist2 > 0) {
                        bestDist2 = candidateDist2;
                        bestI = i;
                    }
                }
                int i = bestI;
                // No point with a positive distance means no attacker, reported as true.
                if (bestI == -1) {
                    return true;
                }
                int unitClass;
                // Class 0 (boosted, flag 0x20) needs a positive boostCycle and boostedCounts[1] strictly
                // below bandBase percent of budgets[3].
                if (boostCycle > 0 && budgets[3] != 0 && boostedCounts[1] * 100 / (budgets[3]) < bandBase) {
                    unitClass = 0;
                } else {
                    unitClass = 1;
                }
                Actor newAttacker = obtainActor(3);
                newAttacker.state[14] = (byte) unitClass;
                // The actor starts at the player's position and takes its sprite and frame from
                // spawnTable at class * 3 and class * 3 + 1; moveToSpawn then moves it.
                newAttacker.init((byte) 7, player.posX >> 8, player.posY >> 8, sprites[spawnTable[unitClass * 3]], spawnTable[unitClass * 3 + 1], (byte) 1, 11 - 8, 3450 - 150, 500, 40, -1);
                if (unitClass == 0) {
                    newAttacker.flags |= 0x20;
                    newAttacker.state[8] = 1;
                } else if (randomRange(0, 100) < 5) {
                    newAttacker.state[8] = 0;
                } else if (randomRange(0, 100) - 5 < 10) {
                    newAttacker.state[8] = 6;
                }
                int attempt = 0;
                int curDir = randomRange(0, 4);
                int openSides = pathNodes[code][i * 7 + 2];
                int slideStep = 5;
                // try the open sides of the spawn point until the unit can be placed without overlap
                do {
                    curDir = ((curDir + 1) % 4);
                    // Side d is open when bit 2 << (2*d) is set, so side 1 tests 8; the unit faces
                    // the opposite side, (d ^ 2) * 4.
                    if ((openSides & 2 << (curDir << 1)) != 0) {
                        newAttacker.setDirection((curDir ^ 2) << 2);
                        newAttacker.setPositionFromTile(code, i, curDir);
                        newAttacker.updateSpriteIndex();
                        short pathValue = Actor.getPathValue(code, i, curDir);
                        byte targetRow = (byte) (pathValue >>> 8);
                        int targetColumn;
                        int dx, dy;
                        // When the side links to another cell, dx and dy are the offset to that
                        // link point and slideStep starts at 0; otherwise it starts at 5 and the
                        // unit stays put.
                        if ((targetColumn = pathValue & 0xff) >= 0 && targetRow >= 0) {
                            dx = Actor.computePathX(targetRow, targetColumn, curDir, 0) - newAttacker.posX;
                            dy = Actor.computePathY(targetRow, targetColumn, curDir, 0) - newAttacker.posY;
                            slideStep = 0;
                        } else {
                            dx = 0;
                            dy = 0;
                            slideStep = 5;
                        }
                        boolean overlaps;
                        // Each pass adds slideStep/5 of the offset to the current position, so
                        // after passes the total shift is 0, 1/5, 3/5, 6/5, 2 and 3 offsets; the
                        // loop stops at the first pass with no overlap that is out of view.
                        do {
                            newAttacker.posX += (dx * slideStep / 5);
                            newAttacker.posY += (dy * slideStep / 5);
                            overlaps = false;
                            for (Actor other = layers[3]; null != other; other = other.next) {
                                if (other != newAttacker && other.overlaps(newAttacker)) {
                                    overlaps = true;
                                    break;
                                }
                            }
                        } while (++slideStep <= 5 && (overlaps || isActorVisible(newAttacker)));
                    }
                } while (attempt++ < 4 && slideStep >= 5);
                // Reaching four attempts means no side gave a clear spot, so the actor goes back
                // to the pool.
                if (attempt >= 4) {
                    releaseActor(3, newAttacker);
                    return true;
                }
                // Index 15 stores the facing direction chosen above.
                newAttacker.state[1 + 2 * 7] = (byte) ((curDir ^ 2) << 2);
                newAttacker.updateWaypoint(code, i, curDir);
                newAttacker.setCharge(blastScale);
                // One last overlap check against all other layer 3 actors; a hit discards the new
                // attacker.
                for (Actor existing = layers[3]; null != existing; existing = existing.next) {
                    if (existing != newAttacker && existing.overlaps(newAttacker)) {
                        releaseActor(3, newAttacker);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * prevCell indexes the per-cell tables and cellCode is the cell whose origin places the
     * objects. Each spawned actor gets spawnRef = prevCell | entry << 8 | cellCode << 16; for
     * example prevCell 5, entry 2, cellCode 7 give 0x070205.
     */
    private static void spawnCellObjects(int prevCell, int cellCode) {
        int cellBasePixelX = tileToPixelX(cellCode);
        int cellBasePixelY = tileToPixelY(cellCode);
        int[] keyBounds = new int[4];
        if (parkedVehicles != null && parkedVehicles[prevCell] != null) {
            short[] keyList = parkedVehicles[prevCell];
            // mark entries whose unit is still alive so they are not spawned twice
            for (Actor unit = layers[3]; unit != null; unit = unit.next) {
                if (unit.state[0] == 6 && (unit.flags & 0x800) == 0 && unit.spawnCellRef != -1
                        && (unit.spawnCellRef >> 16) == cellCode) {
                    keyList[((unit.spawnCellRef >> 8) & 255) * 3 + 3 - 1] |= 1 << (15 - 1);
                }
            }

            // Marked entries are skipped and their mark cleared, so the mark only lasts for this
            // call; unmarked ones spawn.
            for (int entry = 0; entry < keyList.length; entry += 3) {
                if ((keyList[entry + 3 - 1] & (0x1 << (15 - 1))) == 0) {
                    // Low byte of the flags is the kind, high byte the direction passed to
                    // setDirection.
                    int kind = keyList[entry + 3 - 1] & 255;
                    // A sprite index of -1 in spawnTable means the kind has nothing to draw, so no
                    // actor is made.
                    if (spawnTable[kind * 3] != -1) {
                        Sprite keySpr = sprites[spawnTable[kind * 3]];
                        short frame = spawnTable[kind * 3 + 1];
                        int posX = cellBasePixelX + keyList[entry];
                        int posY = cellBasePixelY + keyList[entry + 1];
                        // getBounds fills tmp with the vehicle's box at its pixel position times 256,
                        // so it can be tested against existing units before spawning.
                        keySpr.getBounds(keyBounds, frame * 16, 0, posX * 256, posY * 256, 0);
                        if (!overlapsUnit(keyBounds[0], keyBounds[1], keyBounds[2], keyBounds[3])) {
                            Actor unit = obtainActor(3);
                            unit.init((byte) 6, posX, posY, keySpr, frame,
                                    (byte) 1, 11 - 8, 3450 - 150, 500, 40, -1);
                            unit.state[14] = (byte) kind;
                            unit.setDirection(keyList[entry + 3 - 1] >> 8);
                            unit.updateSpriteIndex();
                            unit.spawnCellRef = (prevCell & 255) | ((entry / 3 & 255) << 8) | ((cellCode & 255) << 16);
                        }
                    }
                } else {
                    keyList[entry + 3 - 1] &= ~(1 << (15 - 1));
                }
            }
        }
        // Bridge entries are six shorts; bit 7 of the third is the alive mark, handled as for
        // keys.
        if (bridgeSlots != null && bridgeSlots[prevCell] != null) {
            short[] bridgeList = bridgeSlots[prevCell];
            for (Actor bridgeActor = layers[2]; null != bridgeActor; bridgeActor = bridgeActor.next) {
                if (bridgeActor.state[0] == 11 && (bridgeActor.flags & 0x800) == 0 && bridgeActor.spawnCellRef != -1
                        && (bridgeActor.spawnCellRef >> 16) == cellCode) {
                    bridgeList[((bridgeActor.spawnCellRef >> 8) & 255) * 6 + 3 - 1] |= (0x1 << (8 - 1));
                }
            }
            for (int i = 0; i < bridgeList.length; i += 6) {
                if ((bridgeList[i + 3 - 1] & (0x1 << (8 - 1))) == 0) {
                    // A negative cell word always spawns; otherwise its high byte must equal
                    // cellCode and collisionMask of its low four bits must be non-zero.
                    if (bridgeList[i + 3] < 0 ||
                            bridgeList[i + 3] >> 8 == cellCode && collisionMask[bridgeList[i + 3] & 15] != 0) {
                        Actor bridgeActor = obtainActor(2);
                        bridgeActor.init((byte) (11), cellBasePixelX + bridgeList[i], cellBasePixelY + bridgeList[i + 1],
                                sprites[2], bridgeList[i + 2], (byte) 1, 0, -1, -1, 40 - 5, -1);
                        bridgeActor.spawnCellRef = (prevCell & 255) | ((i / 6 & 255) << 8) | ((cellCode & 255) << 16);
                    }
                } else {
                    bridgeList[i + 3 - 1] &= ~(1 << (8 - 1));
                }
            }
        }
        // Exit entries are five shorts; live exits on layers 0 and 1 only get bit 7 set here, and
        // these marks are not cleared or used to spawn in this method.
        if (exitPoints != null && exitPoints[prevCell] != null) {
            short[] exitList = exitPoints[prevCell];
            for (int i = 0; i < 3 - 1; ++i) {
                for (Actor exitActor = layers[i]; null != exitActor; exitActor = exitActor.next) {
                    if (exitActor.state[0] == 1 && (exitActor.flags & 0x800) == 0 && exitActor.spawnCellRef != -1 && (exitActor.spawnCellRef >> 16) == cellCode) {
                        exitList[((exitActor.spawnCellRef >> 8) & 255) * 5 + 3 - 1] |= (0x1 << (8 - 1));
                    }
                }
            }
        }
        // Pickup entries are four shorts; the fourth must be negative or equal to cellCode for the
        // pickup to belong to this cell.
        if (cellPickups != null && cellPickups[prevCell] != null) {
            short[] doorList = cellPickups[prevCell];
            for (Actor doorActor = layers[0]; null != doorActor; doorActor = doorActor.next) {
                if (doorActor.state[0] == 2 && (doorActor.flags & 0x800) == 0 && doorActor.spawnCellRef != -1 && (doorActor.spawnCellRef >> 16) == cellCode) {
                    doorList[((doorActor.spawnCellRef >> 8) & 255) * 4 + 3 - 1] |= (0x1 << (8 - 1));
                }
            }
            for (int i = 0; i < doorList.length; i += 4) {
                if (doorList[i + 3] >= 0 && doorList[i + 3] != cellCode) continue;
                if ((doorList[i + 3 - 1] & (0x1 << (8 - 1))) == 0) {
                    Actor doorActor = obtainActor(0);
                    doorActor.init((byte) 2,
                            cellBasePixelX + doorList[i], cellBasePixelY + doorList[i + 1], sprites[18],
                            doorList[i + 2], (byte) 0, 0);
                    doorActor.spawnCellRef = (prevCell & 255) | ((i / 4 & 255) << 8) | ((cellCode & 255) << 16);
                } else {
                    doorList[i + 3 - 1] &= ~(1 << (8 - 1));
                }
            }
        }
    }

    /**
     * Takes the first free slot, one with x of -1, and overwrites slot 0 when none is free.
     */
    static void addShot(int x, int y, int vx, int vy, Actor parent) {
        int idx = 0;
        while (idx < shotRecords.length && shotRecords[idx] != -1) {
            idx += 6;
        }
        // all slots taken: reuse the first one
        if (idx >= shotRecords.length) {
            idx = 0;
        }
        shotRecords[idx] = x;
        shotRecords[idx + 1] = y;
        shotRecords[idx + 2] = vx;
        shotRecords[idx + 3] = vy;
        shotRecords[idx + 4] = parent.state[3];
        shotRecords[idx + 5] = 1;
        // The random spread on each velocity axis comes from playerShotSpreads for the player's shots and
        // from enemyShotSpreads for others, indexed by the parent's attrs[3].
        int spread = parent == player ?
                playerShotSpreads[shotRecords[idx + 4]] :
                enemyShotSpreads[shotRecords[idx + 4]];
        shotRecords[idx + 2] += randomRange(-spread, spread);
        shotRecords[idx + 3] += randomRange(-spread, spread);
        entityObjects[idx / 6] = parent;
    }

    // One-shot animations started by spawnSprite, with their 8.8 world positions.
    private static final SpritePlayer[] spawnedSprites = new SpritePlayer[8];
    private static final int[] spawnedX = new int[8];
    private static final int[] spawnedY = new int[8];

    /**
     * Plays animation anim of sprite once at the world position (x, y), from frame frame on. The
     * callers pass flags 0, the transform SpritePlayer.paint draws with. With all eight slots busy
     * the animation is not shown.
     */
    static void spawnSprite(Sprite sprite, int anim, int frame, int x, int y, int flags) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < spawnedSprites.length; i++) {
            if (spawnedSprites[i] == null) {
                SpritePlayer animPlayer = new SpritePlayer();
                animPlayer.setFrameSet(sprite);
                animPlayer.setAnimation(anim);
                animPlayer.frameIndex = frame;
                spawnedSprites[i] = animPlayer;
                spawnedX[i] = x;
                spawnedY[i] = y;
                return;
            }
        }
    }

    // Draws the one-shot animations at their view positions and drops each after its last frame.
    static void drawSpawnedSprites() {
        for (int i = 0; i < spawnedSprites.length; i++) {
            SpritePlayer animPlayer = spawnedSprites[i];
            if (animPlayer != null) {
                animPlayer.x = (spawnedX[i] >> 8) + viewOffsetX;
                animPlayer.y = (spawnedY[i] >> 8) + viewOffsetY;
                animPlayer.paint(screenGraphics);
                if (animPlayer.isLastFrame()) {
                    spawnedSprites[i] = null;
                } else {
                    animPlayer.advance();
                }
            }
        }
    }
    static void spawnEffect(int x, int y, int type) {
        // Type 1 effects are dropped when blood is censored; type 0 also applies a blast with 6 * 1024
        // as its fourth argument, credited to the player only when hasFixedStart.
        if (bloodEnabled || type != 1) {
            if (type == 0) {
                if (hasFixedStart) {
                    applyBlast(x, y, 0, 6 * (1 << 10), player);
                } else {
                    applyBlast(x, y, 0, 6 * (1 << 10), null);
                }
            }
            int idx = 0;
            while (idx < effectRecords.length && effectRecords[idx] != -1) {
                idx += 4;
            }
            // When every slot is busy the new effect overwrites slot 0.
            if (idx == effectRecords.length) {
                idx = 0;
            }
            effectRecords[idx] = x;
            effectRecords[idx + 1] = y;
            effectRecords[idx + 2] = type;
            effectRecords[idx + 3] = 0;
        }
    }

    /**
     * Moves each live shot by its velocity times 100 in steps of at most 8 * 256 per axis, testing
     * for hits before each step. Example: vx 50 gives 5000, covered as 2048, 2048 and 904.
     */
    private static void updateShots() {
        for (int i = 0; i < shotRecords.length; i += 6) {
            if (shotRecords[i] >= 0) {
                boolean foundHit = false;
                int targetX = shotRecords[i] + shotRecords[i + 2] * 100;
                int targetY = shotRecords[i + 1] + shotRecords[i + 3] * 100;
                // advance in steps of at most 8 pixels so no target is skipped
                do {
                    int dx = targetX - shotRecords[i];
                    int dy = targetY - shotRecords[i + 1];
                    int stepX = (dx > 0 ? 1 : dx == 0 ? 0 : -1) * Math.min(Math.abs(dx), 8 * (1 << 8));
                    int stepY = (dy > 0 ? 1 : dy == 0 ? 0 : -1) * Math.min(Math.abs(dy), 8 * (1 << 8));
                    // Shots from owners other than the player, unless the owner's attrs[6] is 3,
                    // only test the player; the others test layers 3 down to 1.
                    if (entityObjects[i / 6] != player &&
                            entityObjects[i / 6].state[6] != 3) {
                        foundHit = tryShotHit(i, player, stepX, stepY);
                    } else {
                        for (int layerIdx = 3; !foundHit && layerIdx >= 1; --layerIdx) {
                            Actor victim = layers[layerIdx];
                            // The walk along a layer skips the player and actors with attrs[6]
                            // of 3.
                            while (!foundHit && victim != null) {
                                if ((victim != player) && (victim.state[6] != 3)) foundHit = tryShotHit(i, victim, stepX, stepY);
                                victim = victim.next;
                            }
                        }
                    }
                    if (!foundHit) {
                        shotRecords[i] += stepX;
                        shotRecords[i + 1] += stepY;
                    }
                } while (!foundHit && (shotRecords[i] != targetX || shotRecords[i + 1] != targetY));
                // A shot whose pixel position leaves the rectangle from cameraBaseX, cameraBaseY
                // to 176 and 172 pixels beyond is freed.
                if (shotRecords[i] >> 8 > cameraBaseX + 128 + 48 ||
                        shotRecords[i + 1] >> 8 > cameraBaseY + 128 + 44 ||
                        shotRecords[i] >> 8 < cameraBaseX ||
                        shotRecords[i + 1] >> 8 < cameraBaseY) {
                    shotRecords[i] = -1;
                    shotRecords[i + 1] = -1;
                }
                // Age grows by 100 per call, matching the timer steps.
                shotRecords[i + 5] += 100;
            }
        }
        for (int i = 0; i < effectRecords.length; i += 4) {
            if (effectRecords[i] == -1) continue;
            effectRecords[i + 3] += 100;
            // Type 2 effects expire after their age passes 300, type 1 after 400 while blood is
            // enabled; other types are never freed here.
            if (effectRecords[i + 2] == 2 && effectRecords[i + 3] > 300
                    || bloodEnabled && effectRecords[i + 2] == 1 && effectRecords[i + 3] > 400) {
                effectRecords[i] = -1;
            }
        }
    }

    /*
     * Runs the game's shared static state. It resolves projectile hits and area blasts against actors,
     * and keeps per-number draw lists of actors sorted by vertical position. It also answers tile and
     * collision queries on a map built from chunks, and paints map cells into a 192 by 192 off-screen
     * buffer that is then copied to the screen. Actors enter a list through allocNode, are kept in
     * order by fixListOrder and leave through freeNode, while drawActorList walks a list to draw it.
     * Map painting goes redrawView, then repaintRegion, then drawTile per cell, then drawBufferImage.
     */

   private static int canvasWidth;
   private static long previousTime;
   private static int hurtTimer;
   private static int offsetY2;
   /**
    * Six ints per shot record: entries 0 and 1 hold its position (both -1 once spent), entry 4
    * indexes tierDamage and marks a blast shot when it is 5, and entry 5 divides the damage; record n
    * belongs to entityObjects[n].
    */

   /**
    * Four ints per visual effect: fixed-point x and y with 8 fractional bits, effect kind 0 to 3,
    * and a time value that selects the frame; x is set to -1 to retire the slot.
    */

   /**
    * Two-bit values packed four per byte; collisionAt reads the pair for a cell with the first
    * cell in the top two bits.
    */

   /**
    * One frame id byte per cell, cellCount bytes for each chunk type.
    */

   /**
    * Chunks in row-major order with chunkColumns columns; the low five bits of each byte are the
    * chunk type.
    */

   /**
    * Row stride of mapCells, used by every tile and chunk index computed here.
    */

   /**
    * Head slot of each draw list, indexed by list number; 0 means the list is empty, and slot 0 is
    * never handed out.
    */

   /**
    * Head of the free-slot chain threaded through linkedNext; 0 means no slot is free.
    */

   // Each entry packs the previous node in bits 8-15 and the next node in bits 0-7.
   private static int[] linkedNext;
   /**
    * hoverRow and hoverCol hold the column and row of the buffer's current top-left cell; -1 in
    * both forces a full 16 by 16 repaint.
    */

   /**
    * Camera pixel position at the last buffer update.
    */
   private static int bufferCameraX;
   private static int bufferCameraY;
   private static int builtHudScale;
   private static int[] tilePalette;
   private static int clipOriginY;
   private static int clipWidth;
   private static int clipHeight;

   /**
    * Tests whether the actor overlaps the width by height box at the record starting at index,
    * which must be a multiple of six. On a hit the shot is spent and true is returned; on a miss
    * nothing changes.
    */
   private static boolean tryShotHit(int index, Actor entity, int width, int height) {
      if (!entity.overlapsRect(shotRecords[index], shotRecords[index + 1], shotRecords[index] + width, shotRecords[index + 1] + height)) {
         return false;
      } else {
         int hitDamage;
         // Damage is the tierDamage entry divided by entry 5 with a floor of 100 on the divisor: 300
         // with entry 5 of 50 gives 300 / 100 = 3. Zero damage skips both the effect and the
         // command.
         if ((hitDamage = tierDamage[shotRecords[index + 4]] / Math.max(shotRecords[index + 5], 100)) != 0) {
            int effectKind = 0;
            // Groups as (bloodEnabled and state 9) or state 5, so state 5 picks effect kind 1 even with
            // blood censored.
            if (bloodEnabled && entity.state[0] == 9 || entity.state[0] == 5) {
               effectKind = 1;
            }

            spawnEffect(entity.getCenterX(), entity.getCenterY(), effectKind);
            // Command word has 6 in the low byte and damage in bits 8-15, so 3 damage sends 774.
            entity.processCommand(6 | (hitDamage & 255) << 8, entityObjects[index / 6]);
         }

         if (shotRecords[index + 4] == 5) {
            applyBlast(shotRecords[index], shotRecords[index + 1], 35, 22500, player);
         }

         shotRecords[index] = -1;
         shotRecords[index + 1] = -1;
         return true;
      }
   }

   /**
    * Draws each live effectRecords entry, offset by viewOffsetX and viewOffsetY. Only kinds 0 and 3 retire
    * their slot here, once the frame reaches the sprite's getAnimFrameCount value; the time value is only
    * read in this method.
    */
   private static void updateEffects() {
      for (int i = 0; i < effectRecords.length; i += 4) {
         if (effectRecords[i] != -1) {
            int effectX = (effectRecords[i] >> 8) + viewOffsetX;
            int effectY = (effectRecords[i + 1] >> 8) + viewOffsetY;
            int progress;
            int y;
            if (effectRecords[i + 2] == 0) {
               if ((progress = effectRecords[i + 3] / 70) >= sprites[22].getAnimFrameCount(0)) {
                  effectRecords[i] = -1;
               } else {
                  sprites[22].drawFrame(screenGraphics, 0, progress, effectX, effectY, 0, 0, 0);
               }
            } else if (bloodEnabled && effectRecords[i + 2] == 1) {
               screenGraphics.setColor(16711680);
               // Kind 1, drawn only with blood enabled: five 2 by 2 dots in an inverted V spreading
               // sideways by time / 40. At time 200 the outer dots sit 6 + 5 = 11 pixels out and
               // at 2 - 6 = -4 vertically.
               y = (effectRecords[i + 3] - 120) / 40;
               progress = effectRecords[i + 3] / 40;

               for (int j = 0; j < 5; j++) {
                  fillRect(screenGraphics, effectX + (j - 2) * 3 + (j - 2 > 0 ? 1 : (j - 2 == 0 ? 0 : -1)) * progress, effectY + y + -Math.abs(j - 2) * 3, 2, 2);
               }
            } else if (effectRecords[i + 2] == 2) {
               screenGraphics.setColor(16776960 + randomRange(40, 256));
               y = (progress = effectRecords[i + 3] / 80) * randomRange(1, 4);

               for (int j = 0; j < 5; j++) {
                  // (j * 3 + i) & 15 picks one of 16 x,y pairs in Actor.facingVectors, scaled by
                  // time / 80 times randomRange(1, 4), scattering the five dots.
                  int k = j * 3 + i & 15;
                  fillRect(screenGraphics, effectX + Actor.facingVectors[k << 1] * y, effectY + Actor.facingVectors[(k << 1) + 1] * y, 2, 2);
               }
            } else if (effectRecords[i + 2] == 3) {
               if ((progress = effectRecords[i + 3] / 100) >= sprites[21].getAnimFrameCount(26)) {
                  effectRecords[i] = -1;
               } else {
                  sprites[21].drawFrame(screenGraphics, 26, progress, effectX, effectY, 0, 0, 0);
               }
            }
         }
      }
   }

   /**
    * Walks layers[2] and, unless strength is 0, layers[3] through next links, pushing and damaging
    * actors within radius of (x, y). Inputs are fixed-point; distances are in whole pixels.
    */
   static void applyBlast(int x, int y, int strength, int radius, Actor source) {
      int maxLayer = 3;
      boolean scanningPlayer = false;
      if (strength == 0) {
         maxLayer = 2;
      }

      for (int layer = 2; layer <= maxLayer; layer++) {
         Actor target = layers[layer];

         while (target != null) {
            int dx = target.posX - x >> 8;
            int dy = target.posY - y >> 8;

            int dist2 = dx * dx + dy * dy;
            // Radius 22500 is 87 pixels after the shift, so r2 = 7569 and only actors nearer than
            // 87 pixels are affected. An actor exactly at the centre has no push direction and is
            // skipped.
            int r2 = (radius >> 8) * (radius >> 8);
            if (dist2 < r2 && dist2 != 0) {
               // Force falls off linearly in squared distance: the gearTopSpeeds entry times (r2 -
               // dist2) / (r2 * blastScale) is truncated first, then times strength, doubled and
               // divided by 3.
               int force = (Actor.gearTopSpeeds[0][6] * (r2 - dist2) / (r2 * blastScale) * strength << 1) / 3;
               // Splits force by Manhattan length plus one: dx 30, dy 0 puts 30/31 of it on x,
               // then shifts back to fixed point.
               int pushX = force * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               int pushY = force * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               if (layer == 3) {
                  if (pushX != 0 || pushY != 0) {
                     if (target.state[0] == 7) {
                        target.setState((byte)9, source);
                     }

                     // Velocity gain is divided by stats[8] in whole units plus one, so a larger
                     // stats[8] means less push; actors in state 5 are held still.
                     target.velX += pushX / ((target.stats[8] >> 8) + 1) * 12 / 12;
                     target.velY += pushY / ((target.stats[8] >> 8) + 1) * 12 / 12;
                     if (target.state[0] == 5) {
                        target.velX = 0;
                        target.velY = 0;
                     }

                     restoreIfBlocked(target, source);
                  }

                  if (source == player) {
                     addProgress(1);
                  }

                  // Damage falls off the same way: at half of r2 in squared distance, half the
                  // strength.
                  target.takeDamage((r2 - dist2) * strength / r2);
               } else {
                  if (strength > 0 && (pushX != 0 || pushY != 0)) {
                     // Clears bits 8, 16, 256 and 512 (-25 is ~24) and, unless in state 4, sets
                     // bit 1024, which makes drawActorList draw the actor in its first pass.
                     target.flags &= -25;
                     target.flags &= -257;
                     target.flags &= -513;
                     if (target.state[0] != 4) {
                        target.flags |= 1024;
                     }

                     // An actor in state 5 cancels the pending player turn and clears
                     // nearbyVehicle, lockedTarget and actionDelay.
                     if (target.state[0] == 5) {
                        playerTurn = false;
                        nearbyVehicle = null;
                        lockedTarget = null;
                        actionDelay = 0;
                     }

                     restoreIfBlocked(target, source);
                     // Face the direction of the dominant knockback component.
                     if (target.state[0] == 9) {
                        if (Math.abs(target.velX) > Math.abs(target.velY)) {
                           if (target.velX > 0) {
                              target.state[1] = 0;
                           } else {
                              target.state[1] = 8;
                           }
                        } else if (target.velY > 0) {
                           target.state[1] = 12;
                        } else {
                           target.state[1] = 4;
                        }
                     }

                     target.updateSpriteIndex();
                  }

                  if (source == player) {
                     addProgress(1);
                  }

                  // Command 10 carries (r2 - 3 * dist2) * strength / r2 in bits 8 and up, floored
                  // at 0, so it reaches zero at about 0.58 of the radius.
                  target.processCommand(10 | Math.max(0, (r2 - dist2 * 3) * strength / r2) << 8, source);
               }
            }

            // The player is processed as one extra entry, then the scan of that layer ends.
            // scanningPlayer is never reset, so this happens only after layer 2's list.
            if (scanningPlayer && target == player) {
               target = null;
               continue;
            }

            target = target.next;
            // After the layer's list ends, the player is checked as well.
            if (!scanningPlayer && target == null && !hasFixedStart) {
               target = player;
               scanningPlayer = true;
            }
         }
      }
   }

   /**
    * Runs one tick so the actor computes its motion, then restores position, facing and heading
    * and calls slideAlongWalls(false). On true the actor is halted with setSpeed(0). Otherwise
    * velocity, speed and turn rate are also restored and state 7 becomes 9.
    */
   private static void restoreIfBlocked(Actor actor, Actor source) {
      int savedX = actor.posX;
      int savedY = actor.posY;
      int savedVelX = actor.velX;
      int savedVelY = actor.velY;
      int savedSpeed = actor.speed;
      int savedTurnRate = actor.turnRate;
      byte savedFacing = actor.state[1];
      int savedHeading = actor.heading;
      actor.tick();
      actor.posX = savedX;
      actor.posY = savedY;
      actor.state[1] = savedFacing;
      actor.heading = savedHeading;
      if (actor.slideAlongWalls(false)) {
         actor.setSpeed(0);
      } else {
         actor.velX = savedVelX;
         actor.velY = savedVelY;
         actor.speed = savedSpeed;
         actor.turnRate = savedTurnRate;
         if (actor.state[0] == 7) {
            actor.setState((byte)9, source);
         }
      }
   }

   private static void releaseTileCache() {
      backdrop = null;
      collisionBits = null;
   }

   private static void releaseTileData() {
      // Drops all three arrays only when frame data is loaded; unlike releaseTileCache, backdrop
      // is kept.
      if (cellFrameIds != null) {
         cellFrameIds = null;
         cellFrameFlags = null;
         collisionBits = null;
      }
   }

   /**
    * With chunkColumns 10 and tileWidth 96, tile 23 is column 3, so x 288; tileToPixelY gives row 2.
    */
   static int tileToPixelX(int tile) {
      return tile % chunkColumns * tileWidth;
   }

   static int tileToPixelY(int tile) {
      return tile / chunkColumns * tileHeight;
   }

   /**
    * Takes fixed-point input: x / tileWidth is shifted down 8 bits to a column. Indexes at or past
    * the end clamp to the last cell, but negative input is not clamped.
    */
   static int tileIndexAt(int x, int y) {
      return (x / tileWidth >> 8) + (y / tileHeight >> 8) * chunkColumns >= mapCells.length
         ? mapCells.length - 1
         : (x / tileWidth >> 8) + (y / tileHeight >> 8) * chunkColumns;
   }

   static int tileTypeAt(int x, int y) {
      return mapCells[tileIndexAt(x, y)] & 31;
   }

   // Returns the 2-bit collision value of the 12-pixel cell at a fixed-point position, or 3 outside the map.
   static int collisionAt(int x, int y) {
      if (x >= 0 && y >= 0) {
         int col = (x >> 8) / 12;
         int row = (y >> 8) / 12;
         if (col < chunkWidth * chunkColumns && row < chunkHeight * chunkRows) {
            // A chunk's type selects a block of cellCount entries, so all chunks of one type share
            // collision data.
            int chunkCol = col / chunkWidth;
            int chunkRow = row / chunkHeight;
            int localX = col % chunkWidth;
            int localY = row % chunkHeight;
            int chunk = chunkCol + chunkRow * chunkColumns;
            int chunkType = mapCells[chunk] & 31;
            int cellIdx = localX + localY * chunkWidth;
            int cell = chunkType * cellCount + cellIdx;
            // Four cells share a byte: cell 5 reads byte 1 shifted right by 4.
            return collisionBits[cell / 4] >> (3 - (cell & 3) << 1) & 3;
         }
         return 3;
      }
      return 3;
   }

   /**
    * Draws one list in order in two passes: flag 1024 actors first, then the rest, so unflagged
    * ones paint on top. An unflagged player is drawn only if flag 256 is clear and hasFixedStart
    * is off.
    */
   private static void drawActorList(int priority) {
      int head;
      if ((head = drawListHeads[priority]) != 0) {
         int k = head;

         Actor entity;
         do {
            if (((entity = drawListActors[k]).flags & 1024) == 1024) {
               // When hasFixedStart is on, offsetY is 0, the list is 1, keyStates[6] is positive,
               // reloadPending is false and stateTimer has reached chargeMax, each actor is drawn after
               // drawCursor and passed to captureTarget.
               if (hasFixedStart
                  && offsetY == 0
                  && priority == 1
                  && keyStates[6] > 0
                  && !reloadPending
                  && player.stateTimer >= chargeMax) {
                  drawCursor();
                  entity.draw();
                  captureTarget(entity);
               } else {
                  entity.draw();
               }
            }

            k = linkedNext[k] & 255;
         } while (k != head);

         k = head;

         do {
            if ((entity = drawListActors[k]) == player && (player.flags & 1024) != 1024) {
               if ((player.flags & 256) == 0 && !hasFixedStart) {
                  player.draw();
               }
            } else if ((entity.flags & 1024) == 0) {
               if (hasFixedStart
                  && offsetY == 0
                  && priority == 1
                  && keyStates[6] > 0
                  && !reloadPending
                  && player.stateTimer >= chargeMax) {
                  drawCursor();
                  entity.draw();
                  captureTarget(entity);
               } else {
                  if (scriptOpcode == 3) {
                     // attacking is rewritten on every unflagged actor drawn here and is true only
                     // while scriptOpcode is 3.
                     entity.attacking = true;
                  } else {
                     entity.attacking = false;
                  }

                  entity.draw();
               }
            }

            k = linkedNext[k] & 255;
         } while (k != head);

         // After drawing, the same conditions trigger the outcome. The actor in capturedTarget gets
         // 10246, which is command 10 with 40 in bits 8 and up; with none saved, an effect appears
         // at the board centre.
         if (hasFixedStart
            && priority == 1
            && offsetY == 0
            && keyStates[6] > 0
            && !reloadPending
            && player.stateTimer >= chargeMax) {
            if (capturedTarget != null) {
               capturedTarget.processCommand(10246, player);
            } else {
               spawnEffect(cameraX + offsetX + boardWidth / 2, cameraY + offsetY2 + boardHeight / 2, 0);
            }

            // shotsLeft drops by one each time; at 0 reloadPending is set, which blocks these conditions
            // from then on. Zeroing stateTimer makes it climb to chargeMax again before the next
            // time.
            shotsLeft--;
            player.stateTimer = 0;
            if (shotsLeft == 0) {
               reloadPending = true;
            }

            hurtTimer = 36;
            player.velX = 0;
            player.velY = 0;
            redrawFlags |= 4;
         }
      }
   }

   private static void releaseObjectLists() {
      linkedNext = null;
      drawListActors = null;
   }

   /**
    * Takes a free slot, stores the actor and links it into the list sorted by top edge. It returns
    * the slot, or 0 when none is free. Links hold slots in 8 bits.
    */
   static byte allocNode(byte list, Actor entity) {
      if (freeSlot == 0) {
         return 0;
      } else {
         int slot = freeSlot;
         freeSlot = linkedNext[slot];
         drawListActors[slot] = entity;
         int head;
         int next;
         int current;
         int compareY;
         if ((head = drawListHeads[list]) != 0) {
            compareY = entity.getCenterY();
            current = head;

            // Insert before the first node whose top edge is not above the new one.
            do {
               // If no node qualifies, the loop ends at head, so the new node goes before head,
               // that is at the tail. It becomes head only when head itself qualifies.
               if (drawListActors[current].getCenterY() >= compareY) {
                  if (current == head) {
                     drawListHeads[list] = slot;
                  }
                  break;
               }
            } while ((current = linkedNext[current] & 255) != head);

            // next here is current's predecessor; the writes splice the slot between them. With A
            // (top 10) and B (top 30), a new top 20 stops at B and then gets A<<8 | B.
            next = linkedNext[current] >>> 8;
            linkedNext[next] = linkedNext[next] & '\uff00' | slot;
            linkedNext[current] = slot << 8 | linkedNext[current] & 255;
            linkedNext[slot] = next << 8 | current;
         } else {
            drawListHeads[list] = slot;
            linkedNext[slot] = slot << 8 | slot;
         }

         return (byte)slot;
      }
   }

   /**
    * Moves one node after its actor's posY changed so the list stays sorted. It returns at once
    * when predecessor and successor are the same node, which is the case with one or two nodes.
    */
   private static void fixListOrder(byte list, byte node) {
      int entry;
      int next = (entry = linkedNext[node]) & 255;
      int prev;
      if ((prev = entry >>> 8) == next) {
         return;
      }
      int compareY = drawListActors[node].posY;
      int head;
      // Moving up: unlink, then walk backwards past nodes with larger posY; passing the head makes
      // this node the new head, placed after the tail.
      if (node != (head = drawListHeads[list]) && drawListActors[prev].posY > compareY) {
         linkedNext[prev] = linkedNext[prev] & '\uff00' | next;
         linkedNext[next] = prev << 8 | linkedNext[next] & 255;

         for (; drawListActors[prev].posY > compareY; prev = linkedNext[prev] >>> 8) {
            if (prev == head) {
               drawListHeads[list] = node;
               prev = linkedNext[prev] >>> 8;
               break;
            }
         }

         next = linkedNext[prev] & 255;
         linkedNext[prev] = linkedNext[prev] & '\uff00' | node;
         linkedNext[next] = node << 8 | linkedNext[next] & 255;
         linkedNext[node] = prev << 8 | next;
      } else if (next != head && drawListActors[next].posY < compareY) {
         linkedNext[prev] = linkedNext[prev] & '\uff00' | next;
         linkedNext[next] = prev << 8 | linkedNext[next] & 255;
         if (node == drawListHeads[list]) {
            drawListHeads[list] = next;
            head = next;
         }

         while (drawListActors[next].posY < compareY && (next = linkedNext[next] & 255) != head) {
         }

         prev = linkedNext[next] >>> 8;
         linkedNext[prev] = linkedNext[prev] & '\uff00' | node;
         linkedNext[next] = node << 8 | linkedNext[next] & 255;
         linkedNext[node] = prev << 8 | next;
      }
   }

   /**
    * Unlinks a slot from its list and pushes it on the free chain; a negative list or slot 0 is
    * ignored. The slot must belong to that list.
    */
   static void freeNode(byte list, byte freedNode) {
      if (list < 0 || freedNode == 0) {
         return;
      }

      int entry;
      int next = (entry = linkedNext[freedNode]) & 255;
      int prev;
      // A node that is its own predecessor is the only member, so the list empties.
      if ((prev = entry >>> 8) == freedNode) {
         drawListHeads[list] = 0;
      } else {
         linkedNext[prev] = linkedNext[prev] & '\uff00' | next;
         linkedNext[next] = prev << 8 | linkedNext[next] & 255;
         if (freedNode == drawListHeads[list]) {
            drawListHeads[list] = next;
         }
      }

      linkedNext[freedNode] = freeSlot;
      freeSlot = freedNode;
   }

   /**
    * Creates the buffer once. Unless hudScale is 1, it paints every chunk type as one pixel per
    * cell, coloured from tilePalette by a two-bit value read from collisionBits at the cell's
    * frame id, in rows of 192 / chunkWidth types.
    */
   private static void buildTileImage() {
      if (backBuffer == null) {
         backBuffer = Image.createImage(192, 192);
         backGraphics = backBuffer.getGraphics();
         System.gc();
      }

      if (hudScale != 1) {
         // Scales are fixed-point with 8 fractional bits: a map 40 cells wide gives 45056 / 40 =
         // 1126, capped at 256 so cells never step more than a pixel.
         scaleX = 45056 / (chunkColumns * chunkWidth);
         scaleY = 39936 / (chunkRows * chunkHeight);
         if (scaleX > 256) {
            scaleX = 256;
         }

         if (scaleY > 256) {
            scaleY = 256;
         }

         int perRow = 192 / chunkWidth;

         for (int chunkType = 0; chunkType < cellFrameIds.length / cellCount; chunkType++) {
            int baseX = chunkType % perRow * chunkWidth;
            int baseY = chunkType / perRow * chunkHeight;

            for (int x = 0; x < chunkWidth; x++) {
               for (int y = 0; y < chunkHeight; y++) {
                  int idx;
                  backGraphics
                     .setColor(
                        tilePalette[
                           collisionBits[
                                 (idx = cellFrameIds[chunkType * cellCount + x + y * chunkWidth] & 255)
                                    >> 2
                              ]
                              >> 3 - (idx & 3) * 2
                              & 3
                        ]
                     );
                  backGraphics.fillRect(baseX + x * scaleX / 256, baseY + y * scaleY / 256, 1, 1);
               }
            }
         }
      }

      hoverRow = -1;
      hoverCol = -1;
   }

   /**
    * Draws cells from (x1, y1) up to but not including (x2, y2), with the far edges cut to the map
    * size. It first resets the clip to the whole buffer; an empty axis draws nothing.
    */
   private static void repaintRegion(int x1, int y1, int x2, int y2) {
      if (x2 > chunkColumns * chunkWidth) {
         x2 = chunkColumns * chunkWidth;
      }

      if (y2 > chunkRows * chunkHeight) {
         y2 = chunkRows * chunkHeight;
      }

      if (x1 != x2 && y1 != y2) {
         backGraphics.setClip(0, 0, 192, 192);

         for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
               drawTile(x, y);
            }
         }
      }
   }

   /**
    * With hasFixedStart, redraws a square of cells from the scrolled camera cell on every call.
    * Otherwise the buffer is a 16 by 16 cell ring and only newly exposed cells are painted.
    * hudScale 22 skips this painting, and a hudScale change rebuilds the image first.
    */
   private static void redrawView() {
      int x;
      int y;
      if (hasFixedStart) {
         x = (scrollX + cameraBaseX) / 12;
         y = (scrollY + cameraBaseY) / 12;
         // boundsW 96 gives 95 / 12 + 2 = 9 cells, covering a partly scrolled extra cell.
         int range = (boundsW - 1) / 12 + 2;

         for (int i = x; i < x + range; i++) {
            for (int j = y; j < y + range; j++) {
               if (i >= 0 && j >= 0) {
                  drawTile(i, j);
               }
            }
         }
      } else {
         if (hudScale != builtHudScale) {
            hoverRow = -1;
            hoverCol = -1;
            buildTileImage();
            builtHudScale = hudScale;
         }

         if (hudScale != 22) {
            x = cameraBaseX;
            y = cameraBaseY;
            int startX = x / 12;
            int startY = y / 12;
            int oldStartX = bufferCameraX / 12;
            int oldStartY = bufferCameraY / 12;
            if (startX == hoverRow && startY == hoverCol) {
               bufferCameraX = x;
               bufferCameraY = y;
               return;
            }

            // The buffer wraps every 16 cells; only the newly exposed strips are redrawn.
            if ((hoverRow != -1 || hoverCol != -1) && Math.abs(startX - oldStartX) < 16 && Math.abs(startY - oldStartY) < 16) {
               // Moving right from start column 5 to 6 with y unchanged: anchorX 5, rx 6, so
               // column 21 (the new edge, 6 + 15) is drawn; the row strip bounds are equal and
               // draw nothing.
               int anchorX = x >= bufferCameraX ? oldStartX : startX;
               int anchorY = y >= bufferCameraY ? oldStartY : startY;
               int rx = startX + oldStartX - anchorX;
               int ry = startY + oldStartY - anchorY;
               int bx1;
               int bx2 = (bx1 = bufferCameraX < x ? anchorX + 16 : anchorX) - anchorX + rx;
               // If the column range collapses while x changed, it widens by one column toward the
               // motion; rows below are handled alike.
               if (bx1 == bx2) {
                  if (x > bufferCameraX) {
                     bx1--;
                  } else if (x < bufferCameraX) {
                     bx2++;
                  }
               }

               int by1;
               int by2 = (by1 = bufferCameraY <= y ? ry : anchorY) + 16;
               repaintRegion(bx1, by1, bx2, by2);
               int rx2 = anchorX + 16;
               int ryDestY1 = bufferCameraY < y ? anchorY + 16 : anchorY;
               int ryDestY2 = bufferCameraY < y ? ry + 16 : ry;
               if (ryDestY1 == ryDestY2) {
                  if (y > bufferCameraY) {
                     ryDestY1--;
                  } else if (y < bufferCameraY) {
                     ryDestY2++;
                  }
               }

               repaintRegion(rx, ryDestY1, rx2, ryDestY2);
            } else {
               // A first call, or a jump of 16 cells or more, repaints the whole block.
               repaintRegion(startX, startY, startX + 16, startY + 16);
            }

            hoverRow = startX;
            hoverCol = startY;
            bufferCameraX = x;
            bufferCameraY = y;
         }
      }
   }

   /**
    * Paints cell (srcX, srcY) into the buffer, then any of its chunk's decorations overlapping it;
    * cells off the map get a flat colour.
    */
   private static void drawTile(int srcX, int srcY) {
      int frameId = 0;
      int flags = 0;
      int palOff;
      if (srcX < chunkColumns * chunkWidth && srcX >= 0 && srcY < chunkRows * chunkHeight && srcY >= 0) {
         int chunkCol = srcX / chunkWidth;
         int chunkRow = srcY / chunkHeight;
         int localX = srcX % chunkWidth;
         int localY = srcY % chunkHeight;
         int chunk = chunkCol + chunkRow * chunkColumns;
         int chunkType = mapCells[chunk] & 31;
         int cellIdx = localX + localY * chunkWidth;
         frameId = cellFrameIds[palOff = chunkType * cellCount + cellIdx] & 0xFF;
         palOff = chunkType * (cellCount / 4);
         flags = cellFrameFlags[palOff + cellIdx / 4] >>> 3 - (cellIdx % 4) * 2 & 3;
      } else {
         // 65535 cannot come from a masked byte, so it marks an off-map cell.
         frameId = 65535;
         flags = 255;
      }

      int dstX = srcX * 12;
      int dstY = srcY * 12;
      int offX;
      int offY;
      if (!hasFixedStart) {
         // Buffer position wraps every 16 cells: cell 21 lands at column 5, x 60. In fixed mode
         // the position is relative to the view's top-left.
         offX = srcX % 16 * 12;
         offY = srcY % 16 * 12;
      } else {
         offX = dstX - (scrollX + cameraBaseX);
         offY = dstY - (scrollY + cameraBaseY);
      }

      int originX = dstX - offX;
      int originY = dstY - offY;
      if (frameId == 65535) {
         backGraphics.setColor(12303325);
         backGraphics.fillRect(offX, offY, 12, 12);
      } else {
         // Flag bits 1 and 2 shift the paint position by one cell and are passed to paintFrame
         // with the frame.
         if ((flags & 1) != 0) {
            offX += 12;
         }

         if ((flags & 2) != 0) {
            offY += 12;
         }

         backdrop.paintFrame(backGraphics, frameId, offX, offY, flags, 0, 0);
      }

      if (cellDecorations == null) {
         return;
      }

      short[][] spawns = cellDecorations;
      // The cell's pixel corner goes to fixed point for tileIndexAt, giving the chunk whose
      // decoration list applies.
      int cell = tileIndexAt(dstX << 8, dstY << 8);
      int cellType = mapCells[cell] & 31;
      if (spawns[cellType] == null) {
         return;
      }

      Sprite decor = sprites[19];
      int baseX = tileToPixelX(cell);
      int baseY = tileToPixelY(cell);
      // dstX - originX is the buffer position before any flag shift, so decorations stay inside
      // this cell.
      backGraphics.setClip(dstX - originX, dstY - originY, 12, 12);

      // Entries are groups of five: x, y, frame, transform, owning cell (negative for any cell).
      for (int i = 0; i < spawns[cellType].length; i += 5) {
         short owner;
         if ((owner = spawns[cellType][i + 4]) < 0 || owner == cell) {
            int px = spawns[cellType][i] + baseX;
            int py = spawns[cellType][i + 1] + baseY;
            short frame = spawns[cellType][i + 2];
            short transform = spawns[cellType][i + 3];
            int w = decor.getModuleWidth(frame);
            int h = decor.getModuleHeight(frame);
            // A decoration spanning several cells is drawn once per overlapped cell, each time
            // under that cell's clip.
            if (px < dstX + 12 && px + w > dstX && py < dstY + 12 && py + h > dstY) {
               decor.paintModule(backGraphics, frame, px - originX, py - originY, transform);
            }
         }
      }

      backGraphics.setClip(0, 0, 192, 192);
   }

   /**
    * Cuts the target rectangle to x 0 to clipWidth and clipOriginY for clipHeight, then draws the
    * whole buffer at (imageX, imageY) so only the clip limits what shows. For example, dstX
    * -10 with width 50 becomes x 0, width 40.
    */
   private static void drawBufferImage(int dstX, int dstY, int width, int height, int imageX, int imageY) {
      if (dstX < 0) {
         width += dstX;
         dstX = 0;
      }

      if (dstY < clipOriginY) {
         height = height - clipOriginY + dstY;
         dstY = clipOriginY;
      }

      if (dstX + width > 0 + clipWidth) {
         width = 0 + clipWidth - dstX;
      }

      if (dstY + height > clipOriginY + clipHeight) {
         height = clipOriginY + clipHeight - dstY;
      }

      if (width > 0 && height > 0) {
         screenGraphics.setClip(dstX, dstY, width, height);
         screenGraphics.drawImage(backBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
      }
   }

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



    /**
     * `ammoCounts`: six ammo counters, each saved as four big-endian bytes starting at offset 30.
     */

    private static byte difficulty2;
    /**
     * Packed 2-bit states, four per byte, saved as 15 bytes (60 states) at offset 10; a state
     * equal to 2 counts toward aggression.
     */


    /**
     * offsetX/offsetY2 and boardWidth/boardHeight give the visible rectangle relative to the
     * camera, used by isActorVisible when hasFixedStart is set.
     */


    /**
     * Heads of linked actor lists, walked through Actor.next; camera scripts pick list 2, 3 or 0.
     */


    /**
     * A value of -1 in hoverRow/hoverCol blocks updateCamera's idle early return, so the next
     * update recomputes and redraws.
     */

    /**
     * Receives sprite bounds as fixed-point left, top, right and bottom, in slots 0 to 3.
     */
    private static int[] pointBuffer;

    /**
     * Whole-pixel camera origin used for drawing: cameraX/cameraY shifted right by 8, plus the
     * frameCount/frameDelta lead added in updateCamera.
     */

    /**
     * Fixed-point top-left of the view, kept within 0..(mapWidth-177)<<8 horizontally and
     * 0..(mapHeight-172-1)<<8 vertically.
     */

    /**
     * Camera target in fixed point; set by scripts, by computeCameraTarget and by centerCameraOn.
     */

    /**
     * Camera velocity per update in hundredths of the step: updateCamera adds cutsceneOffset*100
     * to the camera each call.
     */

    /**
     * 0 follows focusSprite, 1 is a script wait, 2 is a scripted pan that updateCamera turns into
     * 3 when it arrives; computeCameraTarget leaves the target alone in modes 2 and 3.
     */

    /**
     * Decremented on every updateCamera call; the idle early return there is allowed only once it
     * is negative.
     */

    /**
     * Index of the length word of the current entry in animScripts[cutsceneIndex]; a negative
     * value makes advanceScript start from entry 0.
     */

    /**
     * Extra pixel lead added to cameraBaseX/cameraBaseY while the player moves; it changes in
     * steps of 2 and decays back to 0 once the player stops.
     */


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

    // The fixed tables and buffers, sized by the way the code indexes them.
    static {
        // Main list items 0 to 8: play 4, new game 5, continue 6, the two promotion items 251 and
        // 9 that drawMenu highlights, sound 16 (the sound screen's title), help 10, about 11,
        // exit 12.
        menuItemStrings = new int[] { 4, 5, 6, 251, 9, 16, 10, 11, 12 };
        // Sprite slots 0 to 26 of the loader's plan.
        sprites = new Sprite[27];
        // Step 2 and step 93 walk 36 pooled actors; five actor lists with a count each, which
        // advanceMissionScript reads as actorLists.
        actorPool = new Actor[36];
        layers = new Actor[5];
        actorLists = layers;
        budgets = new int[5];
        // Events reach the followers; every listed actor comes from the pool.
        actorList = new Actor[actorPool.length];
        // Four battle slots and their progress codes (sortPriorities).
        battleSlots = new Actor[4];
        slotProgress = new byte[4];
        // 16 shot records of six ints, one owner each, and 16 effect records of four ints; when
        // all are taken, a new one overwrites the first.
        shotRecords = new int[16 * 6];
        entityObjects = new Actor[shotRecords.length / 6];
        effectRecords = new int[16 * 4];
        // Weapon slots 0 to 5; radar markers by the low four bits of their code.
        ammoCounts = new int[6];
        collisionMask = new byte[16];
        // Team counts 0 and 1, the four neighbouring cells, one getBounds box, the five queued
        // messages and one read-back pixel.
        boostedCounts = new int[2];
        neighborIds = new int[4];
        previousIds = new int[4];
        neighborValues = new int[4];
        // The corners of the 176 by 172 view, from cameraBaseX and cameraBaseY: the cells under
        // them are the neighbouring cells that updateNeighbors reads.
        neighborOffsets = new int[] { 0, 0, 176, 0, 0, 172, 176, 172 };
        pointBuffer = new int[4];
        helpLines = new String[5];
        buttonStates = new int[5];
        hitTimers = new int[1];
        // The save record: bytes 0 to 56, the four-byte time slot at 57 and the autosave flag at
        // 61. It holds one follower's health and the 60 two-bit mission states in 15 bytes.
        saveOffsetBase = 57;
        saveOffsetFlag = 61;
        recordLength = 62;
        keyBuffer = new byte[recordLength];
        followerHealth = new byte[1];
        bitState = new byte[15];
        levelBackup = new byte[bitState.length];
        // No cheat: no key slot (0 to 14) matches the sequence, so the 11 codes are never looked
        // up.
        cheatKeys = new int[] { -1 };
        cheatCodes = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    }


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
    static void drawWrappedLine(final int x1, final int y1, final int x2, final int y2, final int count, final int color) {
        final int alignedX = GameCanvas.cameraBaseX / 12 * 12;
        final int alignedY = GameCanvas.cameraBaseY / 12 * 12;
        final int wrapX = alignedX % 192;
        final int wrapY = alignedY % 192;
        final int startX = (x1 >> 8) - alignedX + wrapX;
        final int startY = (y1 >> 8) - alignedY + wrapY;
        final int endX = startX + (x2 - x1 >> 8);
        final int endY = startY + (y2 - y1 >> 8);
        backGraphics.setColor(color);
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
     * toward the facing side, plus leadFactor*176*sine/50.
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
        int leadFactor = 10;
        if ((GameCanvas.focusSprite.flags & 0x3) == 0x3) {
            // Lead factor scales with the focus actor's speed relative to Actor.gearTopSpeeds[0][6];
            // the *12/12 steps leave the value unchanged.
            leadFactor = GameCanvas.focusSprite.speed * 12 / 12 * 10 / Actor.gearTopSpeeds[0][6];
        }
        GameCanvas.cutsceneOffsetX = GameCanvas.focusSprite.velX >> 8;
        GameCanvas.cutsceneOffsetX = GameCanvas.cutsceneOffsetX * 12 / 12;
        GameCanvas.cutsceneOffsetY = GameCanvas.focusSprite.velY >> 8;
        GameCanvas.cutsceneOffsetY = GameCanvas.cutsceneOffsetY * 12 / 12;
        if (GameCanvas.focusSprite == GameCanvas.player && GameCanvas.lastTickTime - GameCanvas.lastActionTime >= 0L && GameCanvas.lastTickTime - GameCanvas.lastActionTime < 200L) {
            leadFactor = 0;
            GameCanvas.cutsceneOffsetX = 0;
            GameCanvas.cutsceneOffsetY = 0;
        }
        // look ahead in the facing direction
        final int sinX = cos(256 - (GameCanvas.focusSprite.state[1] << 4));
        final int sinY = cos(64 - (256 - (GameCanvas.focusSprite.state[1] << 4)));
        int biasX = 0;
        int biasY = 0;
        if (sinX != 0) {
            biasX = ((sinX >= 0) ? 1 : -1) * 3072;
        }
        if (sinY != 0) {
            biasY = ((sinY >= 0) ? 1 : -1) * 3072;
        }
        GameCanvas.cutsceneStartX = biasX + GameCanvas.focusSprite.getCenterX() - 88 * 256 + leadFactor * 12 / 12 * 176 * sinX / 50;
        GameCanvas.cutsceneStartY = biasY + GameCanvas.focusSprite.getCenterY() - 86 * 256 + leadFactor * 12 / 12 * 172 * sinY / 50;
    }

    /**
     * Puts the camera on an actor for a while: the camera follows it, and focusId, which
     * updateCamera lowers by one each tick, holds the script (opcode 193) for 20 ticks, two
     * seconds, while the view moves over.
     */
    private static void focusOn(Actor a) {
        focusSprite = a;
        cameraMode = 0;
        focusId = 20;
    }

    /**
     * Runs each tick while the script waits on a focus: the camera target follows focusSprite.
     */
    private static void processFocus() {
        computeCameraTarget();
    }

    /**
     * Aims the camera at the midpoint between the actor's left/top edge and the player's position,
     * minus half the view. The target is clamped to within one view size less 12 pixels of the
     * player on each axis. Example: if the midpoint is 300 px right of the player, the view-left
     * target is clamped to player+164 px. The velocity is zeroed so updateCamera eases instead of
     * panning.
     */
    private static void centerCameraOn(final Actor subject) {
        final int subjectX = subject.getCenterX();
        final int subjectY = subject.getCenterY();
        final int playerX = GameCanvas.player.posX;
        final int playerY = GameCanvas.player.posY;
        GameCanvas.cutsceneStartX = (subjectX + playerX) / 2 - 88 * 256;
        GameCanvas.cutsceneStartY = (subjectY + playerY) / 2 - 86 * 256;
        GameCanvas.cutsceneStartX = Math.min(GameCanvas.cutsceneStartX, playerX + 176 * 256 - 12 * 256);
        GameCanvas.cutsceneStartY = Math.min(GameCanvas.cutsceneStartY, playerY + 172 * 256 - 12 * 256);
        GameCanvas.cutsceneStartX = Math.max(GameCanvas.cutsceneStartX, playerX - 176 * 256 + 12 * 256);
        GameCanvas.cutsceneStartY = Math.max(GameCanvas.cutsceneStartY, playerY - 172 * 256 + 12 * 256);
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
        // It needs focusId below zero and hoverRow/hoverCol set, and scriptOpcode must not be 193.
        if (GameCanvas.focusId < 0 && GameCanvas.cameraMode == 0 && (GameCanvas.player.flags & 0x8) == 0x0 && GameCanvas.player.velX == 0 && GameCanvas.player.velY == 0 && GameCanvas.hoverRow != -1 && GameCanvas.hoverCol != -1 && GameCanvas.scriptOpcode != 193 && GameCanvas.frameCount == 0 && GameCanvas.frameDelta == 0) {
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
        // With onFoot in follow mode, if the move leaves the camera more than half a view (88 or
        // 86 px) off-centre from a player inside the map, the move is undone and the velocity
        // cleared.
        if (GameCanvas.cameraMode == 0 && GameCanvas.onFoot) {
            final int offCenterX = Math.abs(GameCanvas.cameraX - (GameCanvas.player.getCenterX() - 88 * 256));
            final int offCenterY = Math.abs(GameCanvas.cameraY - (GameCanvas.player.getCenterY() - 86 * 256));
            if ((offCenterX > 88 * 256 && GameCanvas.player.getCenterX() > 0 && GameCanvas.player.getCenterX() < GameCanvas.mapWidth << 8)
                    || (offCenterY > 86 * 256 && GameCanvas.player.getCenterY() > 0 && GameCanvas.player.getCenterY() < GameCanvas.mapHeight << 8)) {
                GameCanvas.cutsceneOffsetX = 0;
                GameCanvas.cutsceneOffsetY = 0;
                GameCanvas.cameraX = currentCamX;
                GameCanvas.cameraY = currentCamY;
            }
        }
        GameCanvas.cameraBaseX = GameCanvas.cameraX >> 8;
        GameCanvas.cameraBaseY = GameCanvas.cameraY >> 8;
        // Without onFoot, the lead grows by 2 pixels per update in the direction of travel. It
        // grows only while the player's screen position, backed off by a quarter of the velocity
        // and less the current lead, is below 137 (moving left) or above 39 (moving right). The
        // vertical limits are 141 and 31.
        if (!GameCanvas.onFoot && (GameCanvas.player.velX != 0 || GameCanvas.player.velY != 0)) {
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
        final short[] cameraScript = GameCanvas.animScripts[GameCanvas.cutsceneIndex];
        if (GameCanvas.cutsceneStep < 0) {
            GameCanvas.cutsceneStep = 0;
        } else {
            GameCanvas.cutsceneStep += cameraScript[GameCanvas.cutsceneStep] + 1;
        }
        if (GameCanvas.cutsceneStep >= cameraScript.length) {
            GameCanvas.cameraMode = 0;
            GameCanvas.focusSprite = GameCanvas.player;
            return true;
        }
        final int cutsceneMode = cameraScript[GameCanvas.cutsceneStep + 1];
        switch (cutsceneMode) {
            case 3:
            case 5: {
                GameCanvas.cameraMode = 2;
            }
            case 0:
            case 2: {
                // Op 0 or 3: searches the chosen layer list for the first actor with flag 0x800
                // whose spawnTag equals the entry's third argument.
                if (cameraScript[GameCanvas.cutsceneStep + 1] != 5 && cameraScript[GameCanvas.cutsceneStep + 1] != 2) {
                    int layerIndex = -1;
                    if (cameraScript[GameCanvas.cutsceneStep + 2] == 0) {
                        layerIndex = 2;
                    } else if (cameraScript[GameCanvas.cutsceneStep + 2] == 1) {
                        layerIndex = 3;
                    } else if (cameraScript[GameCanvas.cutsceneStep + 2] == 2) {
                        layerIndex = 0;
                    }
                    Actor layerActor = GameCanvas.layers[layerIndex];
                    while (layerActor != null) {
                        if ((layerActor.flags & 0x800) != 0x0 && layerActor.spawnTag == cameraScript[GameCanvas.cutsceneStep + 3]) {
                            break;
                        }
                        layerActor = layerActor.next;
                    }
                    GameCanvas.focusSprite = layerActor;
                } else {
                    GameCanvas.focusSprite = GameCanvas.player;
                }
                GameCanvas.cutsceneStartX = GameCanvas.focusSprite.getCenterX() - 88 * 256;
                GameCanvas.cutsceneStartY = GameCanvas.focusSprite.getCenterY() - 86 * 256;
                break;
            }
            case 4: {
                GameCanvas.cameraMode = 2;
            }
            case 1: {
                // Point target: kind 3 aims at the middle of an object, using computeX/computeY
                // plus half of getAreaWidth/getAreaHeight. Kind 4 takes the map cell's low 5 bits
                // as the frame for the tile origin. Both then subtract half the view.
                if (cameraScript[GameCanvas.cutsceneStep + 2] == 3) {
                    GameCanvas.cutsceneStartX = computeX(cameraScript[GameCanvas.cutsceneStep + 4], cameraScript[GameCanvas.cutsceneStep + 3]) + (getAreaWidth(cameraScript[GameCanvas.cutsceneStep + 4], cameraScript[GameCanvas.cutsceneStep + 3]) / 2 << 8);
                    GameCanvas.cutsceneStartY = computeY(cameraScript[GameCanvas.cutsceneStep + 4], cameraScript[GameCanvas.cutsceneStep + 3]) + (getAreaHeight(cameraScript[GameCanvas.cutsceneStep + 4], cameraScript[GameCanvas.cutsceneStep + 3]) / 2 << 8);
                } else if (cameraScript[GameCanvas.cutsceneStep + 2] == 4) {
                    final short targetCell = cameraScript[GameCanvas.cutsceneStep + 4];
                    final int targetCellType = mapCells[targetCell] & 0x1F;
                    GameCanvas.cutsceneStartX = Actor.getTileOriginX(targetCellType, cameraScript[GameCanvas.cutsceneStep + 3]) + (tileToPixelX(targetCell) << 8);
                    GameCanvas.cutsceneStartY = Actor.getTileOriginY(targetCellType, cameraScript[GameCanvas.cutsceneStep + 3]) + (tileToPixelY(targetCell) << 8);
                }
                GameCanvas.cutsceneStartX -= 88 * 256;
                GameCanvas.cutsceneStartY -= 86 * 256;
                break;
            }
            case 6: {
                // A positive argument gives the wait in units of 1000; zero or less stores -1.
                if (cameraScript[GameCanvas.cutsceneStep + 2] > 0) {
                    GameCanvas.cutsceneTimer = cameraScript[GameCanvas.cutsceneStep + 2] * 1000;
                } else {
                    GameCanvas.cutsceneTimer = -1;
                }
                GameCanvas.cameraMode = 1;
                break;
            }
            case 7: {
                GameCanvas.cutsceneTimer = cameraScript[GameCanvas.cutsceneStep + 2] * 1000;
                break;
            }
            case 8: {
                GameCanvas.cutsceneTimer = 0;
                break;
            }
            case 9: {
                GameCanvas.animationTick = 0;
                GameCanvas.dialogText = getString(cameraScript[GameCanvas.cutsceneStep + 2]);
                GameCanvas.textTimer = 0;
                GameCanvas.currentMenu = cameraScript[GameCanvas.cutsceneStep + 3];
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
        if (cameraScript[GameCanvas.cutsceneStep + 1] != 7 && cameraScript[GameCanvas.cutsceneStep + 1] != 8 && cameraScript[GameCanvas.cutsceneStep + 1] != 9) {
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
     * Opens the record store by name, creating it if absent. It writes the sound mode at byte 0
     * and the difficulty at byte 2 of keyBuffer. It then overwrites the first enumerated record,
     * or adds one when the store is empty. Any exception returns false. The finally block always
     * releases the enumeration and closes the store.
     */
    private static boolean saveSettings() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recordStore = RecordStore.openRecordStore("GangStarRIO", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);

            GameCanvas.keyBuffer[0] = (byte) SoundPlayer.soundMode;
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
     * Starts a new game: the progress persistGame stores goes back to its start, and no mission
     * runs. Only entry 0, the first mission, is available (state 1), and the player has full
     * health, no money, no ammo and no follower. A start cell other than 56 makes resetLevel take
     * level 0's own start from levelSettings. The sound setting is kept.
     */
    private static void resetProgress() {
        coins = 0;
        difficultyLevel = 0;
        difficulty2 = 0;
        aggression = 0;
        playerHealth = 100;
        followerHealth[0] = 0;
        for (int i = 0; i < bitState.length; i++) {
            bitState[i] = 0;
        }
        bitState[0] = 1;
        for (int i = 0; i < ammoCounts.length; i++) {
            ammoCounts[i] = 0;
        }
        levelIndex = 0;
        startPoint = 0;
        startCell = 0;
        playTimeMillis = 0L;
        autoSave = false;
        active = false;
        currentLevel = 0;
        levelProgress = 0;
        activeScript = -1;
        missionResult = 0;
    }

    /**
     * Saves when save is true, otherwise loads, using one record and the fixed keyBuffer layout.
     * Multi-byte ints are big-endian. The layout: byte 0 sound, 2 difficulty, 3–6 coins, 7
     * difficulty2, 8 playerHealth, 9 followerHealth, 10–24 bitState, 25 aggression, 30–53 ammo. Then 54
     * levelIndex, 55 startPoint, 56 startCell, followed by the time slot and the autosave flag. It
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
                GameCanvas.keyBuffer[0] = (byte) SoundPlayer.soundMode;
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
                GameCanvas.keyBuffer[8] = (byte) GameCanvas.playerHealth;
                System.arraycopy(GameCanvas.followerHealth, 0, GameCanvas.keyBuffer, 9, 1);
                System.arraycopy(GameCanvas.bitState, 0, GameCanvas.keyBuffer, 10, 15);

                // 2-bit states packed four per byte; count those equal to 2
                final int coinScore = Math.min(25, GameCanvas.coins / 100000);
                int doneCount = 0;
                for (i = 0; i < 60; ++i) {
                    if (((GameCanvas.bitState[i / 4] & 0xFF) >> (i % 4 << 1) & 3) == 2) {
                        ++doneCount;
                    }
                }

                GameCanvas.aggression = (byte) (coinScore + doneCount * 75 / 60);
                GameCanvas.keyBuffer[25] = GameCanvas.aggression;

                GameCanvas.keyBuffer[26] = 0;
                for (i = 0; i < 6; ++i) {
                    GameCanvas.keyBuffer[30 + (i << 2)] = (byte) (GameCanvas.ammoCounts[i] >> 24);
                    GameCanvas.keyBuffer[30 + (i << 2) + 1] = (byte) (GameCanvas.ammoCounts[i] >>> 16);
                    GameCanvas.keyBuffer[30 + (i << 2) + 2] = (byte) (GameCanvas.ammoCounts[i] >>> 8);
                    GameCanvas.keyBuffer[30 + (i << 2) + 3] = (byte) GameCanvas.ammoCounts[i];
                }

                GameCanvas.keyBuffer[54] = GameCanvas.levelIndex;

                GameCanvas.keyBuffer[55] = GameCanvas.startPoint;
                GameCanvas.keyBuffer[56] = GameCanvas.startCell;

                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase] = (byte) ((int) (GameCanvas.playTimeMillis / 1000L) >> 24);
                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase + 1] = (byte) ((int) (GameCanvas.playTimeMillis / 1000L) >>> 16);
                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase + 2] = (byte) ((int) (GameCanvas.playTimeMillis / 1000L) >>> 8);
                GameCanvas.keyBuffer[GameCanvas.saveOffsetBase + 3] = (byte) (GameCanvas.playTimeMillis / 1000L);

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
                        // The loaded record becomes the save image, so that saveSettings rewrites it
                        // with only the sound and difficulty bytes changed.
                        System.arraycopy(localRecord, 0, GameCanvas.keyBuffer, 0, GameCanvas.recordLength);
                        SoundPlayer.soundMode = (localRecord[0] & 0xFFFF);

                        GameCanvas.difficultyLevel = localRecord[2];

                        GameCanvas.coins = ((localRecord[3] & 0xFF) << 24 | (localRecord[4] & 0xFF) << 16 | (localRecord[5] & 0xFF) << 8 | (localRecord[6] & 0xFF));
                        GameCanvas.difficulty2 = localRecord[7];
                        GameCanvas.playerHealth = localRecord[8];

                        System.arraycopy(localRecord, 9, GameCanvas.followerHealth, 0, 1);
                        System.arraycopy(localRecord, 10, GameCanvas.bitState, 0, 15);
                        GameCanvas.aggression = localRecord[25];
                        for (i = 0; i < 6; ++i) {
                            GameCanvas.ammoCounts[i] = ((localRecord[30 + (i << 2)] & 0xFF) << 24 | (localRecord[30 + (i << 2) + 1] & 0xFF) << 16 | (localRecord[30 + (i << 2) + 2] & 0xFF) << 8 | (localRecord[30 + (i << 2) + 3] & 0xFF));
                        }
                        GameCanvas.levelIndex = localRecord[54];

                        GameCanvas.startPoint = localRecord[55];

                        GameCanvas.startCell = localRecord[56];

                        // The time slot holds thousands of ticks; it is read back as a big-endian
                        // int and multiplied by 1000.
                        GameCanvas.playTimeMillis = (((localRecord[GameCanvas.saveOffsetBase] & 0xFF) << 24 | (localRecord[GameCanvas.saveOffsetBase + 1] & 0xFF) << 16 | (localRecord[GameCanvas.saveOffsetBase + 2] & 0xFF) << 8 | (localRecord[GameCanvas.saveOffsetBase + 3] & 0xFF)) * 1000);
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

    /*
     * A J2ME canvas whose game state lives entirely in static fields shared by its methods. resetLevel
     * rebuilds the scene for the current level: it clears per-level flags, reads the start cell and
     * facing from levelSettings and startPoints, and then builds either a battle anchor actor or a field
     * player with optional followers and a mounted actor. It then positions the camera and refreshes
     * the four neighbouring cells, which spawns their objects, and requests a full redraw. addScore
     * keeps coins within a fixed range.
     */

    private static int[] counts;
    private static SoundPlayer currentScreen;
    private static int[] neighborOffsets;
    private static int[] previousIds;
    /**
     * `spawnTable` is read in triples: the first value of each triple is an index into sprites and the second is
     * passed as the fifth argument of Actor.init.
     */


    private static void resetFlags() {
        cheatSwitches = new boolean[11];
        for (int i = 0; i < 11; i++) {
            cheatSwitches[i] = false;
        }
        keySeqIndex = 0;
    }

    /**
     * No bounds check is made: index must be 0 to 10, and resetFlags must already have allocated
     * cheatSwitches.
     */
    public static boolean isUnlocked(int index) {
        return cheatSwitches[index];
    }

    /**
     * With clearProgress set, currentLevel, levelProgress and decayTimer are zeroed, and at the end the
     * text state may be cleared and clearMessages called.
     */
    private static void resetLevel(boolean clearProgress) {
        bonusReady = false;
        // A level starts with the player's input on; a script cinematic turns it off and back on.
        enableInput = true;
        onFoot = true;
        playerKilled = false;
        reloadPending = false;
        playerTurn = true;
        gameOver = false;
        playerArrested = false;
        actionDelay = 0;
        enemySprite = null;
        cheatsOn = false;
        if (clearProgress) {
            currentLevel = 0;
            levelProgress = 0;
            decayTimer = 0;
        }
        if (activeScript >= 0 && !inBattle) {
            failMission();
        }
        animationTick = 0;
        int changed = 0;
        // levelSettings holds 11 bytes per levelIndex, with column 6 giving startPoint and column 5
        // giving startCell; for levelIndex 2 these are bytes 28 and 27.
        if (startCell != 56) {
            startPoint = levelSettings[levelIndex * 11 + 6];
            startCell = levelSettings[levelIndex * 11 + 5];
            changed = 1;
        }
        byte dir = startCell;
        // The low 5 bits of the start map cell select a startPoints row, which holds an (offX,
        // offY, dirCode) triple per startPoint; startPoint 2 reads entries 6, 7 and 8.
        int mapCell = mapCells[dir] & 0x1f;
        short offX = startPoints[mapCell][startPoint * 3];
        short offY = startPoints[mapCell][startPoint * 3 + 1];
        short dirCode = startPoints[mapCell][startPoint * 3 + 2];
        int startX = offX + tileToPixelX(dir);
        int startY = offY + tileToPixelY(dir);
        // The start position above was already computed from the values held before this reload,
        // so only the changed flag and later uses see the reloaded pair.
        if (startPoint != levelSettings[levelIndex * 11 + 6] || startCell != levelSettings[levelIndex * 11 + 5]) {
            startPoint = levelSettings[levelIndex * 11 + 6];
            startCell = levelSettings[levelIndex * 11 + 5];
            changed = 1;
        }
        if (inBattle) {
            // A retry spawns the battle's actors again, from the first formation place.
            loadBattleData();
            advanceMissionScript();
            // pick the flagged actor on layer 3 with the highest spawnTag as the anchor
            Actor actor = layers[3];
            int bestCooldown = -1;
            Actor best = null;
            for (; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0 && actor.spawnTag > bestCooldown) {
                    best = actor;
                    bestCooldown = actor.spawnTag;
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
            int signX = Actor.facingVectors[frame << 1] > 0 ? 1 : Actor.facingVectors[frame << 1] == 0 ? 0 : -1;
            int signY = Actor.facingVectors[(frame << 1) + 1] > 0 ? 1 : Actor.facingVectors[(frame << 1) + 1] == 0 ? 0 : -1;
            int px = best.posX + signX * offset >> 8;
            int py = best.posY + signY * offset >> 8;
            // The test is true when bestCooldown is even, and then the anchor is pushed sideways
            // using swapped signs; a minSize of 512 gives 768 >> 8, which is 3 pixels.
            if ((bestCooldown + 1 & 1) != 0) {
                px += signY * (minSize * 3) / 2 >> 8;
                py += signX * (minSize * 3) / 2 >> 8;
            }
            player.init((byte) 4, px, py, sprites[15], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(frame);
            // Finds the spawnTable triple that matches sprite 15 with parameter 1, as used above;
            // if none matches, state[14] is left unchanged.
            for (int idx = 0; idx < spawnTable.length / 3; idx++) {
                if (spawnTable[idx * 3] == 15 && spawnTable[idx * 3 + 1] == 1) {
                    player.state[14] = (byte) idx;
                    break;
                }
            }
            onFoot = false;
            for (int idx = 0; idx < 4; idx++) slotProgress[idx] = 0;
            playerRank = 3;
            // The anchor is registered in battle slot 3, the slot that playerRank names.
            battleSlots[playerRank] = player;
            Actor.vehicleClass = 5;
        } else {
            player = new Actor();
            // collisionAt takes 8.8 fixed-point coordinates; a result of 2 records the start cell
            // in defaultPointer, and any other result records -1.
            if (collisionAt(startX << 8, startY << 8) == 2) {
                defaultPointer = dir;
            } else {
                defaultPointer = -1;
            }
            player.init((byte) 5, startX, startY, sprites[2], 0,
                    (byte) 1, 2, 1536, 32767, 100, -1);
            player.setDirection(dirCode);
            player.stats[0] = playerHealth;
            player.flags &= ~0x18;
            player.state[3] = 0;
            restoreSlots();
            // This loop runs only for slot 0. Each follower is placed from followerCount: when followerCount
            // is 3, the follower is offset by 3 pixels in both x and y. resetLevel itself never
            // resets followerCount.
            for (int slot = 0; slot < 1; slot++) {
                if (followerHealth[slot] > 0) {
                    byte extra = followerHealth[slot];
                    Actor spawned;
                    (spawned = obtainActor(2)).init((byte) 9,
                            (player.posX >> 8) + followerCount / 2 * 3,
                            (player.posY >> 8) + followerCount % 2 * 3, sprites[2], 0,
                            (byte) 1, 1, 1536, 32767, 35, -1);
                    spawned.setDirection(0);
                    spawned.stats[0] = extra;
                    spawned.state[3] = 3;
                    spawned.setState((byte) 2, player);
                    spawned.flags |= 0x800000;
                    actorList[followerCount] = spawned;
                    followerCount++;
                }
            }
            // A non-negative startVehicleKind means a mounted actor: the field actor is kept as
            // enemySprite, and player is replaced by a layer-3 actor built from spawnTable entry
            // startVehicleKind.
            if (startVehicleKind >= 0) {
                freeNode((enemySprite = player).state[10], enemySprite.state[9]);
                (player = obtainActor(3)).init((byte) 4, startX, startY,
                        sprites[spawnTable[startVehicleKind * 3]], spawnTable[startVehicleKind * 3 + 1],
                        (byte) 1, 3, -1, -1, 40, -1);
                player.setDirection(levelIndex == 0 ? 0 : 8);
                player.state[14] = startVehicleKind;
                player.stats[0] = vehicleHealth;
                player.takeDamage(0);
                if (startVehicleKind == 0) player.flags |= 0x20;
                onFoot = false;
                handleEvent(player, 1);
            }
            // Set back to -1 so that the mount is applied only once.
            startVehicleKind = -1;
        }
        updateStatus();
        // The game is saved only when the start cell or frame was reloaded, cameraLocked is set,
        // and either activeScript is not 0 or missionResult is non-negative.
        if (changed != 0 && cameraLocked && (activeScript != 0 || missionResult >= 0)) {
            persistGame(true);
        }
        focusSprite = player;
        // The offsets are 88 and 86 pixels in 8.8 fixed point. setCamera runs before
        // updateNeighbors, which reads cameraBaseX and cameraBaseY, and runs again after it.
        setCamera(player.posX - 22528, player.posY - 22016);
        // Setting every id to -1 makes every neighbour look new, so the first updateNeighbors call
        // spawns objects for each distinct neighbouring cell.
        for (int slot = 0; slot < 4; slot++) {
            previousIds[slot] = -1;
            neighborIds[slot] = -1;
        }
        updateNeighbors();
        setCamera(player.posX - 22528, player.posY - 22016);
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
            if (missionResult == 0) {
                activeScript = -1;
                barValue = -1;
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

    /**
     * After a player swap or the end of a cinematic: centres the camera on the player, 88 and 86
     * pixels from the view's corner, and refreshes the four neighbouring cells for its position.
     */
    static void refreshScreen() {
        setCamera(player.posX - 22528, player.posY - 22016);
        updateNeighbors();
    }

    private static void updateNeighbors() {
        currentTile = tileTypeAt(player.posX, player.posY);
        // The player position is snapped down to a tile boundary in pixels: x 25600 is 100 pixels,
        // which becomes 96 when tileWidth is 16.
        playerCellX = (player.posX >> 8) / tileWidth * tileWidth;
        playerCellY = (player.posY >> 8) / tileHeight * tileHeight;
        for (int dirIdx = 0; dirIdx < 4; dirIdx++) {
            // neighborOffsets stores a (dx, dy) pair for each direction. The pair is added to the
            // camera base in pixels, and the sum is shifted into 8.8 form before lookup.
            neighborValues[dirIdx] = tileTypeAt
                    (cameraBaseX + neighborOffsets[dirIdx << 1] << 8,
                            cameraBaseY + neighborOffsets[(dirIdx << 1) + 1] << 8);
            previousIds[dirIdx] = neighborIds[dirIdx];
            neighborIds[dirIdx] = tileIndexAt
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
