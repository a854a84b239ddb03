/*
 * Turns an effect name and a phase into an Android Animation for showing or hiding a view.
 * createAnimation first asks createSlideAnimation for a translate, then checks the two fade names,
 * and otherwise returns a zero-length fade-in. The phase is matched against "entry" ignoring case,
 * and any other phase, including null, is treated as exit.
 */
package com.dorbevex.android.internal.display.option;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

class AnimationFactory {

    /**
     * Moves only along x, with y fixed at 0, so the view keeps its vertical place.
     */
    private static Animation createHorizontalSlide(float fromX, float toX) {
        return createTranslate(fromX, toX, 0, 0);
    }

    private static Animation createTranslate(float fromX, float toX, float fromY, float toY) {
        // All offsets are fractions of the parent's size on each axis: 1 is its whole width or height.
        return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
    }

    private static Animation createFadeIn(Context context) {
        return AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    /**
     * Effect names are matched ignoring case, and a null or unknown effect ends at the instant
     * animation. The fade chosen depends only on the phase, so "fadein" used for exit still fades
     * out and "fadeout" used for entry fades in.
     */
    public static Animation createAnimation(String effect, Context context, String phase) {
        Animation ani = createSlideAnimation(effect, phase);
        if (ani != null) return ani;

        if ("fadein".toLowerCase().equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(phase)) {
                return createFadeIn(context);
            } else {
                return createFadeOut(context);
            }
        }

        if ("fadeout".toLowerCase().equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(phase)) {
                return createFadeIn(context);
            } else {
                return createFadeOut(context);
            }
        }

        return createInstantAnimation(context);
    }

    /**
     * Returns null when the effect is not one of the four slide names, which tells createAnimation
     * to try the fades. Entry runs from one parent length off-screen to the resting place and exit
     * runs the reverse, for example fromright entry goes from x = 1 to 0 and exit from 0 to 1.
     */
    private static Animation createSlideAnimation(String effect, String phase) {
        Animation ani = null;
        if ("fromright".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(phase)) {
                ani = createHorizontalSlide(1, 0);
            } else {
                ani = createHorizontalSlide(0, 1);
            }
        } else if ("fromleft".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(phase)) {
                ani = createHorizontalSlide(-1, 0);
            } else {
                ani = createHorizontalSlide(0, -1);
            }
        } else if ("frombottom".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(phase)) {
                ani = createVerticalSlide(1, 0);
            } else {
                ani = createVerticalSlide(0, 1);
            }
        } else if ("fromtop".equalsIgnoreCase(effect)) {
            if ("entry".equalsIgnoreCase(phase)) {
                ani = createVerticalSlide(-1, 0);
            } else {
                ani = createVerticalSlide(0, -1);
            }
        }
        return ani;
    }

    private static Animation createVerticalSlide(float fromY, float toY) {
        return createTranslate(0, 0, fromY, toY);
    }

    private static Animation createFadeOut(Context context) {
        return AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    }

    /**
     * A duration of 0 makes the view appear at once, while callers still get a non-null Animation
     * whose duration they can set.
     */
    private static Animation createInstantAnimation(Context context) {
        Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        anim.setDuration(0);
        return anim;
    }

}
