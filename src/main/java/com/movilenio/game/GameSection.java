package com.movilenio.game;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. The Kernel switches between sections: the old one gets endSection and
 * freeResources, the new one loadResources and initSection; then every frame calls doFrame and
 * paint of the current section.
 */
public abstract class GameSection
{
    public void loadResources()
    {
    }

    public void freeResources()
    {
    }

    public abstract boolean initSection();

    public abstract void endSection();

    /** Called with false when the phone hides the game, and with true when it shows it again. */
    public abstract void show(boolean bShow);

    /** Called after the Kernel has set the key's bit in keyStatus. */
    public void keyPressed(int keyCode)
    {
    }

    public abstract void doFrame();

    public abstract void paint(Graphics g);
}
