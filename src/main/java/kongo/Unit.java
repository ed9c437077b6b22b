package kongo;

/**
 * Plain holder for one sprite's animation state, with no behaviour of its own.
 */
class Unit {
   int animSet;
   int anim;
   short pos;
   short frameCount;
   short imageId;
   int lastAnimSet;
   int lastAnim;
   public static final short ACTIVE_STATE = 1;
   short status;
   short height;
   short waitSteps;
   short waitTimer;
   short frameIndex;
   short frame;
   byte[] program;
   short offsetX;
   short offsetY;
   short width;
}
