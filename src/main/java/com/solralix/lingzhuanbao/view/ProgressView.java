/*
 * Draws a red stroked arc that fills the view. reDraw sets the sweep to follow a pull gesture.
 * beginLoading fixes the sweep at 300 degrees and keeps the arc turning by scheduling a redraw
 * after every frame, and endLoading stops the turning and clears the arc.
 */
package com.solralix.lingzhuanbao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solralix.lingzhuanbao.R;

/**
 * 下拉刷新的进度圈：reDraw 画出给定角度的圆弧，加载中圆弧持续转动
 */
public class ProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int angle;
    private int start;
    private boolean loading;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke converted to pixels, e.g. 12 px at density 3.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.app_theme_red));
    }

    public void reDraw(int angle) {
        this.angle = angle;
        invalidate();
    }

    public void beginLoading() {
        loading = true;
        angle = 300;
        invalidate();
    }

    public void endLoading() {
        loading = false;
        start = 0;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke width so the stroke is not clipped at the view's
        // edges.
        float half = paint.getStrokeWidth() / 2;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        // Canvas angle 0 is at three o'clock, so start - 90 begins the arc at twelve o'clock;
        // positive sweeps run clockwise.
        canvas.drawArc(rect, start - 90, angle, false, paint);
        if (loading) {
            // Each frame advances 10 degrees and requests another draw about 16 ms later, so a
            // full turn takes 36 frames. Clearing loading ends the chain after the next draw.
            start = (start + 10) % 360;
            postInvalidateDelayed(16);
        }
    }
}
