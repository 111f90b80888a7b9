package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a small subset of x86-64 into Ins records. Any opcode not matched falls through to a
 * one-byte ".byte" entry, or a two-byte one for 0x0F, so a walk always advances.
 */
public final class X86Disasm {
    public static final class Ins {
        public long addr;
        public int len;
        public String text;
        public boolean isBranch, isCondBranch, isCall, isRet, isPrologue;
        /**
         * -1 means there is no static target. Indirect call and jmp through 0xFF leave it at -1.
         */
        public long target = -1;
        public Ins(long addr, int len, String text) { this.addr = addr; this.len = len; this.text = text; }
    }

    private static final String[] REG8 = {"al","cl","dl","bl","spl","bpl","sil","dil","r8b","r9b","r10b","r11b","r12b","r13b","r14b","r15b"};
    private static final String[] REG16 = {"ax","cx","dx","bx","sp","bp","si","di","r8w","r9w","r10w","r11w","r12w","r13w","r14w","r15w"};
    private static final String[] REG32 = {"eax","ecx","edx","ebx","esp","ebp","esi","edi","r8d","r9d","r10d","r11d","r12d","r13d","r14d","r15d"};
    /** Condition names by the low nibble of 0x70-0x7F and of 0F 80-8F. */
    private static final String[] CCS = {"jo","jno","jb","jae","je","jne","jbe","ja","js","jns","jp","jnp","jl","jge","jle","jg"};
    private static final String[] REG64 = {"rax","rcx","rdx","rbx","rsp","rbp","rsi","rdi","r8","r9","r10","r11","r12","r13","r14","r15"};

    /**
     * code[0] sits at address base. Decoding runs from vaddr until pos reaches end, the first ret,
     * or a null result. Only an instruction's start is checked against end, so its last bytes may
     * lie beyond it.
     */
    public static List<Ins> disasm(byte[] code, long base, long vaddr, long end) {
        List<Ins> out = new ArrayList<>();
        long pos = vaddr;
        while (pos < end) {
            Ins ins = decode(code, base, pos, end);
            if (ins == null || ins.len <= 0) break;
            out.add(ins);
            pos += ins.len;
            // Bytes after the first ret are never listed, even if they lie before end.
            if (ins.isRet) break;
        }
        return out;
    }

    /**
     * r8 gives 0..255 and s8 gives -128..127 for the same byte.
     */
    private static int r8(byte[] c, int i) { return c[i] & 0xff; }
    private static int s8(byte[] c, int i) { return c[i]; }

    private static Ins decode(byte[] c, long base, long vaddr, long vaddrEnd) {
        int off = (int)(vaddr - base);
        if (off < 0 || off >= c.length) return null;
        int idx = off;
        int b0 = r8(c, idx);
        int rex = 0;

        // A REX prefix is any byte 0x40-0x4F. Only one is taken here.
        if ((b0 & 0xF0) == 0x40) {
            rex = b0;
            idx++;
            if (idx >= c.length) return null;
            b0 = r8(c, idx);
        }

        int op = b0;

        // A REP prefix may be followed by its own REX prefix, which then replaces the earlier one
        if (op == 0xF3 || op == 0xF2) {
            int nIdx = idx + 1;
            if (nIdx >= c.length) return null;
            int nOp = r8(c, nIdx);
            if ((nOp & 0xF0) == 0x40) {
                rex = nOp;
                idx = nIdx + 1;
                if (idx >= c.length) return null;
                op = r8(c, idx);
            } else {
                idx = nIdx;
                op = nOp;
            }
        }

        Ins ins = decodeOp(c, base, vaddr, idx, op, rex);
        // The prefix bytes read above count once here; each form below counts from its opcode.
        ins.len += idx - off;
        return ins;
    }

    private static Ins decodeOp(byte[] c, long base, long vaddr, int idx, int op, int rex) {
        int opSize;
        if ((rex & 8) != 0) opSize = 64;
        else opSize = 32;

        String[] regNames = opSize == 64 ? REG64 : REG32;
        int regExt = 0;
        if ((rex & 4) != 0) regExt = 8;

        if (op == 0x90) return new Ins(vaddr, 1, "nop");
        if (op == 0xCC) return new Ins(vaddr, 1, "int3");
        if (op == 0xC3) { Ins i = new Ins(vaddr, 1, "ret"); i.isRet = true; return i; }
        if (op == 0xC2) {
            int imm = r8(c, idx + 1) | (r8(c, idx + 2) << 8);
            Ins i = new Ins(vaddr, 3, "ret     " + imm); i.isRet = true; return i;
        }
        if (op == 0xCD) {
            int imm = r8(c, idx + 1);
            return new Ins(vaddr, 2, "int     " + imm);
        }

        if (op == 0x0F && idx + 1 < c.length) {
            int op2 = r8(c, idx + 1);
            if (op2 == 0x05) return new Ins(vaddr, 2, "syscall");
            if (op2 == 0x1E) {
                if (idx + 2 < c.length) {
                    int op3 = r8(c, idx + 2);
                    // The F3 before 0F 1E is counted with the prefixes.
                    if (op3 == 0xFA) return new Ins(vaddr, 3, "endbr64");
                    if (op3 == 0xFB) return new Ins(vaddr, 3, "endbr32");
                }
            }
            if (op2 == 0x1F) {
                // 0F 1F, the ModR/M byte and the SIB and displacement bytes it calls for.
                return new Ins(vaddr, 3 + modrmLen(c, idx + 2), "nop");
            }
            if (op2 == 0x84 || op2 == 0x85) {
                // 0F 8x carries a rel32 from the end of its 6 bytes.
                long target = 6L + vaddr + (int) readI32(c, idx + 2);
                String mn = op2 == 0x84 ? "je" : "jne";
                Ins i = new Ins(vaddr, 6, String.format("%s     0x%x", mn, target));
                i.isBranch = true; i.isCondBranch = true; i.target = target;
                return i;
            }
            if (op2 == 0xB6) {
                int modrm = idx + 2 < c.length ? r8(c, idx + 2) : 0;
                int reg = (modrm >>> 3 & 7) + regExt;
                return new Ins(vaddr, 3 + modrmLen(c, idx + 2), String.format("movzx   %s, %s", regNames[reg], rm8(c, base, vaddr, modrm, rex, idx + 2)));
            }
            if (op2 == 0xBE) {
                int modrm = idx + 2 < c.length ? r8(c, idx + 2) : 0;
                int reg = (modrm >>> 3 & 7) + regExt;
                return new Ins(vaddr, 3 + modrmLen(c, idx + 2), String.format("movsx   %s, %s", regNames[reg], rm8(c, base, vaddr, modrm, rex, idx + 2)));
            }
            if (op2 == 0x31) {
                return new Ins(vaddr, 2, "rdtsc");
            }
            if (op2 == 0x94 || op2 == 0x95) { // sete / setne r/m8
                int modrm = idx + 2 < c.length ? r8(c, idx + 2) : 0;
                return new Ins(vaddr, 3 + modrmLen(c, idx + 2), (op2 == 0x94 ? "sete    " : "setne   ") + rm8(c, base, vaddr, modrm, rex, idx + 2));
            }
            if (op2 >= 0x80 && op2 <= 0x8F) {
                long rel = 6L + vaddr + (int) readI32(c, idx + 2);
                // The condition is the low nibble, in the same order as 0x70-0x7F.
                Ins i = new Ins(vaddr, 6, String.format("%s     0x%x", CCS[op2 - 0x80], rel));
                i.isBranch = true; i.isCondBranch = true; i.target = rel;
                return i;
            }
            return new Ins(vaddr, 2, String.format(".byte   0x0f 0x%02x", op2));
        }

        // The register number is in the low 3 bits of the opcode. 9 bytes counts the opcode and an
        // 8-byte immediate (REX.W, counted with the prefixes). 5 bytes counts the opcode and a
        // 4-byte immediate.
        if ((op & 0xF8) == 0xB8) {
            int reg = (op & 7) + (rex & 1) * 8; // REX.B, as for push/pop
            String imm;
            int iLen;
            if (opSize == 64) {
                long val = readI64(c, idx + 1);
                imm = "0x" + Long.toHexString(val);
                iLen = 9;
            } else {
                long val = readI32(c, idx + 1);
                imm = "0x" + Long.toHexString(val);
                iLen = 5;
            }
            return new Ins(vaddr, iLen, String.format("mov     %s, %s", regNames[reg], imm));
        }

        if (op == 0xC7) {
            int modrm = r8(c, idx + 1);
            // The opcode, the ModR/M byte and its SIB and displacement, then the imm32.
            int dLen = 2 + modrmLen(c, idx + 1);
            long imm = readI32(c, idx + dLen);
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 0);
            return new Ins(vaddr, dLen + 4, String.format("mov     %s, 0x%x", mem, imm));
        }

        if (op == 0x8D) {
            int modrm = r8(c, idx + 1);
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            // Worked example: 8D 45 F8 has mod 1 and rm 5, so modrmLen is 1 and the length is 3.
            int mLen = modrmLen(c, idx + 1) + 2;
            int reg = (modrm >>> 3 & 7) + regExt;
            return new Ins(vaddr, mLen, String.format("lea     %s, %s", regNames[reg], mem));
        }

        if (op == 0x89 || op == 0x8B) {
            int modrm = r8(c, idx + 1);
            int rm = modrm & 7;
            int mod = modrm >>> 6;
            int reg = (modrm >>> 3 & 7) + regExt;
            int regRm = rm + (rex & 1) * 8;
            String memName = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            // mod 3 names a register rather than memory, so the memory string built above is
            // discarded.
            if (mod == 3) memName = regNames[regRm];
            if (op == 0x89) {
                return new Ins(vaddr, modrmLen(c, idx + 1) + 2, String.format("mov     %s, %s", memName, regNames[reg]));
            } else {
                return new Ins(vaddr, modrmLen(c, idx + 1) + 2, String.format("mov     %s, %s", regNames[reg], memName));
            }
        }

        // push/pop take REX.B and are always 64-bit.
        if (op >= 0x50 && op <= 0x57) {
            int reg = (op - 0x50) + (rex & 1) * 8;
            return new Ins(vaddr, 1, String.format("push    %s", REG64[reg]));
        }

        if (op >= 0x58 && op <= 0x5F) {
            int reg = (op - 0x58) + (rex & 1) * 8;
            return new Ins(vaddr, 1, String.format("pop     %s", REG64[reg]));
        }

        if (op == 0x68) {
            long imm = readI32(c, idx + 1);
            return new Ins(vaddr, 5, String.format("push    0x%x", imm));
        }

        if (op == 0x6A) {
            int imm = s8(c, idx + 1);
            return new Ins(vaddr, 2, "push    " + imm);
        }

        if (op == 0xE8) {
            int rel = (int) readI32(c, idx + 1);
            // The target is the next instruction's address plus the signed rel32. readI32
            // zero-extends, and the int cast restores the sign. Bytes E8 FB FF FF FF at 0x1000
            // give rel -5 and a target of 0x1000.
            long target = vaddr + 5 + rel;
            Ins i = new Ins(vaddr, 5, String.format("call    0x%x", target));
            i.isBranch = true; i.isCall = true; i.target = target;
            return i;
        }

        if (op == 0xE9) {
            int rel = (int) readI32(c, idx + 1);
            long target = vaddr + 5 + rel;
            Ins i = new Ins(vaddr, 5, String.format("jmp     0x%x", target));
            i.isBranch = true; i.target = target;
            return i;
        }

        if (op == 0xEB) {
            int rel = s8(c, idx + 1);
            long target = vaddr + 2 + rel;
            Ins i = new Ins(vaddr, 2, String.format("jmp     0x%x", target));
            i.isBranch = true; i.target = target;
            return i;
        }

        if (op >= 0x70 && op <= 0x7F) {
            int rel = r8(c, idx + 1);
            // Sign-extends rel8. Opcode 0x74 with rel byte 0xFE gives -2, so the target is vaddr
            // itself.
            long target = vaddr + 2 + (rel > 127 ? rel - 256 : rel);
            // The table is indexed by the opcode's low nibble, 0x70-0x7F.
            Ins i = new Ins(vaddr, 2, String.format("%s     0x%x", CCS[op - 0x70], target));
            i.isBranch = true; i.isCondBranch = true; i.target = target;
            return i;
        }

        if (op == 0xFF) {
            int modrm = r8(c, idx + 1);
            // The reg field picks the operation here: 2 is call, 4 is jmp, 6 is push.
            int ext = modrm >>> 3 & 7;
            // A register operand is always 64-bit here; a memory one adds its SIB and displacement.
            int len = 2 + modrmLen(c, idx + 1);
            String opnd = (modrm >>> 6) == 3 ? REG64[(modrm & 7) + (rex & 1) * 8] : modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            if (ext == 2) {
                Ins i = new Ins(vaddr, len, String.format("call    %s", opnd));
                i.isBranch = true; i.isCall = true; return i;
            }
            if (ext == 4) {
                Ins i = new Ins(vaddr, len, String.format("jmp     %s", opnd));
                i.isBranch = true; return i;
            }
            if (ext == 6) {
                int reg = (modrm & 7) + (rex & 1) * 8;
                Ins i = new Ins(vaddr, len, String.format("push    %s", opnd));
                // isPrologue is set only when reg is 5, REX.W is set and REX.B is clear.
                if (reg == 5 && opSize == 64 && rex != 0) i.isPrologue = true;
                return i;
            }
            return new Ins(vaddr, 2, String.format(".byte   0xff (group%d)", ext));
        }

        if (op == 0x85) {
            int modrm = r8(c, idx + 1);
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = modrmLen(c, idx + 1) + 2;
            int reg = (modrm >>> 3 & 7) + regExt;
            return new Ins(vaddr, mLen, String.format("test    %s, %s", regNames[reg], mem));
        }

        if (op == 0x39 || op == 0x3B) {
            int modrm = r8(c, idx + 1);
            int reg = (modrm >>> 3 & 7) + regExt;
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = modrmLen(c, idx + 1) + 2;
            String dst = op == 0x3B ? regNames[reg] : mem;
            String src = op == 0x3B ? mem : regNames[reg];
            return new Ins(vaddr, mLen, String.format("cmp     %s, %s", dst, src));
        }

        if (op == 0x25) {
            long imm = readI32(c, idx + 1);
            return new Ins(vaddr, 5, String.format("and     %s, 0x%x", regNames[0], imm));
        }
        if (op == 0x2D) {
            long imm = readI32(c, idx + 1);
            return new Ins(vaddr, 5, String.format("sub     %s, 0x%x", regNames[0], imm));
        }
        if (op == 0x01 || op == 0x29 || op == 0x33 || op == 0x2B || op == 0x03 || op == 0x23 || op == 0x09) {
            int modrm = r8(c, idx + 1);
            int reg = (modrm >>> 3 & 7) + regExt;
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = modrmLen(c, idx + 1) + 2;
            // 0x03, 0x23, 0x33 and 0x2B print the register as the destination. The other opcodes in
            // this group print the r/m operand first.
            String mn = op == 0x01 ? "add" : (op == 0x29 ? "sub" : (op == 0x33 ? "xor" : (op == 0x2B ? "sub" : (op == 0x03 ? "add" : (op == 0x23 ? "and" : "or")))));
            boolean regDst = op == 0x03 || op == 0x23 || op == 0x33 || op == 0x2B;
            String dst = regDst ? regNames[reg] : mem;
            String src = regDst ? mem : regNames[reg];
            return new Ins(vaddr, mLen, String.format("%s     %s, %s", mn, dst, src));
        }

        if (op == 0x83 || op == 0x81) {
            int modrm = r8(c, idx + 1);
            int ext = modrm >>> 3 & 7;
            String[] mns = {"add","or","adc","sbb","and","sub","xor","cmp"};
            int iLen = op == 0x83 ? 1 : 4;
            // The 0x83 immediate is sign-extended. %x on a negative long prints all 16 hex digits,
            // so -1 shows as 0xffffffffffffffff. The 0x81 immediate stays zero-extended.
            // The immediate follows the ModR/M byte and any SIB or displacement bytes.
            long imm = op == 0x83 ? s8(c, idx + 2 + modrmLen(c, idx + 1)) : readI32(c, idx + 2 + modrmLen(c, idx + 1));
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = modrmLen(c, idx + 1) + 2 + iLen;
            return new Ins(vaddr, mLen, String.format("%s     %s, 0x%x", mns[ext], mem, imm));
        }

        if (op == 0x69 || op == 0x6B) {
            int modrm = r8(c, idx + 1);
            int reg = (modrm >>> 3 & 7) + regExt;
            int iLen = op == 0x69 ? 4 : 1;
            // The immediate follows the ModR/M byte and any SIB or displacement bytes counted by
            // modrmLen.
            long imm = op == 0x69 ? readI32(c, idx + 2 + modrmLen(c, idx + 1)) : s8(c, idx + 2 + modrmLen(c, idx + 1));
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = iLen + modrmLen(c, idx + 1) + 2;
            return new Ins(vaddr, mLen, String.format("imul    %s, %s, 0x%x", regNames[reg], mem, imm));
        }

        if (op == 0x63) {
            int modrm = r8(c, idx + 1);
            int reg = (modrm >>> 3 & 7) + regExt;
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = modrmLen(c, idx + 1) + 2;
            return new Ins(vaddr, mLen, String.format("movsxd  %s, %s", regNames[reg], mem));
        }

        if (op == 0xC1) {
            int modrm = r8(c, idx + 1);
            int ext = modrm >>> 3 & 7;
            String[] mns = {"rol","ror","rcl","rcr","shl","shr","sal","sar"};
            int imm = r8(c, idx + 2 + modrmLen(c, idx + 1));
            String mem = modrmOperand(c, base, vaddr, modrm, rex, idx + 1, 1);
            int mLen = modrmLen(c, idx + 1) + 3;
            return new Ins(vaddr, mLen, String.format("%s     %s, %d", mns[ext], mem, imm));
        }

        // The one-byte length keeps the walk moving through bytes it cannot decode.
        return new Ins(vaddr, 1, String.format(".byte   0x%02x", op));
    }

    // idx is the position of the ModR/M byte; any displacement follows it
    private static String modrmOperand(byte[] c, long base, long vaddr, int modrm, int rex, int idx, int mode) {
        int mod = (modrm >>> 6) & 3;
        int rm = modrm & 7;
        int baseReg = (rex & 1) * 8 + rm;
        // rm 4 calls for a SIB byte: scale, index (REX.X extends it; 4 alone is none) and base
        // (REX.B extends it). Any displacement then follows the SIB byte.
        String index = "";
        if (mod != 3 && rm == 4) {
            int sib = r8(c, idx + 1);
            int ix = (sib >>> 3 & 7) + (rex & 2) * 4;
            if (ix != 4) index = "+" + REG64[ix] + "*" + (1 << (sib >>> 6));
            baseReg = (rex & 1) * 8 + (sib & 7);
            idx++;
            // Base 5 under mod 0 names no base register: the disp32 after the SIB byte stands in.
            if (mod == 0 && (sib & 7) == 5) {
                long d = (int) readI32(c, idx + 1);
                String disp = d < 0 ? "-0x" + Long.toHexString(-d) : "+0x" + Long.toHexString(d);
                return "[" + (index.isEmpty() ? "0x" + Long.toHexString(d) : index.substring(1) + disp) + "]";
            }
        }
        String reg = REG64[baseReg] + index;
        // RIP-relative form: the instruction start and the displacement are printed as they are.
        // rel is zero-extended and printed in decimal.
        // mod 3 names a register (REX.B extends it, REX.W picks the width), not memory.
        if (mod == 3) return ((rex & 8) != 0 ? REG64 : REG32)[baseReg];
        if (mod == 0 && rm == 5) {
            long rel = readI32(c, idx + 1);
            return "[0x" + Long.toHexString(vaddr) + "+" + rel + "]";
        }
        if (mod == 0) return "[" + reg + "]";
        if (mod == 1) {
            int d = s8(c, idx + 1);
            // Worked example: disp8 0xF8 is -8, shown as "[rbp-0x8]" when rm is 5.
            if (d >= 0) return "[" + reg + "+0x" + Integer.toHexString(d) + "]";
            return "[" + reg + "-0x" + Integer.toHexString(-d) + "]";
        }
        if (mod == 2) {
            // The int cast makes the 32-bit displacement signed before the sign test.
            long d = (int) readI32(c, idx + 1);
            if (d >= 0) return "[" + reg + "+0x" + Long.toHexString(d) + "]";
            return "[" + reg + "-0x" + Long.toHexString(-d) + "]";
        }
        return "[" + reg + "]";
    }

    /** An 8-bit r/m operand: a byte register under mod 3, else the memory operand. */
    private static String rm8(byte[] c, long base, long vaddr, int modrm, int rex, int idx) {
        return (modrm >>> 6) == 3 ? REG8[modrm & 7] : modrmOperand(c, base, vaddr, modrm, rex, idx, 1);
    }

    // Little-endian, zero-extended
    private static long readI32(byte[] c, int i) {
        return (c[i] & 0xffL) | (c[i+1] & 0xffL) << 8 | (c[i+2] & 0xffL) << 16 | (c[i+3] & 0xffL) << 24;
    }
    private static long readI64(byte[] c, int i) {
        return (((long)(c[i+7]&0xff))<<56)|(((long)(c[i+6]&0xff))<<48)|(((long)(c[i+5]&0xff))<<40)|(((long)(c[i+4]&0xff))<<32)
             |(((long)(c[i+3]&0xff))<<24)|(((long)(c[i+2]&0xff))<<16)|(((long)(c[i+1]&0xff))<<8)|(c[i]&0xff);
    }

    /**
     * Counts only the bytes after the ModR/M byte at i: a SIB byte when rm is 4 under mod 0-2, plus
     * any disp8 or disp32. A SIB base of 5 under mod 0 has no base register and a disp32 instead.
     * mod 3 adds nothing.
     */
    private static int modrmLen(byte[] c, int i) {
        int modrm = i < c.length ? r8(c, i) : 0;
        int mod = (modrm >>> 6) & 3;
        int rm = modrm & 7;
        int len = 0;
        if (mod == 0) { if (rm == 4) len = i + 1 < c.length && (r8(c, i + 1) & 7) == 5 ? 5 : 1; else if (rm == 5) len = 4; }
        else if (mod == 1) len = rm == 4 ? 2 : 1;
        else if (mod == 2) len = rm == 4 ? 5 : 4;
        return len;
    }
}
