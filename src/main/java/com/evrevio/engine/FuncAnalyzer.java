/*
 * Finds function boundaries in a code blob and fills Function records with a name, size and frame
 * summary; separately, it scans a data blob for tables of code pointers. analyzeElf merges three
 * sources of candidate starts into one sorted set: in-range FUNC symbols, relocation offsets, and
 * byte-pattern prologues from matchPrologue. Each candidate's end is capped by the next candidate
 * and narrowed by findEnd, which tries the AArch64 decoder and then the x86 decoder. analyzeFrame
 * then summarises the function's frame. recoverJumpTables stands alone and needs only the code
 * range to test pointer values against.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class FuncAnalyzer {

    /**
     * Addresses are absolute: code[0] sits at base, so an address a is inside the code when base
     * <= a < base + code.length. Returns one Function per in-range candidate, in ascending address
     * order. An empty code array yields an empty list, because every candidate then fails the
     * range filter.
     */
    public static List<Models.Function> analyzeElf(byte[] code, long base,
                                                   ElfParser parser,
                                                   List<Models.Symbol> symbols) {
        List<Models.Function> functions = new ArrayList<>();

        // Build symbol lookup map
        TreeMap<Long, String> symMap = new TreeMap<>();
        // The map is keyed by address, so if two FUNC symbols share an address, the one later in
        // the list supplies the name.
        for (Models.Symbol s : symbols) {
            if (s.type == 2 /*FUNC*/ && s.addr >= base && s.addr < base + code.length) {
                symMap.put(s.addr, s.name);
            }
        }

        // Collect relocation targets
        Set<Long> relTargets = new HashSet<>();
        for (Models.Relocation r : parser.relocations) {
            if (r.typeName.contains("") || r.typeName.contains("")) {
                // Relocations against a text section are rebased by adding base to their offset.
                // Any other relocation is kept only if its offset already lies inside the code as
                // an absolute address.
                if (r.section != null && r.section.contains("text")) {
                    relTargets.add(r.offset + base);
                } else if (r.offset >= base && r.offset < base + code.length) {
                    relTargets.add(r.offset);
                }
            }
        }

        // Function prologue detection
        Set<Long> funcStarts = new TreeSet<>();
        // Every byte offset is tried. After a hit the scan jumps four bytes, so no second start is
        // recorded inside the matched word.
        for (int i = 0; i < code.length; ) {
            Long start = matchPrologue(code, i, base);
            if (start != null) {
                funcStarts.add(start);
                i += 4;
            } else {
                i++;
            }
        }

        // Add symbol entries
        funcStarts.addAll(symMap.keySet());

        // Add relocation targets
        funcStarts.addAll(relTargets);

        // Build sorted list
        List<Long> sorted = new ArrayList<>(funcStarts);
        Collections.sort(sorted);

        // Analyze each candidate
        for (long addr : sorted) {
            // Relocation targets rebased from a text section can fall past the end of the code, so
            // candidates are range-checked again here.
            if (addr < base || addr >= base + code.length) continue;
            Models.Function fn = new Models.Function();
            fn.start = addr;
            // A candidate without a symbol gets a hex label; for example, 0x401a30 becomes
            // sub_401a30.
            fn.name = symMap.get(addr) != null ? symMap.get(addr) : "sub_" + Long.toHexString(addr);

            // Find end address
            long endAddr = base + code.length;
            // The list is ascending, so the first candidate above addr is the next start, and it
            // caps this function. With starts 0x1000, 0x1040 and 0x1100, the function at 0x1000 is
            // limited to 0x1040.
            for (long a : sorted) {
                if (a > addr && a < endAddr) { endAddr = a; break; }
            }
            // findEnd narrows the range to the first return instruction it finds inside it, if
            // there is one.
            endAddr = findEnd(code, base, addr, endAddr);
            fn.size = endAddr - addr;
            fn.xrefs = new ArrayList<>();

            // Parse frame
            analyzeFrame(fn, code, base, addr, parser);
            functions.add(fn);
        }

        return functions;
    }

    /**
     * Returns the absolute address base + off when the bytes at off match one of the prologue
     * patterns, else null. The 32-bit word patterns are tested before the two-byte and x86 byte
     * patterns.
     */
    private static Long matchPrologue(byte[] code, int off, long base) {
        long addr = base + off;

        // Need at least 4 bytes for all prologue patterns
        if (off + 4 > code.length) return null;

        // Assembles the four bytes little-endian. For example, bytes 00 00 80 A9 give 0xA9800000,
        // which passes the first stp test below.
        int i32 = (code[off] & 0xFF) | ((code[off+1] & 0xFF) << 8) | ((code[off+2] & 0xFF) << 16) | ((code[off+3] & 0xFF) << 24);

        // AArch64: stp (pre-indexed), masked to bits 22-31 and compared unsigned
        long stpBits = (i32 & 0xFFC00000) & 0xFFFFFFFFL;
        if (stpBits == 0xA9800000L || stpBits == 0xA9B00000L) return addr;
        // AArch64: sub sp, sp, #imm (Rn and Rd both 31)
        if (((i32 & 0xFF000000) & 0xFFFFFFFFL) == 0xD1000000L
                && ((i32 >>> 5) & 0x1F) == 31 && (i32 & 0x1F) == 31) return addr;
        // ARM32: push {...} (stmdb sp!)
        if (((i32 & 0xFFFF0000) & 0xFFFFFFFFL) == 0xE92D0000L) return addr;

        // Two-byte pattern: 0xB4/0xB5 followed by an odd byte
        if ((code[off] & 0xFE) == 0xB4 && (code[off+1] & 0x01) == 0x01) return addr;

        // x86-64: push rbp
        if (code[off] == 0x55 && off + 1 < code.length &&
                (code[off+1] == 0x48 || code[off+1] == 0x53 || code[off+1] == 0x41 ||
                        code[off+1] == 0x57 || code[off+1] == 0x56)) {
            return addr;
        }

        // x86-64: sub rsp, imm8 / imm32
        if (code[off] == 0x48 && off + 3 < code.length &&
                code[off+1] == (byte)0x83 && code[off+2] == (byte)0xEC) {
            return addr;
        }
        if (code[off] == 0x48 && off + 6 < code.length &&
                code[off+1] == (byte)0x81 && code[off+2] == (byte)0xEC) {
            return addr;
        }

        return null;
    }

    /**
     * The AArch64 decoder is tried first regardless of architecture, and its first return ends the
     * function. If there is no return but the last AArch64 item is a .word entry, the end falls
     * just after that word. Otherwise the x86 decoder is tried the same way. If both fail, the
     * function gets 64 bytes capped at maxAddr: start 0x1000 with maxAddr 0x1100 ends at 0x1040,
     * and with maxAddr 0x1020 it ends at 0x1020.
     */
    private static long findEnd(byte[] code, long base, long start, long maxAddr) {
        // Disassemble to find ret instruction
        List<ArmDisasm.Ins> insns = ArmDisasm.disasmA64(code, base, start, Math.min(maxAddr, base + code.length));
        if (insns.size() > 0) {
            for (ArmDisasm.Ins ins : insns) {
                if (ins.isRet) return ins.addr + ins.len;
            }
            if (insns.get(insns.size()-1).text.startsWith(".word")) return insns.get(insns.size()-1).addr + 4;
        }
        List<X86Disasm.Ins> x86insns = X86Disasm.disasm(code, base, start, Math.min(maxAddr, base + code.length));
        if (x86insns.size() > 0) {
            for (X86Disasm.Ins ins : x86insns) {
                if (ins.isRet) return ins.addr + ins.len;
            }
            if (x86insns.get(x86insns.size()-1).text.startsWith(".byte")) return x86insns.get(x86insns.size()-1).addr + 1;
        }
        // Default: give a fixed 64-byte window
        return Math.min(start + 64, maxAddr);
    }

    /**
     * Sets frameInfo, params and paramInfo on fn from a second disassembly of [start, start +
     * size). The architecture is taken from the parser, not from whichever decoder succeeded in
     * findEnd.
     */
    private static void analyzeFrame(Models.Function fn, byte[] code, long base, long start, ElfParser parser) {
        long maxSize = fn.start + fn.size;
        boolean isArm = parser.archName.contains("AArch64") || parser.machine == 183;
        int savedRegs = 0;
        long frameSize = -1;

        if (isArm) {
            List<ArmDisasm.Ins> armIns = ArmDisasm.disasmA64(code, base, start, Math.min(maxSize, base+code.length));
            for (ArmDisasm.Ins ins : armIns) {
                // Each stp counts as two saved registers; a str that addresses [sp counts as one.
                if (ins.text.startsWith("stp")) savedRegs += 2;
                else if (ins.text.startsWith("str ") && ins.text.contains("[sp")) savedRegs++;
                else if (ins.text.startsWith("sub    sp, sp")) {
                    // The prefix match depends on the disassembler's exact spacing. Long.decode
                    // reads the text after '#', so "#0x40" gives 64 and the summary shows
                    // frame=0x40. An unparsable immediate is ignored, which leaves frameSize at
                    // -1, and Math.max then reports it as 0.
                    int hi = ins.text.indexOf('#');
                    if (hi >= 0) { try { frameSize = Long.decode(ins.text.substring(hi+1).trim()); } catch (Exception e) {} }
                }
            }
            fn.frameInfo = String.format("AArch64 | saved_regs=%d | frame=0x%x", savedRegs, Math.max(0, frameSize));
            int found = 0;
            for (ArmDisasm.Ins ins : armIns) {
                if (ins.text.startsWith("") || ins.text.startsWith("") && ins.text.contains("")) found = 1;
                if (ins.text.startsWith("") && found == 0) found = 1;
            }
            // A fixed count, not derived from the decoded instructions.
            fn.params = 8;
            fn.paramInfo = "";
        } else {
            List<X86Disasm.Ins> x86Ins = X86Disasm.disasm(code, base, start, Math.min(maxSize, base+code.length));
            // If nothing decodes, or the first item is an undecodable byte, no frame is reported
            // and params is zero.
            if (x86Ins.size() > 0 && !x86Ins.get(0).text.startsWith(".byte")) {
                for (X86Disasm.Ins ins : x86Ins) {
                    // Each push counts as one saved register.
                    if (ins.text.startsWith("push")) savedRegs++;
                    else if (ins.text.startsWith("") && ins.text.lastIndexOf('0') >= 0) {
                        try { frameSize = Long.decode(ins.text.substring(ins.text.indexOf('#')+1).trim()); } catch (Exception e) {}
                    }
                }
                fn.frameInfo = String.format("x86-64 | saved_regs=%d | frame=0x%x", savedRegs, Math.max(0, frameSize));
                fn.params = 6;
                fn.paramInfo = "";
            } else {
                fn.frameInfo = "";
                fn.params = 0;
                fn.paramInfo = "";
            }
        }
    }

    /**
     * Scans data in 4-byte steps for runs of 32-bit little-endian words that point into the code.
     * A word qualifies either as an absolute address or as a signed offset from its own address,
     * dataBase plus its position. A run of at least three such words, capped at 64 words (256
     * bytes), becomes a JumpTable whose targets are all absolute. Null code or data gives an empty
     * list.
     */
    public static List<Models.JumpTable> recoverJumpTables(byte[] code, long base,
                                                            byte[] data, long dataBase,
                                                            ElfParser parser) {
        List<Models.JumpTable> tables = new ArrayList<>();
        if (data == null || code == null) return tables;

        // The off + 8 bound means a run can only start while at least two words remain.
        for (int off = 0; off + 8 <= data.length; off += 4) {
            long v0 = (data[off] & 0xFFL) | ((data[off+1] & 0xFFL)<<8) | ((data[off+2] & 0xFFL)<<16) | ((data[off+3] & 0xFFL)<<24);
            long addr = dataBase + off;
            // Example of the relative form: with base 0x1000, 0x200 code bytes and dataBase
            // 0x2000, the word 0xFFFFF000 at off 0x10 is -0x1000 as an int. Then 0x2010 - 0x1000 =
            // 0x1010, which lies inside the code.
            boolean inTable = (v0 >= base && v0 < base + code.length) ||
                              ((int) v0 + addr >= base && (int) v0 + addr < base + code.length);
            if (inTable) {
                // Check if next entries are also table pointers
                int entries = 0;
                int pos = off;
                // The run stops at the first word that fails the same test, at the end of data, or
                // after 64 words.
                while (pos + 4 <= data.length && pos < off + 256) {
                    long v = (data[pos] & 0xFFL) | ((data[pos+1] & 0xFFL)<<8) | ((data[pos+2] & 0xFFL)<<16) | ((data[pos+3] & 0xFFL)<<24);
                    long dest = dataBase + pos;
                    boolean valid = (v >= base && v < base + code.length) ||
                                    ((int) v + dest >= base && (int) v + dest < base + code.length);
                    if (!valid) break;
                    entries++;
                    pos += 4;
                }
                // Runs of one or two qualifying words are not reported.
                if (entries >= 3) {
                    Models.JumpTable jt = new Models.JumpTable(addr, entries, new long[entries], "");
                    for (int i = 0; i < entries; i++) {
                        int pos2 = off + i * 4;
                        long v = (data[pos2] & 0xFFL) | ((data[pos2+1] & 0xFFL)<<8) | ((data[pos2+2] & 0xFFL)<<16) | ((data[pos2+3] & 0xFFL)<<24);
                        long dest = dataBase + pos2;
                        // When a word qualifies both ways, the absolute reading is used because it
                        // is tested first.
                        jt.targets[i] = (v >= base && v < base + code.length) ? v : (int) v + dest;
                    }
                    tables.add(jt);
                    off += entries * 4; // skip past table
                }
            }
        }
        return tables;
    }
}
