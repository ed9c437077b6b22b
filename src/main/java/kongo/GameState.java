/*
 * Keeps per-key input state for 128 slots, a ring-buffer decoder for compressed byte data, and a
 * small record-store wrapper for saving a settings blob. Key events arrive through postKey, which
 * sets bits in slotFlags. updateAll then feeds each polled slot's flag bit into updateKey, which
 * turns presses and releases into hold counts (pressCount) and tap counts (state), and the query
 * methods read those arrays. clearMarked clears slots posted with the second flag bit. openStore
 * must succeed before readRecord or writeRecord do anything, since both return early while
 * storeOpen is false.
 */
package kongo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

public class GameState {
   static final int WINDOW_SIZE = 4096;
   static final int SLOT_COUNT = 128;
   /**
    * Posted input bits per slot: isFlagged reads the FLAG_ONE bit and updateAll passes it to
    * updateKey as pressed, while the FLAG_TWO bit marks the slot for clearMarked.
    */
   public byte[] slotFlags;
   public static final int SLOT_OFFSET = 64;
   public byte[] stepTable;
   static final int MAX_LEVEL = 18;
   static final int HIGH_MASK = 240;
   static final int SHIFT_BITS = 4;
   static final int LOW_MASK = 15;
   static final int RING_SIZE = 4096;
   static int ringPos;
   /**
    * decompress masks every index it uses with 4095, so positions wrap inside the first 4096
    * bytes, and ringPos is the next write position.
    */
   static byte[] ringBuffer = new byte[RING_SIZE + 17];
   public static Command okCommand;
   public static Command backCommand;
   public static Command helpCommand;
   static final int TYPE_CODE = 2;
   public static final int KEY_GAME_A = 73;
   public static final int KEY_GAME_B = 74;
   public static final int KEY_GAME_C = 75;
   public static final int KEY_GAME_D = 76;
   public static final int KEY_DOWN = 70;
   public static final int CODE_70_ALT = 70;
   public static final int KEY_FIRE = 72;
   public static final int CODE_72_ALT = 72;
   public static final int KEY_LEFT = 66;
   public static final int CODE_66_ALT = 66;
   public static final int KEY_NUM0 = 112;
   public static final int KEY_NUM1 = 113;
   public static final int KEY_NUM2 = 114;
   public static final int KEY_NUM3 = 115;
   public static final int KEY_NUM4 = 116;
   public static final int KEY_NUM5 = 117;
   public static final int KEY_NUM6 = 118;
   public static final int KEY_NUM7 = 119;
   public static final int KEY_NUM8 = 120;
   public static final int KEY_NUM9 = 121;
   public static final int KEY_POUND = 99;
   static final byte FLAG_ONE = 1;
   static final byte FLAG_TWO = 2;
   public static final int KEY_RIGHT = 69;
   public static final int CODE_69_ALT = 69;
   public static final int CODE_72_B = 72;
   public static final int KIND_ONE = 1;
   public static final int KIND_TWO = 2;
   public static final int CODE_72_C = 72;
   public static final int KEY_STAR = 106;
   public static final int KEY_UP = 65;
   public static final int CODE_65_ALT = 65;
   public static GameState INSTANCE = new GameState();
   /**
    * The low eight bits hold the current control byte, and the ones above them count how many
    * flags remain; it is reset at the start of each decompress call.
    */
   static int controlWord;
   public static boolean ready = false;
   /**
    * Tap count per slot in the low four bits, set on a new press and cleared on the second
    * released poll.
    */
   public byte[] state;
   /**
    * 0 while the key was pressed on the last poll, otherwise the time of its last release.
    */
   public long[] pressTime;
   /**
    * Last tap count, kept across the gap between release and the next press.
    */
   public byte[] prevState;
   /**
    * Number of consecutive pressed polls, 0 once released.
    */
   public byte[] pressCount;
   RecordStore store;
   int recordId;
   boolean storeOpen;

   public GameState() {
      pressTime = new long[SLOT_COUNT];
      state = new byte[SLOT_COUNT];
      prevState = new byte[SLOT_COUNT];
      pressCount = new byte[SLOT_COUNT];
      slotFlags = new byte[SLOT_COUNT];
      // Maps the previous tap count to the new one on a fresh press: 0 gives 1, and 1 or more
      // gives 2, so tap counts stop at 2.
      stepTable = new byte[]{1, 2, 2, 2};
      storeOpen = false;
      ready = false;
   }

   /**
    * Decodes src[0..srcLen) into dst and returns the number of bytes written; dst must be large
    * enough, because no bound is checked. Each control byte supplies flags lowest bit first: a 1
    * copies the next source byte, and a 0 reads a two-byte reference and copies a run from the
    * 4096-byte history window. Decoding stops as soon as the input runs out, even in the middle of
    * a reference.
    */
   public int decompress(byte[] src, int srcLen, byte[] dst) {
      int outPos = 0;
      int inPos = 0;
      controlWord = 0;

      for(int pos = WINDOW_SIZE - 1; pos >= 0; --pos) {
         ringBuffer[pos] = -1;
      }

      // Writing into the history starts at WINDOW_SIZE - 18, that is 4078, after every window byte
      // has been filled.
      ringPos = WINDOW_SIZE - 18;

      while(true) {
         // Shifting before the test means bit 8 is still set after each of the next seven shifts
         // following a reload and clears on the eighth, so each control byte yields eight flags.
         // On the first pass controlWord is 0, so a control byte is read at once.
         controlWord >>= 1;
         if ((controlWord & 256) == 0) {
            if (inPos == srcLen) {
               return outPos;
            }

            int code = this.unsignedByte(src[inPos]);
            ++inPos;
            controlWord = code | '\uff00';
         }

         if ((controlWord & 1) == 1) {
            if (inPos == srcLen) {
               return outPos;
            }

            int value = this.unsignedByte(src[inPos]);
            ++inPos;
            dst[outPos] = (byte)(value & 255);
            ++outPos;
            ringBuffer[ringPos++] = (byte)(value & 255);
            ringPos &= 4095;
         } else {
            if (inPos == srcLen) {
               return outPos;
            }

            int low = this.unsignedByte(src[inPos]);
            ++inPos;
            if (inPos == srcLen) {
               return outPos;
            }

            int high = this.unsignedByte(src[inPos]);
            ++inPos;
            // The offset takes 12 bits: the first byte plus the high nibble of the second.
            // Example: low 0x10 and high 0x35 give offset 0x10 | 0x30 << 4 = 0x310 (784) and
            // length 0x5 + 2 = 7.
            int offset = low | (high & HIGH_MASK) << SHIFT_BITS;
            int length = (high & LOW_MASK) + 2;

            // The loop runs length + 1 times, so the example copies 8 bytes and any reference
            // copies 3 to 18 bytes. Reading and writing the same window in turn lets a run overlap
            // its own output, which repeats a short pattern.
            for(int n = 0; n <= length; ++n) {
               byte copied = ringBuffer[offset + n & 4095];
               dst[outPos] = (byte)(copied & 255);
               ++outPos;
               ringBuffer[ringPos++] = (byte)(copied & 255);
               ringPos &= 4095;
            }
         }
      }
   }

   /**
    * Advances one slot by one poll and returns its hold count. While pressed, pressCount rises by
    * one each call and pressTime is 0. A press that starts while pressTime is non-zero is a new
    * press after a release, so state takes its tap count from stepTable. Tap timing relies on now
    * increasing between calls.
    */
   public int updateKey(long now, int key, boolean pressed) {
      if (!pressed) {
         this.pressCount[key] = 0;
         // This records the release time on the first released poll. state is cleared only on
         // later released polls, so a tap count lasts until the second released poll.
         if (this.pressTime[key] == 0L) {
            this.pressTime[key] = now;
         } else {
            this.state[key] = 0;
            // A gap above 90, in the units of now, forgets the previous tap, so the next press
            // counts as 1 again; a press within the gap goes from 1 to 2.
            if (now - this.pressTime[key] > 90L) {
               this.prevState[key] = 0;
            }
         }
      } else {
         // Skipped while pressTime is still 0 from construction or reset, so a key already down at
         // that point gets no tap count.
         if (this.pressTime[key] != 0L) {
            this.state[key] = this.stepTable[this.prevState[key]];
            this.prevState[key] = this.state[key];
            this.pressCount[key] = 0;
         }

         ++this.pressCount[key];
         this.pressTime[key] = 0L;
         // After 33 consecutive pressed polls the slot's posted bits are cleared, so the next
         // updateAll treats the key as released even without a release event.
         if (this.pressCount[key] > 32) {
            this.slotFlags[key] = 0;
         }
      }

      return this.pressCount[key];
   }

   /**
    * Clears every slot and recreates both commands with empty labels and the Command types 4 (OK)
    * and 7 (EXIT); ready is false while this runs and true after.
    */
   public void reset() {
      ready = false;

      for(int i = 0; i < SLOT_COUNT; ++i) {
         this.state[i] = 0;
         this.pressTime[i] = 0L;
         this.prevState[i] = 0;
         this.pressCount[i] = 0;
         this.slotFlags[i] = 0;
      }

      okCommand = new Command("", 4, 1);
      backCommand = new Command("", 7, 2);
      ready = true;
   }

   public int complement(int index) {
      return Integer.MAX_VALUE - index;
   }

   /**
    * + binds tighter than &, so this is (65536 + value) & 65535: -1 becomes 65535 and 5 stays 5.
    */
   public int unsignedShort(short value) {
      return 65536 + value & 65535;
   }

   /**
    * Same pattern for bytes: -1 becomes 255 and -128 becomes 128.
    */
   public int unsignedByte(byte value) {
      return 256 + value & 255;
   }

   public void clearReady() {
      ready = false;
   }

   public boolean wasPressed(int key) {
      return this.pressCount[key] == 1;
   }

   public boolean isSingleTap(int key) {
      return (this.state[key] & LOW_MASK) == 1;
   }

   public boolean isMultiTap(int key) {
      return (this.state[key] & LOW_MASK) > 1;
   }

   public boolean isDoubleTap(int key) {
      return this.pressCount[key] == 1 && (this.state[key] & LOW_MASK) == 2;
   }

   public boolean wasHit(int key) {
      return this.pressCount[key] == 1 && (this.state[key] & LOW_MASK) == 1;
   }

   /**
    * True on the first pressed poll and then on counts 6, 9, 12 and so on, giving a repeat every
    * third poll after a short delay.
    */
   public boolean isRepeatTick(int key) {
      return this.pressCount[key] == 1 || this.pressCount[key] > 3 && this.pressCount[key] % 3 == 0;
   }

   /**
    * Same pattern with a chosen period: with period 4 it is true at counts 1, 8, 12, 16 and so on.
    */
   public boolean isRepeating(int key, int period) {
      return this.pressCount[key] == 1 || this.pressCount[key] > period && this.pressCount[key] % period == 0;
   }

   public boolean hasAnyAction(int key) {
      return (this.state[key] & LOW_MASK) != 0;
   }

   public boolean hasHeldFlag(int key) {
      return (this.state[key] & 16384) != 0;
   }

   /**
    * Checks all 128 slots from the top down and returns at the first one that isRepeating reports
    * for the period.
    */
   public boolean anyKeyPressed(int period) {
      for(int key = SLOT_COUNT - 1; key >= 0; --key) {
         if (this.isRepeating(key, period)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True at counts 1, 2, 4, 6 and so on, that is, every other poll once the key is held.
    */
   public boolean isHeld(int key) {
      return this.pressCount[key] == 1 || this.pressCount[key] > 1 && (this.pressCount[key] & 1) == 0;
   }

   public void closeStore() {
      try {
         this.store.closeRecordStore();
         this.storeOpen = false;
      } catch (Exception e) {
      }

   }

   /**
    * The slot numbers polled here are the key-code constants themselves, plus slots 1 and 2 named
    * by FLAG_ONE and FLAG_TWO; no other slot is advanced.
    */
   public void updateAll(long now) {
      this.updateKey(now, KEY_NUM0, this.isFlagged(KEY_NUM0));
      this.updateKey(now, KEY_NUM1, this.isFlagged(KEY_NUM1));
      this.updateKey(now, KEY_NUM2, this.isFlagged(KEY_NUM2));
      this.updateKey(now, KEY_NUM3, this.isFlagged(KEY_NUM3));
      this.updateKey(now, KEY_NUM4, this.isFlagged(KEY_NUM4));
      this.updateKey(now, KEY_NUM5, this.isFlagged(KEY_NUM5));
      this.updateKey(now, KEY_NUM6, this.isFlagged(KEY_NUM6));
      this.updateKey(now, KEY_NUM7, this.isFlagged(KEY_NUM7));
      this.updateKey(now, KEY_NUM8, this.isFlagged(KEY_NUM8));
      this.updateKey(now, KEY_NUM9, this.isFlagged(KEY_NUM9));
      this.updateKey(now, KEY_POUND, this.isFlagged(KEY_POUND));
      this.updateKey(now, KEY_STAR, this.isFlagged(KEY_STAR));
      this.updateKey(now, KEY_UP, this.isFlagged(KEY_UP));
      this.updateKey(now, KEY_DOWN, this.isFlagged(KEY_DOWN));
      this.updateKey(now, KEY_LEFT, this.isFlagged(KEY_LEFT));
      this.updateKey(now, KEY_RIGHT, this.isFlagged(KEY_RIGHT));
      this.updateKey(now, KEY_FIRE, this.isFlagged(KEY_FIRE));
      this.updateKey(now, FLAG_ONE, this.isFlagged(FLAG_ONE));
      this.updateKey(now, FLAG_TWO, this.isFlagged(FLAG_TWO));
   }

   public boolean isFlagged(int key) {
      return (this.slotFlags[key] & FLAG_ONE) != 0;
   }

   /**
    * Key codes are shifted by SLOT_OFFSET, so codes -64 to 63 map to slots 0 to 127 (code -1 goes
    * to slot 63), and other codes are ignored. Flags are ORed in, so earlier bits stay until they
    * are cleared.
    */
   public void postKey(int key, byte flag) {
      key += SLOT_OFFSET;
      if (key < SLOT_COUNT && key >= 0) {
         this.slotFlags[key] = (byte)(this.slotFlags[key] | flag);
      }

   }

   /**
    * Zeroing a slot that carries FLAG_TWO also drops its FLAG_ONE bit, so isFlagged reports false
    * for it on the next updateAll.
    */
   public void clearMarked() {
      for(int key = SLOT_COUNT - 1; key >= 0; --key) {
         if ((this.slotFlags[key] & FLAG_TWO) != 0) {
            this.slotFlags[key] = 0;
         }
      }

   }

   /**
    * Opens or creates the store "cfg"; when it holds no records, buffer is written as its first
    * record so a later readRecord finds data. If opening fails, the exception is swallowed and
    * storeOpen stays false.
    */
   public void openStore(byte[] buffer, int size) {
      try {
         this.store = RecordStore.openRecordStore("cfg", true);
         this.storeOpen = true;
         if (this.store.getNumRecords() == 0) {
            this.writeRecord(buffer, size);
         }
      } catch (Exception e) {
      }

   }

   public void readRecord(byte[] buffer, int len) {
      if (!this.storeOpen) {
         return;
      }

      try {
         // Reads the record whose id is one below the next id to be assigned, which is the most
         // recently added record while none have been deleted, and copies up to len bytes into
         // buffer.
         byte[] record = this.store.getRecord(this.store.getNextRecordID() - 1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(byteStream);
         dataStream.read(buffer, 0, len);
         byteStream.close();
         dataStream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Each call adds a new record instead of replacing one, so readRecord picks up the latest save;
    * recordId keeps the new id. Exceptions are swallowed.
    */
   public void writeRecord(byte[] data, int len) {
      if (!this.storeOpen) {
         return;
      }

      ByteArrayOutputStream byteOut = null;

      try {
         byteOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(byteOut);
         dataOut.write(data, 0, len);
         byte[] bytes = byteOut.toByteArray();
         this.recordId = this.store.addRecord(bytes, 0, bytes.length);
         byteOut.close();
         dataOut.close();
      } catch (Exception e) {
      }

   }
}
