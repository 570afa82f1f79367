import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless device inside this JVM and plays it through
 * GameCanvas's key handlers, the way a player's key presses reach it.
 */
public class GameTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception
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

    static int intField(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    static void waitFor(String field, int value, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (intField(field) != value && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(field, value, intField(field));
    }

    /** Presses and releases a key, and lets the game see it in a frame. */
    static void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(250);
        canvas.keyReleased(code);
        Thread.sleep(350);
    }

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void launchReachesTheMainMenu() throws Exception
    {
        waitFor("gameState", 3, 20000);
        assertSame(canvas, Display.getDisplay(GloftGRIO.instance).getCurrent());
        key(FIRE);
        waitFor("gameState", 4, 5000);
        key(FIRE);
        waitFor("gameState", 5, 5000);
        waitFor("gameMode", 1, 5000);
        // The list shows its items, each with its text loaded; the first one is selected.
        Field items = GameCanvas.class.getDeclaredField("menuItemStrings");
        items.setAccessible(true);
        int[] ids = (int[]) items.get(null);
        assertEquals(9, ids.length);
        for (int i = 0; i < ids.length; i++)
            assertFalse("item " + i, GameCanvas.getString(ids[i]).length() == 0);
        int first = intField("selectedIndex");
        assertEquals(0, first);
        key(DOWN);
        assertTrue(intField("selectedIndex") != first);
        key(UP);
        assertEquals(first, intField("selectedIndex"));
    }
}
