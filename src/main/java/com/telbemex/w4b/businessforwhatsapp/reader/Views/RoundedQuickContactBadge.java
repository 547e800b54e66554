/*
 * Shows a QuickContactBadge whose drawing is clipped to a circle and whose overlay drawable is
 * replaced by an app drawable. Each constructor installs the overlay. onSizeChanged builds the
 * circular clip path, and onDraw applies it before the framework draws, so drawing relies on a
 * size change having come first.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import com.telbemex.w4b.businessforwhatsapp.R;

import java.lang.reflect.Field;

public class RoundedQuickContactBadge extends QuickContactBadge {

    public RoundedQuickContactBadge(Context context) {
        super(context);
        initOverlay();
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverlay();
    }

    public RoundedQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOverlay();
    }

    /**
     * Rebuilt on every size change and null until the first one.
     */
    Path clipPath;

    // Replaces the framework's private overlay drawable via reflection; failures are ignored.
    private void initOverlay() {
        try {
            Field field = QuickContactBadge.class.getDeclaredField("mOverlay");
            field.setAccessible(true);
            field.set(this, getResources().getDrawable(R.drawable.contacts_overlay));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        clipPath = new Path();
        // The circle is sized from the height alone: for a height of 80 the centre is (40, 40) and
        // the radius is 40.
        float cx = height / 2.0f;
        float cy = height / 2.0f;
        float rad = height / 2.0f;
        clipPath.addCircle(cy, cx, rad, Path.Direction.CW);
    }

}
