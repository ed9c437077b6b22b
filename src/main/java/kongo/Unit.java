package kongo;

/**
 * Plain holder for one unit's stats, with no behaviour of its own.
 */
class Unit {
   int health;
   int level;
   short width;
   short speed;
   short attack;
   int defense;
   int mana;
   public static final short ACTIVE_STATE = 1;
   short gold;
   short range;
   short cooldown;
   short stamina;
   short armor;
   short power;
   byte[] frames;
   short flags;
   short height;
   short rank;
}
