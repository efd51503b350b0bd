/*
 * Decodes a UTF-8 byte array into a caller-supplied char array by table lookup. A static
 * initializer builds charInfo, indexed by the low seven bits of a non-ASCII lead byte: its upper
 * bits give the starting code point bits and its low byte gives the first state. transitions maps
 * a state plus a continuation byte's high nibble to the next state. decode copies ASCII bytes
 * directly, appends six bits per continuation byte, and writes one char or a surrogate pair per
 * sequence, returning -1 on rejection or when cs runs out of room.
 */
package codec.hex;

public abstract class Utf8Decoder {
    private static final short[] charInfo = new short[128];
    private static final byte[] transitions = new byte[112];

    static {
        final byte[] classes = new byte[128];
        fillRange(classes, 0, 15, (byte) 1);
        fillRange(classes, 16, 31, (byte) 2);
        fillRange(classes, 32, 63, (byte) 3);
        fillRange(classes, 64, 65, (byte) 0);
        fillRange(classes, 66, 95, (byte) 4);
        fillRange(classes, 96, 96, (byte) 5);
        fillRange(classes, 97, 108, (byte) 6);
        fillRange(classes, 109, 109, (byte) 7);
        fillRange(classes, 110, 111, (byte) 6);
        fillRange(classes, 112, 112, (byte) 8);
        fillRange(classes, 113, 115, (byte) 9);
        fillRange(classes, 116, 116, (byte) 10);
        fillRange(classes, 117, 127, (byte) 0);
        fillRange(transitions, 0, transitions.length - 1, (byte) -2);
        fillRange(transitions, 8, 11, (byte) -1);
        fillRange(transitions, 24, 27, (byte) 0);
        fillRange(transitions, 40, 43, (byte) 16);
        fillRange(transitions, 58, 59, (byte) 0);
        fillRange(transitions, 72, 73, (byte) 0);
        fillRange(transitions, 89, 91, (byte) 16);
        fillRange(transitions, 104, 104, (byte) 16);
        byte[] cp1 = {0x00, 0x00, 0x00, 0x00, 0x1f, 0x0f, 0x0f, 0x0f, 0x07, 0x07, 0x07};
        byte[] cp2 = {(byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, 0x00, 0x30, 0x10, 0x40, 0x50, 0x20, 0x60};

        for (int i = 0; i < 128; ++i) {
            byte type = classes[i];
            int f = cp1[type] & i;
            // The short packs the masked lead-byte bits above the state byte; decode splits them
            // again with >>> 8 and a byte cast.
            charInfo[i] = (short) ((f << 8) | cp2[type]);
        }
    }

    private static void fillRange(final byte[] arr, final int from, final int to, final byte value) {
        for (int i = from; i <= to; ++i) {
            arr[i] = value;
        }
    }

    // Decodes UTF-8 bytes into UTF-16 chars; returns the number of chars written,
    // or -1 if the input is malformed or does not fit into cs.
    public static int decode(final byte[] bs, final char[] cs) {
        final int bsLength = bs.length;
        final int csLength = cs.length;
        int i = 0;
        int j = 0;

        while (i < bsLength) {
            int b = bs[i++];

            if (b >= 0) {
                if (j >= csLength) {
                    return -1;
                }

                cs[j++] = (char) b;
            } else {
                short ci = charInfo[b & 0x7f];
                int cp = ci >>> 8;
                byte t4 = (byte) ci;

                // A non-negative state needs another byte, so input that ends inside a sequence
                // returns -1.
                while (t4 >= 0) {
                    if (i >= bsLength) {
                        return -1;
                    }

                    b = bs[i++];
                    // & binds tighter than |, so only the low six bits of each continuation byte
                    // are appended.
                    cp = (cp << 6) | b & 0x3f;
                    t4 = transitions[t4 + ((b & 0xff) >>> 4)];
                }

                // Of the negative states that end the loop, only -2 rejects; any other accepts the
                // code point built so far.
                if (t4 == -2) {
                    return -1;
                } else if (cp <= 0xffff) {
                    if (j >= csLength) {
                        return -1;
                    }

                    cs[j++] = (char) cp;
                } else {
                    // A code point above 0xffff needs two free slots. For U+1F600, (0x1F600 >>>
                    // 10) + 0xd7c0 gives 0xD83D, and (0x1F600 & 0x3ff) | 0xdc00 gives 0xDE00.
                    if (j >= (csLength - 1)) {
                        return -1;
                    }

                    cs[j++] = (char) ((cp >>> 10) + 0xd7c0);
                    cs[j++] = (char) ((cp & 0x3ff) | 0xdc00);
                }
            }
        }

        return j;
    }
}
