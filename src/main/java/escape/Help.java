/*
 * Shows scrolling or static centered text over a title background in five modes: help, top scores,
 * ending, intro and about. The caller sets mode before switching to this section. initSection
 * loads the lines and sets the start position txtY, its limits minY..maxY and the speed dy.
 * doFrame moves txtY within those limits, and paint draws only the lines that fit on screen.
 * Leaving goes to the game after the intro and to the main menu otherwise.
 */
package escape;

import com.movilenio.game.GameSection;
import com.movilenio.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Help extends GameSection
{
    public static final byte MODE_HELP = 0;
    public static final byte MODE_TOP_SCORE = 1;
    public static final byte MODE_END_GAME = 2;
    public static final byte MODE_INTRO = 3;
    public static final byte MODE_ABOUT = 4;

    /**
     * Must be set before the kernel enters this section; initSection reads it to choose the text
     * and the scrolling.
     */
    public byte mode;

    Image bg;
    int txtY;
    /**
     * txtY, the screen y of the first line, is clamped between minY and maxY after each move.
     */
    int maxY, minY;

    //velocidad de desplazamiento del texto
    int dy;

    //Texto y posiciones en x
    String[] lines;
    short[] lines_x;

    public Help()
    {
    }


    //Inicia la sección con el modo seteado
    public boolean initSection()
    {
        Kernel.instance.keyStatus = 0;
        System.gc();

        int KW = Kernel.instance.getWidth();
        int KH = Kernel.instance.getHeight();

        //Carga el texto
        switch (mode)
        {
            case MODE_INTRO:
            case MODE_HELP:
                // These texts are wrapped to the screen width minus 5 pixels.
                lines = Escape.loadLines("/help.txt", Escape.font, KW-5);
                break;

            case MODE_TOP_SCORE:
                // Text entries 3 and 4, each followed by a value taken from Game's saved progress.
                lines = new String[] { Escape.texts[3], String.valueOf(Escape.game.lastLevel),
                                       Escape.texts[4], String.valueOf(Escape.game.topScore) };
                break;

            case MODE_END_GAME:
                lines = Escape.loadLines("/ending.txt", Escape.font, KW-5);
                break;

            case MODE_ABOUT:
                lines = Escape.loadLines("/about.txt", Escape.font, KW-5);
                break;
        }

        //Calcula el alto total
        final int textHeight = Escape.font.getHeight() * lines.length;

        //Ajusta el alto del texto de acuerdo al modo
        switch (mode)
        {
            case MODE_HELP:
                txtY = 0;
                maxY = 0;
                // Help starts at the top and can scroll up until its last line reaches the screen
                // bottom: 30 lines of 12 px on a 160 px screen give minY = -200.
                minY = -Math.max(0, textHeight - KH);
                dy = 0;
                break;

            case MODE_INTRO:
                //Centrar vertical
            case MODE_ABOUT:
                // Intro and about rise 1 px per frame from below the screen. Text taller than the
                // screen stops with its last line at the bottom; shorter text stops centered, so 4
                // lines of 12 px on 160 px stop at y 56.
                txtY = KH;
                maxY = txtY;
                dy = -1;

                if (textHeight > KH)
                    minY = -Math.max(0, textHeight - KH);
                else
                    minY = (KH - textHeight) >> 1;
                break;

            case MODE_END_GAME:
                txtY = KH;
                maxY = txtY;
                // The ending scrolls until its last line is 30 px above the screen top.
                minY = -textHeight - 30;
                dy = -1;
                break;

            case MODE_TOP_SCORE:
                //Centrar vertical
                txtY = 0;
                // Top scores do not scroll: txtY starts at 0, but the first clamp in doFrame moves
                // it straight to the centered position.
                maxY = minY = (KH - textHeight) >> 1;
                dy = 0;
                break;
        }

        //Calcula la posicion x de las líneas
        lines_x = new short[lines.length];

        for (int i=0; i<lines.length; i++) lines_x[i] = (short) ((KW - Escape.font.stringWidth(lines[i])) >> 1);

        return true;
    }

    /** Termina la sección */
    public void endSection()
    {
        lines_x = null;

        for (int i=0; i<lines.length; i++) lines[i] = null;
        lines = null;
    }


    public void loadResources()
    {
        super.loadResources();

        Image aux = Kernel.instance.loadImage("/title");
        
        // The title is copied onto a black mutable image of the same size. Lines at 45 degrees, 2
        // px apart, are then drawn in black starting from x = -height so they cover the whole
        // image.
        bg = Image.createImage(aux.getWidth(), aux.getHeight());
        int s = bg.getHeight();
        Graphics g = bg.getGraphics();

        //Fondo
        g.setColor(0x000000);
        g.fillRect(0, 0, bg.getWidth(), bg.getHeight());
        g.drawImage(aux, 0, 0, Graphics.LEFT | Graphics.TOP);

        //Un efecto de líneas diagonales para el fondo
        for (int i=-bg.getHeight(); i<bg.getWidth(); i+=2) g.drawLine(i, 0, i+s, s);

        aux = null;
    }

    public void freeResources()
    {
        super.freeResources();

        bg = null;

        if (lines!=null)
        for (int i=lines.length-1; i>=0; i--) lines[i] = null;

        lines = null;
    }




    /**
     * Hiding the section pauses the kernel and showing it unpauses.
     */
    public void show(boolean bShow)
    {
        Kernel.instance.pause(!bShow);
    }

    
    public void doFrame()
    {
        //Escape para salir
        if ((Kernel.instance.keyStatus & 0x7010)!=0)
        {
            // Any key in mask 0x7010 leaves: the intro leads into the game, and every other mode
            // goes back to the main menu.
            if (mode==MODE_INTRO)
                Kernel.instance.setGameSection(Escape.game);
            else
                Kernel.instance.setGameSection(Escape.mainMenu);

            return;
        }

        if (mode == MODE_HELP)
        {
            //Mover el texto
            if (Kernel.instance.getKeyPressedStatus(8))
            {
                // In help mode keys 8 and 9 speed scrolling up to 5 px per frame either way; with
                // neither held, the speed decays by 1 per frame back to 0.
                if (dy<5) dy++;
            }

            else if (Kernel.instance.getKeyPressedStatus(9))
            {
                if (dy>-5) dy--;
            }

            else
            {
                if (dy<0) dy++;
                if (dy>0) dy--;
            }
        }

        txtY += dy;
        if (txtY>maxY) txtY=maxY;
        if (txtY<minY) txtY=minY;

        // The ending leaves by itself once it has scrolled to minY.
        if (mode==MODE_END_GAME && txtY<=minY) Kernel.instance.setGameSection(Escape.mainMenu);
    }


    public void paint(Graphics g)
    {
        if (bg==null) return;

        g.setColor(0x000000);
        g.fillRect(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
        g.drawImage(bg, Kernel.instance.getWidth()>>1, 0, Graphics.TOP | Graphics.HCENTER);

        g.setFont(Escape.font);
        final int h = Escape.font.getHeight();
        // Only lines that can be on screen are drawn. With txtY -30 and 12 px lines, l0 = 2 at y
        // -6; l1 adds as many lines as fit in the remaining height and is capped at the last line.
        int l0 = -txtY / h, l1;
        if (l0<0) l0 = 0;
        l1 = l0 + (Kernel.instance.getHeight() - txtY) / h;
        if (l1>=lines.length) l1 = lines.length-1;

        final int x = Kernel.instance.getWidth()>>1;
        int y = txtY + l0*h;

        for (int i=l0; i<=l1; i++)
        {
            g.setColor(0x000000);
            g.drawString(lines[i], x+2, y+2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.HCENTER);
            y += h;
        }
    }
}
