/*
 * Turns a method's code units into a flat list of Decoded records, walking them front to back. The
 * static tables give each opcode a mnemonic and a format id. disassemble reads the first unit,
 * takes the length and operand layout from the format, and fills in text, registers, branch or
 * payload address and pool indexes before moving pc by that length. Payload blocks are recognized
 * and skipped whole, and decoding stops at the first instruction that would run past the unit
 * count. The static helpers read switch payloads from the same bytes, so callers can follow the
 * payloadAddr an instruction reported.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Linear Dalvik bytecode disassembler. Each entry is one instruction (or one whole payload) with
 * its opcode, code-unit address, smali-like text, register operands, branch target and pool index.
 */
public final class DexDisasm {

    /** One decoded instruction. Addresses count 16-bit code units from the method start. */
    public static final class Decoded {
        public int op;
        public long addr;
        public String text = "";
        /**
         * Operand registers in encoding order; empty for formats without registers and for
         * payloads.
         */
        public int[] regs = new int[0];
        /** -1 when the instruction is not goto* / if-*. */
        public long target = -1;
        /** -1 unless packed-switch, sparse-switch or fill-array-data. */
        public long payloadAddr = -1;
        /**
         * isTerminal is the OR of the other four flags, so conditional if-* instructions count as
         * terminal too.
         */
        public boolean isBranch, isSwitch, isReturn, isThrow, isTerminal;
        /** Pool indexes; -1 means the instruction references no such item. */
        public int stringIdx = -1, typeIdx = -1, fieldIdx = -1, methodIdx = -1;
    }

    // Format ids follow the Dalvik format names: the first digit is the length in code units.
    private static final String[] NAME = new String[256];
    /**
     * Instruction length in units is the first character of the format id, so "3rc" is 3 and
     * "45cc" is 4.
     */
    private static final String[] FMT = new String[256];

    /**
     * Gives consecutive opcodes from first one name each, all with the same format; a later call
     * overwrites earlier entries.
     */
    private static void def(int first, String fmt, String... names) {
        for (int i = 0; i < names.length; i++) { NAME[first + i] = names[i]; FMT[first + i] = fmt; }
    }

    static {
        // Every opcode starts as a one-unit "unused-xx", so an opcode left undefined below still
        // decodes and moves pc by one.
        for (int i = 0; i < 256; i++) def(i, "10x", String.format("unused-%02x", i));
        def(0x00, "10x", "nop");
        def(0x01, "12x", "move"); def(0x02, "22x", "move/from16"); def(0x03, "32x", "move/16");
        def(0x04, "12x", "move-wide"); def(0x05, "22x", "move-wide/from16"); def(0x06, "32x", "move-wide/16");
        def(0x07, "12x", "move-object"); def(0x08, "22x", "move-object/from16"); def(0x09, "32x", "move-object/16");
        def(0x0a, "11x", "move-result", "move-result-wide", "move-result-object", "move-exception");
        def(0x0e, "10x", "return-void");
        def(0x0f, "11x", "return", "return-wide", "return-object");
        def(0x12, "11n", "const/4"); def(0x13, "21s", "const/16"); def(0x14, "31i", "const");
        def(0x15, "21h", "const/high16"); def(0x16, "21s", "const-wide/16"); def(0x17, "31i", "const-wide/32");
        def(0x18, "51l", "const-wide"); def(0x19, "21h", "const-wide/high16");
        def(0x1a, "21c", "const-string"); def(0x1b, "31c", "const-string/jumbo"); def(0x1c, "21c", "const-class");
        def(0x1d, "11x", "monitor-enter", "monitor-exit");
        def(0x1f, "21c", "check-cast"); def(0x20, "22c", "instance-of"); def(0x21, "12x", "array-length");
        def(0x22, "21c", "new-instance"); def(0x23, "22c", "new-array");
        def(0x24, "35c", "filled-new-array"); def(0x25, "3rc", "filled-new-array/range");
        def(0x26, "31t", "fill-array-data"); def(0x27, "11x", "throw");
        def(0x28, "10t", "goto"); def(0x29, "20t", "goto/16"); def(0x2a, "30t", "goto/32");
        def(0x2b, "31t", "packed-switch", "sparse-switch");
        def(0x2d, "23x", "cmpl-float", "cmpg-float", "cmpl-double", "cmpg-double", "cmp-long");
        def(0x32, "22t", "if-eq", "if-ne", "if-lt", "if-ge", "if-gt", "if-le");
        def(0x38, "21t", "if-eqz", "if-nez", "if-ltz", "if-gez", "if-gtz", "if-lez");
        String[] kinds = {"", "-wide", "-object", "-boolean", "-byte", "-char", "-short"};
        // Seven variants per group: aget 0x44-0x4a, aput 0x4b-0x51, iget 0x52-0x58, and so on up
        // to sput at 0x67-0x6d.
        for (int k = 0; k < 7; k++) {
            def(0x44 + k, "23x", "aget" + kinds[k]); def(0x4b + k, "23x", "aput" + kinds[k]);
            def(0x52 + k, "22c", "iget" + kinds[k]); def(0x59 + k, "22c", "iput" + kinds[k]);
            def(0x60 + k, "21c", "sget" + kinds[k]); def(0x67 + k, "21c", "sput" + kinds[k]);
        }
        String[] inv = {"invoke-virtual", "invoke-super", "invoke-direct", "invoke-static", "invoke-interface"};
        for (int k = 0; k < 5; k++) { def(0x6e + k, "35c", inv[k]); def(0x74 + k, "3rc", inv[k] + "/range"); }
        def(0x7b, "12x", "neg-int", "not-int", "neg-long", "not-long", "neg-float", "neg-double",
                "int-to-long", "int-to-float", "int-to-double", "long-to-int", "long-to-float", "long-to-double",
                "float-to-int", "float-to-long", "float-to-double", "double-to-int", "double-to-long",
                "double-to-float", "int-to-byte", "int-to-char", "int-to-short");
        String[] ops = {"add", "sub", "mul", "div", "rem", "and", "or", "xor", "shl", "shr", "ushr"};
        String[] types = {"-int", "-long", "-float", "-double"};
        int op = 0x90; // int and long take all 11 operations, float and double the first 5
        // Trace: int is 0x90-0x9a, long 0x9b-0xa5, float 0xa6-0xaa and double 0xab-0xaf, with each
        // /2addr form 0x20 higher (0xb0-0xcf).
        for (int t = 0; t < 4; t++) for (int k = 0; k < (t < 2 ? 11 : 5); k++, op++) {
            def(op, "23x", ops[k] + types[t]); def(op + 0x20, "12x", ops[k] + types[t] + "/2addr");
        }
        // Slot 1 is rsub instead of sub; lit16 covers 0xd0-0xd7, and lit8, which adds the shifts,
        // covers 0xd8-0xe2.
        for (int k = 0; k < 8; k++) def(0xd0 + k, "22s", (k == 1 ? "rsub-int" : ops[k] + "-int/lit16"));
        for (int k = 0; k < 11; k++) def(0xd8 + k, "22b", (k == 1 ? "rsub-int/lit8" : ops[k] + "-int/lit8"));
        def(0xfa, "45cc", "invoke-polymorphic"); def(0xfb, "4rcc", "invoke-polymorphic/range");
        def(0xfc, "35c", "invoke-custom"); def(0xfd, "3rc", "invoke-custom/range");
        def(0xfe, "21c", "const-method-handle", "const-method-type");
    }

    private final ByteReader insns;
    private final int count;

    /** insns holds the method's code units little-endian; insnsCount is their number. */
    public DexDisasm(byte[] insns, int insnsCount) {
        this.insns = new ByteReader(insns);
        // A count larger than the bytes present is cut to what the array holds.
        this.count = Math.min(insnsCount, insns.length / 2);
    }

    /** Code unit i, or 0 past the end (an instruction that runs past the end is dropped). */
    private int u(int i) { return i < count ? insns.u2At(i * 2) : 0; }

    public List<Decoded> disassemble() {
        List<Decoded> out = new ArrayList<>();
        int pc = 0;
        while (pc < count) {
            // w is one unsigned unit, so w >> 12 is nibble B, (w >> 8) & 0xf is nibble A, and w >>
            // 8 is the whole high byte AA.
            int w = u(pc), op = w & 0xff, a = (w >> 8) & 0xf, b = w >> 12, aa = w >> 8;
            Decoded d = new Decoded();
            d.op = op; d.addr = pc;
            String name = NAME[op], f = FMT[op], ops;
            int len = f.charAt(0) - '0';
            // Opcode 0 with AA 1, 2 or 3 is a packed-switch, sparse-switch or fill-array-data
            // payload; any other high byte is a plain nop.
            if (op == 0 && aa >= 1 && aa <= 3) {
                // Payload pseudo-instruction: identified by its ident in the high byte.
                int size = u(pc + 1);
                // Packed: ident, size, a two-unit first key, then size two-unit targets. Sparse:
                // ident, size, then size keys and size targets of two units each. With size 3
                // these give 10 and 14 units.
                if (aa == 1) { len = size * 2 + 4; d.text = "packed-switch-payload size=" + size; }
                else if (aa == 2) { len = size * 4 + 2; d.text = "sparse-switch-payload size=" + size; }
                else {
                    int width = size;
                    // The element count is the 32-bit value in units 2 and 3, low half first, held
                    // in a long.
                    long n = (u(pc + 2) & 0xffffL) | ((long) u(pc + 3) << 16);
                    // Data bytes are rounded up to whole units, plus four header units: width 4
                    // with 3 elements is 12 bytes, 6 units, 10 in all.
                    long units = (n * width + 1) / 2 + 4;
                    // A length beyond the method becomes count + 1, which the bounds check below
                    // always rejects; this also keeps the int cast from wrapping.
                    len = units > count ? count + 1 : (int) units;
                    d.text = "fill-array-data-payload width=" + width + " size=" + n;
                }
            } else {
                int u1 = u(pc + 1), u2 = u(pc + 2);
                // The next two units as one 32-bit value, low unit first; for 30t and 31t it is a
                // signed offset from pc.
                int i32 = u1 | (u2 << 16);
                switch (f) {
                    case "10x": ops = ""; break;
                    case "12x": d.regs = new int[]{a, b}; ops = "v" + a + ", v" + b; break;
                    // Shifting the nibble to the top and back sign-extends it: B = 0xf gives -1,
                    // and B = 7 gives 7.
                    case "11n": d.regs = new int[]{a}; ops = "v" + a + ", " + lit((b << 28) >> 28); break;
                    case "11x": d.regs = new int[]{aa}; ops = "v" + aa; break;
                    // The byte cast makes AA a signed offset: AA = 0xfe jumps to pc - 2.
                    case "10t": d.target = pc + (byte) aa; ops = hex(d.target); break;
                    case "20t": d.target = pc + (short) u1; ops = hex(d.target); break;
                    case "30t": d.target = pc + i32; ops = hex(d.target); break;
                    case "22x": d.regs = new int[]{aa, u1}; ops = "v" + aa + ", v" + u1; break;
                    case "32x": d.regs = new int[]{u1, u2}; ops = "v" + u1 + ", v" + u2; break;
                    case "21t": d.regs = new int[]{aa}; d.target = pc + (short) u1; ops = "v" + aa + ", " + hex(d.target); break;
                    case "22t": d.regs = new int[]{a, b}; d.target = pc + (short) u1; ops = "v" + a + ", v" + b + ", " + hex(d.target); break;
                    case "21s": d.regs = new int[]{aa}; ops = "v" + aa + ", " + lit((short) u1); break;
                    // The value is sign-extended, then moved to bits 16-31 for const/high16 or
                    // bits 48-63 for const-wide/high16. 0x4000 becomes 0x40000000 or
                    // 0x4000000000000000.
                    case "21h": d.regs = new int[]{aa}; ops = "v" + aa + ", " + lit(op == 0x15 ? (long) (short) u1 << 16 : (long) (short) u1 << 48); break;
                    case "31i": d.regs = new int[]{aa}; ops = "v" + aa + ", " + lit(i32); break;
                    case "51l": d.regs = new int[]{aa};
                        // Units 1-4 form the 64-bit literal, low first; the mask keeps the low
                        // word's sign out of the high word.
                        ops = "v" + aa + ", " + lit((i32 & 0xffffffffL) | ((long) (u(pc + 3) | (u(pc + 4) << 16)) << 32)); break;
                    case "23x": d.regs = new int[]{aa, u1 & 0xff, u1 >> 8}; ops = "v" + aa + ", v" + (u1 & 0xff) + ", v" + (u1 >> 8); break;
                    case "22b": d.regs = new int[]{aa, u1 & 0xff}; ops = "v" + aa + ", v" + (u1 & 0xff) + ", " + lit((byte) (u1 >> 8)); break;
                    case "22s": d.regs = new int[]{a, b}; ops = "v" + a + ", v" + b + ", " + lit((short) u1); break;
                    // The payload lies at pc plus a signed 32-bit offset; the static payload
                    // readers take that address.
                    case "31t": d.regs = new int[]{aa}; d.payloadAddr = pc + i32; ops = "v" + aa + ", " + hex(d.payloadAddr); break;
                    case "21c": case "31c": d.regs = new int[]{aa}; ops = "v" + aa + ", " + ref(d, f.equals("31c") ? i32 : u1); break;
                    case "22c": d.regs = new int[]{a, b}; ops = "v" + a + ", v" + b + ", " + ref(d, u1); break;
                    case "35c": case "45cc": {
                        // Argument registers C, D, E and F come from the nibbles of unit 2, and G
                        // from nibble A; B is the count, capped at 5.
                        int[] all = {u2 & 0xf, (u2 >> 4) & 0xf, (u2 >> 8) & 0xf, (u2 >> 12) & 0xf, a};
                        d.regs = new int[Math.min(b, 5)];
                        System.arraycopy(all, 0, d.regs, 0, d.regs.length);
                        ops = regList(d.regs) + ", " + ref(d, u1); break;
                    }
                    default: { // 3rc, 4rcc: a range of AA registers starting at CCCC
                        // AA registers counted up from CCCC: AA = 3 and CCCC = 10 give {v10, v11,
                        // v12}.
                        d.regs = new int[aa];
                        for (int i = 0; i < aa; i++) d.regs[i] = u2 + i;
                        ops = regList(d.regs) + ", " + ref(d, u1);
                    }
                }
                d.text = op == 0 ? name : name + " " + ops;
                if (op == 0x1f) d.regs = new int[]{aa, aa}; // check-cast casts vAA in place
            }
            // u() fed zeros past the end, so the whole truncated instruction and everything after
            // it are dropped; a positive len also keeps pc moving.
            if (len <= 0 || pc + len > count) break; // cut off inside this instruction
            d.isBranch = (op >= 0x28 && op <= 0x2a) || (op >= 0x32 && op <= 0x3d);
            d.isSwitch = op == 0x2b || op == 0x2c;
            d.isReturn = op >= 0x0e && op <= 0x11;
            d.isThrow = op == 0x27;
            d.isTerminal = d.isBranch || d.isSwitch || d.isReturn || d.isThrow;
            out.add(d);
            pc += len;
        }
        return out;
    }

    /** Records the pool index in the field its opcode refers to and names it for the text. */
    private static String ref(Decoded d, int idx) {
        int op = d.op;
        if (op == 0x1a || op == 0x1b) { d.stringIdx = idx; return "string@" + idx; }
        // const-class, check-cast, instance-of, new-instance, new-array and both filled-new-array
        // forms carry a type index.
        if (op == 0x1c || op == 0x1f || op == 0x20 || op == 0x22 || op == 0x23 || op == 0x24 || op == 0x25) {
            d.typeIdx = idx; return "type@" + idx;
        }
        if (op >= 0x52 && op <= 0x6d) { d.fieldIdx = idx; return "field@" + idx; }
        if ((op >= 0x6e && op <= 0x78) || op == 0xfa || op == 0xfb) { d.methodIdx = idx; return "method@" + idx; }
        // What remains: const-method-handle (0xfe), const-method-type (0xff), and otherwise the
        // invoke-custom forms with a call-site index.
        return (op == 0xfe ? "method_handle@" : op == 0xff ? "proto@" : "call_site@") + idx;
    }

    private static String regList(int[] regs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < regs.length; i++) sb.append(i > 0 ? ", v" : "v").append(regs[i]);
        return sb.append('}').toString();
    }

    private static String hex(long addr) { return String.format("0x%04x", addr); }

    /** '#' then a value Long.decode accepts: small values in decimal, others as signed hex. */
    private static String lit(long v) {
        // Values from -9 to 9 print in decimal; others print as hex with the sign in front, so -32
        // becomes #-0x20 and 255 becomes #0xff.
        if (v > -10 && v < 10) return "#" + v;
        return v < 0 ? "#-0x" + Long.toHexString(-v) : "#0x" + Long.toHexString(v);
    }

    /** True when a payload with this ident starts at code-unit address paddr inside code. */
    private static boolean payloadAt(byte[] code, int paddr, int ident) {
        // The ident unit and the size unit, four bytes, must lie inside code before the ident is
        // read.
        return code != null && paddr >= 0 && paddr * 2 + 4 <= code.length && new ByteReader(code).u2At(paddr * 2) == ident;
    }

    /** The n signed 32-bit values from byte offset off. */
    private static long[] s32s(byte[] code, int off, int n) {
        ByteReader r = new ByteReader(code);
        long[] v = new long[n];
        for (int i = 0; i < n; i++) v[i] = r.u4At(off + i * 4);
        return v;
    }

    /** Targets of the packed-switch payload at paddr, relative to the switch; null if none is there. */
    public static long[] packedSwitch(byte[] code, int paddr) {
        if (!payloadAt(code, paddr, 0x0100)) return null;
        // p is the payload's byte offset, and size is its second unit.
        int p = paddr * 2, size = new ByteReader(code).u2At(p + 2);
        // Targets follow ident, size and the 4-byte first key: with size 3 at paddr 10, p is 20
        // and targets fill bytes 28-39, so code needs 40 bytes.
        return p + 8 + size * 4 > code.length ? null : s32s(code, p + 8, size);
    }

    /**
     * first_key sits 4 bytes into the payload. Nothing is checked here, so call this only after
     * packedSwitch returned non-null for the same paddr.
     */
    public static int packedFirstKey(byte[] code, int paddr) { return new ByteReader(code).u4At(paddr * 2 + 4); }

    /** Keys of the sparse-switch payload at paddr, or null when no whole payload is there. */
    public static long[] sparseSwitchKeys(byte[] code, int paddr) {
        if (!payloadAt(code, paddr, 0x0200)) return null;
        int p = paddr * 2, size = new ByteReader(code).u2At(p + 2);
        // size * 8 covers both the keys and the targets after them.
        return p + 4 + size * 8 > code.length ? null : s32s(code, p + 4, size);
    }

    /** The n targets that follow the n keys, relative to the switch instruction. */
    public static long[] sparseSwitchTargets(byte[] code, int paddr, int n) {
        // Skips ident, size and the n keys; use it only with the n that sparseSwitchKeys returned
        // for this paddr.
        return s32s(code, paddr * 2 + 4 + n * 4, n);
    }
}
