/**
 * Plays the running stage with the arrow keys and fire: it walks to the stage's goal, read from
 * the level's spawn list and live monsters, firing all the while.
 */
public class Bot {
    private int held;
    private int frame;

    /** Plays until the level screen closes or ms pass; true when it closed. */
    boolean play(long ms) {
        long until = System.currentTimeMillis() + ms;
        while (step() && System.currentTimeMillis() < until) {
        }
        steer(0, 0);
        Phone.up(Phone.FIRE);
        return Phone.running() && Phone.menu() != -1;
    }

    /** One frame of play; false once the level screen has closed. */
    boolean step() {
        if (!Phone.running() || Phone.menu() != -1)
            return false;
        Level level = Phone.level();
        if (level == null)
            return false;
        // once a win or a death has started, no key may be left to reach the menu after it
        if (level.hero.actionType != 0) {
            steer(0, 0);
            Phone.up(Phone.FIRE);
            Phone.frames(1);
            return true;
        }
        int[] goal = goal(level, (MonsterManager) Phone.get(level, "monsters"), (frame / 12 % 2 * 2 - 1) * 32 << 8);
        if (goal == null)
            steer(0, 0);
        else
            steer(goal[0] - level.hero.posX, goal[1] - level.hero.posY);
        if (frame++ % 2 == 0)
            Phone.down(Phone.FIRE);
        else
            Phone.up(Phone.FIRE);
        Phone.frames(1);
        return true;
    }

    /** Holds the arrows that lead dx, dy (8.8 px) closer, and releases the others. */
    void steer(int dx, int dy) {
        int want = (dx > 512 ? 8 : 0) | (dx < -512 ? 4 : 0) | (dy > 512 ? 2 : 0) | (dy < -512 ? 1 : 0);
        int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        for (int i = 0; i < 4; i++) {
            if ((want & ~held & 1 << i) != 0)
                Phone.down(keys[i]);
            if ((held & ~want & 1 << i) != 0)
                Phone.up(keys[i]);
        }
        held = want;
    }

    /**
     * The thing to reach: the carry point while a crate is carried, else the nearest live monster
     * or waiting spawn point that the stage asks for. A live enemy to shoot is faced from 64 px
     * off, strafing by dodge.
     */
    static int[] goal(Level level, MonsterManager monsters, int dodge) {
        Actor hero = level.hero;
        int stage = level.stage;
        int[][] list = monsters.getSpawnData(stage);
        if (hero.carrying)
            return new int[] {444 << 8, 204 << 8};
        // stage 3: down the west side, then through the gap under the wall at column 10
        if (stage == 3 && hero.posX < 230 << 8 && hero.posY < 320 << 8)
            return new int[] {200 << 8, 336 << 8};
        if (stage == 3 && hero.posX < 280 << 8)
            return new int[] {296 << 8, 336 << 8};
        int[] best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; list[i] != null; i++) {
            if (!wanted(stage, list[i][2], list[i][3], hero) || monsters.states[i] >= 2)
                continue;
            int[] at = {list[i][0], list[i][1]};
            for (int m = 0; m < 4; m++) {
                Monster monster = monsters.monsters[m];
                if (monster.active && monster.index == i && (stage == 4 || stage == 5 || stage == 9))
                    at = new int[] {monster.x + (hero.posX < monster.x ? -64 : 64) * 256, monster.y + dodge};
                else if (monster.active && monster.index == i)
                    at = new int[] {monster.x, monster.y};
            }
            long d = Math.abs((long) at[0] - hero.posX) + Math.abs((long) at[1] - hero.posY);
            if (d < bestDistance) {
                best = at;
                bestDistance = d;
            }
        }
        return best;
    }

    static boolean wanted(int stage, int behavior, int type, Actor hero) {
        switch (stage) {
            case 0:
                return behavior == 3;
            case 2:
                return behavior == (hero.droppersLeft != 0 ? 4 : 10);
            case 4:
            case 5:
                return (MonsterManager.typeTable[type][0] & 4) != 0;
            case 8:
                return behavior == 5;
            case 9:
                return behavior == 16;
            default:
                return behavior == 10;
        }
    }
}
