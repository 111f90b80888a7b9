/*
 * Turns raw little-endian machine code into listings of Ins records for three ARM encodings:
 * AArch64, Thumb and classic 32-bit ARM. Each public disasm method walks linearly from start
 * toward endExcl, indexes the byte array at pc - codeBase and hands each word or halfword to its
 * own private decoder. Each decoder tests bit patterns in a fixed order, returns the first match
 * and falls back to a raw data directive. Every listing stops right after an instruction flagged
 * isRet. The decoders share sext, condName, regList and imm8Rot, and they set the branch, call,
 * return and prologue flags and the branch target that callers read from each Ins.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

public final class ArmDisasm {

    /**
     * One decoded instruction: its address, its length in bytes (2 or 4), its printable text, and
     * control-flow flags that all start false and that only the decoders set.
     */
    public static final class Ins {
        public long addr;
        public int len;
        public String text;
        public boolean isBranch;
        public boolean isCondBranch;
        public boolean isCall;
        public boolean isRet;
        public boolean isPrologue;
        /**
         * Stays -1 for non-branches and for register branches such as blr, br and blx, whose
         * destination the encoding does not hold. Direct branches store the absolute address
         * computed from pc.
         */
        public long target = -1;
        public Ins(long a, int l, String t) { addr = a; len = l; text = t; }
    }

    // ===================== AArch64 (ARM64) =====================

    /** Linear A64 listing: exactly 4 bytes per instruction. */
    public static List<Ins> disasmA64(byte[] code, long codeBase, long start, long endExcl) {
        // Nothing is checked beyond the endExcl test, so the caller must keep codeBase <= start
        // and the whole start..endExcl range inside code, or the indexing throws.
        List<Ins> out = new ArrayList<>();
        long pc = start;
        // Requiring pc + 4 <= endExcl keeps a trailing fragment shorter than a word from being
        // decoded, so a range under 4 bytes yields an empty list.
        while (pc + 4 <= endExcl) {
            int off = (int) (pc - codeBase);
            // Assembles the word low byte first, and the & 0xFFL keeps negative bytes from
            // sign-extending; bytes 1F 20 03 D5 give 0xD503201F, which decodes as nop.
            long w = (code[off] & 0xFFL)
                   | ((code[off + 1] & 0xFFL) << 8)
                   | ((code[off + 2] & 0xFFL) << 16)
                   | ((code[off + 3] & 0xFFL) << 24);
            Ins i = decodeA64(w, pc);
            out.add(i);
            // The ret is added before the break, so it is always the last entry of a list it ends.
            if (i.isRet) break;
            pc += 4;
        }
        return out;
    }

    private static String reg64(int n) { return "x" + n; }
    private static String reg32(int n) { return "w" + n; }
    private static String regSp(int n) { return n == 31 ? "sp" : "x" + n; }

    /**
     * Patterns are tried in order and the first match wins, so narrow encodings such as ret must
     * come before broader masks that would also accept them.
     */
    private static Ins decodeA64(long w, long pc) {
        // Common groups get a readable form; everything else is a .word.
        int sf = (int) ((w >>> 31) & 1);
        // Bit 31 is sf in the data-processing forms, and it picks x or w names there; loads,
        // stores and base registers choose their names separately.
        String r = sf == 1 ? "x" : "w";

        // RET
        if ((w & 0xFFFFF01FL) == 0xD65F0000L) { Ins i = new Ins(pc, 4, "ret"); i.isRet = true; return i; }

        // b / bl (unconditional branch, imm26)
        long op6 = w & 0xFC000000L;
        // op6 keeps bits 26-31, so one mask separates b (0x14000000) from bl (0x94000000).
        if (op6 == 0x14000000L || op6 == 0x94000000L) {
            long imm26 = w & 0x03FFFFFFL;
            // Worked case: w = 0x94000003 gives imm26 = 3, so the offset is 12 and the result is
            // bl to pc + 12; imm26 = 0x3FFFFFF sign-extends to -1, giving an offset of -4.
            long off = sext(imm26, 26) * 4;
            long tgt = pc + off;
            boolean call = (op6 == 0x94000000L);
            String mn = call ? "bl" : "b";
            Ins i = new Ins(pc, 4, String.format("%-7s 0x%x", mn, tgt));
            i.isBranch = true; i.isCall = call; i.target = tgt; return i;
        }

        // b.<cond> (imm19)
        if ((w & 0xFF000010L) == 0x54000000L) {
            // The condition sits in bits 0-3, and imm19 in bits 5-23 counts words, so the reach is
            // about ±1 MiB.
            int cond = (int) (w & 0xF);
            long imm19 = (w >>> 5) & 0x7FFFFL;
            long off = sext(imm19, 19) * 4;
            long tgt = pc + off;
            String mn = "b." + condName(cond);
            Ins i = new Ins(pc, 4, String.format("%-7s 0x%x", mn, tgt));
            i.isBranch = true; i.isCondBranch = true; i.target = tgt; return i;
        }

        // cbz/cbnz (imm19); the 32-bit form adds "w" to the mnemonic
        if ((w & 0x7E000000L) == 0x34000000L) {
            // Bit 24 selects cbz or cbnz, and sf picks both the register prefix and the added w
            // suffix.
            int rt = (int) (w & 0x1F);
            int op = (int) ((w >>> 24) & 1); // 0 cbz, 1 cbnz
            long imm19 = (w >>> 5) & 0x7FFFFL;
            long off = sext(imm19, 19) * 4;
            long tgt = pc + off;
            String mn = op == 0 ? "cbz" : "cbnz";
            Ins i = new Ins(pc, 4, String.format("%s%s    %s%d, 0x%x", mn, sf == 1 ? "" : "w", r, rt, tgt));
            i.isBranch = true; i.isCondBranch = true; i.target = tgt; return i;
        }

        // tbz/tbnz (imm14)
        if ((w & 0x7E000000L) == 0x36000000L) {
            int rt = (int) (w & 0x1F);
            // Bit 31 is moved to bit 5 by shifting right 26 and masking 0x20, then joined with
            // bits 19-23. For example, bit 31 set with a low field of 3 tests bit 35. Because sf
            // is the same bit 31, a bit number of 32 or more always prints an x register.
            int b35 = (int) ((w >>> 26) & 0x20);
            int bit = b35 | (int) ((w >>> 19) & 0x1F);
            int op = (int) ((w >>> 24) & 1); // 0 tbz, 1 tbnz
            long imm14 = (w >>> 5) & 0x3FFFL;
            // imm14 in bits 5-18 counts words, so the target lies within ±32 KiB of pc.
            long off = sext(imm14, 14) * 4;
            long tgt = pc + off;
            String mn = op == 0 ? "tbz" : "tbnz";
            Ins i = new Ins(pc, 4, String.format("%s    %s%d, #%d, 0x%x", mn, r, rt, bit, tgt));
            i.isBranch = true; i.isCondBranch = true; i.target = tgt; return i;
        }

        // blr (register)
        if ((w & 0xFFFFFC1FL) == 0xD63F0000L) {
            // Rn is in bits 5-9; the instruction is flagged as a call but its target stays -1.
            int rn = (int) ((w >>> 5) & 0x1F);
            Ins i = new Ins(pc, 4, String.format("%-7s %s", "blr", reg64(rn)));
            i.isBranch = true; i.isCall = true; i.target = -1; return i;
        }

        // br (register)
        if ((w & 0xFFFFFC1FL) == 0xD61F0000L && ((w >>> 21) & 0x7) == 0) {
            int rn = (int) ((w >>> 5) & 0x1F);
            Ins i = new Ins(pc, 4, String.format("%-7s %s", "br", reg64(rn)));
            i.isBranch = true; i.target = -1; return i;
        }

        // nop
        if (w == 0xD503201FL) return new Ins(pc, 4, "nop");

        // svc #imm16
        if ((w & 0xFFE0001FL) == 0xD4000001L) {
            long imm16 = (w >>> 5) & 0xFFFF;
            return new Ins(pc, 4, String.format("%-7s #0x%x", "svc", imm16));
        }

        // adrp
        if ((w & 0x9F000000L) == 0x90000000L) {
            int rd = (int) (w & 0x1F);
            // immhi (bits 5-23) above immlo (bits 29-30), a signed count of 4 KiB pages.
            long imm = sext((((w >>> 5) & 0x7FFFF) << 2) | ((w >>> 29) & 3), 21) << 12;
            // The page base clears the low 12 bits of pc, then the signed page count is added. For
            // pc = 0x1234 and a page count of 1, imm is 0x1000 and the target is 0x2000. The
            // printed value is masked to its low 48 bits.
            long pageBase = pc & ~0xFFFL;
            long tgt = pageBase + imm;
            return new Ins(pc, 4, String.format("%-7s %s, 0x%x", "adrp", reg64(rd), tgt & 0xFFFFFFFFFFFFL));
        }

        // adr (as a pseudo-op)
        if ((w & 0x9F000000L) == 0x10000000L) {
            int rd = (int) (w & 0x1F);
            // Same split 21-bit immediate as adrp, but taken as a byte offset from pc itself, so
            // the reach is ±1 MiB.
            long off = sext((((w >>> 5) & 0x7FFFF) << 2) | ((w >>> 29) & 3), 21);
            long tgt = pc + off;
            return new Ins(pc, 4, String.format("%-7s %s, 0x%x", "adr", reg64(rd), tgt));
        }

        // movz / movk
        if ((w & 0x7F800000L) == 0x52800000L || (w & 0x7F800000L) == 0x72800000L) {
            int rd = (int) (w & 0x1F);
            // hw in bits 21-22 picks the 16-bit slot, and the printed value is imm16 shifted by
            // hw*16; hw = 1 with imm16 = 0x1234 prints 0x12340000.
            int hw = (int) ((w >>> 21) & 0x3);
            long imm16 = (w >>> 5) & 0xFFFF;
            boolean keep = (w & 0x20000000L) != 0; // movk
            String mn = keep ? "movk" : "movz";
            // Either movz or movk with hw and imm16 both zero prints as mov #0.
            if (hw == 0 && imm16 == 0) {
                return new Ins(pc, 4, String.format("%-7s %s, #0", "mov", r + rd));
            }
            return new Ins(pc, 4, String.format("%-7s %s, #0x%x", mn, r + rd, imm16 << (hw * 16)));
        }

        // movn
        if ((w & 0x7F800000L) == 0x12800000L) {
            int rd = (int) (w & 0x1F);
            long imm16 = (w >>> 5) & 0xFFFF;
            // The printed value is the 16-bit complement of imm16, with no hw shift; an imm16 of 0
            // prints 0xffff.
            return new Ins(pc, 4, String.format("%-7s %s, #0x%x", "movn", r + rd, (~imm16) & 0xFFFF));
        }

        // add/sub (imm), including the sp forms
        // S (bit 29) clear: adds/subs, such as cmp, are left to the forms below.
        if ((w & 0x3F000000L) == 0x11000000L || (w & 0x3F000000L) == 0x51000000L) {
            int rd = (int) (w & 0x1F);
            int rn = (int) ((w >>> 5) & 0x1F);
            // imm12 is in bits 10-21 and bit 22 shifts it left by 12; imm12 = 1 with sh = 1 prints
            // 0x1000.
            long imm12 = (w >>> 10) & 0xFFF;
            int sh = (int) ((w >>> 22) & 1);
            boolean sub = (w & 0x40000000L) != 0;
            String mn = sub ? "sub" : "add";
            long imm = imm12 << (sh * 12);
            String immS = String.format("0x%x", imm);
            // A 32-bit add from sp with a zero offset prints as nop
            if (sf == 0 && rn == 31 && !sub && imm12 == 0) {
                return new Ins(pc, 4, "nop");
            }
            // In add/sub immediate, register 31 names sp, so rn or rd equal to 31 prints sp rather
            // than a numbered register.
            if (rn == 31) {
                return new Ins(pc, 4, String.format("%s    %s, sp, #%s", mn, rd == 31 ? "sp" : r + rd, immS));
            }
            if (rd == 31) {
                return new Ins(pc, 4, String.format("%s    sp, %s, #%s", mn, r + rn, immS));
            }
            return new Ins(pc, 4, String.format("%s    %s, %s, #%s", mn, r + rd, r + rn, immS));
        }

        // cmp (the SUBS alias)
        if ((w & 0x7F000000L) == 0x71000000L && (w & 0x1FL) == 0x1F) {
            // A destination of 31 marks the discarded result that makes subs a cmp. Only rn and
            // imm12 are printed; the bit-22 shift is not applied.
            int rn = (int) ((w >>> 5) & 0x1F);
            long imm12 = (w >>> 10) & 0xFFF;
            return new Ins(pc, 4, String.format("%-7s %s, #0x%x", "cmp", r + rn, imm12));
        }

        // lsl (immediate), simplified
        if ((w & 0x7F801C00L) == 0x53000000L || (w & 0x7F801C00L) == 0x93400000L) {
            int rd = (int) (w & 0x1F);
            int rn = (int) ((w >>> 5) & 0x1F);
            // The printed shift is the raw field in bits 16-21.
            int shift = (int) ((w >>> 16) & 0x3F);
            if (shift == 0 && rn == 31) {
                return new Ins(pc, 4, String.format("%-7s %s, #0", "mov", r + rd));
            }
            return new Ins(pc, 4, String.format("%-7s %s, %s, #%d", "lsl", r + rd, r + rn, shift));
        }

        // grp keeps bits 22-29, which hold the load/store class, the vector bit and opc; the size
        // bits 30-31 fall outside it, so one value covers every access size.
        long grp = w & 0x3FC00000L;

        // str/ldr (unsigned imm)
        if (grp == 0x39400000L || grp == 0x3D400000L || grp == 0x39000000L || grp == 0x3D000000L) {
            int rt = (int) (w & 0x1F);
            int rn = (int) ((w >>> 5) & 0x1F);
            long imm12 = (w >>> 10) & 0xFFF;
            // The offset is scaled by the access size in bits 30-31. With size 3 (8 bytes), imm12
            // = 2 gives 0x10; with size 2, the shift is 2.
            long off = imm12 << (((w >>> 30) & 3));
            String base = rn == 31 ? "sp" : "x" + rn; // an address register is always 64-bit
            // Both alternatives require bit 22 clear, so isStr is true exactly when bit 22, the
            // load bit, is 0.
            boolean isStr = ((w & 0x00400000L) == 0 && (w & 0x00800000L) == 0)
                            || ((w & 0x00800000L) != 0 && (w & 0x00400000L) == 0);
            String mn = isStr ? "str" : "ldr";
            String rtName;
            // Size 3 names an x register for both loads and stores; every smaller size, including
            // byte and halfword, prints a w register.
            if ((w >>> 30) == 3 && !isStr) { // ldr xN
                rtName = "x" + rt;
            } else if ((w >>> 30) == 3) { // str xN
                rtName = "x" + rt;
            } else {
                rtName = "w" + rt;
            }
            return new Ins(pc, 4, String.format("%s    %s, [%s, #0x%x]", mn, rtName, base, off));
        }

        // ldp/stp
        // Signed offset (0x29000000 / 0x29400000), pre-indexed stp and post-indexed ldp.
        if (grp == 0x29800000L || grp == 0x28C00000L || grp == 0x29000000L || grp == 0x29400000L) {
            int rt1 = (int) (w & 0x1F);
            int rt2 = (int) ((w >>> 10) & 0x1F);
            int rn = (int) ((w >>> 5) & 0x1F);
            // imm7 in bits 15-21 is sign-extended and scaled by 8 when bit 31 is set, otherwise by
            // 4. A field of 0x7E becomes -2, then -16, printed as #-0x10.
            long imm7 = sext((w >>> 15) & 0x7F, 7) * (sf == 1 ? 8 : 4);
            boolean isStore = (w & 0x00400000L) == 0;
            String mn = isStore ? "stp" : "ldp";
            String base = rn == 31 ? "sp" : "x" + rn; // an address register is always 64-bit
            String o = (imm7 < 0 ? "#-0x" : "#0x") + Long.toHexString(Math.abs(imm7));
            // 0x29800000 prints as pre-indexed with writeback ([sp, #-0x10]!), 0x28C00000 as
            // post-indexed ([sp], #0x10), and the other two as a plain signed offset.
            String mem = grp == 0x29800000L ? "[" + base + ", " + o + "]!" : grp == 0x28C00000L ? "[" + base + "], " + o : "[" + base + ", " + o + "]";
            Ins i = new Ins(pc, 4, String.format("%s    %s, %s, %s", mn, r + rt1, r + rt2, mem));
            // A pair stored relative to sp is treated as a prologue step; loads and other base
            // registers are not.
            if (isStore && rn == 31) i.isPrologue = true;
            return i;
        }

        // and / orr (immediate)
        if ((w & 0x1F800000L) == 0x12000000L || (w & 0x1F800000L) == 0x32000000L) {
            int rd = (int) (w & 0x1F);
            int rn = (int) ((w >>> 5) & 0x1F);
            // The immediate shown is the raw bits 16-21; the logical bitmask is not expanded.
            long imm = (w >>> 16) & 0x3F;
            boolean orr = (w & 0x20000000L) != 0;
            String mn = orr ? "orr" : "and";
            return new Ins(pc, 4, String.format("%s    %s, %s, #0x%x", mn, r + rd, r + rn, imm));
        }

        // fallback
        return new Ins(pc, 4, String.format(".word   0x%08x", w));
    }

    // ===================== ARM32 (Thumb-2) =====================

    /** Linear Thumb listing, 32-bit T2 forms included. Returns the list of Ins. */
    public static List<Ins> disasmThumb(byte[] code, long codeBase, long start, long endExcl) {
        // Unlike the word-sized walkers, this advances by each result's len, so 2-byte and 4-byte
        // instructions can mix. It stops when fewer than 2 bytes remain, when the decoder returns
        // null, or after a return such as pop {..., pc} or bx.
        List<Ins> out = new ArrayList<>();
        long pc = start;
        while (pc + 2 <= endExcl) {
            int off = (int) (pc - codeBase);
            int hw1 = (code[off] & 0xFF) | ((code[off + 1] & 0xFF) << 8);
            Ins i = decodeThumb(code, codeBase, pc, hw1);
            if (i == null) break;
            out.add(i);
            if (i.isRet) break;
            // 32-bit forms report len 4, so this step skips their second halfword and the next
            // fetch starts on an instruction boundary.
            pc += i.len;
        }
        return out;
    }

    /**
     * Reads a little-endian halfword at addr - codeBase, with the same bounds rule as the walkers.
     */
    private static int thumbFetch16(byte[] code, long codeBase, long addr) {
        int off = (int) (addr - codeBase);
        return (code[off] & 0xFF) | ((code[off + 1] & 0xFF) << 8);
    }

    private static int thumbFetch32(byte[] code, long codeBase, long addr) {
        int off = (int) (addr - codeBase);
        return (code[off] & 0xFF) | ((code[off + 1] & 0xFF) << 8)
             | ((code[off + 2] & 0xFF) << 16) | ((code[off + 3] & 0xFF) << 24);
    }

    /**
     * Receives the buffer as well as the first halfword so that 32-bit forms can fetch their
     * second halfword; as in A64, the first matching pattern wins.
     */
    private static Ins decodeThumb(byte[] code, long codeBase, long pc, int hw) {
        // push { list }
        if ((hw & 0xFE00) == 0xB400) {
            // The low 8 bits select r0-r7 and bit 8 appends lr; 0xB510 prints push {r4, lr}.
            int reglist = hw & 0xFF;
            boolean lr = (hw & 0x100) != 0;
            String list = regList(reglist);
            Ins i = new Ins(pc, 2, String.format("%-7s {%s%s}", "push", list, lr ? ", lr" : ""));
            i.isPrologue = true;
            return i;
        }
        // pop { list, pc }
        if ((hw & 0xFE00) == 0xBC00) {
            int reglist = hw & 0xFF;
            // Bit 8 appends pc, and only then is the pop a return; 0xBD10 prints pop {r4, pc} and
            // ends the listing.
            boolean pcb = (hw & 0x100) != 0;
            String list = regList(reglist);
            Ins i = new Ins(pc, 2, String.format("%-7s {%s%s}", "pop", list, pcb ? ", pc" : ""));
            if (pcb) i.isRet = true;
            return i;
        }
        // movs rN, #imm8
        if ((hw & 0xF800) == 0x2000) {
            // This form and the next three share a layout: rd in bits 8-10 (r0-r7 only) and an
            // unsigned imm8 from 0 to 255.
            int rd = (hw >>> 8) & 7;
            int imm = hw & 0xFF;
            return new Ins(pc, 2, String.format("%-7s %s%d, #0x%x", "movs", "r", rd, imm));
        }
        // cmp rN, #imm8
        if ((hw & 0xF800) == 0x2800) {
            int rd = (hw >>> 8) & 7;
            int imm = hw & 0xFF;
            return new Ins(pc, 2, String.format("%-7s %s%d, #0x%x", "cmp", "r", rd, imm));
        }
        // add rN, #imm8
        if ((hw & 0xF800) == 0x3000) {
            int rd = (hw >>> 8) & 7;
            int imm = hw & 0xFF;
            return new Ins(pc, 2, String.format("%-7s %s%d, #0x%x", "adds", "r", rd, imm));
        }
        // sub rN, #imm8
        if ((hw & 0xF800) == 0x3800) {
            int rd = (hw >>> 8) & 7;
            int imm = hw & 0xFF;
            return new Ins(pc, 2, String.format("%-7s %s%d, #0x%x", "subs", "r", rd, imm));
        }
        // adds/subs rd, rn, #imm3; bit 9 picks the operation
        if ((hw & 0xFC00) == 0x1C00) {
            int rd = hw & 7;
            int rn = (hw >>> 3) & 7;
            String mn = (hw & 0x0200) != 0 ? "subs" : "adds";
            // The imm3 in bits 6-8 limits the immediate to 0-7.
            return new Ins(pc, 2, String.format("%s    %s%d, %s%d, #%d", mn, "r", rd, "r", rn, (hw >>> 6) & 7));
        }
        // mov/cmp/add (register) T1: bx/mov/cmp; blx is left to its own form below
        if ((hw & 0xFC00) == 0x4400 && (hw & 0xFF80) != 0x4780) {
            // rm comes from bits 3-6. rdn joins bit 7, moved to bit 3, with bits 0-2, and op is
            // bits 8-9. For example, 0x4685 decodes as mov r13, r0.
            int rm = (hw >>> 3) & 0xF;
            int rdn = (hw >>> 4) & 8 | (hw & 7);
            int op = (hw >>> 8) & 3;
            String mn;
            switch (op) {
                case 0: mn = "add"; break;
                case 1: mn = "cmp"; break;
                case 2: mn = "mov"; break;
                default: mn = "bx"; break;
            }
            // Op 3 is bx, and any register it names is flagged as a return, so the listing ends
            // there.
            if (op == 3) { // bx rm
                Ins i = new Ins(pc, 2, String.format("%-7s %s%d", "bx", "r", rm));
                i.isRet = true; return i;
            }
            return new Ins(pc, 2, String.format("%s    %s%d, %s%d", mn, "r", rdn, "r", rm));
        }
        // str/ldr (immediate offset)
        if ((hw & 0xF000) == 0x6000) {
            int rt = hw & 7;
            boolean isStr = (hw & 0x0800) == 0;
            int rn = (hw >>> 3) & 7;
            int imm = (hw >>> 6) & 0x1F;
            // Word accesses scale imm5 by 4, so imm5 = 3 prints 0xc; the byte form below uses imm5
            // unscaled.
            int scaled = imm * 4;
            String mn = isStr ? "str" : "ldr";
            return new Ins(pc, 2, String.format("%-7s %s%d, [%s%d, #0x%x]", mn, "r", rt, "r", rn, scaled));
        }
        // str/ldr (byte)
        if ((hw & 0xF000) == 0x7000) {
            int rt = hw & 7;
            boolean isStr = (hw & 0x0800) == 0;
            int rn = (hw >>> 3) & 7;
            int imm = (hw >>> 6) & 0x1F;
            String mn = isStr ? "strb" : "ldrb";
            return new Ins(pc, 2, String.format("%-7s %s%d, [%s%d, #0x%x]", mn, "r", rt, "r", rn, imm));
        }
        // b (unconditional, imm11) T1
        if ((hw & 0xF800) == 0xE000) {
            // A Thumb branch counts from pc + 4. 0xE7FE has imm11 = 0x7FE, which is -2 after sign
            // extension, so the offset is -4 and the target is pc itself.
            long imm11 = sext(hw & 0x7FF, 11);
            long off = pc + 4 + imm11 * 2;
            Ins i = new Ins(pc, 2, String.format("%-7s 0x%x", "b", off));
            i.isBranch = true; i.target = off; return i;
        }
        // b<cond> imm8 T1
        if ((hw & 0xF000) == 0xD000) {
            int cond = (hw >>> 8) & 0xF;
            // Condition 0xF in this space is svc, so it is checked before the halfword is treated
            // as a branch; its number prints in decimal.
            if (cond == 0xF) return new Ins(pc, 2, "svc     #" + (hw & 0xFF));
            long imm8 = sext(hw & 0xFF, 8);
            // For example, 0xD103 is bne with imm8 = 3, so the target is pc + 4 + 6.
            long off = pc + 4 + imm8 * 2;
            String mn = "b." + condName(cond);
            Ins i = new Ins(pc, 2, String.format("%-7s 0x%x", mn, off));
            i.isBranch = true; i.isCondBranch = true; i.target = off; return i;
        }
        // BL / B (32-bit Thumb-2); a first halfword of 0b11101, 0b11110 or 0b11111 starts any
        // 32-bit instruction
        if ((hw & 0xF800) >= 0xE800) {
            // The second halfword is read without checking endExcl, so a 32-bit form at the last
            // halfword of the range needs two more bytes in code.
            int hw2 = thumbFetch16(code, codeBase, pc + 2);
            if ((hw & 0xF800) == 0xF000 && (hw2 & 0xD000) == 0xD000) {
                // S is bit 10 of the first halfword, and J1 and J2 are bits 13 and 11 of the
                // second. I1 and I2 are formed as NOT(J XOR S), as in the T4 encoding.
                long s = (hw >>> 10) & 1;
                long j1 = (~((hw2 >>> 13) ^ s)) & 1;
                long j2 = (~((hw2 >>> 11) ^ s)) & 1;
                long imm10 = hw & 0x3FF;
                long imm11 = hw2 & 0x7FF;
                boolean blBit = (hw2 & 0x1000) != 0;
                // The 25-bit offset is S:I1:I2:imm10:imm11:0. For 0xF000 0xF802, S is 0 and J1 =
                // J2 = 1, so I1 = I2 = 0, imm11 = 2, imm32 = 4 and the target is pc + 8.
                long imm32 = (s << 24) | (j1 << 23) | (j2 << 22) | (imm10 << 12) | (imm11 << 1);
                imm32 = sext(imm32, 25);
                long off = pc + 4 + imm32;
                String mn = blBit ? "bl" : "b";
                Ins i = new Ins(pc, 4, String.format("%s      0x%x", mn, off));
                i.isBranch = true; i.isCall = blBit; i.target = off; return i;
            }
            // other 32-bit forms print as raw halfwords
            return new Ins(pc, 4, String.format(".hword  0x%04x, 0x%04x", hw, hw2));
        }
        // IT block
        // A zero mask makes it a hint such as nop instead.
        if ((hw & 0xFF00) == 0xBF00 && (hw & 0xF) != 0) {
            // Only the first condition, bits 4-7, is printed. The then/else mask in the low bits
            // is not decoded.
            int firstcond = (hw >>> 4) & 0xF;
            // The condition comes from bits 4-7 and is named through the shared condName table.
            return new Ins(pc, 2, String.format("%-7s %s", "it", condName(firstcond)));
        }
        // nop
        if (hw == 0xBF00) return new Ins(pc, 2, "nop");
        // blx rN
        if ((hw & 0xFF87) == 0x4780) {
            // rm is in bits 3-6; the call's target stays -1 because it comes from a register.
            int rm = (hw >>> 3) & 0xF;
            Ins i = new Ins(pc, 2, String.format("%-7s %s%d", "blx", "r", rm));
            i.isBranch = true; i.isCall = true; return i;
        }
        // bx lr / bx rN
        if ((hw & 0xFF87) == 0x4700) {
            int rm = (hw >>> 3) & 0xF;
            Ins i = new Ins(pc, 2, String.format("%-7s %s%d", "bx", "r", rm));
            i.isRet = true;
            return i;
        }
        // cbz/cbnz
        if ((hw & 0xF500) == 0xB100) {
            // Bit 11 selects cbnz. The offset joins bits 3-7 with bit 9, moved to bit 5 by (hw >>>
            // 4) & 0x20, is then doubled and added to pc + 4.
            int op = (hw >>> 11) & 1;
            int split = (hw >>> 3) & 0x1F;
            int rn = (hw >>> 3) & 7;
            long imm = sext(split | ((hw >>> 4) & 0x20), 7) * 2;
            long tgt = pc + 4 + imm;
            String mn = op == 0 ? "cbz" : "cbnz";
            Ins i = new Ins(pc, 2, String.format("%s    %s%d, 0x%x", mn, "r", rn, tgt));
            i.isBranch = true; i.isCondBranch = true; i.target = tgt; return i;
        }
        // fallback: the raw halfword
        return new Ins(pc, 2, String.format(".short  0x%04x", hw));
    }

    // ===================== ARM32 (classic) =====================

    public static List<Ins> disasmArm(byte[] code, long codeBase, long start, long endExcl) {
        // Same word-by-word walk and bounds rule as the AArch64 listing, using the classic ARM
        // decoder.
        List<Ins> out = new ArrayList<>();
        long pc = start;
        while (pc + 4 <= endExcl) {
            int off = (int) (pc - codeBase);
            long w = (code[off] & 0xFFL)
                   | ((code[off + 1] & 0xFFL) << 8)
                   | ((code[off + 2] & 0xFFL) << 16)
                   | ((code[off + 3] & 0xFFL) << 24);
            Ins i = decodeArm(w, pc);
            out.add(i);
            if (i.isRet) break;
            pc += 4;
        }
        return out;
    }

    /**
     * The condition field is bits 28-31. Only AL words (0xE) are decoded in full; for any other
     * condition, only b<cond> is recognised.
     */
    private static Ins decodeArm(long w, long pc) {
        int cond = (int) ((w >>> 28) & 0xF);
        // AL gets an empty suffix so that the conditional branch text carries no al.
        String condS = cond == 0xE ? "" : condName(cond);

        // always-executed (AL) instructions
        if (cond == 0xE) {
            // BL (imm24)
            if ((w & 0xFF000000L) == 0xEB000000L) {
                long imm24 = w & 0x00FFFFFFL;
                // ARM reads pc 8 ahead, so the target is pc + 8 + imm24*4; imm24 = 0xFFFFFE gives
                // -2, then -8, which targets pc itself.
                long off = pc + 8 + sext(imm24, 24) * 4;
                Ins i = new Ins(pc, 4, String.format("%-7s 0x%x", "bl", off));
                i.isBranch = true; i.isCall = true; i.target = off; return i;
            }
            // B (imm24)
            if ((w & 0xFF000000L) == 0xEA000000L) {
                long imm24 = w & 0x00FFFFFFL;
                long off = pc + 8 + sext(imm24, 24) * 4;
                Ins i = new Ins(pc, 4, String.format("%-7s 0x%x", "b", off));
                i.isBranch = true; i.target = off; return i;
            }
            // bx rN
            if ((w & 0xFFFFFFF0L) == 0xE12FFF10L) {
                // rm is in bits 0-3 and prints as lr when it is 14; any bx ends the listing.
                Ins i = new Ins(pc, 4, "bx      " + ((w & 0xF) == 14 ? "lr" : "r" + (w & 0xF)));
                i.isRet = true;
                return i;
            }
            // blx rN
            if ((w & 0xFFFFFFF0L) == 0xE12FFF30L) {
                Ins i = new Ins(pc, 4, "blx     " + ((w & 0xF) == 14 ? "lr" : "r" + (w & 0xF)));
                i.isBranch = true; i.isCall = true;
                return i;
            }
            // mov rN, rM
            if ((w & 0xFFFF0FF0L) == 0xE1A00000L) {
                // The mask requires the shift bits 4-11 to be zero; rd is bits 12-15 and rm is
                // bits 0-3.
                int rd = (int) ((w >>> 12) & 0xF);
                int rm = (int) (w & 0xF);
                return new Ins(pc, 4, String.format("%-7s r%d, r%d", "mov", rd, rm));
            }
            // mov rN, r12
            if ((w & 0xFFFFFFF0L) == 0xE1A0000CL) {
                int rd = (int) (w & 0xF);
                return new Ins(pc, 4, String.format("%-7s r%d, r12", "mov", rd));
            }
            // push {reglist}
            if ((w & 0x0FFF0000L) == 0x092D0000L) { // stmdb sp!
                // The low 16 bits are the register list of an stmdb sp! with writeback. 0xE92D4010
                // prints push {r4, r14}, because regList names registers only by number.
                int reglist = (int) (w & 0xFFFF);
                String list = regList(reglist);
                Ins i = new Ins(pc, 4, String.format("%-7s {%s}", "push", list));
                i.isPrologue = true;
                return i;
            }
            // pop {reglist, pc}
            if ((w & 0x0FFF0000L) == 0x08BD0000L) { // ldmia sp!
                int reglist = (int) (w & 0xFFFF);
                String list = regList(reglist);
                Ins i = new Ins(pc, 4, String.format("%-7s {%s}", "pop", list));
                // Only a list that includes bit 15 (pc) counts as a return.
                if ((reglist & 0x8000) != 0) i.isRet = true;
                return i;
            }
            // sub sp, sp, #imm (rotated imm)
            if ((w & 0x0FFFF000L) == 0x024DD000L) {
                // The immediate is the rotated 8-bit form decoded by imm8Rot.
                long imm = imm8Rot(w);
                return new Ins(pc, 4, String.format("%-7s sp, sp, #0x%x", "sub", imm));
            }
            // add sp, sp, #imm
            if ((w & 0x0FFFF000L) == 0x028DD000L) {
                long imm = imm8Rot(w);
                return new Ins(pc, 4, String.format("%-7s sp, sp, #0x%x", "add", imm));
            }
            // ldr rN, [rM, #imm12]
            if ((w & 0x0C500000L) == 0x04100000L) {
                // The mask checks bits 26-27 (01, single load/store), bit 22 (word, not byte) and
                // bit 20 (load). The up/down bit 23 is outside it, so the offset always prints
                // unsigned.
                int rt = (int) ((w >>> 12) & 0xF);
                int rn = (int) ((w >>> 16) & 0xF);
                long off = w & 0xFFFL;
                String base = "r" + rn;
                return new Ins(pc, 4, String.format("%-7s r%d, [%s, #0x%x]", "ldr", rt, base, off));
            }
            // str rN, [rM, #imm12]
            if ((w & 0x0C500000L) == 0x04000000L) {
                int rt = (int) ((w >>> 12) & 0xF);
                int rn = (int) ((w >>> 16) & 0xF);
                long off = w & 0xFFFL;
                String base = "r" + rn;
                return new Ins(pc, 4, String.format("%-7s r%d, [%s, #0x%x]", "str", rt, base, off));
            }
            // add rd, rn, rm (data processing)
            if ((w & 0x0FE00000L) == 0x00800000L) {
                // Matches opcode add in bits 21-24 with bit 25 (immediate) clear; only rd, rn and
                // rm are printed.
                int rd = (int) ((w >>> 12) & 0xF);
                int rn = (int) ((w >>> 16) & 0xF);
                int rm = (int) (w & 0xF);
                return new Ins(pc, 4, String.format("%-7s r%d, r%d, r%d", "add", rd, rn, rm));
            }
            // sub rd, rn, rm
            if ((w & 0x0FE00000L) == 0x00400000L) {
                int rd = (int) ((w >>> 12) & 0xF);
                int rn = (int) ((w >>> 16) & 0xF);
                int rm = (int) (w & 0xF);
                return new Ins(pc, 4, String.format("%-7s r%d, r%d, r%d", "sub", rd, rn, rm));
            }
            // cmp rn, #imm
            if ((w & 0x0FF00000L) == 0x03500000L) {
                // rn is in bits 16-19, and the immediate goes through imm8Rot, as for mov below.
                long imm = imm8Rot(w);
                int rn = (int) ((w >>> 16) & 0xF);
                return new Ins(pc, 4, String.format("%-7s r%d, #0x%x", "cmp", rn, imm));
            }
            // mov rd, #imm
            if ((w & 0x0FF00000L) == 0x03A00000L) {
                long imm = imm8Rot(w);
                int rd = (int) ((w >>> 12) & 0xF);
                return new Ins(pc, 4, String.format("%-7s r%d, #0x%x", "mov", rd, imm));
            }
            // fallback
            return new Ins(pc, 4, String.format(".word   0x%08x", w));
        }
        // b<cond> (imm24)
        if ((w & 0x0F000000L) == 0x0A000000L) {
            long imm24 = w & 0x00FFFFFFL;
            // Same pc + 8 offset rule as b and bl, with the condition appended as a suffix.
            long off = pc + 8 + sext(imm24, 24) * 4;
            Ins i = new Ins(pc, 4, String.format("b%s     0x%x", condS, off));
            i.isBranch = true; i.isCondBranch = true; i.target = off; return i;
        }
        // other conditional forms print as a raw word with the condition suffix
        return new Ins(pc, 4, String.format("b%s     .word 0x%08x", condS, w));
    }

    /**
     * imm8 = 0xFF with rot = 0xF rotates right by 30, giving 0x3FC. The & 0xFFFFFFFFL keeps a
     * result with bit 31 set positive as a long.
     */
    private static long imm8Rot(long w) {
        // imm8 = bits 0-7, rot = (w >> 8) & 0xF  => value = imm8 ROR (2*rot)
        long imm8 = w & 0xFF;
        long rot = (w >>> 8) & 0xF;
        return Integer.rotateRight((int) imm8, (int) (rot * 2)) & 0xFFFFFFFFL;
    }

    /**
     * Registers are listed in ascending order, comma separated and by number only, so sp, lr and
     * pc appear as r13, r14 and r15; an empty mask yields an empty string.
     */
    private static String regList(int mask) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < 16; i++) {
            if ((mask & (1 << i)) != 0) {
                if (!first) sb.append(", ");
                sb.append("r").append(i);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Maps the 4-bit ARM condition code to its suffix, using hs and lo for carry set and carry
     * clear; 0xF and any out-of-range value give ??.
     */
    private static String condName(int cond) {
        switch (cond) {
            case 0x0: return "eq";
            case 0x1: return "ne";
            case 0x2: return "hs";
            case 0x3: return "lo";
            case 0x4: return "mi";
            case 0x5: return "pl";
            case 0x6: return "vs";
            case 0x7: return "vc";
            case 0x8: return "hi";
            case 0x9: return "ls";
            case 0xA: return "ge";
            case 0xB: return "lt";
            case 0xC: return "gt";
            case 0xD: return "le";
            case 0xE: return "al";
            default: return "??";
        }
    }

    /**
     * Flips the field's sign bit and subtracts it, which sign-extends a bits-wide value. For v =
     * 0x3FFFFFF and bits = 26, m is 0x2000000 and v ^ m is 0x1FFFFFF, so the result is -1, while v
     * = 3 stays 3. v must have no bits set above the field.
     */
    private static long sext(long v, int bits) {
        long m = 1L << (bits - 1);
        return (v ^ m) - m;
    }
}
