import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/**
 * Starts the real MIDlet in MicroEmulator's headless device inside the test JVM (each test class
 * runs in a JVM of its own) and plays it through GameCanvas's key handlers, the way a player's key
 * presses reach it.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
        for (int i = 0; i < 60 && p.posY < 110 << 8 && intField("levelIndex3") == -1; i++)
            hold(DOWN, 60);
        waitFor("levelIndex3", 0, 2000);
    }

    /** The colour (0xRRGGBB) of the screen's pixel at x, y, as last painted. */
    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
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
