/*
 * Labels functions whose first bytes match a small fixed list of byte signatures. matchAll runs
 * match on each Function and, on a hit, sets signature and isLibraryMatch. match compares at most
 * the first 64 bytes of the function against each pattern in list order and returns the first name
 * that fits.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/** Library signature matching (FLIRT-style), lightweight. */
public final class SigMatch {
    // Byte-pattern signatures; a zero byte in a pattern matches any byte
    private static final List<Sig> SIGS = new ArrayList<>();
    static {
        // glibc's _start (crt1.o): x86-64, then AArch64
        SIGS.add(new Sig("_start (x86-64 crt1)", new byte[]{0x31, (byte) 0xed, 0x49, (byte) 0x89, (byte) 0xd1, 0x5e,
                0x48, (byte) 0x89, (byte) 0xe2, 0x48, (byte) 0x83, (byte) 0xe4, (byte) 0xf0, 0x50, 0x54}));
        SIGS.add(new Sig("_start (AArch64 crt1)", new byte[]{0x1f, 0x20, 0x03, (byte) 0xd5, 0x1d, 0, (byte) 0x80, (byte) 0xd2,
                0x1e, 0, (byte) 0x80, (byte) 0xd2, (byte) 0xe5, 0x03, 0, (byte) 0xaa}));
    }

    /**
     * When the function, or the code left after it, is shorter than a pattern, only that prefix is
     * compared; a 10-byte function matches a 15-byte pattern if its 10 bytes agree. The cmp > 0
     * check stops a zero-size function from matching. An address outside the code returns null.
     */
    public static String match(byte[] code, long base, long funcAddr, long funcSize) {
        int off = (int)(funcAddr - base);
        if (off < 0 || off >= code.length) return null;
        int len = Math.min(Math.min((int)funcSize, 64), code.length - off);
        for (Sig s : SIGS) {
            int cmp = Math.min(len, s.minLen);
            int match = 0;
            for (int i = 0; i < cmp; i++) {
                if (s.pattern[i] == 0) { match++; continue; }
                if (code[off + i] != s.pattern[i]) break;
                match++;
            }
            if (cmp > 0 && match == cmp) return s.name;
        }
        return null;
    }

    /**
     * Functions without a match keep their existing signature and flag.
     */
    public static void matchAll(List<Models.Function> functions, byte[] code, long base) {
        for (Models.Function fn : functions) {
            String name = match(code, base, fn.start, fn.size);
            if (name != null) {
                fn.signature = "FLIRT match: " + name;
                fn.isLibraryMatch = true;
            }
        }
    }

    public static final class Sig {
        public String name; public byte[] pattern; public int minLen;
        public Sig(String name, byte[] pattern) {
            // minLen is always the pattern's full length.
            this.name = name; this.pattern = pattern; this.minLen = pattern.length;
        }
    }
}
