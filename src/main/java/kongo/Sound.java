/*
 * Abstract sound output with one shared instance: create builds it on the first request and
 * returns it afterwards, while subclasses supply playback, volume and lifecycle. The enabled flag,
 * on by default, decides whether playAlert makes a sound.
 */
package kongo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Sound {
   public static final int TYPE_ERROR = 4;
   public static final int TYPE_WARNING = 3;
   public static final int TYPE_SUCCESS = 5;
   public static final int TYPE_CLICK = 1;
   public static final int TYPE_NONE = 0;
   public static final int TYPE_ALARM = 6;
   public static final int TYPE_TONE = 2;
   protected boolean enabled = true;
   private static Sound instance = null;

   protected Sound() {
   }

   public abstract void playNotes(int[] notes, int count);

   public abstract void stop();

   /**
    * Once an instance exists, any type returns it without a check, even an unsupported one. Before
    * that, TYPE_NONE gives null, TYPE_TONE builds a MusicPlayer and any other type throws.
    */
   public static Sound create(int type) throws Exception {
      if(instance == null && type != TYPE_NONE) {
         switch(type) {
         case TYPE_TONE:
            instance = new MusicPlayer();
            break;
         default:
            throw new Exception("type " + type + " not supported");
         }
      }

      return instance;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public abstract void pause();

   public void playAlert(MIDlet midlet, AlertType alertType) {
      if(this.enabled) {
         alertType.playSound(Display.getDisplay(midlet));
      }
   }

   public abstract void playTone(int note, int duration);

   public abstract void resume();

   public void toggle() {
      this.enabled = !this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public abstract void setVolume(int volume);

   public abstract void release();
}
