/*
 * Reads little-endian integers and strings from a byte array, either in sequence through the
 * shared pos cursor or at absolute offsets that leave pos untouched. Static helpers format numbers
 * as hex, binary, octal or decimal text and test whether a byte range looks like UTF-8. The
 * integer reads do no bounds checks of their own, so reading past the array throws.
 */
package com.evrevio.engine;

/** 小端顺序读取器 + 通用转换工具 */
public final class ByteReader {
    public final byte[] data;
    public int pos;

    public ByteReader(byte[] d) { this.data = d; this.pos = 0; }
    public ByteReader(byte[] d, int offset) { this.data = d; this.pos = offset; }

    public int remaining() { return data.length - pos; }

    /**
     * The u methods zero-extend and the i methods sign-extend; e.g. byte 0xFF is 255 from u1 and
     * -1 from i1.
     */
    public int u1() { return data[pos++] & 0xFF; }
    public int i1() { return data[pos++]; }

    public int u2() {
        int v = (data[pos] & 0xFF) | ((data[pos+1] & 0xFF) << 8);
        pos += 2; return v;
    }
    public int i2() { return (short) u2(); }

    /**
     * The result is a Java int, so values from 0x80000000 up come out negative and i4 is
     * identical; mask with 0xFFFFFFFFL for the unsigned value, as u8 does.
     */
    public int u4() {
        int v = (data[pos] & 0xFF) | ((data[pos+1] & 0xFF) << 8)
               | ((data[pos+2] & 0xFF) << 16) | ((data[pos+3] & 0xFF) << 24);
        pos += 4; return v;
    }
    public int i4() { return u4(); }

    public long u8() {
        long lo = u4() & 0xFFFFFFFFL;
        long hi = u4() & 0xFFFFFFFFL;
        return lo | (hi << 32);
    }

    public int u1At(int off) { return data[off] & 0xFF; }
    public int u2At(int off) { return (data[off] & 0xFF) | ((data[off+1] & 0xFF) << 8); }
    public int u4At(int off) {
        return (data[off] & 0xFF) | ((data[off+1] & 0xFF) << 8)
             | ((data[off+2] & 0xFF) << 16) | ((data[off+3] & 0xFF) << 24);
    }
    /**
     * The high half needs no mask, because shifting left by 32 pushes out any sign-extension bits.
     */
    public long u8At(int off) { return (u4At(off) & 0xFFFFFFFFL) | ((long) u4At(off + 4) << 32); }

    public void seek(int off) { pos = off; }
    /**
     * Copies n bytes and advances pos; with fewer than n bytes left it throws instead of returning
     * a short array.
     */
    public byte[] bytes(int n) { byte[] b = new byte[n]; System.arraycopy(data, pos, b, 0, n); pos += n; return b; }

    public String utf8(int off, int len) {
        try { return new String(data, off, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /** 读取以0结尾的 UTF-8 字符串，最多 maxLen 字节 */
    public String cstr(int off, int maxLen) {
        // The scan stops at a NUL, at the array end or after maxLen bytes, whichever comes first;
        // e.g. bytes "ab", NUL, "c" at off 0 give "ab". A decoding failure gives an empty string.
        int end = off;
        while (end < data.length && (end - off) < maxLen && data[end] != 0) end++;
        try { return new String(data, off, end - off, "UTF-8"); } catch (Exception e) { return ""; }
    }

    // ---------- 进制 / 编码转换（无第三方库） ----------
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (off + i >= b.length) break;
            int v = b[off + i] & 0xFF;
            sb.append(HEX[v >>> 4]).append(HEX[v & 0xF]);
        }
        return sb.toString();
    }
    public static String hex(byte[] b) { return hex(b, 0, b.length); }

    /**
     * Prints bytes*2 hex digits of the low bytes, most significant first; e.g. hexI(0x1234, 2) is
     * "1234" and hexI(-1, 1) is "ff".
     */
    public static String hexI(long v, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes - 1; i >= 0; i--) {
            int b = (int) ((v >>> (i * 8)) & 0xFF);
            sb.append(HEX[b >>> 4]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    public static String bin(long v, int bits) {
        char[] s = new char[bits];
        // Keeps only the low bits bits, most significant first; e.g. bin(5, 4) is "0101".
        for (int i = 0; i < bits; i++) s[i] = ((v >>> (bits - 1 - i)) & 1L) == 1L ? '1' : '0';
        return new String(s);
    }

    public static String oct(long v) { return Long.toOctalString(v); }
    public static String dec(long v) { return Long.toString(v); }

    /**
     * Base 2 gives a fixed 32-character string and base 16 a fixed 16-digit one, while 4, 8 and 10
     * are unpadded; any other base falls back to decimal.
     */
    public static String anyBase(long v, int base) {
        switch (base) {
            case 2: return bin(v, 32);
            case 8: return oct(v);
            case 10: return dec(v);
            case 16: return hexI(v, 8);
            case 4: return Long.toString(v, 4);
            default: return dec(v);
        }
    }

    public static int parseBase(String s, int base) {
        // Underscores are dropped and the parsed long is narrowed to int, so "ffff_ffff" in base
        // 16 yields -1; malformed text throws NumberFormatException.
        return (int) Long.parseLong(s.replace("_", ""), base);
    }

    /** 检测字节区间是否像有效的 UTF-8 文本（可打印 ASCII、制表/换行或合法多字节序列）。 */
    public static boolean isLikelyUtf8(byte[] b, int off, int len) {
        if (len < 2) return false;
        boolean hasText = false;
        for (int i = 0; i < len; ) {
            int c = b[off + i] & 0xFF;
            if (c == 0) return false;
            if (c == 7 || c == 8 || c == 0x1b || c == 0x0b || c == 0x0c) return false;
            if (c == 0x09 || c == 0x0a || c == 0x0d || (c >= 0x20 && c <= 0x7e)) { i++; hasText = true; continue; }
            // 多字节 UTF-8 续字节
            if (c >= 0x80 && c <= 0xFD) {
                // Lead bytes from 0xC0, 0xE0 and 0xF0 up announce 1, 2 or 3 continuation bytes; a
                // stray continuation byte (0x80 to 0xBF), 0xFE or 0xFF rejects the range, as does
                // a sequence cut off at the end. E.g. C3 A9 passes, but C3 as the last byte fails.
                int nb = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
                if (nb == 0 || i + nb >= len) return false;
                for (int j = 1; j <= nb; j++) {
                    if ((b[off + i + j] & 0xC0) != 0x80) return false;
                }
                i += 1 + nb;
                hasText = true;
                continue;
            }
            return false;
        }
        return hasText;
    }
}
