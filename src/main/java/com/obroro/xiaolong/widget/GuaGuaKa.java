/*
 * Scratch card view. Text is drawn centred on white, then grey cells on a 20 by 10 grid cover it.
 * Each touch point marks every cell whose centre lies within one brush radius, and it counts only
 * newly uncovered cells. onDraw skips the marked cells, so the text shows through there. Once at
 * least half the grid is uncovered, the listener fires once, guarded by the complete flag.
 */
package com.obroro.xiaolong.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 刮刮卡：文字上盖着一层涂层，手指划过处涂层被刮掉；刮掉的面积过半后回调 complete()（只回调一次）
 */
public class GuaGuaKa extends View {
    private static final int COLUMNS = 20;
    private static final int ROWS = 10;
    private static final float COMPLETE_RATIO = 0.5f;
    /**
     * Indexed [row][column]. A cell becomes true once uncovered and is never set back.
     */
    private final boolean[][] scratched = new boolean[ROWS][COLUMNS];
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint();
    private String text = "";
    /**
     * Number of true cells in scratched. It only rises on a false-to-true change, so strokes over
     * cleared cells do not count twice.
     */
    private int scratchedCount;
    /**
     * Set before the listener call, so later touches cannot fire it again.
     */
    private boolean complete;
    private OnGuaGuaKaCompleteListener listener;

    public interface OnGuaGuaKaCompleteListener {
        void complete();
    }

    public GuaGuaKa(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.parseColor("#FF584B"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is 28 scaled pixels, so it follows the user's font scale setting.
        textPaint.setTextSize(28 * getResources().getDisplayMetrics().scaledDensity);
        coverPaint.setColor(Color.parseColor("#C0C0C0"));
    }

    public void setText(String text) {
        // The new text is revealed only where cells are already scratched, because the grid and
        // count are left as they are.
        this.text = text;
        invalidate();
    }

    public void setOnGuaGuaKaCompleteListener(OnGuaGuaKaCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The brush radius is the larger cell side. On a 400 by 200 view, cells are 20 by 20. A
        // touch at a cell centre clears that cell and its four side neighbours, whose centres are
        // exactly 20 away. The diagonal cells, at about 28.3, stay covered.
        float brush = Math.max(getWidth() / (float) COLUMNS, getHeight() / (float) ROWS);
        // Points batched into this move event are replayed first, so a fast stroke leaves no gaps
        // between samples.
        for (int h = 0; h < event.getHistorySize(); h++) {
            scratch(event.getHistoricalX(h), event.getHistoricalY(h), brush);
        }
        scratch(event.getX(), event.getY(), brush);
        invalidate();
        // 20 × 10 × 0.5 is 100, so the 100th uncovered cell triggers completion.
        if (!complete && scratchedCount >= COLUMNS * ROWS * COMPLETE_RATIO) {
            complete = true;
            if (listener != null) {
                listener.complete();
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the following moves coming
        // to this view.
        return true;
    }

    private void scratch(float x, float y, float brush) {
        // Before layout the size is zero, so cell sizes would be zero too. Touches then mark
        // nothing.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                float cx = (column + 0.5f) * cellWidth;
                float cy = (row + 0.5f) * cellHeight;
                if (!scratched[row][column] && Math.hypot(cx - x, cy - y) <= brush) {
                    scratched[row][column] = true;
                    scratchedCount++;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // until the glyphs sit centred vertically.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                if (!scratched[row][column]) {
                    // Uncovered cells are left undrawn, and the text beneath shows through them.
                    canvas.drawRect(column * cellWidth, row * cellHeight, (column + 1) * cellWidth,
                            (row + 1) * cellHeight, coverPaint);
                }
            }
        }
    }
}
