/*
 * Builds each analysis screen of the app as a plain view tree: it reads the shared AppState (the
 * analysis result, the loaded bytes and the DEX VM), formats the data into text or hands it to a
 * custom view, and wraps it all in a vertical scroll column. The list screens work the same way:
 * when no result exists they show a hint, and otherwise they append one line per model item to a
 * StringBuilder, with some lists capped. The debugger and simulation screens share one DexVm held
 * in AppState.vm and the static picked method, so a method must be picked and attached before
 * breakpoints, steps or hooks work.
 */
package com.evrevio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevio.engine.ArmDisasm;
import com.evrevio.engine.CfgBuilder;
import com.evrevio.engine.CfgBuilder.Cfg;
import com.evrevio.engine.DexDisasm;
import com.evrevio.engine.DexParser;
import com.evrevio.engine.DexVm;
import com.evrevio.engine.Models;
import com.evrevio.engine.Models.AnalysisResult;
import com.evrevio.engine.Models.Function;
import com.evrevio.engine.Models.JumpTable;
import com.evrevio.engine.Models.Relocation;
import com.evrevio.engine.Models.StrRef;
import com.evrevio.engine.Models.Symbol;
import com.evrevio.engine.Models.Xref;
import com.evrevio.engine.X86Disasm;
import com.evrevio.views.CfgView;
import com.evrevio.views.HexView;
import com.evrevio.views.MemMapView;

/**
 * Builder of every screen. Each screen is a scrollable column of a title
 * row and typed content widgets.
 */
public final class Screens {
  private Screens() {}

  /**
   * Converts density-independent pixels to physical pixels by the screen density, rounded to the
   * nearest int; at density 2.625, dp(c, 16) is 16 × 2.625 = 42 px.
   */
  private static int dp(Context c, int v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  /**
   * Wraps the views in one vertical column inside a ScrollView. Null views are skipped, so callers
   * can pass optional widgets inline. Each child gets full width; a fixed height it already
   * carries is kept, otherwise it wraps its content.
   */
  public static ScrollView scroll(Context c, android.view.View... kids) {
    ScrollView sv = new ScrollView(c);
    LinearLayout col = new LinearLayout(c);
    col.setOrientation(LinearLayout.VERTICAL);
    // Padding is given in dp and converted, so the margins look the same size on any screen
    // density.
    col.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 24));
    for (android.view.View k : kids) {
      // Only the child's height is carried over into the new params; width is forced to
      // MATCH_PARENT and other params are not copied. Views with a fixed height, such as CfgView
      // at 460 dp, keep that height inside the column.
      if (k != null) col.addView(k, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          k.getLayoutParams() != null ? k.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // A ScrollView can hold only one direct child, so every view goes into the single column
    // first.
    sv.addView(col);
    return sv;
  }

  /**
   * Title style, used as the first row of almost every screen.
   */
  public static TextView h1(Context c, String t) {
    TextView v = new TextView(c);
    v.setText(t);
    v.setTextSize(20);
    v.setTypeface(Typeface.DEFAULT_BOLD);
    v.setTextColor(Color.parseColor("#0D47A1"));
    v.setPadding(0, dp(c, 10), 0, dp(c, 6));
    return v;
  }

  /**
   * Monospace keeps the fixed-width columns from the String.format patterns aligned.
   * ScrollingMovementMethod lets the text scroll when the view's height is limited.
   */
  public static TextView body(Context c, String t) {
    TextView v = new TextView(c);
    v.setText(t);
    v.setTextSize(14);
    v.setTextColor(Color.parseColor("#212121"));
    v.setTypeface(Typeface.MONOSPACE);
    v.setMovementMethod(new ScrollingMovementMethod());
    return v;
  }

  public static TextView hint(Context c, String t) {
    TextView v = new TextView(c);
    v.setText(t);
    v.setTextSize(13);
    v.setTextColor(Color.parseColor("#78909C"));
    v.setPadding(0, dp(c, 4), 0, dp(c, 8));
    return v;
  }

  /**
   * A TextView styled as a button whose click runs the given Runnable. Its top margin survives
   * when it is added to a LinearLayout with addView(view), which uses the view's own params.
   * scroll() builds new params, so the margin is not copied there.
   */
  public static TextView btn(Context c, String t, Runnable r) {
    TextView v = new TextView(c);
    v.setText(t);
    v.setTextSize(15);
    v.setGravity(Gravity.CENTER);
    v.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
    v.setBackgroundColor(Color.parseColor("#1565C0"));
    v.setTextColor(Color.WHITE);
    v.setOnClickListener(x -> r.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(c, 8);
    v.setLayoutParams(lp);
    return v;
  }

  // ---------------------------------------------------------------- screens

  public static android.view.View overview(Activity a) {
    // Every screen reads the same shared result; null means no file has been analysed yet, and
    // each screen then returns early with a hint.
    AnalysisResult r = AppState.result;
    StringBuilder sb = new StringBuilder();
    if (r == null) {
      sb.append("尚未分析文件。\n\n")
        .append("请返回主菜单点击「打开文件」导入任意文件（APK/DEX/ELF/任意二进制均无格式限制）。\n")
        .append("导入后本应用将真实解析：容器条目、反汇编、符号/重定位、字符串、交叉引用、函数、跳转表、CFG、反编译、调试器、模拟执行等。");
      return scroll(a, h1(a, "总览"), body(a, sb.toString()));
    }
    sb.append("文件: ").append(AppState.currentName).append("\n");
    sb.append("大小: ").append(r.fileSize).append("\n");
    sb.append("识别格式: ").append(r.format).append("\n");
    // Architecture, entry and summary are only shown when non-empty, so formats that do not fill
    // them print no blank rows.
    if (!r.arch.isEmpty()) sb.append("架构: ").append(r.arch).append("\n");
    if (!r.entry.isEmpty()) sb.append("入口: ").append(r.entry).append("\n");
    if (!r.summary.isEmpty()) sb.append("摘要: ").append(r.summary).append("\n");
    sb.append("\n-- 统计 --\n");
    // The statistics are sizes of the full lists, not of the capped views shown on the other
    // screens.
    sb.append("容器条目: ").append(r.entries.size()).append("\n");
    sb.append("节区/区块: ").append(r.sections.size()).append("\n");
    sb.append("符号: ").append(r.symbols.size()).append("\n");
    sb.append("重定位: ").append(r.relocations.size()).append("\n");
    sb.append("字符串: ").append(r.strings.size()).append("\n");
    sb.append("函数: ").append(r.functions.size()).append("\n");
    sb.append("交叉引用: ").append(r.xrefs.size()).append("\n");
    sb.append("跳转表: ").append(r.jumpTables.size()).append("\n");
    sb.append("原生指令: ").append(r.nativeInsns.size()).append("\n");
    if (!r.error.isEmpty()) sb.append("\n提示: ").append(r.error);
    return scroll(a, h1(a, "总览"), body(a, sb.toString()));
  }

  public static android.view.View container(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "容器解析"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder();
    sb.append("识别格式: ").append(r.format).append("\n");
    if (!r.zipInfo.isEmpty()) sb.append(r.zipInfo).append("\n");
    sb.append("\n条目列表（真实列出）:\n");
    // Every container entry is listed without a cap, unlike the string, xref and function screens.
    for (String e : r.entries) sb.append("  ").append(e).append("\n");
    if (r.entries.isEmpty()) sb.append("  (非压缩容器，无条目)\n");
    return scroll(a, h1(a, "容器解析"), body(a, sb.toString()));
  }

  public static android.view.View symbols(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "符号表"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("符号表（真实解析）:\n");
    for (Symbol s : r.symbols) {
      // Locale.ROOT keeps the hex digits and numbers in ASCII whatever the device locale is. %08X
      // pads to at least eight digits, so an address above 0xFFFFFFFF prints wider and breaks the
      // column alignment.
      sb.append(String.format(java.util.Locale.ROOT, "  0x%08X  %-40s size=%d type=%d\n",
          s.addr, s.name, s.size, s.type));
    }
    if (r.symbols.isEmpty()) sb.append("  (无符号表)\n");
    return scroll(a, h1(a, "符号表"), body(a, sb.toString()));
  }

  public static android.view.View reloc(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "重定位"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("重定位（真实解析）:\n");
    for (Relocation x : r.relocations) {
      sb.append(String.format(java.util.Locale.ROOT, "  0x%08X  type=%d symbol=%s addend=%d\n",
          x.offset, x.type, x.symbol, x.addend));
    }
    if (r.relocations.isEmpty()) sb.append("  (无重定位)\n");
    return scroll(a, h1(a, "重定位"), body(a, sb.toString()));
  }

  public static android.view.View strings(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "字符串"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("字符串（真实提取，最多显示 300 条）:\n");
    int n = 0;
    for (StrRef s : r.strings) {
      sb.append("  ").append(s.value).append("\n");
      // The count is taken after the line is appended, so the loop stops right after the 300th
      // string has been written.
      if (++n >= 300) {
        sb.append("  ... 共 ").append(r.strings.size()).append(" 条，仅显示前 300\n");
        break;
      }
    }
    if (r.strings.isEmpty()) sb.append("  (无字符串)\n");
    return scroll(a, h1(a, "字符串"), body(a, sb.toString()));
  }

  public static android.view.View xrefs(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "交叉引用 / 数据引用"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("交叉引用（真实分析）:\n");
    int n = 0;
    for (Xref x : r.xrefs) {
      // The count is checked before the line is appended. With 501 xrefs, 500 lines are written
      // and the note is added when the 501st is reached.
      if (n++ >= 500) {
        sb.append("  ... 仅显示前 500\n");
        break;
      }
      sb.append(String.format(java.util.Locale.ROOT, "  [%s] 0x%08X -> 0x%08X\n",
          x.type, x.from, x.to));
    }
    if (r.xrefs.isEmpty()) sb.append("  (DEX 无 code 方法或无引用)\n");
    sb.append("\n数据引用（strings/fields/types）统计:\n");
    int dr = 0;
    // This tally runs over all xrefs, not just the 500 shown, and counts only those typed "string"
    // or "data".
    for (Xref x : r.xrefs) if ("string".equals(x.type) || "data".equals(x.type)) dr++;
    sb.append("  data/string 引用: ").append(dr).append("\n");
    return scroll(a, h1(a, "交叉引用 / 数据引用"), body(a, sb.toString()));
  }

  public static android.view.View jumpTables(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "跳转表恢复"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("跳转表恢复（真实引用验证）:\n");
    for (JumpTable jt : r.jumpTables) {
      sb.append(String.format(java.util.Locale.ROOT,
          "  表 @0x%08X 模式=%s 条目=%d\n    目标: ", jt.tableAddr, jt.mode, jt.count));
      // Each jump-table target prints as a padded hex address on the same line after the table
      // header.
      for (long t : jt.targets) sb.append(String.format("0x%08X ", t));
      sb.append("\n");
    }
    if (r.jumpTables.isEmpty()) sb.append("  (未发现指向 .text 的连续地址数组)\n");
    return scroll(a, h1(a, "跳转表恢复"), body(a, sb.toString()));
  }

  public static android.view.View functions(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "函数识别 / 栈帧恢复 / 签名匹配"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("函数列表（启发式 + 符号锚定，真实分析）:\n");
    int n = 0;
    for (Function f : r.functions) {
      // Same check-before-append cap as the xref list: at most 120 functions are printed.
      if (n++ >= 120) {
        sb.append("  ... 共 ").append(r.functions.size()).append(" 个，仅显示前 120\n");
        break;
      }
      sb.append(String.format(java.util.Locale.ROOT, "  %-44s @0x%08X size=0x%X\n",
          f.name, f.start, f.size));
      // An empty frame or parameter description prints as "-", so the column is never blank.
      sb.append("      帧/参数: ").append(f.frameInfo.isEmpty() ? "-" : f.frameInfo)
        .append(" | ").append(f.paramInfo.isEmpty() ? "-" : f.paramInfo).append("\n");
      if (f.isLibraryMatch) {
        sb.append("      FLIRT匹配: ").append(f.signature).append("\n");
      }
    }
    if (r.functions.isEmpty()) sb.append("  (无函数信息)\n");
    sb.append("\nFLIRT 式库函数签名匹配命中: ");
    int m = 0;
    // The library-match count covers every function, including those past the 120 shown.
    for (Function f : r.functions) if (f.isLibraryMatch) m++;
    sb.append(m).append(" 个\n");
    return scroll(a, h1(a, "函数识别 / 栈帧恢复 / 签名匹配"), body(a, sb.toString()));
  }

  public static android.view.View disasm(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "反汇编 / 指令视图"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder("指令视图（真实反汇编）:\n");
    int n = 0;
    // The instruction list holds objects of mixed types. x86 and ARM instructions print as an
    // address plus text, and anything else falls back to its toString().
    for (Object o : r.nativeInsns) {
      if (o instanceof X86Disasm.Ins) {
        X86Disasm.Ins ins = (X86Disasm.Ins) o;
        sb.append(String.format(java.util.Locale.ROOT, "  %08X  %s\n", ins.addr, ins.text));
      } else if (o instanceof ArmDisasm.Ins) {
        ArmDisasm.Ins ins = (ArmDisasm.Ins) o;
        sb.append(String.format(java.util.Locale.ROOT, "  %08X  %s\n", ins.addr, ins.text));
      } else {
        sb.append("  ").append(o).append("\n");
      }
      // Counted after appending, so the cap stops right after the 400th instruction.
      if (++n >= 400) {
        sb.append("  ... 共 ").append(r.nativeInsns.size()).append(" 条，仅显示前 400\n");
        break;
      }
    }
    if (r.nativeInsns.isEmpty()) sb.append("  (DEX 文件请在「反编译/伪代码」中按方法查看；原生 ELF 请先打开 .so)\n");
    return scroll(a, h1(a, "反汇编 / 指令视图"), body(a, sb.toString()));
  }

  public static android.view.View machineCode(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "机器码视图 / 代码编辑器"), hint(a, "请先打开文件"));
    HexView hv = new HexView(a);
    // When no bytes are loaded the hex view gets an empty array rather than null.
    hv.setData(AppState.currentBytes != null ? AppState.currentBytes : new byte[0]);
    StringBuilder sb = new StringBuilder();
    sb.append("机器码视图（原始字节，可直接编辑）:\n");
    sb.append("文件 ").append(AppState.currentBytes == null ? 0 : AppState.currentBytes.length)
        .append(" 字节\n");
    sb.append("下方为 2/4/8/10/16 进制编辑器：选择进制 → 输入新值 → 补丁当前位置。\n");
    sb.append("补丁只修改内存中的字节副本；如需保存请返回主界面「导出文件」。\n");
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(h1(a, "机器码视图 / 代码编辑器"));
    col.addView(hint(a, sb.toString()));
    // The horizontal scroller lets the hex rows be wider than the screen, while the outer
    // ScrollView handles vertical scrolling.
    HorizontalScrollView hs = new HorizontalScrollView(a);
    hs.addView(hv);
    col.addView(hs, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return scroll(a, col);
  }

  public static android.view.View cfg(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "CFG / 控制流图 / 流程图 / 逻辑图"), hint(a, "请先打开文件"));
    if (AppState.currentBytes == null) return scroll(a, hint(a, "无字节数据"));
    CfgView cv = new CfgView(a);
    // A fixed height is needed because scroll() keeps a child's height; the graph view then gets
    // 460 dp to draw in.
    cv.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 460)));
    Function target = null;
    // Only the first function that has decoded DEX instructions is drawn; functions without a DEX
    // body are skipped.
    for (Function f : r.functions) {
      if (!f.dexInsns.isEmpty()) { target = f; break; }
    }
    if (target == null) {
      // No function with a DEX body to build a CFG from.
      TextView t = hint(a, "（无 DEX 函数体，无法构建 CFG）");
      return scroll(a, h1(a, "CFG / 控制流图 / 流程图 / 逻辑图"), t);
    }
    // The builder receives the decoded instructions together with the code of their method, where
    // the switch payloads lie.
    byte[] code = null;
    // A DEX function's start is compared with the method's code offset to find its raw code units.
    // If several methods match, the last one wins. If none matches, code stays null and the
    // builder gets no payload bytes.
    for (DexParser.Method m : r.dex.methods) if (m.codeOff == target.start) code = m.insns;
    Cfg g = CfgBuilder.build(
        target.dexInsns.toArray(new DexDisasm.Decoded[0]), code);
    cv.setCfg(g);
    // The block and edge counts come from the graph just built, so they match what the view draws.
    TextView summary = hint(a, "函数: " + target.name + "\n基本块: " + g.blocks.size()
        + " 边: " + g.edges.size() + "\n（红边=条件假分支，蓝边=跳转/直落；switch 边已还原）");
    return scroll(a, h1(a, "CFG / 控制流图 / 流程图 / 逻辑图"), summary, cv);
  }

  public static android.view.View decompile(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "反编译器（类 C 伪代码）"), hint(a, "请先打开文件"));
    StringBuilder sb = new StringBuilder();
    sb.append("反编译结果（寄存器级重建，真实指令，非假数据）:\n\n");
    int n = 0;
    for (Function f : r.functions) {
      // Capped at 40 functions with the check-before-append pattern, so the 41st triggers the
      // note.
      if (n++ >= 40) {
        sb.append("... 仅显示前 40 个函数的反编译\n");
        break;
      }
      // The header gives the function name and its start in lowercase hex without padding; for
      // example, start 0x1a0 prints as "@0x1a0".
      sb.append("/* ").append(f.name).append(" @0x").append(Long.toHexString(f.start)).append(" */\n");
      if (!f.pseudocode.isEmpty()) {
        sb.append(f.pseudocode).append("\n");
      } else {
        sb.append("// (无 code / 反编译失败)\n");
      }
      sb.append("\n");
    }
    if (r.functions.isEmpty()) sb.append("(无函数)\n");
    return scroll(a, h1(a, "反编译器（类 C 伪代码）"), body(a, sb.toString()));
  }

  /**
   * Unlike the other screens this one needs no analysis result: it shows the loaded bytes if any,
   * or an empty editor.
   */
  public static android.view.View hex(Activity a) {
    HexView hv = new HexView(a);
    if (AppState.currentBytes != null) hv.setData(AppState.currentBytes);
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(h1(a, "进制编辑器"));
    col.addView(hint(a, "支持 2 进制 / 4 进制 / 8 进制 / 10 进制 / 16 进制查看与编辑。"));
    col.addView(hv);
    return scroll(a, col);
  }

  public static android.view.View memMap(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "内存图"), hint(a, "请先打开文件"));
    MemMapView mm = new MemMapView(a);
    mm.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 300)));
    // The total length lets the map scale section offsets against the whole file; with no bytes
    // loaded it gets 0.
    mm.setSections(r.sections, AppState.currentBytes == null ? 0L : AppState.currentBytes.length);
    StringBuilder sb = new StringBuilder();
    sb.append("内存图：按文件偏移绘制节区/区块分布（真实数据）。\n");
    if (r.sections.isEmpty()) sb.append("（无节区信息，仅展示文件整体）\n");
    return scroll(a, h1(a, "内存图"), mm, hint(a, sb.toString()));
  }

  public static android.view.View search(Activity a) {
    AnalysisResult r = AppState.result;
    if (r == null) return scroll(a, h1(a, "搜索"), hint(a, "请先打开文件"));
    // The search closure reads AppState.currentBytes when the button is pressed, so this early
    // check keeps it from starting without data.
    if (AppState.currentBytes == null) return scroll(a, hint(a, "无字节数据"));
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(h1(a, "搜索"));
    EditText q = new EditText(a);
    q.setHint("搜索字符串 / 十六进制模式（如 41 42 43）");
    q.setSingleLine(true);
    col.addView(q);
    TextView res = new TextView(a);
    res.setTypeface(Typeface.MONOSPACE);
    res.setTextSize(13);
    res.setMovementMethod(new ScrollingMovementMethod());
    col.addView(res);
    col.addView(btn(a, "搜索", () -> {
      String text = q.getText().toString().trim();
      if (text.isEmpty()) { res.setText("请输入关键词"); return; }
      StringBuilder sb = new StringBuilder();
      byte[] d = AppState.currentBytes;
      byte[] needle;
      // Input made only of two-digit hex pairs is read as bytes, so "41 42 43" and "414243" both
      // search for three bytes. "deadbeef" also counts as hex. "ABC" has an unpaired digit, so it
      // is searched as text.
      if (text.matches("([0-9A-Fa-f]{2}\\s*)+")) {
        // Hex pairs may be written with or without separators.
        String digits = text.replaceAll("\\s+", "");
        // The pattern admits only whole pairs, so the digit count is always even and every
        // substring below has two digits.
        needle = new byte[digits.length() / 2];
        for (int i = 0; i < needle.length; i++)
          needle[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
      } else {
        // Plain text is searched for as its encoded bytes.
        needle = text.getBytes();
      }
      int hits = 0;
      // A brute-force scan over every start offset, stopping where the needle would run past the
      // end. Overlapping matches all count: "AA" in "AAA" hits at 0 and 1.
      for (int i = 0; i + needle.length <= d.length; i++) {
        boolean ok = true;
        for (int j = 0; j < needle.length; j++) if (d[i + j] != needle[j]) { ok = false; break; }
        if (ok) {
          sb.append(String.format(java.util.Locale.ROOT, "  0x%08X\n", i));
          // Results stop at 200 matches so the text view stays manageable on large files.
          if (++hits >= 200) { sb.append("  ... 超过 200 处，停止\n"); break; }
        }
      }
      if (hits == 0) sb.append("  未找到匹配（真实扫描结果）\n");
      res.setText("匹配 " + hits + " 处:\n" + sb.toString());
    }));
    return scroll(a, col);
  }

  // -------------------- 调试器 / 模拟执行 --------------------

  private static void ensureVm() {
    // Keeps AppState.vm in step with the current result. It is cleared when there is no DEX, and
    // an existing VM is kept rather than rebuilt.
    AnalysisResult r = AppState.result;
    if (r == null || r.dex == null) { AppState.vm = null; return; }
    if (AppState.vm == null) AppState.vm = new DexVm(r.dex);
  }

  public static android.view.View debug(Activity a) {
    if (AppState.result == null) return scroll(a, h1(a, "调试器"), hint(a, "请先打开 DEX/APK 并分析"));
    // The VM must exist before the buttons below use it; it is created here on first entry for a
    // DEX file.
    ensureVm();
    // A method picked in an earlier file is dropped, so attach asks for a new pick.
    if (AppState.result.dex == null || !AppState.result.dex.methods.contains(dbgMethod)) dbgMethod = null;
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(h1(a, "调试器"));
    col.addView(hint(a, "基于自研 DEX 虚拟机的真实模拟调试：attach、断点、单步、pseudocode、寄存器/内存、dump。\n先选择一个带 code 的方法，再 attach 开始。"));
    // The picked method's full name is shown here.
    final TextView pick = new TextView(a);
    pick.setTextColor(Color.parseColor("#0D47A1"));
    col.addView(pick);
    col.addView(btn(a, "选择下一个有 code 的方法", () -> {
      if (AppState.result == null || AppState.result.dex == null) { pick.setText("无 DEX"); return; }
      java.util.List<DexParser.Method> ms = AppState.result.dex.methods;
      // The pick scans forward from the method after the current one, so each press moves to the
      // next method with code. It does not wrap around: once past the last one it reports that no
      // more remain and keeps the current pick.
      int start = dbgMethod == null ? -1 : ms.indexOf(dbgMethod);
      for (int i = start + 1; i < ms.size(); i++) {
        DexParser.Method m = ms.get(i);
        // Only methods with a positive code offset and decoded instructions can be run. Picking a
        // new method clears dbgFn.
        if (m.codeOff > 0 && m.insns != null) { dbgMethod = m; dbgFn = null;
          pick.setText("选中: " + m.fullName());
          // dbgOut is replaced each time this screen is built, so the pick is logged into the
          // output view currently shown.
          if (dbgOut != null) dbgOut.append("\n选中方法: " + m.fullName() + "\n");
          return; }
      }
      pick.setText("无更多有 code 的方法");
    }));
    // Stored in a static field so the button closures and later rebuilds write to the live output
    // view.
    dbgOut = new TextView(a);
    dbgOut.setTypeface(Typeface.MONOSPACE); dbgOut.setTextSize(13);
    dbgOut.setTextColor(Color.parseColor("#1B5E20"));
    dbgOut.setMovementMethod(new ScrollingMovementMethod());
    col.addView(dbgOut);
    col.addView(btn(a, "attach（加载方法）", () -> {
      if (dbgMethod == null) { dbgOut.append("\n请先选择方法\n"); return; }
      // Called again because the result may have changed since the screen was built.
      ensureVm();
      DexVm vm = AppState.vm;
      // Loads the picked method into the VM; the register line below reports its register and
      // incoming-argument counts.
      vm.attach(dbgMethod, null);
      dbgOut.append("\n[attach] " + dbgMethod.fullName() + " regs=" + dbgMethod.registers + " ins=" + dbgMethod.ins + "\n");
      dbgOut.append(vm.regView() + "\n");
    }));
    col.addView(btn(a, "设置断点(当前pc)", () -> {
      if (AppState.vm != null && !AppState.vm.stack.isEmpty()) {
        // Uses the code-unit address of the instruction at the pc of the first frame in the VM
        // stack. The stack must be non-empty, which the check above ensures.
        DexVm.Frame f0 = AppState.vm.stack.get(0);
        // The breakpoint is keyed by the instruction's code-unit address, not by its index in the
        // list, which is what pc counts.
        long unit = f0.insns.get((int) f0.pc).addr;
        AppState.vm.setBreakpoint(unit);
        dbgOut.append("\n[断点] 已设置 @unit " + unit + "\n");
      } else dbgOut.append("\n请先 attach\n");
    }));
    col.addView(btn(a, "单步 step", () -> {
      // Stepping needs a running VM, which attach sets up. lastEvent then describes what the step
      // did.
      if (AppState.vm == null || !AppState.vm.running) { dbgOut.append("\n请先 attach\n"); return; }
      AppState.vm.step();
      dbgOut.append("\n[step] " + AppState.vm.lastEvent + "\n");
      dbgOut.append(AppState.vm.regView() + "\n");
    }));
    col.addView(btn(a, "继续 resume", () -> {
      if (AppState.vm == null || !AppState.vm.running) { dbgOut.append("\n请先 attach\n"); return; }
      AppState.vm.resume();
      dbgOut.append("\n[resume] " + AppState.vm.lastEvent + "\n");
    }));
    col.addView(btn(a, "pseudocode 视图", () -> {
      if (dbgMethod == null) { dbgOut.append("\n请先选择方法\n"); return; }
      // The picked method is passed twice along with the parsed DEX, and the returned text is
      // shown as is.
      String pseudo = DexDecompilerProxy.decompile(dbgMethod,
          AppState.result.dex, dbgMethod);
      dbgOut.append("\n[pseudocode]\n" + pseudo + "\n");
    }));
    col.addView(btn(a, "寄存器 / 内存 / 栈视图", () -> {
      if (AppState.vm == null) { dbgOut.append("\n请先 attach\n"); return; }
      // Shows registers and the frame stack together in one output block.
      dbgOut.append("\n" + AppState.vm.regView() + "\n" + AppState.vm.stackView() + "\n");
    }));
    col.addView(btn(a, "dump 内存快照", () -> {
      if (AppState.vm == null) { dbgOut.append("\n请先 attach\n"); return; }
      dbgOut.append("\n" + AppState.vm.dump() + "\n");
    }));
    return scroll(a, col);
  }

  /**
   * Static and volatile so the pick survives screen rebuilds and is seen by the click handlers
   * that read and write it.
   */
  private static volatile DexParser.Method dbgMethod;
  private static volatile Models.Function dbgFn;
  /**
   * Replaced on every build of the debugger screen.
   */
  private static volatile TextView dbgOut;

  public static android.view.View sim(Activity a) {
    // The simulation screen shares the debugger's VM, so a method attached there is what the hooks
    // here see.
    ensureVm();
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(h1(a, "模拟执行 / Hook"));
    col.addView(hint(a, "在 DEX 虚拟机中注册 Hook（按指令单元），单步/继续执行时回调。"));
    final TextView out = new TextView(a); out.setTypeface(Typeface.MONOSPACE); out.setTextSize(13);
    out.setMovementMethod(new ScrollingMovementMethod());
    col.addView(out);
    col.addView(btn(a, "注册 Hook（当前pc）", () -> {
      // A hook needs an attached frame, because its address is that of the instruction at the
      // current pc of the first stack frame.
      if (AppState.vm == null || AppState.vm.stack.isEmpty()) { out.append("\n请先在「调试器」中 attach\n"); return; }
      DexVm.Frame f0 = AppState.vm.stack.get(0);
      // The hook address is taken from the same first-frame instruction as a debugger breakpoint.
      long pc = f0.insns.get((int) f0.pc).addr;
      // The callback prints the address in hex, while the registration line below prints it in
      // decimal, so unit 18 appears as 0x12 when the hook fires.
      AppState.vm.addHook(pc, (addr, d) -> out.append(String.format("\n[Hook] 0x%X %s", addr, d.text)));
      out.append("\nHook 已注册 @unit " + pc + "\n");
    }));
    col.addView(btn(a, "step 触发 Hook", () -> {
      if (AppState.vm == null || !AppState.vm.running) { out.append("\n请先 attach\n"); return; }
      AppState.vm.step();
      out.append("\n[step] " + AppState.vm.lastEvent + "\n");
    }));
    col.addView(btn(a, "重置 VM", () -> {
      // Resetting an existing VM keeps the same instance in AppState, so hooks and screens keep
      // referring to it.
      if (AppState.vm != null) AppState.vm.reset();
      out.append("\nVM 已重置\n");
    }));
    return scroll(a, col);
  }

  // -------------------- 插件 --------------------

  public static android.view.View plugins(Activity a) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(h1(a, "插件 / 模组"));
    col.addView(hint(a, "插件扩展逆向功能与修复功能。Android 出于安全限制仅能动态加载已签名 dex/jar。\n"
        + "请将插件 dex/jar 放入应用外部目录 plugins/ 子目录，或使用内置 assets 模组。\n"
        + "未签名/来源不明的插件由用户手动确认后再加载，绝不在后台静默执行。"));
    final TextView out = new TextView(a); out.setTypeface(Typeface.MONOSPACE); out.setTextSize(13);
    out.setMovementMethod(new ScrollingMovementMethod());
    col.addView(out);
    col.addView(btn(a, "刷新插件列表", () -> {
      // Lists the plugins again on every press and shows the plugins already loaded, when there
      // are any.
      java.util.List<String> names = PluginManager.listPlugins(a);
      StringBuilder sb = new StringBuilder("插件列表（真实扫描）:\n");
      for (String name : names) sb.append("  ").append(name).append("\n");
      if (!PluginManager.loadedPlugins().isEmpty()) {
        sb.append("\n已加载:\n");
        for (PluginManager.Plugin p : PluginManager.loadedPlugins()) {
          sb.append("  ").append(p.name()).append(" - ").append(p.description()).append("\n");
        }
      }
      out.setText(sb.toString());
    }));
    // Plugin code is only loaded from the dialog's confirm button; cancel does nothing.
    col.addView(btn(a, "加载 plugins/ 中的插件（需确认）", () -> new android.app.AlertDialog.Builder(a)
        .setTitle("确认加载插件")
        .setMessage("将加载并执行 plugins/ 目录中的插件代码。请只加载你信任的插件。")
        .setPositiveButton("确认加载", (dlg, w) -> {
          StringBuilder sb = new StringBuilder("加载结果:\n");
          // Files in plugins/ are listed as "PATH (N bytes)"; assets and the empty hint are not files.
          for (String entry : PluginManager.listPlugins(a)) {
            // The path is cut at the last " (" so a path that itself contains " (" stays whole;
            // "/x/plugins/a.jar (2048 bytes)" becomes "/x/plugins/a.jar". The result of each load
            // is added as one line.
            if (entry.startsWith("/")) sb.append(PluginManager.loadAndRun(a, entry.substring(0, entry.lastIndexOf(" (")))).append("\n");
          }
          out.setText(sb.toString());
        })
        .setNegativeButton("取消", null)
        .show()));
    col.addView(btn(a, "复制内置模组到外部目录", () -> {
      // Copies the built-in modules out, then confirms with a short toast.
      PluginManager.seedBuiltin(a);
      Toast.makeText(a, "已复制内置模组（如有）", Toast.LENGTH_SHORT).show();
    }));
    return scroll(a, col);
  }

  // -------------------- 合规页 --------------------

  public static android.view.View legal(Activity a) {
    // Static compliance text shown in the body style; it does not depend on any loaded file.
    String t = "法律风险与合规提示（务必阅读）\n\n"
        + "1. 本工具仅用于安全研究、教学、自己拥有或已获授权的二进制程序分析。\n"
        + "2. 对他人软件进行反汇编、反编译、修改、调试、绕过保护可能违反软件许可协议、\n"
        + "   著作权法、计算机安全法规（如《刑法》《网络安全法》及所在司法辖区法律）。\n"
        + "3. 未经授权分析、破解、传播他人软件，可能承担民事与刑事责任。\n"
        + "4. 使用本工具造成的一切后果由使用者自行承担，开发者不承担任何责任。\n"
        + "5. 调试器原生 attach 需要设备已 root，请勿用于未经授权的设备或程序。\n"
        + "6. 本工具为离线应用，不联网上传任何文件；所有分析均在本机完成。\n";
    return scroll(a, body(a, t));
  }
}
