/*
 * Builds the app's single screen in code: a title bar, a row of three action buttons and a content
 * frame that swaps between a feature menu and the views returned by `Screens`. A file picked
 * through the Storage Access Framework is read fully into memory and stored in the static
 * `AppState` fields, along with the result of `AnalysisEngine.analyze`. Export writes
 * `AppState.currentBytes` back out through a create-document picker. `onCreate` runs its steps in
 * a fixed order: crash handler, permission request, launcher registration, UI build, plugin
 * seeding, then the legal dialog.
 */
package com.evrevio;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.evrevio.engine.AnalysisEngine;
import com.evrevio.ui.AppState;
import com.evrevio.ui.PluginManager;
import com.evrevio.ui.Screens;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends ComponentActivity {

    private TextView titleBar;
    private FrameLayout content;

    private ActivityResultLauncher<String> openDoc;
    private ActivityResultLauncher<String> createDoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before `super.onCreate`, so any uncaught exception on any thread from here on
        // appends a timestamped stack trace to crash.log in the app-specific external files
        // directory. It then kills the process without passing the exception on to the previous
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.File f = new java.io.File(getExternalFilesDir(null), "crash.log");
                // The second argument `true` opens the file in append mode, so each crash adds a
                // new block below the earlier ones.
                java.io.FileOutputStream os = new java.io.FileOutputStream(f, true);
                os.write(("==== " + new java.util.Date() + " ====\n" + android.util.Log.getStackTraceString(e) + "\n").getBytes("UTF-8"));
                os.close();
            } catch (Exception ignore) {}
            // Write errors are swallowed by the empty catch above, so the process is killed even
            // when logging fails.
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        super.onCreate(savedInstanceState);

        // 动态申请外部存储权限（Android ≤9）
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P
                && androidx.core.content.ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so the setup below runs whether or not the permission
            // is granted. It is only made on API 28 and lower, and only when the permission is not
            // held yet.
            requestPermissions(
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // 注册文件打开 / 导出回调（SAF）
        openDoc = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onFilePicked);
        // Both launchers are registered here because androidx requires registration before the
        // activity is started. For the create-document launcher, the string passed to `launch` is
        // the suggested file name, not a MIME type.
        createDoc = registerForActivityResult(new ActivityResultContracts.CreateDocument("*/*"), this::onFileExport);

        // If `buildUi` throws, `seedBuiltin` is skipped and the error is only logged. The legal
        // dialog below is still shown either way.
        try {
            buildUi();
            PluginManager.seedBuiltin(this);
        } catch (Throwable e) {
            android.util.Log.e("EvreVio", "init failed", e);
        }
        // Shown after the UI is built, so the non-cancelable dialog sits over the menu.
        showLegalGate();
    }

    /**
     * Assigns `titleBar` and `content`, which `onFilePicked`, `showMenu` and `openScreen` use
     * later, so it must run before any of them.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // 标题栏
        titleBar = new TextView(this);
        titleBar.setText("EvreVio 逆向工坊");
        titleBar.setTextSize(20);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(dp(16), dp(14), dp(16), dp(14));
        titleBar.setBackgroundColor(0xFF0D47A1);
        titleBar.setTextColor(0xFFFFFFFF);
        root.addView(titleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 操作行：打开文件 / 导出文件 / 主菜单
        LinearLayout opRow = new LinearLayout(this);
        opRow.setOrientation(LinearLayout.HORIZONTAL);
        // A width of 0 with weight 1 on each of the three buttons splits the row into equal
        // thirds.
        opRow.addView(opBtn("打开文件", this::pickFile),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        opRow.addView(opBtn("导出文件", () -> {
            if (AppState.currentBytes == null) { Toast.makeText(this, "请先打开文件", Toast.LENGTH_SHORT).show(); return; }
            // `safeName` turns path-unsafe characters into underscores. For example, "a/b:c.so"
            // becomes the suggested name "EvreVio_a_b_c.so".
            createDoc.launch("EvreVio_" + safeName(AppState.currentName));
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        opRow.addView(opBtn("主菜单", this::showMenu),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(opRow);

        content = new FrameLayout(this);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(content);
        setContentView(root);
        showMenu();
    }

    /**
     * Styles a `TextView` as a flat button; a tap runs the given `Runnable` on the UI thread.
     */
    private TextView opBtn(String label, Runnable r) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(6), dp(10), dp(6), dp(10));
        tv.setBackgroundColor(0xFF1565C0);
        tv.setTextColor(0xFFFFFFFF);
        tv.setOnClickListener(v -> r.run());
        return tv;
    }

    private void pickFile() {
        openDoc.launch("*/*");
    }

    /**
     * `uri` is null when the user backs out of the picker.
     */
    private void onFilePicked(Uri uri) {
        if (uri == null) return;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            byte[] data = bos.toByteArray();
            // Bytes and name are replaced before analysis runs. If `analyze` throws, they already
            // hold the new file while `result` and `vm` keep their earlier values, and only the
            // error toast appears.
            AppState.currentBytes = data;
            AppState.currentName = queryName(uri);
            AppState.result = AnalysisEngine.analyze(data);
            // `vm` is cleared every time a new file is loaded.
            AppState.vm = null;
            // Shows the name and byte count, for example "EvreVio · lib.so (4096 B)".
            titleBar.setText("EvreVio · " + AppState.currentName + " (" + data.length + " B)");
            Toast.makeText(this, "分析完成: " + AppState.result.format
                    + " | 函数 " + AppState.result.functions.size()
                    + " 字符串 " + AppState.result.strings.size(), Toast.LENGTH_LONG).show();
            // Rebuilding the menu refreshes its "current" line and drops the no-file hint.
            showMenu();
        } catch (Exception e) {
            Toast.makeText(this, "读取失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the whole of `currentBytes` in one call. A null stream or no loaded data raises an
     * exception that ends in the failure toast. Try-with-resources skips `close` on a null
     * resource.
     */
    private void onFileExport(Uri uri) {
        if (uri == null) return;
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null || AppState.currentBytes == null) throw new IllegalStateException("无数据");
            out.write(AppState.currentBytes);
            out.flush();
            Toast.makeText(this, "已导出（含补丁后的字节）: " + uri.getLastPathSegment(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts from the URI's last path segment and replaces it with the provider's `DISPLAY_NAME`
     * when the cursor has that column. Query errors are ignored; if both sources give null, it
     * returns the literal fallback name.
     */
    private String queryName(Uri uri) {
        String name = uri.getLastPathSegment();
        try (android.database.Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = c.getString(idx);
            }
        } catch (Exception ignore) {}
        return name != null ? name : "文件";
    }

    /**
     * Null maps to "output.bin". Otherwise each of `\ / : * ? " < > |` becomes "_", and all other
     * characters are kept.
     */
    private static String safeName(String n) {
        if (n == null) return "output.bin";
        return n.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private void showMenu() {
        // Each row pairs a display label with the key that `openScreen` switches on.
        String[][] items = new String[][]{
                {"总览", "overview"},
                {"打开/导出文件（无格式限制）", "io"},
                {"容器解析（APK/ZIP/ELF 条目）", "container"},
                {"反汇编 / 指令视图", "disasm"},
                {"符号表", "symbols"},
                {"重定位", "reloc"},
                {"字符串", "strings"},
                {"交叉引用 / 数据引用", "xrefs"},
                {"跳转表恢复", "jump"},
                {"函数识别 / 栈帧参数恢复 / FLIRT 签名", "funcs"},
                {"机器码视图 / 代码编辑器", "machine"},
                {"进制编辑器（2/4/8/10/16）", "hex"},
                {"CFG / 流程图 / 逻辑图 / 控制流图", "cfg"},
                {"内存图", "memmap"},
                {"反编译器（类 C 伪代码）", "decompile"},
                {"调试器（attach/断点/单步/寄存器/dump）", "debug"},
                {"模拟执行 / Hook", "sim"},
                {"搜索（字符串 / 十六进制）", "search"},
                {"插件 / 模组", "plugins"},
                {"法律风险提示", "legal"},
        };
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(16), dp(12), dp(16), dp(24));

        TextView header = new TextView(this);
        header.setText("功能菜单");
        header.setTextSize(18);
        header.setTextColor(0xFF0D47A1);
        menu.addView(header);

        TextView cur = new TextView(this);
        cur.setText("当前: " + AppState.currentName
                + (AppState.currentBytes == null ? "" : " · " + AppState.currentBytes.length + " B")
                + (AppState.result == null ? "" : " · " + AppState.result.format));
        cur.setTextSize(13);
        cur.setTextColor(0xFF546E7A);
        menu.addView(cur);

        // The hint appears only while no file has been loaded.
        if (AppState.currentBytes == null) {
            TextView hint = new TextView(this);
            hint.setText("提示：先点顶部「打开文件」，任意文件（APK/DEX/ELF/其他二进制）均可真实解析。\n"
                    + "已具备：容器解析、DEX 全量反汇编、ELF 符号/重定位、字符串、Xref、函数/栈帧恢复、跳转表、CFG、反编译、DEX VM 调试器/模拟执行/Hook、进制编辑器、插件模组。");
            hint.setTextSize(13);
            hint.setTextColor(0xFF78909C);
            menu.addView(hint);
        }

        for (String[] p : items) {
            TextView item = new TextView(this);
            item.setText(p[0]);
            item.setTextSize(16);
            item.setPadding(dp(12), dp(12), dp(12), dp(12));
            item.setBackgroundColor(0xFFFFFFFF);
            item.setTextColor(0xFF212121);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6);
            item.setLayoutParams(lp);
            // The lambda captures this row `p`, so each item opens its own key.
            item.setOnClickListener(v -> openScreen(p[1]));
            menu.addView(item);
        }
        // The ScrollView lets the list scroll when all items do not fit on screen.
        ScrollView sv = new ScrollView(this);
        sv.addView(menu);
        // Clears whatever screen was showing, so the menu replaces it rather than stacking on top.
        content.removeAllViews();
        content.addView(sv);
    }

    /**
     * Builds a fresh view on each call. Both "io" and any unknown key fall back to the overview
     * screen.
     */
    private void openScreen(String key) {
        View v;
        switch (key) {
            case "overview": v = Screens.overview(this); break;
            case "io": v = Screens.overview(this); break;
            case "container": v = Screens.container(this); break;
            case "disasm": v = Screens.disasm(this); break;
            case "symbols": v = Screens.symbols(this); break;
            case "reloc": v = Screens.reloc(this); break;
            case "strings": v = Screens.strings(this); break;
            case "xrefs": v = Screens.xrefs(this); break;
            case "jump": v = Screens.jumpTables(this); break;
            case "funcs": v = Screens.functions(this); break;
            case "machine": v = Screens.machineCode(this); break;
            case "hex": v = Screens.hex(this); break;
            case "cfg": v = Screens.cfg(this); break;
            case "memmap": v = Screens.memMap(this); break;
            case "decompile": v = Screens.decompile(this); break;
            case "debug": v = Screens.debug(this); break;
            case "sim": v = Screens.sim(this); break;
            case "search": v = Screens.search(this); break;
            case "plugins": v = Screens.plugins(this); break;
            case "legal": v = Screens.legal(this); break;
            default: v = Screens.overview(this);
        }
        content.removeAllViews();
        content.addView(v);
    }

    private void showLegalGate() {
        // Once the positive button has set `hasLegalAgreed`, later calls return at once.
        if (AppState.hasLegalAgreed) return;
        // `setCancelable(false)` blocks back-button and outside-touch dismissal, so only one of
        // the two buttons can close the dialog. The negative button finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("法律风险与合规提示")
                .setMessage(
                        "本工具仅用于安全研究、教学及对自有/已授权程序的分析。\n\n"
                                + "反汇编、反编译、修改、调试、绕过他人软件保护，"
                                + "可能违反软件许可协议与所在地法律法规（如著作权法、计算机安全法规）。\n\n"
                                + "未经授权使用本工具产生的任何后果由使用者自行承担。\n\n"
                                + "本应用完全离线运行，不联网上传任何文件。")
                .setCancelable(false)
                .setPositiveButton("我已阅读并同意，仅用于合法用途", (d, w) -> AppState.hasLegalAgreed = true)
                .setNegativeButton("不同意（退出）", (d, w) -> finish())
                .show();
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest integer. For example,
     * at density 2.75, dp(16) gives 16 × 2.75 = 44 px.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
