/*
 * Starts a wiped phone with a saved stage and score, picks New game, and checks that both are
 * reset, in memory and in the record, before the first stage opens. It then freezes the screen
 * once to read pixels, restarts the loop, and holds keys for set frame counts to move the hero.
 * Positions are 8.8 fixed point, so >> 8 turns them into pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** New game: the first stage opens, the hero moves, walls stop him, the view follows, fire shoots. */
public class NewGameTest {

    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void newGameResetsAndPlaysTheFirstStage() throws Exception {
        TorrenteMidlet game = Phone.start(true);
        game.level = 3;
        TorrenteMidlet.score = 500;
        Phone.press(Phone.FIRE);
        // With stage 3 saved, the first entry is Continue, so DOWN selects New game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the stage intro", 6, Phone.menu());
        assertEquals(0, game.startLevel);
        assertEquals(0, TorrenteMidlet.score);
        DataInputStream record = Phone.record();
        assertEquals(0, record.readInt());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(-1, 3000));
        Level level = Phone.level();
        assertEquals(0, level.stage);
        Actor hero = level.hero;
        MapView map = (MapView) Phone.get(level, "mapView");
        Phone.freeze();
        assertEquals("the floor", 0xAA8855, Phone.pixel(108, 132));
        assertEquals("the hero", 0x22CC22, Phone.pixel(44, 44));
        assertEquals("the HUD strip", 0x999999, Phone.pixel(170, 206));
        Phone.canvas().startLoop();

        int x = hero.posX;
        Phone.hold(Phone.RIGHT, 6);
        assertTrue("right", hero.posX > x);
        x = hero.posX;
        int y = hero.posY;
        Phone.hold('3', 4);
        assertTrue("3 is up and right", hero.posX > x && hero.posY < y);
        Phone.hold(Phone.UP, 12);
        assertEquals("the wall row 0 stops him", 36, hero.posY >> 8);
        Phone.hold(Phone.RIGHT, 30);
        // The hero's screen x is (posX - offsetX) >> 8 and must lie strictly between 0 and the 176
        // px width.
        int onScreen = hero.posX - map.offsetX >> 8;
        assertTrue("the view follows", map.offsetX > 0 && onScreen > 0 && onScreen < 176);

        ShotPool shots = (ShotPool) Phone.get(level, "heroShots");
        Phone.down(Phone.FIRE);
        // Fire is held for two frames so that at least one frame latches it and fills shot slot 0.
        Phone.frames(2);
        assertTrue(shots.active[0]);
        assertTrue("the fire sound", SoundPlayer.currentSound == game.soundPlayer.getSound(2));
        Phone.up(Phone.FIRE);
    }
}
