/*
 * Draws a full-circle track with a round-capped arc over it whose sweep is proportional to
 * progress. setProgress clamps and redraws, and onDraw recomputes a centred square oval from the
 * current size.
 */
package com.tallerex.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tallerex.mobile.R;

/**
 * A circular progress arc over 0..MAX, drawn clockwise from the top over a full-circle track.
 */
public class SeekArc extends View {

    private static final int MAX = 600;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(getResources().getColor(R.color.blue_new_light_opaque));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(getResources().getColor(R.color.blue_new));
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 700 draws a full circle and -5 draws none.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval edge, so insetting by half its width keeps it inside
        // the view; the square uses the shorter side.
        float half = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * half;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // The arc starts at -90°, the top, because Android angles run clockwise from three
        // o'clock. Progress 150 sweeps 360 × 150 / 600 = 90°.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
    }
}
