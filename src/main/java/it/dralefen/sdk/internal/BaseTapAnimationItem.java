/*
 * Shows one view with one animation inside a parent and reports back when the animation ends. show
 * adds the view and starts the animation, but only if the view, the parent and the animation are
 * all present and the item has not been started. hide cancels the animation, detaches this
 * listener and removes the view. When the animation ends, the item passes itself to the complete
 * listener.
 */
package it.dralefen.sdk.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

abstract class BaseTapAnimationItem implements Animation.AnimationListener {

    protected final Animation animation;
    protected final TapAnimationItemCompleteListener completeListener;
    protected final View view;

    /**
     * Never reset, so an item can be shown only once, even after hide.
     */
    boolean started;

    BaseTapAnimationItem(Animation anim, TapAnimationItemCompleteListener listener, View view) {
        this.animation = anim;
        this.completeListener = listener;
        this.view = view;
    }

    void show(ViewGroup parent) {
        if (view != null && parent != null) {
            if (animation != null && !started) {
                started = true;
                animation.setAnimationListener(this);
                // Attaching the animation to the view before adding it lets it run as soon as the
                // view is laid out.
                view.setAnimation(animation);
                parent.addView(view);
                animation.start();
            }
        }
    }

    void hide(ViewGroup parent) {
        if (animation != null) {
            animation.cancel();
            animation.setAnimationListener(null);
        }

        if (view != null && parent != null) {
            parent.removeView(view);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (completeListener != null) {
            completeListener.onItemAnimationComplete(this);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
