/*
 * Data holders that carry parse and analysis results between the engine's stages: sections,
 * symbols, relocations, strings, functions, cross-references, jump tables and instructions, all
 * gathered into AnalysisResult. Fields are public and set directly by producers such as
 * FuncAnalyzer, StringFinder and SigMatch. Many string fields start non-null, so readers such as
 * asLines can call isEmpty without null checks.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/** Shared data model classes. */
public final class Models {
    private Models() {}

    /**
     * Ordered, compared and hashed by v alone, so equal addresses collapse in sets and maps.
     * Ordering uses signed Long.compare, so an address with the top bit set sorts before small
     * ones. toString uses Long.toHexString, which prints such values as sixteen hex digits.
     */
    public static final class Addr implements Comparable<Addr> {
        public final long v;
        public Addr(long v) { this.v = v; }
        @Override public int compareTo(Addr o) { return Long.compare(v, o.v); }
        @Override public boolean equals(Object o) { return o instanceof Addr && ((Addr) o).v == v; }
        @Override public int hashCode() { return Long.hashCode(v); }
        @Override public String toString() { return "" + Long.toHexString(v); }
    }

    public static final class Section {
        public String name, info;
        public long addr, size, offset;
        public int type;
        /**
         * The no-arg form leaves the numeric fields at zero and the strings non-null.
         */
        public Section() { this.name = ""; this.info = ""; }
        public Section(String name, long addr, long size, long offset, int type) {
            this.info = "";
            this.name = name; this.addr = addr; this.size = size; this.offset = offset; this.type = type;
        }
    }

    public static final class Symbol {
        public String name = "";
        public long addr, size;
        /**
         * sectionIndex starts at -1 until a producer assigns one. FuncAnalyzer keeps a symbol as a
         * function start only when type is 2.
         */
        public int type, bind, sectionIndex = -1;
        public String sectionName = "";
    }

    public static final class Relocation {
        /**
         * FuncAnalyzer rebases offset by the code base when section names a text section;
         * otherwise it treats offset as an absolute address.
         */
        public long offset, addend, symbolAddr;
        public int type;
        public String typeName = "", symbol = "", section = "";
    }

    /**
     * StringFinder.scan sets offset and addr to the same buffer position, while scanSection bases
     * them on a section's file offset and address respectively.
     */
    public static final class StrRef {
        public long offset, addr;
        public String value;
        public StrRef(long offset, String value, long addr) { this.offset = offset; this.value = value; this.addr = addr; }
    }

    /**
     * FuncAnalyzer sets size to end minus start, and analyzeFrame sets params to 8, 6 or 0
     * depending on which path it took. SigMatch sets signature and isLibraryMatch together. Each
     * instance gets its own lists.
     */
    public static final class Function {
        public String name = "";
        public long start, size;
        public String paramInfo = "", frameInfo = "", signature = "";
        public boolean isLibraryMatch = false;
        public List<Long> callees = new ArrayList<Long>(), xrefs = new ArrayList<Long>();
        public List<DexDisasm.Decoded> dexInsns = new ArrayList<DexDisasm.Decoded>();
        public String pseudocode = "";
        public int params;
    }

    public static final class Xref {
        public long from, to;
        public String type;
        public Xref(long from, long to, String type) { this.from = from; this.to = to; this.type = type; }
    }

    /**
     * When built by recoverJumpTables, count equals targets.length and every target is an absolute
     * code address.
     */
    public static final class JumpTable {
        public long tableAddr;
        public int count;
        public long[] targets;
        public String mode;
        public JumpTable(long tableAddr, int count, long[] targets, String mode) {
            this.tableAddr = tableAddr; this.count = count; this.targets = targets; this.mode = mode;
        }
    }

    public static final class Insn {
        public long addr;
        public byte[] bytes;
        public String mnemonic, operands;
        public int bbId = -1;
        public boolean isTarget = false;
        public Insn(long addr, byte[] bytes, String mnemonic, String operands) {
            this.addr = addr; this.bytes = bytes; this.mnemonic = mnemonic; this.operands = operands;
        }
        public String byteStr() { return ByteReader.hex(bytes); }
        public String line() {
            return String.format("", addr, byteStr(), mnemonic, operands);
        }
    }

    /**
     * The collections are final, so producers fill them in place rather than replacing them.
     * dexResult and elfResult can hold nested results of the same type.
     */
    public static final class AnalysisResult {
        public String format = "RAW", fileSize = "", entry = "", arch = "", summary = "", dexInfo = "", elfInfo = "", zipInfo = "", kind = "", error = "";
        public long base = 0;
        public byte[] raw;
        public DexParser dex;
        public ElfParser elf;
        public final List<Section> sections = new ArrayList<Section>();
        public final List<Symbol> symbols = new ArrayList<Symbol>();
        public final List<Relocation> relocations = new ArrayList<Relocation>();
        public final List<StrRef> strings = new ArrayList<StrRef>();
        public final List<Function> functions = new ArrayList<Function>();
        public final List<Xref> xrefs = new ArrayList<Xref>();
        public final List<JumpTable> jumpTables = new ArrayList<JumpTable>();
        public final List<String> entries = new ArrayList<String>();
        public final List<Object> nativeInsns = new ArrayList<Object>();
        public AnalysisResult dexResult, elfResult;

        /**
         * Always emits the format line, the file-size line and two count lines. Each optional line
         * is added only when its field is non-empty, so the result has four to ten lines.
         */
        public List<String> asLines() {
            List<String> l = new ArrayList<>();
            l.add("" + format);
            l.add("" + fileSize);
            if (!arch.isEmpty()) l.add("" + arch);
            if (!entry.isEmpty()) l.add("" + entry);
            if (!zipInfo.isEmpty()) l.add("" + zipInfo);
            if (!dexInfo.isEmpty()) l.add(dexInfo);
            if (!elfInfo.isEmpty()) l.add(elfInfo);
            l.add("" + sections.size() + "" + symbols.size()
                    + "" + relocations.size());
            l.add("" + strings.size() + "" + functions.size()
                    + "" + xrefs.size() + "" + jumpTables.size());
            if (!summary.isEmpty()) l.add(summary);
            return l;
        }
    }
}
