/*
 * Runs a level-loading sequence one step per call. Each call does the work for the step number
 * held in selectedIndex and then moves to the next step, so the caller can repaint between steps.
 * The early steps release the previous level's sprites, tables and pools. Later steps read the
 * map, tiles, backdrop, sprite sheets and level records from packed resource streams into the
 * shared static fields. A progress bar is drawn on the back buffer every step, and the last step
 * hands control to game state 7. Because every value lives in a static field, each step relies on
 * fields filled by earlier steps.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps all loader and level state in static fields so that separate calls to advanceState can
 * pass results from one step to the next.
 */
public final class GameCanvas extends Canvas implements Runnable {
    
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] levelData;
    
    
    static byte[] assetBytes;
    
    
    
    private static byte[] cacheBytes;

    
    static short[] frameTable; 

    
    static short[] widths; 
    
    
    private static short[] flags2; 
    
    static short[] bossStats; 
       
    
    
    private static InputStream dataStream; 
    
    private static String label;    
    
    
    private static Random random;
    
    private static byte[] cellData;    
    
    
    
    
    
    
    
    
    
    static boolean campaignMode;  
    private static int pendingState;
    
    
    
    
    
    
    
    private static byte gameMode;
    /**
     * Step counter for advanceState; it is also reset to 0 and reused when pendingState is 2.
     */
    static int selectedIndex;
    
    private static boolean imagesLoaded;
    
    /**
     * Set once the static loading-screen text has been painted; while it stays true, later steps
     * only redraw the progress bar.
     */
    private static boolean dirty2; 
    
    private static int counter;
    static boolean soundOn;
    static boolean isPaused;
    private static boolean active;
    private static boolean canContinue;
    private static int cacheLevel, cacheCount;    
    
    
    
    
    
    
    
    private static int actionCounter;
    
    
    
    private static long lastTickTime;
    
    
    private static long elapsedTicks2;
    
    
    
    private static boolean inGame;
       
    
    
    
    
    
    
    /**
     * Per map cell, a list of boxes stored as 7 ints each: x, y, edge flags, two packed byte
     * quads, and two link words that each hold two 16-bit neighbour references.
     */
    static int[][] hitboxes; 
    
    /**
     * Per record group, 5 ints per entry: x, y, three packed bytes, a zero slot, and two packed
     * 16-bit values.
     */
    static int[][] entityLayouts; 

    
    
    private static short[][] frameTable2; 
    private static short[][] enemySpawns;
    private static short[][] exitPoints;
    private static short[][] doorData;
    private static short[][] keyTiles;
    private static short[][] bridgeSlots;
    static short[][] collisionTable;
    static short[][] pathData;
    private static short[][] decorTiles;
    
    
    
    
    
    
     
    
    
    static byte[][] animFrames; 
    static byte[][] textOffsets; 
    
    /**
     * Per-level entry table read in step 32, laid out in rows of 11 bytes per levelIndex: +0 map
     * entry, +1 tile entry, +2 backdrop entry, +3 record entry, +4 layout offset.
     */
    private static byte[] animTable2; 
    
    
    
    
    
    
    
    private static int[] frameCounts;
    
    
    /**
     * Resource names for each run of levelIndex2; the run number (count of -1 separators passed so
     * far) indexes this array.
     */
    private static String[] levelCommands;
    
    /**
     * Entry ids to load into sprite slots, with -1 separating the runs that belong to consecutive
     * resources in levelCommands.
     */
    private static byte[] levelIndex2;
    
    
    
    
    
    
    private static byte[][] frameData;
    
    
    /**
     * Per sprite slot, whether the sprite-loading steps 37 to 63 should read it; filled in step
     * 36.
     */
    private static boolean[] enabledFlags;
    
    private static byte[][] animData;
    
    
    
    
    
    
    static int animStep;
    
    
    static short[][] mapTiles; 

    /**
     * Number of -1 separators skipped so far in steps 37 to 63; subtracting it from a levelIndex2
     * position gives the sprite slot.
     */
    private static int levelOffset2;
    
    
    /**
     * One byte per frame of the sprite being scanned in steps 64 to 90; the bits come from that
     * sprite's 5-byte pixel records.
     */
    private static byte[] ammoData;
    

    
    private static boolean confirmed;
    
    
    
    
    
    /**
     * Sprite slots 0 to 26; slot 26 holds the loading-screen sprite from entry 1 of "/p" and is
     * excluded from the release loop in steps 3 to 29.
     */
    static  Sprite[] sprites;   

    
    
    
    private static int blinkTimer;
    
    
    
    private static long lastFrameMillis;
    
    
    
    private static int delayFrames;
    
    
    /**
     * Up to 80 zones of 5 ints each (left, top, right, bottom, facing), built from type-4 records;
     * hitZoneCount counts how many are filled.
     */
    private static int[] hitBoxes;
    
    static Actor player;
    
    static Actor enemySprite;
    static byte levelIndex;
    static byte animSpeed;
    

    static Actor bossUnit;
    static Actor bulletSprite;  
    private static Actor cursorSprite; 
    private static Actor focusSprite;
    private static boolean confirmedSave;
    
    
    private static SpritePlayer titleMenu;
    private static SpritePlayer itemIconAlt;
    private static SpritePlayer iconSprite;
    private static Sprite activeFont;
    private static Sprite font;
    
    
    
    
    
    
    
    
    
    
    
    public static int redrawFlags;
    private static int[] colorTable;
    private static short[][] levelLayout;
    private static short[][] animLayerB;
    private static short[][] animLayerC;
    private static short[][] animScripts;
    
    static boolean inBattle;
    static final Actor[] battleSlots;
    private static int levelOffset;
    
    
    
    private static boolean jumpHeld;
    
    
    
    
    /**
     * Fixed pool of 36 actors, cleared in step 2 and refilled with new Actor objects in step 93.
     */
    private static final Actor[] actorPool;
    private static int hitZoneCount;
    private static int maxProjectiles;
    
    
    static final Actor[] layers;
    private static int[] budgets;
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    private static int playerHp;    
    
    private static short[] spawnTable;  
    
    
    
    
    
    /**
     * Groups of 6 ints; step 31 resets each group to -1, -1, 0, 0, -1, 0 and clears
     * entityObjects[group index].
     */
    private static final int[] bulletX;
    private static final Actor[] entityObjects;
    /**
     * Groups of 4 ints; only the first int of each group is reset to -1 in step 31.
     */
    private static final int[] bulletY;
    private static Sprite backdrop; 
    private static byte[] backdropPixels;  
    private static byte[] frameBytesB;  
    private static byte[] frameBytesC;
    /**
     * Tile size in cells, read from the tile entry header; multiplied by 12 to give tileWidth and
     * tileHeight.
     */
    private static int chunkWidth;     
    private static int chunkHeight;    
    private static int cellCount;   
    
    static int tileWidth;           
    static int tileHeight;          
    
    /**
     * One byte per map cell in row-major order; the low 5 bits (value & 31) select the record
     * group that places hitboxes and hit zones on the cell.
     */
    static byte[] mapCells;     
    /**
     * Used as the map's row length in cells: cell index % lastColor is the column and cell index /
     * lastColor is the row.
     */
    static int lastColor;          
    private static int chunkRows;          
    static int cellTotal;       
    /**
     * Read from the map header and used as the number of record groups when the per-group tables
     * are allocated in step 93.
     */
    private static int flickerTimer;
    private static int flickerState;
    private static int mapHeight;

    private static int[] enemyStates;
    
    
    
    
    /**
     * Head of the free list held in freeLinks; 0 ends the list, so slot 0 is never handed out.
     */
    private static int freeSlot;
    
    
    /**
     * Next-free links for the 255 hudSprites slots, rebuilt in step 31 as 1→2→…→254→0.
     */
    private static int[] freeLinks;
    
    
    
    
    
    
    
    
    
    
    private static Actor[] hudSprites;    
    
    static Graphics backGraphics;   
    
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
                loadMap(0);
            else
                loadMap(1);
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
        // Paints the title and wrapped message only on the first step after dirty2 was cleared;
        // the back buffer keeps them for the later steps.
        if (!dirty2)
        {
            imagesLoaded = false;
            setClip(graphics = backGraphics, 0, 0, 176, 208);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
            font.setState(2);
            font.drawText(graphics, getString(10), 1, 90, 36);
            font.setState(0);
            font.setLeading(3);
            counter = 11;
            short[] lineBreaks = font.wrapText(getString(counter), 156, -1);
            font.drawWrapped(graphics, getString(counter), lineBreaks, 88, 100, 0, -1, 17);
            // counter is left pointing at a string index shifted by randomRange(0, 2) from 11, for
            // use by code outside this method.
            counter = 11 + randomRange(0, 2);
            dirty2 = true;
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
            bossUnit = null;
            bulletSprite = null;
            cursorSprite = null;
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
            enemyStates = null;
            spawnTable = null;
            mapCells = null;
            releaseTileData();
            releaseTileCache();
            Actor.clearEffects();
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
            titleMenu = null;
            itemIconAlt = null;
            iconSprite = null;
            activeFont = null;
            animFrames = null;
            textOffsets = null;
            hitboxes = null;
            entityLayouts = null;
            frameTable2 = null;
            enemySpawns = null;
            exitPoints = null;
            doorData = null;
            keyTiles = null;
            bridgeSlots = null;
            collisionTable = null;
            pathData = null;
            decorTiles = null;
            levelLayout = null;
            animLayerB = null;
            animLayerC = null;
            animScripts = null;
            Actor.frameTable = null;
            Actor.chaseSpeeds = null;
            System.gc();
            animTable2 = null;
            stopPlayback();
            for (int i = 1; i < 12; ++i)
                forceGc(i);
            jumpHeld = false;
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
            if (enemyStates == null)
                enemyStates = new int[3];
            for (int i = 0; i < 3; ++i)
                enemyStates[i] = 0;
            if (freeLinks == null)
            {
                freeLinks = new int[255];
                hudSprites = new Actor[255];
            }
            // chain the free slots into a linked list
            freeSlot = 1;
            for (int i = 1; i < 254; ++i)
                freeLinks[i] = i + 1;
            freeLinks[254] = 0;
            // Each bullet entry spans 6 ints, so i / 6 is the entry's index in entityObjects.
            for (int i = 0; i < bulletX.length; i += 6)
            {
                bulletX[i] = -1;
                bulletX[i + 1] = -1;
                bulletX[i + 2] = 0;
                bulletX[i + 3] = 0;
                bulletX[i + 4] = -1;
                bulletX[i + 5] = 0;
                entityObjects[i / 6] = null;
            }
            for (int i = 0; i < bulletY.length; i += 4)
                bulletY[i] = -1;
            String appProperty;
            // getAppProperty returns null when the property is absent; only an exact value of "1"
            // turns soundOn off.
            if ((appProperty = ((MIDlet)GloftGRIO.instance).getAppProperty("Blood-Censor")) != null && appProperty.compareTo("1") == 0)
                soundOn = false;
            else
                soundOn = true;
            // In the same way, isPaused ends up false only when that property is exactly "1".
            if ((appProperty = ((MIDlet)GloftGRIO.instance).getAppProperty("Cop-Censor")) != null && appProperty.compareTo("1") == 0)
                isPaused = false;
            else
                isPaused = true;
        }
        else if (selectedIndex == 32)
        {
            // Step 32 reads entry 10 of "/e" into animTable2. Its length comes from an unsigned
            // 16-bit prefix; the mask keeps that length within 0 to 65535.
            openResource("/e");
            seekEntry(10);
            
            
            byte[] table = new byte[readUShort() & '\uffff']; 
            
            readFully(table, 0, table.length);
            animTable2 = table;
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
            int entry = animTable2[levelIndex * 11 + 2];
            if (backdrop == null)
            {
                try
                {
                    byte[] data = readEntry(entry);
                    (backdrop = new Sprite()).load(data, 0);
                    // The backdrop's pixel bytes are stored in the entry right after its sprite
                    // entry.
                    backdropPixels = readEntry(entry + 1);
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
            int entry = animTable2[levelIndex * 11];
            // The map header holds four bytes: row length, row count, a byte that is read but not
            // stored, and the group count. For example, row length 20 and row count 15 give
            // cellTotal 300 cell bytes.
            if (mapCells == null)
                try
                {
                    seekEntry(entry);
                    lastColor = readByte() & 255;
                    chunkRows = readByte() & 255;
                    int unusedValue = readByte() & 255;
                    cellTotal = lastColor * chunkRows;
                    flickerTimer = readByte() & 255;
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
            // animTable2 row.
            int entry = animTable2[levelIndex * 11 + 1];
            if (frameBytesB == null)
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
                    frameBytesB = new byte[count * cellCount];
                    // The second array uses one byte per four cells, rounded up: cellCount 10
                    // gives (10 + 3) / 4 = 3 bytes per tile.
                    int maskSize = (cellCount + 3) / 4;
                    frameBytesC = new byte[count * maskSize];
                    // Skips two header bytes that come before the tile bytes.
                    dataStream.skip(2L);
                    readFully(frameBytesB, 0, count * cellCount);
                    readFully(frameBytesC, 0, count * maskSize);
                }
                catch (Exception e)
                {
                    releaseTileData();
                }
                // Map size in units is tile size times map cells in each direction; this runs even
                // when the read above failed.
                flickerState = tileWidth * lastColor;
                mapHeight = tileHeight * chunkRows;
            }
            closeResource();
        }
        else if (selectedIndex == 36)
        {
            // Step 36 decides which sprite slots to load; jx counts the -1 separators seen so far,
            // so ix - jx is the slot and levelCommands[jx] names the resource of the current run.
            levelOffset2 = 0;
            animStep = 0;
            {
                // mapTiles[0] is read as 3-short records whose first short is a sprite slot; a
                // length of 12 gives 4 records.
                playerHp = mapTiles[0].length / 3;
                spawnTable = mapTiles[0];
                int jx = 0;
                if (inBattle)
                    for (int ix = 0; ix < levelIndex2.length; ix ++) {
                        if (levelIndex2[ix] == -1) jx ++;
                        else {
                            int ix2 = ix - jx;
                            // In battle, slots from the "/k" run are loaded only when some spawn
                            // record names them and they are not already loaded; other slots
                            // follow this level's animData flag.
                            if (levelCommands[jx] == "/k") {
                                enabledFlags[ix2] = false;
                                for (int ix3 = 0; ix3 < playerHp * 3; ix3 += 3){
                                    if (spawnTable[ix3] == ix2){
                                        enabledFlags[ix2] = sprites[ix2] == null;
                                        break;
                                    }
                                }
                            }else {
                                enabledFlags[ix2] = (animData[levelIndex][ix2] == 1) && sprites[ix2] == null;
                            }
                        }
                    }
                else
                    for (int ix = 0; ix < levelIndex2.length; ++ix) {
                        if (levelIndex2[ix] == -1)
                            jx++;
                        else {
                            int ix2 = ix - jx;
                            // Outside battle, while active is set and the save is not confirmed, a
                            // "/k" slot is loaded only for entry ids 0 or 1; all other slots
                            // follow frameData.
                            if (active && levelCommands[jx] == "/k" && !confirmedSave) {
                                enabledFlags[ix2] = false;
                                if (levelIndex2[ix] == 0 || levelIndex2[ix] == 1)
                                    enabledFlags[ix2] = sprites[ix2] == null;
                            } else {
                                enabledFlags[ix2] = (frameData[levelIndex][ix2] == 1) && sprites[ix2] == null;
                            }
                            
                            // Under the same conditions, the "/i" slot whose entry id is 1 is
                            // never loaded.
                            if (active && levelCommands[jx] == "/i" && !confirmedSave && levelIndex2[ix] == 1)
                                enabledFlags[ix2] = false;
                        }
                    }
            }
        }
        else if (selectedIndex >= 37 && selectedIndex < 64)
        {
            // Steps 37 to 63 walk levelIndex2. Example with {5, 6, -1, 2}: step 37 opens run 0 and
            // loads entry 5 into slot 0; step 38 loads entry 6 into slot 1; step 39 reaches the
            // -1, skips to entry 2, opens run 1 and loads it into slot 2.
            gameMode = (byte) (selectedIndex + levelOffset2 - 37);
            boolean reopen = false;
            // The first position always opens the first resource, because no resource is open yet.
            if (gameMode == 0)
                reopen = true;
            // -1 separates the entries of consecutive resource files
            if (levelIndex2[gameMode] == -1)
            {
                ++gameMode;
                ++levelOffset2;
                reopen = true;
            }
            if (reopen)
            {
                // Closes the previous run's resource before opening the next one; the last one
                // opened stays open until step 91.
                closeResource();
                openResource(levelCommands[levelOffset2]);
            }
            // The slot index removes the skipped separators, so it lines up with enabledFlags and
            // sprites.
            if (enabledFlags[gameMode - levelOffset2])
            {
                byte[] data = readEntry(levelIndex2[gameMode]);
                sprites[gameMode - levelOffset2] = new Sprite();
                sprites[gameMode - levelOffset2].load(data, 0);
            }
        }
        else if (selectedIndex >= 64 && selectedIndex < 91)
        {
            // Steps 64 to 90 scan the sprites loaded for slots 0 to 26. Each 5-byte pixel record
            // without bit 16 in its fifth byte sets bit (fourth byte) in ammoData[first byte].
            gameMode = (byte) (selectedIndex - 64);
            if (enabledFlags[gameMode])
            {
                Sprite sprite;
                if ((sprite = sprites[gameMode]).rowCount > 1 && sprite.pixelBytes != null)
                {
                    int length = sprite.pixelBytes.length;
                    ammoData = new byte[sprite.frameCount];
                    // ammoData is replaced for each sprite scanned, so only the last qualifying
                    // sprite's bits remain.
                    for (int i = 0; i < length; i += 5)
                        if ((sprite.pixelBytes[i + 4] & 16) == 0)
                        {
                            int frame = sprite.pixelBytes[i] & 255;
                            byte bit = sprite.pixelBytes[i + 3];
                            ammoData[frame] |= 1 << bit;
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
            font.setState(2);
            titleMenu = new SpritePlayer(sprites[0], 0, 0);
            itemIconAlt = new SpritePlayer(sprites[18], 0, 0);
            (iconSprite = new SpritePlayer(sprites[1], 0, 0)).setAnimation(1);
        }
        else if (selectedIndex == 93)
        {
            // Step 93: the three layout tables exist only for levels whose row in animTable2 has a
            // non-negative layout offset; the remaining tables use fixed entries.
            openResource("/e");
            if ((levelOffset = animTable2[levelIndex * 11 + 4]) >= 0)
            {
                levelLayout = readShortTable(3 + levelOffset);
                animLayerB = readShortTable(5 + levelOffset);
                animLayerC = readShortTable(7 + levelOffset);
            }
            animScripts = readShortTable(9);
            animFrames = readByteTable(11);
            textOffsets = readByteTable(12);
            Actor.frameTable = readShortTable(13);
            Actor.chaseSpeeds = readShortTable(14);
            closeResource();
            // Refills the pool that step 2 emptied, resets the five budgets and allows up to 36
            // projectiles.
            for (int i = 0; i < 36; ++i)
                actorPool[i] = new Actor();
            
            for (int i = 0; i < 5; ++i)
                budgets[i] = 0;
            maxProjectiles = 36;
            System.gc();
            int entry = animTable2[levelIndex * 11 + 3];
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
                            if (hitboxes == null)
                                hitboxes = new int[cellTotal][];
                        } else if (type == 1) {
                            if (entityLayouts == null)
                                entityLayouts = new int[flickerTimer][];
                            entityLayouts[group] = new int[recordCount * 5];
                        } else {
                            if (tables[type] == null)
                                tables[type] = new short[flickerTimer][];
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
                                        if (hitboxes[cell] == null)
                                            hitboxes[cell] = new int[recordCount * 7];
                                        // A box slot whose x is still 0 is treated as empty; a
                                        // nonzero x means the box was already filled and is kept.
                                        if (hitboxes[cell][rec * 7] == 0) {
                                            hitboxes[cell][rec * 7] = values[0] + tileToPixelX(cell);
                                            hitboxes[cell][rec * 7 + 1] = values[1] + tileToPixelY(cell);
                                            // Each signed field is biased by 128 and masked to one
                                            // byte before packing four of them into an int; for
                                            // example, -2 becomes 126.
                                            hitboxes[cell][rec * 7 + 3] = ((values[3] + 128) & 255) << 24 | ((values[2] + 128) & 255) << 16 | ((values[5] + 128) & 255) << 8 | ((values[4] + 128) & 255);
                                            hitboxes[cell][rec * 7 + 4] = ((values[6] + 128) & 255) << 24 | ((values[7] + 128) & 255) << 16 | ((values[8] + 128) & 255) << 8 | ((values[9] + 128) & 255);
                                            hitboxes[cell][rec * 7 + 2] = (values[10] & 255);
                                            // Both link words start at -1, so every 16-bit
                                            // reference in them starts as -1 (no neighbour); step
                                            // 94 fills them in.
                                            hitboxes[cell][rec * 7 + 5] = -1;
                                            hitboxes[cell][rec * 7 + 6] = -1;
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
                                                    hitBoxes[hitZoneCount * 5] = values[0] + index % lastColor * tileWidth;
                                                    hitBoxes[hitZoneCount * 5 + 2] = values[0] + index % lastColor * tileWidth + sprites[17].measureWidth(0);
                                                } else {
                                                    hitBoxes[hitZoneCount * 5] = values[0] + index % lastColor * tileWidth - sprites[17].measureWidth(0);
                                                    hitBoxes[hitZoneCount * 5 + 2] = values[0] + index % lastColor * tileWidth;
                                                }
                                                hitBoxes[hitZoneCount * 5 + 1] = values[1] + index / lastColor * tileHeight;
                                                hitBoxes[hitZoneCount * 5 + 3] = values[1] + index / lastColor * tileHeight + sprites[17].measureHeight(0);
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
                    // from flickerTimer.
                    ++group;
                }
            
                frameTable2 = tables[2];
                enemySpawns = tables[3];
                exitPoints = tables[4];
                doorData = tables[5];
                keyTiles = tables[6];
                bridgeSlots = tables[7];
                collisionTable = tables[8];
                pathData = tables[9];
                decorTiles = tables[10];
                System.gc();
            }
            // Runs whether or not the parse succeeded.
            focusSprite.initShort((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        } else if (selectedIndex == 94) {
        // Step 94 links hitboxes across cells. First, findNeighbor fills each link word: word 5
        // holds direction 0 in its high half and direction 1 in its low half, and word 6 holds
        // directions 2 and 3.
        if (hitboxes != null) {
            for (int cell = 0; cell < hitboxes.length; ++cell)
                if (hitboxes[cell] != null)
                    for (int offset = 0; offset < hitboxes[cell].length; offset += 7) {
                        short first = findNeighbor(cell, offset, 0);
                        short second = findNeighbor(cell, offset, 1);
                        hitboxes[cell][offset + 5] = ((first & 65535) << 16) | (second & 65535);
                        first = findNeighbor(cell, offset, 2);
                        second = findNeighbor(cell, offset, 3);
                        hitboxes[cell][offset + 6] = ((first & 65535) << 16) | (second & 65535);
                    } 
            // link open edges to the matching box in the adjacent cell
            for (int cell = 0; cell < hitboxes.length; ++cell)
                if (hitboxes[cell] != null)
                    for (int start = 0; start < hitboxes[cell].length; start += 7) {
                        int box = start;
                        int cellIndex = cell;
                        if (hitboxes[cellIndex] != null) {
                            // Neighbour cell offsets for directions 0 to 3 are right, up, left and
                            // down in the row-major map of width lastColor.
                            int[] neighborOffsets = {
                                    1, -lastColor, -1, lastColor
                                };
                            for (int dir = 0; dir < 4; ++dir) {
                                // Each direction owns two flag bits in word 2, at bit positions
                                // dir * 2 and dir * 2 + 1; the lower bit marks an open edge, and a
                                // link already found (>= 0) skips it.
                                if ((hitboxes[cellIndex][box + 2] & 1 << (dir << 1)) != 0) {
                                    switch (dir) {
                                        case 0:
                                            if ((hitboxes[cellIndex][box + 5] >> 16) >= 0)
                                                continue;
                                            break;
                                        case 1:
                                            if ((short) hitboxes[cellIndex][box + 5] >= 0)
                                                continue;
                                            break;
                                        case 2:
                                            if ((hitboxes[cellIndex][box + 6] >> 16) >= 0)
                                                continue;
                                            break;
                                        case 3:
                                            if ((short) hitboxes[cellIndex][box + 6] >= 0)
                                                continue;
                                            break;
                                    } 
                                    int neighbor = cellIndex + neighborOffsets[dir];
                                    // The edge's two flag bits are cleared when no usable
                                    // neighbour exists. For dir 1 the mask clears bits 2 and 3.
                                    if (neighbor < 0 || neighbor >= cellTotal || hitboxes[neighbor] == null)
                                        hitboxes[cellIndex][box + 2] &= (3 << (dir << 1)) ^ 0xFFFFFFFF;
                                    else
                                        if ((dir == 0 && cellIndex % lastColor == lastColor - 1) || (dir == 2 && cellIndex % lastColor == 0)) {
                                            hitboxes[cellIndex][box + 2] &= (3 << (dir << 1)) ^ 0xFFFFFFFF;
                                        } else {
                                            int x = hitboxes[cellIndex][box];
                                            int y = hitboxes[cellIndex][box + 1];
                                            // A reference packs the box number (offset / 7) into
                                            // the low byte and the cell's low byte into the high
                                            // byte. For example, offset 14 in cell 5 gives 2 | 5
                                            // << 8 = 0x0502.
                                            short selfRef = (short) (box / 7 & 255 | (cellIndex & 255) << 8);
                                            boolean found = false;
                                            // A candidate must share the edge's y (horizontal
                                            // moves) or x (vertical moves) and lie in the
                                            // direction of travel.
                                            for (int other = 0; !found && other < hitboxes[neighbor].length; other += 7) {
                                                switch (dir) {
                                                    case 0:
                                                        if (hitboxes[neighbor][other + 1] != y || hitboxes[neighbor][other] < x)
                                                            continue;
                                                        break;
                                                    case 1:
                                                        if (hitboxes[neighbor][other] != x || hitboxes[neighbor][other + 1] > y)
                                                            continue;
                                                        break;
                                                    case 2:
                                                        if (hitboxes[neighbor][other + 1] != y || hitboxes[neighbor][other] > x)
                                                            continue;
                                                        break;
                                                    case 3:
                                                        if (hitboxes[neighbor][other] != x || hitboxes[neighbor][other + 1] < y)
                                                            continue;
                                                        break;
                                                } 
                                                // dir ^ 2 is the opposite direction (0↔2, 1↔3); the
                                                // candidate must have the upper bit of that
                                                // direction's flag pair set.
                                                if ((hitboxes[neighbor][other + 2] & 2 << ((dir ^ 0x2) << 1)) != 0) {
                                                    short otherRef = (short) (other / 7 & 255 | (neighbor & 255) << 8);
                                                    // Links both boxes to each other: this box's slot
                                                    // for dir and the neighbour's slot for the opposite
                                                    // direction.
                                                    switch (dir) {
                                                        case 0:
                                                            hitboxes[cellIndex][box + 5] = otherRef << 16 | hitboxes[cellIndex][box + 5] & 65535;
                                                            hitboxes[neighbor][other + 6] = selfRef << 16 | hitboxes[neighbor][other + 6] & 65535;
                                                            break;
                                                        case 1:
                                                            hitboxes[cellIndex][box + 5] = hitboxes[cellIndex][box + 5] & 0xFFFF0000 | otherRef;
                                                            hitboxes[neighbor][other + 6] &= hitboxes[neighbor][other + 6] & 0xFFFF0000 | selfRef;
                                                            break;
                                                        case 2:
                                                            hitboxes[cellIndex][box + 6] = otherRef << 16 | hitboxes[cellIndex][box + 6] & 65535;
                                                            hitboxes[neighbor][other + 5] = selfRef << 16 | hitboxes[neighbor][other + 5] & 65535;
                                                            break;
                                                        case 3:
                                                            hitboxes[cellIndex][box + 6] = hitboxes[cellIndex][box + 6] & 0xFFFF0000 | otherRef;
                                                            hitboxes[neighbor][other + 5] = hitboxes[neighbor][other + 5] & 0xFFFF0000 | selfRef;
                                                            break;
                                                    } 
                                                    found = true;
                                                } 
                                            } 
                                            // An edge with no matching box in the neighbour cell
                                            // is closed by clearing its flag pair.
                                            if (!found)
                                                hitboxes[cellIndex][box + 2] &= (3 << (dir << 1)) ^ 0xFFFFFFFF;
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
}
