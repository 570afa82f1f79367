import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless device inside the test JVM (each test class
 * runs in a JVM of its own) and plays it through GameCanvas's key handlers, the way a player's key
 * presses reach it.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, NUM0 = 48;

    static GameCanvas canvas;

    static void start() throws Exception
    {
        File jad = File.createTempFile("grio", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: GRIO,,GloftGRIO\nMIDlet-Name: GRIO\nMIDlet-Vendor: GRIO\nMIDlet-Version: 1.0.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        w.close();
        System.setProperty("java.awt.headless", "true");
        final String[] args = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GloftGRIO" };
        Thread host = new Thread()
        {
            public void run()
            {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && GameCanvas.instance == null; i++)
            Thread.sleep(50);
        canvas = GameCanvas.instance;
    }

    /** Starts the MIDlet and answers the sound prompt and the title, up to the main menu list. */
    static void startToMenu() throws Exception
    {
        start();
        waitFor("gameState", 3, 20000);
        key(FIRE);
        waitFor("gameState", 4, 5000);
        key(FIRE);
        waitFor("gameState", 5, 5000);
        waitFor("gameMode", 1, 5000);
    }

    /** Starts the MIDlet and a new game from the main menu's first item, up to play (state 7). */
    static void startNewGame() throws Exception
    {
        startToMenu();
        key(FIRE);
        waitFor("gameState", 7, 20000);
        Thread.sleep(500);
    }

    static Actor player() throws Exception
    {
        return (Actor) field("player");
    }

    static boolean flag(String name) throws Exception
    {
        return ((Boolean) field(name)).booleanValue();
    }

    /** Walks the player onto the mission trigger, the 24-pixel square at 60..84, 108..132. */
    static void walkOntoTheTrigger() throws Exception
    {
        Actor p = player();
        for (int i = 0; i < 40 && p.posX < 62 << 8; i++)
            hold(RIGHT, 60);
        for (int i = 0; i < 40 && p.posX > 82 << 8; i++)
            hold(LEFT, 60);
        for (int i = 0; i < 60 && p.posY < 110 << 8 && intField("activeScript") == -1; i++)
            hold(DOWN, 60);
        waitFor("activeScript", 0, 2000);
    }

    /** A passer-by walking in the street: layer 2, state 9, not a policeman (flag 0x20). */
    static boolean isPasserBy(Actor a)
    {
        return a.state[0] == 9 && a.stats[0] > 0 && (a.flags & 0x20) == 0;
    }

    /** The first passer-by walking in the street, waited for up to 60 s. */
    static Actor walker() throws Exception
    {
        Actor[] layers = (Actor[]) field("layers");
        for (int i = 0; i < 300; i++, Thread.sleep(200))
            for (Actor a = layers[2]; a != null; a = a.next)
                if (isPasserBy(a))
                    return a;
        throw new AssertionError("no passer-by came");
    }

    /**
     * Presses FIRE with the unit kept 10 pixels right of the player, the way the player faces after
     * a step right, and returns the lowest hit points it had meanwhile (a downed unit's slot may be
     * reused soon after).
     */
    static int fireNextTo(Actor unit) throws Exception
    {
        Actor p = player();
        int low = unit.stats[0];
        canvas.keyPressed(FIRE);
        for (int i = 0; i < 30; i++, Thread.sleep(20))
        {
            if (i == 12)
                canvas.keyReleased(FIRE);
            if (unit.stats[0] > 0 && i < 12)
            {
                unit.posX = p.posX + (10 << 8);
                unit.posY = p.posY;
            }
            low = Math.min(low, unit.stats[0]);
        }
        return low;
    }

    /** Walks the player onto the 24-pixel trigger square at left, top until mission starts. */
    static void walkOnto(int left, int top, int mission) throws Exception
    {
        walkOnto(left, top, "activeScript", mission);
    }

    /** Walks the player onto the 24-pixel square at left, top until the field name holds value. */
    static void walkOnto(int left, int top, String name, int value) throws Exception
    {
        Actor p = player();
        for (int i = 0; i < 80 && p.posX < left + 4 << 8 && intField(name) != value; i++)
            hold(RIGHT, p.posX < left - 40 << 8 ? 250 : 60);
        for (int i = 0; i < 80 && p.posX > left + 20 << 8 && intField(name) != value; i++)
            hold(LEFT, p.posX > left + 64 << 8 ? 250 : 60);
        for (int i = 0; i < 80 && p.posY < top + 4 << 8 && intField(name) != value; i++)
            hold(DOWN, p.posY < top - 40 << 8 ? 250 : 60);
        for (int i = 0; i < 80 && p.posY > top + 20 << 8 && intField(name) != value; i++)
            hold(UP, p.posY > top + 64 << 8 ? 250 : 60);
        waitFor(name, value, 2000);
    }

    /** Plays the mission to its win: the dialog, the go-to-area step, and RSK on the last dialog. */
    static void winTheMission() throws Exception
    {
        walkOntoTheTrigger();
        key(FIRE);
        Actor p = player();
        for (int i = 0; i < 60 && p.posY < 212 << 8; i++)
            hold(DOWN, 60);
        for (int i = 0; i < 80 && p.posX < 212 << 8 && intField("scriptOpcode") == 8; i++)
            hold(RIGHT, 60);
        key(RIGHT_SOFT);
        waitFor("missionResult", 100, 2000);
    }

    /**
     * Starts the second mission, a race loaded as a battle, lets the rival finish first and then
     * drives the battle car (it faces the road, down) past the race's points: the race is lost,
     * and the result panel asks "Try again?".
     */
    static void loseTheRace() throws Exception
    {
        walkOnto(204, 252, 1);
        waitForFlag("inBattle", true, 8000);
        waitFor("gameState", 7, 20000);
        waitFor("rivalRaceProgress", 127, 15000);
        for (int i = 0; i < 20 && intField("missionResult") == 0; i++)
            hold(UP, 300);
        assertEquals("lost", -1, intField("missionResult"));
        waitForFlag("playerTurn", false, 8000);
    }

    /** Moves the cursor of the "Try again?" rows to row (0 Yes, 1 No) and takes it with FIRE. */
    static void answer(int row) throws Exception
    {
        for (int i = 0; i < 2 && intField("selectedIndex") != row; i++)
            key(DOWN);
        assertEquals(row, intField("selectedIndex"));
        key(FIRE);
    }

    /** Pause menu, its "Main menu" row (5), Yes: back on the main list. */
    static void quitToTheMainMenu() throws Exception
    {
        key(LEFT_SOFT);
        waitFor("gameState", 9, 2000);
        waitFor("menuMode", 1, 2000);
        for (int i = 0; i < 6 && intField("menuSelection") != 5; i++)
            key(DOWN);
        assertEquals(5, intField("menuSelection"));
        key(FIRE);
        waitFor("menuMode", 6, 2000);
        key(LEFT_SOFT);
        waitFor("gameState", 5, 20000);
        waitFor("gameMode", 1, 5000);
    }

    /** Moves the main list's cursor down to item, as the player does. */
    static void select(int item) throws Exception
    {
        for (int i = 0; i < 9 && intField("selectedIndex") != item; i++)
            key(DOWN);
        assertEquals(item, intField("selectedIndex"));
    }

    /** What the canvas painted last, the headless device's screen row by row, 176 pixels a row. */
    static int[] screen()
    {
        javax.microedition.lcdui.Image screen = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] px = new int[176 * screen.getHeight()];
        screen.getRGB(px, 0, 176, 0, 0, 176, screen.getHeight());
        return px;
    }

    /** The colour (0xRRGGBB) of the screen's pixel at x, y, as last painted. */
    static int pixel(int x, int y)
    {
        return screen()[y * 176 + x] & 0xFFFFFF;
    }

    /** Walks the player to within 8 pixels of x, y: across first, then up or down. */
    static void walkTo(int x, int y) throws Exception
    {
        Actor p = player();
        for (int i = 0; i < 80 && p.posX > x + 8 << 8; i++)
            hold(LEFT, p.posX > x + 40 << 8 ? 250 : 60);
        for (int i = 0; i < 80 && p.posX < x - 8 << 8; i++)
            hold(RIGHT, p.posX < x - 40 << 8 ? 250 : 60);
        for (int i = 0; i < 80 && p.posY > y + 8 << 8; i++)
            hold(UP, p.posY > y + 40 << 8 ? 250 : 60);
        for (int i = 0; i < 80 && p.posY < y - 8 << 8; i++)
            hold(DOWN, p.posY < y - 40 << 8 ? 250 : 60);
    }

    /**
     * Downs n passers-by one after the other with FIRE (the player facing right), each one
     * found walking just before: one found earlier may be gone by then, its slot reused.
     */
    static void downPassersBy(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            Actor a = walker();
            for (int punches = 0; punches < 8 && fireNextTo(a) > 0; punches++)
                ;
        }
    }

    static Object field(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    static void waitFor(String name, int value, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (intField(name) != value && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(name, value, intField(name));
    }

    static void waitForFlag(String name, boolean value, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (flag(name) != value && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(name, value, flag(name));
    }

    /** The game's saved record, as Continue reads it at launch. */
    static byte[] savedRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("GangStarRIO", false);
        try
        {
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Holds RIGHT for 300 ms and checks that the player walked at least 10 pixels. */
    static void walksRight(String message) throws Exception
    {
        Actor p = player();
        int x = p.posX;
        hold(RIGHT, 300);
        assertTrue(message, p.posX - x >= 10 << 8);
    }

    /** Presses and releases a key, and lets the game see it in a frame. */
    static void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(250);
        canvas.keyReleased(code);
        Thread.sleep(350);
    }

    /** Holds a key down for ms, as a player holds an arrow to walk. */
    static void hold(int code, long ms) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(ms);
        canvas.keyReleased(code);
        Thread.sleep(300);
    }
}
