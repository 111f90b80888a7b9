package com.evrevio.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * DEX 方法级反编译：指令 → 类 C 伪代码。
 */
public final class DexDecompiler {

    /**
     * Holds the two text parts of a result: a comment header with the method's identity and
     * counts, and the function body.
     */
    public static final class CFunction {
        public String signature;   // 方法信息（注释形式）
        public String body;        // 伪代码
    }

    /**
     * Each decoded instruction yields at most one line, in input order, so the body has no block
     * structure. Branch targets and payload addresses are printed in hex as L_ names, but no label
     * lines are emitted.
     */
    public static CFunction decompile(DexParser.Method m, DexParser p, List<DexDisasm.Decoded> instrs, int methodIdx) {
        CFunction res = new CFunction();
        res.signature = "// " + m.fullName() + "\n// regs=" + m.registers + " ins=" + m.ins + " outs=" + m.outs;

        StringBuilder sb = new StringBuilder();
        sb.append("void ").append(sanitize(m.name)).append("(");
        // 参数 = 后 ins 个寄存器
        List<String> params = new ArrayList<>();
        // Parameters stop at whichever is smaller, the declared list or ins. With 3 declared
        // parameters and ins=2, only arg0 and arg1 are printed.
        for (int i = 0; i < m.params.size() && i < m.ins; i++) params.add("arg" + i + " /*" + m.params.get(i) + "*/");
        sb.append(String.join(", ", params));
        sb.append(") {\n");

        // 寄存器名：默认 null；末尾 ins 个寄存器为参数名
        String[] regName = new String[m.registers];
        // Incoming arguments occupy the last ins registers. With registers=5 and ins=2, pstart is
        // 3, so v3 is named arg0 and v4 is named arg1.
        int pstart = m.registers - m.ins;
        for (int i = pstart, ai = 0; i < m.registers && ai < params.size(); i++, ai++) {
            regName[i] = "arg" + ai;
        }

        // 输出指令
        for (DexDisasm.Decoded d : instrs) {
            int opc = d.op;
            String line = null;
            // The decoder flags are checked before the opcode switch, so a branch, switch, return
            // or throw never reaches the general cases.
            if (d.isBranch) {
                // if-test → if (a op b) goto L
                String cond = branchCond(opc, d.regs, regName);
                // Two-register compares (0x32 to 0x37) print both operands, and zero compares
                // (0x38 to 0x3d) print one register against 0.
                if (opc >= 0x32 && opc <= 0x37) {       // if-eq/...
                    line = "    if (" + regOf(d.regs[0]) + " " + cond + " " + regOf(d.regs[1]) + ") goto L_" + Long.toHexString(d.target) + ";";
                } else if (opc >= 0x38 && opc <= 0x3d) { // if-eqz/...
                    line = "    if (" + regOf(d.regs[0]) + " " + cond + " 0) goto L_" + Long.toHexString(d.target) + ";";
                } else if (opc == 0x28 || opc == 0x29 || opc == 0x2a) {
                    // These are the three widths of unconditional goto. Any other branch opcode
                    // leaves line null and prints nothing.
                    line = "    goto L_" + Long.toHexString(d.target) + ";";
                }
            } else if (d.isSwitch) {
                // When the decoder supplies no register, v0 is printed in its place.
                line = "    switch (" + regOf(d.regs.length > 0 ? d.regs[0] : 0) + ") { /* switch data @L_" + Long.toHexString(d.payloadAddr) + " */ }";
            } else if (d.isReturn) {
                // 0x0e is return-void; every other return prints its first register.
                if (opc == 0x0e) line = "    return;";
                else line = "    return " + regOf(d.regs.length > 0 ? d.regs[0] : 0) + ";";
            } else if (d.isThrow) {
                line = "    throw " + regOf(d.regs.length > 0 ? d.regs[0] : 0) + ";";
            } else if (opc == 0x26) {
                // Only the payload address is shown, not the array contents.
                line = "    /* fill-array-data @L_" + Long.toHexString(d.payloadAddr) + " */";
            } else {
                // 一般指令
                switch (opc) {
                    case 0x01: case 0x02: case 0x03: // move
                    case 0x07: case 0x08: case 0x09: {
                        // Plain moves share one format, and the wide forms below differ only by a
                        // trailing marker.
                        line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[1]) + ";";
                        break;
                    }
                    case 0x04: case 0x05: case 0x06: { // move-wide
                        line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[1]) + "; // wide";
                        break;
                    }
                    case 0x0a: case 0x0c: {  // move-result / object
                        // "result" stands for the value left by the preceding invoke, which the
                        // pseudocode keeps implicit.
                        line = "    " + regOf(d.regs[0]) + " = result;";
                        break;
                    }
                    case 0x0b: { // move-result-wide
                        line = "    " + regOf(d.regs[0]) + " = result /*wide*/;";
                        break;
                    }
                    case 0x0d: { // move-exception
                        line = "    " + regOf(d.regs[0]) + " = exception;";
                        break;
                    }
                    case 0x12: case 0x13: case 0x14: case 0x15: case 0x16: case 0x17: case 0x18: case 0x19: { // const
                        // The printed value is taken from the decoder's text after '#'; see
                        // literalOf.
                        String v = literalOf(opc, d.text);
                        line = "    " + regOf(d.regs[0]) + " = " + v + ";";
                        break;
                    }
                    case 0x1a: case 0x1b: { // const-string
                        // An out-of-range string index prints "?", but the trailing comment still
                        // shows the hex index.
                        String s = d.stringIdx >= 0 && d.stringIdx < p.strings.size() ? p.strings.get(d.stringIdx) : "?";
                        line = "    " + regOf(d.regs[0]) + " = \"" + escape(s) + "\"; // string@0x" + Integer.toHexString(d.stringIdx);
                        break;
                    }
                    case 0x1c: { // const-class
                        // Unlike check-cast, this prints the raw type index and not the resolved
                        // name.
                        line = "    " + regOf(d.regs[0]) + " = (Class) type@0x" + Integer.toHexString(d.typeIdx) + ";";
                        break;
                    }
                    case 0x1d: { // monitor-enter
                        line = "    monitor_enter(" + regOf(d.regs[0]) + ");";
                        break;
                    }
                    case 0x1e: { // monitor-exit
                        line = "    monitor_exit(" + regOf(d.regs[0]) + ");";
                        break;
                    }
                    case 0x1f: { // check-cast
                        line = "    " + regOf(d.regs[0]) + " = (" + typeName(p, d.typeIdx) + ") " + regOf(d.regs[1]) + ";";
                        break;
                    }
                    case 0x20: { // instance-of
                        line = "    " + regOf(d.regs[0]) + " = (" + regOf(d.regs[1]) + " instanceof " + typeName(p, d.typeIdx) + ");";
                        break;
                    }
                    case 0x21: { // array-length
                        line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[1]) + ".length;";
                        break;
                    }
                    case 0x22: { // new-instance
                        line = "    " + regOf(d.regs[0]) + " = new " + typeName(p, d.typeIdx) + "();";
                        break;
                    }
                    case 0x23: { // new-array
                        line = "    " + regOf(d.regs[0]) + " = new " + typeName(p, d.typeIdx) + "[" + regOf(d.regs[1]) + "];";
                        break;
                    }
                    case 0x2b: case 0x2c: // packed/sparse-switch
                        // These opcodes reach this case only if the decoder did not set isSwitch,
                        // and they then print a comment instead of a switch statement.
                        line = "    /* " + (opc == 0x2b ? "packed" : "sparse") + "-switch @L_" + Long.toHexString(d.payloadAddr) + " */";
                        break;
                    case 0x2d: case 0x2e: case 0x2f: case 0x30: case 0x31: { // cmp*
                        // Each compare opcode maps to a named call; for example, 0x2f with
                        // registers {0,1,2} prints "v0 = cmpl_double(v1, v2);".
                        String op = (opc == 0x2d ? "cmpl_float" : opc == 0x2e ? "cmpg_float" : opc == 0x2f ? "cmpl_double" : opc == 0x30 ? "cmpg_double" : "cmp_long");
                        line = "    " + regOf(d.regs[0]) + " = " + op + "(" + regOf(d.regs[1]) + ", " + regOf(d.regs[2]) + ");";
                        break;
                    }
                    default:
                        if (opc >= 0x44 && opc <= 0x51) { // aget/aput
                            // Gets (0x44 to 0x4a) read into regs[0], and puts (0x4b to 0x51) store
                            // regs[0], so the operand order flips. For example, an aput with
                            // registers {0,1,2} prints "v1[v2] = v0;".
                            if (opc <= 0x4a) {
                                line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[1]) + "[" + regOf(d.regs[2]) + "];";
                            } else {
                                line = "    " + regOf(d.regs[1]) + "[" + regOf(d.regs[2]) + "] = " + regOf(d.regs[0]) + ";";
                            }
                        } else if (opc >= 0x52 && opc <= 0x5f) { // iget/iput
                            // Instance fields use the same get/put split at 0x58/0x59, and the
                            // field is shown only by its hex index.
                            if (opc <= 0x58) {
                                line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[1]) + "->field@0x" + Integer.toHexString(d.fieldIdx) + ";";
                            } else {
                                line = "    " + regOf(d.regs[1]) + "->field@0x" + Integer.toHexString(d.fieldIdx) + " = " + regOf(d.regs[0]) + ";";
                            }
                        } else if (opc >= 0x60 && opc <= 0x6d) { // sget/sput
                            // Static fields split at 0x66/0x67 and take no object register.
                            if (opc <= 0x66) {
                                line = "    " + regOf(d.regs[0]) + " = static_field@0x" + Integer.toHexString(d.fieldIdx) + ";";
                            } else {
                                line = "    static_field@0x" + Integer.toHexString(d.fieldIdx) + " = " + regOf(d.regs[0]) + ";";
                            }
                        } else if (opc >= 0x6e && opc <= 0x78 && opc != 0x73) { // invoke-*
                            // The mnemonic is the decoder text before '{', so invoke text must
                            // contain '{'. The callee is resolved by method index when it is in
                            // range; otherwise it prints as method@0x plus the index.
                            line = "    " + d.text.substring(0, d.text.indexOf('{')).trim() + "(" + regsList(d.regs) + ") -> " + (d.methodIdx >= 0 && d.methodIdx < p.methods.size() ? p.methods.get(d.methodIdx).fullName() : "method@0x" + Integer.toHexString(d.methodIdx)) + ";";
                        } else if ((opc >= 0x80 && opc <= 0xff) && (d.text.startsWith("add") || d.text.startsWith("sub") || d.text.startsWith("mul") || d.text.startsWith("div") || d.text.startsWith("rem") || d.text.startsWith("and") || d.text.startsWith("or") || d.text.startsWith("xor") || d.text.startsWith("shl") || d.text.startsWith("shr") || d.text.startsWith("ushr") || d.text.startsWith("cmp"))) {
                            // Stripping the suffixes reduces add-int/2addr, add-int/lit16 and
                            // add-int/lit8 to add-int. The mnemonic must be followed by a space,
                            // or indexOf gives -1 and substring throws.
                            String op = d.text.substring(0, d.text.indexOf(' ')).replace("/2addr", "").replace("/lit16", "").replace("/lit8", "");
                            if (op.contains("/range")) op = op.substring(0, op.indexOf('/'));
                            if (d.regs.length >= 2) {
                                if (op.contains("-")) {       // e.g. add-int
                                    // The word before the first '-' becomes the operator, so
                                    // "add-int" prints "add". A /2addr op combines its destination
                                    // with its source; otherwise, when there is no third register,
                                    // "lit" stands in for the operand.
                                    String[] sub = op.split("-");
                                    boolean two = d.text.contains("/2addr");
                                    // For example, "add-int/2addr" with registers {1,2} prints "v1
                                    // = v1 add v2;", and "add-int/lit8" with registers {0,1}
                                    // prints "v0 = v1 add lit;".
                                    line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[two ? 0 : 1]) + " " + sub[0] + " " + (d.regs.length > 2 ? regOf(d.regs[2]) : two ? regOf(d.regs[1]) : "lit") + ";";
                                } else if (d.regs.length >= 3) {
                                    // This branch is reached only when the stripped mnemonic has
                                    // no '-': three registers print in infix form, and two print
                                    // as a compound assignment.
                                    line = "    " + regOf(d.regs[0]) + " = " + regOf(d.regs[1]) + " " + op + " " + regOf(d.regs[2]) + ";";
                                } else {
                                    line = "    " + regOf(d.regs[0]) + " " + op + "= " + regOf(d.regs[1]) + ";";
                                }
                            }
                        }
                        break;
                }
            }
            // An instruction matched by no case leaves line null and adds nothing to the body.
            if (line != null) sb.append(line).append("\n");
            // 记录寄存器的常量值或来源寄存器
            if ((opc == 0x12 || opc == 0x13 || opc == 0x14 || opc == 0x15 || opc == 0x16 || opc == 0x17 || opc == 0x18 || opc == 0x19) && d.regs.length > 0
                    && d.regs[0] >= 0 && d.regs[0] < regName.length) {
                // After a const, regName records the literal text; after a plain move, it records
                // the source register's name. The bounds check keeps an out-of-range register
                // number from indexing past the array.
                regName[d.regs[0]] = literalOf(opc, d.text);
            }
            if ((opc == 0x01 || opc == 0x02 || opc == 0x03 || opc == 0x07 || opc == 0x08 || opc == 0x09) && d.regs.length > 1
                    && d.regs[0] >= 0 && d.regs[0] < regName.length) {
                regName[d.regs[0]] = regOf(d.regs[1]);
            }
        }
        sb.append("}\n");
        res.body = sb.toString();
        return res;
    }

    /**
     * Formats a register number as v plus the number; for example, 3 becomes v3.
     */
    private static String regOf(int r) { return "v" + r; }
    private static String regsList(int[] regs) {
        StringBuilder sb = new StringBuilder();
        // Registers are joined with ", ", so {1,2} gives "v1, v2", and an empty array gives an
        // empty string.
        for (int i = 0; i < regs.length; i++) { if (i > 0) sb.append(", "); sb.append("v").append(regs[i]); }
        return sb.toString();
    }
    /**
     * Each operator serves both a two-register opcode and its zero-compare partner (0x32 and 0x38
     * are both "=="); any other opcode gives "?".
     */
    private static String branchCond(int opc, int[] regs, String[] rn) {
        switch (opc) {
            case 0x32: case 0x38: return "==";
            case 0x33: case 0x39: return "!=";
            case 0x34: case 0x3a: return "<";
            case 0x35: case 0x3b: return ">=";
            case 0x36: case 0x3c: return ">";
            case 0x37: case 0x3d: return "<=";
        }
        return "?";
    }
    private static String literalOf(int opc, String text) {
        // Without a '#', the literal defaults to "0".
        int hash = text.indexOf('#');
        if (hash < 0) return "0";
        String lit = text.substring(hash + 1).trim();
        int sp = lit.indexOf(' ');
        // Only the first word after '#' is kept.
        if (sp > 0) lit = lit.substring(0, sp);
        try {
            // Hex forms are returned unchanged, with no long suffix.
            if (lit.startsWith("0x") || lit.startsWith("-0x")) return lit;
            Long.parseLong(lit);
            // Decimal values for 0x16 to 0x19, the const-wide family, get an L suffix; for
            // example, "200" becomes "200L". Text that does not parse as a number is returned as
            // it is.
            if (opc >= 0x16 && opc <= 0x19) return lit + "L";
            return lit;
        } catch (Exception e) { return lit; }
    }
    private static String typeName(DexParser p, int idx) {
        // An out-of-range index gives "?", primitive descriptors become Java keywords, and class
        // or array descriptors are returned unchanged.
        if (idx < 0 || idx >= p.types.size()) return "?";
        String t = p.types.get(idx);
        if (t.equals("I")) return "int";
        if (t.equals("J")) return "long";
        if (t.equals("F")) return "float";
        if (t.equals("D")) return "double";
        if (t.equals("Z")) return "boolean";
        if (t.equals("C")) return "char";
        if (t.equals("B")) return "byte";
        if (t.equals("S")) return "short";
        if (t.equals("V")) return "void";
        return t;
    }
    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder();
        // Every character that cannot appear in a Java identifier becomes '_', so "<init>" becomes
        // "_init_".
        for (char c : s.toCharArray()) sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        // An 'm' is prefixed when the name is empty or cannot start an identifier, so "1abc"
        // becomes "m1abc".
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) sb.insert(0, 'm');
        return sb.toString();
    }
    private static String escape(String s) {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
