/*
 * Hosts the MIDlet entry point, which builds the kernel and the three game sections on first
 * start. It also holds static helpers the sections share: random numbers, clamping, slicing a
 * sprite sheet into frames, and reading a text resource into lines. startApp creates the kernel
 * before the sections, loads the shared font and the line table from /texts.txt, then hands
 * control to the main menu section. Other classes read the static fields (sections, font, texts)
 * directly, so those fields are only filled after the first startApp.
 */
package escape;

import com.movilenio.game.Kernel;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Escape extends MIDlet 
{
    //Secciones del juego:
    public static MainMenu mainMenu;
    public static Help help;
    public static Game game;

    public static int TEXT_COLOR = 0xFFCC00;
    public static Font font;

    //numeros random
    public static Random rand = new Random(System.currentTimeMillis());


    /** Devuelve un numero al azar entre 0 y cant-1 */
    public static int getRandom(int cant) { return (rand.nextInt() & 0x7FFFFFFF) % cant; }

    /** Devuelve un numero al azar entre min y max, inclusive */
    public static int getRandom(int min, int max) { return min + (rand.nextInt() & 0x7FFFFFFF) % (max-min+1); }

    public static int sgn(int s)
    {
        return (s<0) ? -1 : (s>0) ? 1 : 0;
    }

    /**
     * Clamps value to the range between min and max, accepting the bounds in either order:
     * limit(15, 10, 0) swaps them to 0..10 and returns 10.
     */
    public static int limit(int value, int min, int max)
    {
        if (min>max)
        {
            int aux = min;
            min = max;
            max = aux;
        }

        if (value < min) value = min;
        if (value > max) value = max;

        return value;
    }


    /**
     * Lines of /texts.txt, split only at newlines; Game and Help read entries 0 to 7 directly, so
     * the file needs at least eight lines.
     */
    public static String[] texts;


    /**
     * Runs again each time the MIDlet resumes; the null check on Kernel.instance keeps the
     * sections and loaded data from being rebuilt after a pause.
     */
    public void startApp() throws MIDletStateChangeException
    {
        System.gc();

        if (Kernel.instance==null)
        {
            Kernel.createInstance(this);

            // mainMenu is created before game because Game's constructor, through loadGame, writes
            // mainMenu.bSound when a saved record exists.
            mainMenu = new MainMenu();
            game = new Game();
            help = new Help();

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

            // A null font with width 0 makes loadLines break only at newline characters, so each
            // line of the file becomes one entry.
            texts = loadLines("/texts.txt", null, 0);

            Kernel.instance.setGameSection(mainMenu);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean b) throws MIDletStateChangeException
    {
    }

    //Carga una imagen dividida en frames
    public static Image[] loadFrames(String imageName, int frameWidth, int frameHeight)
    {
        // Cuts the sheet row by row, left to right: an 18x20 image with 6x10 frames gives 3*2=6
        // frames, with indexes 0-2 from the top row. Any exception is swallowed, so an image that
        // fails to load returns null.
        Image[] frames = null;

        try
        {
            Image img = Image.createImage(imageName);

            //Carga las imagenes
            frames = new Image[ (img.getWidth()/frameWidth) * (img.getHeight()/frameHeight) ];
            int i = 0;

            for (int y=0; y<img.getHeight(); y+=frameHeight)
                for (int x=0; x<img.getWidth(); x+=frameWidth)
                {
                    frames[i] = Image.createImage(frameWidth, frameHeight);
                    frames[i++].getGraphics().drawImage(img, -x, -y, 0);
                }
            
            img = null;
        }
        catch(Exception ex)
        {
        }

        return frames;
    }


    /** Carga un archivo de texto */
    public static String[] loadLines(String fileName, Font font, int maxWidth)
    {
        // A line holds at most 256 characters; lastSpace marks the last space or newline in the
        // current line, which is where a too-wide line is cut.
        char[] line = new char[256];
        int i=0, j, lineW=0, lastSpace=0;
        Vector v = new Vector();
        String[] texts = null;
        boolean bUnicode = false;

        // A missing resource skips all reading and the caller gets null.
        InputStream is = Kernel.instance.getClass().getResourceAsStream(fileName);

        if (is!=null)
        {
            DataInputStream dis = new DataInputStream(is);
            char ch = ' ';

            try
            {
                //Detecta si es Unicode
                short c = (short) (dis.readByte() & 0xFF);

                // A first byte of 0xFE is taken as a big-endian UTF-16 byte-order mark: its second
                // byte is skipped and the rest is read two bytes per char with readChar. Otherwise
                // every byte is one char.
                if (c==0xFE)
                {
                    dis.readByte();
                    bUnicode = true;
                    ch = dis.readChar();
                }
                else
                {
                    ch = (char) c;
                }

            }
            catch(Exception ex)
            {
            }

            try
            {
                // The loop only ends through an exception; reaching end of file is the normal way
                // out.
                while (true)
                {
                    boolean bRead = true;

                    line[i] = ch;

                    if (ch==' ' || ch=='\n') lastSpace=i;

                    //Calcula si hay que hacer el salto de linea
                    final int chW = (maxWidth!=0) ? font.charWidth(ch) : 0;

                    // With maxWidth 0 every char has width 0 and 0+0<=0 holds, so only a newline
                    // ends a line. Otherwise, a char that would push the line past maxWidth
                    // triggers a break before it is added.
                    if (ch!='\n' && lineW+chW<=maxWidth)
                    {
                        i++;
                        lineW += chW;
                    }
                    else
                    {
                        //Guarda la linea
                        v.addElement( new String(line, 0, lastSpace));

                        //Comienza la nueva
                        if (maxWidth!=0 && lastSpace<i)
                        {
                            //Arrastra el texto
                            lineW = 0;
                            // Chars after the last space move to the start of the buffer and their
                            // widths are summed, so the cut word begins the next line. Example:
                            // buffer "go far" with 'm' not fitting saves "go", carries "far", and
                            // 'm' then follows it.
                            lastSpace++;

                            for (j=0; lastSpace<i; lastSpace++)
                            {
                                line[j] = line[lastSpace];
                                lineW += font.charWidth(line[j]);
                                j++;
                            }

                            i = j;
                        }
                        else
                        {
                            lineW = 0;
                            i = 0;
                        }

                        lastSpace = 0;

                        // After a width break the current char is not yet stored, so no new char
                        // is read and it is placed again in the next line; after a newline the
                        // next char is read.
                        bRead = (ch=='\n');
                    }

                    // Reads the next char in the detected encoding. The EOFException this throws
                    // at end of file saves the unfinished last line and builds the result array,
                    // while any other IOException leaves the result null.
                    if (bRead) ch = (bUnicode) ? dis.readChar() : (char) (dis.readByte() & 0xFF);
                }
            }
            catch(EOFException effe)
            {
                //Guarda la última linea
                v.addElement(new String(line, 0, i));

                //Convierte el vector en arreglo
                texts = new String[v.size()];
                v.copyInto(texts);
            }
            catch(IOException ioex)
            {
            }

            try
            {
                dis.close();
            }
            catch(IOException io)
            {
            }
        }

        v.removeAllElements();
        v = null;
        line = null;

        return texts;
    }


}
