package com.dorbefen.locationmanager.scheduler;

public class ScheduleService$ScheduleAlarmService {
   // S-box, lookup tables, round keys, seed words and caller stack depth
   private static Object[] tables;

   private static final long guardedConstant(long value) {
      long result = -7096048632627076925L;
      long shifted = -7096048632627076925L + value >> 24;
      int attempt = 0;
      while(attempt == 0) {
         attempt++;
         long zero = value - value;
         try {
            long quotient = value / zero;
         } catch (Exception e) {
            continue;
         }
         return result;
      }
      result = -7096048632627076925L + -2379877321210149329L;
      return result;
   }

   private static final long constantSeed() {
      return -6194326606375686493L;
   }

   private static final byte[] emptyBytes(long seed) {
      return new byte[0];
   }

   private static final int rotateRight(int value, int distance) {
      int shifted = distance + value >> 24;
      return value >>> distance | value << -distance;
   }

   // Builds the S-box, the lookup tables and the expanded round keys.
   private static final void initTables() {
      int[] powers = new int[256];
      byte[] sbox = new byte[256];
      int[] table0 = new int[256];
      int[] table1 = new int[256];
      int[] table2 = new int[256];
      int[] table3 = new int[256];
      int[] rcon = new int[30];
      int power = 1;
      for(int index = 0; index < 256; index++) {
         powers[index] = power;
         power ^= power << 1 ^ (power >>> 7) * 283;
      }
      sbox[0] = 99;
      int done = 0;
      while(done == 0) {
         done = 1;
         try {
            for(int n = 0; n < 255; n++) {
               int inverse = powers[255 - n];
               int doubled = inverse | inverse << 8;
               sbox[powers[n]] = (byte)(doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for(int n = 0; n < 256; n++) {
               int entry = sbox[n] & 0xff;
               int entryTimesTwo = entry << 1 ^ (entry >>> 7) * 283;
               int column = (entry << 8 ^ ((entry ^ entryTimesTwo) << 24 ^ entry << 16) ^ entryTimesTwo) & ~0;
               table0[n] = column;
               table1[n] = column << 8 | column >>> -8;
               table2[n] = column << 16 | column >>> -16;
               table3[n] = column >>> -24 | column << 24;
            }
            int roundConstant = 1;
            for(int n = 0; n < 30; n++) {
               rcon[n] = roundConstant;
               roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
            }
         } catch (Exception e) {
            continue;
         }
         break;
      }
      byte[] key = new byte[16];
      int attempted = 0;
      try {
         while(true) {
            if(attempted != 0) {
               key[8] = 0;
               key[9] = 0;
               key[10] = 0;
               key[11] = 0;
               break;
            }
            attempted = 1;
            try {
               System.arraycopy(emptyBytes(guardedConstant(constantSeed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
               key[16] = -93;
               break;
            } catch (Exception e) {
            }
         }
      } finally {
         key[12] = 0;
         key[13] = 0;
         key[14] = 0;
         key[15] = 0;
      }
      int[] roundKeys = new int[44];
      int expanded = 0;
      expansion: while(expanded == 0) {
         expanded++;
         int word = 0;
         int offset = 0;
         loading: while(true) {
            int state = 0;
            while(true) {
               if(state == 0) {
                  state = 2;
                  if(offset < 16) {
                     int slot = (word >> 2) * 4 + word & 3;
                     try {
                        roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
                              | key[offset + 3] << 24;
                        offset += 4;
                        word++;
                        break;
                     } catch (Exception e) {
                        continue;
                     }
                  }
               }
               int n = 4;
               while(n < 44) {
                  int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
                  try {
                     int temp = roundKeys[previous];
                     if(n % 4 == 0) {
                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
                     }
                     roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
                     n++;
                  } catch (Exception e) {
                     continue expansion;
                  }
               }
               break loading;
            }
         }
         break;
      }
      int[] seedWords = {};
      Object[] values = new Object[8];
      values[0] = sbox;
      values[1] = table0;
      values[2] = table1;
      values[3] = table2;
      values[4] = table3;
      values[5] = roundKeys;
      values[6] = seedWords;
      tables = values;
      findCallerIndex();
   }

   private static final int subWord(byte[] sbox, int word) {
      int fallbackTried = 0;
      int result = sbox[10] << 16;
      int attempt = 0;
      while(attempt == 0) {
         attempt = 3;
         int low = word & 0xff;
         try {
            int lowerBytes = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
            result = sbox[word >> 24 & 0xff] << 24 | lowerBytes;
            return result;
         } catch (Throwable e) {
         }
      }
      while(fallbackTried == 0) {
         fallbackTried = 2;
         int masked = word & 0x7f;
         try {
            return sbox[masked] >> 8;
         } catch (Throwable e) {
         }
      }
      return result;
   }

   // Finds the stack depth of the frame whose class and method name hash matches.
   private static final void findCallerIndex() {
      int failed = 0;
      while(true) {
         if(failed != 0) {
            tables[7] = 3;
            return;
         }
         try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for(int depth = 1; depth < length; depth++) {
               StringBuilder builder = new StringBuilder();
               int appendFailed = 0;
               fallback: {
                  StringBuilder appended;
                  try {
                     while(true) {
                        if(appendFailed != 0) {
                           tables[7] = 4;
                           break fallback;
                        }
                        try {
                           appended = builder.append(stackTrace[depth].getClassName())
                                 .append(stackTrace[depth].getMethodName());
                           break;
                        } catch (Exception e) {
                           appendFailed = 2;
                        }
                     }
                  } catch (Throwable e) {
                     if(builder.toString().hashCode() != 245687214) {
                        throw e;
                     }
                     tables[7] = depth;
                     return;
                  }
                  if(appended.toString().hashCode() == 245687214) {
                     tables[7] = depth;
                     return;
                  }
                  continue;
               }
               if(builder.toString().hashCode() == 245687214) {
                  tables[7] = depth;
                  return;
               }
            }
         } catch (Exception e) {
            failed = 2;
            continue;
         }
         return;
      }
   }

   // Decrypts a string with a block cipher keystream keyed by the calling class and method.
   static final String decode(Object encoded) {
      if(tables == null) {
         initTables();
      }

      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      int callerHash = (stackTrace[((Integer)tables[7]).intValue()].getClassName()
            + stackTrace[((Integer)tables[7]).intValue()].getMethodName())
            .hashCode();
      int[] seedWords = (int[])tables[6];
      int state0 = callerHash ^ seedWords[0];
      int state1 = callerHash ^ seedWords[1];
      int state2 = callerHash ^ seedWords[2];
      int state3 = callerHash ^ seedWords[3];
      int[] roundKeys = (int[])tables[5];
      int[] table0 = (int[])tables[1];
      int[] table1 = (int[])tables[2];
      int[] table2 = (int[])tables[3];
      int[] table3 = (int[])tables[4];
      byte[] sbox = (byte[])tables[0];
      char[] chars = ((String)encoded).toCharArray();
      decoding: for(int pass = 0; pass == 0; pass = 1) {
         int length;
         int position;
         try {
            length = chars.length;
            position = 0;
         } catch (Exception e) {
            continue;
         }
         while(true) {
            int step;
            try {
               if(position >= length) {
                  break decoding;
               }
               if(position % 8 == 0) {
                  int s0 = state0 ^ roundKeys[0];
                  int s1 = state1 ^ roundKeys[1];
                  int s2 = state2 ^ roundKeys[2];
                  int s3 = roundKeys[3] ^ state3;
                  int round;
                  for(round = 4; round < 36; round += 4) {
                     int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                           ^ roundKeys[round];
                     int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                           ^ roundKeys[round + 1];
                     int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                           ^ roundKeys[round + 2];
                     int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                           ^ roundKeys[round + 3];
                     round += 4;
                     s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                           ^ roundKeys[round];
                     int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
                     s1 = roundKeys[round + 1] ^ mixed;
                     s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                           ^ roundKeys[round + 2];
                     s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                           ^ roundKeys[round + 3];
                  }
                  int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                        ^ roundKeys[round];
                  int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                        ^ roundKeys[round + 1];
                  int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                        ^ roundKeys[round + 2];
                  int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                        ^ roundKeys[round + 3];
                  int lastRound = round + 4;
                  int w0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
                  state0 = roundKeys[lastRound + 0] ^ w0;
                  int w1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
                  state1 = roundKeys[lastRound + 1] ^ w1;
                  int w2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
                  state2 = roundKeys[lastRound + 2] ^ w2;
                  int w3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
                  state3 = roundKeys[lastRound + 3] ^ w3;
               }
               step = 0;
            } catch (Exception e) {
               break;
            }
            while(true) {
               if(step == 0) {
                  step = 3;
                  try {
                     switch(position % 8) {
                     case 0:
                        chars[position] = (char)(state0 >> 16 ^ chars[position]);
                        break;
                     case 1:
                        chars[position] ^= state0;
                        break;
                     case 2:
                        chars[position] = (char)(state1 >> 16 ^ chars[position]);
                        break;
                     case 3:
                        chars[position] ^= state1;
                        break;
                     case 4:
                        chars[position] = (char)(state2 >> 16 ^ chars[position]);
                        break;
                     case 5:
                        chars[position] ^= state2;
                        break;
                     case 6:
                        chars[position] = (char)(state3 >> 16 ^ chars[position]);
                        break;
                     case 7:
                        chars[position] ^= state3;
                        break;
                     default:
                        break;
                     }
                  } catch (Exception e) {
                     continue;
                  }
               }
               try {
                  step = position + 1;
                  position = step;
                  break;
               } catch (Exception e) {
               }
            }
         }
      }
      return new String(chars);
   }
}
