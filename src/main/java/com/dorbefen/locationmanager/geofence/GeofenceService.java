/*
 * Receives geofence transition intents on the IntentService worker thread and hands them to
 * EventBus subscribers, and also holds a lazily built set of block-cipher tables that decrypt uses
 * to turn a string into its decoded form. The first decrypt call runs initTables, which builds the
 * S-box, the round tables, the round keys and a zero IV into the static keys array;
 * resolveCallerIndex then stores a stack depth in the array's last slot. Each decrypt call reads
 * that shared array and derives a counter block from the names of one stack frame. It then XORs
 * the characters with the cipher output, eight characters per block.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

/**
 * Receives geofence transitions and posts each GeofencingEvent on the EventBus; also the package's string decoder.
 */
public class GeofenceService extends IntentService {
   /**
    * The name given to IntentService labels its worker thread; queued intents are handled one at a
    * time, in arrival order.
    */
   public GeofenceService() {
      super(GeofenceService.class.getSimpleName());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // The event comes from the PendingIntent registered in TSGeofence.startMonitoring; a null
      // result is dropped, so subscribers never receive null.
      GeofencingEvent event = GeofencingEvent.fromIntent(intent);
      if (event != null) {
         EventBus.getDefault().post(event);
      }
   }

   /**
    * Slots filled by initTables: 0 the S-box, 1 to 4 the round lookup tables, 5 the expanded round
    * keys, 6 the IV words, 7 the caller stack depth as an Integer. The array stays null until the
    * first decrypt call.
    */
   private static Object[] keys                   = null;

   /**
    * With b = 8 the low byte moves to the top, which with the little-endian word packing below is
    * the key-schedule byte rotation.
    */
   private static final int  rotateRight(int w, int b)         { return ((w>>>b)|(w<<(32-b))); }

   /**
    * Swaps each of the four bytes for its S-box entry in place; the top byte needs no mask,
    * because shifting left by 24 drops the sign-extended bits.
    */
   private static final int subWord(byte[] sbox, int word) {
      try { return ((sbox[word&0xFF]&0xFF)^(sbox[(word>>8)&0xFF]&0xFF)<<8^(sbox[(word>>16)&0xFF]&0xFF)<<16^(sbox[(word>>24)&0xFF]<<24));
      } catch (Throwable e) {
         return (sbox[word&0x7F] >> 8);
      }
   }  
   /**
    * Returns an empty array whatever n is, so the eight-byte copy in initTables throws and its
    * catch branch runs.
    */
   private static final byte[] toBytes(long n) { 
      return new byte[] { }; 
   }

   // Always ends up adding the second constant, since the division below divides by zero.
   private static final long computeSeed(long current) {
      long seed = -8042032524074860901L;
      try {
         long probe = current / (current - current);
      } catch (Exception e) {
         seed += -8911762904672198785L;
      }
      return seed;
   }

   private static final long seedConstant() {
      return 483618634499018432L;
   }

   private static final void initTables() {
      final int[] powers = new int[0x100];
      final byte[] sbox  = new byte[0x100];
      final int[] te0    = new int[0x100];
      final int[] te1    = new int[0x100];
      final int[] te2    = new int[0x100];
      final int[] te3    = new int[0x100];
      final int[] rcon   = new int[30];

      // Long.MAX_VALUE minus a positive millisecond time stays positive, so shifting right by 63
      // and masking with 1 in the seed expression gives 0.
      long epoch = Long.MAX_VALUE;

      // Powers of 3 in GF(2^8), used to build the S-box.
      int tick = 1;
      for (int i=0; i<0x100; i++) {
         powers[i] = tick;
         // Multiplies tick by 3 in GF(2^8); when the top bit was set, the XOR with 0x11b brings
         // the value back below 256. For example, 0x80 becomes 0x80 ^ 0x100 ^ 0x11b = 0x9b.
         tick ^= (tick << 1) ^ ((tick >>> 7)*0x11b);
      }
      // Zero has no inverse, so its entry is set directly; the loop fills the other 255 entries
      // once each, because the powers of 3 pass through every nonzero byte.
      sbox[0] = 0x63;
      for (int i=0; i<255; i++) {
         // powers[255 - i] is the multiplicative inverse of powers[i], since 3 raised to the 255th
         // power is 1.
         int b = powers[255 - i];
         // Doubling the byte into 16 bits lets the right shifts by 4 to 7 act as left rotations by
         // 4 to 1 within the low byte; the byte cast keeps only that byte.
         int c = b | (b << 8);
         sbox[powers[i]] = (byte)(c ^ ((c >> 4) ^ (c >> 5) ^ (c >> 6) ^ (c >> 7)) ^ 0x63);
      }
      for (int i=0; i<256; i++) {
         int b = (sbox[i] & 0xff);
         // d is 2b in GF(2^8), and e packs the column (2b, b, b, 3b) from the low byte to the high
         // byte, with b ^ d being 3b.
         int d = (b << 1) ^ ((b >>> 7)*0x11b);
         int e = ((b ^ d) << 24) ^ (b << 16) ^ (b << 8) ^ d;
         te0[i] = e;
         // Java masks int shift counts to five bits, so >>> -8 shifts by 24; te1 is e rotated left
         // by 8, and te2 and te3 are e rotated left by 16 and 24.
         te1[i] = e << 8 | e >>> -8;
         te2[i] = e << 16 | e >>> -16;
         te3[i] = e << 24 | e >>> -24;
      }
      int r = 1;
      for (int i=0; i<30; i++) {
         rcon[i] = r;
         // Doubles r in GF(2^8), giving 1, 2, 4, up to 0x80, then 0x1b and 0x36; the key schedule
         // reads only the first ten.
         r = (r << 1) ^ ((r >>> 7)*0x11b);
      }

      final byte[] seed = new byte[16];
      try {
         // Subtraction, shift and mask all bind tighter than the XOR, so the argument is
         // computeSeed's result XOR 0.
         byte[] from = toBytes(computeSeed(seedConstant()) ^ epoch - System.currentTimeMillis() >> 63 & 1L);
         System.arraycopy(from, 0, seed, 0, 8);
      } catch (Exception e) {
         // The finally block below clears the top four bytes whether or not the copy succeeded.
         seed[8] = 0x00; seed[9] = 0x00; seed[10] = 0x00; seed[11] = 0x00;
      } finally { 
         seed[12] = 0x00; seed[13] = 0x00; seed[14] = 0x00; seed[15] = 0x00;
      }

      // AES-128 key schedule: 10 rounds, 44 round-key words.
      final int rounds = 4 + 6;
      final int[] rk = new int[(rounds + 1) * 4];
      // Packs each group of four seed bytes little-endian into one of the first four round-key
      // words; for example, bytes 01 02 03 04 give 0x04030201.
      for (int i = 0, w = 0; i < seed.length; i+=4, w++) {
         rk[w] = (seed[i]&0xFF)         | 
               (seed[i+1]&0xFF)  <<8   | 
               (seed[i+2]&0xFF)  <<16  | 
               (seed[i+3]<<24);
      }
      for (int i=4; i<rk.length; i++) {
         int subw = rk[i-1];
         // Every fourth word, starting at rk[4] with rcon[0] = 1, takes the previous word rotated,
         // run through the S-box and XORed with the round constant; the other words use the
         // previous word unchanged.
         if (i%4==0) subw = subWord(sbox, rotateRight(subw, 8)) ^ rcon[i/4-1];
         rk[i] = rk[i-4] ^ subw;
      }

      final int[] iv = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

      keys = new Object[] { sbox, te0, te1, te2, te3, rk, iv, null };
      // Must run after keys is assigned, because it writes slot 7 of that array.
      resolveCallerIndex();
   }  

   // Stores the stack depth of the frame whose class and method name hash to a fixed value.
   private static final void resolveCallerIndex() {
      try {
         StackTraceElement element[] = Thread.currentThread().getStackTrace();
         // Starts at 1, skipping the first frame; a match stores the depth and ends the search.
         for ( int i=1,len = element.length; i < len; i++) {
            StringBuilder sb = new StringBuilder();
            try {
               sb = sb.append(element[i].getClassName()).append(element[i].getMethodName());
            } catch (Exception e) {
               // Stores 4 when a frame's names cannot be read; the finally block still tests that
               // frame's hash.
               keys[7] = 4;
            } finally { 
               if (sb.toString().hashCode() == 1523584206) {
                  keys[7] = i; return;
               }
            }
         }
      } catch (Exception ie) { keys[7] = 3; }
   }

   /**
    *  Decodes a string by XOR-ing it with an AES keystream seeded from the calling class and method name.
    */
   static final String decrypt(Object in) {
      int index = 0;

      if (keys == null) initTables();

      StackTraceElement[] elem = Thread.currentThread().getStackTrace();
      int callerIndex = ((Integer) keys[7]).intValue();
      // The stored depth picks a frame from this call's own stack, so the keystream depends on
      // which class and method that frame belongs to.
      int seedv = (elem[callerIndex].getClassName()+elem[callerIndex].getMethodName()).hashCode();

      final int[] iv = (int[])keys[6];
      // The first input block is the name hash XORed with each of the four IV words.
      int     al = seedv ^ iv[0];
      int     bl = seedv ^ iv[1];
      int     cl = seedv ^ iv[2];
      int     dl = seedv ^ iv[3];

      final int[]     rk = (int[]) keys[5], 
                      t0 = (int[]) keys[1], 
                      t1 = (int[]) keys[2], 
                      t2 = (int[]) keys[3], 
                      t3 = (int[]) keys[4];

      final byte[]    sbox = (byte[]) keys[0];
      final char[]    chars = ((String)in).toCharArray();
      final int       clen = chars.length;

      try {
         for (; index < clen; index++) {
            // Produces a new 128-bit block before characters 0, 8, 16 and so on; the block's
            // output replaces al to dl and becomes the next block's input.
            if ((index%8) == 0) {
               int a0 = al ^ rk[0];
               int a1 = bl ^ rk[1];
               int a2 = cl ^ rk[2];
               int a3 = dl ^ rk[3];
               int ra, rb, rc, rd, i;

               // Each pass runs two full rounds using rk[i] to rk[i+7]; i takes the values 4, 12,
               // 20 and 28, which gives eight rounds and leaves i at 36.
               for (i = 4; i < 36; i += 8) {
                  ra = t0[a0&0xFF] ^ t1[(a1>>8)&0xFF] ^ t2[(a2>>16)&0xFF] ^ t3[a3>>>24] ^ rk[i];
                  rb = t0[a1&0xFF] ^ t1[(a2>>8)&0xFF] ^ t2[(a3>>16)&0xFF] ^ t3[a0>>>24] ^ rk[i+1];
                  rc = t0[a2&0xFF] ^ t1[(a3>>8)&0xFF] ^ t2[(a0>>16)&0xFF] ^ t3[a1>>>24] ^ rk[i+2];
                  rd = t0[a3&0xFF] ^ t1[(a0>>8)&0xFF] ^ t2[(a1>>16)&0xFF] ^ t3[a2>>>24] ^ rk[i+3];
                  a0 = t0[ra&0xFF] ^ t1[(rb>>8)&0xFF] ^ t2[(rc>>16)&0xFF] ^ t3[rd>>>24] ^ rk[i+4];
                  a1 = t0[rb&0xFF] ^ t1[(rc>>8)&0xFF] ^ t2[(rd>>16)&0xFF] ^ t3[ra>>>24] ^ rk[i+5];
                  a2 = t0[rc&0xFF] ^ t1[(rd>>8)&0xFF] ^ t2[(ra>>16)&0xFF] ^ t3[rb>>>24] ^ rk[i+6];
                  a3 = t0[rd&0xFF] ^ t1[(ra>>8)&0xFF] ^ t2[(rb>>16)&0xFF] ^ t3[rc>>>24] ^ rk[i+7];
               }

               // The ninth round uses rk[36] to rk[39].
               ra = t0[a0&0xFF] ^ t1[(a1>>8)&0xFF] ^ t2[(a2>>16)&0xFF] ^ t3[a3>>>24] ^ rk[i];
               rb = t0[a1&0xFF] ^ t1[(a2>>8)&0xFF] ^ t2[(a3>>16)&0xFF] ^ t3[a0>>>24] ^ rk[i+1];
               rc = t0[a2&0xFF] ^ t1[(a3>>8)&0xFF] ^ t2[(a0>>16)&0xFF] ^ t3[a1>>>24] ^ rk[i+2];
               rd = t0[a3&0xFF] ^ t1[(a0>>8)&0xFF] ^ t2[(a1>>16)&0xFF] ^ t3[a2>>>24] ^ rk[i+3];
               // The last round skips the column mix, so it applies the plain S-box and then
               // rk[40] to rk[43].
               al = ((sbox[ra&0xFF])&0xFF ^((sbox[(rb>>8)&0xFF]&0xFF)<<8) ^((sbox[(rc>>16)&0xFF]&0xFF)<<16) ^ (sbox[rd>>>24]<<24) ^ rk[i+4]);
               bl = ((sbox[rb&0xFF])&0xFF ^((sbox[(rc>>8)&0xFF]&0xFF)<<8) ^((sbox[(rd>>16)&0xFF]&0xFF)<<16) ^ (sbox[ra>>>24]<<24) ^ rk[i+5]);
               cl = ((sbox[rc&0xFF])&0xFF ^((sbox[(rd>>8)&0xFF]&0xFF)<<8) ^((sbox[(ra>>16)&0xFF]&0xFF)<<16) ^ (sbox[rb>>>24]<<24) ^ rk[i+6]);
               dl = ((sbox[rd&0xFF])&0xFF ^((sbox[(ra>>8)&0xFF]&0xFF)<<8) ^((sbox[(rb>>16)&0xFF]&0xFF)<<16) ^ (sbox[rc>>>24]<<24) ^ rk[i+7]);
            } 
            // Each keystream word covers two characters: the high 16 bits go to the even position
            // and the low 16 bits to the odd one, so index 5 uses the low half of cl. Because XOR
            // undoes itself, applying the same keystream twice gives back the input.
            switch (index%8) {
               case 0:     chars[index] = (char) ((al>>16) ^ chars[index]); break;
               case 1:     chars[index] = (char) (al ^ chars[index]); break;
               case 2:     chars[index] = (char) ((bl>>16) ^ chars[index]); break;
               case 3:     chars[index] = (char) (bl ^ chars[index]); break;
               case 4:     chars[index] = (char) ((cl>>16) ^ chars[index]); break;
               case 5:     chars[index] = (char) (cl ^ chars[index]); break;
               case 6:     chars[index] = (char) ((dl>>16) ^ chars[index]); break;
               case 7:     chars[index] = (char) (dl ^ chars[index]); break;
               default:    break;
            }
         }
      } catch (Exception ie) {
         // Stop decoding and return what has been processed so far.
      }
      return new String(chars);
   }
}
