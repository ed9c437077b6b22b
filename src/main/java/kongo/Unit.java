package kongo;

/**
 * Plain holder for one unit's stats, with no behaviour of its own.
 */
class Unit {
   int animSet;
   int anim;
   short pos;
   short speed;
   short imageId;
   int defense;
   int mana;
   public static final short ACTIVE_STATE = 1;
   short status;
   short height;
   short cooldown;
   short stamina;
   short frameIndex;
   short frame;
   byte[] frames;
   short offsetX;
   short offsetY;
   short width;
}
