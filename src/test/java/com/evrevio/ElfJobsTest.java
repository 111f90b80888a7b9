/*
 * Opens the two gcc-built ELF samples and checks each analysis screen's text: symbols, strings,
 * relocations, disassembly, function and signature detection, jump tables, the memory map, hex
 * editing with export, and search. A few assertions call engine classes directly with small
 * hand-built inputs whose results can be worked out by hand.
 */
package com.evrevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.EditText;

import com.evrevio.engine.FuncAnalyzer;
import com.evrevio.engine.Models;
import com.evrevio.engine.SigMatch;
import com.evrevio.engine.StringFinder;
import com.evrevio.ui.AppState;
import com.evrevio.views.HexView;
import com.evrevio.views.MemMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The ELF jobs on sample-x86_64.elf and sample-aarch64.elf (sample.c through gcc), through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ElfJobsTest {

    /**
     * A fresh app with the legal dialog accepted and the x86-64 sample open.
     */
    static AppDriver x86() throws Exception { return AppDriver.start(true).open("sample-x86_64.elf"); }

    @Test
    public void symbolsCarryTheirNamesWhateverTheTableOrder() throws Exception {
        String t = x86().menu("符号表").text();
        // Columns: address, padded name, size and symbol type; type 2 is STT_FUNC in ELF.
        assertTrue(t, t.contains("0x00401179  main                                     size=55 type=2"));
        assertTrue(t, t.contains("0x00401126  twice                                    size=4 type=2"));
        assertTrue(t, t.contains("0x00000000  printf@GLIBC_2.2.5"));   // undefined, in .symtab
        assertTrue(t, t.contains("0x00000000  printf                                   size=0 type=2")); // .dynsym
        t = x86().menu("字符串").text();
        assertTrue(t, t.contains("  twice\n  printf@GLIBC_2.2.5\n")); // from .strtab
        // The two leading NULs put "hello" at index 2, so both bases grow by 2: offset 0x200
        // becomes 0x202 and address 0x1200 becomes 0x1202.
        Models.StrRef s = StringFinder.scanSection("\0\0hello".getBytes(), 0x200, 0x1200, 4).get(0);
        assertEquals("hello 0x202 0x1202", s.value + " 0x" + Long.toHexString(s.offset) + " 0x" + Long.toHexString(s.addr));
    }

    @Test
    public void relocationsNameTheSymbolOfTheirLinkedTable() throws Exception {
        String t = x86().menu("重定位").text();
        // Type 7 on x86-64 is R_X86_64_JUMP_SLOT; the name comes from the symbol table linked to
        // the relocation section.
        assertTrue(t, t.contains("0x00404000  type=7 symbol=printf addend=0"));
        t = AppDriver.start(true).open("sample-aarch64.elf").menu("重定位").text();
        assertTrue(t, t.contains("0x00002010  type=1026 symbol=__gmon_start__ addend=0"));
        assertTrue(t, t.contains("0x00002020  type=1026 symbol=printf addend=0"));
        // Every AArch64 relocation must carry the name for its number: 1025 GLOB_DAT, 1026
        // JUMP_SLOT, and any other RELATIVE.
        for (Models.Relocation x : AppState.result.relocations)
            assertEquals(x.type == 1025 ? "R_AARCH64_GLOB_DAT" : x.type == 1026 ? "R_AARCH64_JUMP_SLOT" : "R_AARCH64_RELATIVE", x.typeName);
    }

    @Test
    public void x86ListingGoesPastEachReturnWithObjdumpLengths() throws Exception {
        String t = x86().menu("反汇编").text();
        // Addresses advance by each encoded length: mov r9, rdx at 0x401042 takes 3 bytes, so pop
        // rsi is at 0x401045.
        assertTrue(t, t.contains("00401042  mov     r9, rdx\n  00401045  pop     rsi\n"));
        // Decoding continues after the ret at 0x401129 into the next function at 0x40112A.
        assertTrue(t, t.contains("00401129  ret\n  0040112A  add     edi, esi\n  0040112C  lea     eax, [rdi+rdx*1]\n"));
        assertTrue(t, t.contains("00401141  mov     [rsp+rcx*4-0x78], edx\n"));
        assertTrue(t, t.contains("00401130  sub     rsp, 0x30\n  00401134  mov     edx, 0x0\n"));
        assertTrue(t, t.contains("00401179  push    rbp\n  0040117A  push    rbx\n  0040117B  sub     rsp, 0x8\n"));
        assertTrue(t, t.contains("0040119F  call    0x401030\n  004011A4  mov     eax, 0x0\n"));
    }

    @Test
    public void aarch64ListingGoesPastEachReturn() throws Exception {
        String t = AppDriver.start(true).open("sample-aarch64.elf").menu("反汇编").text();
        // AArch64 instructions are 4 bytes, so the ret at 0x764 is followed by 0x768.
        assertTrue(t, t.contains("00000764  ret\n  00000768  sub    sp, sp, #0xa0\n"));
        assertTrue(t, t.contains("000007C0  stp    x29, x30, [sp, #-0x20]!\n"));
        assertTrue(t, t.contains("00000788  cmp     w1, #0x28\n"));
        assertTrue(t, t.contains("000007E0  ldr    x2, [x20, #0x0]\n"));
        assertTrue(t, t.contains("000007E8  adrp    x0, 0x0\n"));
        assertTrue(t, t.contains("000007FC  ldp    x29, x30, [sp], #0x20\n  00000800  ret\n"));
    }

    @Test
    public void functionsGetFramesAndLibrarySignaturesOnBothArchitectures() throws Exception {
        String t = x86().menu("函数识别").text();
        assertTrue(t, t.contains("main                                         @0x00401179"));
        assertTrue(t, t.contains("x86-64 | saved_regs=2 | frame=0x0"));
        assertTrue(t, t.contains("FLIRT匹配: FLIRT match: _start (x86-64 crt1)"));
        assertTrue(t, t.contains("FLIRT 式库函数签名匹配命中: 1 个"));
        t = AppDriver.start(true).open("sample-aarch64.elf").menu("函数识别").text();
        // frame=0xa0 matches the sub sp, sp, #0xa0 that opens this function at 0x768.
        assertTrue(t, t.contains("frame                                        @0x00000768 size=0x58\n      帧/参数: AArch64 | saved_regs=0 | frame=0xa0"));
        assertTrue(t, t.contains("main                                         @0x000007C0 size=0x44\n      帧/参数: AArch64 | saved_regs=4 | frame=0x0"));
        assertTrue(t, t.contains("FLIRT匹配: FLIRT match: _start (AArch64 crt1)"));
        assertTrue(t, t.contains("FLIRT 式库函数签名匹配命中: 1 个"));
        byte[] start = {0x31, (byte) 0xed, 0x49, (byte) 0x89};   // the first bytes of _start, at the end of the code
        // The same four bytes give no signature with 0 as the last argument, but the crt1 name
        // with 34.
        assertEquals(null, SigMatch.match(start, 0x1000, 0x1000, 0));
        assertEquals("_start (x86-64 crt1)", SigMatch.match(start, 0x1000, 0x1000, 34));
    }

    @Test
    public void jumpTableIsRecoveredFromRodata() throws Exception {
        String t = x86().menu("跳转表").text();
        // Four 32-bit entries in .rodata at 0x402004 resolve to four code addresses.
        assertTrue(t, t.contains("表 @0x00402004 模式= 条目=4\n    目标: 0x00401126 0x0040112A 0x00401130 0x00401179"));
        // Offsets from each entry back to code before the table are negative.
        byte[] rel = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(-0xff0).putInt(-0xfe4).putInt(-0xfd8).array();
        // Each target is the entry's own address plus its offset: 0x2000-0xff0 = 0x1010,
        // 0x2004-0xfe4 = 0x1020 and 0x2008-0xfd8 = 0x1030. The zero fourth entry would give
        // 0x200C, outside the 0x100 code bytes at 0x1000, and no fourth target is expected.
        Models.JumpTable jt = FuncAnalyzer.recoverJumpTables(new byte[0x100], 0x1000, rel, 0x2000, null).get(0);
        assertArrayEquals(new long[]{0x1010, 0x1020, 0x1030}, jt.targets);
    }

    @Test
    public void memoryMapDrawsTheSections() throws Exception {
        AppDriver app = x86().menu("内存图");
        MemMapView v = AppDriver.first(app.root(), MemMapView.class);
        assertTrue(v.getMeasuredHeight() > 200);
        Canvas c = new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        // The view is laid out to the canvas size before drawing.
        v.layout(0, 0, 1000, 800);
        v.draw(c);
        ShadowLegacyCanvas sc = (ShadowLegacyCanvas) shadowOf(c);
        assertTrue(sc.getRectPaintHistoryCount() > 20); // the file bar and each section in the file
        assertTrue(app.text().contains("内存图：按文件偏移绘制节区/区块分布"));
    }

    @Test
    public void hexEditorLabelsRowsPatchesAndExportWritesThePatch() throws Exception {
        AppDriver app = x86().menu("机器码视图");
        // Rows hold 8 bytes, so the labels go 000000, 000008.
        assertTrue(app.text().contains("文件 15912 字节") && app.text().contains("\n000000  \n000008  \n"));
        app.menu("进制编辑器");
        HexView hv = AppDriver.first(app.root(), HexView.class);
        String t = app.text();
        // The first row is the ELF magic 7F 45 4C 46, then class 2, data 1 and version 1.
        assertTrue(t, t.contains("\n000000  \n000008  \n") && t.contains("7F 45 4C 46 02 01 01 00 \n00 00 00 00 00 00 00 00 "));
        // The first EditText inside the hex view is the patch value field.
        AppDriver.first(hv, EditText.class).setText("10");
        app.click("补丁到当前位置");
        assertTrue(ShadowToast.getTextOfLatestToast().equals("已写入 0x0 = 10")); // decimal, as in the hint's 65
        AppDriver.first(hv, EditText.class).setText("0x41");
        app.click("补丁到当前位置");
        assertTrue(ShadowToast.getTextOfLatestToast().equals("已写入 0x0 = 65"));
        // After the 2 button and one screen down, rows start at 0x10 and bytes show in binary: 02
        // 00 3E 00, the ELF type and machine fields.
        app.click("2").click("下翻一屏");
        t = app.text();
        assertTrue(t, t.contains("\n000010  \n000018  \n") && t.contains("00000010 00000000 00111110 00000000 "));

        File out = File.createTempFile("export", ".bin");
        app.click("导出文件");
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(app.activity).getNextStartedActivityForResult();
        // Answers the save picker with a file Uri, as open() does for the open picker.
        shadowOf(app.activity).receiveResult(req.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(out)));
        AppDriver.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导出（含补丁后的字节）"));
        byte[] b = Files.readAllBytes(out.toPath());
        // The exported bytes equal the in-memory bytes, patch included.
        assertArrayEquals(AppState.currentBytes, b);
        assertEquals(0x41, b[0]);
    }

    @Test
    public void searchFindsStringsAndHexPatterns() throws Exception {
        AppDriver app = x86().menu("搜索");
        EditText q = AppDriver.first(app.root(), EditText.class);
        // An empty query only prompts for input.
        app.click("搜索");
        assertTrue(app.text().contains("请输入关键词"));
        q.setText("7f 45 4c");
        // Space-separated hex is matched as bytes, so 7f 45 4c is found at offset 0.
        assertTrue(app.click("搜索").text().contains("匹配 1 处:\n  0x00000000\n"));
        q.setText("ELF");
        // Plain text matches its ASCII bytes, so ELF is found at offset 1, after 0x7F.
        assertTrue(app.click("搜索").text().contains("匹配 1 处:\n  0x00000001\n"));
    }
}
