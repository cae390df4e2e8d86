/**
 * Drives one keyboard-controlled actor and its status bar along the bottom of the screen.
 * Positions and velocities are pixels shifted left by 8, so 256 is one pixel and tile (3, 2)
 * starts at 18432, 12288. Each update call reads keys, moves and collides one axis at a time,
 * fires into a ShotPool toward the current monster target or along direction, takes damage from an
 * enemy ShotPool, picks the animation from animTable and flipTable, then calls syncSprite. init
 * builds the status sprites that syncSprite refreshes, and the prev fields record what was last
 * shown so a sprite is marked dirty when its value changes.
 */
public class Actor
{
    /**
     * Rows are animState: 0 standing, 1 moving, 2 set when actionType becomes 1, 3 set by
     * startWin. Columns are the eight directions. In rows 0 and 1, directions 5 to 7 reuse the
     * animations of 3 to 1 mirrored, as flipTable marks.
     */
    static final int[][] animTable = new int[][] {{3, 2, 4, 0, 1, 0, 4, 2}, {9, 8, 10, 6, 7, 6, 10, 8}, {5, 5, 5, 5, 5, 5, 5, 5}, {1, 1, 1, 1, 1, 1, 1, 1}};
    static final boolean[][] flipTable = new boolean[][] {{false, false, false, false, false, true, true, true}, {false, false, false, false, false, true, true, true}, {false, false, false, false, false, false, false, false}, {false, false, false, false, false, false, false, false}};
    /**
     * Indexed by a direction bit mask (1 up, 2 down, 4 right, 8 left) and gives direction 0 for
     * up, then clockwise, so 5 (up and right) gives 1 and 10 (down and left) gives 5; -1 marks
     * masks with no direction, such as 0 or up with down.
     */
    static final int[] dirFromMask = new int[] {-1, 0, 4, -1, 2, 1, 3, -1, 6, 7, 5, -1, -1, -1, -1, -1};
    GameCanvas game;
    SpriteLayer spriteLayer;
    MapView tileMap;
    private int screenHeight;
    private int screenWidth;
    /**
     * Fixed point with 8 fraction bits; prevPosX and prevPosY hold the values from the start of
     * the current update so a blocked move can be undone.
     */
    int posX;
    int prevPosX;
    /**
     * Change of position per update in the same units, kept within -960 to 960 (3.75 px) by
     * applyFriction.
     */
    int velX;
    int posY;
    int prevPosY;
    int velY;
    int kind;
    int spriteId;
    int healthBarSprite;
    boolean moving;
    /**
     * Raised by scrollRight in fixed point and capped just below the map width minus the screen
     * width.
     */
    int scrollOffset;
    int idleTimer;
    public boolean initialized;
    int topSprite;
    int healthFrameSprite;
    int counterFrameSprite;
    int weaponFrameSprite;
    int tensSprite;
    int onesSprite;
    int iconSprite;
    int weaponSprite;
    int frameTimer;
    int frameIndex;
    int animState;
    /**
     * Starts at -1 so the first update sees a change and restarts frameTimer and frameIndex.
     */
    int prevAnimState;
    int prevTargetIndex;
    /**
     * -1 means no target; other values go through MonsterManager.getSlot to find the monster.
     */
    int targetIndex;
    int cratesLeft;
    boolean carrying;
    int droppersLeft;
    int bombersLeft;
    int killsLeft;
    /**
     * 0 lets the actor move and fire. Types 1 and 2 count actionTimer down in updateAction.
     */
    byte actionType;
    int actionTimer;
    int health;
    /**
     * Weapon mode: 0, 1 and 3 fire one shot of damage 20, 40 or 60 per press, 2 starts a burst,
     * and 4 hides the weapon sprite and fires nothing.
     */
    byte actionMode;
    /**
     * Shots left before actionMode falls back to 0; a value of 0 means the mode does not run out.
     */
    short modeTimer;
    short attackTimer;
    int prevHealth;
    int prevDroppersLeft;
    int prevBombersLeft;
    int prevCratesLeft;
    int prevKillsLeft;
    int prevMode;
    /**
     * 0 is up and values go clockwise to 7; it picks the animTable column and the no-target aim.
     */
    int direction;
    int tickCount;

    /**
     * Sets every field that init and syncSprite read before init runs last: actionMode decides
     * whether the weapon sprite starts hidden and health sets the first bar length. The main
     * sprite takes its image and animation from columns 3 and 4 of the kind's row in
     * MonsterManager.typeTable.
     */
    public Actor(GameCanvas canvas, SpriteLayer layer, MapView map, int tileX, int tileY, int monsterKind, byte mode, int startDirection)
    {
        this.game = canvas;
        this.spriteLayer = layer;
        this.tileMap = map;
        this.screenHeight = this.game.screenHeight;
        this.screenWidth = this.game.screenWidth;
        // tileX * 24 is evaluated before the shift, so tile 3 gives 72 px, stored as 18432.
        this.posX = tileX * 24 << 8;
        this.prevPosX = this.posX;
        this.posY = tileY * 24 << 8;
        this.prevPosY = this.posY;
        this.velY = 0;
        this.velX = 0;
        this.scrollOffset = 0;
        this.idleTimer = 0;
        this.prevTargetIndex = -1;
        this.targetIndex = -1;
        this.actionType = 0;
        this.actionTimer = 0;
        this.carrying = false;
        // killsLeft is not set here and keeps its default of 0.
        this.cratesLeft = 4;
        this.droppersLeft = 9;
        this.bombersLeft = 9;
        this.kind = monsterKind;
        this.spriteId = layer.addSprite(MonsterManager.typeTable[this.kind][3]);
        layer.setAnimation(this.spriteId, MonsterManager.typeTable[this.kind][4]);
        this.animState = 0;
        this.prevAnimState = -1;
        this.health = 256;
        this.actionMode = mode;
        this.modeTimer = 0;
        this.attackTimer = 0;
        this.direction = startDirection;
        this.tickCount = 0;

        // When loadPending is set for this kind, its sheet is fetched through loadSheet before
        // any sprites are built.
        if (layer.loadPending[this.kind])
        {
            layer.sheets[this.kind] = layer.loadSheet(layer.sheetIds[this.kind]);
        }

        this.init();
    }

    // Accelerates while a key is held and slows down towards zero otherwise
    private int applyFriction(int velocity, int keys, int decKey, int incKey)
    {
        // decKey is tested first, so with both keys held the velocity goes down. A held key
        // changes it by 384 per call up to 960 either way; with no key it drifts 192 towards zero
        // and stops there rather than crossing, so 300 goes to 108 and then 0.
        if ((keys & decKey) != 0)
        {
            velocity -= 384;

            if (velocity < -960)
            {
                velocity = -960;
            }
        }
        else if ((keys & incKey) != 0)
        {
            velocity += 384;

            if (velocity > 960)
            {
                velocity = 960;
            }
        }
        else if (velocity > 0)
        {
            velocity -= 192;

            if (velocity < 0)
            {
                velocity = 0;
            }
        }
        else if (velocity < 0)
        {
            velocity += 192;

            if (velocity > 0)
            {
                velocity = 0;
            }
        }

        return velocity;
    }

    public boolean startWin()
    {
        // Action 2 with animation row 3; updateAction empties its 7680 timer in 20 updates.
        // Returns false and changes nothing while another action runs.
        return this.tryStart((byte)2, 3, 7680);
    }

    public boolean tryStart(byte type, int state, int timer)
    {
        // Only an idle actor accepts a new action, so tryStart never replaces a running one.
        if (this.actionType == 0)
        {
            this.actionType = type;
            this.actionTimer = timer;
            this.animState = state;
            return true;
        }
        else
        {
            return false;
        }
    }

    private void updateAction()
    {
        switch (this.actionType)
        {
            case 0:
            case 3:
                break;

            case 1:
            case 2:
                // Both timed types lose 384 per update and stop at 0: the 12800 set by the death
                // check takes 34 updates, as 33 leave 128 and the 34th clamps.
                this.actionTimer -= 384;

                if (this.actionTimer < 0)
                {
                    this.actionTimer = 0;
                }
        }
    }

    private boolean advanceFrame(SpriteLayer layer)
    {
        int lastFrame = this.frameIndex;
        // Adds 256 per call and steps a frame at each 768, so the frame changes every third call
        // and wraps at the sprite's frame count. Returns true only on the call that wraps back to
        // 0 from another frame.
        this.frameTimer += 256;

        if (this.frameTimer >= 768)
        {
            this.frameTimer -= 768;
            ++this.frameIndex;

            if (this.frameIndex >= layer.getFrameCount(this.spriteId))
            {
                this.frameIndex = 0;
            }
        }

        layer.setFrame(this.spriteId, this.frameIndex);

        if (this.frameIndex == 0 && lastFrame != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void scrollRight()
    {
        if (this.actionType == 0)
        {
            this.scrollOffset += 384;

            // The cap is checked in whole pixels and then stored as the largest fixed point value
            // below it: a 480 px map on a 240 px screen gives 61439.
            if (this.scrollOffset >> 8 >= this.tileMap.mapWidthPx - this.screenWidth)
            {
                this.scrollOffset = (this.tileMap.mapWidthPx - this.screenWidth << 8) - 1;
            }
        }
    }

    public void clampToView()
    {
        byte width = 16;

        // Pushes the actor left so its right half (8 px of the 16 px body) stays inside the view;
        // tileMap.offsetX is in the same fixed point units as posX.
        if (this.posX + (width << 8 >> 1) > this.tileMap.offsetX + (this.screenWidth << 8))
        {
            this.posX = this.tileMap.offsetX + (this.screenWidth << 8) - (width << 8 >> 1);
        }
    }

    public void update(SpriteLayer layer, MonsterManager monsters, ShotPool shots, ShotPool enemyShots)
    {
        boolean fire = false;
        int shotDamage = 20;
        ++this.tickCount;

        if (this.actionType == 0)
        {
            // Only checked while idle: health of 0 or less, or posX more than 8 px left of offsetX
            // so the whole body has scrolled off, starts action 1 with animation row 2. After that
            // the movement, firing and damage steps below are skipped.
            if (this.health <= 0 || this.posX + 2048 < this.tileMap.offsetX)
            {
                this.actionType = 1;
                this.actionTimer = 12800;
                this.animState = 2;
            }
        }
        else
        {
            this.updateAction();
        }

        // Saved before moving so the collision rollback, the animState choice and updateDirection
        // compare against this update's start.
        this.prevPosY = this.posY;
        this.prevPosX = this.posX;

        if (this.actionType == 0)
        {
            // Y is moved and tested before X, so each axis is rolled back on its own and the actor
            // slides along walls. A true result from isBlocked rolls the axis back.
            this.velY = this.applyFriction(this.velY, this.game.getGameKeys(), GameCanvas.BUTTON_UP, GameCanvas.BUTTON_DOWN);
            this.posY += this.velY;

            // The box is 16 by 12 in whole pixels, the same size the clamps below use.
            if (this.tileMap.isBlocked(this.posX >> 8, this.posY >> 8, 16, 12))
            {
                this.posY = this.prevPosY;
            }

            this.velX = this.applyFriction(this.velX, this.game.getGameKeys(), GameCanvas.BUTTON_LEFT, GameCanvas.BUTTON_RIGHT);
            this.posX += this.velX;

            if (this.tileMap.isBlocked(this.posX >> 8, this.posY >> 8, 16, 12))
            {
                this.posX = this.prevPosX;
            }

            byte width = 16;
            byte height = 12;

            // X stays between 8 px and 8 px short of the map's right edge, Y between 12 px and the
            // map's last row, so the 16 by 12 box with posY as its bottom stays on the map.
            if (this.posX < width << 8 >> 1)
            {
                this.posX = width << 8 >> 1;
            }

            if (this.posX >= (this.tileMap.mapWidthPx << 8) - (width << 8 >> 1))
            {
                this.posX = (this.tileMap.mapWidthPx << 8) - (width << 8 >> 1) - 1;
            }

            if (this.posY < height << 8)
            {
                this.posY = height << 8;
            }

            if (this.posY >= this.tileMap.mapHeightPx << 8)
            {
                this.posY = (this.tileMap.mapHeightPx << 8) - 1;
            }

            // The bottom 16 px of the screen hold the status bar built in init, so the actor may
            // not walk under it.
            int bottom = this.tileMap.offsetY + (this.screenHeight - 16 << 8);

            if (this.posY >= bottom)
            {
                this.posY = bottom - 1;
            }

            if ((this.game.getPressedKeys() & 16) != 0)
            {
                switch (this.actionMode)
                {
                    // Modes 0, 1 and 3 set attackTimer to 0, which cuts off a burst still running
                    // from mode 2.
                    case 0:
                        fire = true;
                        this.attackTimer = 0;
                        this.game.game.soundPlayer.queue(2);
                        break;

                    case 1:
                        fire = true;
                        this.attackTimer = 0;
                        shotDamage = 40;
                        this.game.game.soundPlayer.queue(2);
                        break;

                    case 2:
                        // 12 is a multiple of 4, so the burst fires on this same update and again
                        // at 8 and 4: three shots over 12 updates.
                        this.attackTimer = 12;
                        this.game.game.soundPlayer.queue(2);
                        break;

                    case 3:
                        fire = true;
                        this.attackTimer = 0;
                        shotDamage = 60;
                        this.game.game.soundPlayer.queue(2);
                }
            }

            // Burst mode fires every fourth tick while the timer runs
            if (this.attackTimer != 0)
            {
                if ((this.attackTimer & 3) == 0)
                {
                    fire = true;
                }

                --this.attackTimer;
            }

            if (fire)
            {
                // Shots start 6 px (1536) above posY. With a target they aim at the monster's x
                // and at its y raised by half of column 5 of its typeTable row.
                if (this.targetIndex != -1)
                {
                    Monster target = monsters.monsters[monsters.getSlot(this.targetIndex)];
                    int targetX = target.x;
                    int targetY = target.y - (MonsterManager.typeTable[target.type][5] >> 1);
                    int shotY = this.posY - 1536;
                    shots.spawn(layer, shotDamage, 3, this.posX, shotY, targetX, targetY);
                }
                else
                {
                    int shotY = this.posY - 1536;
                    // Without a target the aim point is one unit away in the facing direction;
                    // spawn uses only the signs and ratio of the offset, so this gives one of
                    // eight straight or diagonal lines.
                    int[] dirX = new int[] {0, 1, 1, 1, 0, -1, -1, -1};
                    int[] dirY = new int[] {-1, -1, 0, 1, 1, 1, 0, -1};
                    int aimX = this.posX + dirX[this.direction];
                    int aimY = shotY + dirY[this.direction];
                    shots.spawn(layer, shotDamage, 3, this.posX, shotY, aimX, aimY);
                }

                // Every shot fired, each burst shot included, uses one modeTimer count; when it
                // reaches 0 the weapon reverts to mode 0.
                if (this.modeTimer != 0 && --this.modeTimer == 0)
                {
                    this.actionMode = 0;
                }
            }

            // The hit box is 12 px tall (3072) and 16 px wide (4096) with posY as its bottom edge,
            // and minDamage 0 lets every shot count. Several shots in one update add up.
            int hit = enemyShots.checkHitAll(this.posX, this.posY, 3072, 4096, layer, 0);

            // difficulty scales incoming damage: 0 halves it, 2 doubles it, any other value leaves
            // it. A 20 damage shot costs 10, 20 or 40.
            switch (this.game.game.difficulty)
            {
                case 0:
                    hit >>= 1;
                    break;

                case 1:
                default:
                    break;

                case 2:
                    hit <<= 1;
            }

            if (hit != 0)
            {
                this.health -= hit;
                this.moving = true;
            }

            // Any change from the saved position, even with one axis rolled back, shows the moving
            // row; a fully blocked move shows the standing row.
            if (this.posX != this.prevPosX || this.posY != this.prevPosY)
            {
                this.animState = 1;
            }
            else
            {
                this.animState = 0;
            }
        }

        // Restarts from frame 0 whenever the row changes, so a new animation never starts partway
        // through.
        if (this.prevAnimState != this.animState)
        {
            this.frameTimer = 0;
            this.frameIndex = 0;
            this.prevAnimState = this.animState;
        }

        layer.setAnimation(this.spriteId, animTable[this.animState][this.direction]);
        layer.setFlipped(this.spriteId, flipTable[this.animState][this.direction]);
        this.advanceFrame(layer);
        this.syncSprite();
    }

    int distance(int a, int b)
    {
        int diff = a - b;

        if (diff < 0)
        {
            diff = -diff;
        }

        return diff;
    }

    // Maps the dominant direction from the first point to the second onto one of eight directions
    int directionTo(int fromX, int fromY, int toX, int toY)
    {
        int distX = this.distance(fromX, toX);
        int distY = this.distance(fromY, toY);
        int mask = 0;

        // The line counts as straight when the larger distance exceeds 5/8 of the sum: 100 and 30
        // give 100 > 81, straight; 100 and 80 give 100 ≤ 112, diagonal. Equal nonzero distances
        // are always diagonal.
        if ((distX > distY ? distX : distY) > (distX + distY) * 5 / 8)
        {
            if (distX > distY)
            {
                // fromX > toX means the target lies left (bit 8), otherwise right (bit 4); a
                // smaller y counts as up (bit 1).
                mask = mask | (fromX > toX ? 8 : 4);
            }
            else
            {
                mask = mask | (fromY > toY ? 1 : 2);
            }
        }
        else
        {
            // Two equal points give distances of 0 and land here with bits 4 and 2, so the result
            // is 3 (down and right).
            mask = mask | (fromX > toX ? 8 : 4) | (fromY > toY ? 1 : 2);
        }

        return dirFromMask[mask];
    }

    int directionMasked(int fromX, int fromY, int toX, int toY, int forced)
    {
        int distX = this.distance(fromX, toX);
        int distY = this.distance(fromY, toY);
        int mask = 0;

        if ((distX > distY ? distX : distY) > (distX + distY) * 5 / 8)
        {
            if (distX > distY)
            {
                mask = mask | (fromX > toX ? 8 : 4);
            }
            else
            {
                mask = mask | (fromY > toY ? 1 : 2);
            }
        }
        else
        {
            mask = mask | (fromX > toX ? 8 : 4) | (fromY > toY ? 1 : 2);
        }

        // Drop the bit opposite to the forced direction
        switch (forced)
        {
            case 1:
                mask &= -3;
                break;

            case 2:
                mask &= -2;
                break;

            case 4:
                mask &= -9;
                break;

            case 8:
                mask &= -5;
        }

        // The forced bit is put back after its opposite is cleared: a target below (mask 2) with
        // forced 1 gives index 1, direction 0 (up); down and right (6) with forced 8 gives 10,
        // direction 5.
        return dirFromMask[forced | mask];
    }

    void updateDirection(SpriteLayer layer, MonsterManager monsters, boolean faceTarget)
    {
        // With faceTarget and a target the actor faces the monster; otherwise it faces the way it
        // moved since prevPosX and prevPosY were saved and keeps its direction when it did not
        // move.
        if (this.targetIndex != -1 && faceTarget)
        {
            int index = monsters.getSlot(this.targetIndex);
            this.direction = this.directionTo(this.posX, this.posY, monsters.monsters[index].x, monsters.monsters[index].y);
        }
        else
        {
            int movedX = this.posX - this.prevPosX < 0 ? -(this.posX - this.prevPosX) : this.posX - this.prevPosX;
            int movedY = this.posY - this.prevPosY < 0 ? -(this.posY - this.prevPosY) : this.posY - this.prevPosY;

            if (movedX != 0 || movedY != 0)
            {
                this.direction = this.directionTo(this.prevPosX, this.prevPosY, this.posX, this.posY);
            }
        }
    }

    void setTargetIndex(int index)
    {
        this.targetIndex = index;
    }

    public int getTargetIndex()
    {
        return this.targetIndex;
    }

    // Keeps the previous target unless it is gone or the new one is clearly closer
    public void retargetIfNeeded(MonsterManager monsters)
    {
        // A previous target that is no longer active or has hp 0 or less is dropped first, so the
        // new target is then taken as is.
        if (this.prevTargetIndex != -1 && (!monsters.isActive(this.prevTargetIndex) || monsters.monsters[monsters.getSlot(this.prevTargetIndex)].hp <= 0))
        {
            this.prevTargetIndex = -1;
        }

        if (this.prevTargetIndex != this.targetIndex && this.prevTargetIndex != -1 && this.targetIndex != -1)
        {
            int prevDistance = monsters.getDistance(this.prevTargetIndex);
            int newDistance = monsters.getDistance(this.targetIndex);
            // The old target is kept unless the new one is closer by more than a quarter of the
            // new distance: 100 against 90 keeps the old (10 ≤ 22), 100 against 70 switches (30 >
            // 17).
            int margin = newDistance >> 2;

            if (prevDistance - newDistance <= margin)
            {
                this.targetIndex = this.prevTargetIndex;
            }
        }

        // Recording the result makes the next call compare against the target actually kept.
        this.prevTargetIndex = this.targetIndex;
    }

    public void draw(SpriteLayer layer, MapView map)
    {
        // offsetX and offsetY are fixed point too, so both are shifted to whole pixels before
        // subtracting.
        int screenX = (this.posX >> 8) - (map.offsetX >> 8);
        int screenY = (this.posY >> 8) - (map.offsetY >> 8);
        layer.setPosition(this.spriteId, screenX, screenY);
        // Depth is posY without its 8 fraction bits, so actors on the same pixel row share a
        // depth.
        layer.setDepth(this.spriteId, this.posY & 0xffff00);
        layer.setHidden(this.spriteId, false);
    }

    private int createSprite(int image, int animation, int frame, int x, int y)
    {
        // Writes animation, frame and a parentIds of -1 straight into the layer arrays, marks the
        // sprite dirty, places it at (x, y) in screen pixels and shows it, returning the new id.
        int id = this.spriteLayer.addFixedSprite(image);
        this.spriteLayer.animations[id] = animation;
        this.spriteLayer.frames[id] = frame;
        this.spriteLayer.parentIds[id] = -1;
        this.spriteLayer.markDirty(id);
        this.spriteLayer.setPosition(id, x, y);
        this.spriteLayer.setHidden(id, false);
        return id;
    }

    public void syncSprite()
    {
        // topSprite is marked dirty once, on the first call after init clears initialized.
        if (!this.initialized)
        {
            this.spriteLayer.markDirty(this.topSprite);
            this.initialized = true;
        }

        if (this.health != this.prevHealth)
        {
            this.spriteLayer.markDirty(this.healthFrameSprite);
            this.spriteLayer.markDirty(this.healthBarSprite);
            this.prevHealth = this.health;
        }

        // Below 8 health, or below 0 after a hit, the bar is shown empty instead of with length 0
        // or less.
        if (this.health >> 3 <= 0)
        {
            this.spriteLayer.empty[this.healthBarSprite] = true;
        }
        else
        {
            this.spriteLayer.empty[this.healthBarSprite] = false;
            // Each 8 health is one bar unit, so full health 256 gives 32.
            this.spriteLayer.barLength[this.healthBarSprite] = (byte)(this.health >> 3);
        }

        // This block must run before the next, which updates prevMode; in the other order the
        // change would never be seen here.
        if (this.actionMode != this.prevMode)
        {
            if (this.actionMode == 4)
            {
                this.spriteLayer.setHidden(this.weaponSprite, true);
            }
            else
            {
                this.spriteLayer.setHidden(this.weaponSprite, false);

                // Modes 0 and 1 share image 8 and differ in animation; mode 2 uses image 7 and any
                // other mode image 11.
                if (this.actionMode == 0)
                {
                    this.spriteLayer.setImage(this.weaponSprite, 8);
                    this.spriteLayer.setAnimation(this.weaponSprite, 1);
                }
                else if (this.actionMode == 1)
                {
                    this.spriteLayer.setImage(this.weaponSprite, 8);
                    this.spriteLayer.setAnimation(this.weaponSprite, 0);
                }
                else if (this.actionMode == 2)
                {
                    this.spriteLayer.setImage(this.weaponSprite, 7);
                    this.spriteLayer.setAnimation(this.weaponSprite, 0);
                }
                else
                {
                    this.spriteLayer.setImage(this.weaponSprite, 11);
                    this.spriteLayer.setAnimation(this.weaponSprite, 1);
                }
            }
        }

        if (this.actionMode != this.prevMode)
        {
            this.spriteLayer.markDirty(this.weaponFrameSprite);
            this.spriteLayer.markDirty(this.weaponSprite);
            this.prevMode = this.actionMode;
        }

        // startLevel picks the counter shown: 0 cratesLeft, 2 droppersLeft, 4 and 5 killsLeft as
        // two digits (37 gives frames 3 and 7), 8 bombersLeft. It must match the sprites created
        // in init.
        switch (this.game.game.startLevel)
        {
            case 0:
                if (this.cratesLeft != this.prevCratesLeft)
                {
                    this.spriteLayer.markDirty(this.counterFrameSprite);
                    this.spriteLayer.markDirty(this.onesSprite);
                    this.spriteLayer.markDirty(this.tensSprite);
                    this.prevCratesLeft = this.cratesLeft;
                }

                // Single-sprite counters write the count itself as the frame of tensSprite, which
                // init places at x 72; onesSprite at x 56 is only marked dirty.
                this.spriteLayer.frames[this.tensSprite] = this.cratesLeft;
                break;

            case 2:
                if (this.droppersLeft != this.prevDroppersLeft)
                {
                    this.spriteLayer.markDirty(this.counterFrameSprite);
                    this.spriteLayer.markDirty(this.onesSprite);
                    this.spriteLayer.markDirty(this.tensSprite);
                    this.prevDroppersLeft = this.droppersLeft;
                }

                this.spriteLayer.frames[this.tensSprite] = this.droppersLeft;
                break;

            case 4:
            case 5:
                if (this.killsLeft != this.prevKillsLeft)
                {
                    this.spriteLayer.markDirty(this.counterFrameSprite);
                    this.spriteLayer.markDirty(this.iconSprite);
                    this.spriteLayer.markDirty(this.tensSprite);
                    this.spriteLayer.markDirty(this.onesSprite);
                    this.prevKillsLeft = this.killsLeft;
                }

                this.spriteLayer.frames[this.tensSprite] = this.killsLeft / 10;
                this.spriteLayer.frames[this.onesSprite] = this.killsLeft % 10;
                break;

            case 8:
                if (this.bombersLeft != this.prevBombersLeft)
                {
                    this.spriteLayer.markDirty(this.counterFrameSprite);
                    this.spriteLayer.markDirty(this.onesSprite);
                    this.spriteLayer.markDirty(this.tensSprite);
                    this.prevBombersLeft = this.bombersLeft;
                }

                this.spriteLayer.frames[this.tensSprite] = this.bombersLeft;
        }
    }

    public void init()
    {
        this.moving = true;
        this.initialized = false;
        // The status bar fills the bottom 16 px: a strip at x 0 and frames for health (x 24),
        // counter (x 64) and weapon (x 104), with the health bar and weapon sprite drawn at the
        // same spots as their frames.
        this.topSprite = this.createSprite(7, 3, 3, 0, this.screenHeight - 16);
        this.healthFrameSprite = this.createSprite(7, 3, 1, 24, this.screenHeight - 16 + 12);
        this.counterFrameSprite = this.createSprite(7, 3, 0, 64, this.screenHeight - 16 + 13);
        this.weaponFrameSprite = this.createSprite(7, 3, 2, 104, this.screenHeight - 16 + 13);
        this.healthBarSprite = this.createSprite(8, 4, 0, 24, this.screenHeight - 16 + 12);
        this.spriteLayer.barLength[this.healthBarSprite] = (byte)(this.health >> 3);
        this.weaponSprite = this.createSprite(8, 1, 0, 104, this.screenHeight - 16 + 13);

        if (this.actionMode == 4)
        {
            this.spriteLayer.setHidden(this.weaponSprite, true);
        }
        else
        {
            this.spriteLayer.setHidden(this.weaponSprite, false);
        }

        // The counter sprites made here depend on startLevel and must agree with the cases in
        // syncSprite; other values create none.
        switch (this.game.game.startLevel)
        {
            case 0:
                this.onesSprite = this.createSprite(9, 1, 0, 56, this.screenHeight - 16 + 13);
                this.tensSprite = this.createSprite(7, 2, 0, 72, this.screenHeight - 16 + 13);
                break;

            case 2:
                this.onesSprite = this.createSprite(10, 0, 0, 56, this.screenHeight - 16 + 13);
                this.tensSprite = this.createSprite(7, 2, 0, 72, this.screenHeight - 16 + 13);
                break;

            case 4:
            case 5:
                this.iconSprite = this.createSprite(11, 0, 0, 56, this.screenHeight - 16 + 13);
                this.tensSprite = this.createSprite(7, 2, 0, 64, this.screenHeight - 16 + 13);
                this.onesSprite = this.createSprite(7, 2, 0, 72, this.screenHeight - 16 + 13);
                break;

            case 8:
                this.onesSprite = this.createSprite(12, 0, 0, 56, this.screenHeight - 16 + 13);
                this.tensSprite = this.createSprite(7, 2, 0, 72, this.screenHeight - 16 + 13);
        }

        // Copying current values into the prev fields means the first syncSprite marks none of
        // them dirty; createSprite has already marked each new sprite.
        this.prevHealth = this.health;
        this.prevDroppersLeft = this.droppersLeft;
        this.prevBombersLeft = this.bombersLeft;
        this.prevCratesLeft = this.cratesLeft;
        this.prevKillsLeft = this.killsLeft;
        this.prevMode = this.actionMode;
    }
}
