/*
 * Flies the ship through levels using held keys. A level waits in status 1 until a key is pressed;
 * thrust then climbs, burns fuel and starts the lava, and LEFT and RIGHT steer. A soft key opens
 * the menu, and CONTINUE goes back to the level paused. The view can be scrolled diagonally in a
 * single frame with no stale pixels left in the front buffer.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import com.movilenio.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FlyingTest
{
    @Test
    public void levelWaitsForAKeyThenThrustClimbsBurningFuelSteersAndLavaRises() throws Exception
    {
        startToMenu();
        playLevel(1);
        Ship ship = Escape.game.ship;
        // Ten frames with no key leave status at 1.
        waitFrames(10);
        assertEquals("LEVEL 1 waits for a key", 1, status());
        int lava = map().lavaY, y = ship.y;

        // y falls as the ship climbs, so this waits for a rise of 40 pixels.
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
        // The ship is moving upward faster than 2 when the menu takes over.
        holdUntil(UP, "a climb", () -> Escape.game.ship.dy < -2);

        holdUntil(SOFT_RIGHT, "the menu", () -> section() == Escape.mainMenu);
        assertEquals("CONTINUE", Escape.mainMenu.options[Escape.mainMenu.op]);
        int y = Escape.game.ship.y;
        // With a level under way, CONTINUE stays in the options: LEFT then RIGHT lands on it
        // again.
        press(LEFT);
        press(RIGHT);
        assertEquals("CONTINUE shows now", MainMenu.CONTINUE, Escape.mainMenu.op);

        press(FIRE);
        waitUntil("the level", () -> section() == Escape.game);
        assertEquals(2, Escape.game.level);
        waitFrames(5);
        assertTrue("PAUSE", Kernel.instance.bPause);
        // The level comes back paused, with the ship where it left it until a key is pressed.
        assertEquals("the ship waits", y, Escape.game.ship.y);
        holdUntil(UP, "the flight to go on", () -> Escape.game.ship.y != y);
        assertFalse(Kernel.instance.bPause);
    }

    @Test
    public void aViewScrolledUpAndSidewaysInOneFrameIsRedrawnWhole() throws Exception
    {
        startToMenu();
        playLevel(4);
        Kernel.instance.pause(true);
        waitFrames(2);
        TileMap map = map();
        map.pal_n = map.pal_t = 0; // no palette change repaints the view meanwhile
        // The view goes to the middle of the map's width, at its current y.
        map.setViewPoint(map.mapPixelWidth / 2, map.y, true);
        // Stale pixels left in the buffer that the shifted frame is drawn into show as magenta.
        Graphics back = (Graphics) get(map, "backBuffer_g");
        back.setClip(0, 0, map.wWidth, map.wHeight);
        back.setColor(0xFF00FF);
        // Filling the back buffer with magenta marks every pixel that the next frame fails to
        // draw.
        back.fillRect(0, 0, map.wWidth, map.wHeight);

        // Left and up by 8 pixels in a single call.
        map.setViewPoint(map.x - 8, map.y - 8, false);
        // Rows are checked only down to the lava's screen row, or the window height if that is
        // smaller. With the lava on screen row 150, 151 rows are read.
        int w = map.wWidth, h = Math.min(map.scrY(map.lavaY) + 1, map.wHeight);
        int[] rgb = new int[w * h];
        ((Image) get(map, "frontBuffer")).getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            assertNotEquals("pixel " + i % w + "," + i / w, 0xFF00FF, rgb[i] & 0xFFFFFF);
    }
}
