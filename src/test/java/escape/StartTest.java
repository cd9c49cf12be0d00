/*
 * Starts the game and follows its opening screens by waiting for one pixel colour per screen.
 * After FIRE it checks that PLAY is the selected menu option, drawn in blue between yellow arrows.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest
{
    @Test
    public void operatorSplashLogoThenMenuWithPlayBetweenArrows() throws Exception
    {
        start();
        waitUntil("the operator screen", () -> pixel(88, 110) == 0x2850A0);
        assertEquals(0xFFFFFF, pixel(2, 2));
        waitUntil("the splash", () -> pixel(88, 110) == 0xC83C14);
        waitUntil("the logo", () -> pixel(2, 2) == 0xFF6600);
        press(FIRE);
        waitUntil("the title", () -> pixel(88, 10) == 0x781E0A);

        // The option's text (blue) sits between a yellow arrow on each side, on the bottom line.
        assertEquals("PLAY", Escape.mainMenu.options[Escape.mainMenu.op]);
        BufferedImage s = screen();
        // firstBlue starts at the screen width and lastBlue at -1, so any blue pixel narrows them,
        // and no blue leaves lastBlue below firstBlue.
        int firstBlue = 176, lastBlue = -1, yellowLeft = 0, yellowRight = 0;
        for (int y = 190; y < 220; y++)
            for (int x = 0; x < 176; x++)
            {
                // Masking drops the alpha byte from getRGB, so colours compare as plain RGB.
                int c = s.getRGB(x, y) & 0xFFFFFF;
                if (c == 0x0000FF)
                {
                    firstBlue = Math.min(firstBlue, x);
                    lastBlue = Math.max(lastBlue, x);
                }
            }
        // This second pass needs the finished blue span to sort yellow pixels to its left or
        // right.
        for (int y = 190; y < 220; y++)
            for (int x = 0; x < 176; x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00)
                {
                    if (x < firstBlue) yellowLeft++;
                    if (x > lastBlue) yellowRight++;
                }
        assertTrue("no option text", lastBlue > firstBlue);
        assertTrue("no arrows around the option", yellowLeft > 0 && yellowRight > 0);
    }
}
