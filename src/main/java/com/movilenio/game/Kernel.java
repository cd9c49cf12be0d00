package com.movilenio.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game loop: one full-screen Canvas whose thread runs a frame every frameTicks milliseconds
 * on the current GameSection, plus the keys, resources, record stores and music the sections use.
 */
public class Kernel extends Canvas implements Runnable
{
    public static Kernel instance;

    //Milisegundos por cuadro
    public int frameTicks = 50;

    /**
     * Bit i of keyStatus is set while keyMap[i] is held: 0-4 the keys 2, 8, 4, 6 and 5; 8-12 the
     * game actions UP, DOWN, LEFT, RIGHT and FIRE; 13 and 14 the left and right soft keys.
     */
    public int[] keyMap = new int[15];
    public int keyStatus;

    public boolean bPause;

    private MIDlet midlet;
    // Set from the MIDlet's and the event threads, read by the frame thread.
    private volatile GameSection section, nextSection;
    private volatile boolean bRunning = true, bExit;


    /** Makes the one Kernel, full screen and current on the MIDlet's display, and starts it. */
    public static void createInstance(MIDlet midlet)
    {
        instance = new Kernel(midlet);
        Display.getDisplay(midlet).setCurrent(instance);
        new Thread(instance).start();
    }

    private Kernel(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);

        keyMap[0] = KEY_NUM2;
        keyMap[1] = KEY_NUM8;
        keyMap[2] = KEY_NUM4;
        keyMap[3] = KEY_NUM6;
        keyMap[4] = KEY_NUM5;
        keyMap[8] = getKeyCode(UP);
        keyMap[9] = getKeyCode(DOWN);
        keyMap[10] = getKeyCode(LEFT);
        keyMap[11] = getKeyCode(RIGHT);
        keyMap[12] = getKeyCode(FIRE);
        keyMap[13] = -6;
        keyMap[14] = -7;
    }

    /** The switch is made by the frame thread at the start of the next frame. */
    public void setGameSection(GameSection next)
    {
        nextSection = next;
    }

    public void run()
    {
        while (bRunning)
        {
            long t = System.currentTimeMillis();

            if (nextSection != null)
            {
                GameSection next = nextSection, old = section;
                nextSection = null;
                // paint skips the frames while no section is ready.
                section = null;
                if (old != null)
                {
                    old.endSection();
                    old.freeResources();
                }
                next.loadResources();
                next.initSection();
                section = next;
            }

            if (section != null && !bPause) section.doFrame();

            repaint();
            serviceRepaints();

            t = frameTicks - (System.currentTimeMillis() - t);
            if (t > 0)
            {
                try
                {
                    Thread.sleep(t);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        if (section != null)
        {
            section.endSection();
            section.freeResources();
            section = null;
        }
        if (bExit) midlet.notifyDestroyed();
    }

    protected void paint(Graphics g)
    {
        GameSection s = section;
        if (s != null) s.paint(g);
    }

    /** Ends the frame thread after its current frame; with bExit the MIDlet ends too. */
    public void stop(boolean bExit)
    {
        this.bExit = bExit;
        bRunning = false;
    }

    public void pause(boolean bPause)
    {
        this.bPause = bPause;
    }

    protected void hideNotify()
    {
        pause(true);
        if (section != null) section.show(false);
    }

    protected void showNotify()
    {
        if (section != null) section.show(true);
    }

    public void keyPressed(int keyCode)
    {
        for (int i = 0; i < keyMap.length; i++)
            if (keyMap[i] == keyCode) keyStatus |= 1 << i;

        GameSection s = section;
        if (s != null) s.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        for (int i = 0; i < keyMap.length; i++)
            if (keyMap[i] == keyCode) keyStatus &= ~(1 << i);
    }

    public boolean getKeyPressedStatus(int key)
    {
        return (keyStatus & (1 << key)) != 0;
    }


    /** name + ".png", or null when it is missing. */
    public Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name + ".png");
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** One same-sized sheet per palette: name + "0.png", name + "1.png", ... until one is missing. */
    public Image[] loadIndexedImage(String name)
    {
        Vector v = new Vector();
        Image img;

        while ((img = loadImage(name + v.size())) != null) v.addElement(img);

        Image[] images = new Image[v.size()];
        v.copyInto(images);
        return images;
    }

    /** The resource's bytes, or null when it is missing. */
    public byte[] loadResource(String name)
    {
        InputStream is = getClass().getResourceAsStream(name);
        if (is == null) return null;

        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;

            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }


    /**
     * count records from the 0-based record first, count 0 for all of them; null when the store is
     * missing or empty.
     */
    public static byte[][] loadRMS(String store, int first, int count)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            if (count == 0) count = rs.getNumRecords() - first;

            byte[][] data = null;
            if (count > 0)
            {
                data = new byte[count][];
                for (int i = 0; i < count; i++) data[i] = rs.getRecord(first + i + 1);
            }
            rs.closeRecordStore();
            return data;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** data[i] becomes the 0-based record first+i, added when the store doesn't have it yet. */
    public static void saveRMS(String store, byte[][] data, int first)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);

            for (int i = 0; i < data.length; i++)
            {
                if (first + i < rs.getNumRecords())
                    rs.setRecord(first + i + 1, data[i], 0, data[i].length);
                else
                    rs.addRecord(data[i], 0, data[i].length);
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    /** 4 bytes, big-endian. */
    public static int readInt(byte[] data, int off)
    {
        return (data[off] << 24) | ((data[off+1] & 0xFF) << 16) | ((data[off+2] & 0xFF) << 8) | (data[off+3] & 0xFF);
    }

    public static void writeInt(int value, byte[] data, int off)
    {
        data[off] = (byte) (value >> 24);
        data[off+1] = (byte) (value >> 16);
        data[off+2] = (byte) (value >> 8);
        data[off+3] = (byte) value;
    }


    /** A prefetched Player, or null when it can't be made. */
    public Object openMusic(String resource, String mime)
    {
        try
        {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(resource), mime);
            p.prefetch();
            return p;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** loopCount -1 loops for ever; startTime 0 plays from the start. */
    public void playMusic(Object music, int loopCount, long startTime)
    {
        if (music == null) return;

        try
        {
            Player p = (Player) music;
            p.stop();
            p.setLoopCount(loopCount);
            p.setMediaTime(startTime);
            p.start();
        }
        catch (Exception ex)
        {
        }
    }

    public void stopMusic(Object music)
    {
        if (music == null) return;

        try
        {
            ((Player) music).stop();
        }
        catch (Exception ex)
        {
        }
    }

    public void closeMusic(Object music)
    {
        if (music != null) ((Player) music).close();
    }
}
