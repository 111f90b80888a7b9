/*
 * Runs hand-encoded methods through DexVm. attach() wraps the units in a synthetic method with no
 * dex behind it, then resume() and step() drive frame 0, whose int and wide register arrays are
 * read afterwards. The tests fix where branch offsets land, which arithmetic group each opcode
 * falls in, that breakpoints are code-unit addresses, and that arguments fill the highest
 * registers.
 */
package com.evrevio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** VM rules on hand-encoded methods: branch targets, arithmetic groups, breakpoints, returns, arguments. */
public class DexVmTest {

    /**
     * insnsCount is a count of units, not bytes; both the dex and the arguments are null here, so
     * only the code and the register count matter.
     */
    static DexVm attach(int registers, int... units) {
        DexParser.Method m = new DexParser.Method();
        m.className = "LT;"; m.name = "t"; m.returnType = "I";
        m.registers = registers;
        m.insns = DexDisasmTest.code(units);
        m.insnsCount = units.length;
        DexVm vm = new DexVm(null);
        vm.attach(m, null);
        return vm;
    }

    /**
     * goto at 3 with offset 3 lands on 6, skipping the const at 4 so v0 stays 7; if-lt at 0xf with
     * offset 3 lands on 0x12, so v2 keeps 18.
     */
    static final int[] PROGRAM = {
            0x0013, 0x0007,   // 0  const/16 v0, #7
            0x3112,           // 2  const/4 v1, #3
            0x0328,           // 3  goto 6
            0x0013, 0x0063,   // 4  const/16 v0, #99 (jumped over)
            0x0292, 0x0100,   // 6  mul-int v2, v0, v1        = 21
            0x03dc, 0x0402,   // 8  rem-int/lit8 v3, v2, #4   = 1
            0x04e0, 0x0201,   // a  shl-int/lit8 v4, v1, #2   = 12
            0x12b1,           // c  sub-int/2addr v2, v1      = 18
            0x05d7, 0x000f,   // d  xor-int/lit16 v5, v0, #15 = 8
            0x0134, 0x0003,   // f  if-lt v1, v0, 0x12 (taken)
            0x0212,           // 11 const/4 v2, #0 (jumped over)
            0x020f};          // 12 return v2

    @Test
    public void branchesLandOnTheInstructionAtTheirTargetAndIntGroupsCompute() {
        DexVm vm = attach(6, PROGRAM);
        vm.resume();
        assertEquals("finished", vm.lastEvent);
        // Frame 0 is still on the stack after the return, so the values left by the run can be
        // read.
        int[] r = vm.stack.get(0).regs;
        assertEquals("7 3 18 1 12 8", r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + r[4] + " " + r[5]);
    }

    @Test
    public void longGroupsCountFromTheirFirstOpAndComparesReadWideAndFloatValues() {
        DexVm vm = attach(14,
                0x0616, 0x0005,   // const-wide/16 v6, #5
                0x0816, 0x0003,   // const-wide/16 v8, #3
                0x0a9c, 0x0806,   // sub-long v10, v6, v8         = 2
                0x6abd,           // mul-long/2addr v10, v6       = 10
                0x0031, 0x0806,   // cmp-long v0, v6, v8          = 1
                0x0219, 0x4000,   // const-wide/high16 v2, #2.0
                0x0419, 0x3ff0,   // const-wide/high16 v4, #1.0
                0x012f, 0x0402,   // cmpl-double v1, v2, v4       = 1
                0x0c15, 0xbf80,   // const/high16 v12, #-1.0f
                0x0d15, 0xc000,   // const/high16 v13, #-2.0f
                0x0c2d, 0x0d0c,   // cmpl-float v12, v12, v13     = 1
                0x000e);
        vm.resume();
        DexVm.Frame f = vm.stack.get(0);
        // sub-long gives 5 - 3 = 2, then mul-long/2addr gives 2 * 5 = 10, read from the wide
        // register array.
        assertEquals(10, f.wideRegs[10]);
        // Each compare gives 1: 5 > 3 for cmp-long, 2.0 > 1.0 for cmpl-double, and -1.0f > -2.0f
        // for cmpl-float, whose result overwrites v12.
        assertEquals("1 1 1", f.regs[0] + " " + f.regs[1] + " " + f.regs[12]);
    }

    @Test
    public void breakpointsAreCodeUnitAddressesAndStepRunsOverThem() {
        DexVm vm = attach(6, PROGRAM);
        vm.setBreakpoint(6);
        vm.resume();
        assertEquals("breakpoint @6", vm.lastEvent);
        // pc is an index into the decoded instructions rather than an address: the two consts, the
        // goto and the skipped const come first, so mul-int at unit 6 has index 4.
        assertEquals(4, vm.stack.get(0).pc);
        vm.resume();                       // resuming on it stops there again before running it
        assertEquals(0, vm.stack.get(0).regs[2]);
        // step runs the instruction under the breakpoint, so v2 becomes 7 * 3 = 21.
        vm.step();
        assertEquals(21, vm.stack.get(0).regs[2]);
        vm.step();
        assertEquals("step @8", vm.lastEvent);
        vm.resume();
        assertEquals("finished", vm.lastEvent);
        assertEquals(18, vm.stack.get(0).regs[2]); // the returned register keeps its value
    }

    @Test
    public void argumentsSitInTheLastRegistersAndOperandOrderHolds() {
        DexVm vm = attach(4,
                0x00d9, 0x0a02,   // rsub-int/lit8 v0, v2, #10  = 10 - 5
                0x012d, 0x0302,   // cmpl-float v1, v2, v3      = 1, as 5 > 2
                0x000e);
        DexParser.Method m = vm.stack.get(0).method;
        // ins is set before reattaching, so the two values land in the last two of the four
        // registers, v2 and v3.
        m.ins = 2;
        vm.attach(m, new int[]{5, 2});
        vm.resume();
        int[] r = vm.stack.get(0).regs;
        // rsub-int/lit8 takes the literal first, so v0 is 10 - 5 and not 5 - 10.
        assertEquals("5 1 5 2", r[0] + " " + r[1] + " " + r[2] + " " + r[3]);
        String body = DexDecompiler.decompile(m, null, DexDisasmTest.dis(0x12b0), 0).body; // add-int/2addr v2, v1
        assertTrue(body, body.contains("    v2 = v2 add v1;\n"));
    }
}
