/*
 * Manages plugins kept in the app's external plugins/ directory. seedBuiltin copies bundled asset
 * plugins there, and listPlugins lists that directory plus the assets for display. loadAndRun
 * loads one file with a DexClassLoader, instantiates the fixed entry class, and keeps it in a
 * shared static list when it implements Plugin. Every failure is reported as a returned message,
 * never thrown.
 */
package com.evrevio.ui;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** 插件系统（按规范约定加载 {@code com.evrevio.plugins.SamplePlugin}） */
public final class PluginManager {
    /**
     * Appended to by every successful loadAndRun, so loading the same file twice adds a second
     * instance.
     */
    private static final List<Plugin> loaded = new ArrayList<>();

    /** 扫描外部 plugins/ 目录中的 dex/jar/apk，连同 assets/plugins 内置示例一并展示。 */
    public static List<String> listPlugins(Context ctx) {
        List<String> out = new ArrayList<>();
        File dir = ctx.getExternalFilesDir(null);
        // Without external storage the result is empty: no built-in assets and no placeholder
        // message.
        if (dir == null) return out;
        File pluginsDir = new File(dir, "plugins");
        if (!pluginsDir.exists()) pluginsDir.mkdirs();
        File[] fs = pluginsDir.listFiles();
        if (fs != null) for (File f : fs) {
            // The suffix test is case-sensitive. Each entry is a display string with a byte count
            // appended, so it is not a bare path.
            if (f.isFile() && (f.getName().endsWith(".dex") || f.getName().endsWith(".jar") || f.getName().endsWith(".apk"))) {
                out.add(f.getAbsolutePath() + " (" + f.length() + " bytes)");
            }
        }
        // 内置示例
        try {
            String[] builtin = ctx.getAssets().list("plugins");
            if (builtin != null) for (String b : builtin) out.add("assets/plugins/" + b);
        } catch (Exception ignored) {}
        // The placeholder appears only when both the directory and the assets give nothing, so
        // once storage exists the list is never empty.
        if (out.isEmpty()) out.add("暂无插件。可将符合规范的 dex/jar 放入应用外部目录 plugins/ 子目录。");
        return out;
    }

    /** 将 assets/plugins 中的内置示例插件拷贝到外部 plugins 目录（仅首次，best-effort）。 */
    public static void seedBuiltin(Context ctx) {
        try {
            String[] builtin = ctx.getAssets().list("plugins");
            File dir = ctx.getExternalFilesDir(null);
            if (builtin == null || dir == null) return;
            File pluginsDir = new File(dir, "plugins");
            if (!pluginsDir.exists()) pluginsDir.mkdirs();
            for (String n : builtin) {
                File dst = new File(pluginsDir, n);
                // Existing files are never overwritten, so each asset is copied only once and a
                // replaced file is kept.
                if (dst.exists()) continue;
                try (InputStream in = ctx.getAssets().open("plugins/" + n);
                     FileOutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[8192]; int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                } catch (Exception e) { dst.delete(); } // a partial copy is not kept; the next plugin is still copied
            }
        } catch (Exception ignored) {}
    }

    public static String loadAndRun(Context ctx, String plugPath) {
        File f = new File(plugPath);
        if (!f.exists()) return "文件不存在: " + plugPath;
        try {
            ClassLoader parent = PluginManager.class.getClassLoader();
            File optDir = ctx.getDir("plugins_opt", Context.MODE_PRIVATE);
            // The app's own loader is the parent, so the plugin resolves Plugin to this same
            // interface and the instanceof check below can succeed.
            DexClassLoader dcl = new DexClassLoader(f.getAbsolutePath(), optDir.getAbsolutePath(), null, parent);
            try {
                // The entry class name is fixed. Passing false delays static initialisation until
                // the constructor call, which needs a no-arg constructor or fails into the
                // Throwable handler.
                Class<?> clz = Class.forName("com.evrevio.plugins.SamplePlugin", false, dcl);
                Object inst = clz.getDeclaredConstructor().newInstance();
                if (inst instanceof Plugin) {
                    Plugin p = (Plugin) inst;
                    loaded.add(p);
                    return "已加载插件: " + p.name() + "\n功能: " + p.features() + "\n说明: " + p.description();
                }
                return "加载器可用，但未匹配到插件接口";
            } catch (ClassNotFoundException e) {
                return "未找到插件入口类 com.evrevio.plugins.SamplePlugin（请按插件规范打包）";
            }
        } catch (Throwable t) {
            return "插件加载失败: " + t;
        }
    }

    /**
     * Contract a plugin's entry class must implement to be kept in the loaded list.
     */
    public interface Plugin { String name(); List<String> features(); String description(); byte[] transform(byte[] dexBytes, Context ctx); }

    /**
     * Returns the live list itself, so changes made by the caller affect later calls.
     */
    public static List<Plugin> loadedPlugins() { return loaded; }
}
