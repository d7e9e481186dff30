/*
 * Turns an encoded string into text by XOR with a keystream, building every table lazily on the
 * first call to E and keeping them in the static state array. initTables derives an AES S-box and
 * four encryption lookup tables, expands a 16-byte key into 44 round-key words through rotateRight
 * and subWord, and stores them with a four-word starting block. findCallerIndex then records which
 * stack depth E reads. E mixes the hash of that frame's class and method name into the starting
 * block, encrypts it again and again, and XORs each 16-bit half of the output words into one
 * character, so one call both encodes and decodes.
 */
package com.dorbefen.locationmanager.settings;

public class a$a {

    /**
     * Index 0 holds the S-box, 1 to 4 the lookup tables, 5 the round keys, 6 the starting block
     * and 7 the boxed stack depth; null until E's first call builds it.
     */
    private static Object[] state;

    /**
     * Returns value rotated right by distance bits, since 0 == 0 always holds; -distance acts as
     * 32 - distance because int shifts use only the low five bits. With 8, 0xAABBCCDD becomes
     * 0xDDAABBCC.
     */
    private static final int rotateRight(int value, int distance) {
        int unusedFlag = 0;
        int original = value;
        int result = distance;
        int junk = result + original >> 24;
        if (0 == 0) {
            int flag = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object nothing = null;
            int flag = 0;
            if (flag == 0) {
                flag++;
                result = original + junk;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Replaces each byte of word through sBox, keeping byte order. Every index is masked to 0-255,
     * so the first try stays inside the 256-entry table and returns; the top byte needs no mask
     * because shifting by 24 drops its sign bits.
     */
    private static final int subWord(byte[] sBox, int word) {
        int unusedFlag = 0;
        int result = sBox[10] << 16;
        int attempt = 0;
        Throwable failure = null;
        while (true) {
            if (attempt != 0) {
                Throwable previous = failure;
                int retry = 0;
                Throwable retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Throwable t) {
                        retryFailure = t;
                    }
                }
                Throwable lastFailure = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                        | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable t) {
                failure = t;
            }
        }
    }

    /**
     * Ignores seed and returns an empty array, so the eight-byte System.arraycopy in initTables
     * throws and its catch path runs.
     */
    private static final byte[] seedBytes(long seed) {
        return new byte[]{};
    }

    /**
     * The catch stores the exception and loops; with attempt now 1, the first branch adds the
     * second constant to result and returns it, so seed matters only to the division.
     */
    private static final long computeSeed(long seed) {
        int unusedFlag = 0;
        long copy = seed;
        long result = 5532623626950498816L;
        long junk = result + copy >> 24;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += -1652938959015140061L;
                } else {
                    Object nothing = null;
                }
                return result;
            }
            try {
                attempt++;
                // Always divides by zero; the fallback branch supplies the value
                long quotient = seed / (seed - copy);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return result;
        }
    }

    /**
     * Fixed input that initTables passes through computeSeed while building the key.
     */
    private static final long getKeySeed() {
        return -8010076367055315275L;
    }

    // Builds the S-box, round tables, round constants and expanded key used by decrypt
    private static final void initTables() {
        int unusedFlag = 0;
        int unusedCount = 0;
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        // powers[i] is 3 to the power i in GF(2^8): x ^ 2x multiplies by 3, and (power >>> 7) *
        // 283 removes bit 8 with the polynomial 0x11B only when bit 7 was set. The sequence starts
        // 1, 3, 5, 15, 17.
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 99 (0x63).
        sBox[0] = 99;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                break;
            }
            try {
                attempt = 1;
                // Because 3^255 = 1, powers[255 - i] is the inverse of powers[i]; doubled copies
                // the byte into bits 8-15 so the four shifts act as byte rotations in the AES
                // affine step.
                for (int i = 0; i < 255; i++) {
                    int inverse = powers[255 - i];
                    int doubled = inverse | inverse << 8;
                    sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                // Each table0 entry packs 2s, s, s and 3s, lowest byte first, for S-box output s;
                // table1 to table3 are that word rotated left by 8, 16 and 24 bits, so a round
                // needs four lookups per column instead of separate substitute and mix steps.
                for (int i = 0; i < 256; i++) {
                    int substituted = sBox[i] & 0xff;
                    int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
                    table0[i] = column;
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column << 24 | column >>> -24;
                }
                // Successive doublings in the field: 1, 2, 4, ..., 128, then 27 and 54; expansion
                // reads only the first ten.
                int roundConstant = 1;
                for (int i = 0; i < 30; i++) {
                    roundConstants[i] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            break;
        }
        // Key bytes: the arraycopy throws before the next statement, the catch records it and the
        // second pass fills bytes 8 to 11; the finally block fills 12 to 15 on every path.
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    Exception previous = keyFailure;
                    Exception previousCopy = previous;
                    key[8] = -112;
                    key[9] = -42;
                    key[10] = 125;
                    key[11] = -5;
                    break;
                }
                try {
                    keyAttempt = 1;
                    // The argument reduces to computeSeed's result: Long.MAX_VALUE minus any
                    // current time is positive, shifting it right by 63 gives 0, and 0 & 1 XORed
                    // in changes nothing.
                    System.arraycopy(seedBytes(computeSeed(getKeySeed()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -75;
                    break;
                } catch (Exception e) {
                    keyFailure = e;
                }
            }
        } finally {
            key[12] = -67;
            key[13] = -22;
            key[14] = -98;
            key[15] = -75;
        }
        // Four key words give 4 + 6 = 10 rounds and (10 + 1) * 4 = 44 round-key words, the AES-128
        // layout.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandFailure = null;
        // Each pass of expand loads four key bytes as one little-endian word until byteIndex
        // reaches 16; then control falls through to the expansion, which leaves both loops.
        outer: while (true) {
            if (expandAttempt != 0) {
                Exception previous = expandFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandAttempt++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandFailure = e;
                continue;
            }
            expand: while (true) {
                int loadAttempt = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadAttempt == 0) {
                            try {
                                loadAttempt = 2;
                                if (byteIndex < 16) {
                                    // + binds tighter than &, so the index is ((wordIndex >> 2) *
                                    // 4 + wordIndex) & 3, which equals wordIndex for 0 to 3.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadFailure = e;
                                continue;
                            }
                        } else {
                            Exception previous = loadFailure;
                        }
                        int totalWords = rounds + 1 << 2;
                        // Word i is word i - 4 XOR temp; every fourth word is first rotated one
                        // byte down, substituted and XORed with a round constant, while the
                        // keyWords > 6 case applies only to longer keys.
                        for (int i = keyWords; i < totalWords; i++) {
                            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            if (i % keyWords == 0) {
                                temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                            } else if (keyWords > 6 && i % keyWords == 4) {
                                temp = subWord(sBox, temp);
                            }
                            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
                        }
                        break expand;
                    }
                } catch (Exception e) {
                    expandFailure = e;
                    continue outer;
                }
            }
            break;
        }
        // E XORs the caller hash into each of these four words before the first encryption.
        int[] counter = new int[4];
        counter[0] = 501304691;
        counter[1] = -1885771675;
        counter[2] = -251772231;
        counter[3] = -786339928;
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = counter;
        // state is assigned before findCallerIndex because that method writes state[7].
        state = tables;
        findCallerIndex();
    }

    // Stores in state[7] the stack depth whose frame is used to key decrypt
    private static final void findCallerIndex() {
        int unusedFlag = 0;
        int unusedCount = 0;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                state[7] = 3;
                return;
            }
            try {
                attempt = 2;
                // Scans from index 1 and stores the first index whose class name plus method name
                // hashes to expectedHash; if none matches, the loop ends and the method returns
                // without writing state[7]. An exception in the scan sets 3.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = 923652314;
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int appendAttempt = 0;
                    Exception appendFailure = null;
                    try {
                        while (true) {
                            if (appendAttempt != 0) {
                                Exception previous = appendFailure;
                                Exception previousCopy = previous;
                                state[7] = 4;
                                break;
                            }
                            try {
                                appendAttempt = 2;
                                builder = builder.append(stackTrace[index].getClassName())
                                        .append(stackTrace[index].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailure = e;
                            }
                        }
                    } finally {
                        // The test sits in finally so it still runs after an append failure set 4,
                        // and a match then overwrites that value and ends the method.
                        if (builder.toString().hashCode() == expectedHash) {
                            state[7] = index;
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

    // The key stream depends on the class and method name of the calling frame
    static final String E(Object encoded) {
        int unusedFlag = 0;
        int unusedCount = 0;
        // Tables are built on the first call and reused by every later one.
        if (state == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The depth comes from state[7] and is read in E's own stack trace, so callers at
        // different positions start from different blocks and get different text from the same
        // input.
        int hashCode = (stackTrace[((Integer) state[7]).intValue()].getClassName()
                + stackTrace[((Integer) state[7]).intValue()].getMethodName()).hashCode();
        int[] counter = (int[]) state[6];
        int block0 = hashCode ^ counter[0];
        int block1 = hashCode ^ counter[1];
        int block2 = hashCode ^ counter[2];
        int block3 = hashCode ^ counter[3];
        int[] roundKeys = (int[]) state[5];
        int[] table0 = (int[]) state[1];
        int[] table1 = (int[]) state[2];
        int[] table2 = (int[]) state[3];
        int[] table3 = (int[]) state[4];
        byte[] sBox = (byte[]) state[0];
        char[] chars = ((String) encoded).toCharArray();
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // A new 128-bit block is made every eight characters by encrypting the
                        // previous output, so characters 0-7 use the first output and 8-15 the
                        // second; the chain is never reset within one string.
                        if (position % 8 == 0) {
                            // Encrypt the counter block for the next eight characters
                            int reserved0 = 0;
                            int reserved1 = 0;
                            int reserved2 = 0;
                            int reserved3 = 0;
                            // Initial key addition with round-key words 0 to 3.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass runs two full rounds, using keys at round and at round +
                            // 4; round takes 4, 12, 20 and 28, giving eight rounds, and is 36 on
                            // exit.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // Ninth round, with keys 36 to 39.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // Final round uses the plain S-box with no column mixing, then keys 40
                            // to 43; the results replace block0 to block3 and feed the next eight
                            // characters.
                            block0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorAttempt = 0;
                        Exception xorFailure = null;
                        while (true) {
                            if (xorAttempt == 0) {
                                try {
                                    xorAttempt = 3;
                                    // Even positions take a word's high 16 bits and odd ones its
                                    // low 16: position 9 gives 9 % 8 = 1, the low half of block0
                                    // from the second block. The char cast keeps 16 bits, so
                                    // XORing the same stream twice restores the character.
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
                                    xorFailure = e;
                                    continue;
                                }
                            } else {
                                Exception previous = xorFailure;
                            }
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
            // chars is a fresh array from toCharArray, so the input string itself is left
            // unchanged.
            return new String(chars);
        }
    }
}
