/*
 * Drives level 2 through the Phone helpers, moves the ship onto a fuel, a gold and a life tile in
 * turn, and checks that each tile empties and its effect applies only once.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PickupTest
{
    @Test
    public void fuelGoldAndLifeAreEachTakenOnce() throws Exception
    {
        startToMenu();
        playLevel(2);
        play();
        Ship ship = Escape.game.ship;

        // Fuel starts below the cap so that the refill is visible, and the tolerance of 1 lets the
        // tank land near MAX_FUEL.
        ship.fuel = 100;
        int fuel = find(TileMap.FUEL);
        placeShip(fuel);
        waitUntil("the fuel taken", () -> map().map[fuel] == TileMap.EMPTY);
        assertEquals("at most a full tank", Ship.MAX_FUEL, ship.fuel, 1);

        // From 4990 the gold adds 25 points to reach 5015, crossing 5000, where one extra life is
        // expected.
        ship.score = 4990;
        int lives = ship.lives;
        int gold = find(TileMap.GOLD);
        placeShip(gold);
        waitUntil("the gold taken", () -> map().map[gold] == TileMap.EMPTY);
        assertEquals(5015, ship.score);
        assertEquals("a life at 5000 points", lives + 1, ship.lives);
        assertEquals(1, map().numGold);

        int life = find(TileMap.LIFE);
        placeShip(life);
        waitUntil("the life taken", () -> map().map[life] == TileMap.EMPTY);
        assertEquals(lives + 2, ship.lives);

        // Going back to the gold tile, which is now empty, must change neither the score nor the
        // gold count.
        placeShip(gold);
        waitFrames(5);
        assertEquals("gold is taken once", 5015, ship.score);
        assertEquals(1, map().numGold);
        assertFalse(ship.isDead);
    }
}
