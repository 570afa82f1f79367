import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What a player meets in the street, in the order of one play: the items lying in the map's
 * top-right corner, the wanted level that downing passers-by raises and that falls back with no
 * policeman in sight, and the police who come at level 2 and arrest the player in his car. The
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
    public void a_walkingOverItemsPicksThemUp() throws Exception
    {
        // Along the top edge to the right, before a downed passer-by drops cash: ammo (one refill
        // of 10 rounds in slot 1) and cash.
        Actor p = Emulator.player();
        for (int i = 0; i < 30 && p.posY > 30 << 8; i++)
            Emulator.hold(Emulator.UP, 60);
        for (int i = 0; i < 40 && Emulator.intField("coins") == 0; i++)
            Emulator.hold(Emulator.RIGHT, 60);
        assertEquals("cash", 1, Emulator.intField("coins"));
        assertEquals("ammo", 10, ((int[]) Emulator.field("ammoCounts"))[1]);
    }

    @Test
    public void b_downingPassersByRaisesTheWantedLevelWhichFallsBack() throws Exception
    {
        // Right of the start, where passers-by come often: the corners of the view there reach
        // path nodes out of sight, where they appear. At level 0 progress does not fall. # takes
        // the fists again (the picked-up rounds would run out).
        Emulator.key(35);
        assertEquals(0, Emulator.player().state[3]);
        Emulator.walkTo(112, 60);
        Emulator.hold(Emulator.RIGHT, 60);
        Emulator.downPassersBy(2);
        assertEquals("two kills make wanted level 1", 1, Emulator.intField("currentLevel"));
        // No policeman comes at level 1, so the level falls back.
        Emulator.waitFor("currentLevel", 0, 30000);
        assertFalse("not arrested", Emulator.flag("playerArrested"));
    }

    @Test
    public void c_aPolicemanWhoReachesThePlayersCarArrestsHim() throws Exception
    {
        // Downing passers-by keeps the wanted level at 2 (115 to 400) until a policeman, who
        // comes among them from level 2, is in sight; the punches stop then, since with police in
        // sight each blow raises the level as well.
        for (int i = 0; i < 90 && !Emulator.flag("policeInSight"); i++)
            if (Emulator.intField("levelProgress") < 200)
            {
                Actor a = Emulator.walker();
                for (int punches = 0; punches < 8 && !Emulator.flag("policeInSight") && Emulator.fireNextTo(a) > 0; punches++)
                    ;
            }
            else
                Thread.sleep(1000);
        assertTrue("police in sight", Emulator.flag("policeInSight"));
        assertEquals(2, Emulator.intField("currentLevel"));
        // Key 0 by the parked car takes it; the policeman walks up to the car and pulls the
        // player out: busted, then the player walks again from the start spot at level 0.
        Actor walker = Emulator.player();
        for (int i = 0; i < 40 && walker.posX > 55 << 8; i++)
            Emulator.hold(Emulator.LEFT, 60);
        Emulator.key(Emulator.NUM0);
        for (int i = 0; i < 250 && Emulator.player() == walker; i++)
            Thread.sleep(20);
        assertTrue("in the car", Emulator.player() != walker);
        // A policeman who came within 80 px before the player got in often stands there; the
        // arrest then waits for one who comes from farther away.
        Emulator.waitForFlag("playerArrested", true, 120000);
        Emulator.waitForFlag("playerArrested", false, 10000);
        Actor p = Emulator.player();
        assertEquals(72 << 8, p.posX);
        assertEquals(72 << 8, p.posY);
        assertEquals(0, Emulator.intField("currentLevel"));
    }
}
