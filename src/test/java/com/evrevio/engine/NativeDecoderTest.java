/*
 * Decodes fixed byte sequences with X86Disasm and ArmDisasm and checks them against a whole
 * expected listing. listing() renders each instruction as its hex address and text, plus the byte
 * length for x86. Each call passes a base of 0x1000 or 0x2000 twice, then that base plus the code
 * length, and the listed addresses start at that base. The Thumb test reuses DexDisasmTest.code
 * for its 16-bit units.
 */
package com.evrevio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** x86-64 prefixes and operands, AArch64 adrp/adr, Thumb and ARM fields, checked against objdump. */
public class NativeDecoderTest {

    /**
     * Only X86Disasm.Ins carries a length. Any other element is cast to ArmDisasm.Ins, so a list
     * of another type fails with a ClassCastException.
     */
    static String listing(List<?> l) {
        StringBuilder sb = new StringBuilder();
        for (Object o : l) {
            if (o instanceof X86Disasm.Ins) { X86Disasm.Ins i = (X86Disasm.Ins) o; sb.append(Long.toHexString(i.addr)).append(' ').append(i.len).append(' ').append(i.text).append('\n'); }
            else { ArmDisasm.Ins i = (ArmDisasm.Ins) o; sb.append(Long.toHexString(i.addr)).append(' ').append(i.text).append('\n'); }
        }
        return sb.toString();
    }

    /** Little-endian 32-bit words. */
    static byte[] words(int... w) {
        byte[] code = new byte[w.length * 4];
        // Byte k is w >> 8k, so 0xB0000021 becomes 21 00 00 B0.
        for (int i = 0; i < w.length; i++) for (int k = 0; k < 4; k++) code[4 * i + k] = (byte) (w[i] >> (8 * k));
        return code;
    }

    @Test
    public void x86PrefixesCountOnceAndRexPicksTheRegisters() {
        // The 0x41 prefix is counted once in push r15's length of 2, and its B bit raises register
        // 7 to r15. f3 0f 1e fa decodes as one four-byte endbr64. je's target is its end, 0x101e,
        // plus its 32-bit offset 0x10, giving 0x102e.
        byte[] code = {0x41, 0x57, 0x55, 0x48, (byte) 0x89, (byte) 0xf3, 0x48, (byte) 0x83, (byte) 0xec, 0x68,
                (byte) 0xf3, 0x0f, 0x1e, (byte) 0xfa, 0x49, (byte) 0xbc, 1, 2, 3, 4, 5, 6, 7, 8,
                0x0f, (byte) 0x84, 0x10, 0, 0, 0, 0x41, 0x5f, (byte) 0xc3};
        assertEquals("1000 2 push    r15\n1002 1 push    rbp\n1003 3 mov     rbx, rsi\n1006 4 sub     rsp, 0x68\n"
                + "100a 4 endbr64\n100e 10 mov     r12, 0x807060504030201\n1018 6 je     0x102e\n"
                + "101e 2 pop     r15\n1020 1 ret\n", listing(X86Disasm.disasm(code, 0x1000, 0x1000, 0x1000 + code.length)));
    }

    @Test
    public void x86OperandsTakeTheirSibRexBaseOrderAndImmediates() {
        // Memory operands print base, then index*scale, then displacement. A SIB with no base
        // carries a lone disp32, as in [rbx*8+0x2000], and 0x41 before 8b 45 08 turns the base
        // into r13. jl with a zero offset targets the next instruction, 0x101c.
        byte[] code = {0x41, (byte) 0x8b, 0x45, 0x08, (byte) 0x83, 0x7d, (byte) 0xf8, 0x05, 0x33, 0x45, (byte) 0xf8,
                0x2b, 0x45, (byte) 0xf8, 0x0f, (byte) 0xb6, 0x45, (byte) 0xf8, (byte) 0x89, 0x54, (byte) 0x8c, (byte) 0x88,
                0x0f, (byte) 0x8c, 0, 0, 0, 0, 0x48, (byte) 0x8b, 0x04, (byte) 0xdd, 0, 0x20, 0, 0,
                (byte) 0xff, 0x24, (byte) 0xfd, 0x18, 0x20, 0x40, 0, (byte) 0x83, 0x3c, (byte) 0x85, 0, 0x20, 0, 0, 0x05,
                (byte) 0x8b, 0x04, 0x25, 0x40, 0x10, 0x60, 0, (byte) 0xc3};
        assertEquals("1000 4 mov     eax, [r13+0x8]\n1004 4 cmp     [rbp-0x8], 0x5\n1008 3 xor     eax, [rbp-0x8]\n"
                + "100b 3 sub     eax, [rbp-0x8]\n100e 4 movzx   eax, [rbp-0x8]\n1012 4 mov     [rsp+rcx*4-0x78], edx\n"
                + "1016 6 jl     0x101c\n101c 8 mov     rax, [rbx*8+0x2000]\n1024 7 jmp     [rdi*8+0x402018]\n"
                + "102b 8 cmp     [rax*4+0x2000], 0x5\n1033 7 mov     eax, [0x601040]\n103a 1 ret\n", listing(X86Disasm.disasm(code, 0x1000, 0x1000, 0x1000 + code.length)));
    }

    @Test
    public void adrpAndAdrTakeImmhiAboveImmlo() {
        // immhi sits above the two immlo bits. For 0xB0000021, immhi 1 and immlo 1 make 5 pages,
        // so 0x1000 + 5 * 0x1000 = 0x6000. For adr at 0x1008, immhi all ones with immlo 1 makes
        // -3, giving 0x1005.
        byte[] code = words(0xB0000021, 0xF0FFFFE2, 0x30FFFFE3);
        assertEquals("1000 adrp    x1, 0x6000\n1004 adrp    x2, 0x0\n1008 adr     x3, 0x1005\n",
                listing(ArmDisasm.disasmA64(code, 0x1000, 0x1000, 0x100c)));
    }

    @Test
    public void thumbAndArmFieldsComeFromTheirOwnBits() {
        // b.eq at 0x1012 with imm8 1 lands at 0x1012 + 4 + 2 = 0x1018. The 32-bit pair 0xe92d
        // 0x4010 is left as .hword and takes four bytes.
        byte[] code = DexDisasmTest.code(0x1c48, 0x1e8a, 0x4449, 0x4798, 0x6848, 0x7088, 0xbf00, 0xbf08, 0x4688, 0xd001, 0xe92d, 0x4010, 0x4770);
        assertEquals("1000 adds    r0, r1, #1\n1002 subs    r2, r1, #2\n1004 add    r1, r9\n1006 blx     r3\n"
                + "1008 ldr     r0, [r1, #0x4]\n100a strb    r0, [r1, #0x2]\n100c nop\n100e it      eq\n1010 mov    r8, r1\n"
                + "1012 b.eq    0x1018\n1014 .hword  0xe92d, 0x4010\n1018 bx      r14\n",
                listing(ArmDisasm.disasmThumb(code, 0x1000, 0x1000, 0x1000 + code.length)));
        code = words(0xe92d4010, 0xe24dd008, 0xe1a04001, 0xe5940004, 0xe5841008, 0xe0810002, 0xe0410002, 0xe3a05010,
                0xe12fff33, 0xe28dd008, 0xe8bd8010);
        List<ArmDisasm.Ins> l = ArmDisasm.disasmArm(code, 0x2000, 0x2000, 0x2000 + code.length);
        assertEquals("2000 push    {r4, r14}\n2004 sub     sp, sp, #0x8\n2008 mov     r4, r1\n200c ldr     r0, [r4, #0x4]\n"
                + "2010 str     r1, [r4, #0x8]\n2014 add     r0, r1, r2\n2018 sub     r0, r1, r2\n201c mov     r5, #0x10\n"
                + "2020 blx     r3\n2024 add     sp, sp, #0x8\n2028 pop     {r4, r15}\n", listing(l));
        // The flags come from the decoded words: the push marks a prologue, blx r3 a call, and the
        // pop that includes r15 a return.
        assertTrue(l.get(0).isPrologue && l.get(8).isCall && l.get(10).isRet);
    }
}
