package com.evrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.evrevio.engine.AnalysisEngine;
import com.evrevio.engine.DexParser;
import com.evrevio.engine.DexVm;
import com.evrevio.engine.Models;
import com.evrevio.ui.AppState;
import com.evrevio.views.CfgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The DEX jobs on sample.dex (Sample.java through D8), through the screens. */
@RunWith(RobolectricTestRunner.class)
public class DexJobsTest {

    static Models.AnalysisResult analyze() throws Exception {
        return AnalysisEngine.analyze(Files.readAllBytes(AppDriver.resource("sample.dex").toPath()));
    }

    @Test
    public void analysisFindsFunctionsXrefsAndPseudocode() throws Exception {
        Models.AnalysisResult r = analyze();
        assertEquals("DEX", r.format);
        assertEquals(5, r.functions.size());
        Models.Function use = r.functions.get(4);
        assertEquals("LSample;->useLjava/lang/Object;([Ljava/lang/Object;I)", use.name);
        assertEquals(24, use.dexInsns.size());
        // Each xref kind must appear at least once across the whole result.
        for (String kind : new String[]{"call", "string", "type", "field", "branch"}) {
            boolean found = false;
            for (Models.Xref x : r.xrefs) found |= x.type.equals(kind);
            assertTrue(kind, found);
        }
        assertTrue(r.strings.stream().anyMatch(s -> s.value.equals("hello")));
        // The pseudocode gives the string pool index in hex after the literal.
        assertTrue(use.pseudocode, use.pseudocode.contains("v0 = \"hello\"; // string@0x12"));
    }

    @Test
    public void decompilerScreenPrintsEachReadWriteGroup() throws Exception {
        String t = AppDriver.start(true).open("sample.dex").menu("反编译器").text();
        assertTrue(t, t.contains("static_field@0x1 = v0;"));            // sput-boolean
        assertTrue(t, t.contains("v0 = static_field@0x1;"));            // sget-boolean
        assertTrue(t, t.contains("v8 = v8[v9];"));                      // aget-object
        assertTrue(t, t.contains("v7->field@0x0 = v9;"));               // iput
        assertTrue(t, t.contains("invoke-static/range(v1, v2, v3, v4, v5, v6) -> LSample;->sumI(IIIIII);"));
        assertTrue(t, t.contains("invoke-direct(v8, v0) -> Ljava/lang/StringBuilder;-><init>V(Ljava/lang/String;);"));
        assertTrue(t, t.contains("v2 = v0 add lit;"));                  // add-int/lit8
        // No method may fall back to the failure text.
        assertTrue(t, !t.contains("反编译失败"));
    }

    @Test
    public void cfgScreenDrawsSwitchCasesAndRedFalseEdges() throws Exception {
        AppDriver app = AppDriver.start(true).open("sample.dex").menu("CFG");
        String t = app.text();
        // The CFG screen opens on the switch method $swI(I), which has 9 blocks and 8 edges.
        assertTrue(t, t.contains("函数: LSample;->$swI(I)\n基本块: 9 边: 8"));
        CfgView v = AppDriver.first(app.root(), CfgView.class);
        assertTrue(v.getMeasuredHeight() > 400);
        // The shadow canvas records every call, so the drawing can be inspected without pixels.
        Canvas c = new Canvas(Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowLegacyCanvas sc = (ShadowLegacyCanvas) shadowOf(c);
        int red = 0, blocks = 0;
        // Counts drawn lines whose paint has the false-edge colour.
        for (int i = 0; i < sc.getLinePaintHistoryCount(); i++)
            if (sc.getDrawnLine(i).paint.getColor() == Color.parseColor("#C62828")) red++;
        // Each block label starts with its 0x address, so 9 such texts mean 9 blocks drawn.
        for (int i = 0; i < sc.getTextHistoryCount(); i++) if (sc.getDrawnTextEvent(i).text.startsWith("0x")) blocks++;
        assertEquals(3, red); // one fall edge: its line and two arrowhead strokes
        assertEquals(9, blocks);
    }

    /** Picks calc() in 调试器 and attaches. */
    static AppDriver attachCalc() throws Exception {
        AppDriver app = AppDriver.start(true).open("sample.dex").menu("调试器");
        for (int i = 0; i < 3; i++) app.click("选择下一个有 code 的方法");
        assertTrue(app.text().contains("选中: LSample;->calcI()"));
        return app.click("attach");
    }

    /**
     * regs[1] of the bottom frame, as a string for easy comparison.
     */
    static String v1() { DexVm.Frame f = AppState.vm.stack.get(0); return f.regs[1] + ""; }

    @Test
    public void debuggerStepsCalcAsJavaDoesAndResumesToABreakpoint() throws Exception {
        AppDriver app = attachCalc();
        StringBuilder seen = new StringBuilder();
        // At most 40 steps; the loop ends early once the VM stops running.
        for (int i = 0; i < 40 && AppState.vm.running; i++) {
            String before = v1();
            app.click("单步 step");
            // Records v1 only when a step changed it, giving the sequence of its values.
            if (!v1().equals(before)) seen.append(v1()).append(' ');
        }
        assertEquals("finished", AppState.vm.lastEvent);
        assertEquals("1 3 2 8 6 30 27 ", seen.toString()); // c = 1, then d and c of each pass
        // The register view shows v1 in hex and decimal: 0x1b is 27.
        assertTrue(app.text().contains("v1 = 1b  27"));

        // A second attach restarts calc() from its first instruction.
        app.click("attach");
        for (int i = 0; i < 6; i++) app.click("单步 step"); // to mul-int, the instruction at unit 8
        app.click("设置断点");
        assertTrue(app.text().contains("[断点] 已设置 @unit 8"));
        // Stepping once moves past unit 8, so resume stops only when a later pass reaches it
        // again, with v1 at 2.
        app.click("单步 step").click("继续 resume");
        assertTrue(app.text(), app.text().contains("[resume] breakpoint @8"));
        assertEquals("2", v1());
        app.click("pseudocode 视图").click("寄存器").click("dump");
        assertTrue(app.text().contains("--- VM dump ---"));
    }

    @Test
    public void hookFiresOnStepAndResetClearsTheVm() throws Exception {
        AppDriver app = attachCalc();
        // Five steps leave pc at unit 6, where the hook is then registered.
        for (int i = 0; i < 5; i++) app.click("单步 step");
        app.menu("模拟执行").click("注册 Hook");
        app.click("step 触发 Hook");
        String t = app.text();
        // The hook fires on the add-int/lit8 at unit 6 and prints its disassembly.
        assertTrue(t, t.contains("Hook 已注册 @unit 6") && t.contains("[Hook] 0x6 add-int/lit8 v2, v0, #2"));
        app.click("重置 VM");
        assertTrue(app.text().contains("VM 已重置"));
        assertTrue(AppState.vm.stack.isEmpty() && !AppState.vm.running);
        app.open("sample-x86_64.elf").menu("调试器").click("attach"); // calc() stays picked from sample.dex
        // Attach then answers with 请先选择方法.
        assertTrue(app.text().contains("请先选择方法"));
    }

    @Test
    public void xrefsAndStringsScreensListThePools() throws Exception {
        AppDriver app = AppDriver.start(true).open("sample.dex");
        String x = app.menu("交叉引用").text();
        assertTrue(x, x.contains("[call] ") && x.contains("[field] ") && x.contains("data/string 引用: 1"));
        String s = app.menu("字符串").text();
        assertTrue(s, s.contains("  hello\n"));
    }

    @Test
    public void classInterfacesAreReadAsTwoByteTypeIndexes() throws Exception {
        byte[] b = Files.readAllBytes(AppDriver.resource("sample.dex").toPath());
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int list = 0; // the (IIIIII) type_list of sum(), given to Sample as its interface list
        // 0x48 and 0x4c in the DEX header are the proto_ids size and offset; each proto_id is 12
        // bytes, with parameters_off at +8, and a type_list starts with its u4 size.
        for (int i = 0; i < bb.getInt(0x48); i++) {
            int off = bb.getInt(bb.getInt(0x4c) + i * 12 + 8);
            if (off != 0 && bb.getInt(off) == 6) list = off;
        }
        // 0x64 holds class_defs_off, and +12 in a class_def is interfaces_off, so the first class
        // now claims the six-entry list as its interfaces.
        bb.putInt(bb.getInt(0x64) + 12, list);
        DexParser p = new DexParser(b);
        assertTrue(p.parse());
        // Each of the six u2 entries must resolve to I.
        assertEquals("[I, I, I, I, I, I]", p.classes.get(0).interfaces.toString());
    }
}
