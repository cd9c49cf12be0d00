/*
 * Checks three parts of Kernel: its record store helpers, its key bits, and its resource loaders.
 * A headless MicroEmulator runs the escape.Escape MIDlet once for the whole class, and the key and
 * resource tests read Kernel.instance from that running game.
 */
package com.movilenio.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class KernelTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Kernel.instance is only there after this start, and the tests below rely on it.
        Headless.main(new String[] {"--appclassloader", "system", "escape.Escape"});
    }

    @Test
    public void recordsAreAddedOrOverwrittenFromTheFirstGivenAndReadBack()
    {
        // loadRMS opens the store without creating it, so a missing store ends in the caught
        // exception and null.
        assertNull("no store yet", Kernel.loadRMS("TEST", 0, 0));
        byte[] a = new byte[4], b = new byte[4], c = new byte[4];
        // -2 checks that readInt keeps the sign from the unmasked top byte, and 70000 spreads over
        // the bytes 00 01 11 70.
        Kernel.writeInt(-2, a, 0);
        Kernel.writeInt(70000, b, 0);
        Kernel.writeInt(3, c, 0);
        Kernel.saveRMS("TEST", new byte[][] {a, a}, 0);
        // With first 1, index 1 is below the two records already there, so record id 2 is
        // overwritten with b. Index 2 is not below them, so c is added, which makes three records:
        // -2, 70000 and 3.
        Kernel.saveRMS("TEST", new byte[][] {b, c}, 1);

        byte[][] all = Kernel.loadRMS("TEST", 0, 0);
        assertEquals(3, all.length);
        assertEquals(-2, Kernel.readInt(all[0], 0));
        assertEquals(70000, Kernel.readInt(all[1], 0));
        // first 2 and count 1 read record id 2 + 0 + 1 = 3, the last one.
        byte[][] last = Kernel.loadRMS("TEST", 2, 1);
        assertEquals(1, last.length);
        assertEquals(3, Kernel.readInt(last[0], 0));
    }

    @Test
    public void aKeyHoldsItsBitUntilReleased()
    {
        Kernel k = Kernel.instance;
        k.keyPressed(Canvas.KEY_NUM5);
        k.keyPressed(-5);
        k.keyPressed(-7);
        // The device is expected to map FIRE to -5, so the three presses set bits 4, 12 and 14.
        assertEquals(1 << 4 | 1 << 12 | 1 << 14, k.keyStatus);
        // Releasing -5 clears only bit 12, and KEY_NUM5 keeps bit 4.
        k.keyReleased(-5);
        assertTrue(k.getKeyPressedStatus(4));
        assertFalse(k.getKeyPressedStatus(12));
        k.keyReleased(Canvas.KEY_NUM5);
        k.keyReleased(-7);
        assertEquals(0, k.keyStatus);
    }

    @Test
    public void missingResourcesAreNullAndIndexedImagesStopAtTheFirstMissingSheet()
    {
        Kernel k = Kernel.instance;
        // Sheets /tiles_t0.png to /tiles_t2.png load, and the first missing one, /tiles_t3.png,
        // ends the list.
        assertEquals(3, k.loadIndexedImage("/tiles_t").length);
        assertNull(k.loadImage("/missing"));
        assertNull(k.loadResource("/missing"));
        assertEquals(58, k.loadResource("/tiles_t.box")[0]);
    }
}
