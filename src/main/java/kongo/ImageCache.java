/*
 * Caches up to 128 images from /image/<id>.png, with ids 1 to 128 held in slots 0 to 127.
 * measureImage estimates an image's memory cost from its PNG header and reaches the resource
 * through the loader given to init. get compares that estimate with free heap memory and makes
 * room first, either by evicting one image at a time or by dropping them all through clearAll.
 * Each get call ages every loaded slot's count, and evict favours high counts and large sizes.
 */
package kongo;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageCache {
   private Image[] images = new Image[128];
   /**
    * Per-slot age: set to 0 when the image loads, then raised by one for every other loaded slot
    * on each get call.
    */
   private byte[] useCounts = new byte[128];
   /**
    * Estimated bytes per slot, written by measureImage; stays 0 for an image that was never
    * measured.
    */
   private int[] sizes = new int[128];
   private GameState loader = null;
   private long memoryThreshold;
   private long cacheBytes;

   public void init( GameState loader) {
      this.loader = loader;

      int i;
      for(i = 0; i < 128; ++i) {
         this.images[i] = null;
         this.useCounts[i] = 0;
      }

      this.memoryThreshold = 0L;
      this.cacheBytes = 0L;
      if(this.sizes != null) {
         for(i = 0; i < 128; ++i) {
            this.sizes[i] = 0;
         }

      }
   }

   public void release() {
      this.loader = null;

      for(int i = 0; i < 128; ++i) {
         this.images[i] = null;
         this.useCounts[i] = 0;
      }

   }

   public int measureImage(int id) {
      int size = 0;
      // Ids are 1-based, and an id of 0 or less returns 0 with nothing stored. The slot write
      // below lies outside the try, so the id must not exceed 128.
      int index = id - 1;
      if(index < 0) {
         return 0;
      } else {
         try {
            InputStream stream = this.loader.getClass().getResourceAsStream("/image/" + id + ".png");
            if(stream == null) {
               return 0;
            }

            byte[] dimensions = new byte[8];
            DataInputStream data = new DataInputStream(stream);
            // Skips the 8-byte PNG signature plus the IHDR chunk's length and type, so the eight
            // bytes read next are the big-endian width and height.
            data.skipBytes(16);
            data.readFully(dimensions);
            // Uses the low 16 bits of width and height at two bytes per pixel, so a 32 by 16 image
            // gives 32 * 16 * 2 = 1024.
            size = ((this.loader.unsignedByte(dimensions[2]) << 8) + this.loader.unsignedByte(dimensions[3])) * ((this.loader.unsignedByte(dimensions[6]) << 8) + this.loader.unsignedByte(dimensions[7])) * 2;
            stream.close();
            stream = null;
            dimensions = null;
         } catch (Exception e) {
            ;
         }

         // get compares this size with free memory, so measure an image before loading it.
         this.sizes[index] = size;
         return size;
      }
   }

   public void clearAll() {
      for(int i = 127; i >= 0; --i) {
         this.images[i] = null;
         this.useCounts[i] = 0;
      }

      this.cacheBytes = 0L;
      System.gc();
   }

   /**
    * Picks one loaded image to drop, scanning from slot 127 down. A slot replaces the pick only
    * when it is loaded, its count is at least the highest seen so far and its size is at least the
    * pick's size. With slot 5 at count 3 and size 1000, slot 2 at count 3 and size 2000, and slot
    * 127 empty with size 0, slot 5 is picked and then replaced by slot 2.
    */
   public void evict() {
      byte highestCount = -1;
      int victim = 127;

      for(int i = 127; i >= 0; --i) {
         if(this.images[i] != null && this.useCounts[i] >= highestCount && this.sizes[i] >= this.sizes[victim]) {
            highestCount = this.useCounts[i];
            victim = i;
         }
      }

      if(victim >= 0) {
         // The pick stays at 127 when no slot qualifies; this check leaves cacheBytes unchanged if
         // that slot is empty.
         if(this.images[victim] != null) {
            this.cacheBytes -= this.sizes[victim];
         }

         this.images[victim] = null;
         this.useCounts[victim] = 0;
         System.gc();
      }
   }

   public Image get(int id) {
      if(id <= 0) {
         return null;
      } else {
         --id;

         int pass;
         // Ages every loaded slot by one before the lookup.
         for(pass = 127; pass >= 0; --pass) {
            if(this.images[pass] != null) {
               ++this.useCounts[pass];
               if(this.useCounts[pass] >= 127) {
                  this.useCounts[pass] = 127;
               }
            }
         }

         if(this.images[id] != null) {
            // Undoes the ageing for the requested slot, so a hit keeps its count while the other
            // slots grow older.
            --this.useCounts[id];
            return this.images[id];
         } else {
            // Runs up to nine rounds. Each round stops once the recorded size is below free memory
            // minus 8 KB, and otherwise evicts one image and checks again. An unmeasured image has
            // size 0, so it passes as soon as more than 8 KB is free.
            for(pass = 8; pass >= 0; --pass) {
               this.memoryThreshold = Runtime.getRuntime().freeMemory() - 8192L;
               if(this.sizes[id] < this.memoryThreshold) {
                  break;
               }

               this.evict();
            }

            try {
               this.memoryThreshold = Runtime.getRuntime().freeMemory() - 4096L;
               // Last resort with a smaller 4 KB margin: every cached image is dropped before the
               // new one is created.
               if(this.sizes[id] >= this.memoryThreshold) {
                  this.clearAll();
               }

               this.images[id] = Image.createImage("/image/" + (id + 1) + ".png");
               this.useCounts[id] = 0;
               if(this.images[id] != null) {
                  this.cacheBytes += this.sizes[id];
               }

               return this.images[id];
            } catch (Exception e) {
               // A failed load leaves the slot empty and returns null.
               this.images[id] = null;
               this.useCounts[id] = 0;
               return null;
            }
         }
      }
   }
}
