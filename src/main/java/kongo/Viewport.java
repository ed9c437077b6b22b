package kongo;

class Viewport {
   public int time;
   public int timeLimit;
   public int bonus;
   public int height;
   public int[] tileRow;
   public int[] tileCol = new int[4];
   public int counter;
   public int[] tileAlpha = new int[4];
   public int[] tileFlags = new int[4];
   public Level level;

   /**
    * tileRow, tileCol, tileAlpha and tileFlags each hold four entries.
    */
   Viewport() {
      this.tileRow = new int[4];
   }
}
