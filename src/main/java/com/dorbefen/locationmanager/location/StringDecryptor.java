/*
 * Restores text by XORing each character with a keystream from AES-128 encryption rounds, with
 * step and attempt loops wrapped around every stage. decryptString calls initTables while tables
 * is null; initTables computes the S-box, round tables, round constants and a 44-word key
 * schedule, stores them with a four-word iv, and resolveCallerIndex then records a stack depth at
 * tables[7]. decryptString hashes the class and method name at that depth, XORs the hash with the
 * iv as the starting state, and re-encrypts the state every eight characters.
 */
package com.dorbefen.locationmanager.location;

public class StringDecryptor {

    private static Object[] tables;

    /**
     * Returns a zero-length array for any value.
     */
    private static final byte[] newEmptyBytes(long value) {
        return new byte[]{};
    }

    // Finds the stack frame whose class and method name hash to the expected value
    // and stores its index for decryptString.
    private static final void resolveCallerIndex() {
        // failed is set only when walking the trace throws; the loop then comes round once more
        // and stores depth 3.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    // appendBlock is left early only when appending a frame's names threw, after
                    // storing 4; the hash of whatever was appended is then still compared below.
                    appendBlock: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    tables[7] = 4;
                                    break appendBlock;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // Only errors that escape the inner catch reach here: a matching hash
                            // still records the frame, and any other error is rethrown.
                            if (builder.toString().hashCode() != -1501942707) {
                                throw e;
                            }
                            tables[7] = frame;
                            return;
                        }
                        // On a normal append the combined name is hashed and the first matching
                        // frame wins; otherwise the walk moves to the next frame.
                        if (appended.toString().hashCode() == -1501942707) {
                            tables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1501942707) {
                        tables[7] = frame;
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

    private static final int rotateRight(int value, int distance) {
        int shifted = distance + value >> 24;
        // Int shift distances are taken modulo 32, so << -distance is << (32 - distance); distance
        // 8 turns 0x11223344 into 0x44112233.
        return value >>> distance | value << -distance;
    }

    private static final long getSeed() {
        return 5961620063017217221L;
    }

    /**
     * Builds tables on first use, then XORs the characters of a copy of the input and returns them
     * as a new string of equal length; an empty input returns an empty string.
     */
    static final String decryptString(Object obj) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the stored depth in this method's own trace is hashed, so the keystream
        // depends on which class and method sit there when decryptString runs.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        int s0 = callerHash ^ iv[0];
        int s1 = callerHash ^ iv[1];
        int s2 = callerHash ^ iv[2];
        int s3 = callerHash ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) obj).toCharArray();
        // The attempt loop runs its body once; leaving it at any stage ends decoding and returns
        // the characters converted so far.
        outer: for (int attempt = 0; attempt == 0; attempt = 1) {
            int length;
            int pos;
            Exception error;
            try {
                length = chars.length;
                pos = 0;
            } catch (Exception e) {
                error = e;
                continue;
            }
            while (true) {
                int step;
                try {
                    // Leaving through break outer after the last character is the normal exit.
                    if (pos >= length) {
                        break outer;
                    }
                    if (pos % 8 == 0) {
                        // Run the state through the block cipher rounds to get the next 8 key-stream chars.
                        int x0 = s0 ^ roundKeys[0];
                        int x1 = s1 ^ roundKeys[1];
                        int x2 = s2 ^ roundKeys[2];
                        int x3 = roundKeys[3] ^ s3;
                        int round;
                        // round is 4, 12, 20 and 28 on entry and also advances by 4 inside, so
                        // eight table rounds run and round ends at 36.
                        for (round = 4; round < 36; round += 4) {
                            int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                    ^ roundKeys[round];
                            int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24];
                            x1 = roundKeys[round + 1] ^ mixed;
                            x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24]
                                    ^ roundKeys[round + 2];
                            x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // Round nine uses round keys 36..39.
                        int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                ^ roundKeys[round];
                        int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                ^ roundKeys[round + 1];
                        int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                ^ roundKeys[round + 2];
                        int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The final round uses the bare S-box and round keys 40..43; its output
                        // becomes the new state, so each eight-character group uses the encryption
                        // of the previous block.
                        int last = round + 4;
                        int k0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24;
                        s0 = roundKeys[last + 0] ^ k0;
                        int k1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24;
                        s1 = roundKeys[last + 1] ^ k1;
                        int k2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24;
                        s2 = roundKeys[last + 2] ^ k2;
                        int k3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24;
                        s3 = roundKeys[last + 3] ^ k3;
                    }
                    // step 0 lets the inner loop apply the XOR once before advancing pos.
                    step = 0;
                } catch (Exception e) {
                    error = e;
                    // A failure in the block computation leaves the position loop, and the attempt
                    // loop then exits, so the remaining characters stay as given.
                    break;
                }
                while (true) {
                    Exception stepError;
                    if (step == 0) {
                        // Setting step to 3 first means that if the XOR throws, the continue goes
                        // straight to advancing pos and the character stays unchanged.
                        step = 3;
                        try {
                            // Even positions take the high 16 bits of a state word and odd ones
                            // the low 16 bits, which ^= keeps by narrowing to char; pos 13 uses
                            // the low half of s2 from the second block.
                            switch (pos % 8) {
                                case 0:
                                    chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    chars[pos] ^= s0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (s1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= s1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] ^= s2;
                                    break;
                                case 6:
                                    chars[pos] = (char) (s3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            stepError = e;
                            continue;
                        }
                    }
                    try {
                        // pos moves on by one; the break returns to the position loop, which
                        // computes a new block whenever pos reaches a multiple of 8.
                        step = pos + 1;
                        pos = step;
                        break;
                    } catch (Exception e) {
                        stepError = e;
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * value - value is zero, so the division throws ArithmeticException, the catch jumps back, the
     * loop ends with pass at 1, and every value yields the sum of the two constants.
     */
    private static final long mixLong(long value) {
        long result = -4550042155283273351L;
        long shifted = -4550042155283273351L + value >> 24;
        int pass = 0;
        while (pass == 0) {
            pass++;
            long zero = value - value;
            try {
                long quotient = value / zero;
            } catch (Exception e) {
                continue;
            }
            return result;
        }
        result = -4550042155283273351L + 1284177328831696171L;
        return result;
    }

    /**
     * Computes every structure in locals and assigns tables only at the end, so the null check in
     * decryptString sees either nothing or the full set.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        // powers[n] is 3^n in GF(2^8): value ^ 2*value, with 283 (0x11b) XORed in when bit 7 is
        // set; the sequence begins 1, 3, 5, 15, 17.
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set here; the loop below covers the 255 nonzero
        // values.
        sbox[0] = 99;
        int built = 0;
        // The built flag makes the block run once; an exception leaves the tables as far as they
        // were filled.
        while (built == 0) {
            built = 1;
            try {
                for (int n = 0; n < 255; n++) {
                    // powers[255 - n] inverts powers[n] because the powers repeat every 255 steps;
                    // doubling into bits 8..15 makes the right shifts rotate the byte for the
                    // affine step.
                    int inverse = powers[255 - n];
                    int doubled = inverse | inverse << 8;
                    sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int n = 0; n < 256; n++) {
                    int s = sbox[n] & 0xff;
                    int s2 = s << 1 ^ (s >>> 7) * 283;
                    // column holds 2s, s, s, 3s from the low byte up; t1 to t3 hold it rotated
                    // left by 8, 16 and 24 bits, one table per state byte position.
                    int column = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
                    t0[n] = column;
                    t1[n] = column << 8 | column >>> -8;
                    t2[n] = column << 16 | column >>> -16;
                    t3[n] = column >>> -24 | column << 24;
                }
                int next = 1;
                // Successive doublings in GF(2^8): 1, 2, 4, ..., 128, 27, 54; the key expansion
                // reads indexes 0 to 9.
                for (int n = 0; n < 30; n++) {
                    rcon[n] = next;
                    next = (next >>> 7) * 283 ^ next << 1;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int filled = 0;
        try {
            while (true) {
                // Reached only after the copy below threw: bytes 8..11 are set and the loop ends.
                if (filled != 0) {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                filled = 1;
                try {
                    // newEmptyBytes returns a zero-length array, so copying eight bytes throws
                    // IndexOutOfBoundsException; the mixed seed passed in does not affect the
                    // result.
                    System.arraycopy(newEmptyBytes(mixLong(getSeed()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)), 0, key, 0, 8);
                    key[16] = 0;
                    break;
                } catch (Exception e) {}
            }
        } finally {
            // Bytes 12..15 are set on every path through the finally block.
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Ten rounds with a four-word key need (10 + 1) * 4 = 44 round-key words.
        int[] roundKeys = new int[44];
        int attempt = 0;
        schedule: while (attempt == 0) {
            attempt++;
            int wordIndex = 0;
            int bytePos = 0;
            load: while (true) {
                int step = 0;
                while (true) {
                    // step is reset to 0 on each pass of the load loop, so each pass packs one key
                    // word; once bytePos reaches 16, or a packing step throws, control falls
                    // through to the expansion.
                    if (step == 0) {
                        step = 2;
                        if (bytePos < 16) {
                            // Because + binds before &, slot is ((wordIndex >> 2) * 4 + wordIndex)
                            // & 3, which equals wordIndex for 0..3.
                            int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                            try {
                                // Bytes are packed little-endian, the byte at bytePos lowest.
                                roundKeys[slot] = key[bytePos] & 0xff | (key[bytePos + 1] & 0xff) << 8
                                        | (key[bytePos + 2] & 0xff) << 16 | key[bytePos + 3] << 24;
                                bytePos += 4;
                                wordIndex++;
                                break;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    int w = 4;
                    // Expands words 4 to 43: each is the word four back XOR the previous word,
                    // which at every multiple of 4 is first rotated one byte, substituted and
                    // XORed with rcon[w / 4 - 1], so w = 40 uses rcon[9].
                    while (w < 44) {
                        int prev = (w - 1 >> 2) * 4 + (w - 1 & 3);
                        try {
                            int temp = roundKeys[prev];
                            if (w % 4 == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[w / 4 - 1];
                            }
                            roundKeys[(w >> 2) * 4 + (w & 3)] = temp ^ roundKeys[(w - 4 >> 2) * 4 + (w - 4 & 3)];
                            w++;
                        } catch (Exception e) {
                            // A failure ends the schedule loop, since attempt is already 1,
                            // leaving the later words unset.
                            continue schedule;
                        }
                    }
                    break load;
                }
            }
            break;
        }
        int[] iv = new int[4];
        Object[] built_tables = new Object[8];
        built_tables[0] = sbox;
        built_tables[1] = t0;
        built_tables[2] = t1;
        built_tables[3] = t2;
        built_tables[4] = t3;
        built_tables[5] = roundKeys;
        // The iv words are XORed with the caller hash to form the starting state; slot 7 is filled
        // by resolveCallerIndex below, which must run after tables is assigned.
        built_tables[6] = iv;
        tables = built_tables;
        resolveCallerIndex();
    }

    /**
     * The first pass replaces each of the four bytes of word with its S-box entry in place;
     * masking keeps every index within 0..255, and the sign bits of the top byte shift out.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackPass = 0;
        int result = sbox[10] << 16;
        int pass = 0;
        while (pass == 0) {
            pass = 3;
            int low = word & 0xff;
            try {
                int lowBytes = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lowBytes;
                return result;
            } catch (Throwable e) {}
        }
        while (fallbackPass == 0) {
            fallbackPass = 2;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Throwable e) {}
        }
        return result;
    }
}
