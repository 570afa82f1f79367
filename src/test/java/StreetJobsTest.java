import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What a player meets in the street, in the order of one play: the wanted level that downing
 * passers-by raises and that falls back with no policeman in sight, the police who come at level
 * 2 and arrest the player in his car, and the items lying in the map's top-right corner. The
 * tests share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreetJobsTest
{
    @BeforeClass
    public static void startNewGame() throws Exception
    {
        Emulator.startNewGame();
    }

    @Test
    public void a_downingPassersByRaisesTheWantedLevelWhichFallsBack() throws Exception
    {
        // Up and right of the start, where passers-by (and police) come often: the corners of
        // the view there reach path nodes out of sight, where they appear.
        Actor p = Emulator.player();
        Emulator.hold(Emulator.UP, 300);
        for (int i = 0; i < 20 && p.posX < 112 << 8; i++)
            Emulator.hold(Emulator.RIGHT, 60);
        Emulator.downPassersBy(2);
        assertEquals("two kills make wanted level 1", 1, Emulator.intField("currentLevel"));
        // No policeman comes at level 1, so the level falls back within seconds.
        Emulator.waitFor("currentLevel", 0, 10000);
        assertFalse("not arrested", Emulator.flag("inTutorial"));
        assertFalse("not dead", Emulator.flag("bossActive"));
    }

    @Test
    public void b_aPolicemanWhoReachesThePlayersCarArrestsHim() throws Exception
    {
        // Four kills make wanted level 2, with room above its threshold (115) for the level to
        // hold: the police come and chase.
        Emulator.downPassersBy(1);
        Emulator.downPassersBy(3);
        assertEquals(2, Emulator.intField("currentLevel"));
        Emulator.waitForFlag("campaignMode2", true, 30000);
        // Key 0 by the parked car takes it; the policeman who stands by the car pulls the player
        // out: busted, then the player walks again from the start spot at level 0.
        Actor walker = Emulator.player();
        for (int i = 0; i < 40 && walker.posX > 55 << 8; i++)
            Emulator.hold(Emulator.LEFT, 60);
        Emulator.key(48);
        for (int i = 0; i < 250 && Emulator.player() == walker; i++)
            Thread.sleep(20);
        assertTrue("in the car", Emulator.player() != walker);
        Emulator.waitForFlag("inTutorial", true, 30000);
        Emulator.waitForFlag("inTutorial", false, 10000);
        Actor p = Emulator.player();
        assertEquals(72 << 8, p.posX);
        assertEquals(72 << 8, p.posY);
        assertEquals(0, Emulator.intField("currentLevel"));
    }

    @Test
    public void c_walkingOverItemsPicksThemUp() throws Exception
    {
        // Along the top edge to the right: ammo (one refill of 10 rounds in slot 1) and cash.
        Actor p = Emulator.player();
        for (int i = 0; i < 30 && p.posY > 30 << 8; i++)
            Emulator.hold(Emulator.UP, 60);
        int coins = Emulator.intField("coins");
        for (int i = 0; i < 40 && Emulator.intField("coins") == coins; i++)
            Emulator.hold(Emulator.RIGHT, 60);
        assertEquals("cash", coins + 1, Emulator.intField("coins"));
        assertEquals("ammo", 10, ((int[]) Emulator.field("ammoCounts"))[1]);
    }
}
