/*
 * Draws three resting circles in a row near the bottom and one smaller circle that the animator
 * sweeps left to right and back, rebuilding one path each frame. When the moving circle comes near
 * a resting one, addBridge adds a shape with curved sides between them, whose waist narrows as
 * they part and vanishes past a reach. setPaintMode picks fill or outline for the whole path.
 */
package com.dorvitor.wificharger;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A running metaball animation: one ball moves to and fro past three resting ones, and merges
 * with each as it passes. Filled in paint mode 1, outlined in mode 0.
 */
public class MetaballView extends View {

    private static final int BALLS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Runs 0 to 1 over 3 s and back again without end, so phase sweeps the moving ball across and
     * returns.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    private float phase;

    public MetaballView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(128, 203, 196));
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Any mode other than 1 outlines.
     */
    public void setPaintMode(int mode) {
        paint.setStyle(mode == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view animates only while attached, and detaching cancels the animator so it stops
        // redrawing.
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() - getHeight() / 8f;
        // A width of 400 gives a spacing of 100: resting balls at 100, 200 and 300, a radius of at
        // most 25, and the moving ball going from 50 at phase 0 to 350 at phase 1.
        float spacing = getWidth() / (BALLS + 1f);
        float radius = Math.min(spacing / 4, getHeight() / 10f);
        float movingX = spacing / 2 + phase * spacing * BALLS;
        float movingRadius = radius * 0.8f;

        path.reset();
        path.addCircle(movingX, cy, movingRadius, Path.Direction.CW);
        for (int i = 1; i <= BALLS; i++) {
            float x = i * spacing;
            path.addCircle(x, cy, radius, Path.Direction.CW);
            addBridge(x, movingX, cy, radius, movingRadius);
        }
        canvas.drawPath(path, paint);
    }

    /** Joins two circles on one line with a waist that thins as they part, until it breaks. */
    private void addBridge(float x1, float x2, float cy, float r1, float r2) {
        // Orders the pair so that x1's right-side anchors face x2's left-side ones.
        if (x2 < x1) {
            addBridge(x2, x1, cy, r2, r1);
            return;
        }
        float distance = x2 - x1;
        float reach = (r1 + r2) * 1.6f;
        // No bridge when the gap reaches 1.6 times the summed radii, or when one circle lies
        // within the other; with radii 25 and 20 the reach is 72, and a distance of 36 gives a
        // waist of 0.5 * 20 = 10.
        if (distance >= reach || distance <= Math.abs(r1 - r2)) {
            return;
        }
        float spread = (float) (Math.PI / 4);
        float waist = (1 - distance / reach) * Math.min(r1, r2);
        float midX = (x1 + x2) / 2;
        float ax = x1 + r1 * (float) Math.cos(spread), ay = r1 * (float) Math.sin(spread);
        float bx = x2 - r2 * (float) Math.cos(spread), by = r2 * (float) Math.sin(spread);
        path.moveTo(ax, cy - ay);
        path.quadTo(midX, cy - waist, bx, cy - by);
        path.lineTo(bx, cy + by);
        path.quadTo(midX, cy + waist, ax, cy + ay);
        path.close();
    }
}
