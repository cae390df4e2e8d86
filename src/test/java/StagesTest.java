/*
 * Plays whole stages through the emulator's keys and the level object. A Bot wins each of the ten
 * stages from Continue, and other tests cover death, the pause box, the submit question, a double
 * kill and enemies on stage 4. end stops the phone after each test, and the stage loop also stops
 * it between starts. Results are read from TorrenteMidlet's static score, the record store, and
 * level fields read directly or by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The ten stages and the flows around a level, played through the emulator's keys. */
public class StagesTest {

    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void everyStageCanBeWonFromContinue() throws Exception {
        for (int s = 0; s < 10; s++) {
            TorrenteMidlet game = Phone.startStage(s);
            Level level = Phone.level();
            assertEquals("Continue starts the saved stage", s, level.stage);
            assertTrue("stage " + s + " won", new Bot().play(120000));
            // The time bonus counts elapsed / 0xf00 against 300, never goes below 0, and is scaled
            // to 500. For example, elapsed 0xf00 * 120 gives (300 - 120) * 500 / 300 = 300.
            int bonus = Math.max(0, 300 - level.elapsed / 0xf00) * 500 / 300;
            // A win scores 1000, plus 100 per difficulty step, plus the bonus.
            assertEquals("stage " + s, 1000 + 100 * game.difficulty + bonus, TorrenteMidlet.score);
            // The level and the first int of the record both move on one stage, wrapping from 9 to
            // 0.
            assertEquals((s + 1) % 10, game.level);
            assertEquals((s + 1) % 10, Phone.record().readInt());
            if (s < 9) {
                assertTrue("the next stage's intro", Phone.await(6, 3000));
                assertEquals(s + 1, game.startLevel);
            } else {
                assertTrue("text 1 after the tenth", Phone.await(9, 3000));
            }
            Phone.stop();
        }
    }

    @Test
    public void deathEndsTheLevel() {
        TorrenteMidlet game = Phone.startStage(6);
        // With no input on stage 6 the level ends on menu 1 and the stage stays the same.
        assertTrue("left behind on the scrolling stage", Phone.await(1, 15000));
        assertEquals(6, game.level);
        Phone.stop();

        Phone.startStage(0);
        Actor hero = Phone.level().hero;
        Bot bot = new Bot();
        // The bot steps until a crate is carried; steer(0, 0) then holds the hero still until the
        // crate's time runs out.
        while (!hero.carrying && bot.step()) {
        }
        bot.steer(0, 0);
        assertTrue("the carried crate's time runs out", Phone.await(0, 30000));
        assertEquals(0, hero.health);
    }

    @Test
    public void pauseBoxContinuesOrQuits() {
        Phone.startStage(1);
        Level level = Phone.level();
        Phone.press('#');
        assertEquals(Boolean.TRUE, Phone.get(level, "paused"));
        Phone.freeze();
        // With the loop frozen, the box's pixels can be read: black title, yellow for the chosen
        // Continue, white for Quit.
        assertEquals("the box: its title row", 0x000000, Phone.pixel(57, 88));
        assertEquals("Continue, chosen", 0xFFFF00, Phone.pixel(57, 98));
        assertEquals("Quit", 0xFFFFFF, Phone.pixel(57, 108));
        // The loop restarts so that presses are handled, and elapsed must not move while paused.
        Phone.canvas().startLoop();
        int elapsed = level.elapsed;
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(level, "pauseCursor"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get(level, "pauseCursor"));
        assertEquals("frozen", elapsed, level.elapsed);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue("Continue", level.elapsed > elapsed);
        // Soft-right reopens the box, Down chooses Quit and soft-right confirms, which leads to
        // menu 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("Quit", Phone.await(1, 3000));
    }

    @Test
    public void aBetterScoreOpensOnTheSubmitQuestion() {
        Phone.startStage(2);
        TorrenteMidlet.score = 700;
        // 700 beats the 300 already submitted, so quitting opens the question with text 37
        // followed by the score.
        TorrenteMidlet.submittedScore = 300;
        Phone.press('#');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(12, 3000));
        assertEquals(GameCanvas.textTable[37] + 700, GameCanvas.messageText);
    }

    @Test
    public void twoKillsInOneUpdateEndTheCountdownPastZero() {
        Phone.startStage(4);
        Phone.freeze();
        Level level = Phone.level();
        MonsterManager monsters = (MonsterManager) Phone.get(level, "monsters");
        // Every entry is marked 3 and every slot freed, so only the two monsters spawned at 0 hp
        // are counted.
        for (int i = 0; i < monsters.states.length; i++)
            monsters.states[i] = 3;
        for (int i = 0; i < 4; i++)
            monsters.monsters[i].active = false;
        // With one kill left, both deaths in the same update take killsLeft to -1 and the level is
        // still won.
        level.hero.killsLeft = 1;
        for (int i = 0; i < 2; i++) {
            monsters.states[i] = 1;
            monsters.monsters[monsters.spawnMonster(i, 1, 2, level.hero.posX, level.hero.posY)].hp = 0;
        }
        for (int f = 0; f < 40 && level.hero.actionType == 0; f++)
            level.update(100);
        assertEquals("both kills counted in one update", -1, level.hero.killsLeft);
        assertEquals("won", 2, level.hero.actionType);
    }

    @Test
    public void enemiesSpawnNearTheViewShootTakeShotsAndDie() {
        TorrenteMidlet game = Phone.startStage(4);
        Level level = Phone.level();
        MonsterManager monsters = (MonsterManager) Phone.get(level, "monsters");
        MapView map = (MapView) Phone.get(level, "mapView");
        ShotPool enemyShots = (ShotPool) Phone.get(level, "enemyShots");
        SpriteLayer layer = (SpriteLayer) Phone.get(level, "spriteLayer");
        int[][] list = monsters.getSpawnData(4);
        int[] was = new int[40];
        boolean shot = false, hurt = false, killSound = false;
        Bot bot = new Bot();
        // The loop runs up to 1200 bot steps, until a kill and an enemy shot have both been seen.
        for (int f = 0; f < 1200 && (level.hero.killsLeft == 5 || !shot) && bot.step(); f++) {
            for (int i = 0; list[i] != null; i++) {
                // An entry that turns live must lie within 6144 subpixels (24 px) of the 176 by
                // 204 px view.
                if (was[i] == 0 && monsters.states[i] == 1)
                    assertTrue("spawned near the view", list[i][0] > map.offsetX - 6144 && list[i][0] < map.offsetX + (176 << 8) + 6144
                        && list[i][1] > map.offsetY - 6144 && list[i][1] < map.offsetY + (204 << 8) + 6144);
                was[i] = monsters.states[i];
            }
            for (int m = 0; m < 4; m++)
                hurt |= monsters.monsters[m].active && monsters.monsters[m].hp < MonsterManager.typeTable[monsters.monsters[m].type][1];
            for (int k = 0; k < 9; k++)
                shot |= enemyShots.active[k];
            killSound |= SoundPlayer.currentSound == game.soundPlayer.getSound(1);
        }
        // Eight more steps keep watching for the kill sound.
        for (int i = 0; i < 8; i++) {
            bot.step();
            killSound |= SoundPlayer.currentSound == game.soundPlayer.getSound(1);
        }
        assertTrue("an enemy shot", shot);
        assertTrue("an enemy hurt", hurt);
        assertTrue("the kill sound", killSound);
        assertTrue("the HUD counts the kills left", level.hero.killsLeft < 5);
        // The ones sprite shows the last digit of killsLeft.
        assertEquals(level.hero.killsLeft % 10, layer.frames[level.hero.onesSprite]);
    }
}
