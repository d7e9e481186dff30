/*
 * Recovers text by XORing each character with a keystream from AES-128 encryption rounds, whose
 * tables are built lazily into the static state array. decode calls initTables while state is
 * null; initTables computes the tables, a 44-word key schedule from a 16-byte key and a four-word
 * nonce, and findCallerIndex then stores a stack depth at state[7]. decode hashes the class and
 * method name at that depth in its own stack trace, XORs the hash with the nonce to start the
 * block, and re-encrypts the block every eight characters.
 */
package com.dorbefen.locationmanager.http;

public class StringDecoder {

    private static Object[] state;

    /**
     * Builds state on first use; the returned string always has the input's length, one output
     * char per input char, and an empty input gives an empty string.
     */
    static final String decode(Object obj) {
        if (state == null) {
            initTables();
        }
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // Hashing class plus method name at the stored depth ties the keystream to whichever frame
        // sits there when decode runs.
        int traceId = (traces[(Integer) state[7]].getClassName() +
                traces[(Integer) state[7]].getMethodName()).hashCode();

        int[] key = (int[]) state[6];
        int w0 = traceId ^ key[0];
        int w1 = traceId ^ key[1];
        int w2 = traceId ^ key[2];
        int w3 = traceId ^ key[3];

        // w holds 44 words: four for the initial whitening and four for each of ten rounds.
        int[] w = (int[]) state[5];

        int[] Te0 = (int[]) state[1];
        int[] Te1 = (int[]) state[2];
        int[] Te2 = (int[]) state[3];
        int[] Te3 = (int[]) state[4];

        byte[] sBox = (byte[]) state[0];
        char[] data = ((String) obj).toCharArray();

        try {
            for (int i = 0, loops = data.length; i < loops; i++) {
                if (i % 8 == 0) {
                    // Encrypt the running block to get the keystream for the next 8 chars
                    int s0 = w0 ^ w[0];
                    int s1 = w1 ^ w[1];
                    int s2 = w2 ^ w[2];
                    int s3 = w3 ^ w[3];
                    int t0, t1, t2, t3;

                    int ki;
                    // two full rounds per pass
                    for (ki = 4; ki < 36; ki += 4) {
                        // ki is 4, 12, 20 and 28 on entry, so the loop covers rounds one to eight
                        // and leaves ki at 36.
                        t0 = Te0[s0 & 0xff] ^ Te1[(s1 >> 8) & 0xff] ^ Te2[(s2 >> 16) & 0xff] ^ Te3[s3 >>> 24] ^ w[ki];
                        t1 = Te0[s1 & 0xff] ^ Te1[(s2 >> 8) & 0xff] ^ Te2[(s3 >> 16) & 0xff] ^ Te3[s0 >>> 24] ^ w[ki + 1];
                        t2 = Te0[s2 & 0xff] ^ Te1[(s3 >> 8) & 0xff] ^ Te2[(s0 >> 16) & 0xff] ^ Te3[s1 >>> 24] ^ w[ki + 2];
                        t3 = Te0[s3 & 0xff] ^ Te1[(s0 >> 8) & 0xff] ^ Te2[(s1 >> 16) & 0xff] ^ Te3[s2 >>> 24] ^ w[ki + 3];
                        ki += 4;
                        s0 = Te0[t0 & 0xff] ^ Te1[(t1 >> 8) & 0xff] ^ Te2[(t2 >> 16) & 0xff] ^ Te3[t3 >>> 24] ^ w[ki];
                        s1 = Te0[t1 & 0xff] ^ Te1[(t2 >> 8) & 0xff] ^ Te2[(t3 >> 16) & 0xff] ^ Te3[t0 >>> 24] ^ w[ki + 1];
                        s2 = Te0[t2 & 0xff] ^ Te1[(t3 >> 8) & 0xff] ^ Te2[(t0 >> 16) & 0xff] ^ Te3[t1 >>> 24] ^ w[ki + 2];
                        s3 = Te0[t3 & 0xff] ^ Te1[(t0 >> 8) & 0xff] ^ Te2[(t1 >> 16) & 0xff] ^ Te3[t2 >>> 24] ^ w[ki + 3];
                    }
                    // Round nine uses w[36..39]; ki then becomes 40 for the final round.
                    t0 = Te0[s0 & 0xff] ^ Te1[(s1 >> 8) & 0xff] ^ Te2[(s2 >> 16) & 0xff] ^ Te3[s3 >>> 24] ^ w[ki];
                    t1 = Te0[s1 & 0xff] ^ Te1[(s2 >> 8) & 0xff] ^ Te2[(s3 >> 16) & 0xff] ^ Te3[s0 >>> 24] ^ w[ki + 1];
                    t2 = Te0[s2 & 0xff] ^ Te1[(s3 >> 8) & 0xff] ^ Te2[(s0 >> 16) & 0xff] ^ Te3[s1 >>> 24] ^ w[ki + 2];
                    t3 = Te0[s3 & 0xff] ^ Te1[(s0 >> 8) & 0xff] ^ Te2[(s1 >> 16) & 0xff] ^ Te3[s2 >>> 24] ^ w[ki + 3];
                    ki += 4;

                    // last round uses the plain S-box
                    w0 = (sBox[t0 & 0xff] & 0xff) ^ ((sBox[(t1 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t3 >>> 24] << 24) ^ w[ki];

                    // Each output word replaces its block word, so the next eight characters come
                    // from encrypting this output again.
                    w1 = (sBox[t1 & 0xff] & 0xff) ^ ((sBox[(t2 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t0 >>> 24] << 24) ^ w[ki + 1];

                    w2 = (sBox[t2 & 0xff] & 0xff) ^ ((sBox[(t3 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t1 >>> 24] << 24) ^ w[ki + 2];

                    w3 = (sBox[t3 & 0xff] & 0xff) ^ ((sBox[(t0 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t2 >>> 24] << 24) ^ w[ki + 3];
                }
                // Compound ^= on a char narrows back to 16 bits, so the high half of a block word
                // goes to even positions and the low half to odd ones; i = 10 uses w1 >> 16 of the
                // second block.
                switch (i % 8) {
                    case 0:
                        data[i] ^= w0 >> 16;
                        break;
                    case 1:
                        data[i] ^= w0;
                        break;
                    case 2:
                        data[i] ^= w1 >> 16;
                        break;
                    case 3:
                        data[i] ^= w1;
                        break;
                    case 4:
                        data[i] ^= w2 >> 16;
                        break;
                    case 5:
                        data[i] ^= w2;
                        break;
                    case 6:
                        data[i] ^= w3 >> 16;
                        break;
                    case 7:
                        data[i] ^= w3;
                        break;
                }
            }
        } catch (Exception e) {
            // a failure stops decoding; the chars done so far are returned
        }
        return new String(data);
    }

    /**
     * Walks the current stack from frame 1, hashing class name plus method name, and stores the
     * first index whose hash equals the expected value.
     */
    private static final void findCallerIndex() {
        int methodThrowingException = 0;
        while (true) {
            // Reached only after the trace walk threw, which set the flag and looped back; depth 3
            // is then stored.
            if (methodThrowingException != 0) {
                state[7] = 3;
                return;
            }
            try {
                StackTraceElement[] traces = Thread.currentThread().getStackTrace();
                for (int i = 1, loops = traces.length; i < loops; i++) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        try {
                            builder.append(traces[i].getClassName()).append(traces[i].getMethodName());
                        } catch (Exception e) {
                            // If reading a frame fails, 4 is stored and execution goes on to the
                            // hash check below, which can still replace it.
                            state[7] = 4;
                        }
                    } catch (Throwable e) {
                        // Only errors that escape the inner catch land here: a frame whose hash
                        // equals this second constant is stored, and any other error is rethrown.
                        if (builder.toString().hashCode() != -1077821763) {
                            throw e;
                        }
                        state[7] = i;
                        return;
                    }
                    // frame whose class and method name hash to the expected caller
                    if (builder.toString().hashCode() == -1323515340) {
                        state[7] = i;
                        return;
                    }
                }
            } catch (Exception exd) {
                methodThrowingException = 2;
                continue;
            }
            return;
        }
    }

    /**
     * target - target is zero, so the division throws ArithmeticException, the catch jumps back,
     * the loop ends with attempt at 1, and every target yields the sum of the two constants.
     */
    private static final long computeSeed(long target) {
        long seed = 5532623626950498816L;
        long unused = 5532623626950498816L + target >> 24;
        int attempt = 0;
        while (attempt == 0) {
            attempt++;
            long zero = target - target;
            try {
                long quotient = target / zero;
            } catch (Exception ex) {
                continue;
            }
            return seed;
        }
        seed = 5532623626950498816L + -1652938959015140061L;
        return seed;
    }

    /**
     * Returns a zero-length array regardless of its argument.
     */
    private static final byte[] emptyBytes(long notUsed) {
        return new byte[0];
    }

    /**
     * Shifting left by 32 - n completes the rotation; n = 8 turns 0xAABBCCDD into 0xDDAABBCC.
     */
    private static final int rotateRight(int x, int n) {
        int unused = n + x >> 24;
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * The first pass substitutes each byte of A through the S-box in place; the masks keep every
     * index within 0..255.
     */
    private static final int subWord(byte[] sBox, int A) {
        int fallbackPass = 0;
        int word = sBox[10] << 16;
        int pass = 0;
        while (pass == 0) {
            pass = 3;
            int low = A & 0xff;
            try {
                int lower = sBox[low] & 0xff | (sBox[(A >> 8) & 0xff] & 0xff) << 8 | (sBox[(A >> 16) & 0xff] & 0xff) << 16;
                word = sBox[(A >> 24) & 0xff] << 24 | lower;
                return word;
            } catch (Throwable ae) {
                // fall through to the fallback lookup
            }
        }
        while (fallbackPass == 0) {
            fallbackPass = 2;
            int index = A & 0x7f;
            try {
                return sBox[index] >> 8;
            } catch (Throwable ae) {
                // fall through to the partial word
            }
        }
        return word;
    }

    private static final long getKeySeed() {
        return -8010076367055315275L;
    }

    /**
     * Nk 4 key words, Nb 4 block words and Nr 10 rounds give a schedule of Nb * (Nr + 1) = 44
     * words.
     */
    private static final void initTables() {
        int Nb = 4;
        int Nk = 4;
        int Nr = 10;
        int[] pow = new int[(1 << 8)];
        byte[] sBox = new byte[(1 << 8)];
        int[] Te0 = new int[(1 << 8)];
        int[] Te1 = new int[(1 << 8)];
        int[] Te2 = new int[(1 << 8)];
        int[] Te3 = new int[(1 << 8)];
        int[] rcon = new int[30];

        int t = 1;

        // powers of the generator 3 in GF(2^8)
        for (int i = 0; i < 256; ++i) {
            // Multiplying by 3 is t ^ 2t, with 0x11b XORed in when bit 7 is set to stay within a
            // byte; the first values are 1, 3, 5, 15, 17.
            pow[i] = t;
            t ^= (t << 1) ^ ((t >>> 7) * 0x11b);
        }
        // Zero has no inverse, so its entry is set here; the loop covers the 255 nonzero values.
        sBox[0] = 99;
        int pass = 0;
        while (pass == 0) {
            pass = 1;
            try {
                for (int i = 0; i < 255; i++) {
                    // pow[255 - i] inverts pow[i] because the powers cycle every 255 steps;
                    // duplicating b into the next byte lets the right shifts act as byte rotations
                    // for the affine step.
                    int b = pow[255 - i];
                    b |= b << 8;
                    b ^= (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7) ^ 0x63;
                    sBox[pow[i]] = (byte) b;
                }

                // fill Te0-3
                for (int tableIndex = 0; tableIndex < 256; tableIndex++) {
                    int s = sBox[tableIndex] & 0xff;
                    int s2 = (s << 1) ^ ((s >>> 7) * 0x11b);
                    int s3 = s2 ^ s;
                    int s0 = s << 8;
                    // packedWord holds 2s, s, s, 3s from the low byte up (s3 is 3s); the other
                    // tables rotate it so each byte position of the state uses its own table.
                    int packedWord = s0 ^ ((s3 << 24) ^ (s << 16)) ^ s2;
                    Te0[tableIndex] = packedWord;
                    // Te1 is rotate left by 8
                    Te1[tableIndex] = (packedWord << 8) | (packedWord >>> 24);
                    // Te2 is rotate left by 16
                    Te2[tableIndex] = (packedWord << 16) | (packedWord >>> 16);
                    // Te3 is rotate left by 24
                    Te3[tableIndex] = (packedWord << 24) | (packedWord >>> 8);
                }

                // round constants
                int r = 1;
                for (int index = 0; index < 30; index++) {
                    // Doublings in GF(2^8): 1, 2, 4, ..., 128, 27, 54; indexes 0..9 are read by
                    // the key expansion.
                    rcon[index] = r;
                    r = (r >>> 7) * 0x11b ^ r << 1;
                }
            } catch (Exception vb) {
                // tables stay as far as they got
            }
        }
        byte[] keyBytes = new byte[16];
        int attempt = 0;
        try {
            while (true) {
                // Reached on the second pass, after the copy below threw: bytes 8..11 get their
                // values and the loop ends.
                if (attempt != 0) {
                    keyBytes[8] = -112;
                    keyBytes[9] = -42;
                    keyBytes[10] = 125;
                    keyBytes[11] = -5;
                    break;
                }
                attempt = 1;
                try {
                    // emptyBytes returns a zero-length array, so copying eight bytes from it
                    // throws IndexOutOfBoundsException and the next pass runs the branch above;
                    // the argument has no effect on the result.
                    System.arraycopy(emptyBytes(computeSeed(getKeySeed()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)), 0, keyBytes, 0, 8);
                    keyBytes[16] = -75;
                    break;
                } catch (Exception notUsed) {
                }
            }
        } finally {
            // The finally block sets bytes 12..15 on every path out of the loop.
            keyBytes[12] = -67;
            keyBytes[13] = -22;
            keyBytes[14] = -98;
            keyBytes[15] = -75;
        }

        int[] w = new int[Nb * (Nr + 1)];
        int temp;

        pass = 0;
        while (pass == 0) {
            pass = 1;
            try {
                for (int i = 0, j = 0; i < Nk; ++i, j += 4) {
                    // Key bytes are packed little-endian; since + binds before &, the index ((i >>
                    // 2) * 4 + i) & 3 equals i for i = 0..3.
                    w[((i >> 2) * 4 + i & 3)] = keyBytes[j] & 0xff;
                    w[((i >> 2) * 4 + i & 3)] |= (keyBytes[j + 1] & 0xff) << 8;
                    w[((i >> 2) * 4 + i & 3)] |= (keyBytes[j + 2] & 0xff) << 16;
                    w[((i >> 2) * 4 + i & 3)] |= (keyBytes[j + 3]) << 24;
                }
                for (int i = Nk; i < (Nb * (Nr + 1)); ++i) {
                    temp = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                    // At i = 4, 8, ..., 40 the previous word is rotated one byte, substituted and
                    // XORed with rcon[i / 4 - 1], so i = 40 uses rcon[9].
                    if (i % Nk == 0) {
                        temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[i / Nk - 1];
                    }
                    // Each word is the word Nk places back XOR temp.
                    w[(i >> 2) * 4 + (i & 3)] = w[((i - Nk) >> 2) * 4 + ((i - Nk) & 3)] ^ temp;
                }
            } catch (Exception e) {
                // key schedule stays as far as it got
            }
        }
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = Te0;
        tables[2] = Te1;
        tables[3] = Te2;
        tables[4] = Te3;
        tables[5] = w;
        tables[6] = new int[4];
        state = tables;
        // Must come after state is assigned, because it writes state[7]; slot 6 is the nonce
        // decode XORs with the caller hash.
        findCallerIndex();
    }
}
