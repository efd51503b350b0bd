/*
 * Empty cancel and repeat callbacks, so subclasses implement only animation start and end.
 */
package app.bitmap;

import android.animation.Animator;

public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {
    @Override public void onAnimationCancel(Animator animation) {}
    @Override public void onAnimationRepeat(Animator animation) {}
}
