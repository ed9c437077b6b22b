package kongo;

class Viewport {
   public int time;
   public int timeLimit;
   public int bonus;
   public int score;
   public int[] popupTimer;
   public int[] popupPoints = new int[4];
   public int counter;
   public int[] popupX = new int[4];
   public int[] popupY = new int[4];
   public Level level;

   /**
    * popupTimer, popupPoints, popupX and popupY each hold four entries.
    */
   Viewport() {
      this.popupTimer = new int[4];
   }
}
