/*
 * Checks the rules of one level of stage 0 by calling its parts directly while the frame loop is
 * frozen. begin starts the stage once and reads the map, the monster manager, the sprite layer and
 * both shot pools out of the level, so all tests share them. clear puts them back to an empty
 * field before each test. Positions are in 1/256 px, so tests shift pixel values left by 8 to set
 * them and right by 8 to compare them. Tests change the shared objects in place, so each one
 * depends on clear running first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a level rests on, run on stage 0 with its frame loop stopped. */
public class PlayRulesTest {
    static TorrenteMidlet game;
    static Level level;
    static Actor hero;
    static MapView map;
    static MonsterManager monsters;
    static SpriteLayer layer;
    static ShotPool shots;
    static ShotPool enemyShots;

    @BeforeClass
    public static void begin() {
        game = Phone.startStage(0);
        // The loop is frozen before anything is read, so only the tests' own calls move the level
        // between assertions.
        Phone.freeze();
        level = Phone.level();
        hero = level.hero;
        // These fields are read by name through Phone.get, so renaming mapView, monsters,
        // spriteLayer, heroShots or enemyShots in Level breaks every test here.
        map = (MapView) Phone.get(level, "mapView");
        monsters = (MonsterManager) Phone.get(level, "monsters");
        layer = (SpriteLayer) Phone.get(level, "spriteLayer");
        shots = (ShotPool) Phone.get(level, "heroShots");
        enemyShots = (ShotPool) Phone.get(level, "enemyShots");
    }

    @AfterClass
    public static void end() {
        Phone.stop();
    }

    /** An empty field: no monsters, no shots, the hero at (120, 120) px in full health. */
    @Before
    public void clear() {
        // Four monster slots and nine slots in each shot pool are cleared, the same counts the
        // tests below scan.
        for (int i = 0; i < 4; i++)
            monsters.monsters[i].active = false;
        for (int i = 0; i < 9; i++) {
            shots.release(i, layer);
            enemyShots.release(i, layer);
        }
        map.setOffset(0, 0);
        // The previous position is set to match, so no movement carries over from the test before.
        hero.posX = hero.prevPosX = hero.posY = hero.prevPosY = 120 << 8;
        hero.health = 256;
        hero.actionType = 0;
        hero.carrying = false;
    }

    static Monster spawn(int index, int behavior, int type, int x, int y) {
        // Marks spawn-list entry index as live (state 1); spawnMonster returns the monster slot it
        // filled, and x and y are given in pixels.
        monsters.states[index] = 1;
        return monsters.monsters[monsters.spawnMonster(index, behavior, type, x << 8, y << 8)];
    }

    static void update(int times) {
        // Each pass is one monster tick with the shared map, hero and pools, and the tests count
        // time in these ticks.
        for (int i = 0; i < times; i++)
            monsters.updateMonsters(map, hero, shots, enemyShots);
    }

    @Test
    public void wallsAreTilesWithoutFlag0x10() {
        // The box is 16 by 12 px at (x, y); moving it one pixel (32 to 31, 36 to 35, 216 to 217)
        // takes it into a wall tile.
        assertFalse(map.isBlocked(48, 48, 16, 12));
        assertFalse("an edge on a tile boundary stays out of the next tile", map.isBlocked(32, 48, 16, 12));
        assertTrue(map.isBlocked(31, 48, 16, 12));
        assertFalse(map.isBlocked(48, 36, 16, 12));
        assertTrue(map.isBlocked(48, 35, 16, 12));
        assertFalse("above the pillar", map.isBlocked(72, 216, 16, 12));
        assertTrue(map.isBlocked(72, 217, 16, 12));
        // Points far off the map, such as -100 or 10000, count as blocked.
        assertTrue("clamped to the map", map.isBlocked(-100, -100, 16, 12));
        assertTrue(map.isBlocked(10000, 48, 16, 12));
    }

    @Test
    public void viewEasesAQuarterOfTheWayAndStaysOnTheMap() {
        // From offset 0 the view moves a quarter of the way to the point less 76 px across and 110
        // px down: (200 - 76) >> 2 = 31 and (150 - 110) >> 2 = 10, because the minus binds before
        // the shift.
        map.scroll(200 << 8, 150 << 8, 2);
        assertEquals("12 px behind the facing", 200 - 76 >> 2, map.offsetX >> 8);
        assertEquals(150 - 110 >> 2, map.offsetY >> 8);
        // A far point is clamped to the largest offsets, 24 * 24 - 176 - 1 = 399 across and 14 *
        // 24 - 220 + 16 - 1 = 131 down.
        map.scroll(100000 << 8, 100000 << 8, 2);
        assertEquals(24 * 24 - 176 - 1, map.offsetX >> 8);
        assertEquals(14 * 24 - 220 + 16 - 1, map.offsetY >> 8);
        // Twenty quarter steps back reach exactly 0, the lower bound.
        for (int i = 0; i < 20; i++)
            map.scroll(0, 0, 2);
        assertEquals(0, map.offsetX);
        assertEquals(0, map.offsetY);
    }

    @Test
    public void shotsStepAlongTheirLineAndEndAtWallsOrAfter50Moves() {
        // The aim is 10 subpixels right and 4 down. After ten updates x has moved 10 * 384 and y
        // has moved 4 * 384 in all.
        shots.spawn(layer, 20, 0, 100 << 8, 60 << 8, (100 << 8) + 10, (60 << 8) + 4);
        for (int i = 0; i < 10; i++)
            shots.update(0, map, layer, hero);
        assertEquals("10 steps across", (100 << 8) + 10 * 384, shots.xPos[0]);
        assertEquals("4 of them down", (60 << 8) + 4 * 384, shots.yPos[0]);
        shots.release(0, layer);

        // Aimed straight down, the shot is still active after 50 updates and is released on the
        // 51st.
        shots.spawn(layer, 20, 0, 100 << 8, 40 << 8, 100 << 8, (40 << 8) + 1);
        for (int i = 0; i < 50; i++)
            shots.update(0, map, layer, hero);
        assertTrue(shots.active[0]);
        shots.update(0, map, layer, hero);
        assertFalse("released after 50 moves", shots.active[0]);

        // Aimed at x 0 from (40, 100) px, the shot is released within 20 updates with its x left
        // of 27 px.
        shots.spawn(layer, 20, 0, 40 << 8, 100 << 8, 0, 100 << 8);
        for (int i = 0; i < 20 && shots.active[0]; i++)
            shots.update(0, map, layer, hero);
        assertFalse(shots.active[0]);
        assertTrue("stopped at the wall column", shots.xPos[0] >> 8 < 27);
    }

    @Test
    public void shotsHitWhatTheyPassThrough() {
        shots.spawn(layer, 20, 0, 100 << 8, 100 << 8, 101 << 8, 100 << 8);
        // A shot inside the 12 by 16 px box at (100, 106) px returns its power, 20, and is
        // released.
        assertEquals(20, shots.checkHitAll(100 << 8, 106 << 8, 12 << 8, 16 << 8, layer, 0));
        assertFalse(shots.active[0]);

        shots.spawn(layer, 20, 0, 100 << 8, 100 << 8, 101 << 8, 100 << 8);
        // With prevX at 80 px and xPos at 120 px, both ends lie outside the box but the path
        // between them crosses it.
        shots.prevX[0] = 80 << 8;
        shots.xPos[0] = 120 << 8;
        assertEquals("passed through in one step", 20, shots.checkHit(0, 100 << 8, 106 << 8, 12 << 8, 16 << 8, layer, 0));

        shots.spawn(layer, 20, 0, 120 << 8, 100 << 8, 121 << 8, 100 << 8);
        // At 120 px the shot is clear of the box, so it returns 0 and stays active.
        assertEquals(0, shots.checkHit(0, 100 << 8, 106 << 8, 12 << 8, 16 << 8, layer, 0));
        assertTrue(shots.active[0]);
        shots.xPos[0] = 100 << 8;
        // With 30 as the last argument against a shot of power 20, the hit returns 0 but still
        // releases the shot.
        assertEquals("too weak: spent, no damage", 0, shots.checkHit(0, 100 << 8, 106 << 8, 12 << 8, 16 << 8, layer, 30));
        assertFalse(shots.active[0]);
    }

    @Test
    public void clockAdvancesAndWrapsAfterTheTenthStage() throws Exception {
        game.startLevel = 3;
        // From startLevel 3, advanceLevel returns true with level 4. From 9 it returns false, sets
        // startLevel to 0, and the first int of the record reads 0.
        assertTrue(level.advanceLevel());
        assertEquals(4, game.level);
        game.startLevel = 9;
        assertFalse(level.advanceLevel());
        assertEquals(0, game.startLevel);
        assertEquals(0, Phone.record().readInt());
    }

    @Test
    public void damageTakenFollowsTheDifficulty() {
        // The loss per hit for difficulty 0, 1 and 2; each value doubles the one before.
        int[] lost = {10, 20, 40};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            game.difficulty = difficulty;
            hero.health = 256;
            // The enemy shot starts 1536 subpixels (6 px) above the hero, and one hero update
            // takes the hit.
            enemyShots.spawn(layer, 20, 0, hero.posX, hero.posY - 1536, hero.posX + 1, hero.posY - 1536);
            hero.update(layer, monsters, shots, enemyShots);
            assertEquals(256 - lost[difficulty], hero.health);
        }
        // The loop leaves difficulty at 2 on the shared game, so it is set back to 1.
        game.difficulty = 1;
        hero.health = 0;
        hero.update(layer, monsters, shots, enemyShots);
        assertEquals("health 0 ends the level", 1, hero.actionType);
    }

    @Test
    public void itemsRestoreHealthOrChangeTheWeaponShownInTheHud() {
        // Each row holds a monster type, then the actionMode and modeTimer expected after picking
        // it up. icons holds the HUD weapon image and animation for types 9 to 11.
        int[][] items = {{8, 0, 0}, {9, 1, 15}, {10, 2, 45}, {11, 3, 5}};
        int[][] icons = {{8, 0}, {7, 0}, {11, 1}};
        hero.health = 100;
        for (int i = 0; i < 4; i++) {
            // Placed on the hero at (120, 120) px, each item is taken in one update.
            Monster item = spawn(i, 2, items[i][0], 120, 120);
            update(1);
            assertFalse("taken", item.active);
            if (i > 0) {
                assertEquals(items[i][1], hero.actionMode);
                assertEquals(items[i][2], hero.modeTimer);
                hero.syncSprite();
                assertEquals(icons[i - 1][0], ((int[]) Phone.get(layer, "images"))[hero.weaponSprite]);
                assertEquals(icons[i - 1][1], layer.animations[hero.weaponSprite]);
            }
        }
        // The four pickups take health from 100 to 164. From 250, a type-8 pickup stops at 256.
        assertEquals(164, hero.health);
        hero.health = 250;
        spawn(4, 2, 8, 120, 120);
        update(1);
        assertEquals("capped", 256, hero.health);
    }

    @Test
    public void droppersBombersAndCratesCountDownTheirStage() {
        hero.droppersLeft = 9;
        // A behavior-4 type-12 monster on the hero lowers droppersLeft by one and sets its entry's
        // state to 3.
        spawn(0, 4, 12, 120, 120);
        update(1);
        assertEquals(8, hero.droppersLeft);
        assertEquals(3, monsters.states[0]);

        hero.bombersLeft = 1;
        // bombersLeft going from 1 to 0 sets actionType 2. It is reset to 0 afterwards so later
        // updates keep running.
        spawn(1, 5, 16, 120, 120);
        update(1);
        assertEquals(0, hero.bombersLeft);
        assertEquals("the last bomber wins", 2, hero.actionType);
        hero.actionType = 0;

        hero.cratesLeft = 4;
        // The view is moved to (340, 100) px and the hero and crate are put together at (410, 204)
        // px, so one update picks the crate up.
        map.setOffset(340 << 8, 100 << 8);
        hero.posX = 410 << 8;
        hero.posY = 204 << 8;
        Monster crate = spawn(2, 3, 13, 410, 204);
        update(1);
        assertEquals(1, crate.phase);
        assertTrue(hero.carrying);
        // Moved 24 px right, the hero drops the crate after two updates. The next update puts the
        // crate right of 434 px, and within 40 more updates cratesLeft falls to 3 and the entry's
        // state becomes 3.
        hero.posX = 434 << 8;
        update(2);
        assertEquals("dropped near the point", 2, crate.phase);
        assertFalse(hero.carrying);
        update(1);
        assertTrue("glides toward the point from its left", crate.x > 434 << 8);
        update(40);
        assertEquals(3, hero.cratesLeft);
        assertEquals(3, monsters.states[2]);

        map.setOffset(0, 0);
        hero.posX = hero.posY = 120 << 8;
        crate = spawn(3, 3, 13, 120, 120);
        update(1);
        // Setting speed to 100 on a carried crate ends it in phase 3 on the next update, with the
        // hero's health at 0.
        crate.speed = 100;
        update(1);
        assertEquals("time ran out", 3, crate.phase);
        assertEquals(0, hero.health);
    }

    @Test
    public void enemiesChaseChargeFireAndDie() {
        Monster chaser = spawn(0, 6, 1, 120, 60);
        // At y 250 px the chaser is 130 px from the hero and stays in phase 0. At 150 px (30 px
        // away) it switches to phase 1 and keeps it after moving back.
        chaser.y = 250 << 8;
        update(1);
        assertEquals(0, chaser.phase);
        chaser.y = 150 << 8;
        update(1);
        chaser.y = 250 << 8;
        update(1);
        assertEquals("latched within 120 px", 1, chaser.phase);
        chaser.active = false;

        Monster block = spawn(1, 11, 7, 60, 150);
        // A power-20 shot leaves hp at 60 after two updates; a power-60 shot from the same spot
        // ends the monster with state 3.
        shots.spawn(layer, 20, 0, 60 << 8, 138 << 8, 61 << 8, 138 << 8);
        update(2);
        assertEquals("light shots heal back", 60, block.hp);
        shots.spawn(layer, 60, 0, 60 << 8, 138 << 8, 61 << 8, 138 << 8);
        update(40);
        assertEquals("a heavy shot breaks it", 3, monsters.states[1]);

        Monster boss = spawn(2, 16, 17, 60, 60);
        // After 20 updates the behavior-16 monster is in phase 1, and 8 more updates are enough
        // for an enemy shot to be active.
        update(20);
        assertEquals(1, boss.phase);
        update(8);
        boolean fired = false;
        for (int i = 0; i < 9; i++)
            fired |= enemyShots.active[i];
        assertTrue("the patrol fires in its second phase", fired);
        boss.active = false;

        // With sound on and currentSound cleared, one soundPlayer.update after the kill makes
        // sound 1 current.
        game.soundOn = true;
        SoundPlayer.currentSound = null;
        Monster walker = spawn(3, 1, 2, 60, 150);
        // killCount is reset so that the single kill reads 1.
        monsters.killCount = 0;
        shots.spawn(layer, 40, 0, 60 << 8, 142 << 8, 61 << 8, 142 << 8);
        update(1);
        assertEquals(0, walker.hp);
        game.soundPlayer.update();
        assertTrue("the kill sound", SoundPlayer.currentSound == game.soundPlayer.getSound(1));
        update(30);
        assertFalse("gone after its death animation", walker.active);
        assertEquals(3, monsters.states[3]);
        assertEquals(1, monsters.killCount);
    }
}
