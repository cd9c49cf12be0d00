/*
 * Steps through the main menu with LEFT and RIGHT. The options come in a fixed order and wrap
 * around, and CONTINUE is skipped in both directions while no level is under way.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void leftAndRightStepThroughTheOptionsAndWrapSkippingContinue() throws Exception
    {
        startToMenu();
        MainMenu menu = Escape.mainMenu;
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 6; i++)
        {
            press(RIGHT);
            steps.append(menu.options[menu.op]).append(',');
        }
        assertEquals("TOP SCORE,SOUND,HELP,ABOUT,EXIT,PLAY,", steps.toString());

        press(LEFT);
        assertEquals(MainMenu.EXIT, menu.op);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        // LEFT from TOP SCORE jumps over CONTINUE back to PLAY.
        assertEquals("back over CONTINUE to PLAY", MainMenu.PLAY, menu.op);
    }
}
