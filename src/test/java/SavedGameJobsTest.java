import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Back to the main menu and into play again in one session: Continue after a saved win, then a
 * new game. The tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameJobsTest
{
    @BeforeClass
    public static void startNewGame() throws Exception
    {
        Emulator.startNewGame();
    }

    @Test
    public void a_continueAfterASavedWinKeepsTheMoneyAndProgress() throws Exception
    {
        Emulator.winTheMission();
        // The win panel autosaves, and is left by itself.
        Emulator.waitForFlag("resultSoundPlayed", true, 3000);
        Emulator.waitFor("missionResult", 0, 5000);
        // "Main menu" reads the saved game back, which marks it to continue.
        Emulator.quitToTheMainMenu();
        assertTrue(Emulator.flag("active"));
        Emulator.select(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 20000);
        assertEquals(100, Emulator.intField("coins"));
        assertEquals(2, ((byte[]) Emulator.field("bitState"))[0] & 3);
        assertEquals(-1, Emulator.intField("activeScript"));
    }

    @Test
    public void b_aNewGameAfterQuittingToTheMenuWalksAndPauses() throws Exception
    {
        Emulator.quitToTheMainMenu();
        // New game asks before it drops the saved game; LSK says yes.
        Emulator.select(1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameMode", 6, 2000);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("gameState", 7, 20000);
        Thread.sleep(500);
        assertEquals(0, Emulator.intField("coins"));
        assertFalse("the world runs", Emulator.flag("logicPaused"));
        Emulator.walksRight("walked right");
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("gameState", 9, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 7, 2000);
    }
}
