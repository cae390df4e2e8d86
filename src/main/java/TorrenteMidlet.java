/*
 * Runs the game as a MIDlet: startApp loads saved progress from the record store named by
 * storeName, creates the sound player and random source, and switches to screen 0. switchScreen
 * either tells the current GameCanvas to change screen or drops it and builds a new one for screen
 * 0 or 3, then makes it current. Progress is five values in record 1, written by save and read by
 * load in a fixed order. pauseApp and destroyApp both stop the canvas loop and end the
 * application.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TorrenteMidlet extends MIDlet
{
    public static TorrenteMidlet instance;
    private GameCanvas canvas;
    public SoundPlayer soundPlayer;
    public Random random;
    private Displayable screen;
    /**
     * SCREEN_NONE means no screen has been built yet, so the first switchScreen call always takes
     * the rebuild path.
     */
    public byte state = GameCanvas.SCREEN_NONE;
    public int startLevel;
    public int level;
    public boolean soundOn = true;
    public int difficulty = 1;
    public static int submittedScore;
    public static int score;
    public int menuState;
    public boolean paused = false;
    private boolean started = false;
    private static RecordStore store;
    public static pelnebex.HttpClient client;
    public static int launchCount = 0;
    private final String storeName = "Torrente";

    public TorrenteMidlet()
    {
        instance = this;
    }

    public void startApp()
    {
        // MIDP may call startApp again after a pause; the flag makes later calls return at once.
        if (started) return;
        // load runs first because it fills level, which startLevel copies below.
        load();
        soundPlayer = new SoundPlayer();
        soundPlayer.init(this);
        random = new Random();
        startLevel = level;
        setMenuState(11);
        started = true;
        client = new pelnebex.HttpClient(this);
        switchScreen((byte)0);
    }

    public void pauseApp()
    {
        if (canvas != null)
        {
            canvas.stopLoop();
            canvas.pendingScreen = GameCanvas.SCREEN_NONE;
        }

        canvas = null;
        soundPlayer.stopCurrent();
        notifyDestroyed();
    }

    public void destroyApp(boolean force)
    {
        if (canvas != null)
        {
            canvas.stopLoop();
            canvas.pendingScreen = GameCanvas.SCREEN_NONE;
        }

        canvas = null;
        soundPlayer.stopCurrent();
        notifyDestroyed();
    }

    public void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    public void setMenuState(int state)
    {
        menuState = state;
    }

    public void switchScreen(byte screenId)
    {
        // 1 means build a new screen, 0 means reuse the canvas.
        int rebuild = 1;

        // Switching between screens 0 and 3 reuses the current canvas
        if (state != GameCanvas.SCREEN_NONE)
        {
            // Only when both the current and the requested screen are 0 or 3 is rebuild cleared;
            // every other pair, and the first call, builds anew.
            switch (state)
            {
                case 0:
                case 3:
                    switch (screenId)
                    {
                        case 0:
                        case 3:
                            rebuild = 0;
                    }

                    break;
            }
        }

        if (rebuild == 0)
        {
            canvas.changeScreen(screenId);
            canvas.startLoop();
        }
        else
        {
            try
            {
                soundPlayer.stopCurrent();
                screen = null;
                System.gc();
                // state is set before the new GameCanvas is built, which receives it as its
                // screen.
                state = screenId;

                instance = null;
                canvas = null;
                Runtime.getRuntime().gc();

                // Only screens 0 and 3 create a canvas here; for other ids screen is still null
                // when setCurrent runs.
                switch (screenId)
                {
                    case 0:
                    case 3:
                        canvas = new GameCanvas(this, Display.getDisplay(this), state);
                        screen = canvas;
                        canvas.startLoop();
                }

                instance = this;
                Display.getDisplay(instance).setCurrent(screen);
            }
            catch (Exception e)
            {
            }
        }
    }

    private void resetProgress()
    {
        level = 0;
        soundOn = true;
        difficulty = 1;
        submittedScore = 0;
        score = 0;
    }

    private void writeProgress(DataOutputStream out)
    {
        try
        {
            // The field order here must match readProgress: level, difficulty, soundOn, score,
            // submittedScore.
            // That is 17 bytes in all (4 + 4 + 1 + 4 + 4).
            out.writeInt(level);
            out.writeInt(difficulty);
            out.writeBoolean(soundOn);
            out.writeInt(score);
            out.writeInt(submittedScore);
        }
        catch (Exception e)
        {
        }
    }

    private void readProgress(DataInputStream in)
    {
        try
        {
            // If the record is shorter than expected, fields read before the failure keep their
            // new values and the rest keep their old ones.
            level = in.readInt();
            difficulty = in.readInt();
            soundOn = in.readBoolean();
            score = in.readInt();
            submittedScore = in.readInt();
        }
        catch (Exception e)
        {
        }
    }

    public void save()
    {
        saveRecord(false);
    }

    public void saveRecord(boolean create)
    {
        // create true adds a new record, which in an empty store gets id 1; otherwise record 1 is
        // overwritten with the same 17 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try
        {
            writeProgress(out);
            out.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);

            if (create)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            bytes = null;
            out = null;
        }
        catch (Exception e)
        {
            // A failed write still closes the store it opened.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception closed)
            {
            }
        }
    }

    private void load()
    {
        try
        {
            store = RecordStore.openRecordStore(storeName, true);

            // An empty store is filled with defaults and closed, then saveRecord(true) reopens it
            // and adds record 1, so later saves can use setRecord(1).
            if (store.getNumRecords() == 0)
            {
                resetProgress();
                store.closeRecordStore();
                saveRecord(true);
            }
            else
            {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream input = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(input);
                readProgress(in);
                in.close();
                store.closeRecordStore();
                input = null;
                in = null;
            }
        }
        catch (Exception e)
        {
        }
    }
}
