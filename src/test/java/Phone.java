import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in the headless emulator, with its record store on disk under user.home, and
 * presses keys through the emulator's display the way the device does.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    private static TorrenteMidlet game;

    /**
     * Starts the MIDlet; wipe drops the record store and what a run keeps in statics first, as on
     * a new phone.
     */
    static TorrenteMidlet start(boolean wipe) {
        if (wipe) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            set(GameCanvas.class, "registered", Boolean.FALSE);
            GameCanvas.nameLetters = "AAAAA".toCharArray();
            GameCanvas.codeDigits = "00000".toCharArray();
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "TorrenteMidlet"});
        game = TorrenteMidlet.instance;
        for (int i = 0; i < 500 && !(Display.getDisplay(game).getCurrent() instanceof GameCanvas); i++)
            sleep(10);
        return game;
    }

    /**
     * A new phone whose saved stage is s, taken from the menu's first entry (Continue, or New game
     * for stage 0) through the intro into the level.
     */
    static TorrenteMidlet startStage(int s) {
        start(true).level = s;
        press(FIRE);
        press(FIRE);
        press(FIRE);
        await(-1, 5000);
        return game;
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++)
            delete(in[i]);
        f.delete();
    }

    /** Ends the MIDlet as the device does, if it still runs. */
    static void stop() {
        if (running()) {
            try {
                MIDletBridge.getMIDletAccess(game).destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        sleep(300);
    }

    /** The progress record: level, difficulty, sound, score, last submitted score. */
    static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Torrente", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Whether the MIDlet that start began has not been destroyed. */
    static boolean running() {
        return game != null && MIDletBridge.getMIDletContext(game) != null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(game).getCurrent();
    }

    static void down(int key) {
        display().keyPressed(key);
    }

    static void up(int key) {
        if (running())
            display().keyReleased(key);
    }

    /** One press, seen by the game in one frame. */
    static void press(int key) {
        down(key);
        frames(2);
        up(key);
        frames(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    static void hold(int key, int frameCount) {
        down(key);
        frames(frameCount);
        up(key);
        frames(1);
    }

    /** Waits until the canvas has started n more frames (or the MIDlet has gone). */
    static void frames(int n) {
        if (!running())
            return;
        // the canvas is taken once: the MIDlet may be destroyed while this waits
        GameCanvas canvas = canvas();
        long last = ((Long) get(canvas, "frameStart")).longValue();
        long until = System.currentTimeMillis() + 1000L * n + 5000;
        while (n > 0 && running() && System.currentTimeMillis() < until) {
            sleep(5);
            long now = ((Long) get(canvas, "frameStart")).longValue();
            if (now != last) {
                n--;
                last = now;
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Stops the frame loop as pauseApp does (with no screen to switch to), then paints the screen
     * once for pixel to read; canvas().startLoop() goes on.
     */
    static GameCanvas freeze() {
        GameCanvas c = canvas();
        c.pendingScreen = GameCanvas.SCREEN_NONE;
        c.stopLoop();
        sleep(300);
        c.repaint();
        c.serviceRepaints();
        return c;
    }

    /** The colour on the emulator's screen at x, y, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The menu's state (GameCanvas.screenState), -1 while a level runs, -2 while it starts. */
    static int menu() {
        if (((Byte) get(canvas(), "screenId")).byteValue() == 0)
            return ((Integer) get(canvas(), "screenState")).intValue();
        return level() != null && Boolean.TRUE.equals(get(level(), "started")) ? -1 : -2;
    }

    static int cursor() {
        return ((Integer) get(canvas(), "menuIndex")).intValue();
    }

    static Level level() {
        return canvas().level;
    }

    /** Waits up to ms for the menu to show state (-1: a level). */
    static boolean await(int state, long ms) {
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            if (running() && menu() == state)
                return true;
            sleep(20);
        }
        return false;
    }

    /** Reads a field of any visibility (a static one when o is a Class). */
    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new RuntimeException("no field " + name);
    }
}
