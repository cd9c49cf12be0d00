/*
 * Checks how a level ends. Flying out at the top loads the next level and saves it. On level 5,
 * taking all the gold leads to a bonus level, where dying costs no life, and the game ends after
 * it. With no next map, the game-over image and the ending text show, and then the menu.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import com.movilenio.game.Kernel;

import org.junit.Test;

public class LevelEndTest
{
    @Test
    public void flyingOutAtTheTopGoesToTheNextLevelAndSavesIt() throws Exception
    {
        startToMenu();
        playLevel(1);
        play();
        flyOut();
        waitUntil("LEVEL 2", () -> status() == 1);
        assertEquals(2, Escape.game.level);
        // Level 2's map has 16 rows.
        assertEquals(16, map().mapHeight);
        // The second int of the saved record holds the level reached.
        assertEquals(2, Kernel.readInt(Kernel.loadRMS("ESCAPE", 0, 0)[0], 4));
    }

    @Test
    public void level5WithAllItsGoldLeadsToTheBonusLevelWhereDyingCostsNoLife() throws Exception
    {
        startToMenu();
        playLevel(5);
        play();
        for (int i = 0; i < map().levelGold; i++)
        {
            // Each pass takes the first gold tile still left on the map.
            int gold = find(TileMap.GOLD);
            placeShip(gold);
            waitUntil("the gold taken", () -> map().map[gold] != TileMap.GOLD);
        }
        flyOut();
        waitUntil("the bonus level", () -> status() == 1);
        assertEquals(Boolean.TRUE, get(Escape.game, "bonusLevel"));
        assertEquals(9, map().mapHeight);

        play();
        int lives = Escape.game.ship.lives;
        placeShip(find(TileMap.ROCK));
        waitUntil("the ship to explode", () -> Escape.game.ship.isDead);
        // The explosion on the bonus level leaves the lives count as it was.
        assertEquals(lives, Escape.game.ship.lives);
        // On past the bonus level: there is no level 6, so the game ends.
        waitUntil("the end of the game", () -> status() == 6);
        // Status 6 ends the game, and the level number stays at 5.
        assertEquals(5, Escape.game.level);
    }

    @Test
    public void withNoNextMapTheGameOverImageAndTheEndingTextShowThenTheMenu() throws Exception
    {
        startToMenu();
        playLevel(5);
        play();
        flyOut();
        waitUntil("the game-over image", () -> status() == 6 && pixel(88, 110) == 0xB40000);
        waitUntil("the ending", () -> section() == Escape.help);
        assertEquals(Help.MODE_END_GAME, Escape.help.mode);
        assertEquals("You made it!", Escape.help.lines[0]);
        int y = Escape.help.txtY;
        // The ending text scrolls up before the menu returns.
        waitUntil("the ending to scroll up", () -> Escape.help.txtY < y - 10);
        waitUntil("the menu", () -> section() == Escape.mainMenu);
    }
}
