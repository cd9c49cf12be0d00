package escape;

import static org.junit.Assert.assertTrue;

import com.movilenio.game.GameSection;
import com.movilenio.game.Kernel;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet in MicroEmulator's headless device, the way the README starts it, for the tests. */
class Phone
{
    private static File home;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet on a phone with nothing saved. */
    static void start() throws Exception
    {
        start(false);
    }

    /**
     * Starts the MIDlet with a record store kept in files, so that with keepSave the new start reads
     * what the last one saved, as on a phone.
     */
    private static void start(boolean keepSave) throws Exception
    {
        if (home == null)
        {
            home = Files.createTempDirectory(Paths.get("target"), "home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        if (Kernel.instance != null)
        {
            // A new start on a phone is a new VM: the old Kernel ends and its statics go.
            Kernel old = Kernel.instance;
            old.stop(false);
            waitUntil("the old Kernel to end", () -> get(old, "section") == null);
            Kernel.instance = null;
        }
        File[] suites = new File(home, ".microemulator").listFiles();
        if (!keepSave && suites != null)
            for (File suite : suites)
                if (suite.isDirectory()) for (File store : suite.listFiles((dir, name) -> name.endsWith(".rs"))) store.delete();

        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "escape.Escape"});
        waitUntil("the menu section", () -> section() == Escape.mainMenu);
    }

    static void startToMenu() throws Exception
    {
        start(false);
        toMenu();
    }

    /** A new start that reads what the last one saved. */
    static void restartToMenu() throws Exception
    {
        start(true);
        toMenu();
    }

    /** Skips the logo with a key, up to the main menu. */
    private static void toMenu()
    {
        waitUntil("the logo", () -> (Byte) get(Escape.mainMenu, "status") == 2);
        press(FIRE);
        waitUntil("the main menu", () -> (Byte) get(Escape.mainMenu, "status") == 1 && get(Escape.mainMenu, "background") != null);
    }

    /**
     * From the main menu: PLAY, the level (picked with RIGHT from the first offered, as if the player
     * had reached it before), FIRE; level 1's intro is skipped.
     */
    static void playLevel(int level)
    {
        Escape.game.lastLevel = (short) Math.max(level, Escape.game.lastLevel);
        press(FIRE);
        while (Escape.game.firstLevel != level) press(RIGHT);
        press(FIRE);
        if (level == 1)
        {
            waitUntil("the intro", () -> section() == Escape.help);
            holdUntil(FIRE, "the game", () -> section() == Escape.game);
        }
        waitUntil("LEVEL " + level, () -> section() == Escape.game && status() == 1);
    }

    /** From "LEVEL n": a key held until the flight starts. */
    static void play()
    {
        holdUntil(FIRE, "play", () -> status() == 2);
    }

    /** Flies out at the top of the map, from just below the top row. */
    static void flyOut()
    {
        placeShip(map().mapWidth + map().startX / 32);
        holdUntil(UP, "the level's end", () -> status() == 3);
    }

    static TileMap map()
    {
        return (TileMap) get(Escape.game, "map");
    }

    /** Game's state: 1 start level, 2 play, 3 end level, 4 die, 5 load level, 6 end game. */
    static byte status()
    {
        return (Byte) get(Escape.game, "status");
    }

    /** The index in the map of the first tile with this id. */
    static int find(int tile)
    {
        TileMap map = map();
        for (int i = 0; i < map.mapWidth * map.mapHeight; i++)
            if (map.map[i] == tile) return i;
        throw new AssertionError("no tile " + tile);
    }

    /** Puts the ship, at rest, at the centre of the map's tile i, between two frames. */
    static void placeShip(int i)
    {
        Kernel.instance.pause(true);
        waitFrames(2);
        Ship ship = Escape.game.ship;
        ship.x = (i % map().mapWidth) * 32 + 16;
        ship.y = (i / map().mapWidth) * 32 + 16;
        ship.dx = ship.dy = 0;
        Kernel.instance.pause(false);
    }

    static GameSection section()
    {
        return Kernel.instance == null ? null : (GameSection) get(Kernel.instance, "section");
    }

    static void press(int keyCode)
    {
        Kernel.instance.keyPressed(keyCode);
        Kernel.instance.keyReleased(keyCode);
    }

    /** Holds the key down until the condition holds. */
    static void holdUntil(int keyCode, String what, BooleanSupplier condition)
    {
        Kernel.instance.keyPressed(keyCode);
        try
        {
            waitUntil(what, condition);
        }
        finally
        {
            Kernel.instance.keyReleased(keyCode);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void waitFrames(int frames)
    {
        sleep(frames * Kernel.instance.frameTicks);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /** The phone's screen as last painted. */
    static BufferedImage screen()
    {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) img.getImage();
    }

    static int pixel(int x, int y)
    {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    static Object get(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
