/*
 * MIDlet entry point: the constructor builds the game canvas and shows it, and each lifecycle call
 * from the platform is passed on to that canvas.
 */
package kongo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Kongo extends MIDlet {
   Display display;
   private GameCanvas canvas;
   static Kongo instance;

   public Kongo() {
      instance = this;
      this.canvas = new GameCanvas(this);
      this.display = Display.getDisplay(this);
      this.display.setCurrent(this.canvas);
   }

   public void destroyApp(boolean unconditional) {
      this.canvas.shutdown();
   }

   public void pauseApp() {
      this.canvas.pause();
   }

   /**
    * Clears instance, so it can run only once per construction.
    */
   public static void shutdown() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public void startApp() {
      this.canvas.resume();
   }
}
