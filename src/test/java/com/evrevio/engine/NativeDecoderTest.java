package com.evrevio.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** x86-64 prefixes and operands and AArch64 adrp/adr, checked against objdump. */
public class NativeDecoderTest {

    static String listing(List<?> l) {
        StringBuilder sb = new StringBuilder();
        for (Object o : l) {
            if (o instanceof X86Disasm.Ins) { X86Disasm.Ins i = (X86Disasm.Ins) o; sb.append(Long.toHexString(i.addr)).append(' ').append(i.len).append(' ').append(i.text).append('\n'); }
            else { ArmDisasm.Ins i = (ArmDisasm.Ins) o; sb.append(Long.toHexString(i.addr)).append(' ').append(i.text).append('\n'); }
        }
        return sb.toString();
    }

    @Test
    public void x86PrefixesCountOnceAndRexPicksTheRegisters() {
        byte[] code = {0x41, 0x57, 0x55, 0x48, (byte) 0x89, (byte) 0xf3, 0x48, (byte) 0x83, (byte) 0xec, 0x68,
                (byte) 0xf3, 0x0f, 0x1e, (byte) 0xfa, 0x49, (byte) 0xbc, 1, 2, 3, 4, 5, 6, 7, 8,
                0x0f, (byte) 0x84, 0x10, 0, 0, 0, 0x41, 0x5f, (byte) 0xc3};
        assertEquals("1000 2 push    r15\n1002 1 push    rbp\n1003 3 mov     rbx, rsi\n1006 4 sub     rsp, 0x68\n"
                + "100a 4 endbr64\n100e 10 mov     r12, 0x807060504030201\n1018 6 je     0x102e\n"
                + "101e 2 pop     r15\n1020 1 ret\n", listing(X86Disasm.disasm(code, 0x1000, 0x1000, 0x1000 + code.length)));
    }

    @Test
    public void x86OperandsTakeTheirSibRexBaseOrderAndImmediates() {
        byte[] code = {0x41, (byte) 0x8b, 0x45, 0x08, (byte) 0x83, 0x7d, (byte) 0xf8, 0x05, 0x33, 0x45, (byte) 0xf8,
                0x2b, 0x45, (byte) 0xf8, 0x0f, (byte) 0xb6, 0x45, (byte) 0xf8, (byte) 0x89, 0x54, (byte) 0x8c, (byte) 0x88,
                0x0f, (byte) 0x8c, 0, 0, 0, 0, (byte) 0xc3};
        assertEquals("1000 4 mov     eax, [r13+0x8]\n1004 4 cmp     [rbp-0x8], 0x5\n1008 3 xor     eax, [rbp-0x8]\n"
                + "100b 3 sub     eax, [rbp-0x8]\n100e 4 movzx   eax, [rbp-0x8]\n1012 4 mov     [rsp+rcx*4-0x78], edx\n"
                + "1016 6 jl     0x101c\n101c 1 ret\n", listing(X86Disasm.disasm(code, 0x1000, 0x1000, 0x1000 + code.length)));
    }

    @Test
    public void adrpAndAdrTakeImmhiAboveImmlo() {
        int[] words = {0xB0000021, 0xF0FFFFE2, 0x30FFFFE3};
        byte[] code = new byte[12];
        for (int i = 0; i < 3; i++) for (int k = 0; k < 4; k++) code[4 * i + k] = (byte) (words[i] >> (8 * k));
        assertEquals("1000 adrp    x1, 0x6000\n1004 adrp    x2, 0x0\n1008 adr     x3, 0x1005\n",
                listing(ArmDisasm.disasmA64(code, 0x1000, 0x1000, 0x100c)));
    }
}
