import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The world on screen: the map's tiles behind the actors, and the view following the walker.
 */
public class WorldViewTest
{
    static final int CAR = 0xCC3333;

    @BeforeClass
    public static void startNewGame() throws Exception
    {
        Emulator.startNewGame();
    }

    @Test
    public void walkingRightScrollsTheMapAndTheParkedCarWithIt() throws Exception
    {
        int[] before = Emulator.screen();
        int view = Emulator.intField("viewOffsetX");
        Emulator.hold(Emulator.RIGHT, 200);
        Emulator.hold(Emulator.RIGHT, 200);
        Thread.sleep(1500);
        int[] after = Emulator.screen();
        int moved = view - Emulator.intField("viewOffsetX");
        assertTrue("the view scrolled right", moved > 0);
        assertEquals("the car keeps its place in the world", rightEdge(before, CAR) - moved, rightEdge(after, CAR));
        int black = 0;
        for (int x = 0; x < 176; x++)
            if ((after[100 * 176 + x] & 0xffffff) == 0)
                black++;
        assertTrue("the map's tiles are drawn behind", black < 16);
    }

    /** The rightmost column of the play area (rows 16 to 187) holding the colour rgb. */
    static int rightEdge(int[] px, int rgb)
    {
        for (int x = 175; x >= 0; x--)
            for (int y = 16; y < 188; y++)
                if ((px[y * 176 + x] & 0xffffff) == rgb)
                    return x;
        return -1;
    }
}
