package com.evrevio.ui;

import com.evrevio.engine.DexDecompiler;
import com.evrevio.engine.DexDisasm;
import com.evrevio.engine.DexParser;

/** 反编译代理：把 DexDecompiler 的结果抽成字符串（含异常保护） */
final class DexDecompilerProxy {
    static String decompile(DexParser.Method m, DexParser p, DexParser.Method owner) {
        try {
            // Only the first insnsCount entries of insns are disassembled.
            DexDisasm d = new DexDisasm(m.insns, m.insnsCount);
            return DexDecompiler.decompile(m, p, d.disassemble(), 0).body;
        } catch (Exception e) {
            // A failure becomes a "//" comment line, so the caller gets displayable text instead
            // of an exception.
            return "// 反编译失败: " + e;
        }
    }
}
