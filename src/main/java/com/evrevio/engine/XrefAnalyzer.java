/*
 * Builds a method's cross-reference list from its decoded instructions, one entry per non-negative
 * index or branch target. Call, string, type and field entries store a packed index and kind
 * rather than an address, so reverse, which matches on exact destination, finds only branch
 * entries when given an address.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

public final class XrefAnalyzer {
    public static List<Models.Xref> forMethod(DexDisasm.Decoded[] decoded, long base) {
        List<Models.Xref> xrefs = new ArrayList<>();
        for (DexDisasm.Decoded d : decoded) {
            // The decoded address counts 16-bit code units, so doubling turns it into a byte
            // offset: base 0x1000 and addr 3 give 0x1006.
            long addr = base + d.addr * 2L;
            if (d.methodIdx >= 0) xrefs.add(new Models.Xref(addr, encode(d.methodIdx, 0), "call"));
            if (d.stringIdx >= 0) xrefs.add(new Models.Xref(addr, encode(d.stringIdx, 1), "string"));
            if (d.typeIdx >= 0) xrefs.add(new Models.Xref(addr, encode(d.typeIdx, 2), "type"));
            if (d.fieldIdx >= 0) xrefs.add(new Models.Xref(addr, encode(d.fieldIdx, 3), "field"));
            if (d.target >= 0) xrefs.add(new Models.Xref(addr, base + d.target * 2L, "branch"));
        }
        return xrefs;
    }

    public static List<Models.Xref> reverse(List<Models.Xref> xrefs, long addr) {
        List<Models.Xref> out = new ArrayList<>();
        for (Models.Xref x : xrefs) if (x.to == addr) out.add(x);
        return out;
    }

    public static int decodeIdx(long packed) { return (int) packed; }
    public static int decodeKind(long packed) { return (int) (packed >>> 32); }
    /**
     * The kind goes in the high 32 bits and the index is masked into the low 32, so a negative
     * index cannot spill over the kind. For example, encode(7, 2) gives 0x200000007.
     */
    public static long encode(int idx, int kind) { return ((long) kind << 32) | (idx & 0xFFFFFFFFL); }
}
