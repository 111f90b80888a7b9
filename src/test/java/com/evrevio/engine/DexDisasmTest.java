/*
 * Builds Dalvik code from 16-bit units with code() and decodes it with DexDisasm. It then checks
 * each entry's address in code units, its text, its register list, its pool indexes and its flow
 * flags. The payload test feeds the same units to the static switch helpers and to CfgBuilder, so
 * decoder, helpers and CFG must agree on where payloads sit and how case offsets are read.
 */
package com.evrevio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** The Dalvik decoder on hand-encoded code units (checked against the bytecode format). */
public class DexDisasmTest {

    /**
     * Packs each unit low byte first, so 0xf112 becomes the bytes 0x12, 0xf1; any bits above 16
     * are dropped by the byte casts.
     */
    static byte[] code(int... units) {
        byte[] b = new byte[units.length * 2];
        for (int i = 0; i < units.length; i++) { b[2 * i] = (byte) units[i]; b[2 * i + 1] = (byte) (units[i] >> 8); }
        return b;
    }

    /**
     * The second argument is the number of units, not bytes; the last test passes a larger count
     * to show that decoding stops at the end of the bytes.
     */
    static List<DexDisasm.Decoded> dis(int... units) { return new DexDisasm(code(units), units.length).disassemble(); }

    @Test
    public void formatsHaveTheirLengthsOperandsAndPoolIndexes() {
        List<DexDisasm.Decoded> l = dis(
                0xf112,                         // 0  const/4 v1, #-1
                0x0013, 0xfff0,                 // 1  const/16 v0, #-0x10
                0x0215, 0x7f01,                 // 3  const/high16 v2
                0x0003, 0x0100, 0x0200,         // 5  move/16 v256, v512
                0x5570, 0x0007, 0x4321,         // 8  invoke-direct {v1..v5}
                0x031f, 0x0002,                 // b  check-cast v3, type@2
                0x1054, 0x0004,                 // d  iget-object v0, v1, field@4
                0x00d8, 0xfe01,                 // f  add-int/lit8 v0, v1, #-2
                0x0039, 0xfffe,                 // 11 if-nez v0, -2
                0x003e,                         // 13 unused
                0x021a, 0x0009,                 // 14 const-string v2, string@9
                0x000e);                        // 16 return-void
        // Each address is the previous one plus that instruction's length in units. For example,
        // move/16 at 5 takes three units, so invoke-direct starts at 8, and the unused 0x3e opcode
        // still takes one unit.
        long[] addrs = {0, 1, 3, 5, 8, 0xb, 0xd, 0xf, 0x11, 0x13, 0x14, 0x16};
        for (int i = 0; i < addrs.length; i++) assertEquals(addrs[i], l.get(i).addr);
        assertEquals("const/4 v1, #-1", l.get(0).text);
        assertEquals("const/16 v0, #-0x10", l.get(1).text);
        // The 16-bit literal 0x7f01 goes into the top half of the 32-bit value, giving 0x7f010000.
        assertEquals("const/high16 v2, #0x7f010000", l.get(2).text);
        assertArrayEquals(new int[]{256, 512}, l.get(3).regs);
        // In 0x5570 the high nibble is the count 5 and the next nibble is the fifth register, v5;
        // the third unit, 0x4321, gives v1 to v4 low nibble first, so the list runs 1 to 5.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, l.get(4).regs);
        assertEquals(7, l.get(4).methodIdx);
        assertTrue(l.get(4).text.startsWith("invoke-direct {v1, v2, v3, v4, v5}"));
        // For check-cast, regs repeats v3, the one register the instruction names.
        assertArrayEquals(new int[]{3, 3}, l.get(5).regs);
        assertEquals(2, l.get(5).typeIdx);
        assertEquals(4, l.get(6).fieldIdx);
        assertArrayEquals(new int[]{0, 1}, l.get(6).regs);
        assertEquals("add-int/lit8 v0, v1, #-2", l.get(7).text);
        // if-nez at 0x11 carries 0xfffe, which is -2 as a signed value, so it targets 0x11 - 2 =
        // 0xf, counted from the branch's own address.
        assertEquals(0xf, l.get(8).target);
        assertTrue(l.get(8).isBranch && l.get(8).isTerminal);
        // An unknown opcode prints as unused- plus its hex byte and a trailing space.
        assertEquals("unused-3e ", l.get(9).text);
        assertEquals(9, l.get(10).stringIdx);
        assertTrue(l.get(11).isReturn && l.get(11).isTerminal && l.get(11).target == -1);
    }

    @Test
    public void wideLiteralsAndRangeInvokes() {
        List<DexDisasm.Decoded> l = dis(
                0x0018, 0xdef0, 0x9abc, 0x5678, 0x1234,   // const-wide v0
                0x0019, 0x8000,                           // const-wide/high16 v0
                0x0317, 0xffff, 0xffff,                   // const-wide/32 v3, #-1
                0x0377, 0x0005, 0x0010);                  // invoke-static/range {v16..v18}
        // The four units after the opcode are joined low unit first, so def0, 9abc, 5678, 1234
        // give 0x123456789abcdef0.
        assertEquals("const-wide v0, #0x123456789abcdef0", l.get(0).text);
        // 0x8000 moved into the top 16 bits of a long sets only the sign bit, so the printed
        // literal must parse back to Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, (long) Long.decode(l.get(1).text.substring(l.get(1).text.indexOf('#') + 1)));
        // The 32-bit literal 0xffffffff is sign-extended and printed as -1.
        assertEquals("const-wide/32 v3, #-1", l.get(2).text);
        // The invoke starts at 10 because const-wide takes 5 units, const-wide/high16 takes 2 and
        // const-wide/32 takes 3.
        assertEquals(10, l.get(3).addr);
        // In 0x0377 the high byte 3 is the register count; the third unit, 0x0010, is the first
        // register, so the range is v16 to v18.
        assertArrayEquals(new int[]{16, 17, 18}, l.get(3).regs);
        assertEquals(5, l.get(3).methodIdx);
    }

    @Test
    public void payloadsAreOneEntryAndTheHelpersReadThem() {
        List<DexDisasm.Decoded> l = dis(
                0x002b, 0x0004, 0x0000,                                          // 0  packed-switch -> 4
                0x000e,                                                          // 3  return-void
                0x0100, 0x0002, 0x000a, 0x0000, 0x0003, 0x0000, 0x0004, 0x0000, // 4  keys 10, 11 -> +3, +4
                0x002c, 0x0006, 0x0000,                                          // c  sparse-switch -> 0x12
                0x0026, 0x000d, 0x0000,                                          // f  fill-array-data -> 0x1c
                0x0200, 0x0002, 0xfffb, 0xffff, 0x0064, 0x0000, 0xfff4, 0xffff, 0xfff1, 0xffff, // 12 keys -5, 100
                0x0300, 0x0001, 0x0003, 0x0000, 0x0201, 0x0003);                // 1c 3 bytes of width 1
        long[] addrs = {0, 3, 4, 0xc, 0xf, 0x12, 0x1c};
        // Each payload comes out as a single entry spanning its whole table; the packed table at 4
        // has eight units, so the next entry starts at 0xc.
        assertEquals(addrs.length, l.size());
        for (int i = 0; i < addrs.length; i++) assertEquals(addrs[i], l.get(i).addr);
        // Payloads share opcode 0 with nop and are told apart by the high byte of their first
        // unit, so their text must not be nop.
        for (int i : new int[]{2, 5, 6}) assertTrue(l.get(i).op == 0 && !l.get(i).text.equals("nop"));
        assertTrue(l.get(6).text.startsWith("fill-array-data-payload"));
        // payloadAddr is the instruction's address plus its signed 32-bit offset: 0 + 4 = 4, and
        // 0xf + 0xd = 0x1c.
        assertEquals(4, l.get(0).payloadAddr);
        assertEquals(0x1c, l.get(4).payloadAddr);
        assertTrue(l.get(0).isSwitch && l.get(0).isTerminal && !l.get(4).isTerminal);
        // Every entry's text, payloads included, has a mnemonic followed by a space.
        for (DexDisasm.Decoded d : l) assertTrue(d.text.indexOf(' ') > 0);
        // The same units without the fill-array payload, so the helpers read from a buffer that
        // ends at 0x1c.
        byte[] c = code(0x002b, 0x0004, 0x0000, 0x000e, 0x0100, 0x0002, 0x000a, 0x0000, 0x0003, 0x0000, 0x0004, 0x0000,
                0x002c, 0x0006, 0x0000, 0x0026, 0x000d, 0x0000,
                0x0200, 0x0002, 0xfffb, 0xffff, 0x0064, 0x0000, 0xfff4, 0xffff, 0xfff1, 0xffff);
        // The packed table at unit 4 holds the relative targets 3 and 4, and its first key, read
        // by packedFirstKey, is 10.
        assertArrayEquals(new long[]{3, 4}, DexDisasm.packedSwitch(c, 4));
        assertEquals(10, DexDisasm.packedFirstKey(c, 4));
        // Keys and targets are read as signed 32-bit values, so 0xfffffffb gives -5, and the
        // targets that follow the keys, 0xfffffff4 and 0xfffffff1, give -12 and -15.
        assertArrayEquals(new long[]{-5, 100}, DexDisasm.sparseSwitchKeys(c, 0x12));
        assertArrayEquals(new long[]{-12, -15}, DexDisasm.sparseSwitchTargets(c, 0x12, 2));
        // A helper returns null when the identifier at the address is the wrong kind, or when the
        // address lies past the code.
        assertNull(DexDisasm.packedSwitch(c, 0x12));
        assertNull(DexDisasm.sparseSwitchKeys(c, 4));
        assertNull(DexDisasm.packedSwitch(c, 0x7fff));

        // The CFG takes each switch's case targets relative to the switch.
        CfgBuilder.Cfg g = CfgBuilder.build(l.toArray(new DexDisasm.Decoded[0]), c);
        assertArrayEquals(new long[]{3, 4}, g.switchTargets.get(0L));
        // 0xc - 12 = 0 and 0xc - 15 = -3, so the targets are not limited to the code's range.
        assertArrayEquals(new long[]{0, -3}, g.switchTargets.get(0xcL));
        assertEquals(3, g.edges.stream().filter(e -> e.from == 0 && !e.label.equals("fall")).count());
    }

    @Test
    public void codeCutOffInsideAnInstructionOrPayloadDoesNotThrow() {
        // In each case only the complete return-void comes out, and the cut-off tail produces no
        // entry and no exception.
        assertEquals(1, dis(0x000e, 0x0014, 0x0001).size());                  // const needs 3 units
        assertEquals(1, dis(0x000e, 0x0300, 0x0004, 0xffff, 0xffff).size());  // array payload far too long
        assertEquals(1, new DexDisasm(code(0x000e), 5).disassemble().size());  // count past the bytes
    }
}
