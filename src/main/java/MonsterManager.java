/*
 * Spawns, updates and draws up to four monsters at a time from spawn lists read once from a binary
 * resource. updateActivation walks a null-terminated spawn list and, for points in state 0 near
 * the view, claims a free pool slot through spawnMonster. updateMonsters runs each active slot
 * through updateMonster, which dispatches on monster.state to a behaviour method and then retires
 * monsters that leave the far range or run out of hp, writing the spawn point's new state.
 * Positions are fixed point with 256 units per pixel. Monster.index links a pooled monster back to
 * its spawn-list entry in states, slots and distances.
 */
import java.io.InputStream;

public class MonsterManager {
    /**
     * Fixed pool of four slots; a slot is free while its active flag is false, and spawnMonster
     * takes the lowest free one.
     */
    Monster[] monsters;
    /**
     * One sprite shared by every carried crate for its countdown overlay; updateCrate shows it
     * only in phase 1, and actor.carrying keeps a second crate from being picked up meanwhile.
     */
    int[] countdownSprites;
    /**
     * Per spawn-point state, indexed by position in the spawn list: 0 waits to spawn, 1 has a live
     * monster, and 2 or 3 are written by setState on retirement. updateActivation moves 2 back to
     * 0 once the point is beyond the far box, while 3 stays; the 40 entries cap a list at 40
     * points.
     */
    int[] states;
    /**
     * Pool slot given to each spawn point by spawnMonster; it stays -1 until the point first
     * spawns.
     */
    int[] slots;
    /**
     * Last score from findNearest per spawn point, starting at the 8388607 sentinel; an entry
     * changes only when findNearest gets a valid score for it.
     */
    int[] distances;
    /**
     * Raised in updateMonsters when a monster whose type has bit 2 set retires into state 3.
     */
    int killCount;
   
    /**
     * Margins around the visible area in fixed point: 4096 is 16 pixels and 12288 is 48. The near
     * margin decides spawning, the far one retirement.
     */
    private int nearRange;
    private int farRange;
    private int screenWidth;
    private int screenHeight;
    private GameCanvas engine;
    /**
     * Shared by all instances and filled by the first constructor: up to ten spawn lists, each a
     * null-terminated array of {x, y, behaviour, type} records.
     */
    private static int[][][] spawnData = null;
    SpriteLayer layer;
    int spawnCount = 0;
    int spawnIndex = 0;
   

    /**
     * One row per type, chosen by monster.type. In column 0, bit 0 makes a monster take shot
     * damage and be targetable by findNearest, bit 1 sends its retired point to state 3 instead of
     * 2, and bit 2 counts it in countFlagged and killCount. Column 2 goes to checkHitAll, column 3
     * is the sprite image, column 5 the box height above the base y and column 6 the box width
     * centred on x.
     */
    static int[][] typeTable = { 
    		{0, 0, 0, 0, 7, 3072, 4096}, 
    		{1, 40, 0, 1, 3, 4096, 4096}, 
    		{7, 40, 0, 1, 3, 4096, 4096}, 
    		{1, 40, 0, 2, 3, 4096, 4096}, 
    		{7, 40, 0, 2, 3, 4096, 4096},
            {0, 1, 0, 3, 2, 4096, 4096}, 
            {0, 1, 0, 4, 5, 4096, 4096}, 
            {3, 60, 0, 5, 0, 6144, 0x3000}, 
            {2, 100, 0, 8, 3, 8192 >> 2, 8192 >> 2}, 
            {2, 100, 0, 8, 0, 8192 >> 2, 8192 >> 2}, 
            {2, 100, 0, 7, 0, 8192 >> 2, 8192 >> 2},
            {0, 100, 0, 11, 1, 8192 >> 2, 8192 >> 2}, 
            {2, 100, 0, 10, 1, 8192 >> 2, 8192 >> 2}, 
            {2, 100, 0, 9, 2, 8192 >> 2, 8192 >> 2}, 
            {3, 100, 0, 6, 0, 8192 >> 2, 8192 >> 2},
            {0, 100, 0, 8, 2, 8192 >> 2, 8192 >> 2}, 
            {2, 100, 0, 12, 1, 8192 >> 2, 8192 >> 2}, 
            {(1 << 0), 1000, 0, 13, 1, 0x1000, 0x1000}
    		};
   
    /**
     * Animation numbers indexed by [monster.anim][direction], eight directions per row; the
     * wanderer uses row 0 while standing and row 1 while moving.
     */
    int[][] idleFrames = {
    		{3, 2, 4, 0, 1, 0, 4, 2},
            {9, 8, 10, 6, 7, 6, 10, 8}
     };
    /**
     * Only row 0 exists, so updateWalker sets anim to 0 before using it.
     */
    int[][] chaseFrames = {
    		{3, 2, 4, 0, 1, 0, 4, 2}
     };
    /**
     * Single-row tables that updateChaser reads with anim 0 through the masked direction from
     * updateFrameFor.
     */
    int[][] horizontalFrames = {
    		{-1, 1, 2, 0, -1, 0, 2, 1}
     };
    int[][] verticalFrames = {
    		{5, 4, -1, 1, 2, 1, -1, 4}
     };
    /**
     * Parallel to the direction index: directions 5, 6 and 7 draw the sprite mirrored.
     */
    boolean[] flipFlags = {
    		false, false, false, false,
            false, true, true, true
    };

    /**
     * Loads the shared spawn data on first use, then creates every pool and overlay sprite hidden,
     * so they exist before play starts.
     */
    public MonsterManager(SpriteLayer layer) {
        this.layer = layer;
        this.engine = layer.canvas;
        // spawnData is assigned before reading, so this block runs at most once; an exception
        // stops the read and leaves the remaining lists null.
        if (MonsterManager.spawnData == null) {
            try {
                MonsterManager.spawnData = new int[10][][];
                // values are stored as little-endian 16-bit numbers
                final InputStream openResource = layer.canvas.openResource("/StartMonsters.bin", 0);
                final short n = (short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8));
                // The second header value gives the number of spawn lists to read.
                final short n2 = (short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8));
                for (int i = 0; i < n2; ++i) {
                    // Each list starts with its size in bytes; a record is four 16-bit values,
                    // eight bytes, so a size of 48 gives 6 records. One extra element holds the
                    // null terminator.
                    final int n3 = (short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8)) / 8;
                    MonsterManager.spawnData[i] = new int[n3 + 1][];
                    int j;
                    for (j = 0; j < n3; ++j) {
                        MonsterManager.spawnData[i][j] = new int[4];
                        // Coordinates are scaled by 24/256 and then made fixed point: a stored 512
                        // becomes 48 pixels, which is 12288. The short cast makes stored values
                        // above 32767 negative.
                        MonsterManager.spawnData[i][j][0] = ((short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8)) * 24 / 256 << 8);
                        MonsterManager.spawnData[i][j][1] = ((short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8)) * 24 / 256 << 8);
                        MonsterManager.spawnData[i][j][2] = (short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8));
                        MonsterManager.spawnData[i][j][3] = (short)((openResource.read() & 0xFF) + ((openResource.read() & 0xFF) << 8));
                    }
                    // Terminator that updateActivation and countFlagged stop on.
                    MonsterManager.spawnData[i][j] = null;
                }
                openResource.close();
            }
            catch (Exception ex) {}
        }
        this.screenWidth = layer.canvas.screenWidth;
        this.screenHeight = layer.canvas.screenHeight;
        this.farRange = 12288;
        this.nearRange = 4096;
        this.monsters = new Monster[4];
        this.countdownSprites = new int[1];
        this.states = new int[40];
        this.distances = new int[40];
        this.slots = new int[40];
        // Every slot starts inactive with a hidden sprite, the same condition setState leaves it
        // in.
        for (int k = 0; k < 4; ++k) {
            final Monster monster = new Monster(layer);
            monster.active = false;
            monster.sprite = layer.addSprite(7);
            layer.setHidden(monster.sprite, true);
            this.monsters[k] = monster;
        }
        for (int l = 0; l < 1; ++l) {
            this.countdownSprites[l] = layer.addSprite(7);
            layer.setHidden(this.countdownSprites[l], true);
        }
        for (int n4 = 0; n4 < 40; ++n4) {
            this.states[n4] = 0;
            // Same sentinel that distanceScore returns for monsters that cannot be targeted.
            this.distances[n4] = 8388607;
            this.slots[n4] = -1;
        }
    }
    
    /**
     * Returns a null-terminated list for indexes 0 to 9; lists beyond the count in the resource
     * are null.
     */
    public int[][] getSpawnData(int index) {
    	return MonsterManager.spawnData[index];
    }

    /**
     * Widens the margins to 112 pixels for spawning and 144 for retiring; nothing in this class
     * narrows them again.
     */
    public void expandRange() {
        this.farRange = 36864;
        this.nearRange = 28672;
    }

    public boolean isActive(int i) {
        return this.states[i] == 1;
    }

    public int getSlot(int i) {
        return this.slots[i];
    }

    public int getDistance(int i) {
        return this.distances[i];
    }

    public int getKillCount() {
        return this.killCount;
    }

    /**
     * Counts records in a null-terminated spawn list whose type has bit 2 set, the bit that also
     * makes updateMonsters raise killCount.
     */
    public int countFlagged(int[][] array) {
        int result = 0;
        for (int index = 0; array[index] != null; ++index) {
            if ((MonsterManager.typeTable[array[index][3]][0] & (1 << 2)) != 0x0) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Builds two boxes around the view: points in state 0 strictly inside the near box are
     * spawned, and points in state 2 beyond the far box go back to 0 so they can spawn again.
     * States 1 and 3 are left alone.
     */
    public void updateActivation(MapView mapView, int[][] array) {
        int offsetX = mapView.offsetX;
        int offsetY = mapView.offsetY;
        // Right and bottom edges in fixed point; the bottom leaves out the last 16 pixel rows,
        // while updateMonsters adds 16.
        int n = offsetX + (this.screenWidth << 8);
        int n2 = offsetY + (this.screenHeight - 16 << 8);
        int nearRange = offsetX - this.nearRange;
        int nearRange2 = offsetY - this.nearRange;
        int nearRange3 = n + this.nearRange;
        int nearRange4 = n2 + this.nearRange;
        int farRange = offsetX - this.farRange;
        int farRange2 = offsetY - this.farRange;
        int farRange3 = n + this.farRange;
        int farRange4 = n2 + this.farRange;
        // Only the left and top edges are clamped at 0. Since the tests below are strict, a point
        // with x of 0 lies outside a clamped near box.
        if (nearRange < 0) {
            nearRange = 0;
        }
        if (nearRange2 < 0) {
            nearRange2 = 0;
        }
        if (farRange < 0) {
            farRange = 0;
        }
        if (farRange2 < 0) {
            farRange2 = 0;
        }
        for (int i = 0; array[i] != null; ++i) {
            final int n3 = i;
            if (this.states[n3] == 0) {
                final int n4 = array[n3][0];
                final int n5 = array[n3][1];
                // If all slots are busy spawnMonster returns -1 and the state stays 0, so the
                // point is tried again on the next call.
                if (n4 > nearRange && n4 < nearRange3 && n5 > nearRange2 && n5 < nearRange4) {
                    final int spawnMonster = this.spawnMonster(n3, array[n3][2], array[n3][3], array[n3][0], array[n3][1]);
                    if (spawnMonster != -1) {
                        this.states[n3] = 1;
                        this.slots[n3] = spawnMonster;
                    }
                }
            }
            else if (this.states[n3] == 2) {
                final int n6 = array[n3][0];
                final int n7 = array[n3][1];
                // A retired point becomes spawnable only once it is beyond the far box, so it
                // cannot respawn while still close to the view.
                if (n6 < farRange || n6 > farRange3 || n7 < farRange2 || n7 > farRange4) {
                    this.states[n3] = 0;
                }
            }
        }
    }

    /**
     * Hands the spawn-list index to init on the first inactive slot and returns that slot, or -1
     * when all four are active.
     */
    public int spawnMonster(int index, int behavior, int type, int x, int y) {
        boolean placed = false;

        int i = 0;
        while (!placed && i < 4) {
            if (!monsters[i].active) {
                placed = true;
            } else {
                ++i;
            }
        }
        if (placed && i < 4) {
            monsters[i].init(index, behavior, type, x, y);
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Runs each active slot once. A monster retired during its update may raise killCount; the
     * others get the inView flag that distanceScore requires, from a box one screen plus 16 pixel
     * rows tall.
     */
    public void updateMonsters(MapView map, Actor actor, ShotPool shotPool, ShotPool shotPool2) {
        int n = map.offsetX;
        int n2 = map.offsetY;
        int n3 = n + (this.screenWidth << 8);
        int n4 = n2 + (this.screenHeight + 16 << 8);
        int n5 = n - this.farRange;
        int n6 = n2 - this.farRange;
        int n7 = n3 + this.farRange;
        int n8 = n4 + this.farRange;
        for (int i = 0; i < 4; ++i) {
            if (this.monsters[i].active) {
                this.updateMonster(this.monsters[i], map, actor, shotPool, shotPool2, n5, n6, n7, n8);
                if (!this.monsters[i].active) {
                    // setState already ran inside updateMonster, so states holds the new state. A
                    // monster retired by leaving the far box has state 0 and is not counted.
                    if ((MonsterManager.typeTable[this.monsters[i].type][0] & 1 << 2) != 0x0 && this.states[this.monsters[i].index] == 3) {
                        ++this.killCount;
                    }
                }
                else {
                    final int x = this.monsters[i].x;
                    final int y = this.monsters[i].y;
                    final int n9 = MonsterManager.typeTable[this.monsters[i].type][6];
                    final int n10 = MonsterManager.typeTable[this.monsters[i].type][5];
                    // x is the monster's centre and y its base: it is out of view when its width
                    // covers no visible column, its base is at or above the top edge, or its top
                    // is at or below the bottom edge.
                    if (x + (n9 >> 1) <= n || x - (n9 >> 1) >= n3 || y <= n2 || y - n10 >= n4) {
                        this.monsters[i].inView = false;
                    }
                    else {
                        this.monsters[i].inView = true;
                    }
                }
            }
        }
    }

    /**
     * Scores each slot against (x, y), stores valid scores in distances by spawn index, and
     * returns the spawn index, not the slot, of the lowest score. Equal scores keep the earlier
     * slot; -1 means nothing could be targeted.
     */
    int findNearest(int x, int y) {
        int score = 8388607;
        int result = -1;

        for (int i = 0; i < 4; i++) {
            int currentScore = distanceScore(monsters[i], x, y);
            if (currentScore != 8388607) {
                distances[monsters[i].index] = currentScore;
                if (currentScore < score) {
                    score = currentScore;
                    result = monsters[i].index;
                }
            }
        }

        return result;
    }

    void placeSprites(MapView view, int iterations) {
        for (int i = 0; i < 4; i++) {
            drawMonster(monsters[i], view, iterations, distances[monsters[i].index]);
        }
    }

    /**
     * Runs the behaviour for monster.state, then decides retirement. The far box arrives as left,
     * top, right, bottom, but isOutOfView takes left, right, top, bottom, hence the reordered
     * arguments.
     */
    public void updateMonster(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool, final ShotPool shotPool2, final int n, final int n2, final int n3, final int n4) {
        switch (monster.state) {
            case 0: {
                this.updateWanderer(monster, mapView, actor, shotPool2);
                break;
            }
            case 1: {
                this.updateWalker(monster, mapView, actor, shotPool2);
                break;
            }
            case 2: {
                this.updateItem(monster, mapView, actor, shotPool2);
                break;
            }
            case 3: {
                this.updateCrate(monster, mapView, actor, shotPool2);
                break;
            }
            case 4: {
                this.updateDropper(monster, mapView, actor, shotPool2);
                break;
            }
            case 5: {
                this.updateBomber(monster, mapView, actor, shotPool2);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                this.updateChaser(monster, mapView, actor, shotPool2);
                break;
            }
            case 10: {
                this.updateFlyer(monster, mapView, actor, shotPool2);
                break;
            }
            case 11: {
                this.updateCharge(monster, mapView, actor, shotPool2);
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                this.updateSweeper(monster, mapView, actor, shotPool2);
                break;
            }
            case 16: {
                this.updatePatrol(monster, mapView, actor, shotPool2);
                break;
            }
        }
        if (!monster.active) {
            return;
        }
        // State 0 lets updateActivation spawn the point again once it comes near.
        if (this.isOutOfView(monster, n, n3, n2, n4)) {
            this.setState(monster, 0);
        }
        else if ((MonsterManager.typeTable[monster.type][0] & 1 << 0) != 0x0) {
            // Bit-0 types stay active with hp clamped at 0. The kill sound, queue(1), runs only on
            // the hit that takes hp from positive to 0 or below.
            if (monster.hp > 0) {
                final int computeDamage = this.computeDamage(monster, shotPool, MonsterManager.typeTable[monster.type][2]);
                monster.hp -= computeDamage;
                if (computeDamage != 0 && monster.hp <= 0) {
                    this.layer.canvas.game.soundPlayer.queue(1);
                }
            }
            if (monster.hp < 0) {
                monster.hp = 0;
            }
        }
        else if (monster.hp <= 0) {
            // Types without bit 0 take no shot damage here; their own update sets hp, as with the
            // -1 written on pickup, and they retire on that same call.
            this.setState(monster, ((MonsterManager.typeTable[monster.type][0] & 1 << 1) != 0x0) ? 3 : 2);
        }
    }

    /**
     * Records the spawn point's new state and frees the slot for spawnMonster. The sprite gets the
     * same setHidden(..., true) call as unused sprites at construction.
     */
    public void setState(final Monster monster, final int n) {
        this.states[monster.index] = n;
        monster.active = false;
        this.layer.setHidden(monster.sprite, true);
    }

    /**
     * Total damage the shot pool reports for this monster's box, using column 2 of the type row.
     */
    public int computeDamage(final Monster monster, final ShotPool shotPool, final int n) {
        return shotPool.checkHitAll(monster.x, monster.y, MonsterManager.typeTable[monster.type][5], MonsterManager.typeTable[monster.type][6], this.layer, n);
    }

    /**
     * Takes the box as left, right, top, bottom. A monster counts as out of view only when both
     * its home point and its current position lie outside.
     */
    public boolean isOutOfView(final Monster monster, final int n, final int n2, final int n3, final int n4) {
        final int x = monster.x;
        final int y = monster.y;
        final int homeX = monster.homeX;
        final int homeY = monster.homeY;
        if (homeX < n || homeX > n2 || homeY < n3 || homeY > n4) {
            if (x < n || x > n2 || y < n3 || y > n4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shifts each value to pixels before subtracting, so their fractions are dropped separately;
     * offY moves only the drawn position, not the depth key.
     */
    void drawMonster(final Monster monster, final MapView mapView, final int n, int n2) {
        if (!monster.active) {
            return;
        }
        final int n3 = (monster.x >> 8) - (mapView.offsetX >> 8);
        final int n4 = (monster.y >> 8) - (mapView.offsetY >> 8);
        this.layer.setPosition(monster.sprite, n3, n4 + (monster.offY >> 8));
        n2 = monster.y;
        // Clearing the fractional byte makes monsters on the same pixel row tie; the countdown
        // overlay uses +1 to sort just after them.
        n2 &= 0xFFFF00;
        this.layer.setDepth(monster.sprite, n2);
    }

    /**
     * Approximate distance: the larger axis gap plus half the smaller, or the 8388607 sentinel for
     * a monster that is inactive, out of view, without bit 0, or with no hp. For dx 3000 and dy
     * 4000 it gives 4000 + 1500 = 5500, against a true 5000.
     */
    public int distanceScore(final Monster monster, final int n, final int n2) {
        int n3 = 8388607;
        if (!monster.active) {
            return n3;
        }
        if (!monster.inView) {
            return n3;
        }
        if ((MonsterManager.typeTable[monster.type][0] & 1 << 0) == 0x0) {
            return n3;
        }
        if (monster.hp <= 0) {
            return n3;
        }
        n3 = n - monster.x;
        int n6 = n2 - monster.y;
        if (n3 < 0) {
            n3 = -n3;
        }
        if (n6 < 0) {
            n6 = -n6;
        }
        if (n3 > n6) {
            final int n7 = n3;
            n3 = n6;
            n6 = n7;
        }
        n3 = n6 + (n3 >> 1);
        return n3;
    }

    /**
     * Death animation for types that stay active at hp 0. Returns false for a living monster whose
     * anim differs from n, so the caller goes on. Otherwise it starts or advances animation n and
     * returns true, so the caller skips its normal work, and setRestState retires the monster when
     * the animation wraps.
     */
    private boolean setAnimation(final Monster monster, final int n) {
        if (monster.anim != n) {
            if (monster.hp <= 0) {
                monster.anim = n;
                monster.frame = 0;
                monster.timer = 0;
                this.layer.setAnimation(monster.sprite, n);
                this.layer.setLoop(monster.sprite, 0);
                return true;
            }
            return false;
        }
        else {
            // 384 per call against 2048 changes frame after six, five and then five calls as the
            // remainder carries over.
            if (this.advanceAnim(monster, 2048)) {
                this.setRestState(monster);
            }
            return true;
        }
    }

    /**
     * Retires with the same state choice updateMonster makes when hp reaches 0.
     */
    void setRestState(final Monster monster) {
        this.setState(monster, ((MonsterManager.typeTable[monster.type][0] & 1 << 1) != 0x0) ? 3 : 2);
    }

    /**
     * Adds 384 per call and moves one frame each time the timer reaches n, keeping the remainder;
     * with n of 768 that is a frame every two calls. Returns true only on the call that wraps back
     * to frame 0, and always pushes anim and frame to the sprite.
     */
    private boolean advanceAnim(final Monster monster, final int n) {
        boolean b = false;
        monster.timer += 384;
        if (monster.timer >= n) {
            ++monster.frame;
            if (monster.frame >= monster.layer.getFrameCount(monster.sprite)) {
                monster.frame = 0;
                b = true;
            }
            monster.timer -= n;
        }
        this.syncSprite(monster);
        return b;
    }

    private void syncSprite(final Monster monster) {
        monster.layer.setAnimation(monster.sprite, monster.anim);
        monster.layer.setFrame(monster.sprite, monster.frame);
    }

    /**
     * Changing the type also changes the image and the sizes and flags read from typeTable; both
     * death sequences switch to row 14.
     */
    private void setType(final Monster monster, final int type) {
        monster.type = type;
        monster.layer.setImage(monster.sprite, MonsterManager.typeTable[type][3]);
    }

    /**
     * Behaviour for state 11: vy serves as a dying flag and speed as a hop counter. While alive it
     * blocks the actor, putting the actor back at its previous position whenever the actor's box
     * overlaps its 48 by 24 pixel box.
     */
    public void updateCharge(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (monster.vy == 1) {
            if (this.advanceAnim(monster, 768)) {
                this.setRestState(monster);
            }
        }
        else if (monster.hp <= 0) {
            monster.vy = 1;
            this.setType(monster, 14);
            monster.anim = 0;
            monster.frame = 0;
            monster.timer = 0;
            this.syncSprite(monster);
        }
        else {
            // A hop lasts while speed is nonzero and raises the sprite by speed: from 1 it goes
            // 193, 385, 577, then stops at 0.
            if (monster.speed != 0) {
                monster.speed += 192;
                monster.offY = -monster.speed;
                if (monster.speed >= 512) {
                    monster.speed = 0;
                    monster.offY = 0;
                }
            }
            // hp below 60 is restored and starts a hop. Damage is applied in updateMonster after
            // this method, so only hits that take hp to 0 or below in one call kill it; smaller
            // hits just make it hop.
            if (monster.hp < 60) {
                monster.hp = 60;
                if (monster.speed == 0) {
                    monster.speed = 1;
                }
            }
            this.layer.setAnimation(monster.sprite, 0);
            if (this.withinBounds(monster.x, monster.y, 12288, 6144, actor.posX, actor.posY, 4096, 3072)) {
                actor.posX = actor.prevPosX;
                actor.posY = actor.prevPosY;
            }
        }
    }

    /**
     * Behaviour for state 16: alternates a 20-call rest (vy rising by 384 to 7680) with a 50-call
     * attack (to 19200). In the attack tryDash flips speed's sign after each shot, so the origin
     * alternates one width right and one width left of x.
     */
    public void updatePatrol(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        // startWin is called on every call while the death animation runs.
        if (this.setAnimation(monster, 0)) {
            actor.startWin();
            return;
        }
        switch (monster.phase) {
            case 0: {
                monster.anim = 1;
                this.layer.setLoop(monster.sprite, 1);
                monster.vy += 384;
                if (monster.vy >= 7680) {
                    monster.phase = 1;
                    monster.vy = 0;
                    monster.speed = 1;
                }
                break;
            }
            case 1: {
                monster.anim = 1;
                this.layer.setLoop(monster.sprite, 0);
                monster.speed = this.tryDash(monster, actor, shotPool, 2560, -2, monster.speed);
                monster.vy += 384;
                if (monster.vy >= 19200) {
                    monster.phase = 0;
                    monster.vy = 0;
                }
                break;
            }
        }
    }

    /**
     * Pickup behaviour: does nothing while the actor's health is 0 or below or the boxes do not
     * overlap. hp of -1 makes updateMonster retire it on this same call, since rows 8 to 11 lack
     * bit 0.
     */
    public void updateItem(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (actor.health <= 0) {
            return;
        }
        if (!this.inRange(monster, actor)) {
            return;
        }
        switch (monster.type) {
            case 8: {
                // Heals by 64 with a cap of 256, so 220 becomes 256.
                actor.health += 64;
                if (actor.health > 256) {
                    actor.health = 256;
                }
                break;
            }
            case 9: {
                // Types 9 to 11 each set an action mode with its own timer and reset the attack
                // timer.
                actor.actionMode = 1;
                actor.modeTimer = 15;
                actor.attackTimer = 0;
                break;
            }
            case 10: {
                actor.actionMode = 2;
                actor.modeTimer = 45;
                actor.attackTimer = 0;
                break;
            }
            case 11: {
                actor.actionMode = 3;
                actor.modeTimer = 5;
                actor.attackTimer = 0;
                break;
            }
        }
        monster.hp = -1;
    }

    /**
     * Behaviour for state 1: stands, faces the actor and shoots. Types 3 and 4 use chaseFrames and
     * tryFireFar with cost 2560; other types use idleFrames and tryFireMid with cost 6400.
     */
    public void updateWalker(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (monster.type == 3 || monster.type == 4) {
            if (this.setAnimation(monster, 5)) {
                return;
            }
            monster.anim = 0;
            this.updateFrame(monster, actor, this.chaseFrames, this.flipFlags);
            this.tryFireFar(monster, actor, shotPool, 2560, 2);
        }
        else {
            if (this.setAnimation(monster, 5)) {
                return;
            }
            monster.anim = 0;
            this.updateDefaultFrame(monster, actor);
            this.tryFireMid(monster, actor, shotPool, 6400, 1);
        }
    }

    /**
     * Behaviour for state 0: walks toward the actor, stays within 18432 (72 pixels) of home on
     * each axis, and shoots. lastX and lastY are saved first so any rejected move can be undone.
     */
    public void updateWanderer(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        monster.lastX = monster.x;
        monster.lastY = monster.y;
        if (this.setAnimation(monster, 5)) {
            return;
        }
        // Each axis moves and is undone on its own if the 16 by 16 pixel box is blocked, so the
        // monster can slide along a wall.
        monster.x += this.steerToward(monster.x, actor.posX);
        if (mapView.isBlocked(monster.x >> 8, monster.y >> 8, 16, 16)) {
            monster.x = monster.lastX;
        }
        monster.y += this.steerToward(monster.y, actor.posY);
        if (mapView.isBlocked(monster.x >> 8, monster.y >> 8, 16, 16)) {
            monster.y = monster.lastY;
        }
        // If either axis ends up more than 18432 from home, both axes are restored, including one
        // that moved legally.
        boolean b = false;
        int n = monster.x - monster.homeX;
        if (n < 0) {
            n = -n;
        }
        if (n > 18432) {
            b = true;
        }
        n = monster.y - monster.homeY;
        if (n < 0) {
            n = -n;
        }
        if (n > 18432) {
            b = true;
        }
        if (b) {
            monster.x = monster.lastX;
            monster.y = monster.lastY;
        }
        // Whether it moved decides the idle or walking row and whether the walk animation advances
        // or resets to frame 0.
        if (monster.x == monster.lastX && monster.y == monster.lastY) {
            monster.anim = 0;
        }
        else {
            monster.anim = 1;
        }
        this.tryFireMid(monster, actor, shotPool, 6400, 1);
        if (monster.x == monster.lastX && monster.y == monster.lastY) {
            monster.timer = (monster.frame = 0);
        }
        else {
            this.advanceAnim(monster, 768);
        }
        this.updateDefaultFrame(monster, actor);
        this.layer.setFrame(monster.sprite, monster.frame);
    }

    /**
     * Behaviour for states 12 to 15: slides along one axis over 96 pixels centred on home, timed
     * by the level clock, and shoots only at an actor ahead of it. States 12 and 13 move on x half
     * a cycle apart; 14 and 15 do the same on y.
     */
    public void updateSweeper(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (this.setAnimation(monster, 5)) {
            return;
        }
        int n = 0;
        switch (monster.state) {
            case 12: {
                final int aimOffset = this.getAimOffset(1);
                n = ((aimOffset >= 0) ? 2 : 6);
                // The offset's magnitude runs from 0 to 24576, so x sweeps from home - 12288 to
                // home + 12288 and back. A non-negative offset means x is growing and picks facing
                // 2; a negative one means shrinking and picks 6.
                monster.x = monster.homeX - 12288 + ((aimOffset < 0) ? (-aimOffset) : aimOffset);
                break;
            }
            case 13: {
                final int aimOffset2 = this.getAimOffset(-1);
                n = ((aimOffset2 >= 0) ? 2 : 6);
                monster.x = monster.homeX - 12288 + ((aimOffset2 < 0) ? (-aimOffset2) : aimOffset2);
                break;
            }
            case 15: {
                final int aimOffset3 = this.getAimOffset(1);
                // Same on y: growing y faces 4, shrinking y faces 0.
                n = ((aimOffset3 >= 0) ? 4 : 0);
                monster.y = monster.homeY - 12288 + ((aimOffset3 < 0) ? (-aimOffset3) : aimOffset3);
                break;
            }
            default: {
                final int aimOffset4 = this.getAimOffset(-1);
                n = ((aimOffset4 >= 0) ? 4 : 0);
                monster.y = monster.homeY - 12288 + ((aimOffset4 < 0) ? (-aimOffset4) : aimOffset4);
                break;
            }
        }
        monster.anim = 1;
        this.advanceAnim(monster, 768);
        this.updateFrameAt(monster, n, this.idleFrames, this.flipFlags);
        boolean b = false;
        final int n2 = monster.x - actor.posX;
        final int n3 = monster.y - actor.posY;
        // The actor counts as ahead when facing 2 sees it at larger x, 6 at smaller x, 4 at larger
        // y and 0 at smaller y; then the monster turns toward it and tries a shot costing 1280.
        switch (n) {
            case 0: {
                if (n3 > 0) {
                    b = true;
                    break;
                }
                break;
            }
            case 2: {
                if (n2 < 0) {
                    b = true;
                    break;
                }
                break;
            }
            case 4: {
                if (n3 < 0) {
                    b = true;
                    break;
                }
                break;
            }
            case 6: {
                if (n2 > 0) {
                    b = true;
                    break;
                }
                break;
            }
        }
        if (b) {
            this.updateDefaultFrame(monster, actor);
            this.tryFireMid(monster, actor, shotPool, 1280, 3);
        }
        // Writes the frame counted by advanceAnim after any animation change made above.
        this.layer.setFrame(monster.sprite, monster.frame);
    }

    /**
     * Turns the level clock into a triangle wave. p = (elapsed >> 8) & 255, a direction of -1
     * shifts p by half a cycle, and the result is 192 times p's distance from 0 around the cycle,
     * negative when p is 128 or more. p = 64 gives 12288; p = 192 gives -12288.
     */
    private int getAimOffset(final int n) {
        int n2 = this.layer.canvas.level.elapsed >> 8 & 0xFF;
        if (n == -1) {
            n2 = (n2 + 128 & 0xFF);
        }
        n2 &= 0xFF;
        int n3;
        if (n2 >= 128) {
            n3 = 256 - n2;
        }
        else {
            n3 = n2;
        }
        // The *24 and /24 cancel; with n3 at most 128 the largest product, about 75 million, fits
        // in an int.
        final int n4 = (n3 << 8) * 24 * 4 * 24 / 24;
        return ((n2 >= 128) ? (-(n4 * 2 / 256)) : (n4 * 2 / 256));
    }

    /**
     * The frame helpers share one pattern: a direction from 0 to 7 picks the animation in row
     * monster.anim and the matching flip flag. This one asks the actor for the direction,
     * updateFrameAt takes a fixed one and updateFrameFor one limited by a mask.
     */
    private void updateFrame(final Monster monster, final Actor actor, final int[][] array, final boolean[] array2) {
        final int directionTo = actor.directionTo(monster.x, monster.y, actor.posX, actor.posY);
        this.layer.setAnimation(monster.sprite, array[monster.anim][directionTo]);
        this.layer.setFlipped(monster.sprite, array2[directionTo]);
    }

    private void updateFrameAt(final Monster monster, final int n, final int[][] array, final boolean[] array2) {
        this.layer.setAnimation(monster.sprite, array[monster.anim][n]);
        this.layer.setFlipped(monster.sprite, array2[n]);
    }

    private void updateFrameFor(final Monster monster, final Actor actor, final int[][] array, final boolean[] array2, final int n) {
        final int directionMasked = actor.directionMasked(monster.x, monster.y, actor.posX, actor.posY, n);
        this.layer.setAnimation(monster.sprite, array[monster.anim][directionMasked]);
        this.layer.setFlipped(monster.sprite, array2[directionMasked]);
    }

    private void updateDefaultFrame(final Monster monster, final Actor actor) {
        this.updateFrame(monster, actor, this.idleFrames, this.flipFlags);
    }

    /**
     * Returns a step of 192 units, three quarters of a pixel, toward n2, or 0 within 4096 (16
     * pixels) on this axis, so the monster stops short of its target. From 10000 toward 20000 it
     * returns 192.
     */
    private int steerToward(final int n, final int n2) {
        int n3 = 0;
        int n4 = n2 - n;
        if (n4 < 0) {
            n4 = -n4;
        }
        if (n4 > 4096) {
            if (n2 > n) {
                n3 = 192;
            }
            else if (n2 < n) {
                n3 = -192;
            }
            return n3;
        }
        return 0;
    }

    /**
     * The fire helpers differ only in origin and the first spawn argument: tryFireNear shoots from
     * the base, tryFireMid and tryFireFar from half the height up, and tryFireFar passes 40
     * instead of 20.
     */
    private void tryFireNear(final Monster monster, final Actor actor, final ShotPool shotPool, final int n, final int n2) {
        this.tryFireProjectile(monster, actor, shotPool, n, n2, false, 0, 20);
    }

    private void tryFireMid(final Monster monster, final Actor actor, final ShotPool shotPool, final int n, final int n2) {
        this.tryFireProjectile(monster, actor, shotPool, n, n2, true, 0, 20);
    }

    private void tryFireFar(final Monster monster, final Actor actor, final ShotPool shotPool, final int n, final int n2) {
        this.tryFireProjectile(monster, actor, shotPool, n, n2, true, 0, 40);
    }

    /**
     * Returns n3 with its sign flipped after a shot, or unchanged when there was not enough ammo.
     */
    private int tryDash(final Monster monster, final Actor actor, final ShotPool shotPool, final int n, final int n2, final int n3) {
        if (this.tryFireProjectile(monster, actor, shotPool, n, n2, true, n3, 40)) {
            return -n3;
        }
        return n3;
    }

    /**
     * When ammo covers cost n it is spent and a shot goes toward a point 6 pixels above the actor;
     * otherwise ammo grows by 384, so a cost of 6400 needs 17 calls from empty. Returns whether a
     * shot was spawned.
     */
    private boolean tryFireProjectile(final Monster monster, final Actor actor, final ShotPool shotPool, final int n, final int n2, final boolean b, final int n3, final int n4) {
        if (monster.ammo >= n) {
            monster.ammo -= n;
            final int n5 = actor.posX;
            final int n6 = actor.posY - 1536;
            int n7 = monster.y;
            int n8 = monster.x;
            if (n3 != 0) {
                n8 += MonsterManager.typeTable[monster.type][6] * n3;
            }
            if (b) {
                n7 -= (MonsterManager.typeTable[monster.type][5] >> 1);
            }
            shotPool.spawn(this.layer, n4, n2, n8, n7, n5, n6);
            return true;
        }
        monster.ammo += 384;
        return false;
    }

    /**
     * Overlap of the monster's type box with a 16 by 12 pixel box at the actor's position.
     */
    private boolean inRange(final Monster monster, final Actor actor) {
        final int n = MonsterManager.typeTable[monster.type][6];
        final int n2 = MonsterManager.typeTable[monster.type][5];
        return this.withinBounds(monster.x, monster.y, n, n2, actor.posX, actor.posY, 4096, 3072);
    }

    /**
     * Overlap of box A (centre n, base n2, width n3, height n4) and box B (n5, n6, n7, n8), both
     * extending up from their base. Horizontally the centres may be at most half the summed widths
     * apart, since + binds before >>. Vertically B's base may sit up to A's height above A's base
     * or up to B's height below it: A at y 10000 with height 4096 and B at 7000 pass, since 3000
     * <= 4096.
     */
    private boolean withinBounds(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        int n9 = n5 - n;
        if (n9 < 0) {
            n9 = -n9;
        }
        if (n9 > n3 + n7 >> 1) {
            return false;
        }
        n9 = n6 - n2;
        return (n9 <= 0) ? (-n9 <= n4) : (n9 <= n8);
    }

    /**
     * Behaviour for states 6 to 9: faces the actor through a mask per state and fires tryFireNear
     * at cost 2560. Phase becomes 1 the first time the Manhattan distance falls below 30720, 120
     * pixels.
     */
    public void updateChaser(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (monster.phase == 0) {
            int n = monster.x - actor.posX;
            if (n < 0) {
                n = -n;
            }
            int n2 = monster.y - actor.posY;
            if (n2 < 0) {
                n2 = -n2;
            }
            if (n + n2 < 30720) {
                monster.phase = 1;
            }
        }
        monster.anim = 0;
        final int n3 = monster.state;
        boolean b = true;
        // Side rule, equality allowed: state 6 needs actor.posY <= monster.y, 7 actor.posY >=
        // monster.y, 8 actor.posX >= monster.x and 9 actor.posX <= monster.x.
        switch (n3) {
            case 6: {
                this.updateFrameFor(monster, actor, this.verticalFrames, this.flipFlags, 1);
                if (monster.y < actor.posY) {
                    b = false;
                    break;
                }
                break;
            }
            case 7: {
                this.updateFrameFor(monster, actor, this.verticalFrames, this.flipFlags, 2);
                if (monster.y > actor.posY) {
                    b = false;
                    break;
                }
                break;
            }
            case 8: {
                this.updateFrameFor(monster, actor, this.horizontalFrames, this.flipFlags, 4);
                if (monster.x > actor.posX) {
                    b = false;
                    break;
                }
                break;
            }
            case 9: {
                this.updateFrameFor(monster, actor, this.horizontalFrames, this.flipFlags, 8);
                if (monster.x < actor.posX) {
                    b = false;
                    break;
                }
                break;
            }
        }
        int n4 = monster.x - actor.posX;
        if (n4 < 0) {
            n4 = -n4;
        }
        int n5 = monster.y - actor.posY;
        if (n5 < 0) {
            n5 = -n5;
        }
        // The larger of the two axis gaps must be no more than 18432, 72 pixels.
        if (((n4 > n5) ? n4 : n5) > 18432) {
            b = false;
        }
        if (b) {
            this.tryFireNear(monster, actor, shotPool, 2560, -3);
        }
    }

    /**
     * Phase 0 waits for a touch while no other action holds the actor, 1 rides on the actor on a
     * countdown, 2 drops at the point (113664, 52224), 3 plays the death animation on the actor.
     */
    public void updateCrate(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        switch (monster.phase) {
            case 0: {
                // Only one crate can be held at once, since all carried crates share one overlay
                // sprite.
                if (actor.carrying) {
                    break;
                }
                if (this.inRange(monster, actor)) {
                    monster.phase = 1;
                    monster.vy = -768;
                    // Countdown: 40959 minus 192 per call runs out on the 214th call in phase 1;
                    // the overlay's scale, speed >> 12, starts at 9 and reaches 0 near the end.
                    monster.speed = 40959;
                    monster.x = actor.posX;
                    monster.y = actor.posY;
                    monster.offY = -6144;
                    actor.carrying = true;
                    break;
                }
                break;
            }
            case 1: {
                final int n = this.countdownSprites[0];
                // Delivery is checked before the countdown, so reaching the drop point on the last
                // call still counts.
                if (this.withinBounds(monster.x, monster.y, MonsterManager.typeTable[monster.type][6], MonsterManager.typeTable[monster.type][5], 113664, 52224, 4096, 4096)) {
                    monster.phase = 2;
                    monster.fallSpeed = -768;
                    actor.carrying = false;
                    this.layer.setHidden(n, true);
                    break;
                }
                // On timeout the actor's health is set to 0 and the type 14 animation plays at the
                // actor's position in phase 3.
                monster.speed -= 192;
                if (monster.speed < 0) {
                    monster.speed = 0;
                    monster.phase = 3;
                    this.layer.setHidden(n, true);
                    monster.x = actor.posX;
                    monster.y = actor.posY;
                    monster.offY = -4096;
                    this.setType(monster, 14);
                    monster.anim = 0;
                    monster.frame = 0;
                    monster.timer = 0;
                    this.syncSprite(monster);
                    actor.health = 0;
                    break;
                }
                // While carried, the crate follows the actor and bobs: vy gains 288 per call from
                // -768, and whenever offY sinks below -6144 it is pinned there and launched again,
                // rising about 3 pixels each time.
                monster.x = actor.posX;
                monster.y = actor.posY;
                monster.vy += 288;
                monster.offY += monster.vy;
                if (monster.offY > -6144) {
                    monster.offY = -6144;
                    monster.vy = -768;
                }
                // The overlay's animation, frame and scale are set through the layer's arrays
                // directly, the scale shrinking with the countdown.
                this.layer.animations[n] = 9;
                this.layer.frames[n] = 0;
                this.layer.scales[n] = (monster.speed >> 12);
                this.layer.setPosition(n, (monster.x >> 8) - (mapView.offsetX >> 8), (monster.y >> 8) + (monster.offY >> 8) - (mapView.offsetY >> 8));
                this.layer.setDepth(n, (monster.y & 0xFFFFFF00) + 1);
                this.layer.setHidden(n, false);
                break;
            }
            case 2: {
                // Dropping: offY first rises on fallSpeed -768, then falls as 128 is added per
                // call, while x and y close one eighth of the gap each call. Once the crate sinks
                // below its base alpha is 16 minus the pixels sunk, and at 16 pixels down it is
                // consumed.
                monster.offY += monster.fallSpeed;
                if (monster.offY >> 8 < 16) {
                    monster.fallSpeed += 128;
                    int n2 = monster.x - 113664;
                    if (n2 < 0) {
                        n2 = -n2;
                    }
                    if (n2 > 128) {
                        // The arithmetic shift keeps the step nonzero while the gap exceeds 128,
                        // for negative gaps too.
                        monster.x -= (monster.x - 113664 >> 3);
                    }
                    n2 = monster.y - 52224;
                    if (n2 < 0) {
                        n2 = -n2;
                    }
                    if (n2 > 128) {
                        monster.y -= (monster.y - 52224 >> 3);
                    }
                    if (monster.offY > 0) {
                        final byte alpha = (byte)(16 - (monster.offY >> 8));
                        this.layer.alphas[monster.sprite] = alpha;
                        break;
                    }
                    break;
                }
                else {
                    // Consumes the monster; startWin only when cratesLeft reaches exactly 0.
                    --actor.cratesLeft;
                    monster.hp = -1;
                    if (actor.cratesLeft == 0) {
                        actor.startWin();
                        break;
                    }
                    break;
                }
            }
            case 3: {
                // The death animation follows the actor until it wraps, then the crate retires.
                monster.x = actor.posX;
                monster.y = actor.posY;
                if (this.advanceAnim(monster, 768)) {
                    this.setRestState(monster);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Behaviour for state 5: hops in place, each hop taking five calls with offY at -320, -448,
     * -384, -128 and 320 before relaunching. Touching the actor consumes it.
     */
    public void updateBomber(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (monster.offY >= 0) {
            monster.vy = -512;
            monster.offY = 0;
        }
        monster.vy += 192;
        monster.offY += monster.vy;
        if (this.inRange(monster, actor)) {
            // startWin only when bombersLeft reaches exactly 0.
            --actor.bombersLeft;
            monster.hp = -1;
            if (actor.bombersLeft == 0) {
                actor.startWin();
            }
        }
    }

    /**
     * Same hop as updateBomber; touching the actor consumes it and lowers droppersLeft, which
     * updateFlyer waits on for level 2.
     */
    public void updateDropper(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        if (monster.offY >= 0) {
            monster.vy = -512;
            monster.offY = 0;
        }
        monster.vy += 192;
        monster.offY += monster.vy;
        if (this.inRange(monster, actor)) {
            --actor.droppersLeft;
            monster.hp = -1;
        }
    }

    /**
     * Behaviour for state 10: the updateBomber hop around a base of -6144, 24 pixels up, on levels
     * 1, 2, 3, 6 and 7, and around 0 otherwise; touching the actor calls startWin.
     */
    public void updateFlyer(final Monster monster, final MapView mapView, final Actor actor, final ShotPool shotPool) {
        int n = 0;
        // On level 2 it stays inert while droppersLeft is nonzero; updateDropper decrements
        // droppersLeft.
        if (this.layer.canvas.game.startLevel == 2) {
            if (actor.droppersLeft != 0) {
                this.layer.setHidden(monster.sprite, true);
                return;
            }
            this.layer.setHidden(monster.sprite, false);
        }
        if (this.layer.canvas.game.startLevel == 1 || this.layer.canvas.game.startLevel == 2 || this.layer.canvas.game.startLevel == 3 || this.layer.canvas.game.startLevel == 7 || this.layer.canvas.game.startLevel == 6) {
            n = -6144;
        }
        // With the raised base the relaunch happens once offY falls back to -6144, giving the same
        // hop shape higher up.
        if (monster.offY >= n) {
            monster.vy = -512;
            monster.offY = n;
        }
        monster.vy += 192;
        monster.offY += monster.vy;
        // On level 0 it only hops and never triggers startWin.
        if (this.layer.canvas.game.startLevel == 0) {
            return;
        }
        if (this.inRange(monster, actor)) {
            actor.startWin();
        }
    }
}
