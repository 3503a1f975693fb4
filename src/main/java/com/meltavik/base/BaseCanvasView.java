package com.meltavik.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the chart views; subclasses shift their drawing right by drawOffset pixels.
 */
public class BaseCanvasView extends View {
    protected float drawOffset = 0;

    public BaseCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
