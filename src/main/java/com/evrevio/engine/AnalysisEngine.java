/*
 * Turns a raw byte array into one AnalysisResult. analyze asks ContainerParser for the file kind
 * and routes ZIP or APK, DEX, ELF, PE and anything else to its own branch. DEX and ELF bytes,
 * whether they are whole files or taken out of an archive, each get a separate result from
 * analyzeDex or analyzeElf, and merge folds that result into the top-level one. analyzeElf lists
 * native instructions through listAll, lets FuncAnalyzer and SigMatch build the functions, then
 * recovers jump tables from .rodata. Exceptions thrown during the dispatch are caught and reported
 * in the error text.
 */
package com.evrevio.engine;

import java.util.List;
import java.util.Locale;

/** 分析引擎：按文件类型分发到各解析器并装配 AnalysisResult。 */
public final class AnalysisEngine {
    public static Models.AnalysisResult analyze(byte[] raw) {
        Models.AnalysisResult r = new Models.AnalysisResult();
        r.raw = raw;
        // The size text is set before the null check, so a null input still reports "0 bytes"
        // along with its error.
        r.fileSize = (raw == null ? 0 : raw.length) + " bytes";
        if (raw == null) { r.error = "空输入"; return r; }
        // The kind is upper-cased with the root locale, so the case labels match whatever letter
        // case identify returns and whatever the default locale is.
        String kind = ContainerParser.identify(raw).toUpperCase(Locale.ROOT);
        r.kind = kind; r.format = kind;
        try {
            switch (kind) {
                case "ZIP": case "APK": {
                    // The DEX and ELF findings of a ZIP or APK are merged into r, as for a plain
                    // DEX or ELF file, and also kept in dexResult and elfResult.
                    List<ContainerParser.ZipItem> items = ContainerParser.listZip(raw);
                    for (ContainerParser.ZipItem it : items) r.entries.add(it.name);
                    r.zipInfo = "条目 " + items.size() + " 个";
                    // 尝试提取 classes.dex 与首个 .so
                    byte[] dex = null, so = null;
                    for (ContainerParser.ZipItem it : items) {
                        // Only an entry named exactly classes.dex is taken, so entries such as
                        // classes2.dex are not analysed; the .so chosen is the first one in
                        // listing order.
                        if (dex == null && it.name.equals("classes.dex")) dex = ContainerParser.extractZipEntry(raw, "classes.dex");
                        if (so == null && it.name.endsWith(".so")) so = ContainerParser.extractZipEntry(raw, it.name);
                        // The scan stops once both are found; with only one present, the loop runs
                        // through every entry.
                        if (dex != null && so != null) break;
                    }
                    // DEX is merged before ELF, so when both exist the summary and error come from
                    // the DEX result, while arch and entry, which analyzeDex does not set, come
                    // from the ELF result.
                    if (dex != null) { r.dexResult = analyzeDex(dex); r.dex = r.dexResult.dex; merge(r, r.dexResult); }
                    if (so != null) { r.elfResult = analyzeElf(so); r.elf = r.elfResult.elf; merge(r, r.elfResult); }
                    // This message is set only when neither part exists; a sub-result's own error
                    // reaches r through merge.
                    if (dex == null && so == null) r.error = "容器内未找到 classes.dex 或 .so，仅提供条目浏览";
                    break;
                }
                case "DEX": {
                    Models.AnalysisResult sub = analyzeDex(raw);
                    r.dexResult = sub; r.dex = sub.dex; merge(r, sub);
                    break;
                }
                case "ELF": {
                    Models.AnalysisResult sub = analyzeElf(raw);
                    r.elfResult = sub; r.elf = sub.elf; merge(r, sub);
                    break;
                }
                case "PE": {
                    r.error = "PE 解析：仅识别魔数，详细解析未实现（如实说明）";
                    break;
                }
                default: {
                    r.error = "RAW 模式：仅提供字节/字符串/进制视图";
                    // Unknown kinds get only a string scan of the whole input; PE gets nothing
                    // beyond its error text.
                    r.strings.addAll(StringFinder.scan(raw, 4));
                    break;
                }
            }
        } catch (Exception e) {
            // An exception replaces any error set so far, and whatever the lists gathered before
            // the throw stays in r.
            r.error = "解析异常: " + e.getMessage();
        }
        return r;
    }

    /**
     * Lists are appended, but each scalar field is copied only while r's value is still empty, so
     * the first merged sub-result wins; e.g. after a failed DEX sets the error, a later ELF error
     * is dropped.
     */
    private static void merge(Models.AnalysisResult r, Models.AnalysisResult sub) {
        if (sub == null) return;
        r.sections.addAll(sub.sections);
        r.symbols.addAll(sub.symbols);
        r.relocations.addAll(sub.relocations);
        r.strings.addAll(sub.strings);
        r.functions.addAll(sub.functions);
        r.xrefs.addAll(sub.xrefs);
        r.jumpTables.addAll(sub.jumpTables);
        r.nativeInsns.addAll(sub.nativeInsns);
        if (r.arch.isEmpty()) r.arch = sub.arch;
        if (r.entry.isEmpty()) r.entry = sub.entry;
        if (r.summary.isEmpty()) r.summary = sub.summary;
        if (r.error.isEmpty()) r.error = sub.error;
    }

    // --------------- DEX 分析 ---------------
    private static Models.AnalysisResult analyzeDex(byte[] raw) {
        Models.AnalysisResult r = new Models.AnalysisResult();
        r.raw = raw; r.kind = "dex"; r.format = "DEX";
        r.fileSize = raw.length + " bytes";
        DexParser d = new DexParser(raw);
        boolean ok = d.parse();
        r.dex = d;
        // A failed parse keeps the parser object but adds no strings, symbols or functions; the
        // parser's summary is used as the error text when it is non-empty.
        if (!ok) { r.error = d.summary.isEmpty() ? "DEX 解析失败" : d.summary; return r; }
        r.dexInfo = d.summary;
        r.summary = d.summary;
        // DEX strings carry no position here, so both positional fields are -1.
        for (String s : d.strings) r.strings.add(new Models.StrRef(-1L, s, -1L));
        for (DexParser.Method m : d.methods) {
            Models.Symbol sym = new Models.Symbol();
            sym.name = m.fullName();
            sym.addr = m.codeOff;
            // insnsCount counts 16-bit code units, so the byte size is twice that; e.g. 12 units
            // give 24 bytes.
            sym.size = (long) m.insnsCount * 2;
            sym.type = 1;
            r.symbols.add(sym);
        }
        // 反汇编 + 反编译每个方法
        for (DexParser.Method m : d.methods) {
            // Methods without a code offset or instruction array get no Function; a method whose
            // disassembly throws or returns nothing is skipped silently too.
            if (m.codeOff <= 0 || m.insns == null || m.insns.length == 0) continue;
            List<DexDisasm.Decoded> insns;
            try { insns = new DexDisasm(m.insns, m.insnsCount).disassemble(); } catch (Exception e) { continue; }
            if (insns.isEmpty()) continue;
            Models.Function fn = new Models.Function();
            fn.start = m.codeOff;
            fn.size = (long) m.insnsCount * 2;
            fn.name = m.fullName();
            fn.frameInfo = "regs=" + m.registers + " ins=" + m.ins + " outs=" + m.outs;
            fn.paramInfo = m.params.isEmpty() ? "无参" : m.params.toString();
            fn.params = m.ins;
            fn.dexInsns = insns;
            try { fn.pseudocode = DexDecompiler.decompile(m, d, insns, 0).body; } catch (Exception e) { fn.pseudocode = "// 反编译失败: " + e.getMessage(); }
            r.functions.add(fn);
        }
        // 代码交叉引用
        r.xrefs.clear();
        for (Models.Function fn : r.functions) {
            DexDisasm.Decoded[] arr = fn.dexInsns.toArray(new DexDisasm.Decoded[0]);
            // Cross-references are rebuilt for each function from its decoded instructions and
            // start address; a function that throws contributes none.
            try { r.xrefs.addAll(XrefAnalyzer.forMethod(arr, fn.start)); } catch (Exception ignored) {}
        }
        return r;
    }

    /**
     * Signature shared by the instruction decoders: decode from start in code mapped at base, and
     * go no further than end.
     */
    private interface Walk<T> { List<T> run(byte[] code, long base, long start, long end); }

    /**
     * Lists code from base to its end with w, starting again after each return; next gives the
     * address that follows an instruction.
     */
    private static <T> void listAll(Models.AnalysisResult r, Walk<T> w, java.util.function.ToLongFunction<T> next, byte[] code, long base) {
        // Example: base 0x1000 with 0x40 bytes; if the first walk ends with a 4-byte return at
        // 0x1010, next gives 0x1014 and the second walk starts there. An empty list ends the
        // listing early.
        for (long pc = base; pc < base + code.length; ) {
            List<T> l = w.run(code, base, pc, base + code.length);
            if (l.isEmpty()) break;
            r.nativeInsns.addAll(l);
            pc = next.applyAsLong(l.get(l.size() - 1));
        }
    }

    // --------------- ELF 分析 ---------------
    private static Models.AnalysisResult analyzeElf(byte[] raw) {
        Models.AnalysisResult r = new Models.AnalysisResult();
        r.raw = raw; r.kind = "elf"; r.format = "ELF";
        r.fileSize = raw.length + " bytes";
        ElfParser e = new ElfParser(raw);
        boolean ok = e.parse();
        r.elf = e;
        // As with DEX, a failed parse returns only the parser and an error text.
        if (!ok) { r.error = e.summary.isEmpty() ? "ELF 解析失败" : e.summary; return r; }
        r.elfInfo = e.summary;
        r.summary = e.summary;
        r.arch = e.archName;
        r.entry = "0x" + Long.toHexString(e.entry);
        r.sections.addAll(e.sections);
        r.symbols.addAll(e.symbols);
        r.relocations.addAll(e.relocations);

        // 字符串：从 .strtab / .dynstr 提取（都没有时扫描整个文件）
        byte[] strSec = e.sectionBytes(".strtab");
        // A missing or empty .strtab falls back to .dynstr; only when .dynstr is missing too is
        // the whole file scanned, while an empty .dynstr is scanned as it is.
        if (strSec == null || strSec.length == 0) strSec = e.sectionBytes(".dynstr");
        try { r.strings.addAll(StringFinder.scan(strSec != null ? strSec : raw, 4)); } catch (Exception ignored) {}

        // 反汇编 .text
        byte[] text = e.sectionBytes(".text");
        if (text != null && text.length > 0) {
            Models.Section ts = e.section(".text");
            // Without a .text section entry, instruction addresses start at 0.
            long base = ts != null ? ts.addr : 0;
            // 根据架构反汇编. Each decoder stops at the first return (as FuncAnalyzer.findEnd needs),
            // so the listing goes on after it to the end of .text.
            if (e.archName.contains("AArch64") || e.machine == 183) {
                listAll(r, ArmDisasm::disasmA64, i -> i.addr + i.len, text, base);
            } else if (e.archName.contains("ARM") || e.machine == 40) {
                listAll(r, ArmDisasm::disasmArm, i -> i.addr + i.len, text, base);
            } else if (e.archName.contains("x86") || e.machine == 62) {
                listAll(r, X86Disasm::disasm, i -> i.addr + i.len, text, base);
            } else {
                listAll(r, ArmDisasm::disasmThumb, i -> i.addr + i.len, text, base);
            }

            // 函数分析
            r.functions.clear();
            // The functions come only from FuncAnalyzer, which gets the parsed ELF and its
            // symbols; SigMatch then runs over that same list.
            r.functions.addAll(FuncAnalyzer.analyzeElf(text, base, e, e.symbols));
            // 签名匹配
            SigMatch.matchAll(r.functions, text, base);
        }

        // 跳转表恢复
        Models.Section rodataSec = e.section(".rodata");
        // Jump tables are recovered whenever .rodata exists, even without .text; empty byte arrays
        // are passed as null, and a missing .text gives base 0.
        if (rodataSec != null) {
            byte[] rodata = e.sectionBytes(rodataSec);
            byte[] textCode = e.sectionBytes(".text");
            Models.Section ts = e.section(".text");
            r.jumpTables.clear();
            r.jumpTables.addAll(FuncAnalyzer.recoverJumpTables(
                textCode != null && textCode.length > 0 ? textCode : null, ts != null ? ts.addr : 0,
                rodata != null && rodata.length > 0 ? rodata : null, rodataSec.addr, e));
        }
        return r;
    }
}
