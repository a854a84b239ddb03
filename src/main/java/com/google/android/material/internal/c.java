/*
 * Draws a foreground drawable on top of a LinearLayoutCompat's content and children, placed by a
 * gravity inside either the whole view or its padded area. XML attributes supply the drawable, the
 * gravity and the padding choice at construction. setForeground wires up the drawable's callback
 * and state. onLayout and onSizeChanged only raise foregroundBoundsChanged, and draw uses that
 * flag to recompute the drawable's bounds just before painting it over everything super.draw
 * rendered. The state, hotspot and jump overrides keep the drawable in step with the view's own
 * drawable state.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class c extends LinearLayoutCompat {
    /**
     * Null means there is no foreground, and setForeground(null) then marks the view as not
     * drawing.
     */
    private Drawable foreground;
    /**
     * Reused in draw as the box the foreground is positioned in, so a bounds update allocates no
     * Rect.
     */
    private final Rect selfBounds = new Rect();
    /**
     * Receives the placement computed by Gravity.apply and becomes the drawable's bounds.
     */
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;
    /**
     * When true, draw places the foreground in the full 0,0,width,height box, and when false it
     * uses that box inset by the view's padding.
     */
    protected boolean foregroundInsidePadding = true;
    /**
     * Raised by layout and size changes and cleared by draw once it has recomputed the foreground
     * bounds.
     */
    boolean foregroundBoundsChanged = false;

    public c(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public c(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The returned array is recycled at the end of the constructor, after every attribute has
        // been read.
        TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Keeps the field's initial Gravity.FILL when the attribute is absent.
        this.foregroundGravity = typedArray.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = typedArray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            // Goes through setForeground so the callback, drawable state and will-not-draw flag
            // are set as for a runtime call.
            this.setForeground(drawable);
        }
        // Defaults to true when the attribute is absent.
        this.foregroundInsidePadding = typedArray.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // The parent draws first, so the foreground lands above the background, the content and
        // the children.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            if (this.foregroundBoundsChanged) {
                // Cleared before recomputing, so later frames reuse the bounds until the next
                // layout or size change.
                this.foregroundBoundsChanged = false;
                Rect container = this.selfBounds;
                Rect target = this.overlayBounds;
                // The box uses the view's own coordinates, with its origin at 0,0.
                int width = this.getRight() - this.getLeft();
                int height = this.getBottom() - this.getTop();
                if (this.foregroundInsidePadding) {
                    container.set(0, 0, width, height);
                } else {
                    container.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
                }
                // For example, CENTER gravity with a 40x20 drawable in a 100x60 box gives a target
                // of 30,20 to 70,40, while FILL stretches the target to the whole box.
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), container, target);
                drawable.setBounds(target);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    @TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        // Passes the touch point on so the foreground can center effects such as ripples on it,
        // which needs Drawable.setHotspot from API 21.
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        if (drawable != null && drawable.isStateful()) {
            // Copies the view's current state set, such as pressed or focused, into the
            // foreground.
            drawable.setState(this.getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Skips any running state transition on the foreground, just as the parent does for
            // its own drawables.
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a pending true, set for example by onSizeChanged, when this layout pass
        // reports no change.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Any size change forces draw to recompute the foreground bounds.
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable previous = this.foreground;
        // Setting the same drawable again does nothing, so it does not trigger a relayout.
        if (previous != drawable) {
            if (previous != null) {
                // Detaching the callback and unscheduling stop the old drawable from invalidating
                // or animating this view.
                previous.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A view group flagged will-not-draw skips its own draw pass, and the foreground
                // would then never be painted.
                this.setWillNotDraw(false);
                // The callback lets an animated drawable invalidate this view, and verifyDrawable
                // accepts it.
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                this.setWillNotDraw(true);
            }
            // Relayout and redraw so the new drawable, or its removal, shows up.
            this.requestLayout();
            this.invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        // The comparison uses the gravity as passed, before the axis defaults below are added.
        if (this.foregroundGravity != gravity) {
            // Default to start horizontally and top vertically when no gravity is given on an axis
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                // For example, CENTER_HORIZONTAL alone becomes CENTER_HORIZONTAL with TOP after
                // the vertical default is added.
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.foregroundGravity = gravity;
            // FILL already sets both axes, so the defaults above never alter it.
            if (gravity == Gravity.FILL && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }
            this.requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Accepts the foreground as well, so its invalidations and scheduled animation frames
        // reach this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
