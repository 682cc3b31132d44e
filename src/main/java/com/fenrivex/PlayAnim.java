/*
 * Starts view animations loaded from resource ids. bindViewWithAnimationClick holds a click
 * handler back until its animation finishes: scaleDown is applied to the view when the animation
 * starts, and the wrapped listener runs when it ends. Clicks on the activity's lastScaleUpView are
 * ignored. The other playAnim overload and shakeView just start an animation, with no callback.
 */
package com.fenrivex;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import destiny.mp3cutter.R;

public class PlayAnim {
    public  static void playAnim(Context context, int anim, View view){
        Animation animation = AnimationUtils.loadAnimation(context, anim);
        view.startAnimation(animation);
    }
    public static void bindViewWithAnimationClick(final FenrivexSelectActivity activity, View view, final int anim, final View.OnClickListener cl){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view != activity.lastScaleUpView){
                    playAnim(activity,anim,view,cl);
                }

            }
        });
    }
    public static void bindViewWithShakeAnimationClick(FenrivexSelectActivity activity, View view,View.OnClickListener cl) {
        bindViewWithAnimationClick(activity,view, R.anim.shake,cl);
    }
    public static void playAnim(final FenrivexSelectActivity activity, int anim,final View view, final View.OnClickListener cl){
        Animation animation = AnimationUtils.loadAnimation(activity, anim);
        // setFillAfter keeps the animation's last frame on the view instead of letting it snap
        // back.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is cast to ImageView, so only ImageViews can be bound through these
                // click helpers.
                activity.scaleDown((ImageView) view);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cl.onClick(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }
    public static void shakeView(Context context, View view){
        playAnim(context,R.anim.shake,view);
    }

}
