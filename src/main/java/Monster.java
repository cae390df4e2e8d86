/**
 * One of MonsterManager's four reusable slots. Positions are 8.8 fixed point, x at the centre and
 * y at the bottom; state is the behaviour (0-16) and type the row of MonsterManager.typeTable.
 */
public class Monster {
    int index;
    int state;
    int type;
    int x;
    int y;
    int homeX;
    int homeY;
    int lastX;
    int lastY;
    int hp;
    boolean active;
    boolean inView;
    int sprite;
    SpriteLayer layer;
    int anim;
    int frame;
    int timer;
    int phase;
    int vy;
    int speed;
    int offY;
    int fallSpeed;
    int ammo;

    public Monster(SpriteLayer layer) {
        this.layer = layer;
    }

    /**
     * Starts a spawn at (x, y), which also becomes home: hp, image and animation come from the
     * type's row, every per-behaviour counter starts at 0, and the sprite is shown.
     */
    public void init(int index, int behavior, int type, int x, int y) {
        this.index = index;
        this.state = behavior;
        this.type = type;
        this.x = this.homeX = this.lastX = x;
        this.y = this.homeY = this.lastY = y;
        this.hp = MonsterManager.typeTable[type][1];
        this.active = true;
        this.inView = false;
        this.anim = MonsterManager.typeTable[type][4];
        this.frame = this.timer = this.phase = 0;
        this.vy = this.speed = this.offY = this.fallSpeed = this.ammo = 0;
        this.layer.setImage(this.sprite, MonsterManager.typeTable[type][3]);
        this.layer.setAnimation(this.sprite, this.anim);
        this.layer.setFrame(this.sprite, 0);
        this.layer.setLoop(this.sprite, 0);
        this.layer.alphas[this.sprite] = 16;
        this.layer.setHidden(this.sprite, false);
    }
}
