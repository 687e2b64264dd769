/*
 * Fills the whole view with one color except a single rectangle, which stays see-through. init
 * sets up the shared paint and path on measure and size change. setMask replaces the rectangle and
 * schedules a redraw. onDraw fills the path.
 */
package com.tallerex.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tallerex.mobile.R;

public class MaskView extends View {

    private Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
    private Path path   = new Path ();
    private int  wi = 0;
    private int  hi = 0;

    public MaskView(Context context) {
        super (context);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    private void init (int wi, int hi) {
        this.wi = wi;
        this.hi = hi;
        // Runs on every measure and size change and keeps the rectangle set through setMask.
        int color = getResources ().getColor (R.color.orange_anti_blue_new);

        paint.setColor (color);
        paint.setStyle (Paint.Style.FILL);

        // With inverse even-odd filling, the paint covers everything outside the path. While the
        // path is empty, before setMask is first called, the whole view is filled.
        path.setFillType (Path.FillType.INVERSE_EVEN_ODD);
    }

    @Override
    protected void onMeasure (int w, int h) {
        super.onMeasure (w, h);
        init (w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged (w, h, oldw, oldh);
        init (w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw (canvas);

        this.wi = canvas.getWidth (); this.hi = canvas.getHeight ();

        canvas.drawPath (path, paint);
    }

    public void setMask (int l, int t, int r, int b) {
        path.reset ();
        path.addRect (l, t, r, b, Path.Direction.CW);
        // postInvalidate only queues the redraw, so setMask may be called from any thread.
        postInvalidate ();
    }
}
