/*
 * Draws the file as one horizontal bar, with each section as a coloured strip placed and sized in
 * proportion to the file length. setSections stores the list and size and triggers a redraw.
 * onDraw falls back to a text message when there is nothing to scale against.
 */
package com.evrevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evrevio.engine.Models;

import java.util.List;
import java.util.Random;

/** 可视化 内存/文件 布局视图 —— 将各节区绘制为彩色条带 */
public class MemMapView extends View {
    private List<Models.Section> sections;
    private long fileSize;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random(42);

    public MemMapView(Context c) { super(c); init(); }
    public MemMapView(Context c, AttributeSet a) { super(c, a); init(); }
    private void init() { t.setColor(Color.DKGRAY); t.setTextSize(22f); }

    public void setSections(List<Models.Section> s, long fileSize) {
        this.sections = s; this.fileSize = fileSize; invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (sections == null || sections.isEmpty() || fileSize <= 0) {
            t.setTextSize(26f);
            canvas.drawText("（内存图：无节区信息，仅文件级视图）", 30, 60, t);
            return;
        }
        // The bar runs from x = 20 to w - 20, so its usable width is w - 40.
        int barW = w - 40;
        // draw file bar
        p.setColor(Color.WHITE);
        canvas.drawRect(20, 40, w - 20, 130, p);
        p.setStyle(Paint.Style.STROKE); p.setColor(Color.parseColor("#37474F")); p.setStrokeWidth(2);
        canvas.drawRect(20, 40, w - 20, 130, p);
        p.setStyle(Paint.Style.FILL);
        // Reseeding on every draw gives each section the same hue each time, by list position;
        // adding a section shifts the colours of those after it.
        rnd.setSeed(42); // the same colours on every draw
        for (Models.Section s : sections) {
            // Sections with a negative offset, no size, or an offset at or past the end of the
            // file are skipped.
            if (s.offset < 0 || s.size <= 0 || s.offset >= fileSize) continue;
            // For a 1000-byte file on a 1000px bar, a section at offset 250 with size 100 starts
            // at x = 270 and is 100px wide.
            float x = 20 + (float) s.offset / fileSize * barW;
            float ww = Math.max(3, (float) s.size / fileSize * barW);
            if (x + ww > w - 20) ww = (w - 20) - x;
            p.setColor(Color.HSVToColor(220, new float[]{rnd.nextInt(360), 0.5f, 0.85f}));
            canvas.drawRect(x, 40, x + ww, 130, p);
            // Names are drawn only on strips wider than 40px, in white across the middle of the
            // bar.
            if (ww > 40 && s.name != null && !s.name.isEmpty()) {
                t.setTextSize(18f); t.setColor(Color.WHITE);
                canvas.drawText(s.name, x + 4, 91, t);
            }
        }
        t.setColor(Color.DKGRAY); t.setTextSize(22f);
        // The count includes the sections skipped above.
        canvas.drawText(String.format("文件 %d 字节 · %d 个节区/区块", fileSize, sections.size()), 20, 164, t);
    }
}
