/*
 * Checks where a layout places a 20-by-20 foreground with bottom-right gravity. Each case builds
 * the layout from given attributes, sets 10-pixel padding, measures and lays it out at exactly 100
 * by 100, draws it to a bitmap, and compares the drawable's bounds with an expected rectangle.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.valvilia.mynssf.AppHost;

/**
 * The layout {@code c} draws its foreground placed by its gravity, inside the whole view or inside
 * its padding ({@code foregroundInsidePadding="false"}). This is also its example of use.
 */
@RunWith(AppHost.Runner.class)
public class ForegroundLinearLayoutTest {

    /**
     * Each call builds its own activity and layout, so the two cases share no state.
     */
    private Rect drawnBounds(AttributeSet attributes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        c layout = new c(new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light), attributes);
        layout.setPadding(10, 10, 10, 10);
        ShapeDrawable foreground = new ShapeDrawable();
        foreground.setIntrinsicWidth(20);
        foreground.setIntrinsicHeight(20);
        layout.setForeground(foreground);
        layout.setForegroundGravity(Gravity.BOTTOM | Gravity.RIGHT);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        // Bounds are read only after drawing, the last of the measure, layout and draw steps.
        layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return foreground.getBounds();
    }

    @Test
    public void foregroundIsPlacedByGravityInsideOrOutsideThePadding() {
        AttributeSet whole = Robolectric.buildAttributeSet().build();
        // With no attributes, the right and bottom edges at 100, less the intrinsic 20, give 80,80
        // to 100,100.
        assertEquals(new Rect(80, 80, 100, 100), drawnBounds(whole));

        AttributeSet padded = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.foregroundInsidePadding, "false").build();
        // Inset by the 10-pixel padding, the edges sit at 90, and less 20 that gives 70,70 to
        // 90,90.
        assertEquals(new Rect(70, 70, 90, 90), drawnBounds(padded));
    }
}
