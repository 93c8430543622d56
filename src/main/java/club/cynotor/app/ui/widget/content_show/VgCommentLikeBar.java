/*
 * A bar of comment, share and like buttons that inflates its own layout and forwards taps to a
 * CommentLikeListener. updateLike sets the count label and the like icon and remembers the liked
 * state. Tapping like while not liked also plays a bounce on a separate overlay icon, which is
 * hidden again when the animation ends.
 */
package club.cynotor.app.ui.widget.content_show;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class VgCommentLikeBar extends LinearLayout implements View.OnClickListener {

  private SimpleDraweeView likeIcon;
  private SimpleDraweeView fakeLikeIcon;
  private TextView likeCountLabel;

  private CommentLikeListener listener;

  /**
   * Set only by updateLike; a tap on like does not change it, so the caller must report the new
   * state back.
   */
  private boolean liked;

  public VgCommentLikeBar(Context context) {
    this(context, null);
  }

  public VgCommentLikeBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VgCommentLikeBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.vg_comment_like_bar, this);

    bindViews();
  }

  private void bindViews() {
    findViewById(R.id.bn_to_comment).setOnClickListener(this);
    findViewById(R.id.bn_share).setOnClickListener(this);
    findViewById(R.id.bn_like).setOnClickListener(this);

    likeIcon = (SimpleDraweeView) findViewById(R.id.icon_like);
    fakeLikeIcon = (SimpleDraweeView) findViewById(R.id.icon_fake_like);
    likeCountLabel = (TextView) findViewById(R.id.label_like_count);
  }

  /**
   * One shared listener hides the overlay icon after each like animation.
   */
  private AnimatorListenerAdapter hideFakeLikeListener = new AnimatorListenerAdapter() {
    @Override
    public void onAnimationEnd(Animator animation) {
      super.onAnimationEnd(animation);
      fakeLikeIcon.setVisibility(INVISIBLE);
    }
  };

  public void playLikeAnimation() {
    fakeLikeIcon.setVisibility(VISIBLE);

    // The pivot is centered so the icon grows from its middle; it uses the current size, so the
    // view must already be laid out.
    fakeLikeIcon.setPivotX(fakeLikeIcon.getWidth() / 2);
    fakeLikeIcon.setPivotY(fakeLikeIcon.getHeight() / 2);

    AnimatorSet likeAnimator = new AnimatorSet();
    // Scale goes 0 → 1.2 → 1 on both axes over 200 ms with a bounce.
    likeAnimator.playTogether(ObjectAnimator.ofFloat(fakeLikeIcon, "scaleX", 0, 1.2f, 1), ObjectAnimator.ofFloat(fakeLikeIcon, "scaleY", 0, 1.2f,
      1));
    likeAnimator.setDuration(200);
    likeAnimator.setInterpolator(new BounceInterpolator());
    likeAnimator.addListener(hideFakeLikeListener);
    likeAnimator.start();
  }

  public void updateLike(int likeCount, boolean hasLike) {
    liked = hasLike;
    // A count of zero shows a word label instead of "0".
    if (likeCount == 0) {
      likeCountLabel.setText("赞");
    } else {
      likeCountLabel.setText(String.valueOf(likeCount));
    }

    if (hasLike) {
      likeIcon.setImageResource(R.mipmap.icon_like_true_detail);
    } else {
      likeIcon.setImageResource(R.mipmap.icon_like_false_detail);
    }
  }

  /**
   * The listener must be set before any button is tapped. The animation plays only when the bar's
   * last known state is not liked.
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.bn_to_comment) {
      listener.onCommentClick();
    } else if (id == R.id.bn_share) {
      listener.onShareClick();
    } else if (R.id.bn_like == id) {
      listener.onLikeClick();

      if (!liked) {
        playLikeAnimation();
      }
    }
  }

  public void setListener(CommentLikeListener listener) {
    this.listener = listener;
  }

  public interface CommentLikeListener {
    void onCommentClick();
    void onLikeClick();
    void onShareClick();
  }
}
