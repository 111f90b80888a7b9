/*
 * Parses an ELF image held in a byte array and fills the public fields with its header values,
 * sections, symbols and relocations. parse() checks the magic and reads the file header. It then
 * loads the section-name string table and walks every section header, building the section list
 * and queuing reads of the symbol and relocation tables. The symbol reads run before the
 * relocation reads, so each relocation can resolve its symbol index through the per-table map. The
 * method finishes by counting PT_LOAD program headers for the summary string. sectionBytes and
 * section search the section list, so they only return results after parse has run.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析 ELF32/64（小端/大端）的头部、节、符号表与重定位表.
 */
public final class ElfParser {

    // 输入
    private final byte[] data;
    /**
     * All multi-byte field reads go through this reader over the same array that the bounds checks
     * use.
     */
    private final ByteReader r;

    // 产出
    public boolean is64;
    /**
     * Taken from EI_DATA (byte 5), where 2 marks big-endian; it is reported in the summary.
     */
    public boolean isBE;
    public int machine;
    public String archName = "";
    public long entry;
    /**
     * Sections are appended in header order, and sh_link, sh_info and st_shndx are resolved as
     * indexes into this list.
     */
    public List<Models.Section>     sections  = new ArrayList<>();
    /**
     * Holds only the entries that survive the empty-symbol filter in parseSymbols; the unfiltered
     * tables are kept separately.
     */
    public List<Models.Symbol>      symbols   = new ArrayList<>();
    public List<Models.Relocation>  relocations = new ArrayList<>();
    public String summary = "";
    // Every entry of each symbol table, unfiltered, by the table's file offset (relocations index it)
    private final java.util.Map<Long, List<Models.Symbol>> tables = new java.util.HashMap<>();

    /**
     * Only stores the input; nothing is read until parse() is called.
     */
    public ElfParser(byte[] data) { this.data = data; this.r = new ByteReader(data); }

    // 按节名取原始字节; 无有效匹配时返回空数组
    public byte[] sectionBytes(Models.Section s) { return sectionBytes(s.name); }
    /**
     * Returns a copy of the first section with this name whose offset and size fit inside data; a
     * same-named section that runs past the end is skipped in favour of a later one.
     */
    public byte[] sectionBytes(String name) {
        for (Models.Section s : sections) {
            if (s.name.equals(name)) {
                int off = (int) s.offset, sz = (int) s.size;
                if (off >= 0 && sz >= 0 && off + sz <= data.length) {
                    byte[] r = new byte[sz];
                    System.arraycopy(data, off, r, 0, sz);
                    return r;
                }
            }
        }
        return new byte[0];
    }

    /** 返回名称匹配的节; 无则返回 null. */
    public Models.Section section(String name) {
        for (Models.Section s : sections) if (s.name.equals(name)) return s;
        return null;
    }

    /**
     * Returns false when the input is too short, the magic is wrong, the header is truncated, or
     * any exception is thrown; in the last case summary holds the message and fields already set
     * keep their values.
     */
    public boolean parse() {
        try {
            // Requires at least 20 bytes so that e_machine at offset 18 can be read; the magic is
            // 0x7f followed by "ELF".
            if (data.length < 20 || data[0] != 127 || data[1] != 'E' || data[2] != 'L' || data[3] != 'F') return false;
            // -- ELF header--
            // EI_CLASS 为 2 表示 64 位; EI_DATA 为 2 表示大端
            is64 = data[4] == 2;
            isBE = data[5] == 2;
            machine = data.length > 18 ? r.u2At(18) : 0;
            archName = machineName(machine);

            // The ELF header is 52 bytes for 32-bit files and 64 bytes for 64-bit files.
            int hdrSize = is64 ? 64 : 52;
            if (data.length < hdrSize) return false;

            // e_entry sits at 0x18 in both classes; the 32-bit value is masked to stay unsigned.
            long entryAddr = is64 ? r.u8At(0x18) : r.u4At(0x18) & 0xffffffffL;
            long phoff  = is64 ? r.u8At(0x20) : r.u4At(0x1c);
            long shoff  = is64 ? r.u8At(0x28) : r.u4At(0x20);
            r.u2At(52);
            // The 32-bit offsets sit 12 bytes lower than the 64-bit ones because e_entry, e_phoff
            // and e_shoff each take 4 bytes instead of 8.
            int phentsize = is64 ? r.u2At(0x36) : r.u2At(0x2a);
            int phnum   = is64 ? r.u2At(0x38) : r.u2At(0x2c);
            int shentsize = is64 ? r.u2At(0x3a) : r.u2At(0x2e);
            int shnum    = is64 ? r.u2At(0x3c) : r.u2At(0x30);
            int shstrndx = is64 ? r.u2At(0x3e) : r.u2At(0x32);
            entry = entryAddr;

            // -- 节名字符串表 --
            byte[] shstr = new byte[0];
            // If shstrndx does not name an existing header, shstr stays empty and every section is
            // named "sec#" plus its index.
            if (shoff > 0 && shnum > 0 && shstrndx < shnum && shstrndx >= 0) {
                // Example: shoff 0x1000, shstrndx 5 and shentsize 64 give a header at 0x1000 + 320
                // = 0x1140.
                long strHdrOff = shoff + (long) shstrndx * shentsize;
                long strOff = shstrOff(strHdrOff, shentsize);
                long strSz  = shstrSize(strHdrOff, shentsize);
                if (strOff >= 0 && strOff + strSz <= data.length) {
                    shstr = new byte[(int) strSz];
                    System.arraycopy(data, (int) strOff, shstr, 0, shstr.length);
                }
            }

            // -- 节头 -- (symbol and relocation tables are read once all headers are, so the
            // string and symbol tables they link to are known whatever their order)
            List<Runnable> symTasks = new ArrayList<>(), relTasks = new ArrayList<>();
            for (int i = 0; i < shnum; i++) {
                long sh = shoff + (long) i * shentsize;
                // A header that would run past the data is skipped without adding a section.
                if (sh < 0 || sh + shentsize > data.length) continue;
                Models.Section sec = new Models.Section();
                int nameOff = r.u4At((int) sh);
                int type    = r.u4At((int) sh + 4);
                long flags  = is64 ? r.u8At((int) sh + 8) : r.u4At((int) sh + 8);
                long addr   = is64 ? r.u8At((int) sh + 16) : r.u4At((int) sh + 12) & 0xffffffffL;
                long offset = is64 ? r.u8At((int) sh + 24) : r.u4At((int) sh + 16);
                long size   = is64 ? r.u8At((int) sh + 32) : r.u4At((int) sh + 20);
                int link    = is64 ? r.u4At((int) sh + 40) : r.u4At((int) sh + 24);
                int info    = is64 ? r.u4At((int) sh + 44) : r.u4At((int) sh + 28);
                sec.name    = (nameOff >= 0 && nameOff < shstr.length) ? cstr(shstr, nameOff) : "sec#" + i;
                sec.addr    = addr;
                sec.offset  = offset;
                sec.size    = size;
                // Maps the ELF sh_type to the model's codes: SYMTAB becomes 3, STRTAB 4, RELA/REL
                // 5, and PROGBITS 1 when SHF_ALLOC or SHF_EXECINSTR (mask 6) is set, else 2; any
                // other type becomes 0.
                sec.type    = (type == 2)  ? 3 :
                              (type == 3)  ? 4 :
                              (type == 4 || type == 9) ? 5 :
                              (type == 1) ? ((flags & 6) != 0 ? 1 : 2) : 0;
                // Keeps the raw type, link, info and flags, since the model type loses detail.
                sec.info    = String.format("type=0x%x link=%d info=%d flags=0x%x", type, link, info, flags);
                sections.add(sec);

                // 符号表: sh_link 指向关联的字符串表
                if (type == 2 || type == 11) { // SHT_SYMTAB / SHT_DYNSYM
                    // The lambda captures this header's values; it runs only after all headers are
                    // read, so sh_link can point at a later section.
                    symTasks.add(() -> parseSymbols(offset, size, is64, link));
                }
                // 重定位 REL/RELA
                if (type == 4 || type == 9) {
                    // sh_type 4 is SHT_RELA, which carries addends; sh_link names the symbol table
                    // and sh_info names the section being relocated.
                    relTasks.add(() -> parseRelocations(offset, size, is64, type == 4, link, info));
                }
            }
            // Symbol tables must be filled into tables before any relocation looks up its symbol.
            for (Runnable t : symTasks) t.run();
            for (Runnable t : relTasks) t.run();

            // -- 摘要 --
            StringBuilder sb = new StringBuilder();
            sb.append("ELF ").append(is64 ? "64" : "32").append("bit ")
              .append(isBE ? "BE" : "LE").append(" | ")
              .append(archName);
            sb.append(" | entry 0x").append(Long.toHexString(entry));
            if (phnum > 0) {
                int loadC = 0;
                // Inspects at most 64 program headers and stops at the first one that would run
                // past the data.
                for (int i = 0; i < Math.min(phnum, 64); i++) {
                    long ph = phoff + (long) i * phentsize;
                    if (ph + phentsize > data.length) break;
                    // p_type is the first 4-byte field in both classes.
                    if (r.u4At((int) ph) == 1) loadC++; // PT_LOAD
                }
                sb.append(" | LOAD段 ").append(loadC);
            }
            summary = sb.toString();
            return true;
        } catch (Exception e) {
            summary = "ELF解析异常: " + e.getMessage();
            return false;
        }
    }

    // -- 从节头读取 sh_offset / sh_size --
    private long shstrOff(long shdrOff, int entsize) {
        // sh_offset sits at 0x18 in a 64-bit section header and at 0x10 in a 32-bit one; sh_size
        // follows at 0x20 or 0x14.
        return is64 ? r.u8At((int) shdrOff + 0x18) : r.u4At((int) shdrOff + 0x10);
    }
    private long shstrSize(long shdrOff, int entsize) {
        return is64 ? r.u8At((int) shdrOff + 0x20) : r.u4At((int) shdrOff + 0x14);
    }

    // -- 符号表 --
    private void parseSymbols(long offset, long size, boolean is64, int strIdx) {
        // Entry sizes follow Elf64_Sym (24 bytes) and Elf32_Sym (16 bytes).
        int ent = is64 ? 24 : 16;
        // sh_link indexes the section list, complete by now.
        byte[] strTab = (strIdx >= 0 && strIdx < sections.size()) ? sectionBytes(sections.get(strIdx)) : new byte[0];
        if (offset < 0 || size < 0 || offset + size > data.length) return;
        int count = (int) (size / ent);
        List<Models.Symbol> all = new ArrayList<>();
        // The list registered here keeps every entry, including the null symbol at index 0, so
        // relocation symbol indexes line up with it.
        tables.put(offset, all);
        for (int i = 0; i < count; i++) {
            int b = (int) (offset + (long) i * ent);
            if (b + ent > data.length) break;
            Models.Symbol s = new Models.Symbol();
            all.add(s);
            // The 64-bit layout is name, info, other, shndx, value, size; the 32-bit layout puts
            // value and size before info, other and shndx.
            if (is64) {
                int nameOff = r.u4At(b);
                int info    = data[b + 4] & 0xff;
                int sectIdx = r.u2At(b + 6);
                long symVal = r.u8At(b + 8);
                long symSz  = r.u8At(b + 16);
                s.name = nameOff < strTab.length ? cstr(strTab, nameOff) : "";
                s.type = info & 0xf;
                // The high nibble is the binding and the low nibble is the type; for example, info
                // 0x12 gives bind 1 and type 2.
                s.bind = (info >>> 4) & 0xf;
                s.sectionIndex = sectIdx;
                s.addr = symVal;
                s.size = symSz;
            } else {
                int nameOff = r.u4At(b);
                int info    = data[b + 12] & 0xff;
                int sectIdx = r.u2At(b + 14);
                long symVal = r.u4At(b + 4) & 0xffffffffL;
                long symSz  = r.u4At(b + 8) & 0xffffffffL;
                s.name = nameOff < strTab.length ? cstr(strTab, nameOff) : "";
                s.type = info & 0xf;
                s.bind = (info >>> 4) & 0xf;
                s.sectionIndex = sectIdx;
                s.addr = symVal;
                s.size = symSz;
            }
            // 所在节名
            if (s.sectionIndex >= 0 && s.sectionIndex < sections.size()) {
                s.sectionName = sections.get(s.sectionIndex).name;
            }
            // 过滤空符号
            if (!s.name.isEmpty() || s.addr != 0 || s.sectionIndex != 0)
                symbols.add(s);
        }
    }

    // -- 重定位 --
    private void parseRelocations(long offset, long size, boolean is64, boolean withAddend, int symTabIdx, int targetIdx) {
        int ent = is64 ?
            (withAddend ? 24 : 16) :
            (withAddend ? 12 : 8);
        if (offset < 0 || size < 0 || offset + size > data.length) return;
        int count = (int) (size / ent);
        // sh_info names the section the relocations patch; an out-of-range index gives an empty
        // name.
        String target = (targetIdx >= 0 && targetIdx < sections.size()) ? sections.get(targetIdx).name : "";
        for (int i = 0; i < count; i++) {
            int b = (int) (offset + (long) i * ent);
            if (b + ent > data.length) break;
            Models.Relocation rl = new Models.Relocation();
            long roff; long rinfo; long raddend = 0;
            if (is64) {
                roff  = r.u8At(b);
                rinfo = r.u8At(b + 8);
                if (withAddend) raddend = r.u8At(b + 16);
            } else {
                roff  = r.u4At(b) & 0xffffffffL;
                rinfo = r.u4At(b + 4) & 0xffffffffL;
                // u4At yields an int, so the 32-bit addend is sign-extended to long; for example,
                // 0xfffffffc becomes -4.
                if (withAddend) raddend = r.u4At(b + 8);
            }
            // 64-bit r_info splits into a 32-bit symbol index and a 32-bit type, so
            // 0x0000000500000007 gives symbol 5, type 7. 32-bit r_info uses the top 24 bits and
            // the low 8, so 0x516 gives symbol 5, type 22.
            int symIdx = (int) (is64 ? (rinfo >>> 32) : ((rinfo >>> 8) & 0xffffff));
            int rtype  = (int) (is64 ? (rinfo & 0xffffffffL) : (rinfo & 0xff));
            rl.offset   = roff;
            rl.addend   = raddend;
            rl.type     = rtype;
            rl.typeName = relocName(machine, rtype);
            rl.section  = target;
            // 关联符号: entry symIdx of the symbol table this section links to
            List<Models.Symbol> syms = symTabIdx >= 0 && symTabIdx < sections.size() ? tables.get(sections.get(symTabIdx).offset) : null;
            if (syms != null && symIdx >= 0 && symIdx < syms.size()) {
                rl.symbol     = syms.get(symIdx).name;
                rl.symbolAddr = syms.get(symIdx).addr;
            }
            relocations.add(rl);
        }
    }

    // 架构名
    public static String machineName(int m) {
        // Unlisted machine numbers come back as "machine#" plus the number.
        switch (m) {
            case 3:   return "x86 (EM_386)";
            case 8:   return "MIPS";
            case 20:  return "PowerPC";
            case 21:  return "PPC64";
            case 40:  return "ARM (EM_ARM)";
            case 62:  return "x86-64 (EM_X86_64)";
            case 183: return "AArch64 (EM_AARCH64)";
            case 243: return "RISC-V";
            default:  return "machine#" + m;
        }
    }

    private static String relocName(int machine, int type) {
        // Known machines with an unlisted type get the machine prefix plus the number; any other
        // machine gives "reloc#" plus the type.
        switch (machine) {
            case 62: // x86-64
                switch (type) {
                    case 1:  return "R_X86_64_64";
                    case 2:  return "R_X86_64_PC32";
                    case 4:  return "R_X86_64_PLT32";
                    case 5:  return "R_X86_64_COPY";
                    case 6:  return "R_X86_64_GLOB_DAT";
                    case 7:  return "R_X86_64_JUMP_SLOT";
                    case 8:  return "R_X86_64_RELATIVE";
                    case 9:  return "R_X86_64_GOTPCREL";
                    default: return "R_X86_64_" + type;
                }
            case 183: // AArch64
                switch (type) {
                    case 257: return "R_AARCH64_ABS64";
                    case 258: return "R_AARCH64_ABS32";
                    case 259: return "R_AARCH64_ABS16";
                    case 261: return "R_AARCH64_PREL32";
                    case 260: return "R_AARCH64_PREL64";
                    case 1024: return "R_AARCH64_COPY";
                    case 1025: return "R_AARCH64_GLOB_DAT";
                    case 1026: return "R_AARCH64_JUMP_SLOT";
                    case 1027: return "R_AARCH64_RELATIVE";
                    default:  return "R_AARCH64_" + type;
                }
            case 40: // ARM
                switch (type) {
                    case 2:  return "R_ARM_ABS32";
                    case 3:  return "R_ARM_REL32";
                    case 21: return "R_ARM_GLOB_DAT";
                    case 22: return "R_ARM_JUMP_SLOT";
                    case 23: return "R_ARM_RELATIVE";
                    case 42: return "R_ARM_PREL31";
                    default: return "R_ARM_" + type;
                }
        }
        return "reloc#" + type;
    }

    private static String cstr(byte[] buf, int off) {
        // Scans up to the first NUL or the end of the buffer, so an unterminated name runs to the
        // end; a decoding failure returns "".
        int end = off;
        while (end < buf.length && buf[end] != 0) end++;
        try { return new String(buf, off, end - off, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
