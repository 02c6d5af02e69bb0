package com.norlavio.interfaces;

import android.animation.Animator;

/**
 * An animator listener for the repeats alone; the other callbacks do nothing.
 */
public interface AnimationRepeatListener extends Animator.AnimatorListener {
    /**
     * Implementers override only onAnimationRepeat, the one callback without a default here.
     */
    @Override
    default void onAnimationStart(Animator animation) {
    }

    @Override
    default void onAnimationEnd(Animator animation) {
    }

    @Override
    default void onAnimationCancel(Animator animation) {
    }
}
