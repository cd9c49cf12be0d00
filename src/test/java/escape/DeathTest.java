/*
 * Drives real deaths through the Phone helpers and reflection. A rock, a fixed spike, a falling
 * spike and the lava each explode the ship, costing a life and restarting the level at the map's
 * start. With no lives left, the score is saved and the menu comes back. A spike falling out of
 * view is dropped from Pinchos.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import com.movilenio.game.Kernel;

import org.junit.Test;

public class DeathTest
{
    /** Waits for the explosion to end and the level to start again, and checks the life it cost. */
    private static void restartsWith(int lives)
    {
        Ship ship = Escape.game.ship;
        waitUntil("the ship to explode", () -> ship.isDead);
        assertEquals(lives, ship.lives);
        // Status 1 is the level's start, with the ship back at the map's start point.
        waitUntil("the level to start again", () -> status() == 1 && !ship.isDead);
        assertEquals(map().startX, ship.x);
        assertEquals(map().startY, ship.y);
        // Flight resumes, so the next death happens while playing.
        play();
    }

    @Test
    public void rockSpikesAndLavaExplodeTheShipAndTheLevelRestarts() throws Exception
    {
        startToMenu();
        playLevel(4);
        play();
        Ship ship = Escape.game.ship;
        TileMap map = map();

        placeShip(find(TileMap.ROCK));
        restartsWith(2);

        placeShip(find(TileMap.PINCHO_FIJO));
        restartsWith(1);

        // Below a hanging spike: it shakes, then falls onto the ship put under it.
        int spike = find(TileMap.PINCHO);
        // Two rows below the spike, where it shakes loose and falls past.
        placeShip(spike + 2 * map.mapWidth);
        Pinchos pinchos = (Pinchos) get(map, "pinchos");
        waitUntil("the spike to come loose", () -> pinchos.num == 1);
        assertEquals(TileMap.EMPTY, map.map[spike]);
        int y = pinchos.xy[1];
        waitUntil("the spike to fall", () -> pinchos.xy[1] > y + 20);
        // Puts the ship in the spike's column, on the tile row reached by the spike's y plus 60.
        // For a spike in row 3 whose y is 200, that is (260 / 32 - 3) = 5 rows below it.
        placeShip(spike + ((pinchos.xy[1] + 60) / 32 - spike / map.mapWidth) * map.mapWidth);
        // Lives go back to 2 so this death also leaves 1.
        ship.lives = 2;
        restartsWith(1);

        // Held just above the floor until the lava reaches it.
        int floor = (map.mapHeight - 2) * map.mapWidth + map.startX / 32;
        // The ship is put back every 3 frames, up to 200 times, until the rising lava reaches it.
        for (int i = 0; i < 200 && !ship.isDead; i++)
        {
            placeShip(floor);
            waitFrames(3);
        }
        assertTrue("the lava", ship.y + ship.bbox.y2 > map.lavaY);
        assertEquals(0, ship.lives);
    }

    @Test
    public void withNoLivesLeftTheGameOverImageShowsTheGameIsSavedAndTheMenuReturns() throws Exception
    {
        startToMenu();
        playLevel(1);
        play();
        Escape.game.ship.lives = 1;
        Escape.game.ship.score = 150;

        placeShip(find(TileMap.ROCK));
        // Waits for this colour at this pixel, taken as the game-over image.
        waitUntil("the game-over image", () -> pixel(88, 110) == 0xB40000);
        waitUntil("the menu", () -> section() == Escape.mainMenu);
        assertEquals(MainMenu.PLAY, Escape.mainMenu.op);
        byte[][] saved = Kernel.loadRMS("ESCAPE", 0, 0);
        // The first int of the saved record is the score.
        assertEquals(150, Kernel.readInt(saved[0], 0));
    }

    @Test
    public void aFallenSpikeIsRemovedAndTheSpikeAfterItKeepsItsOwnShake() throws Exception
    {
        startToMenu();
        playLevel(4);
        // No frames run, so the spikes can be set up by hand and stepped once by calling doFrame.
        Kernel.instance.pause(true);
        waitFrames(2);
        TileMap map = map();
        Pinchos pinchos = (Pinchos) get(map, "pinchos");
        pinchos.num = 0;
        pinchos.add((short) map.x, (short) (map.y + map.wHeight2)); // about to fall out of view
        pinchos.cnt[0] = 0;
        pinchos.add((short) (map.x + 32), (short) map.y);

        pinchos.doFrame();
        assertEquals(1, pinchos.num);
        assertEquals(map.x + 32, pinchos.xy[0]);
        // The surviving spike moves to slot 0 with its own counter, 19, and not the 0 of the
        // removed spike.
        assertEquals("its shake goes on", 19, pinchos.cnt[0]);
    }
}
