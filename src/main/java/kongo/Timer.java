/*
 * Paces the game loop and runs one countdown, all measured against the time read by tick. tick
 * raises fired once more than interval milliseconds have passed since the last firing, and
 * consumeFired takes it down again. startCountdown starts from the last tick time, and isRunning,
 * polled once per frame after tick, reports whether the countdown is still going.
 */
package kongo;

public class Timer {
   long durationMs;
   long startTime;
   long lastTime;
   long interval;
   public long lastTick;
   public long now;
   boolean running;
   public boolean fired = false;

   public Timer() {
      this.running = false;
      this.now = 0L;
      this.lastTick = 0L;
      this.interval = 1L;
      this.durationMs = 0L;
      this.startTime = 0L;
      this.lastTime = 0L;
   }

   public void reset() {
      this.lastTick = 0L;
      this.now = 0L;
      this.fired = false;
      this.fired = false;
      this.running = false;
      this.now = 0L;
      this.lastTick = 0L;
      this.interval = 1L;
      this.durationMs = 0L;
      this.startTime = 0L;
      this.lastTime = 0L;
   }

   public void idle() {
   }

   public void tick() {
      this.now = System.currentTimeMillis();
      if(this.now - this.lastTick > this.interval) {
         this.lastTick = this.now;
         this.fired = true;
      }
   }

   public long getNow() {
      return this.now;
   }

   public boolean isRunning() {
      if(this.durationMs == 0L) {
         this.running = false;
         return false;
      } else if(!this.running) {
         this.durationMs = 0L;
         return false;
      } else if(this.lastTime - this.startTime >= this.durationMs) {
         this.running = false;
         this.durationMs = 0L;
         this.startTime = 0L;
         this.lastTime = 0L;
         return false;
      } else {
         this.lastTime = this.now;
         return true;
      }
   }

   public boolean consumeFired() {
      if(this.fired) {
         this.fired = false;
         return true;
      } else {
         return false;
      }
   }

   public void startCountdown(int duration) {
      if(duration == 0) {
         this.running = false;
         this.lastTime = this.startTime = this.now;
         this.durationMs = duration;
      } else {
         this.running = true;
         this.lastTime = this.startTime = this.now;
         this.durationMs = duration;
      }

   }

   public void setInterval(long framesPerSecond) {
      // Turns a frame rate into a tick gap in milliseconds: 15 gives 1000 / 16 = 62, so tick fires
      // once 63 ms have passed.
      this.interval = 1000L / (framesPerSecond + 1L);
   }
}
