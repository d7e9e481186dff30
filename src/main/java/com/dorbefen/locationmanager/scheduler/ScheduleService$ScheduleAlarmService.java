/*
 * Turns an encoded string into plain text by XORing its characters with a keystream from a
 * 10-round AES-style cipher whose starting block depends on who calls it. The first call to
 * getBytes builds the S-box, four lookup tables, the expanded round keys and an initial block into
 * the shared static tables array, and findCallerIndex then records which stack depth names the
 * caller. Later calls reuse those tables: each hashes the class and method name of the frame at
 * that depth, mixes the hash into the block, and encrypts the block again for every eight
 * characters. The same input decoded from a different class or method gives a different result,
 * and because the last step is an XOR, applying it twice for the same caller restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decodes string constants with an AES-style block cipher whose input block
 * is derived from the calling frame's class and method name.
 */
public class ScheduleService$ScheduleAlarmService {
    // [0] s-box, [1..4] round tables, [5] round keys, [6] initial block, [7] caller frame index
    private static Object[] tables;

    /**
     * Rotates value right by distance bits; the else branch is never taken because its condition
     * is the constant 0 == 0. Example: 0x11223344 rotated by 8 is 0x00112233 | 0x44000000 =
     * 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int spare = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Passes each of the four bytes of word through box and keeps each byte in its position, so
     * byte 0 stays in bits 0 to 7 and so on. Only the key expansion calls it, always with the
     * 256-entry S-box, so indices masked with 0xff stay in range.
     */
    private static final int subWord(byte[] box, int word) {
        int spare = 0;
        int result = box[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            if (state != 0) {
                Throwable previous = failure;
                int attempt = 0;
                Throwable retryFailure = null;
                while (attempt == 0) {
                    try {
                        attempt = 2;
                        return box[word & 0x7f] >> 8;
                    } catch (Throwable e) {
                        retryFailure = e;
                    }
                }
                Throwable last = retryFailure;
                return result;
            }
            try {
                state = 3;
                // The lower three bytes are masked with 0xff so negative byte values don't
                // sign-extend into higher bits; the top byte needs no mask because shifting it by
                // 24 pushes the extension out.
                result = box[word & 0xff] & 0xff | (box[word >> 8 & 0xff] & 0xff) << 8 | (box[word >> 16 & 0xff] & 0xff) << 16
                        | box[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable e) {
                failure = e;
            }
        }
    }

    /**
     * Ignores seed and returns a zero-length array.
     */
    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    /**
     * The division in the try always throws ArithmeticException, because original equals seed and
     * the divisor is zero. Control therefore always goes through the catch and the first branch,
     * which returns the first constant plus the second.
     */
    private static final long guardedConstant(long seed) {
        int spare = 0;
        long original = seed;
        long value = -7096048632627076925L;
        long mixed = value + original >> 24;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    value += -2379877321210149329L;
                } else {
                    Object placeholder = null;
                }
                return value;
            }
            try {
                state++;
                // divides by zero on purpose
                long quotient = seed / (seed - original);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return value;
        }
    }

    /**
     * Seed for guardedConstant when the key is built; the result only feeds emptyBytes, which
     * ignores its argument.
     */
    private static final long constantSeed() {
        return -6194326606375686493L;
    }

    /**
     * Builds everything getBytes needs, in this order: field power table and S-box, four round
     * tables, round constants, a 16-byte key, its 44-word expansion and the initial block. tables
     * is assigned once all of these exist, and findCallerIndex runs last because it writes into
     * tables[7].
     */
    private static final void initTables() {
        int spare = 0;
        int spareToo = 0;
        // powers[i] will hold 3 raised to the power i in GF(2^8); reading it from the end gives
        // multiplicative inverses.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies power by 3: power << 1 doubles it and (power >>> 7) * 283 clears bit 8 on
            // overflow, keeping power within 0..255. Example: 0x80 becomes 0x80 ^ (0x100 ^ 0x11B)
            // = 0x80 ^ 0x1B = 0x9B.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 99 (0x63), which is what the affine
        // step below yields for zero.
        sbox[0] = 99;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                break;
            }
            try {
                state = 1;
                // The inverse of powers[index] is powers[255 - index], since 3^255 = 1. doubled
                // repeats the inverse in two bytes so the right shifts by 4 to 7 act as 8-bit
                // rotations, and the byte cast keeps the low 8 bits of the result XOR 0x63.
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                // table0 packs S-box output s as the column 2s, s, s, 3s from low byte to high:
                // twice is s doubled in the field and entry ^ twice is 3s. table1 to table3 hold
                // the same word rotated left by 8, 16 and 24 bits (a negative shift count is taken
                // mod 32), so one round needs only four lookups per output word.
                for (int index = 0; index < 256; index++) {
                    int entry = sbox[index] & 0xff;
                    int twice = entry << 1 ^ (entry >>> 7) * 283;
                    int column = ((entry ^ twice) << 24 ^ entry << 16 ^ entry << 8 ^ twice) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Round constants are successive field doublings from 1; with four key words the
                // expansion reads only the first 10 of the 30.
                int constant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            break;
        }
        // The key is 16 bytes, which gives keyWords = 4 and 10 rounds below; the finally block
        // zeroes bytes 12 to 15 whether or not the copy throws.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception previous = keyFailure;
                    Exception copy = previous;
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(emptyBytes(guardedConstant(constantSeed()) ^ limit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = 0;
                    break;
                } catch (Exception e) {
                    keyFailure = e;
                }
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words give rounds = 10 and (10 + 1) * 4 = 44 round-key words, indices 0 to 43,
        // which is exactly the range getBytes reads.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandFailure = null;
        expansion: while (true) {
            if (expandState != 0) {
                Exception previous = expandFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandFailure = e;
                continue;
            }
            loading: while (true) {
                int step = 0;
                Exception stepFailure = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                if (byteIndex < 16) {
                                    // Reads the key four bytes at a time as little-endian words,
                                    // first byte lowest. Each pass of the loading loop reads one
                                    // word and breaks out of the step loop; once byteIndex reaches
                                    // 16 the pass falls through to the expansion.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                stepFailure = e;
                                continue;
                            }
                        } else {
                            Exception previousStep = stepFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Each word is the word four places back XOR temp, where at every multiple
                        // of four temp is the previous word rotated by 8 bits, substituted byte by
                        // byte and XORed with a round constant. Example: index 4 rotates word 3
                        // and uses roundConstants[4 / 4 - 1] = 1. The keyWords > 6 branch never
                        // runs, since keyWords is 4.
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break loading;
                    }
                } catch (Exception e) {
                    expandFailure = e;
                    continue expansion;
                }
            }
            break;
        }
        // getBytes XORs the caller hash into these four words at the start of each call.
        int[] initialBlock = new int[4];
        initialBlock[0] = 0;
        initialBlock[1] = 0;
        initialBlock[2] = 0;
        initialBlock[3] = 0;
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = initialBlock;
        // tables is assigned before findCallerIndex because that method stores the frame index in
        // tables[7].
        tables = built;
        findCallerIndex();
    }

    // Stores the stack depth of the frame that calls the decoder.
    private static final void findCallerIndex() {
        int spare = 0;
        int spareToo = 0;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                // If the stack walk itself throws, depth 3 is used.
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                // Scans frames from index 1 and stores the first index whose class name plus
                // method name hashes to expectedHash. The check sits in finally, so it runs even
                // when reading a frame throws; in that case tables[7] is set to 4 first and the
                // partly built name is still tested.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = -424347589;
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int step = 0;
                    Exception stepFailure = null;
                    try {
                        while (true) {
                            if (step != 0) {
                                Exception previousStep = stepFailure;
                                Exception copy = previousStep;
                                tables[7] = 4;
                                break;
                            }
                            try {
                                step = 2;
                                builder = builder.append(stackTrace[index].getClassName())
                                        .append(stackTrace[index].getMethodName());
                                break;
                            } catch (Exception e) {
                                stepFailure = e;
                            }
                        }
                    } finally {
                        if (builder.toString().hashCode() == expectedHash) {
                            tables[7] = index;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return;
        }
    }

    /**
     * encoded must be a String; tables are built on first use. An empty string never enters the
     * character loop and comes back empty.
     */
    static final String getBytes(Object encoded) {
        int spare = 0;
        int spareToo = 0;
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Hashes the caller's class name plus method name at the recorded depth, so the keystream
        // depends on where the call is made from.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName())
                .hashCode();
        int[] initialBlock = (int[]) tables[6];
        int block0 = callerHash ^ initialBlock[0];
        int block1 = callerHash ^ initialBlock[1];
        int block2 = callerHash ^ initialBlock[2];
        int block3 = callerHash ^ initialBlock[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray returns a new array, so XORing it in place leaves encoded unchanged.
        char[] chars = ((String) encoded).toCharArray();
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // encrypt the running block again every 8 characters
                        if (position % 8 == 0) {
                            int reserved0 = 0;
                            int reserved1 = 0;
                            int reserved2 = 0;
                            int reserved3 = 0;
                            // Starts encrypting the block with round keys 0 to 3. The output
                            // replaces the block, so each group of eight characters uses the
                            // encryption of the previous group's block, and the first group uses
                            // the encrypted hash-mixed block.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two table rounds: one into t with keys round to round
                            // + 3 and one back into s with keys next to next + 3. Passes at 4, 12,
                            // 20 and 28 give eight rounds using keys 4 to 35 and leave round at
                            // 36.
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // The ninth round uses keys 36 to 39; the final round then uses plain
                            // S-box lookups without the column mix and keys 40 to 43.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 3;
                                    // Each 32-bit block word covers two characters, the high 16
                                    // bits for the even position and the low 16 bits for the odd
                                    // one; the char cast keeps the low 16 bits of the XOR.
                                    // Example: position 13 gives 13 % 8 = 5, so it is XORed with
                                    // the low half of block2.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    stepFailure = e;
                                    continue;
                                }
                            } else {
                                Exception previousStep = stepFailure;
                            }
                            // position advances only here, after the character is XORed, so the %
                            // 8 test at the top triggers a new block exactly every eight
                            // characters.
                            position++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
            } else {
                Exception previous = failure;
            }
            return new String(chars);
        }
    }
}
