/**
 * Keeps up to nine shots in parallel arrays indexed by slot, with positions in the same 8-bit
 * fixed point as Actor. init must run first to create one hidden sprite per slot; spawn claims the
 * lowest free slot and shows its sprite, and a shot asked for while all nine are busy is not
 * created. updateAll advances each active shot along a Bresenham line, drawAll moves the sprites
 * to screen positions, and checkHit or checkHitAll release a shot on contact and return its
 * damage. release frees a slot when it hits, leaves the view, runs out of time or meets a blocked
 * tile.
 */
public class ShotPool
{
    /**
     * Slots that are false here are skipped by update, drawAll and checkHit.
     */
    boolean[] active = new boolean[9];
    int[] spriteIds = new int[9];
    int[] timers = new int[9];
    int[] xPos = new int[9];
    int[] yPos = new int[9];
    int[] prevX = new int[9];
    int[] prevY = new int[9];
    /**
     * Log2 of line steps per update; a negative value lets the shot cross blocked tiles until it
     * reaches an open one.
     */
    int[] speed = new int[9];
    int[] damage = new int[9];
    /**
     * stepX and stepY hold the diagonal step signs, stepXAlt and stepYAlt the straight step along
     * the major axis; error gains minorLength each step and a diagonal step is taken each time it
     * reaches majorLength.
     */
    int[] stepX = new int[9];
    int[] stepY = new int[9];
    int[] stepXAlt = new int[9];
    int[] stepYAlt = new int[9];
    int[] majorLength = new int[9];
    int[] minorLength = new int[9];
    int[] length = new int[9];
    int[] error = new int[9];
    private GameCanvas owner;
    private int screenHeight;
    private int screenWidth;

    public void init(SpriteLayer layer)
    {
        screenHeight = layer.canvas.screenHeight;
        screenWidth = layer.canvas.screenWidth;
        owner = layer.canvas;
        int slot = 0;

        for (slot = 0; slot < 9; ++slot)
        {
            active[slot] = false;
            spriteIds[slot] = layer.addSprite(7);
            layer.setHidden(spriteIds[slot], true);
        }
    }

    // Starts a shot that follows a Bresenham line towards the target point
    public void spawn(SpriteLayer layer, int shotDamage, int shotSpeed, int fromX, int fromY, int toX, int toY)
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int major;
        int signX;
        int signY;
        int minor;
        int altX;
        int altY;

        if (dx >= 0)
        {
            signX = 1;
        }
        else
        {
            signX = -1;
        }

        if (dy >= 0)
        {
            signY = 1;
        }
        else
        {
            signY = -1;
        }

        if (dx < 0)
        {
            dx = -dx;
        }

        if (dy < 0)
        {
            dy = -dy;
        }

        // The longer axis becomes major and ties go to Y, so dx = dy = 1 makes every step
        // diagonal. A zero offset gives major and minor 0, the error test then passes each step
        // and the shot moves (1, 1).
        if (dx > dy)
        {
            major = dx;
            minor = dy;
            altX = signX;
            altY = 0;
        }
        else
        {
            major = dy;
            minor = dx;
            altX = 0;
            altY = signY;
        }

        // Starting the error at half the major length spreads the diagonal steps evenly along the
        // line.
        int halfMajor = major >> 1;
        boolean found = false;
        int slot = 0;

        while (!found && slot < 9)
        {
            if (!active[slot])
            {
                found = true;
            }
            else
            {
                ++slot;
            }
        }

        if (found)
        {
            active[slot] = true;
            xPos[slot] = fromX;
            yPos[slot] = fromY;
            prevX[slot] = fromX;
            prevY[slot] = fromY;
            stepX[slot] = signX;
            stepY[slot] = signY;
            stepXAlt[slot] = altX;
            stepYAlt[slot] = altY;
            length[slot] = major;
            error[slot] = halfMajor;
            majorLength[slot] = major;
            minorLength[slot] = minor;
            // 50 gives the shot 50 moving updates before update releases it.
            timers[slot] = 50;
            speed[slot] = shotSpeed;
            damage[slot] = shotDamage;
            layer.setImage(spriteIds[slot], 7);
            layer.setHidden(spriteIds[slot], false);
            int anim = 0;

            // Damage picks the look: 20 uses animation 4, 40 and 60 animation 1, anything else 0.
            switch (damage[slot])
            {
                case 20:
                    anim = 4;
                    break;

                case 40:
                case 60:
                    anim = 1;
            }

            layer.setAnimation(spriteIds[slot], anim);
            layer.setFrame(spriteIds[slot], 0);
        }
    }

    public void updateAll(MapView map, SpriteLayer layer, Actor player)
    {
        for (int slot = 0; slot < 9; ++slot)
        {
            this.update(slot, map, layer, player);
        }
    }

    public int checkHitAll(int x, int y, int height, int width, SpriteLayer layer, int minDamage)
    {
        // Sums the damage of each slot that hits, so two shots landing together return both; each
        // hitting shot is released.
        int total = 0;

        for (int slot = 0; slot < 9; ++slot)
        {
            total += this.checkHit(slot, x, y, height, width, layer, minDamage);
        }

        return total;
    }

    void drawAll(MapView map, SpriteLayer layer)
    {
        for (int slot = 0; slot < 9; ++slot)
        {
            if (active[slot])
            {
                int screenX = (xPos[slot] >> 8) - (map.offsetX >> 8);
                int screenY = (yPos[slot] >> 8) - (map.offsetY >> 8);
                layer.setPosition(spriteIds[slot], screenX, screenY);
            }
        }
    }

    void release(int slot, SpriteLayer layer)
    {
        active[slot] = false;
        layer.setHidden(spriteIds[slot], true);
    }

    // Tests the shot, including the path since the last step, against a box whose bottom edge is at y
    public int checkHit(int slot, int x, int y, int height, int width, SpriteLayer layer, int minDamage)
    {
        if (!active[slot])
        {
            return 0;
        }
        else
        {
            boolean hitX = false;
            // The box spans x ± width/2. Besides a shot inside it, a shot whose last step started
            // on one side of x and now lies past the near edge also counts, so a shot that stepped
            // across the box between updates still hits.
            int halfWidth = width >> 1;

            if (xPos[slot] >= x - halfWidth && xPos[slot] <= x + halfWidth)
            {
                hitX = true;
            }
            else if (prevX[slot] < x && xPos[slot] > x - halfWidth || prevX[slot] > x && xPos[slot] < x + halfWidth)
            {
                hitX = true;
            }

            if (!hitX)
            {
                return 0;
            }
            else
            {
                boolean hitY = false;
                int halfHeight = height >> 1;
                // Vertically the box covers y - height to y; with Actor's 3072 that is 12 px above
                // posY down to posY.
                int centerY = y - halfHeight;

                if (yPos[slot] >= centerY - halfHeight && yPos[slot] <= centerY + halfHeight)
                {
                    hitY = true;
                }
                else if (prevY[slot] < centerY && yPos[slot] > centerY - halfHeight || prevY[slot] > centerY && yPos[slot] < centerY + halfHeight)
                {
                    hitY = true;
                }

                if (!hitY)
                {
                    return 0;
                }
                else
                {
                    // The shot is released on any contact, even when its damage is below minDamage
                    // and 0 is returned.
                    this.release(slot, layer);

                    if (damage[slot] >= minDamage)
                    {
                        return damage[slot];
                    }
                    else
                    {
                        return 0;
                    }
                }
            }
        }
    }

    public boolean isOutside(int slot, MapView map)
    {
        // True unless the shot is inside the visible area above the 16 px status bar, edges
        // included, and also inside the map.
        int left = map.offsetX;
        int top = map.offsetY;
        int right = left + (this.screenWidth << 8);
        int bottom = top + (this.screenHeight - 16 << 8);
        int x = xPos[slot];
        int y = yPos[slot];

        if (x >= left && x <= right && y >= top && y <= bottom)
        {
            if (x >= 0 && x < MapView.mapWidthPx << 8 && y >= 0 && y < MapView.mapHeightPx << 8)
            {
                return false;
            }

            return true;
        }

        return true;
    }

    public void update(int slot, MapView map, SpriteLayer layer, Actor player)
    {
        if (active[slot])
        {
            if (!this.isOutside(slot, map))
            {
                // The post-decrement tests the old value, so a timer of 50 allows 50 moving
                // updates and the 51st releases the shot.
                if (timers[slot]-- != 0)
                {
                    // With non-negative speed the shot is released where map.isBlocked reports true.
                    // With negative speed it flips to positive where map.isBlocked reports false.
                    if (speed[slot] >= 0)
                    {
                        if (map.isBlocked(xPos[slot] >> 8, yPos[slot] >> 8, 4, 4))
                        {
                            this.release(slot, layer);
                        }
                    }
                    else if (!map.isBlocked(xPos[slot] >> 8, yPos[slot] >> 8, 4, 4))
                    {
                        speed[slot] = -speed[slot];
                    }

                    prevX[slot] = xPos[slot];
                    prevY[slot] = yPos[slot];
                    // Takes 2^|speed| line steps and then moves by their sum times 384, 1.5 px per
                    // step; Actor's speed 3 gives 8 steps, 12 px along a straight line.
                    int steps = 1 << (speed[slot] < 0 ? -speed[slot] : speed[slot]);
                    int moveX = 0;
                    int moveY = 0;

                    while (true)
                    {
                        int remaining = steps--;

                        if (remaining <= 0)
                        {
                            xPos[slot] += moveX * 384;
                            yPos[slot] += moveY * 384;
                            break;
                        }

                        error[slot] += minorLength[slot];

                        if (error[slot] >= majorLength[slot])
                        {
                            error[slot] -= majorLength[slot];
                            moveX += stepX[slot];
                            moveY += stepY[slot];
                        }
                        else
                        {
                            moveX += stepXAlt[slot];
                            moveY += stepYAlt[slot];
                        }
                    }

                    // Returning skips the release below, which is reached only when the shot is
                    // outside or its timer has run out.
                    return;
                }
            }

            this.release(slot, layer);
        }
    }
}
