/*
 * Checks the menu's screens: the top score, the sound toggle, the help and about texts, and exit.
 * Exit saves a 12-byte record that the next start reads back as the level reached, the top score
 * and the sound setting. Hiding the game behind another screen pauses it. The menu resumes by
 * itself when shown again, but a level waits for a key.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import com.movilenio.game.Kernel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuScreensTest
{
    /** Steps right from the option shown to the option wanted, then selects it. */
    private static void choose(int option)
    {
        while (Escape.mainMenu.op != option) press(RIGHT);
        press(FIRE);
    }

    @Test
    public void topScoreShowsTheLastLevelAndTheTopScoreCentred() throws Exception
    {
        startToMenu();
        choose(MainMenu.TOP_SCORE);
        waitUntil("the top score", () -> section() == Escape.help);
        // A fresh start shows last level 1 and a top score of 100.
        assertArrayEquals(new String[] {"LAST LEVEL", "1", "TOP SCORE", "100"}, Escape.help.lines);
        waitFrames(3);
        // The four lines are centred on a height of 220 and each line on a width of 176. With a
        // font height of 15, txtY is (220 - 60) / 2 = 80.
        assertEquals((220 - 4 * Escape.font.getHeight()) / 2, Escape.help.txtY);
        assertEquals((176 - Escape.font.stringWidth("1")) / 2, Escape.help.lines_x[1]);
    }

    @Test
    public void soundTogglesTheMusic() throws Exception
    {
        startToMenu();
        Player music = (Player) Escape.mainMenu.music;
        assertEquals(Player.STARTED, music.getState());
        choose(MainMenu.SOUND);
        assertFalse(Escape.mainMenu.bSound);
        // SOUND stops the Player back to PREFETCHED. The menu stays on SOUND, so FIRE starts it
        // again.
        assertEquals(Player.PREFETCHED, music.getState());
        press(FIRE);
        assertTrue(Escape.mainMenu.bSound);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void helpIsWrappedToTheScreenScrollsWithGrowingSpeedAndFireReturns() throws Exception
    {
        startToMenu();
        choose(MainMenu.HELP);
        waitUntil("the help", () -> section() == Escape.help);
        Help help = Escape.help;
        assertTrue("wrapped into more lines than the file has", help.lines.length > 13);
        // No wrapped line is wider than 171 pixels.
        for (String line : help.lines) assertTrue(line, Escape.font.stringWidth(line) <= 171);

        // Holding DOWN speeds up the scroll until dy reaches -5.
        holdUntil(DOWN, "full speed down", () -> help.dy == -5);
        assertTrue(help.txtY < -10);
        holdUntil(UP, "back at the top", () -> help.txtY == 0);
        holdUntil(FIRE, "the menu", () -> section() == Escape.mainMenu);
    }

    @Test
    public void aboutRisesFromBelowStopsCentredAndASoftKeyReturns() throws Exception
    {
        startToMenu();
        choose(MainMenu.ABOUT);
        waitUntil("the about text", () -> section() == Escape.help);
        Help help = Escape.help;
        // The about text starts below the screen and rises.
        assertTrue(help.txtY > 200);
        int centred = (220 - help.lines.length * Escape.font.getHeight()) / 2;
        waitUntil("the text centred", () -> help.txtY == centred);
        waitFrames(5);
        assertEquals("it stops there", centred, help.txtY);
        holdUntil(SOFT_LEFT, "the menu", () -> section() == Escape.mainMenu);
    }

    @Test
    public void exitSavesTheGameAndEndsTheMidlet() throws Exception
    {
        startToMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // From PLAY, LEFT wraps to EXIT.
        press(LEFT);
        press(FIRE);
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        byte[][] saved = Kernel.loadRMS("ESCAPE", 0, 0);
        // Three ints: top score 100, last level 1, and a third value of 1.
        assertEquals(12, saved[0].length);
        assertEquals(100, Kernel.readInt(saved[0], 0));
        assertEquals(1, Kernel.readInt(saved[0], 4));
        assertEquals(1, Kernel.readInt(saved[0], 8));
    }

    @Test
    public void aNewStartRestoresTheLevelReachedTheTopScoreAndTheSound() throws Exception
    {
        startToMenu();
        playLevel(1);
        play();
        Escape.game.ship.score = 4321;
        flyOut();
        waitUntil("level 2", () -> Escape.game.level == 2);
        holdUntil(SOFT_LEFT, "the menu", () -> section() == Escape.mainMenu);
        choose(MainMenu.SOUND);
        // The sound is switched off before EXIT saves.
        choose(MainMenu.EXIT);

        // The record store files are kept, so this start reads what EXIT saved.
        restartToMenu();
        assertFalse(Escape.mainMenu.bSound);
        choose(MainMenu.TOP_SCORE);
        waitUntil("the top score", () -> section() == Escape.help);
        assertArrayEquals(new String[] {"LAST LEVEL", "2", "TOP SCORE", "4321"}, Escape.help.lines);
        holdUntil(FIRE, "the menu", () -> section() == Escape.mainMenu);
        choose(MainMenu.PLAY);
        // PLAY offers level 2 first, since that is the last level reached.
        assertEquals("the level reached is offered", 2, Escape.game.firstLevel);
    }

    @Test
    public void hidingPausesTheMenuAndALevelWhichWaitsForAKeyWhenShownAgain() throws Exception
    {
        startToMenu();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Form call = new Form("call");

        // A Form on the display hides the Canvas, and its hideNotify pauses the Kernel.
        display.setCurrent(call);
        waitUntil("the pause", () -> Kernel.instance.bPause);
        byte desp = Escape.mainMenu.desp;
        waitFrames(4);
        // An unchanged desp shows that no menu frame ran while hidden.
        assertEquals("no frames run", desp, Escape.mainMenu.desp);
        display.setCurrent(Kernel.instance);
        // Shown again, the menu unpauses and moves without any key.
        waitUntil("the menu to go on", () -> !Kernel.instance.bPause && Escape.mainMenu.desp != desp);

        playLevel(1);
        holdUntil(UP, "play", () -> status() == 2);
        display.setCurrent(call);
        waitUntil("the pause", () -> Kernel.instance.bPause);
        display.setCurrent(Kernel.instance);
        waitFrames(4);
        int y = Escape.game.ship.y;
        // A level stays paused when shown again, and only a key resumes the flight.
        assertTrue("PAUSE until a key", Kernel.instance.bPause);
        assertEquals(y, Escape.game.ship.y);
        holdUntil(UP, "the flight to go on", () -> Escape.game.ship.y != y);
    }
}
