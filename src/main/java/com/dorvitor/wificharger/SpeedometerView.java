/*
 * Draws a gauge whose value maps linearly onto the upper half circle, from the left end at 0 to
 * the right end at the max. Setters store a value and redraw. onDraw paints a grey track, then the
 * coloured ranges in the order they were added, then ticks every majorTickStep / (minorTicks + 1)
 * with the converter's labels at the majors, and finally a needle at the current speed, which
 * setSpeed can animate.
 */
package com.dorvitor.wificharger;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A half-circle gauge from 0 to the max speed: coloured ranges on the arc, labelled major ticks,
 * minor ticks between them, and a needle at the speed.
 */
public class SpeedometerView extends View {

    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Each entry is {begin, end, colour}, the colour kept as a double and cast back to int when
     * drawn.
     */
    private final List<double[]> coloredRanges = new ArrayList<>();
    private LabelConverter labelConverter;
    private double maxSpeed = 100;
    private double majorTickStep = 20;
    private int minorTicks = 1;
    private double speed;
    private ValueAnimator animator;

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {
        coloredRanges.add(new double[]{begin, end, color});
        invalidate();
    }

    public void setSpeed(double speed) {
        setSpeed(speed, false);
    }

    /** A speed above the max puts the needle at the end of the arc. */
    public void setSpeed(double speed, boolean animate) {
        // With a max of 100, 130 becomes 100 and -5 becomes 0.
        double target = Math.max(0, Math.min(speed, maxSpeed));
        if (animator != null) {
            // A new target stops any running sweep, and the next sweep starts from wherever the
            // needle stopped.
            animator.cancel();
        }
        if (!animate) {
            this.speed = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat((float) this.speed, (float) target);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SpeedometerView.this.speed = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float angleOf(double value) {
        // Canvas angles run clockwise from 3 o'clock with y pointing down, so 0 maps to 180
        // (left), half the max to 270 (top) and the max to 360 (right).
        return (float) (180 + 180 * value / maxSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() * 0.8f;
        // The hub sits at 80% of the height, and the radius fits both half the width and the
        // height above the hub, less an 8 dp margin.
        float radius = Math.min(cx, cy) - 8 * density;
        if (radius <= 0) {
            return;
        }
        float arcWidth = radius / 8;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(arcWidth);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 180, 180, false, paint);
        for (double[] range : coloredRanges) {
            paint.setColor((int) range[2]);
            // With a max of 100, a range from 60 to 100 starts at 288 degrees and sweeps 72.
            canvas.drawArc(oval, angleOf(range[0]), (float) (180 * (range[1] - range[0]) / maxSpeed), false, paint);
        }

        paint.setColor(Color.DKGRAY);
        paint.setTextSize(radius / 7);
        paint.setTextAlign(Paint.Align.CENTER);
        double minorStep = majorTickStep / (minorTicks + 1);
        // The small tolerance keeps the last tick at the max when steps such as 100 / 3 add up to
        // slightly above it.
        for (int i = 0; i * minorStep <= maxSpeed + 1e-9; i++) {
            double value = i * minorStep;
            // The defaults of 20 and 1 give ticks every 10, with majors at 0, 20, 40 and so on;
            // minorTicks of 0 makes every tick major.
            boolean major = i % (minorTicks + 1) == 0;
            double a = Math.toRadians(angleOf(value));
            // The arc stroke is centred on the radius, so ticks start at its inner edge and run
            // inward.
            float outer = radius - arcWidth / 2;
            float inner = outer - (major ? arcWidth * 1.5f : arcWidth * 0.8f);
            paint.setStrokeWidth(major ? 2 * density : density);
            canvas.drawLine(cx + outer * (float) Math.cos(a), cy + outer * (float) Math.sin(a),
                    cx + inner * (float) Math.cos(a), cy + inner * (float) Math.sin(a), paint);
            if (major && labelConverter != null) {
                float labelRadius = inner - paint.getTextSize();
                paint.setStyle(Paint.Style.FILL);
                // The label sits one text size inside the tick, and moving it a third of the text
                // size down roughly centres it, since drawText places the baseline. The style goes
                // back to stroke afterwards for the next tick line.
                canvas.drawText(labelConverter.getLabelFor(value, maxSpeed),
                        cx + labelRadius * (float) Math.cos(a),
                        cy + labelRadius * (float) Math.sin(a) + paint.getTextSize() / 3, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        double needle = Math.toRadians(angleOf(speed));
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3 * density);
        canvas.drawLine(cx, cy, cx + radius * 0.8f * (float) Math.cos(needle),
                cy + radius * 0.8f * (float) Math.sin(needle), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, arcWidth / 2, paint);
    }
}
