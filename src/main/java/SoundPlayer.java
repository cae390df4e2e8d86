/*
 * Plays short Nokia sounds from a queue. Callers queue slot indices, and on each update with
 * nothing playing, the lowest queued index starts and the rest are dropped. A countdown timer
 * stops slots 1 and 2, while slot 3 plays until getState returns 1. The queue, the sound slots and
 * the current sound are static, so all instances share them.
 */
import com.nokia.mid.sound.Sound;

// Audio system: manages sound playback
public class SoundPlayer {
    private TorrenteMidlet game;
    public volatile static Sound currentSound = null;
    public volatile static Sound pendingSound = null;
    public static volatile int state;
    private volatile static int playingIndex = -1;
    private static Sound sounds[];
    private static int queue[];
    private static int queueSize;
    public static volatile boolean enabled = false;
    private int timer;
    public static int volume;
    private static int lastIndex;

    byte toneHigh[] = {
        2, 74, 58, 64, 4, 0, 13, 20, -125,
        84, 45, 66, 116, 45, 64, 0
    };

    byte toneLow[] = {
        2, 74, 58, 64, 4, 0, 13, 40, -126,
        -76, 39, 66, -76, 39, 64, 0
    };

    private final static byte[] musicData = {
        2, 74, 58, 64, 4, 0, -103, 28, -125, -116, 55, 3, -116, 55, 3, -116, 
        54, -61, -116, 56, -62, 12, 56, -61, 112, 56, -61, 112, 56, -61, 
        108, 56, -62, 8, 56, -61, 112, 56, -61, 108, 56, -61, 112, 56, 
        -61, -116, 32, -61, -116, 55, 3, -116, 55, 3, -116, 54, -61, 
        -115, 32, -62, 16, 73, 54, 19, 97, 86, 19, -127, 86, 19, -127, 
        86, 19, 97, 6, 19, 97, 56, 21, 98, 14, 64, -29, 14, 48, 
        -29, 72, 32, -28, 14, 49, 37, 24, 78, 5, 24, 78, 5, 24, 
        81, -92, 24, 66, 8, 57, 4, -107, -127, 86, 20, -127, 86, 
        20, -127, 86, -128, 0
    };

    public SoundPlayer() {
        queue = new int[10];
        queueSize = 0;
    }

    public void init(TorrenteMidlet midlet) {
        game = midlet;
        // Slot 0 stays null, so queuing index 0 returns true without adding anything.
        sounds = new Sound[4];
        enabled = true;
        volume = 255;
        sounds[2] = createSound(toneLow);
        sounds[1] = createSound(toneHigh);
        sounds[3] = createSound(musicData);
        for(int i = 1; i < 4; i++) sounds[i].setGain(255);

    }

    public Sound getSound(int index) {
        return sounds[index];
    }

    public synchronized void stopCurrent() {
        if(currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
    }

    public boolean queue(int index) {
        return queue(index, false);
    }

    public synchronized boolean queue(int index, boolean flag) {
        // Returns true without queuing when sound is off or the slot is empty, and false once 9
        // entries are held, so the tenth array slot is never filled.
        if(!game.soundOn) return true;
        if(getSound(index) == null) return true;
        if(queueSize >= 9) return false;
        queue[queueSize] = index;
        queueSize++;
        return true;
    }

    public void update() {
        if(!game.soundOn) return;
        startNext();
        checkState();
    }

    public void checkState() {
        if(currentSound != null) {
            // For slots other than 3, the timer counts down from 5. The update that starts a sound
            // drops it to 4, the fourth update stops it at 2, and the sixth clears currentSound,
            // so the seventh may start the next sound.
            if(timer == 2) {
                currentSound.stop();
                timer--;
            } else
            if(timer == 0) {
                currentSound = null;
            } else
            if(currentSound != sounds[3]) {
                timer--;
            } else {
                state = currentSound.getState();
                if(state == 1) {
                    currentSound = null;
                }
            }
        }
    }

    public void startNext() {
        if(queueSize == 0)
            return;
        if(currentSound == null) {
            // Drain the queue, keeping the lowest queued index
            int newIndex = 255;
            do {
                queueSize--;
                int queued = queue[queueSize];
                if(newIndex > queued) {
                    newIndex = queued;
                }
            } while(queueSize > 0);
            currentSound = sounds[newIndex];
            pendingSound = null;
            lastIndex = newIndex;
            currentSound.play(1);
            timer = 5;
        }
    }

    Sound createSound(byte data[]) {
        return new Sound(data, 1);
    }
}
