import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * What a player does in game, in the order of one play: walk, take the parked car and leave it,
 * fire, switch weapons, pause and resume, an interruption, the autosave record, start the mission,
 * and quit to the main menu. The tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameJobsTest
{
    static final int KEY_0 = 48, STAR = 42, POUND = 35;

    @BeforeClass
    public static void startNewGame() throws Exception
    {
        Emulator.startNewGame();
    }

    static void waitUntil(String what, long ms, Check c) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(what, c.ok());
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    @Test
    public void a0_aNewGameStartsAtTheFirstMission() throws Exception
    {
        // Item 0 of the main list went through the loader into play, at level 0 with full
        // health and no saved game marked.
        assertEquals(0, Emulator.intField("levelIndex"));
        assertEquals(100, Emulator.intField("playerHealth"));
        assertFalse(Emulator.flag("active"));
    }

    @Test
    public void a_walkMovesThePlayerOnlyWhileTheArrowIsHeld() throws Exception
    {
        Actor p = Emulator.player();
        int x = p.posX, y = p.posY;
        Emulator.hold(Emulator.RIGHT, 300);
        assertTrue("walked right", p.posX - x >= 10 << 8);
        assertEquals("on a straight line", y, p.posY);
        int stopped = p.posX;
        Thread.sleep(300);
        assertEquals("stands still once the arrow is released", stopped, p.posX);
        Emulator.hold(Emulator.LEFT, 300);
        assertTrue("walked back left", p.posX < stopped);
    }

    @Test
    public void b_keyZeroTakesTheNearbyCarAndLeavesIt() throws Exception
    {
        final Actor walker = Emulator.player();
        // Far from the car, key 0 does nothing.
        Emulator.key(KEY_0);
        Thread.sleep(300);
        assertSame(walker, Emulator.player());
        // Close to the parked car (36,36 on the map; the player starts at 72,72), key 0 walks to it
        // and takes it: the car becomes the player, and control comes back to the player.
        for (int i = 0; i < 40 && walker.posX > 55 << 8; i++)
            Emulator.hold(Emulator.LEFT, 60);
        Emulator.key(KEY_0);
        waitUntil("in the car", 5000, new Check() { public boolean ok() throws Exception { return Emulator.player() != walker; } });
        Actor car = Emulator.player();
        assertEquals("the car is driven", 4, car.state[0]);
        assertFalse(Emulator.flag("onFoot"));
        assertTrue("control is back with the player", Emulator.flag("playerTurn"));
        // Key 0 again: the walker steps out and walks again.
        Emulator.key(KEY_0);
        waitUntil("on foot", 5000, new Check() { public boolean ok() throws Exception { return Emulator.player() == walker; } });
        // The driver steps out beside the car, about 16 pixels from it.
        assertTrue("beside the car", Math.abs(walker.posX - car.posX) + Math.abs(walker.posY - car.posY) < 20 << 8);
        waitUntil("control back", 3000, new Check() { public boolean ok() throws Exception { return Emulator.flag("playerTurn"); } });
        assertTrue(Emulator.flag("onFoot"));
        assertNotSame(walker, car);
        int y = walker.posY;
        Emulator.hold(Emulator.DOWN, 300);
        assertTrue("walks after leaving the car", walker.posY > y);
    }

    @Test
    public void c_fireWithNoTargetStartsAnAttack() throws Exception
    {
        waitUntil("no action under way", 3000, new Check() { public boolean ok() throws Exception { return Emulator.intField("actionDelay") > 0; } });
        canvasKey(Emulator.FIRE);
        assertTrue("the attack restarts the action delay", Emulator.intField("actionDelay") < 0);
    }

    @Test
    public void d_weaponKeysSkipEmptySlots() throws Exception
    {
        Actor p = Emulator.player();
        assertEquals(0, p.state[3]);
        // Without ammo, # finds no slot to select and stays on the fists.
        Emulator.key(POUND);
        assertEquals(0, p.state[3]);
        // With rounds in slot 2, as a pickup grants them, # skips the empty slot 1 and takes it.
        ((int[]) Emulator.field("ammoCounts"))[2] = 10;
        Emulator.key(POUND);
        assertEquals(2, p.state[3]);
        // Another # goes on past the empty slots 3 to 5 back to the fists.
        Emulator.key(POUND);
        assertEquals(0, p.state[3]);
    }

    @Test
    public void da_punchesNextToAWalkerDownIt() throws Exception
    {
        // Away from the mission trigger, facing right with a passer-by beside it, each FIRE lands
        // a punch (10 of its 35 hit points) until it is down.
        Emulator.hold(Emulator.UP, 300);
        Emulator.hold(Emulator.RIGHT, 60);
        Actor w = Emulator.walker();
        int hp = w.stats[0], punches = 0;
        while (hp > 0 && punches++ < 8)
            hp = Emulator.fireNextTo(w);
        assertEquals("downed", 0, hp);
        assertEquals("four punches", 4, punches);
        Thread.sleep(300);
        assertEquals("play goes on", 7, Emulator.intField("gameState"));
    }

    @Test
    public void db_fireFacingUpLeavesAWalkerBelowAlone() throws Exception
    {
        // Facing up, the fists look for a target above the player only: a passer-by 22 pixels
        // left and 10 below, kept there as he walks, is neither run after nor punched. A chase the
        // last punches began ends first. The player steps right, clear of the parked car, and down
        // from the wall above, and turns up.
        waitUntil("no chase under way", 5000, new Check() { public boolean ok() throws Exception { return Emulator.field("chaseActor") == null; } });
        Emulator.hold(Emulator.RIGHT, 600);
        Emulator.hold(Emulator.DOWN, 600);
        Emulator.hold(Emulator.UP, 150);
        Actor p = Emulator.player(), w = Emulator.walker();
        int hp = w.stats[0];
        assertEquals("faces up", 4, p.state[1]);
        w.posX = p.posX - (22 << 8);
        w.posY = p.posY + (10 << 8);
        Emulator.canvas.keyPressed(Emulator.FIRE);
        for (int i = 0; i < 120; i++, Thread.sleep(5))
        {
            if (i == 48)
                Emulator.canvas.keyReleased(Emulator.FIRE);
            w.posX = p.posX - (22 << 8);
            w.posY = p.posY + (10 << 8);
            assertNotSame("does not run after him", w, Emulator.field("chaseActor"));
        }
        assertEquals("not punched", hp, w.stats[0]);
    }

    @Test
    public void e_pauseAndResumeTwice() throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            // The pause menu opens on its list each time (not straight into the last choice).
            Emulator.key(Emulator.LEFT_SOFT);
            Emulator.waitFor("gameState", 9, 2000);
            Thread.sleep(300);
            assertEquals(9, Emulator.intField("gameState"));
            assertEquals(1, Emulator.intField("menuMode"));
            Emulator.key(Emulator.RIGHT_SOFT);
            Emulator.waitFor("gameState", 7, 2000);
        }
        assertFalse("the world runs again", Emulator.flag("logicPaused"));
        Actor p = Emulator.player();
        int y = p.posY;
        Emulator.hold(Emulator.UP, 300);
        assertTrue(p.posY < y);
    }

    @Test
    public void f_missionInfoRowIsSkippedWithoutAHint() throws Exception
    {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("gameMode", 0, 2000);
        Emulator.waitFor("menuMode", 1, 2000);
        int[] rows = new int[4];
        for (int i = 0; i < 4; i++)
        {
            Emulator.key(Emulator.DOWN);
            rows[i] = Emulator.intField("menuSelection");
        }
        assertEquals("1 2 4 5", rows[0] + " " + rows[1] + " " + rows[2] + " " + rows[3]);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 7, 2000);
    }

    @Test
    public void fa_helpFromThePauseMenuReturnsToItsRow() throws Exception
    {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("menuMode", 1, 2000);
        for (int i = 0; i < 3; i++)
            Emulator.key(Emulator.DOWN);
        assertEquals(4, Emulator.intField("menuSelection"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 12, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 9, 2000);
        Thread.sleep(300);
        assertEquals(1, Emulator.intField("menuMode"));
        assertEquals(4, Emulator.intField("menuSelection"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 7, 2000);
    }

    @Test
    public void fb_theMapShowsThePlayerWhereHeWalks() throws Exception
    {
        int y = markerYOnTheMap();
        // RSK goes back to the pause list at the Map row; Resume plays on.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 9, 2000);
        Thread.sleep(300);
        assertEquals(1, Emulator.intField("menuSelection"));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 2000);
        Emulator.hold(Emulator.DOWN, 200);
        assertTrue("the marker moved down", markerYOnTheMap() > y);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 7, 2000);
    }

    /** Opens the map from the pause menu (row 1) and finds the player's red marker on it. */
    static int markerYOnTheMap() throws Exception
    {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("menuMode", 1, 2000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 10, 2000);
        Emulator.waitFor("menuMode", 1, 3000);
        // The built map (grey street) and the legend's blue square come on screen, some frames
        // after the state changes.
        waitUntil("the legend is drawn", 5000, new Check() { public boolean ok() throws Exception {
            return Emulator.intField("legendTopY") > 5 && Emulator.pixel(12, Emulator.intField("legendTopY") - 5) == 41215; } });
        Thread.sleep(300);
        int legend = Emulator.intField("legendTopY") - 5;
        assertEquals(0x808080, Emulator.pixel(88, 20));
        for (int y = 18; y < legend - 12; y++)
            for (int x = 0; x < 176; x++)
                if ((Emulator.pixel(x, y) & 0xFFFF) == 0 && Emulator.pixel(x, y) > 0x7D0000)
                    return y;
        throw new AssertionError("no player marker on the map");
    }

    @Test
    public void g_anInterruptionReturnsToThePauseMenu() throws Exception
    {
        Emulator.canvas.hideNotify();
        Thread.sleep(300);
        Emulator.canvas.showNotify();
        Emulator.waitFor("gameState", 9, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 7, 2000);
    }

    @Test
    public void h_autosaveWritesTheRecordThatLoadingReadsBack() throws Exception
    {
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("gameState", 9, 2000);
        Method persist = GameCanvas.class.getDeclaredMethod("persistGame", new Class[] { boolean.class });
        persist.setAccessible(true);
        java.lang.reflect.Field coins = GameCanvas.class.getDeclaredField("coins");
        java.lang.reflect.Field time = GameCanvas.class.getDeclaredField("playTimeMillis");
        coins.setAccessible(true);
        time.setAccessible(true);
        coins.setInt(null, 1234);
        // 300 s of play: more than the low byte of the seconds holds.
        time.setLong(null, 300000L);
        assertEquals(Boolean.TRUE, persist.invoke(null, new Object[] { Boolean.TRUE }));
        coins.setInt(null, 0);
        time.setLong(null, 0L);
        assertEquals(Boolean.TRUE, persist.invoke(null, new Object[] { Boolean.FALSE }));
        assertEquals(1234, coins.getInt(null));
        assertEquals("play time", 300000L, time.getLong(null));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("gameState", 7, 2000);
    }

    @Test
    public void i_walkingOntoTheTriggerStartsTheMission() throws Exception
    {
        assertEquals(-1, Emulator.intField("activeScript"));
        Emulator.walkOntoTheTrigger();
    }

    @Test
    public void j_quitToTheMainMenu() throws Exception
    {
        Emulator.quitToTheMainMenu();
    }

    static void canvasKey(int code) throws Exception
    {
        Emulator.canvas.keyPressed(code);
        Thread.sleep(250);
        Emulator.canvas.keyReleased(code);
        Thread.sleep(120);
    }
}
