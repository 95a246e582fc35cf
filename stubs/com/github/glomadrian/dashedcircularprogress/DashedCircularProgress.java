/*
 * setValue cancels any running animation, clamps the target to 0..100 and animates from the
 * current value over one second; each frame stores the value, tells the listener and redraws.
 * onDraw fits a square inset by the stroke width, draws the full dashed ring, then sweeps the arc
 * clockwise from the top.
 */
package com.github.glomadrian.dashedcircularprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Small working replacement for the DashedCircularProgress view, which no registry here serves:
 * a dashed ring with a progress arc from 0 to 100 over it, animated towards each new value.
 */
public class DashedCircularProgress extends View {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private static final float MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnValueChangeListener listener;
    private Interpolator interpolator;
    private ValueAnimator animator;
    private float value;

    public DashedCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(Color.LTGRAY);
        ringPaint.setPathEffect(new DashPathEffect(new float[]{3 * density, 3 * density}, 0));
        progressPaint.set(ringPaint);
        progressPaint.setColor(Color.rgb(76, 175, 80));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** Animates from the current value to the new one, telling the listener at each step. */
    public void setValue(float newValue) {
        stop();
        animator = ValueAnimator.ofFloat(value, Math.max(0, Math.min(newValue, MAX)));
        animator.setDuration(1000);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                if (listener != null) {
                    listener.onValueChange(value);
                }
                invalidate();
            }
        });
        animator.start();
    }

    /** Sets 0 at once, without animation. */
    public void reset() {
        stop();
        value = 0;
        invalidate();
    }

    private void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        canvas.drawArc(oval, -90, 360 * value / MAX, false, progressPaint);
    }
}
