/*
 * Extracts runs of printable bytes from a buffer as StrRef entries. scan records positions within
 * the buffer, while scanSection shifts them by a file offset and a load address. Both use
 * isPrintable to find where a run ends and drop runs shorter than minLen.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/** String extraction from binary data. */
public final class StringFinder {

    /**
     * Runs are maximal and never overlap, because i resumes after each run. Text is decoded with
     * the platform default charset. A minLen of 0 or 1 keeps every run.
     */
    public static List<Models.StrRef> scan(byte[] data, int minLen) {
        List<Models.StrRef> out = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (isPrintable(data[i])) {
                int start = i;
                while (i < data.length && isPrintable(data[i])) i++;
                int len = i - start;
                if (len >= minLen) {
                    String s = new String(data, start, len);
                    out.add(new Models.StrRef(start, s, start));
                }
            } else {
                i++;
            }
        }
        return out;
    }

    /**
     * Example: a run at index 5 in a section with offset 0x1000 and addr 0x4000 gives offset
     * 0x1005 and addr 0x4005.
     */
    public static List<Models.StrRef> scanSection(byte[] data, long offset, long addr, int minLen) {
        List<Models.StrRef> out = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (isPrintable(data[i])) {
                int start = i;
                while (i < data.length && isPrintable(data[i])) i++;
                int len = i - start;
                if (len >= minLen) {
                    String s = new String(data, start, len);
                    out.add(new Models.StrRef(offset + start, s, addr + start));
                }
            } else {
                i++;
            }
        }
        return out;
    }

    /**
     * Accepts tab, line feed, carriage return, ASCII 32 to 126, and every byte with the high bit
     * set. Callers pass a signed byte, so high-bit bytes arrive negative and are caught by the &
     * 0xff test.
     */
    private static boolean isPrintable(int b) {
        return b == 9 || b == 10 || b == 13 || (b >= 32 && b <= 126) || (b & 0xff) >= 128;
    }
}
