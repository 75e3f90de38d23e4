/*
 * Turns touches into a hue and draws it as a gradient bar with a vertical mark. The gradient
 * shader is built in onSizeChanged from the width. Every touch event sets the hue and redraws;
 * only a release asks the fragment's SubHLS to recolour.
 */
package com.evmelio.photo.surgery.ui.aicolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The hue bar of the recolour panel (SubHLS): the hues 0..359 degrees from left to right, with a mark at the chosen
 * one (userHue). A touch picks the hue under the finger; on release the region is recoloured (SubHLS.updateHlsColor).
 */
public class HueView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AIColorFragment fragment;
    private int userHue;

    public HueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
    }

    public void setFragment(AIColorFragment fragment) {
        this.fragment = fragment;
    }

    public int getUserHue() {
        return userHue;
    }

    public void setUserHue(int hue) {
        userHue = hue;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] colors = new int[7];
        // Seven stops at 0, 60, ... 360 degrees, spread evenly across the width because the
        // positions array is null.
        for (int i = 0; i < colors.length; i++) colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        Shader shader = paint.getShader();
        // Without the shader the mark uses the paint's plain colour; the shader is put back for
        // the next frame's bar.
        paint.setShader(null);
        // For example, hue 180 on a 720 px bar lands at x 360.
        float x = userHue * getWidth() / 360f;
        canvas.drawLine(x, 0, x, getHeight(), paint);
        paint.setShader(shader);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch at or past the right edge, say x 720 of 720, gives 360 and is clamped to 359.
        userHue = Math.max(0, Math.min(359, (int) (event.getX() * 360 / getWidth())));
        invalidate();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && fragment != null && fragment.getSubHls() != null) {
            fragment.getSubHls().updateHlsColor();
        }
        return true;
    }
}
