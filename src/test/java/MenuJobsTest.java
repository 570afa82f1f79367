import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's jobs, played through the real MIDlet one after another: one MIDlet runs the
 * class, so the tests go in name order and each leaves the main list as it found it. Quitting
 * destroys the MIDlet; the test after it launches it again, as a player starts the game anew (the
 * emulator's record store is kept in memory, so a saved game does not outlive that).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Emulator.start();
        Emulator.waitFor("gameState", 3, 20000);
    }

    /** Presses and releases a key and waits until the game shows name == value. */
    static void step(int code, String name, int value) throws Exception
    {
        Emulator.canvas.keyPressed(code);
        Thread.sleep(150);
        Emulator.canvas.keyReleased(code);
        Emulator.waitFor(name, value, 3000);
    }

    static void backOnList(int item) throws Exception
    {
        Emulator.waitFor("gameState", 5, 3000);
        Emulator.waitFor("gameMode", 1, 3000);
        assertEquals(item, Emulator.intField("selectedIndex"));
    }

    /** Picks a row of the main menu's sound options; the list comes back on item 5. */
    static void chooseSound(int row) throws Exception
    {
        Emulator.select(5);
        step(Emulator.FIRE, "gameMode", 3);
        while (Emulator.intField("selectedIndex") > row)
            step(Emulator.UP, "selectedIndex", Emulator.intField("selectedIndex") - 1);
        while (Emulator.intField("selectedIndex") < row)
            step(Emulator.DOWN, "selectedIndex", Emulator.intField("selectedIndex") + 1);
        Emulator.key(Emulator.FIRE);
        backOnList(5);
    }

    /** Reads the saved record as the game does at launch; false when there is none. */
    static boolean loadSave() throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod("persistGame", new Class[] { boolean.class });
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, new Object[] { Boolean.FALSE })).booleanValue();
    }

    @Test
    public void a_soundPromptChoosesAndTitleOpensTheMenu() throws Exception
    {
        // LEFT and RIGHT both toggle between the two options; LSK confirms
        assertEquals(0, Emulator.intField("selectedIndex"));
        step(Emulator.RIGHT, "selectedIndex", 1);
        step(Emulator.LEFT, "selectedIndex", 0);
        step(Emulator.LEFT, "selectedIndex", 1);
        step(Emulator.LEFT_SOFT, "gameState", 4);
        assertEquals(0, SoundPlayer.soundMode);
        assertFalse(((Boolean) Emulator.field("soundOn")).booleanValue());
        step(Emulator.FIRE, "gameState", 5);
        backOnList(0);
        // With no saved game the list skips continue (2), and the direct link (4) is never offered
        step(Emulator.DOWN, "selectedIndex", 1);
        step(Emulator.DOWN, "selectedIndex", 3);
        step(Emulator.DOWN, "selectedIndex", 5);
        step(Emulator.UP, "selectedIndex", 3);
        step(Emulator.UP, "selectedIndex", 1);
        step(Emulator.UP, "selectedIndex", 0);
    }

    @Test
    public void b_soundSettingIsAppliedSavedAndReadBack() throws Exception
    {
        // The options open on the row of the current setting: sound off, no music
        Emulator.select(5);
        step(Emulator.FIRE, "gameMode", 3);
        assertEquals(2, Emulator.intField("selectedIndex"));
        // RSK leaves them unchanged
        Emulator.key(Emulator.RIGHT_SOFT);
        backOnList(5);
        assertEquals(0, SoundPlayer.soundMode);
        chooseSound(1);
        assertEquals(3, SoundPlayer.soundMode);
        assertFalse(((Boolean) Emulator.field("soundOn")).booleanValue());
        // The setting is saved where the game reads it at launch
        SoundPlayer.soundMode = 0;
        assertTrue(loadSave());
        assertEquals(3, SoundPlayer.soundMode);
        chooseSound(0);
        assertTrue(((Boolean) Emulator.field("soundOn")).booleanValue());
        assertEquals(0, SoundPlayer.soundMode);
    }

    @Test
    public void c_helpHasThreePagesAndBackReturnsToItsItem() throws Exception
    {
        Emulator.select(6);
        step(Emulator.FIRE, "gameState", 12);
        step(Emulator.DOWN, "selectedIndex", 1);
        step(Emulator.DOWN, "selectedIndex", 2);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, Emulator.intField("selectedIndex"));
        step(Emulator.UP, "selectedIndex", 1);
        step(Emulator.UP, "selectedIndex", 0);
        Emulator.key(Emulator.UP);
        assertEquals(0, Emulator.intField("selectedIndex"));
        assertEquals(12, Emulator.intField("gameState"));
        Emulator.key(Emulator.RIGHT_SOFT);
        backOnList(6);
    }

    @Test
    public void d_aboutHasTwentyPagesAndBackReturnsToItsItem() throws Exception
    {
        Emulator.select(7);
        step(Emulator.FIRE, "gameState", 13);
        for (int i = 1; i < 20; i++)
            step(Emulator.DOWN, "selectedIndex", i);
        Emulator.key(Emulator.DOWN);
        assertEquals(19, Emulator.intField("selectedIndex"));
        assertEquals(13, Emulator.intField("gameState"));
        Emulator.key(Emulator.RIGHT_SOFT);
        backOnList(7);
    }

    @Test
    public void e_moreGamesPageIsLeftByBackAndByConfirm() throws Exception
    {
        Emulator.select(3);
        step(Emulator.FIRE, "gameState", 14);
        Emulator.key(Emulator.RIGHT_SOFT);
        backOnList(3);
        step(Emulator.FIRE, "gameState", 14);
        step(Emulator.LEFT_SOFT, "gameState", 5);
        backOnList(3);
    }

    @Test
    public void f_exitDialogOpensAndNoReturns() throws Exception
    {
        Emulator.select(8);
        step(Emulator.FIRE, "gameMode", 6);
        // FIRE does not answer the dialog
        Emulator.key(Emulator.FIRE);
        assertEquals(6, Emulator.intField("gameMode"));
        Emulator.key(Emulator.RIGHT_SOFT);
        backOnList(8);
    }

    @Test
    public void g_exitYesShutsDown() throws Exception
    {
        Emulator.select(8);
        step(Emulator.FIRE, "gameMode", 6);
        step(Emulator.LEFT_SOFT, "gameState", -1);
    }
}
