/*
 * Converts bytes to and from text in a chosen base and makes patched copies of byte arrays. toBase
 * lays out rows, formatting each byte with padBase. parse turns text tokens into bytes, which
 * patch can write into a copy at an offset.
 */
package com.evrevio.engine;

/** Number-base formatting helpers. */
public final class HexUtil {

    /**
     * bpl is the number of bytes per row. Each row opens with a label formatted from the row's
     * first index, and each byte is followed by a space. A newline separates rows but never trails
     * the last one. bpl must be positive, because zero makes % throw ArithmeticException; empty
     * data yields an empty string.
     */
    public static String toBase(byte[] data, int base, int bpl) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < data.length; idx++) {
            if (idx % bpl == 0) sb.append(String.format("", idx));
            sb.append(padBase(data[idx] & 0xFF, base)).append(' ');
            if ((idx + 1) % bpl == 0 && idx + 1 < data.length) sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * v is an unsigned byte value, 0 to 255. Bases 16, 8, 2 and 4 pass through a format step with
     * spaces replaced by zeros. Any other base returns unpadded Integer.toString digits; for
     * example, 200 in base 10 gives 200.
     */
    public static String padBase(int v, int base) {
        switch (base) {
            case 16: return String.format("", Integer.toHexString(v)).replace(' ', '0');
            case  8: return String.format("", Integer.toOctalString(v)).replace(' ', '0');
            case  2: return String.format("", Integer.toBinaryString(v)).replace(' ', '0');
            case  4: return String.format("", Integer.toString(v, 4)).replace(' ', '0');
        }
        return Integer.toString(v, base);
    }

    public static byte[] parse(String text, int base) {
        String[] parts = text.trim().split("");
        byte[] b = new byte[parts.length];
        // Each parsed int is narrowed to its low eight bits. In base 16, the token FF gives -1,
        // and 1FF also gives -1.
        for (int i = 0; i < parts.length; i++) {
            // A token that is not valid in the base throws NumberFormatException.
            b[i] = (byte) Integer.parseInt(parts[i], base);
        }
        return b;
    }

    /**
     * Returns a new array and leaves data unchanged. Bytes of val whose position off + i falls
     * outside data are dropped: with data of length 4, off 3 and two bytes of val, only out[3] is
     * written. A negative off skips the leading bytes of val.
     */
    public static byte[] patch(byte[] data, long off, byte[] val) {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = 0; i < val.length; i++) {
            long p = off + i;
            if (p >= 0 && p < data.length) out[(int) p] = val[i];
        }
        return out;
    }
}
