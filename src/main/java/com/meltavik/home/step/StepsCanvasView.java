/*
 * Draws today's steps as a ring: a light grey full circle, and over it an arc that starts at the
 * top and grows with steps divided by the target, capped at a full turn. Each setter stores its
 * value and calls invalidate, so the next onDraw uses it.
 */
package com.meltavik.home.step;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.meltavik.R;
import com.meltavik.base.BaseCanvasView;

/**
 * Today's steps as a ring: a grey track and a coloured arc of steps / target, full at the goal.
 */
public class StepsCanvasView extends BaseCanvasView {
    private Paint trackPaint;
    private Paint progressPaint;
    /**
     * Goal used until setTargetSteps is called.
     */
    private int targetSteps = 8000;
    private int steps = 0;

    public StepsCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.tabbar_color));
        invalidate();
    }

    public void setTargetSteps(int targetSteps) {
        this.targetSteps = targetSteps;
        invalidate();
    }

    public void setSteps(int steps) {
        this.steps = steps;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every shape below is shifted right by the base class's drawOffset.
        canvas.translate(drawOffset, 0);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        // Stroke is 8% of the shorter side, and the oval is inset by half a stroke so the line
        // stays inside the view. In a 200 x 300 view: size 200, stroke 16, oval from (8, 58) to
        // (192, 242).
        float stroke = size * 0.08f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        RectF oval = new RectF(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // A target of 0 or less counts as reached once there is any step.
        float ratio = targetSteps > 0 ? Math.min(1f, steps / (float) targetSteps) : (steps > 0 ? 1f : 0f);
        if (ratio > 0) {
            // -90 degrees is the top of the ring. 6000 of 8000 steps gives ratio 0.75, a 270
            // degree clockwise arc that ends at the left side.
            canvas.drawArc(oval, -90, 360 * ratio, false, progressPaint);
        }
    }
}
