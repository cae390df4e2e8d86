/*
 * Runs one stage of play. init builds the map view, sprite sets, monster manager, two shot pools
 * and the hero from the stage's levelConfig row. update then advances them in a fixed order each
 * tick, and paint draws the map beneath the composited sprite layer. update does nothing until
 * init has set started, and paint draws nothing until an unpaused update has set drawn. Leaving
 * the stage always happens inside update: it stops the canvas loop and picks the next menu state,
 * and the actionType 2 ending also adds score and moves the saved start level on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Level controller: initialization, update loop, rendering
public class Level {
    /**
     * One row per stage, indexed by stage, so stage must be 0 to 9. Entries 0, 1 and 3 go to the
     * Actor constructor, and entry 2 goes to MapView, which adds one to it for the palette index.
     */
    private static int[][] levelConfig = {
        {2,2,0,4},
        {2,60,2,0},
        {2,2,1,4},
        {2,2,3,2},
        {14,9,0,6},
        {17,20,2,6},
        {2,6,1,2},
        {2,12,0,0},
        {18,15,3,6},
        {3,5,0,0}
    };
    Actor hero;
    private SpriteLayer spriteLayer;
    private MonsterManager monsters;
    private ShotPool heroShots;
    private ShotPool enemyShots;
    private MapView mapView;
    /**
     * started gates update until init has finished; drawn stays false until the first unpaused
     * update, and paint returns early until then.
     */
    private boolean started = false;
    private boolean drawn = false;
    /**
     * Set while paint runs; a paint call that finds it already set clears it and draws nothing.
     */
    private boolean painting = false;
    public boolean dirty = false;
    private Font font;
    private boolean paused = false;
    private boolean finished = false;
    /**
     * Highlighted pause row, 0 or 1; confirming while on 1 sets finished.
     */
    private int pauseCursor = 0;
    private int viewHeight;
    private int viewWidth;
    int stage;
    /**
     * Grows by 384 each unpaused update and sets the time bonus once an actionType 2 timer runs
     * out.
     */
    public int elapsed;
    GameCanvas game;
    boolean firstFrame;

    public Level(int stage) {
        this.stage = stage;
    }

    public void init(GameCanvas canvas) {
        game = canvas;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        viewHeight = game.screenHeight;
        viewWidth = game.screenWidth;
        elapsed = 0;
        mapView = new MapView(game, stage, levelConfig[stage]);
        spriteLayer = new SpriteLayer(game);
        // Sets 0, 6, 7 and 8 load for every stage, with only set 0 given the true flag; the stage
        // branches below add their own sets.
        spriteLayer.loadSpriteSet(0, true);
        spriteLayer.loadSpriteSet(6, false);
        spriteLayer.loadSpriteSet(7, false);
        spriteLayer.loadSpriteSet(8, false);
        if(stage == 0) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(9, false);
        }
        if(stage == 1) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(2, false);
            spriteLayer.loadSpriteSet(3, false);
        }
        if(stage == 2) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(2, false);
            spriteLayer.loadSpriteSet(10, false);
        }
        if(stage == 3) spriteLayer.loadSpriteSet(4, false);
        if(stage == 4) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(2, false);
            spriteLayer.loadSpriteSet(11, false);
        }
        if(stage == 5) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(2, false);
            spriteLayer.loadSpriteSet(5, false);
            spriteLayer.loadSpriteSet(11, false);
        }
        if(stage == 6) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(2, false);
        }
        if(stage == 7) spriteLayer.loadSpriteSet(1, false);
        if(stage == 8) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(2, false);
            spriteLayer.loadSpriteSet(12, false);
        }
        if(stage == 9) {
            spriteLayer.loadSpriteSet(1, false);
            spriteLayer.loadSpriteSet(13, false);
        }
        monsters = new MonsterManager(spriteLayer);
        // Only stage 7 widens the monster range and starts the hero with mode 4; in update, stage
        // 6 scrolls sideways and stage 9 pins offsetY to 0.
        if(stage == 7) monsters.expandRange();
        heroShots = new ShotPool();
        heroShots.init(spriteLayer);
        enemyShots = new ShotPool();
        enemyShots.init(spriteLayer);
        int mode = 0;
        if(stage == 7) mode = 4;
        hero = new Actor(game, spriteLayer, mapView,
                levelConfig[stage][0], levelConfig[stage][1],
                0, (byte)mode, levelConfig[stage][3]);
        // Offsets are fixed point with 8 fractional bits, like hero.posX, so half the screen is
        // shifted left 8 to centre the hero: a 176-pixel-wide screen subtracts 88 << 8 = 22528
        // from posX.
        mapView.offsetX = hero.posX - (((canvas.screenWidth >> 1) << 8));
        mapView.offsetY = hero.posY - (((canvas.screenHeight >> 1) << 8));
        // Activation runs once here with the starting offsets, ahead of the call made in every
        // update.
        monsters.updateActivation(mapView, monsters.getSpawnData(stage));
        // In stages 4 and 5, killsLeft is a countdown lowered by kills each update. Reaching 0, or
        // passing it with two kills in one update, starts the hero's win.
        if(stage == 4 || stage == 5)
            hero.killsLeft = monsters.countFlagged(monsters.getSpawnData(stage));
        firstFrame = true;
        started = true;
    }

    public void update(int delta) {
        if (!started)
            return;
        // While paused, only the pause menu reacts, and elapsed and the game objects stay
        // unchanged. Keys in mask 0x210 confirm the cursor row, and a finished flag set here is
        // acted on by the next update, once paused is false.
        if (paused) {
            int keys = game.getPressedKeys();
            if ((keys & 0x210) != 0) {
                paused = false;
                if (pauseCursor == 1)
                    finished = true;
            } else if ((keys & GameCanvas.BUTTON_DOWN) != 0) {
                pauseCursor = 1;
            } else if ((keys & GameCanvas.BUTTON_UP) != 0) {
                pauseCursor = 0;
            }
        } else {
            // At 384 per update, elapsed / 0xf00 grows by one every ten updates.
            elapsed += 384;
            // Targeting, hero movement and the camera run before monsters and shots, so those see
            // the hero's new position and the new offsets.
            hero.setTargetIndex(monsters.findNearest(hero.posX, hero.posY));
            hero.retargetIfNeeded(monsters);
            hero.updateDirection(spriteLayer, monsters, stage != 7);
            // In stage 6 the hero is pushed right before its update and clamped to the view after
            // it. The camera X then follows hero.scrollOffset instead of the eased scroll.
            if(stage == 6)
                hero.scrollRight();
            hero.update(spriteLayer, monsters, heroShots, enemyShots);
            if(stage == 6)
                hero.clampToView();
            mapView.scroll(hero.posX, hero.posY, hero.direction);
            if(stage == 9)
                mapView.offsetY = 0;
            if(stage == 6)
                mapView.setOffset(hero.scrollOffset, mapView.offsetY);
            // Zeroed each update before updateMonsters runs; getKillCount is read after it for the
            // stage 4 and 5 countdown.
            monsters.killCount = 0;
            // While actionType is 2, activation, monsters and both shot pools are frozen; only the
            // hero keeps updating until its timer reaches 0.
            if(hero.actionType != 2) {
                monsters.updateActivation(mapView, monsters.getSpawnData(stage));
                heroShots.updateAll(mapView, spriteLayer, hero);
                monsters.updateMonsters(mapView, hero, heroShots, enemyShots);
                enemyShots.updateAll(mapView, spriteLayer, hero);
            }
            drawn = true;
            // While game.game.paused is set, the star key starts the hero's win at once.
            if(game.game.paused && (game.getPressedKeys() & GameCanvas.KEY_STAR) != 0)
                hero.startWin();
            if(stage == 4 || stage == 5) {
                hero.killsLeft -= monsters.getKillCount();
                if(hero.killsLeft <= 0)
                    hero.startWin();
            }
            // Ends the stage when an actionType 1 timer has run out, or when quit was chosen in
            // the pause box. A score above submittedScore goes to menu state 12, with
            // textTable[37] followed by the score as the message; otherwise play returns to the
            // main menu state.
            if(hero.actionType == 1 && hero.actionTimer == 0 || finished) {
                game.stopLoop();
                game.pendingScreen = 0;
                if(TorrenteMidlet.score > TorrenteMidlet.submittedScore) {
                    game.messageText = (new StringBuffer()).append(game.textTable[37]).append(TorrenteMidlet.score).toString();
                    game.game.setMenuState(12);
                } else {
                    game.game.setMenuState(game.getMainMenuState());
                }
            }
            if(hero.actionType == 2 && hero.actionTimer == 0) {
                // Time bonus is 300 minus one per 3840 elapsed, floored at 0, then scaled to
                // 0..500. After 1000 updates, elapsed is 384000 and 384000 / 3840 = 100, so the
                // bonus is 200, which scales to 200 * 500 / 300 = 333. That is added after a base
                // of 1000 plus 100 per difficulty step.
                int bonus = 300 - elapsed / 0xf00;
                if(bonus < 0) bonus = 0;
                bonus = (bonus * 500) / 300;
                TorrenteMidlet.score += 1000 + 100 * TorrenteMidlet.instance.difficulty;
                TorrenteMidlet.score += bonus;
                if(advanceLevel()) {
                    game.stopLoop();
                    game.pendingScreen = 0;
                    game.game.setMenuState(6);
                } else {
                    game.stopLoop();
                    game.pendingScreen = 0;
                    game.game.setMenuState(9);
                }
            }
            // Right soft key opens the pause box with the cursor reset to the first row.
            if((game.getPressedKeys() & GameCanvas.KEY_RIGHT_SOFT) != 0) {
                paused = true;
                pauseCursor = 0;
            }
        }
        dirty = false;
    }

    /**
     * Moves startLevel on by one, wrapping to 0 after the tenth, and saves. Returns false only on
     * the wrap (startLevel 9), which sends the menu to state 9 instead of 6.
     */
    boolean advanceLevel() {
        // game.game.level is set to the new startLevel as well before save is called.
        int lvl = game.game.startLevel;
        boolean hasNext;
        if(++lvl == 10) {
            game.game.startLevel = 0;
            hasNext = false;
        } else {
            game.game.startLevel = lvl;
            hasNext = true;
        }
        game.game.level = game.game.startLevel;
        game.game.save();
        return hasNext;
    }

    public void paint(Graphics g) {
        // Returning on !drawn below leaves painting set, so the following call clears it and
        // returns too.
        if (painting) {
            painting = false;
            return;
        }
        painting = true;
        if (!drawn) {
            return;
        }
        if (firstFrame) {
            firstFrame = false;
        }
        // The bottom 16 pixels stay outside the play area; MapView uses the same screenHeight - 16
        // bound.
        g.setClip(0, 0, viewWidth, viewHeight - 16);
        g.clipRect(0, 0, viewWidth, viewHeight - 16);
        mapView.paint(g);
        // Hero, monsters and shots are placed into spriteLayer first and then composited by
        // spriteLayer.paint, over the map just drawn.
        hero.draw(spriteLayer, mapView);
        monsters.placeSprites(mapView, hero.getTargetIndex());
        heroShots.drawAll(mapView, spriteLayer);
        enemyShots.drawAll(mapView, spriteLayer);
        spriteLayer.paint(g);
        if (paused) {
            // Pause box is 64 by 30, centred in the play area: a title row over two 10-pixel
            // option rows. The cursor row is refilled yellow at py + 10 for cursor 0 and py + 20
            // for cursor 1. setColor uses only the low 24 bits, so the top byte in these colours
            // has no effect.
            int px = (viewWidth >> 1) - 32;
            int py = ((viewHeight - 16) >> 1) - 15;
            g.setColor(0xff000000);
            g.fillRect(px, py, 64, 10);
            g.setColor(0xffffffff);
            g.fillRect(px, py + 10, 64, 20);
            g.setColor(0x00ffff00);
            g.fillRect(px, py + (pauseCursor + 1) * 10, 64, 10);
            g.setFont(font);
            g.setColor(0x00ffffff);
            g.drawString(game.textTable[26], viewWidth >> 1, py + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0x00000000);
            g.drawString(game.textTable[27], viewWidth >> 1, py + 1 + 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString(game.textTable[28], viewWidth >> 1, py + 1 + 20, Graphics.HCENTER | Graphics.TOP);
        }
        painting = false;
    }
}
