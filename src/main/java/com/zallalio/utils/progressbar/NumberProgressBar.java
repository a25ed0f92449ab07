/*
 * Draws its own percentage text after ProgressBar has drawn itself. The text is 14sp, black and
 * anti-aliased, centred both ways.
 */
package com.zallalio.utils.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 带数字的进度条：在进度条中间显示百分比
 */
public class NumberProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public String getProgressText() {
        // Integer arithmetic: progress 37 of max 200 gives 3700/200 = 18%.
        return getProgress() * 100 / getMax() + "%";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the baseline so the glyphs centre on the view: height 40 with ascent -14 and
        // descent 4 gives 20 + 5 = 25.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(getProgressText(), getWidth() / 2f, y, textPaint);
    }
}
