import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The first mission of the data, played the way a player plays it: walking onto the trigger starts
 * it with a dialog (text 300), FIRE closes the page, the objective shows and the go-to-area step
 * starts, reaching the area brings the second dialog (text 301), RSK skips it, and the end of the
 * script pays 100 as a win: the result panel shows, the game is saved and play goes on. The win
 * also turns the entrances on: one leads into area 1 and its exit back out. Then the second
 * mission, which the win made available, is a race (a battle) lost to the rival: "Try again?"
 * restarts it (Yes) or leaves it (No); it opened driving. The third is lost when its time runs
 * out. The tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionJobsTest
{
    @BeforeClass
    public static void startNewGame() throws Exception
    {
        Emulator.startNewGame();
    }

    static String dialog() throws Exception
    {
        return (String) Emulator.field("dialogText");
    }

    static short[] mission() throws Exception
    {
        return ((short[][]) Emulator.field("missionScripts"))[Emulator.intField("activeScript")];
    }

    /** The record the interpreter stopped at is the one the per-tick watcher reads: its opcode is op. */
    static void assertStep(int op) throws Exception
    {
        short[] m = mission();
        int at = Emulator.intField("scriptOffset");
        assertEquals("opcode of the record at scriptOffset", op, m[at + 1]);
        assertEquals("the watcher's opcode", op, Emulator.intField("scriptOpcode"));
    }

    @Test
    public void a_walkingOntoTheTriggerShowsTheMissionDialog() throws Exception
    {
        Emulator.walkOntoTheTrigger();
        assertTrue(Emulator.flag("scriptRunning"));
        // The trigger record is passed over; the interpreter stops at the first dialog record.
        assertStep(96);
        assertEquals(5, Emulator.intField("scriptOffset"));
        assertEquals("Meet me at the marked spot down the road.", dialog());
        Thread.sleep(1000);
        assertEquals("the dialog waits for a key", "Meet me at the marked spot down the road.", dialog());
    }

    @Test
    public void b_fireClosesTheLastPageAndTheGoToAreaStepStarts() throws Exception
    {
        Emulator.key(Emulator.FIRE);
        assertEquals("", dialog());
        // The objective shows for 3 s and stays for the pause menu; then the next step runs.
        assertStep(43);
        assertEquals("Go to the marked spot.", Emulator.field("currentSfx"));
        Emulator.waitFor("scriptOpcode", 8, 5000);
        assertStep(8);
        // The target area is the 24x24 box at 204,204 (map cell 36, slot 0).
        assertEquals(204, Emulator.intField("touchX") >> 8);
        assertEquals(204, Emulator.intField("touchY") >> 8);
        assertEquals(24, Emulator.intField("boundW"));
        assertEquals(0, Emulator.intField("activeScript"));
    }

    @Test
    public void c_thePlayerWalksAgainOnceTheDialogIsClosed() throws Exception
    {
        assertFalse("the world runs again", Emulator.flag("logicPaused"));
        Actor p = Emulator.player();
        int y = p.posY;
        Emulator.hold(Emulator.DOWN, 300);
        assertTrue("walked down", p.posY - y >= 10 << 8);
        assertStep(8);
    }

    @Test
    public void d_reachingTheAreaCompletesTheStep() throws Exception
    {
        Actor p = Emulator.player();
        for (int i = 0; i < 60 && p.posY < 212 << 8; i++)
            Emulator.hold(Emulator.DOWN, 60);
        assertStep(8);
        for (int i = 0; i < 80 && p.posX < 212 << 8 && Emulator.intField("scriptOpcode") == 8; i++)
            Emulator.hold(Emulator.RIGHT, 60);
        assertTrue("inside the area", p.posX >= 204 << 8 && p.posX < 228 << 8);
        // The next record, the second dialog, runs at once.
        assertStep(96);
        assertEquals(18, Emulator.intField("scriptOffset"));
        assertEquals("Well done. Here is your pay.", dialog());
    }

    @Test
    public void e_rightSoftKeySkipsTheDialogAndTheMissionIsWonAndPaid() throws Exception
    {
        int coins = Emulator.intField("coins");
        assertEquals(0, Emulator.intField("missionResult"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("", dialog());
        // Past the last record the mission ends as won: the end script pays 100 and keeps it as
        // the result, the mission is closed and its progress entry 0 is marked done (2).
        assertEquals(-1, Emulator.intField("activeScript"));
        assertEquals(100, Emulator.intField("missionResult"));
        assertEquals(coins + 100, Emulator.intField("coins"));
        assertEquals(2, ((byte[]) Emulator.field("bitState"))[0] & 3);
    }

    @Test
    public void f_theWinPanelShowsTheGameIsSavedAndPlayGoesOn() throws Exception
    {
        // The panel's first shown frame plays the win's sound and autosaves.
        Emulator.waitForFlag("resultSoundPlayed", true, 3000);
        byte[] saved = Emulator.savedRecord();
        assertEquals("saved money", 100, saved[3] << 24 | (saved[4] & 255) << 16 | (saved[5] & 255) << 8
                | saved[6] & 255);
        assertEquals("saved progress entry 0", 2, saved[10] & 3);
        // The panel is left by itself; the end script made mission 2 (progress cell 1) available.
        Emulator.waitFor("missionResult", 0, 5000);
        assertEquals(1, ((byte[]) Emulator.field("bitState"))[0] >> 2 & 3);
        Emulator.walksRight("walks again");
    }

    @Test
    public void g_theWinTurnsTheEntrancesOnOneLeadsIntoArea1AndItsExitBackOut() throws Exception
    {
        // At area 0's entrance (map cell 11) "Press 0 to go in." shows; key 0 asks "Go in?" (text
        // 65 + levelIndex) with No selected; UP selects Yes and FIRE loads area 1.
        Emulator.walkOnto(156, 60, "eventCode", 0);
        Emulator.key(Emulator.NUM0);
        assertTrue(Emulator.flag("eventMenuOpen"));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("levelIndex", 1, 2000);
        Emulator.waitFor("gameState", 7, 20000);
        Emulator.walksRight("walks in area 1");
        // Area 1's exit, in the same cell, asks "Go out?" and leads back to area 0.
        Emulator.walkOnto(156, 60, "eventCode", 0);
        Emulator.key(Emulator.NUM0);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("levelIndex", 0, 2000);
        Emulator.waitFor("gameState", 7, 20000);
        Emulator.walksRight("walks in area 0");
    }

    @Test
    public void h_theSecondMissionIsARaceLostToTheRivalAndYesRestartsIt() throws Exception
    {
        // Its trigger reloads the game into the race, in the battle car beside the rival.
        Emulator.loseTheRace();
        // Yes: back past the op-80 record and the rival's spawn list, at the race's 3-2-1 start.
        Emulator.answer(0);
        assertEquals(0, Emulator.intField("missionResult"));
        assertTrue(Emulator.flag("inBattle"));
        assertStep(88);
        assertEquals(12, Emulator.intField("scriptOffset"));
        assertEquals(-1, Emulator.intField("rivalRaceProgress"));
        assertEquals("in the battle car", 4, Emulator.player().state[0]);
        // The bottom bar, repainted whole with its speed gauge while the car drives, keeps the
        // place counter on its right.
        for (int i = 0; i < 400 && Emulator.intField("messageTimer") > 0; i++)
            Thread.sleep(20);
        Emulator.hold(Emulator.UP, 500);
        java.lang.reflect.Field flags = GameCanvas.class.getDeclaredField("redrawFlags");
        flags.setAccessible(true);
        flags.setInt(null, 0xFF);
        Thread.sleep(150);
        int[] screen = Emulator.screen();
        int text = 0;
        for (int y = 188; y < 208; y++)
            for (int x = 130; x < 176; x++)
                if ((screen[y * 176 + x] & 0xFF) > 0x80)
                    text++;
        assertTrue("the place counter shows", text > 0);
    }

    @Test
    public void i_noLeavesTheLostRaceAndPlayGoesOn() throws Exception
    {
        Emulator.loseTheRace();
        Emulator.answer(1);
        Emulator.waitForFlag("inBattle", false, 8000);
        Emulator.waitFor("gameState", 7, 20000);
        assertEquals(-1, Emulator.intField("activeScript"));
        assertEquals(0, Emulator.intField("missionResult"));
        Emulator.walksRight("walks again");
    }

    @Test
    public void j_theSecondMissionOpenedDriving() throws Exception
    {
        // Its start set the driving level. Next to the parked car (36,36), key 0 takes it.
        final Actor walker = Emulator.player();
        Emulator.walkTo(56, 56);
        Emulator.key(48);
        for (int i = 0; i < 100 && Emulator.player() == walker; i++)
            Thread.sleep(50);
        Actor car = Emulator.player();
        assertEquals("in the car", 4, car.state[0]);
        // UP shifts up and drives it ahead; LEFT with UP turns it.
        int x = car.posX, y = car.posY, facing = car.state[1];
        Emulator.hold(Emulator.UP, 500);
        assertTrue("a gear up", car.state[17] > 0);
        assertTrue("driven", Math.abs(car.posX - x) + Math.abs(car.posY - y) >= 8 << 8);
        Emulator.canvas.keyPressed(Emulator.UP);
        Emulator.hold(Emulator.LEFT, 500);
        Emulator.canvas.keyReleased(Emulator.UP);
        assertTrue("turned", car.state[1] != facing);
        // Key 0 gets out, and the player walks again.
        Emulator.key(48);
        for (int i = 0; i < 100 && Emulator.player() != walker; i++)
            Thread.sleep(50);
        assertEquals("on foot", walker, Emulator.player());
        Thread.sleep(500);
        y = walker.posY;
        Emulator.hold(Emulator.DOWN, 300);
        assertTrue("walks", walker.posY > y);
    }

    @Test
    public void k_theThirdMissionIsLostWhenItsTimeRunsOutAndPlayGoesOn() throws Exception
    {
        // Its trigger starts it behind a transition that shows the mission card; then its time runs.
        Emulator.walkOnto(108, 252, 2);
        Emulator.waitForFlag("fadeOut", false, 6000);
        assertStep(8);
        assertTrue("the time limit runs", Emulator.intField("messageTimer") > 0);
        // Out of time the mission is lost; the result panel ("Mission failed.") counts its time.
        Emulator.waitFor("missionResult", -1, 8000);
        for (int i = 0; i < 100 && Emulator.intField("messageTimer") == 2000; i++)
            Thread.sleep(20);
        assertTrue("the panel shows", Emulator.intField("messageTimer") < 2000);
        // Its sound is queued once, not on every frame.
        Emulator.waitForFlag("resultSoundPlayed", true, 2000);
        // Outside a battle no retry is asked: the panel is left by itself, the mission is closed
        // and the player walks again.
        Emulator.waitFor("missionResult", 0, 5000);
        assertEquals(-1, Emulator.intField("activeScript"));
        Emulator.walksRight("walks again");
    }
}
