package com.evrevio.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DEX vm 调试器：对解释执行维护调用栈/寄存器快照/断点，支持单指令步进、断点、
 * 指令级 hook (onInstruction)。把“解释执行一条指令”的每一步暴露出来，供 GUI 单步查看状态。
 * <p>这里实现一个“受限但诚实”的简化 dalvik vm：只模拟寄存器搬运、常量、分支判断骨架，
 * 真正的方法调用/对象语义用占位记录而非伪造逻辑。目的是让单步/bp/hook 的调试机制完整可用，
 * 而不假装在重新实现完整运行时。
 */
public final class DexVm {

    /** 单个 vm frame 的可观测状态 */
    public static final class Frame {
        public DexParser.Method method;
        public List<DexDisasm.Decoded> insns;
        public long pc;           // 当前指令在 insns 中的下标
        public int[] regs;        // 寄存器快照 (long 取低 32)
        public long[] wideRegs;
        public boolean[] wideFlag;
    }

    /** 指令级 hook：在执行该地址的指令前回调 */
    public interface Hook { void onInstruction(long addr, DexDisasm.Decoded d); }

    private final DexParser dex;
    public final List<Frame> stack = new ArrayList<>();
    public final Set<Long> breakpoints = new HashSet<>();
    public final Map<Long, Hook> hooks = new HashMap<>();
    public boolean running, stepping;
    public String lastEvent = "";
    public int stepCount = 0;
    public long maxSteps = 1_000_000;

    public DexVm(DexParser dex) { this.dex = dex; }

    public void attach(DexParser.Method m, int[] args) {
        List<DexDisasm.Decoded> ins;
        try {
            // On a disassembly failure the previous stack and running state are left as they were.
            ins = new DexDisasm(m.insns, m.insnsCount).disassemble();
        } catch (Exception e) { lastEvent = "attach 失败: " + e.getMessage(); return; }
        Frame f = new Frame();
        f.method = m; f.insns = ins; f.pc = 0; f.regs = new int[m.registers];
        f.wideRegs = new long[m.registers]; f.wideFlag = new boolean[m.registers];
        // Arguments fill the last ins registers, where the code reads its parameters. Extra
        // arguments are dropped, and missing ones or a null array leave zeros.
        if (args != null) System.arraycopy(args, 0, f.regs, m.registers - m.ins, Math.min(args.length, m.ins));
        // attach replaces the whole stack but keeps stepCount, so maxSteps counts across attaches
        // until reset().
        stack.clear(); stack.add(f); running = true; stepping = false;
        lastEvent = "attached " + m.fullName();
    }

    public void setBreakpoint(long addr) { breakpoints.add(addr); }
    public void clearBreakpoint(long addr) { breakpoints.remove(addr); }
    /**
     * Only one hook per address; adding another replaces the earlier one.
     */
    public void addHook(long addr, Hook h) { hooks.put(addr, h); }

    /**
     * When not running, this only sets the flag, and resume() clears it again.
     */
    public void step() { stepping = true; if (!running) return; runUntil(1); }
    public void resume() { stepping = false; running = true; runUntil(0); }

    /** runUntil: 执行直到单步完成、遇断点、栈空或达到 maxSteps（是否单步由 stepping 决定） */
    public void runUntil(int mode) {
        while (running && !stack.isEmpty() && stepCount < maxSteps) {
            Frame f = stack.get(stack.size() - 1);
            // Falling past the last instruction is treated as a return.
            if (f.pc >= f.insns.size()) { pop(); continue; }
            DexDisasm.Decoded d = f.insns.get((int) f.pc);
            long addr = d.addr;
            Hook h = hooks.get(addr);
            // The hook runs before the breakpoint check, so it fires every time the loop reaches
            // the address, including each time it then halts there.
            if (h != null) h.onInstruction(addr, d);
            // A breakpoint is honoured only when not stepping, so step() is the way to execute the
            // instruction sitting on a breakpoint address; resume() from that address stops there
            // again before running it. Like a step, it leaves running set.
            if (breakpoints.contains(addr) && !stepping) {
                lastEvent = "breakpoint @" + addr; return;
            }
            // A step runs exactly one instruction and leaves the loop; running stays set, so the
            // next step goes on from there.
            boolean once = stepping;
            if (stepping) { stepping = false; lastEvent = "step @" + addr; }
            exec(f, d); stepCount++;
            if (!running || once) return;
        }
        if (stepCount >= maxSteps) lastEvent = "max steps reached";
        // An empty stack overrides the max-steps message.
        if (stack.isEmpty()) lastEvent = "finished";
    }

    /** Index in f.insns of the instruction at code-unit address addr; past the end if none is there. */
    private static int indexOf(Frame f, long addr) {
        int i = 0;
        while (i < f.insns.size() && f.insns.get(i).addr != addr) i++;
        return i;
    }

    private void pop() {
        // The bottom frame is never removed; instead running goes false, so regView and stackView
        // still show the final state.
        if (stack.size() > 1) stack.remove(stack.size() - 1);
        else { running = false; lastEvent = "finished"; }
    }

    /** 简化指令执行（诚实：覆盖寄存器搬运/常量/分支骨架，方法调用只记录事件） */
    private void exec(Frame f, DexDisasm.Decoded d) {
        int op = d.op;
        int[] r = f.regs;
        // Any exception, such as a register index out of range, stops the VM with pc still on the
        // failing instruction, so resuming runs it again.
        try {
            switch (op) {
                case 0x00: case 0x0a: case 0x0c: case 0x0d: case 0x1d: case 0x1e: case 0x26:
                case 0x4b: case 0x4c: case 0x4d: case 0x4e: case 0x4f: case 0x50: case 0x51:
                case 0x59: case 0x5a: case 0x5b: case 0x5c: case 0x5d: case 0x5e: case 0x5f: case 0x67:
                case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x6c: case 0x6d: break; // nop/its
                case 0x01: case 0x02: case 0x03: case 0x07: case 0x08: case 0x09: { // move
                    r[d.regs[0]] = r[d.regs[1]]; f.wideFlag[d.regs[0]] = f.wideFlag[d.regs[1]]; break;
                }
                case 0x04: case 0x05: case 0x06: {
                    f.wideRegs[d.regs[0]] = f.wideRegs[d.regs[1]]; f.wideFlag[d.regs[0]] = true; break;
                }
                // Calls are not simulated, so a wide result is always 0.
                case 0x0b: f.wideRegs[d.regs[0]] = 0; f.wideFlag[d.regs[0]] = true; break; // move-result-wide
                case 0x0e: pop(); return; // return-void
                case 0x0f: pop(); return; // return
                case 0x10: pop(); return;
                case 0x11: pop(); return;
                case 0x12: { // const/4 vA,#+B   → literal 从原文解析
                    int lit = litOf(d, 4);
                    r[d.regs[0]] = lit; f.wideFlag[d.regs[0]] = false; break;
                }
                case 0x13: case 0x14: case 0x15: { // const/16, const, const/high16 → 装入低32
                    long lit = parseLit(d);
                    r[d.regs[0]] = (int) lit; f.wideFlag[d.regs[0]] = false; break;
                }
                case 0x16: case 0x17: case 0x18: case 0x19: { // const-wide
                    long lit = parseLit(d);
                    f.wideRegs[d.regs[0]] = lit; f.wideFlag[d.regs[0]] = true; break;
                }
                case 0x1a: case 0x1b: case 0x1c: // const-string/class/type → 记录占位
                    r[d.regs[0]] = 0; break;
                case 0x1f: // check-cast → 不改值
                    r[d.regs[0]] = r[d.regs[1]]; break;
                case 0x20: // instance-of → true
                    r[d.regs[0]] = 1; break;
                case 0x21: // array-length → 0
                    r[d.regs[0]] = 0; break;
                case 0x22: // new-instance
                    // Nonzero placeholder, so if-eqz and if-nez on the result treat it as a
                    // nonzero reference.
                    r[d.regs[0]] = 0x1000; break;
                case 0x23: // new-array
                    r[d.regs[0]] = 0x1000; break;
                case 0x27: pop(); return; // throw → 停止（异常未实现）
                case 0x28: case 0x29: case 0x2a: // goto
                    f.pc = indexOf(f, d.target); return;
                case 0x2b: case 0x2c: // packed/sparse switch → 直接跳过
                    f.pc = f.pc + 1; return;
                case 0x2d: case 0x2e: case 0x2f: case 0x30: case 0x31: {   // 比较
                    // Doubles and longs live in wideRegs; floats are bits in the 32-bit registers.
                    boolean wide = op >= 0x2f;
                    long a = wide ? f.wideRegs[d.regs[1]] : r[d.regs[1]], b = wide ? f.wideRegs[d.regs[2]] : r[d.regs[2]];
                    r[d.regs[0]] = cmpOp(op, a, b); break;
                }
                case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37: { // if
                    if (cond(op, r[d.regs[0]], r[d.regs[1]])) { f.pc = indexOf(f, d.target); return; }
                    break;
                }
                case 0x38: case 0x39: case 0x3a: case 0x3b: case 0x3c: case 0x3d: { // if-*z
                    if (cond0(op, r[d.regs[0]])) { f.pc = indexOf(f, d.target); return; }
                    break;
                }
                case 0x44: case 0x45: case 0x46: case 0x47: case 0x48: case 0x49: case 0x4a: // aget-*
                    r[d.regs[0]] = 0; break;
                case 0x52: case 0x53: case 0x54: case 0x55: case 0x56: case 0x57: case 0x58: // iget-*
                    r[d.regs[0]] = r[d.regs[1]]; break;
                case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x66: // sget-*
                    r[d.regs[0]] = 0; break;
                case 0x6e: case 0x6f: case 0x70: case 0x71: case 0x72: case 0x74: case 0x75:
                case 0x76: case 0x77: case 0x78: // invoke-*: 仅记录事件，不替调用体
                    // No frame is pushed and no result register is written; only lastEvent
                    // changes.
                    lastEvent = "sim-call method@" + d.methodIdx + " @" + d.addr;
                    break;
                default:
                    // 0x90-0x9a int 算术 / 0x9b-0xa5 与 0xbb-0xc5 long 算术 / 0xb0-0xba 两地址 int 算术 / 0xd0-0xe2 带字面量 / 0xfa-0xff specials
                    if (op >= 0x90 && op <= 0x9a) {
                        if (d.regs.length >= 3) { // binop int dst,a,b
                            r[d.regs[0]] = arithInt(op, r[d.regs[1]], r[d.regs[2]]);
                        } else if (d.regs.length >= 2) { // op dst,b
                            r[d.regs[0]] = arithInt(op, r[d.regs[0]], r[d.regs[1]]);
                        }
                    } else if ((op >= 0x9b && op <= 0xa5) || (op >= 0xbb && op <= 0xc5)) {
                        // Each long group is numbered from its first op, which is add.
                        int lop = op - (op >= 0xbb ? 0xbb : 0x9b);
                        if (d.regs.length >= 3) {
                            f.wideRegs[d.regs[0]] = arithLong(lop, f.wideRegs[d.regs[1]], f.wideRegs[d.regs[2]]);
                        } else if (d.regs.length >= 2) {
                            f.wideRegs[d.regs[0]] = arithLong(lop, f.wideRegs[d.regs[0]], f.wideRegs[d.regs[1]]);
                        }
                        // Setting the flag makes regView show this register from wideRegs.
                        f.wideFlag[d.regs[0]] = true;
                    } else if (op >= 0xb0 && op <= 0xba) {
                        if (d.regs.length >= 2) {
                            // Two-address ops share the low nibble with 0x90-0x9a, so subtracting
                            // 0x20 maps 0xb3 to 0x93, nibble 3, which is division.
                            r[d.regs[0]] = arithInt(op - 0x20, r[d.regs[0]], r[d.regs[1]]);
                        }
                    } else if (op >= 0xd0 && op <= 0xe2) {
                        if (d.regs.length >= 2) {
                            // binop lit: dst = src op lit，lit 从指令文本 '#' 后解析
                            int lit = litOf(d, d.regs.length >= 3 ? 0x10 : 0x8);
                            // The low nibble picks the /lit16 operation, so 0xd0 adds and 0xd1
                            // (rsub) subtracts the source from the literal; /lit8 ops count from 0xd8.
                            r[d.regs[0]] = op == 0xd1 || op == 0xd9 ? lit - r[d.regs[1]] : arithInt(op >= 0xd8 ? op - 0xd8 : op, r[d.regs[1]], lit);
                        }
                    } else if (op >= 0xfa && op <= 0xff) {
                        lastEvent = "sim-call special op " + op + " @" + d.addr;
                    } else {
                        lastEvent = "unsupported op 0x" + Integer.toHexString(op) + " @" + d.addr + " (如实记录，不伪造)";
                    }
            }
            // Only cases that end in break get here; branches and returns exit early so this
            // increment cannot move pc past a jump target.
            f.pc += 1;
        } catch (Exception e) { lastEvent = "vm error: " + e.getMessage(); running = false; }
    }

    /**
     * Takes the token after '#' up to the first space. Long.decode accepts a sign and a 0x prefix,
     * so "#-0x10 foo" gives -16. Unparsable text gives 0, and the cast keeps only the low 32 bits.
     */
    private static int litOf(DexDisasm.Decoded d, int digits) {
        String t = d.text;
        int hash = t.indexOf('#');
        if (hash < 0) return 0;
        String num = t.substring(hash + 1).trim();
        int sp = num.indexOf(' ');
        if (sp > 0) num = num.substring(0, sp);
        try { return (int) Long.decode(num).longValue(); } catch (Exception e) { return 0; }
    }

    private static long parseLit(DexDisasm.Decoded d) {
        String t = d.text;
        int hash = t.indexOf('#');
        if (hash < 0) return 0;
        String num = t.substring(hash + 1).trim();
        int sp = num.indexOf(' ');
        if (sp > 0) num = num.substring(0, sp);
        try { return Long.decode(num); } catch (Exception e) { return 0; }
    }

    private static int cmpOp(int op, long a, long b) {
        if (op == 0x31) return Long.compare(a, b);
        // The float and double forms compare the numbers their bits hold. For 1.0 and 2.0 both give
        // -1; a NaN makes cmpl give -1 and cmpg give 1.
        double x = op < 0x2f ? Float.intBitsToFloat((int) a) : Double.longBitsToDouble(a);
        double y = op < 0x2f ? Float.intBitsToFloat((int) b) : Double.longBitsToDouble(b);
        if (op == 0x2d || op == 0x2f) return x > y ? 1 : (x == y ? 0 : -1);
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    private static int arithInt(int op, int a, int b) {
        // Division or remainder by zero yields 0 instead of throwing, and Java masks shift counts
        // to the low 5 bits for int and the low 6 bits for long.
        switch (op & 0xf) {
            case 0: return a + b; case 1: return a - b; case 2: return a * b;
            case 3: return b != 0 ? a / b : 0; case 4: return b != 0 ? a % b : 0;
            case 5: return a & b; case 6: return a | b; case 7: return a ^ b;
            case 8: return a << b; case 9: return a >> b; case 10: return a >>> b; default: return 0;
        }
    }

    private static long arithLong(int op, long a, long b) {
        switch (op & 0xf) {
            case 0: return a + b; case 1: return a - b; case 2: return a * b;
            case 3: return b != 0 ? a / b : 0; case 4: return b != 0 ? a % b : 0;
            case 5: return a & b; case 6: return a | b; case 7: return a ^ b;
            case 8: return a << b; case 9: return a >> b; case 10: return a >>> b; default: return 0;
        }
    }

    private static boolean cond(int op, int a, int b) {
        switch (op) {
            case 0x32: return a == b; case 0x33: return a != b; case 0x34: return a < b;
            case 0x35: return a >= b; case 0x36: return a > b; case 0x37: return a <= b; default: return false;
        }
    }

    private static boolean cond0(int op, int a) {
        switch (op) {
            case 0x38: return a == 0; case 0x39: return a != 0; case 0x3a: return a < 0;
            case 0x3b: return a >= 0; case 0x3c: return a > 0; case 0x3d: return a <= 0; default: return false;
        }
    }

    public String regView() {
        if (stack.isEmpty()) return "(未 attach)";
        Frame f = stack.get(stack.size() - 1);
        // pc may equal insns.size() after falling off the end, shown as "end".
        StringBuilder sb = new StringBuilder("PC: " + f.pc + " (" + (f.pc < f.insns.size() ? f.insns.get((int) f.pc).text : "end") + ")\n");
        for (int i = 0; i < f.regs.length; i++) {
            sb.append("v").append(i).append(" = ");
            if (f.wideFlag[i]) sb.append(Long.toHexString(f.wideRegs[i])).append(" (wide)");
            else sb.append(Integer.toHexString(f.regs[i])).append("  ").append(f.regs[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    public String stackView() {
        StringBuilder sb = new StringBuilder();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Frame f = stack.get(i);
            sb.append("#").append(i).append(" ").append(f.method.fullName()).append(" pc=").append(f.pc).append("\n");
        }
        return sb.toString();
    }

    public String dump() { return "--- VM dump ---\n" + stackView() + regView() + "event: " + lastEvent + "\nsteps: " + stepCount; }

    public void reset() { stack.clear(); running = false; stepCount = 0; lastEvent = "reset"; }
}
