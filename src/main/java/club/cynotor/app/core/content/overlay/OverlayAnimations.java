/*
 * Builds the show and hide animations for a LabelGroupView by animating its SCALE, ALPHA and two
 * circle-radius properties. createPopAnimator grows the circles, then scales in, then fades in.
 * createDismissAnimator scales and fades out together, then shrinks the circles. Every step lasts
 * 400 ms.
 */
package club.cynotor.app.core.content.overlay;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

public class OverlayAnimations
{
  /**
   * Runs 800 ms in total: 400 ms of scale and alpha falling from 1 to 0, then 400 ms of both radii
   * falling to 0.
   */
  public static Animator createDismissAnimator(LabelGroupView labelGroupView)
  {
    AnimatorSet fadeOutSet = new AnimatorSet();
    AnimatorSet sequenceSet = new AnimatorSet();
    ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(labelGroupView, LabelGroupView.SCALE, new float[] { 1.0F, 0.0F });
    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(labelGroupView, LabelGroupView.ALPHA, new float[] { 1.0F, 0.0F });
    AnimatorSet radiusSet = createRadiusAnimator(labelGroupView, false);
    fadeOutSet.playTogether(new Animator[] { scaleAnimator, alphaAnimator });
    fadeOutSet.setDuration(400L);
    fadeOutSet.setInterpolator(new DecelerateInterpolator());
    sequenceSet.playSequentially(new Animator[] { fadeOutSet, radiusSet });
    return sequenceSet;
  }
  
  public static Animator createPopAnimator(LabelGroupView labelGroupView)
  {
    AnimatorSet animatorSet = new AnimatorSet();
    // The three 400 ms steps run one after another, 1200 ms in all.
    animatorSet.playSequentially(new Animator[] { createRadiusAnimator(labelGroupView, true), createScaleInAnimator(labelGroupView), createAlphaInAnimator(labelGroupView) });
    return animatorSet;
  }
  
  public static AnimatorSet createRadiusAnimator(LabelGroupView labelGroupView, boolean grow)
  {
    // Target radii are read when the animator is built, so they must already hold their final
    // values. Growing with an outer radius of 30 goes 0 → 40 → 30, overshooting by 10 before
    // settling.
    int outerCircleRadius = labelGroupView.getOuterCircleRadius();
    int circleInnerRadius = labelGroupView.getCircleInnerRadius();
    AnimatorSet animatorSet = new AnimatorSet();
    if (grow) {
      animatorSet.playTogether(new Animator[] { ObjectAnimator.ofInt(labelGroupView, LabelGroupView.OUTER_CIRCLE_RADIUS, new int[] { 0, outerCircleRadius + 10, outerCircleRadius }), ObjectAnimator.ofInt(labelGroupView, LabelGroupView.CIRCLE_INNER_RADIUS, new int[] { 0, circleInnerRadius + 10, circleInnerRadius }) });
    } else {
      animatorSet.playTogether(new Animator[] { ObjectAnimator.ofInt(labelGroupView, LabelGroupView.OUTER_CIRCLE_RADIUS, new int[] { outerCircleRadius, 0 }), ObjectAnimator.ofInt(labelGroupView, LabelGroupView.CIRCLE_INNER_RADIUS, new int[] { circleInnerRadius, 0 }) });
    }
    // Applies 400 ms to both child animators, overriding their own durations.
    animatorSet.setDuration(400L);
    return animatorSet;
  }
  
  private static Animator createAlphaInAnimator(LabelGroupView labelGroupView)
  {
    ObjectAnimator animator = ObjectAnimator.ofFloat(labelGroupView, LabelGroupView.ALPHA, new float[] { 0.0F, 1.0F });
    animator.setDuration(400L);
    animator.setInterpolator(new DecelerateInterpolator());
    return animator;
  }
  
  private static Animator createScaleInAnimator(LabelGroupView labelGroupView)
  {
    ObjectAnimator animator = ObjectAnimator.ofFloat(labelGroupView, LabelGroupView.SCALE, new float[] { 0.0F, 1.0F });
    animator.setDuration(400L);
    animator.setInterpolator(new DecelerateInterpolator());
    return animator;
  }
}
