/*
 * Runs one playthrough as a frame-driven state machine. doFrame moves the status between loading a
 * level map, waiting for a key, playing, and the timed waits after a death, a level exit or the
 * end of the game. paint draws the map below a 31-pixel status panel, plus the message for the
 * current status. The map and ship are advanced only in the play state. Progress (top score,
 * highest level, sound flag) is kept in one stored record that is reloaded at construction, so a
 * new game starts at the highest level reached.
 */
package escape;

import com.movilenio.game.GameSection;
import com.movilenio.game.Kernel;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends GameSection
{

    //Variable para el comando exit
    public boolean bExitTemp = false;
    /**
     * When set, the next paint clears the panel strip and redraws the panel; it is set on entering
     * or showing the section.
     */
    private boolean bRepaint = true;

    //Estados del juego
    private static final byte ST_START_LEVEL = 1;
    private static final byte ST_PLAY = 2;
    private static final byte ST_END_LEVEL = 3;
    private static final byte ST_DIE = 4;
    private static final byte ST_LOAD_LEVEL = 5;
    private static final byte ST_END_GAME = 6;

    //Estados
    private byte status;

    //Cuadros en los que tiene que estar en el estado
    private int statusFrames;

    //Nivel
    public short level;
    /**
     * True while a bonus map is played; level keeps the number of the level that earned it, so
     * bonus map n follows level 5n.
     */
    private boolean bonusLevel;

    //Objetos del juego
    private TileMap map = new TileMap();
    public Ship ship = new Ship(map);

    //Imagenes
    private Image panel;
    private Image barraFuel;
    private Image[] imgNum;

    //Último estado del juego
    private short lastFuel;
    private int lastScore;

    //Mensaje de game over
    private Image imgGameOver;

    //Autoguardar juego
    public short firstLevel = 1, lastLevel = 1;
    /**
     * Without a saved record a new game starts at level 1 with 100 as the top score.
     */
    public int topScore = 100;


    /**
     * Reads saved progress before any image is loaded; it uses Escape.mainMenu, which must already
     * exist.
     */
    public Game()
    {
        //Carga el estado del juego antes de cargar los recursos
        loadGame();
    }

    /**
     * An IOException skips the remaining images in the try block; map and ship then load their own
     * resources.
     */
    public void loadResources()
    {
        super.loadResources();

        System.gc();

        try
        {
            panel = Image.createImage("/panel.png");
            barraFuel = Image.createImage("/barra_fuel.png");
            imgGameOver = Image.createImage("/game_over.png");
            imgNum = Escape.loadFrames("/numeros_t.png", 6, 10);
        }
        catch (IOException ex)
        {
        }

        map.loadResources();
        ship.loadResources();

        System.gc();
    }

    public void freeResources()
    {
        super.freeResources();

        ship.freeResources();
        map.freeResources();

        //Imagenes
        panel = null;
        barraFuel = null;
        imgNum = null;
        imgGameOver = null;

        System.gc();
    }


    /**
     * The map gets the screen height minus the 31-pixel panel. A fresh entry starts at firstLevel
     * in the load state, while re-entering after a mid-game exit keeps all state and pauses the
     * kernel if play was running.
     */
    public boolean initSection()
    {
        Kernel.instance.keyStatus = 0;

        map.setBounds(Kernel.instance.getWidth(), Kernel.instance.getHeight()-31);

        if (!bExitTemp)
        {
            level = firstLevel;
            bonusLevel = false;

            status = ST_LOAD_LEVEL;

            map.init();
            ship.init();
        }

        //Pausa el juego
        else
        if (status==ST_PLAY) Kernel.instance.pause(true);

        bExitTemp = false;
        bRepaint = true;

        // paint skips the map in the load state, so the buffer is only rebuilt when a map is in
        // use.
        if (status!=ST_LOAD_LEVEL) map.repaintBuffer();

        return true;
    }

    /**
     * Tells the main menu whether to offer continuing; map.done is called only when the game
     * really ended, not after a mid-game exit that can be resumed.
     */
    public void endSection()
    {
        if (bExitTemp) Escape.mainMenu.op = MainMenu.CONTINUE;
        else
        {
            Escape.mainMenu.op = MainMenu.PLAY;
            map.done();
        }
    }

    /**
     * On becoming visible, clears held keys and forces a full repaint. Outside the play state the
     * kernel is unpaused here; in play, keyPressed unpauses on the next key.
     */
    public void show(boolean bShow)
    {
        if (bShow)
        {
            Kernel.instance.keyStatus = 0;

            //Despausa el juego
            if (status!=ST_PLAY) Kernel.instance.pause(false);

            bRepaint = true;
        }
    }

    public void keyPressed(int keyCode)
    {
        if (Kernel.instance.bPause) Kernel.instance.pause(false);
    }


    /**
     * The record is three 4-byte ints: top score at offset 0, highest level at 4, sound flag (1
     * for on) at 8, matching saveGame. Both firstLevel and lastLevel take the saved level.
     */
    public void loadGame()
    {
        byte[][] rmsData = Kernel.loadRMS("ESCAPE", 0, 0);

        if (rmsData!=null)
        {
            //Carga la partida guardada
            topScore = Kernel.readInt(rmsData[0], 0);
            firstLevel = lastLevel = (short) Kernel.readInt(rmsData[0], 4);
            Escape.mainMenu.bSound = (Kernel.readInt(rmsData[0], 8)==1);
        }
    }

    /**
     * Keeps the best score and highest level seen before writing, so replaying a lower level never
     * lowers the stored level. Called on each normal level load and at game over.
     */
    public void saveGame()
    {
        if (ship.score>topScore) topScore = ship.score;
        if (level>lastLevel) firstLevel = lastLevel = level;

        byte[][] data = new byte[1][12];

        Kernel.writeInt(topScore, data[0], 0);
        Kernel.writeInt(lastLevel, data[0], 4);
        Kernel.writeInt(Escape.mainMenu.bSound ? 1 : 0, data[0], 8);

        Kernel.saveRMS("ESCAPE", data, 0);
    }



    public void doFrame()
    {
        //Salir del nivel
        if (status!=ST_LOAD_LEVEL && (Kernel.instance.getKeyPressedStatus(14) || Kernel.instance.getKeyPressedStatus(13)))
        {
            // Keys 13 and 14 leave for the main menu in any state except loading; bExitTemp makes
            // endSection offer continue and initSection resume.
            bExitTemp = true;
            Kernel.instance.setGameSection(Escape.mainMenu);
            return;
        }

        switch (status)
        {
            case ST_DIE:
                // Waits 50 frames after a death. With lives left the level reloads, but a death in
                // a bonus level moves on to the level after the one that earned it. With none
                // left, progress is saved and the menu is shown.
                if (statusFrames-- <= 0)
                {
                    if (ship.lives > 0)
                    {
                        if (bonusLevel)
                        {
                            bonusLevel = false;
                            level++;
                        }

                        status = ST_LOAD_LEVEL;
                    }
                    else
                    {
                        Escape.mainMenu.op = MainMenu.PLAY;
                        Kernel.instance.setGameSection(Escape.mainMenu);
                        saveGame();
                    }
                }
                break;

            case ST_PLAY:
                map.doFrame();
                ship.doFrame();

                if (ship.isDead)
                {
                    Kernel.instance.keyStatus = 0;
                    statusFrames = 50;
                    status = ST_DIE;

                    // A death in a bonus level adds one life to the ship.
                    if (bonusLevel) ship.lives += 1;
                }

                // Checked after the death test, so if both happen in one frame the level counts as
                // exited.
                if (ship.exit)
                {
                    Kernel.instance.keyStatus = 0;
                    statusFrames = 50;
                    status = ST_END_LEVEL;
                }
                break;

            case ST_END_LEVEL:
                if (statusFrames-- <= 0)
                {
                    // A bonus level follows only a normal level whose number is a multiple of 5
                    // and whose gold was all collected. Example: finishing level 10 with 8/8 gold
                    // loads bonus2.map with level still 10; finishing that bonus clears bonusLevel
                    // and advances to 11.
                    if (!bonusLevel && map.numGold == map.levelGold && (level%5)==0)
                        bonusLevel = true;
                    else
                        bonusLevel = false;

                    if (!bonusLevel) level++;

                    status = ST_LOAD_LEVEL;
                }
                break;

            case ST_END_GAME:
                //Pasa a la sección de end game
                if (statusFrames-- <= 0)
                {
                    // After the 100-frame game-over wait, Help shows the ending text and the menu
                    // will offer a new game.
                    Escape.mainMenu.op = MainMenu.PLAY;
                    Escape.help.mode = Help.MODE_END_GAME;
                    Kernel.instance.setGameSection(Escape.help);
                }
                break;


            case ST_LOAD_LEVEL:
                //Carga el mapa
                if (map.load((bonusLevel) ? "/bonus" + (level/5) + ".map" : "/level" + level + ".map"))
                {
                    // Saving on each normal load records the level reached even if the player
                    // quits mid-level.
                    if (!bonusLevel) saveGame();

                    ship.start();
                    status = ST_START_LEVEL;
                }
                else
                {
                    if (!bonusLevel) level--;

                    //Termino el juego!
                    statusFrames = 100;
                    status = ST_END_GAME;
                }
                break;

            case ST_START_LEVEL:
                // Play starts once any bit is set in keyStatus.
                if (Kernel.instance.keyStatus!=0)
                {
                    status = ST_PLAY;
                }
                break;
        }
    }


    /**
     * Draws num right-aligned with its right edge near x and bottom at y, lowest digit first,
     * moving left by glyph width plus 1. Example: num 42 with 5 digits gives glyphs 2,4,0,0,0 from
     * right to left, showing 00042.
     */
    public void drawNum(int x, int y, int num, int digits, Graphics g)
    {
        int w = imgNum[0].getWidth()+1;
        int c;

        x -= w-1;
        y -= imgNum[0].getHeight();

        while (digits-- > 0)
        {
            c = (num % 10);
            g.drawImage(imgNum[c], x, y, Graphics.LEFT | Graphics.TOP);
            num/=10;
            x-=w;
        }
    }


    /**
     * Draws one or two lines around the screen centre, each with a black shadow 2 px down and
     * right. The first line ends at the centre and the second starts there.
     */
    public void drawCenteredText(String text, String text2, Graphics g)
    {
        int x = Kernel.instance.getWidth()>>1;
        int y = Kernel.instance.getHeight()>>1;
        int w = Escape.font.getHeight();

        g.setFont(Escape.font);
        g.setColor(0);
        g.drawString(text, x+2, y+2-w, Graphics.TOP | Graphics.HCENTER);
        if (text2!=null) g.drawString(text2, x+2, y+2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y-w, Graphics.TOP | Graphics.HCENTER);
        if (text2!=null) g.drawString(text2, x, y, Graphics.TOP | Graphics.HCENTER);
    }


    public void paint(Graphics g)
    {
        // Centers the panel horizontally; the fuel bar and counters are placed relative to this
        // offset.
        int txPanel = (Kernel.instance.getWidth()-panel.getWidth()) >> 1;

        //Pinta el mapa
        if (status!=ST_LOAD_LEVEL) map.paint(g, 0, 31);

        g.setClip(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
        
        // Clears only the panel strip at the top and draws the panel over it; the map below is
        // painted by map.paint each frame.
        if (bRepaint)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, Kernel.instance.getWidth(), panel.getHeight());
            g.drawImage(panel, txPanel, 0, Graphics.LEFT | Graphics.TOP);

            lastFuel = 0;
            lastScore = -1;
            bRepaint = false;
        }

        switch (status)
        {
            case ST_START_LEVEL:
                if (bonusLevel)
                {
                    drawCenteredText(Escape.texts[2], null, g);
                }

                else
                {
                    drawCenteredText(Escape.texts[0] + " " + level, null, g);
                }
                break;

            case ST_END_LEVEL:
                if (map.numGold==map.levelGold)
                    drawCenteredText(Escape.texts[1], Escape.texts[7], g);
                else
                    drawCenteredText(Escape.texts[1],
                                     Escape.texts[6] + ": " + map.numGold + "/" + map.levelGold, g);
                break;

            case ST_END_GAME:
                g.drawImage(imgGameOver, (Kernel.instance.getWidth()-imgGameOver.getWidth())>>1,
                                        (Kernel.instance.getHeight()-imgGameOver.getHeight())>>1, Graphics.LEFT | Graphics.TOP);
                break;

            case ST_DIE:
                // During the death wait, the game-over image appears only when no lives remain.
                if (ship.lives > 0) break;
                g.drawImage(imgGameOver, (Kernel.instance.getWidth()-imgGameOver.getWidth())>>1,
                                        (Kernel.instance.getHeight()-imgGameOver.getHeight())>>1, Graphics.LEFT | Graphics.TOP);
                break;

        }

        // The pause text is drawn over the map and any status message.
        if (Kernel.instance.bPause) drawCenteredText(Escape.texts[5], null, g);
        
        if (status!=ST_LOAD_LEVEL)
        {
            //Barra de fuel
            if (ship.fuel != lastFuel)
            {
                final int bfw = barraFuel.getWidth();
                final int bfh = barraFuel.getHeight();
                // MAX_FUEL is a full tank; fuel 64 on a 40-pixel bar leaves 20 pixels drawn and
                // blacks out the other 20.
                final int wr = ship.fuel * bfw / Ship.MAX_FUEL;

                g.drawImage(barraFuel, txPanel+90, 19, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x000000);
                g.fillRect(txPanel+90+wr, 19, bfw-wr, bfh);
            }

            //Parte numerica
            if (lastScore != ship.score)
                drawNum(txPanel+128+6, 13, ship.score, 5, g);

            // Lives are drawn every frame as a single digit, so only the lowest digit of a count
            // above 9 shows.
            drawNum(txPanel+163+6, 13, ship.lives, 1, g);
        }
    }
}
