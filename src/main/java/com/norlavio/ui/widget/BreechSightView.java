/*
 * Shows a rotating sight whose look and motion follow a location state, given as a string resource
 * ID. setState picks the outer and inner-circle backgrounds for that state and stores it.
 * resetAnimation then starts or stops a reversing rotation of the whole view, together with a
 * pulsing animation of the inner circle. Enabled and offline animate and disabled stops at once;
 * the other known states let the rotation run until its next repeat, where a listener cancels it.
 */
package com.norlavio.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.norlavio.R;
import com.norlavio.interfaces.AnimationRepeatListener;

public class BreechSightView extends FrameLayout {

    private static final long ANIM_DURATION = 2500L;
    /**
     * Holds the last ID passed to setState, including IDs that matched no case; the animation
     * checks read it.
     */
    private int mLocationState;
    /**
     * Created on the first animating state and reused afterwards.
     */
    private ObjectAnimator mObjectAnimator;

    protected View mInnerCircleView;

    public BreechSightView(Context context) {
        this(context, null);
    }

    public BreechSightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BreechSightView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        LayoutInflater.from(context).inflate(R.layout.view_breech_sight, this, true);
        mInnerCircleView = findViewById(R.id.inner_circle);
    }

    public void setState(int locationState) {
        switch (locationState) {
            case R.string.str_location_enabled:
                changeBackground(R.drawable.ic_location_enabled, R.drawable.inner_circle_enabled);
                break;

            case R.string.str_location_offline:
                changeBackground(R.drawable.ic_location_offline, R.drawable.inner_circle_offline);
                break;

            case R.string.str_location_disabled:
            case R.string.str_location_is_turned_off:
                changeBackground(R.drawable.ic_location_disabled, R.color.colorTransparent);
                break;

            case R.string.str_location_hidden:
                changeBackground(R.drawable.ic_location_invisible, R.color.colorTransparent);
                break;
            case R.string.str_error_app_too_old_body:
                changeBackground(R.drawable.ic_location_disabled, R.color.colorTransparent);
                break;
        }
        // Stored after the switch and before resetAnimation, which decides from this field; an
        // unknown ID changes no background but is still stored.
        mLocationState = locationState;
        resetAnimation();
    }

    public int getLocationState() {
        return mLocationState;
    }

    private void resetAnimation() {
        if (shouldAnimate()) {
            if (mObjectAnimator != null) {
                // A running animator is left alone, so repeated enabled or offline states don't
                // restart the rotation or the pulse.
                if (!mObjectAnimator.isRunning()) {
                    mObjectAnimator.start();
                    startPulsingAnimation();
                }
            } else {
                mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360).setDuration(ANIM_DURATION);
                // Each pass lasts 2500 ms and alternates 0 to 360 and 360 to 0 degrees without
                // end, so only a cancel stops it.
                mObjectAnimator.setRepeatCount(Animation.INFINITE);
                mObjectAnimator.setRepeatMode(ValueAnimator.REVERSE);
                mObjectAnimator.addListener(new AnimationRepeatListener() {
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Checked at the end of each pass, so a state that neither animates nor
                        // stops at once halts the rotation within 2500 ms, at 0 or 360 degrees.
                        if (!shouldAnimate()) {
                            mObjectAnimator.cancel();
                            mInnerCircleView.clearAnimation();
                        }
                    }
                });
                mObjectAnimator.start();
                startPulsingAnimation();
            }
        } else if (shouldStopImmediately() && mObjectAnimator != null) {
            mObjectAnimator.cancel();
            // 360 degrees looks the same as 0, which leaves the sight upright wherever the
            // rotation was cut off.
            setRotation(360);
            mInnerCircleView.clearAnimation();
        }
    }

    private boolean shouldAnimate() {
        return mLocationState == R.string.str_location_enabled || mLocationState == R.string.str_location_offline;
    }

    private boolean shouldStopImmediately() {
        return mLocationState == R.string.str_location_disabled;
    }

    private void startPulsingAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_pulsing);
        mInnerCircleView.startAnimation(animation);
    }

    private void changeBackground(int backgroundResourceId, int innerCircleResourceId) {
        setBackgroundResource(backgroundResourceId);
        mInnerCircleView.setBackgroundResource(innerCircleResourceId);
    }
}
