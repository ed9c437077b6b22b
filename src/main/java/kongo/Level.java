/*
 * Declares named constants next to the actor fields: single-bit FLAG_ and LAYER_ masks, MODE_
 * values 0 to 3, and small byte settings for actions, animation and sprites.
 */
package kongo;

/**
 * Mutable per-actor state with no behaviour. Every field starts at zero except unit, which is
 * built here.
 */
public class Level {
    int x;
    short[] script;
    short type;
    /**
     * Built with each Level, so unit is never null after construction unless it is reassigned.
     */
    Unit unit = new Unit();
    int y;
    int flags;
    short kind;
    int state;
    byte facing;
    int scriptPos;
    int radius;
    int jumpHeight;
    byte stride;
    short scriptId;
    int jumpPos;
    int respawnDelay;
    /**
     * Each FLAG_ value is a single bit, so several can be combined with | and tested with &.
     */
    public static final int FLAG_SOLID = 64;
    public static final int FLAG_HAZARD = 4194304;
    public static final int FLAG_WATER = 262144;
    public static final int FLAG_BLOCKED = 128;
    public static final byte MODE_FALL = 3;
    public static final byte MODE_IDLE = 0;
    public static final byte MODE_WALK = 1;
    public static final byte MODE_JUMP = 2;
    public static final int FLAG_ENEMY = 8388608;
    public static final int LAYER_OBJECTS = 2;
    public static final int FLAG_SPRING = 2097152;
    public static final byte ACTION_PRIMARY = 101;
    public static final byte ACTION_SECONDARY = 111;
    public static final int FLAG_PLATFORM = 16;
    public static final int FLAG_CLIMB = 256;
    public static final int FLAG_BREAKABLE = 32;
    public static final int FLAG_SAFE = 8;
    public static final int FLAG_COIN = 65536;
    public static final int FLAG_KEY = 131072;
    public static final int FLAG_BOUNCE = 512;
    public static final byte ANIM_FRAMES = 6;
    public static final byte ANIM_SPEED = 8;
    public static final byte ANIM_LOOP = 2;
    public static final byte ANIM_DELAY = 8;
    public static final byte SPRITE_SIZE = 4;
    public static final byte SPRITE_LIMIT = 10;
    public static final byte SPRITE_NONE = 0;
    public static final int LAYER_BACKGROUND = 4;
    /**
     * FLAG_ACTIVE and FLAG_VISIBLE share the value 1, and FLAG_COIN and FLAG_FLIPPED share 65536,
     * so neither pair can be told apart within one int.
     */
    public static final int FLAG_ACTIVE = 1;
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_FLIPPED = 65536;
    public static final int FLAG_LOCKED = 524288;
    byte stepDelay;
    int respawnTimer;
    int powerTimer;
    byte stepTimer;
    int homeX;
    int homeY;
    int lifeTimer;
    int lifeTime;
    int points;
    int startX;
    int startY;
}
