import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Launch to the main menu, as a player sees it.
 */
public class GameTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Emulator.startToMenu();
    }

    @Test
    public void launchReachesTheMainMenu() throws Exception
    {
        assertSame(Emulator.canvas, Display.getDisplay(GloftGRIO.instance).getCurrent());
        // The list shows its nine items, each with its text loaded; the first one is selected.
        int[] ids = (int[]) Emulator.field("menuItemStrings");
        assertEquals(9, ids.length);
        for (int i = 0; i < ids.length; i++)
            assertFalse("item " + i, GameCanvas.getString(ids[i]).length() == 0);
        assertEquals(0, Emulator.intField("selectedIndex"));
        Emulator.key(Emulator.DOWN);
        assertTrue(Emulator.intField("selectedIndex") != 0);
        Emulator.key(Emulator.UP);
        assertEquals(0, Emulator.intField("selectedIndex"));
    }
}
