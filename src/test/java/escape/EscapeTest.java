/*
 * Checks Escape.loadLines. It wraps at spaces to a pixel width, always breaks at newlines, reads
 * UTF-16 text after its mark, and returns null for a missing file.
 */
package escape;

import static escape.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EscapeTest
{
    @Test
    public void loadLinesWrapsAtSpacesSplitsAtNewlinesAndReadsUtf16BehindItsMark() throws Exception
    {
        start();
        // This width fits "one two" but not "one two three".
        int width = Escape.font.stringWidth("one two th");
        assertArrayEquals(new String[] {"one two", "three", "four"}, Escape.loadLines("/lines.txt", Escape.font, width));
        assertArrayEquals(new String[] {"one two three", "four"}, Escape.loadLines("/lines.txt", null, 0));
        assertArrayEquals(new String[] {"a\u00F1", "\u03A9"}, Escape.loadLines("/lines16.txt", null, 0));
        assertNull(Escape.loadLines("/missing.txt", null, 0));
    }
}
