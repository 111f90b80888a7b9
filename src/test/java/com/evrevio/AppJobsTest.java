package com.evrevio;

import static org.junit.Assert.assertTrue;

import com.evrevio.ui.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Overview, container, legal, other inputs, export without a file and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void overviewAndIoShowTheOpenedFile() throws Exception {
        AppDriver app = AppDriver.start(true);
        assertTrue(app.menu("总览").text().contains("尚未分析文件。"));
        File f = AppDriver.resource("sample-x86_64.elf");
        for (String item : new String[]{"总览", "打开/导出文件"}) {
            String t = app.open(f).menu(item).text();
            assertTrue(t, t.contains("文件: " + f.getName() + "\n大小: " + f.length() + " bytes\n识别格式: ELF\n"
                    + "架构: x86-64 (EM_X86_64)\n入口: 0x401040\n"));
            assertTrue(t, t.contains("符号: ") && t.contains("函数: 11\n"));
        }
        assertTrue(app.open("sample.dex").menu("总览").text().contains("摘要: DEX v35 | classes: "));
    }

    @Test
    public void apkEntriesAreListedAndItsDexAndSoReachTheScreens() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            String[][] entries = {{"AndroidManifest.xml", null}, {"classes.dex", "sample.dex"},
                    {"lib/arm64-v8a/libx.so", "sample-aarch64.elf"}, {"res/raw/a.txt", null}};
            for (String[] e : entries) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1] == null ? "data".getBytes() : Files.readAllBytes(AppDriver.resource(e[1]).toPath()));
            }
        }
        File apk = File.createTempFile("sample", ".apk");
        Files.write(apk.toPath(), bos.toByteArray());
        AppDriver app = AppDriver.start(true).open(apk);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分析完成: ZIP | 函数 16 "));
        String t = app.menu("容器解析").text();
        assertTrue(t, t.contains("条目 4 个") && t.contains("  classes.dex\n  lib/arm64-v8a/libx.so\n  res/raw/a.txt\n"));
        assertTrue(app.menu("反编译器").text().contains("static_field@0x1 = v0;"));
        assertTrue(app.menu("交叉引用").text().contains("[call] "));
        assertTrue(app.menu("符号表").text().contains("0x000007C0  main "));
        assertTrue(app.menu("反汇编").text().contains("000007C0  stp    x29, x30, [sp, #-0x20]!"));
        app.menu("调试器");
        for (int i = 0; i < 3; i++) app.click("选择下一个有 code 的方法");
        assertTrue(app.click("attach").text().contains("[attach] LSample;->calcI() regs=3 ins=0"));
    }

    @Test
    public void peAndRawInputsGetTheirHints() throws Exception {
        File pe = File.createTempFile("sample", ".exe"), raw = File.createTempFile("sample", ".bin");
        Files.write(pe.toPath(), "MZ\u0090\u0000 this program".getBytes("ISO-8859-1"));
        Files.write(raw.toPath(), "plain text file\0ABCD 1234".getBytes());
        AppDriver app = AppDriver.start(true).open(pe);
        assertTrue(app.menu("总览").text().contains("提示: PE 解析：仅识别魔数"));
        assertTrue(app.open(raw).menu("总览").text().contains("识别格式: RAW\n"));
        assertTrue(app.text().contains("提示: RAW 模式：仅提供字节/字符串/进制视图") && app.text().contains("字符串: 2\n"));
        assertTrue(app.menu("字符串").text().contains("  ABCD 1234\n"));
    }

    @Test
    public void legalPageExportWithoutAFileAndTheCrashLog() throws Exception {
        AppDriver app = AppDriver.start(true);
        assertTrue(app.menu("法律风险提示").text().contains("法律风险与合规提示（务必阅读）"));
        app.click("导出文件");
        assertTrue(ShadowToast.getTextOfLatestToast().equals("请先打开文件"));
        assertTrue(AppState.currentBytes == null);

        File log = new File(app.activity.getExternalFilesDir(null), "crash.log");
        log.delete();
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        try {
            h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (Throwable processKilled) { // killProcess may end the process differently under the host
        }
        String s = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(s, s.startsWith("==== ") && s.contains("java.lang.IllegalStateException: boom"));
    }
}
