/*
 * Fills the whole view with an arrow-shaped polygon in the blue_new colour. It is redrawn from the
 * current canvas size on each draw.
 */
package com.tallerex.mobile.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tallerex.mobile.R;

/**
 * Custom view that draws backspace button
 */
public class BackspaceView extends View {
    private Path path = new Path();
    private Paint paint = new Paint();

    public BackspaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.blue_new));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is reset on each draw so that points from earlier frames don't pile up.
        path.reset();
        // With a width of 100 and a height of 40, the points are (25,0), (100,0), (100,40),
        // (25,40) and (0,20), so the tip points left at mid-height.
        path.moveTo(canvas.getWidth()/4, 0);
        path.lineTo(canvas.getWidth(), 0);
        path.lineTo(canvas.getWidth(), canvas.getHeight());
        path.lineTo(canvas.getWidth() / 4, canvas.getHeight());
        path.lineTo(0, canvas.getHeight() / 2);
        path.close();
        canvas.drawPath(path, paint);
    }
}
