/*
 * Builds a bounce animation from a resource, replaces its timing with a damped-wobble curve, and
 * runs a caller's action when it ends.
 */
package com.obvifen.base_lib;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class AnimationFactory {

    public interface AnimationCallback {
        public void doAction();
    }

    public static Animation getAnimation(Context context, final AnimationCallback callback)
    {
        Animation mAnimation = AnimationUtils.loadAnimation(context,R.anim.bounce); // 加载动画的.xml文件的ID
        // A fixed 500 ms replaces whatever duration the resource sets.
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new Interpolator(){
            @Override
            public float getInterpolation(float x){
                // Damped cosine around 1: x=0 gives 2 and x=1 gives about 1.003, so the motion
                // starts overshot and settles at the end state.
                return (float)(Math.pow(Math.E, -x / 0.2) * 1.f * Math.cos(20 * x) + 1);
            }
        });

        Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationEnd(Animation animation){
                // Runs only on end, so callers act after the animation has finished.
                callback.doAction();
            }
        };
        mAnimation.setAnimationListener(mAnimationListener);
        return mAnimation;
    }
}
