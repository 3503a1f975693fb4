/*
 * Draws sleep data as bars in one of three modes, chosen by whichever setter ran last. setData
 * switches to a day timeline of StateModel segments; setMinutes switches to a 7-bar week chart or,
 * for any other length, a month chart. Each setter stores its input and calls invalidate. onDraw
 * shifts the canvas by the base class's drawOffset and then dispatches on type_day. Day mode
 * scales time along the width, while week and month modes scale minutes along the height.
 */
package com.meltavik.home.sleep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.meltavik.R;
import com.meltavik.base.BaseCanvasView;
import com.meltavik.model.StateModel;

import java.util.List;

public class SleepView extends BaseCanvasView {
    private static final String TAG = "SleepView";
    /**
     * Selects the drawing mode; setData sets 0 and setMinutes sets 1 or 2.
     */
    private int type_day = 0;

    private List<StateModel> datas;
    private int minutes[];

    public SleepView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(drawOffset, 0);
        switch (type_day) {
            case 0://day
                drawDay(canvas);
                break;
            case 1://week
                drawWeek(canvas);
                break;
            case 2://month
                drawMonth(canvas);
                break;
        }
    }

    private void drawDay(Canvas canvas) {
        if (datas == null || datas.isEmpty()) return;

        Paint paintShallow = new Paint();
        paintShallow.setColor(getResources().getColor(R.color.char_blue));
        paintShallow.setStyle(Paint.Style.FILL);

        Paint paintDeep = new Paint();
        paintDeep.setColor(getResources().getColor(R.color.char_light));
        paintDeep.setStyle(Paint.Style.FILL);

        Paint paintAwake = new Paint();
        paintAwake.setColor(getResources().getColor(R.color.char_awake));
        paintAwake.setStyle(Paint.Style.FILL);

        // 720 minutes (12 hours) span the full width, so in a 1440 px wide view each minute is 2
        // px.
        float pxMinutes = getWidth() / (float) (1440 / 2);
        float start = 0;
        float radius = 10;
        float top = getHeight() * 0.2f;
        // Each record's state colours the span up to the next record's recvTime, so the last
        // record only marks where the previous segment ends. Example: a state 3 record followed 45
        // minutes later by another gives m = 45 and a 45-minute bar in paintShallow.
        for (int i = 1; i < datas.size(); i++) {
            StateModel stepState = datas.get(i - 1);//datas.get(i)'recvTime == stepState's offtime
            // The gap is in whole minutes, truncated, so a gap under a minute gives a zero-width
            // segment.
            int m = (int) (datas.get(i).getRecvTime() - stepState.getRecvTime()) / 60000;
            // States other than 3, 4 and 5 draw nothing but still advance start below, which
            // leaves a blank gap.
            switch (stepState.getState()) {
                case 5:
                    RectF rect = new RectF(start, top, start + m * pxMinutes, getHeight());
                    canvas.drawRoundRect(rect, radius, radius, paintDeep);
                    // This rectangle spans the bottom 10 px of the bar, over the rounded lower
                    // corners.
                    rect = new RectF(start, getHeight(), start + m * pxMinutes, getHeight() - 10);
                    canvas.drawRect(rect, paintDeep);
                    break;
                case 3:
                    RectF r = new RectF(start, top, start + m * pxMinutes, getHeight());
                    canvas.drawRoundRect(r, radius, radius, paintShallow);
                    r = new RectF(start, getHeight(), start + m * pxMinutes, getHeight() - 10);
                    canvas.drawRect(r, paintShallow);
                    break;
                case 4:
                    RectF ra = new RectF(start, top, start + m * pxMinutes, getHeight());
                    canvas.drawRoundRect(ra, radius, radius, paintAwake);
                    ra = new RectF(start, getHeight(), start + m * pxMinutes, getHeight() - 10);
                    canvas.drawRect(ra, paintAwake);
                    break;
            }
            start += m * pxMinutes;
        }
    }

    private void drawWeek(Canvas canvas) {
        if (minutes == null || minutes.length < 7) return;

        int width = getWidth();
        float radius = 10;
        // 600 minutes (10 hours) fill the full height; in a 300 px tall view, 480 minutes give a
        // 240 px bar.
        float pxMinutes = getHeight() / (float) (60 * 10);
        Paint paintShallow = new Paint();
        paintShallow.setColor(getResources().getColor(R.color.char_blue));
        paintShallow.setStyle(Paint.Style.FILL);

        // Each value gets an equal slot of uWidth, and its bar covers the middle half of the slot,
        // from one quarter to three quarters.
        float uWidth = width / (float) minutes.length;
        float bWidth = uWidth / 4;
        for (int i = 0; i < minutes.length; i++) {
            RectF rect = new RectF(i * uWidth + bWidth, getHeight() - minutes[i] * pxMinutes,
                    i * uWidth + bWidth * 3, getHeight());
            canvas.drawRoundRect(rect, radius, radius, paintShallow);
            // The square base is skipped for zero, so an empty entry shows no 10 px stub.
            if (minutes[i] != 0) {
                rect = new RectF(i * uWidth + bWidth, getHeight() - 10,
                        i * uWidth + bWidth * 3, getHeight());
                canvas.drawRect(rect, paintShallow);
            }
        }
    }

    private void drawMonth(Canvas canvas) {
        // Fewer than 7 values draws nothing, even though setMinutes picks month mode for such
        // arrays.
        if (minutes == null || minutes.length < 7) return;

        int width = getWidth();
        float radius = 5;
        float pxMinutes = getHeight() / (float) (60 * 10);
        Paint paintShallow = new Paint();
        paintShallow.setColor(getResources().getColor(R.color.char_blue));
        paintShallow.setStyle(Paint.Style.FILL);

        float uWidth = width / (float) minutes.length;
        float bWidth = uWidth / 4;
        for (int i = 0; i < minutes.length; i++) {
            RectF rect = new RectF(i * uWidth + bWidth, getHeight() - minutes[i] * pxMinutes,
                    i * uWidth + bWidth * 3, getHeight());
            canvas.drawRoundRect(rect, radius, radius, paintShallow);
            if (minutes[i] != 0) {
                // This is the same square base as in the week chart, but its height equals the 5
                // px radius.
                rect = new RectF(i * uWidth + bWidth, getHeight() - radius,
                        i * uWidth + bWidth * 3, getHeight());
                canvas.drawRect(rect, paintShallow);
            }
        }
    }

    public void setData(List<StateModel> datas) {
        this.datas = datas;
        type_day = 0;
        invalidate();
    }

    public void setMinutes(int[] minutes) {
        this.minutes = minutes;
        // Exactly 7 values select week mode; any other length selects month mode.
        if (minutes.length == 7) {
            type_day = 1;
        } else {
            type_day = 2;
        }
        invalidate();
    }
}
