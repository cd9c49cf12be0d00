package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import com.movilenio.game.Kernel;

import org.junit.Test;

public class FlyingTest
{
    @Test
    public void levelWaitsForAKeyThenThrustClimbsBurningFuelSteersAndLavaRises() throws Exception
    {
        startToMenu();
        playLevel(1);
        Ship ship = Escape.game.ship;
        waitFrames(10);
        assertEquals("LEVEL 1 waits for a key", 1, status());
        int lava = map().lavaY, y = ship.y;

        holdUntil(UP, "a climb", () -> ship.y < y - 40);
        assertEquals(2, status());
        assertTrue("thrust burns fuel", ship.fuel < Ship.MAX_FUEL);
        assertTrue("the lava rises", map().lavaY < lava);

        int x = ship.x;
        holdUntil(LEFT, "a turn left", () -> ship.x < x - 10);
        int x2 = ship.x;
        holdUntil(RIGHT, "a turn right", () -> ship.x > x2 + 10);
        assertFalse(ship.isDead);
    }

    @Test
    public void aSoftKeyLeavesForTheMenuAndContinueReturnsToTheLevelUnderPause() throws Exception
    {
        startToMenu();
        playLevel(2);
        play();
        holdUntil(UP, "a climb", () -> Escape.game.ship.dy < -2);

        holdUntil(SOFT_RIGHT, "the menu", () -> section() == Escape.mainMenu);
        assertEquals("CONTINUE", Escape.mainMenu.options[Escape.mainMenu.op]);
        int y = Escape.game.ship.y;
        press(LEFT);
        press(RIGHT);
        assertEquals("CONTINUE shows now", MainMenu.CONTINUE, Escape.mainMenu.op);

        press(FIRE);
        waitUntil("the level", () -> section() == Escape.game);
        assertEquals(2, Escape.game.level);
        waitFrames(5);
        assertTrue("PAUSE", Kernel.instance.bPause);
        assertEquals("the ship waits", y, Escape.game.ship.y);
        holdUntil(UP, "the flight to go on", () -> Escape.game.ship.y != y);
        assertFalse(Kernel.instance.bPause);
    }
}
