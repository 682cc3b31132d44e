/*
 * Drives a WaveView by building three property animations on it (horizontal wave shift, water
 * level and wave amplitude) and playing them together as one AnimatorSet. The constructors store
 * the view and optional size and then build the set, so start() and cancel() only play or end that
 * prepared set. start() also turns the wave on before playing, so the view draws it while the
 * animators change its ratios.
 */
package com;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.gelitenight.waveview.library.WaveView;

import java.util.ArrayList;
import java.util.List;

public class WaveHelper {
    private WaveView mWaveView;

    private AnimatorSet mAnimatorSet;

    /**
     * initAnimation reads width when building the animators: zero, as left by the one-argument
     * constructor, selects a lower water level and a larger amplitude.
     */
    int width, height;

    /**
     * The size fields are set before initAnimation because the animation values are chosen once,
     * when the set is built.
     */
    public WaveHelper(WaveView waveView, int width, int height) {
        mWaveView = waveView;
        this.width = width;
        this.height = height;
        initAnimation();
    }

    public WaveHelper(WaveView waveView) {
        mWaveView = waveView;
        initAnimation();
    }

    public void start() {
        mWaveView.setShowWave(true);
        if (mAnimatorSet != null) {
            mAnimatorSet.start();
        }
    }

    private void initAnimation() {
        List<Animator> animators = new ArrayList<>();

        // horizontal animation.
        // wave waves infinitely.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                mWaveView, "waveShiftRatio", 0f, 1f);
        // Shifts the wave through one full cycle (ratio 0 to 1) every 4 seconds, restarting
        // forever; the linear interpolator keeps the speed even.
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(4000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);

        // vertical animation.
        // water level is held at a fixed ratio, higher when a size was given
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(
                mWaveView, "waterLevelRatio", (width == 0) ? 0.9f : 0.94f, (width == 0) ? 0.9f : 0.94f);
        // Start and end values are equal, so the level stays at 0.9 (no size given) or 0.94 (size
        // given) for the whole 10 second run, which does not repeat.
        waterLevelAnim.setDuration(10000);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(waterLevelAnim);

        // amplitude animation.
        // wave grows big then grows small, repeatedly
        ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(
                mWaveView, "amplitudeRatio", (width == 0) ? 0.04f : 0.03f, (width == 0) ? 0.06f : 0.05f);
        // Repeating in REVERSE swings the amplitude back and forth, e.g. 0.04 up to 0.06 in 2
        // seconds and back down in the next 2, without a jump.
        amplitudeAnim.setRepeatCount(ValueAnimator.INFINITE);
        amplitudeAnim.setRepeatMode(ValueAnimator.REVERSE);
        amplitudeAnim.setDuration(2000);
        amplitudeAnim.setInterpolator(new LinearInterpolator());
        animators.add(amplitudeAnim);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animators);
    }

    /**
     * Ends the whole set through end(); the wave stays shown, because setShowWave is not reset
     * here.
     */
    public void cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
    }
}
