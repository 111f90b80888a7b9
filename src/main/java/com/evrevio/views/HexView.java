/*
 * Combines a byte viewer, a radix switch and a single-byte patcher. setData stores the caller's
 * array without copying. refresh renders the 16 bytes starting at offset in the chosen base, as an
 * address column beside a value column. The page buttons move offset by 16. patch parses the input
 * and writes it into that same array at offset.
 */
package com.evrevio.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** 可视化 HEX 查看器 + 数值转换器 + 补丁编辑 */
public class HexView extends LinearLayout {
    private byte[] data;
    private int base = 16;
    private final TextView addrCol = new TextView(getContext());
    private final TextView hexCol = new TextView(getContext());
    private final EditText input = new EditText(getContext());
    /**
     * The first byte shown; it is also the only byte patch writes.
     */
    private int offset = 0;

    public HexView(Context c) { super(c); init(); }
    public HexView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        setOrientation(VERTICAL);
        setPadding(16, 8, 16, 8);

        addrCol.setTypeface(Typeface.MONOSPACE);
        addrCol.setTextColor(Color.parseColor("#455A64"));
        hexCol.setTypeface(Typeface.MONOSPACE);
        hexCol.setTextColor(Color.parseColor("#212121"));

        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL);
        row.addView(addrCol, new LayoutParams(dp(90), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(hexCol, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(row);

        // 进制切换
        LinearLayout br = new LinearLayout(getContext()); br.setOrientation(HORIZONTAL);
        TextView bm = new TextView(getContext()); bm.setText("进制: "); br.addView(bm);
        int[] bases = {2, 4, 8, 10, 16};
        for (int b : bases) {
            TextView btn = new TextView(getContext());
            btn.setText(" " + b + " "); btn.setPadding(8, 6, 8, 6);
            // The loop variable is captured per button, so each button sets its own base.
            btn.setOnClickListener(v -> { base = b; refresh(); });
            br.addView(btn);
        }
        addView(br);

        // 输入框 + 补丁
        input.setHint("输入新值(如 0x41 / 65 / 0101)后点下方按钮补丁当前字节");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        addView(input, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView patchBtn = new TextView(getContext());
        patchBtn.setText("  补丁到当前位置  "); patchBtn.setGravity(Gravity.CENTER); patchBtn.setPadding(16, 10, 16, 10);
        patchBtn.setOnClickListener(v -> patch());
        addView(patchBtn);

        // 翻页
        TextView prev = new TextView(getContext()); prev.setText(" 上翻一屏 ");
        prev.setOnClickListener(v -> { offset = Math.max(0, offset - 16); refresh(); });
        addView(prev);
        TextView next = new TextView(getContext()); next.setText(" 下翻一屏 ");
        // Clamps so the last page starts at length-16. For example, with length 40 and offset 16
        // the offset becomes min(24, 32) = 24, showing bytes 24–39, so offsets need not be
        // multiples of 16. Data shorter than 16 stays at 0.
        next.setOnClickListener(v -> { offset = Math.min(data == null ? 0 : Math.max(0, data.length - 16), offset + 16); refresh(); });
        addView(next);
    }

    public void setData(byte[] d) { this.data = d; this.offset = 0; refresh(); }
    public void setBase(int b) { this.base = b; refresh(); }

    private void refresh() {
        if (data == null) { hexCol.setText("(无数据)"); return; }
        StringBuilder a = new StringBuilder(), h = new StringBuilder();
        // At most 16 bytes are shown, fewer near the end.
        int end = Math.min(data.length, offset + 16);
        for (int i = offset; i < end; i++) {
            // A new row starts every 8 bytes, with the address in 6-digit hex. Both columns
            // receive the same newline, so their rows stay aligned.
            if ((i - offset) % 8 == 0) { a.append('\n').append(String.format(Locale.ROOT, "%06X  ", i)); h.append('\n'); }
            int v = data[i] & 0xff;
            switch (base) {
                // Binary is zero-padded to 8 digits and base 4 to 4 digits (255 → 3333). Octal and
                // decimal are space-padded to width 3. The default case covers 16 and any other
                // base passed to setBase.
                case 2: h.append(String.format("%8s", Integer.toBinaryString(v)).replace(' ', '0')).append(' '); break;
                case 4: h.append(String.format("%4s", Integer.toString(v, 4)).replace(' ', '0')).append(' '); break;
                case 8: h.append(String.format("%3s ", Integer.toOctalString(v))); break;
                case 10: h.append(String.format("%3d ", v)); break;
                default: h.append(String.format("%02X ", v));
            }
        }
        addrCol.setText(a.toString());
        hexCol.setText(h.toString());
    }

    private void patch() {
        if (data == null || offset >= data.length) { Toast.makeText(getContext(), "无数据或越界", Toast.LENGTH_SHORT).show(); return; }
        String s = input.getText().toString().trim();
        try {
            int v;
            // Examples: "0x41" → 65, "0101" → 5 (binary), "017" → 15 (octal, since 7 is not
            // binary), "09" → 9 and "0" → 0 (decimal, because neither pattern matches).
            if (s.startsWith("0x") || s.startsWith("0X")) v = Integer.parseInt(s.substring(2), 16);
            // Binary and octal need a leading 0, as in the hint's 0101; 65 or 10 is decimal.
            else if (s.matches("0[01]+")) v = Integer.parseInt(s, 2);
            else if (s.matches("0[0-7]+")) v = Integer.parseInt(s, 8);
            else v = Integer.parseInt(s, 10);
            // Out-of-range values such as "-1" or "0x1FF" (511) are rejected before any write.
            if (v < 0 || v > 255) { Toast.makeText(getContext(), "值需在 0-255", Toast.LENGTH_SHORT).show(); return; }
            // Changes the array given to setData itself, so every holder of that reference sees
            // the patched byte.
            data[offset] = (byte) v;
            refresh();
            Toast.makeText(getContext(), String.format(Locale.ROOT, "已写入 0x%X = %d", offset, v), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getContext(), "无法解析输入: " + s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels with the display density.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
