/*
 * Restores text by XORing each character with a keystream from AES-128 encryption rounds. On the
 * first decrypt call, initialize computes the S-box, four round tables, round constants and a
 * 44-word expanded key, publishes them with a nonce in the static tables array, and
 * locateCallerFrame then stores a stack depth at index 7. decrypt hashes the class and method name
 * found at that depth, XORs the hash with the nonce to form the first block, and re-encrypts the
 * block for every eight characters. Because XOR undoes itself, running a string through twice from
 * the same frame gives it back.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class StringDecryptor {
    // [0] s-box, [1..4] round tables, [5] key schedule, [6] nonce, [7] caller frame index
    private static Object[] tables;

    /**
     * Int shift distances are taken modulo 32, so value << -distance equals value << (32 -
     * distance); with distance 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes with its S-box entry in the same position; every index is
     * masked into 0..255, and the unmasked top byte works because shifting a sign-extended byte
     * left by 24 drops the extra sign bits.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[10] << 16;
        try {
            result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
            return result;
        } catch (Throwable first) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Throwable second) {
                return result;
            }
        }
    }

    /**
     * Returns a zero-length array whatever value it receives.
     */
    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    /**
     * base copies seed, so seed - base is zero and the long division throws ArithmeticException;
     * the catch then adds the second constant, so every seed yields the sum of the two constants.
     */
    private static final long mixSeed(long seed) {
        long base = seed;
        long result = -7345938821674194625L;
        try {
            long quotient = seed / (seed - base);
        } catch (Exception e) {
            result += 1482520717765469351L;
        }
        return result;
    }

    private static final long seedValue() {
        return 1122594689608390123L;
    }

    /**
     * Fills every structure in local variables and assigns tables only once all are built, so a
     * non-null tables is what lets decrypt skip this work.
     */
    private static final void initialize() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long limit = Long.MAX_VALUE;

        // powers[i] is 3^i in GF(2^8): power ^ 2*power, with 283 (0x11b) folded in when bit 7 was
        // set, multiplies by 3, giving 1, 3, 5, 15, 17 and so on.
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set here; the loop below only
        // reaches the 255 nonzero values.
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // Powers of 3 repeat every 255 steps, so powers[255 - i] is the inverse of
                // powers[i]; for i = 0 both are 1.
                int inverse = powers[255 - i];
                // Copying the byte into bits 8..15 makes the right shifts by 4 to 7 act as left
                // rotations of the byte, and the byte cast keeps only the low eight bits of the
                // affine result.
                int doubled = inverse | inverse << 8;
                sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int value = sbox[i] & 0xff;
                // times2 is 2*value in GF(2^8); XORing 283 in when bit 7 is set clears bit 8, so
                // the result stays within 0..255.
                int times2 = value << 1 ^ (value >>> 7) * 283;
                // The column packs 2s, s, s and 3s from the low byte upward; the other three
                // tables hold it rotated left by 8, 16 and 24 bits, so each state byte position
                // needs one lookup per round.
                int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                table0[i] = column;
                table1[i] = column << 8 | column >>> -8;
                table2[i] = column << 16 | column >>> -16;
                table3[i] = column << 24 | column >>> -24;
            }
            // Round constants are successive doublings in GF(2^8): 1, 2, 4, ..., 128, then 27 and
            // 54; the key expansion reads only indexes 0 to 9.
            int constant = 1;
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = constant;
                constant = constant << 1 ^ (constant >>> 7) * 283;
            }
        } catch (Exception e) {
            // tables stay as far as they were filled
        }

        // toBytes yields an empty array, so copying eight bytes from it throws
        // IndexOutOfBoundsException and the catch sets bytes 8..11, while the finally block sets
        // bytes 12..15 on every path.
        byte[] key = new byte[16];
        try {
            try {
                // Since - binds before >> and & before ^, the argument is mixSeed's result XOR
                // ((limit - now) >> 63 & 1), and that bit is 0 for any non-negative clock reading.
                System.arraycopy(toBytes(mixSeed(seedValue()) ^ limit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                key[16] = 0;
            } catch (Exception e) {
                key[8] = 0;
                key[9] = 0;
                key[10] = 0;
                key[11] = 0;
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        // Ten rounds for a four-word key give (10 + 1) * 4 = 44 schedule words: the initial round
        // key plus one per round.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] schedule = new int[(rounds + 1) * 4];
        int word = 0;
        int offset = 0;
        try {
            while (offset < 16) {
                try {
                    // Bytes are packed little-endian, the byte at offset lowest; the index
                    // expression reduces to word for words 0 to 3, so the key fills
                    // schedule[0..3].
                    schedule[((word >> 2) * 4 + word) & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                } catch (Exception e) {
                    break;
                }
                offset += 4;
                word++;
            }
            // Because + binds before <<, total is (10 + 1) << 2 = 44.
            int total = rounds + 1 << 2;
            for (int i = keyWords; i < total; i++) {
                int temp = schedule[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // At i = 4, 8, ..., 40 the previous word is rotated by one byte, substituted and
                // XORed with roundConstants[i / 4 - 1], so i = 40 uses index 9.
                if (i % keyWords == 0) {
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = substituteWord(sbox, temp);
                }
                // The new word is the word four places back XOR temp; the index arithmetic again
                // reduces to plain i.
                schedule[(i >> 2) * 4 + (i & 3)] = schedule[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
            }
        } catch (Exception e) {
            // schedule stays as far as it was expanded
        }

        int[] nonce = new int[4];
        nonce[0] = 0;
        nonce[1] = 0;
        nonce[2] = 0;
        nonce[3] = 0;
        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = schedule;
        // decrypt XORs these nonce words into its starting block; slot 7 stays empty until
        // locateCallerFrame fills it.
        values[6] = nonce;
        tables = values;
        // Must follow the assignment above, because it writes its result into tables[7].
        locateCallerFrame();
    }

    // Finds the stack depth of the frame whose class and method name hash to the expected value
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int targetHash = -1666020481;
            // Each frame's class name followed by its method name is hashed with String.hashCode
            // and compared with targetHash; the first match stores its index and ends the search.
            for (int frame = 1; frame < length; frame++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder = builder.append(stackTrace[frame].getClassName())
                                .append(stackTrace[frame].getMethodName());
                    } catch (Exception e) {
                        // If reading a frame throws, 4 is stored, but the finally block still
                        // compares the hash, so a later match can overwrite it.
                        tables[7] = 4;
                    }
                } finally {
                    if (builder.toString().hashCode() == targetHash) {
                        tables[7] = frame;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // If fetching or walking the trace throws, depth 3 is stored instead.
            tables[7] = 3;
        }
    }

    /**
     * Builds the tables on first use, then returns a new string of the same length; an empty input
     * yields an empty string without running the cipher.
     */
    static final String decrypt(Object encoded) {
        if (tables == null) {
            initialize();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The stored depth is read in this method's own stack trace, so the hash, and with it the
        // whole keystream, depends on which frame sits there when decrypt runs.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        int block0 = callerHash ^ nonce[0];
        int block1 = callerHash ^ nonce[1];
        int block2 = callerHash ^ nonce[2];
        int block3 = callerHash ^ nonce[3];
        int[] schedule = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) encoded).toCharArray();
        try {
            int length = chars.length;
            int index = 0;
            while (index < length) {
                // every 8 characters the keystream block is encrypted again
                if (index % 8 == 0) {
                    // Whitening with schedule words 0..3 before the first table round.
                    int s0 = block0 ^ schedule[0];
                    int s1 = block1 ^ schedule[1];
                    int s2 = block2 ^ schedule[2];
                    int s3 = block3 ^ schedule[3];
                    int round;
                    int next;
                    // Each pass applies two table rounds, into u and back into s, with round keys
                    // at round and round + 4; round takes 4, 12, 20 and 28, so eight rounds run
                    // and round ends at 36.
                    for (round = 4; round < 36; round = next + 4) {
                        int u0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                ^ table3[s3 >>> 24] ^ schedule[round];
                        int u1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                ^ table3[s0 >>> 24] ^ schedule[round + 1];
                        int u2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                ^ table3[s1 >>> 24] ^ schedule[round + 2];
                        int u3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                ^ table3[s2 >>> 24] ^ schedule[round + 3];
                        next = round + 4;
                        s0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                ^ schedule[next];
                        s1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                ^ schedule[next + 1];
                        s2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                ^ schedule[next + 2];
                        s3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                ^ schedule[next + 3];
                    }
                    // The ninth round uses schedule words 36..39.
                    int u0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                            ^ schedule[round];
                    int u1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                            ^ schedule[round + 1];
                    int u2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                            ^ schedule[round + 2];
                    int u3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                            ^ schedule[round + 3];
                    int last = round + 4;
                    // The tenth round skips column mixing, so it uses the bare S-box and schedule
                    // words 40..43; its output replaces block0..block3, so each keystream block is
                    // the encryption of the previous one.
                    block0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ schedule[last + 0];
                    block1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ schedule[last + 1];
                    block2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ schedule[last + 2];
                    block3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ schedule[last + 3];
                }
                try {
                    // Each block word gives two characters: its high 16 bits at the even position
                    // and its low 16 bits, kept by the char cast, at the odd one; index 9, for
                    // example, uses the low half of block0 from the second block.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (block0 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (block1 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (block2 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (block3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // the character is left as it is
                }
                index++;
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        // toCharArray gave a copy, so the input string itself is unchanged.
        return new String(chars);
    }
}
