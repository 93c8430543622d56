/*
 * Renders one reply as a single line of text: the sayer's name, an optional "回复" plus the
 * replied-to name, a full-width colon and the content. Each name is a clickable span that opens
 * that user's personal center. A tap on a name must not also fire the view's ordinary click, so
 * onTouchEvent, the touching flag and suppressNextClick work together: the span's click marks the
 * next view click to be dropped, and onClick consumes that mark instead of forwarding to the
 * listener given through setOnClickListener.
 */
package club.cynotor.app.ui.content_show.news;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.comment.Comment;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.navigation.Navigator;

/**
 * 专门用于显示评论的TextView
 *
 * 自动添加了带有点击效果的评论者/回复者以及:符号
 */
public class CommentTextView extends AppCompatTextView implements View.OnClickListener,
        UserCache.UserListener {
    /**
     * Span for the sayer's name, created once in init and retargeted on every bind.
     */
    private ClickableNameSpan nameSpan;
    /**
     * Created lazily on the first bind that has a parent uid, then reused by later binds.
     */
    private ClickableNameSpan replySpan;
    private OnClickListener clickListener;
    private Comment comment;
    private long authorId;
    /**
     * Set by a name-span click and cleared by the next onClick, so only the click that follows the
     * name tap is dropped.
     */
    private boolean suppressNextClick;
    private boolean touching;

    public CommentTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setTextColor(getResources().getColor(R.color.black_15));
        setMovementMethod(LinkMovementMethod.getInstance());
        nameSpan = createSpan();
    }

    private ClickableNameSpan createSpan() {
        ClickableNameSpan span = new ClickableNameSpan();
        span.color = getResources().getColor(R.color.black_99);
        return span;
    }

    /**
     * Builds the text from names in the user cache, and sayerTo marks the end of the sayer span.
     * Example: sayer "Ann" who is the author gives "Ann(作者)", so sayerTo is 7. With a reply,
     * replyStart is 9, after the two characters of "回复". For replier "Bo", replyEnd is 9 + 2 + 1 =
     * 12, so the span ends just after the colon at index 11.
     */
    public void bind(Comment comment, long authorId) {
        this.comment = comment;
        this.authorId = authorId;
        User sayer = UserCache.getInstance().getUser(comment.userId);
        nameSpan.userId = comment.userId;

        User replier = null;
        if (comment.parentUid > 0) {
            replier = UserCache.getInstance().getUser(comment.parentUid);
            if (replySpan == null) {
                replySpan = createSpan();
            }
            replySpan.userId = comment.parentUid;
        }

        int replyStart = -1;
        int replyEnd = -1;
        int sayerTo;
        StringBuilder builder = new StringBuilder();
        String name1 = sayer.userName;
        if (authorId == sayer.uid) {
            name1 += "(作者)";
        }
        builder.append(name1);
        sayerTo = name1.length();
        // The reply part is written only when a parent uid led to a cached replier and isChildOf
        // returns false; otherwise replyEnd stays -1 and no reply span is set.
        if (replier != null && !comment.isChildOf(comment.parentId)) {
            builder.append("回复");
            String name2 = replier.userName;
            if (authorId == replier.uid) {
                name2 += "(作者)";
            }
            builder.append(name2);
            replyStart = sayerTo + 2;
            // the reply span also covers the following colon
            replyEnd = replyStart + name2.length() + 1;
        }

        builder.append("：").append(comment.content);
        SpannableStringBuilder spannable = new SpannableStringBuilder(builder.toString());
        spannable.setSpan(nameSpan, 0, sayerTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (replyEnd > 0) {
            spannable.setSpan(replySpan, replyStart, replyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

    @Override
    public void onUserUpdated(User user) {
        // Rebuilds the text from the stored comment so that newer cache data shows up; it relies
        // on bind having run first.
        bind(comment, authorId);
    }

    public boolean isTouching() {
        return touching;
    }

    public void suppressNextClick() {
        suppressNextClick = true;
    }

    public Comment getComment() {
        return comment;
    }

    @Override
    public void onClick(View v) {
        if (suppressNextClick) {
            suppressNextClick = false;
        } else if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The movement method is driven here while touching is still false, so a name-span click
        // reached from this call is the one that acts.
        if (getMovementMethod() != null) {
            getMovementMethod().onTouchEvent(this, (Spannable) getText(), event);
        }
        // While super.onTouchEvent runs, any span click it triggers sees touching set and returns
        // early, so a name tap opens the profile once.
        touching = true;
        boolean b = super.onTouchEvent(event);
        touching = false;
        return b;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Keeps the caller's listener and registers this view instead, so onClick can drop the
        // click that follows a name tap.
        clickListener = onClickListener;
        super.setOnClickListener(this); // intercept the click event
    }

    private class ClickableNameSpan extends ClickableSpan {
        int color;
        long userId;
        @Override
        public void onClick(View widget) {
            if (widget instanceof CommentTextView) {
                if (((CommentTextView) widget).isTouching()) {
                    return; // the call made from within super.onTouchEvent is ignored
                }
                ((CommentTextView) widget).suppressNextClick();
            }
            Navigator.openPersonalCenter(getContext(), userId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Names keep their grey color and are drawn without the default link underline.
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
