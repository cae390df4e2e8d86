/*
 * Each test starts the MIDlet through Phone, mostly with its stored data wiped, then drives the
 * screens with key presses and checks the menu state, the cursor, fields of the MIDlet, the saved
 * record or screen pixels. The tests use menu states 11 (first screen), 0 (main menu), 1 (main
 * menu when a stage is saved), 2, 4 and 10; end stops the MIDlet after every test so the next
 * start is fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** The first screen and the menus, driven by the emulator's keys. */
public class MenuTest {

    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void firstStartCreatesTheRecordAndLaterStartsReadItBack() throws Exception {
        TorrenteMidlet game = Phone.start(true);
        assertEquals(11, Phone.menu());
        // The loop is frozen so the screen is painted once and stays as read; startLoop resumes it
        // so the later press is seen.
        Phone.freeze();
        assertEquals("the first screen's picture", 0x203060, Phone.pixel(88, 110));
        Phone.canvas().startLoop();
        // A first start already writes the record: level 0, difficulty 1, sound on and both scores
        // 0.
        DataInputStream record = Phone.record();
        assertEquals(0, record.readInt());
        assertEquals(1, record.readInt());
        assertTrue(record.readBoolean());
        assertEquals(0, record.readInt());
        assertEquals(0, record.readInt());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.menu());
        Phone.freeze();
        assertEquals("the menu's background", 0x204020, Phone.pixel(5, 5));
        assertEquals("its panel", 0xFFFF00, Phone.pixel(88, 60));

        // Restarting without a wipe keeps the record, so the saved level 4 makes fire on the first
        // screen open state 1, not 0.
        game.level = 4;
        game.save();
        Phone.stop();
        game = Phone.start(false);
        assertEquals(4, game.level);
        Phone.press(Phone.FIRE);
        assertEquals("a saved stage brings Continue", 1, Phone.menu());
    }

    @Test
    public void cursorStopsAtTheEndsAndExitCloses() {
        Phone.start(true);
        Phone.press(Phone.FIRE);
        // UP on the first entry and five DOWNs on four entries check that the cursor clamps at 0
        // and 3 and does not wrap.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.cursor());
        Phone.press(Phone.DOWN, 5);
        assertEquals(3, Phone.cursor());
        Phone.press(Phone.FIRE);
        assertFalse(Phone.running());
    }

    @Test
    public void optionsAreSavedAtOnceAndKeptAfterARestart() throws Exception {
        TorrenteMidlet game = Phone.start(true);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals("sound on is preselected", 0, Phone.cursor());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(game.soundOn);
        assertEquals(0, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.menu());
        assertEquals("the difficulty is preselected", 1, Phone.cursor());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.difficulty);
        DataInputStream record = Phone.record();
        record.readInt();
        // The second int of the record is the difficulty and the boolean after it is the sound
        // flag.
        assertEquals(2, record.readInt());
        assertFalse(record.readBoolean());

        Phone.stop();
        game = Phone.start(false);
        assertFalse(game.soundOn);
        assertEquals(2, game.difficulty);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Back", 0, Phone.menu());
    }

    @Test
    public void helpShowsItsTextAndFireReturns() {
        Phone.start(true);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void pauseAndDestroyStopTheLoopAndTheSound() throws Exception {
        // Pass 0 pauses the MIDlet through the emulator and pass 1 destroys it; both must clear
        // the canvas's thread field and the current sound.
        for (int i = 0; i < 2; i++) {
            TorrenteMidlet game = Phone.start(true);
            Phone.press(Phone.FIRE);
            assertTrue("menu music", SoundPlayer.currentSound == game.soundPlayer.getSound(3));
            GameCanvas canvas = Phone.canvas();
            if (i == 0)
                org.microemu.MIDletBridge.getMIDletAccess(game).pauseApp();
            else
                Phone.stop();
            assertNull(Phone.get(canvas, "thread"));
            assertNull(SoundPlayer.currentSound);
            assertFalse(Phone.running());
        }
    }
}
