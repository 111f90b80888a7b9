/*
 * Draws a method's control-flow graph as a grid of boxes, one per basic block, placed in the map's
 * iteration order. A first pass computes each block's top-left corner. A second pass draws the
 * edges, resolving instruction addresses to blocks through bbOf. The nodes are painted last, on
 * top of the lines.
 */
package com.evrevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evrevio.engine.CfgBuilder;
import com.evrevio.engine.DexDisasm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 可视化 CFG */
public class CfgView extends View {
    private CfgBuilder.Cfg cfg;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CfgView(Context c) { super(c); init(); }
    public CfgView(Context c, AttributeSet a) { super(c, a); init(); }
    private void init() { t.setColor(Color.DKGRAY); t.setTextSize(26f); edge.setColor(Color.parseColor("#1565C0")); edge.setStrokeWidth(2.5f); }

    public void setCfg(CfgBuilder.Cfg c) { this.cfg = c; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 28px text size set here does not persist, because the node loop sets 20px before
        // drawing any label.
        if (cfg == null || cfg.blocks.isEmpty()) {
            p.setColor(Color.GRAY); t.setTextSize(28f);
            canvas.drawText("（无 CFG：该函数无分支指令）", 40, 60, t); return;
        }
        int n = cfg.blocks.size();
        // The grid is about square: 10 blocks give floor(sqrt 10) = 3 columns and 4 rows.
        int cols = Math.max(1, (int) Math.sqrt(n));
        int bw = 160, bh = 60, hg = 30, vg = 60;
        Map<Integer, float[]> pos = new HashMap<>();
        int idx = 0;
        for (Map.Entry<Integer, List<DexDisasm.Decoded>> e : cfg.blocks.entrySet()) {
            int col = idx % cols, row = idx / cols;
            // With 3 columns, block index 4 lands at col 1, row 1, so x = 20 + 190 = 210 and y =
            // 20 + 120 = 140.
            float x = 20 + col * (bw + hg), y = 20 + row * (bh + vg);
            pos.put(e.getKey(), new float[]{x, y}); idx++;
        }
        // edges: from the right side of the source block to the left side of the target block
        for (CfgBuilder.Edge ed : cfg.edges) {
            float[] from = pos.get(cfg.bbOf.get(ed.from));
            float[] to = pos.get(cfg.bbOf.get(ed.to));
            // Edges whose endpoint address has no block or position are skipped rather than drawn
            // to the origin.
            if (from == null || to == null) continue;
            // The colour is reset for every edge: "fall" edges are red, all others blue.
            edge.setColor(Color.parseColor("fall".equals(ed.label) ? "#C62828" : "#1565C0"));
            // Edges are drawn before the boxes, so any line that crosses a box is hidden under its
            // white fill.
            canvas.drawLine(from[0] + bw, from[1] + bh / 2f, to[0], to[1] + bh / 2f, edge);
            // arrowhead (简化)
            canvas.drawLine(to[0], to[1] + bh / 2f, to[0] - 12, to[1] + bh / 2f - 6, edge);
            // Both barbs point back to the left, so the arrow always faces right, even for edges
            // whose target sits left of the source.
            canvas.drawLine(to[0], to[1] + bh / 2f, to[0] - 12, to[1] + bh / 2f + 6, edge);
        }
        // nodes
        for (Map.Entry<Integer, List<DexDisasm.Decoded>> e : cfg.blocks.entrySet()) {
            float[] xy = pos.get(e.getKey());
            if (xy == null) continue;
            p.setColor(Color.WHITE);
            canvas.drawRoundRect(xy[0], xy[1], xy[0] + bw, xy[1] + bh, 8, 8, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(Color.parseColor("#37474F"));
            // The fill is drawn first and the outline second; the style is then restored to FILL
            // so the next box gets filled.
            canvas.drawRoundRect(xy[0], xy[1], xy[0] + bw, xy[1] + bh, 8, 8, p);
            p.setStyle(Paint.Style.FILL);
            // label
            t.setTextSize(20f); t.setColor(Color.DKGRAY);
            List<DexDisasm.Decoded> body = e.getValue();
            String label;
            if (body.isEmpty()) {
                label = "bb" + e.getKey();
            } else {
                // The label is the block's first instruction text, or "bb" plus the key when the
                // block is empty, cut to 18 characters.
                label = body.get(0).text;
            }
            if (label.length() > 18) label = label.substring(0, 18);
            canvas.drawText("0x" + Long.toHexString(e.getKey()) + " " + label, xy[0] + 6, xy[1] + 30, t);
            // Shows only how many more instructions follow, not their text.
            if (body.size() > 1) canvas.drawText("+" + (body.size() - 1) + " insn", xy[0] + 6, xy[1] + 52, t);
        }
    }
}
