/*
 * Binds one top-level comment cell: the commenter's avatar, name (tagged "(作者)" when the commenter
 * is the content's author), time and text. Below them comes a lazily built sub-comment box, filled
 * with pooled CommentTextView rows and ending in a fold row. Inside ActivityNews one reply is
 * shown and the fold row asks the listener to show all replies. Elsewhere two are shown, and the
 * fold row expands or collapses in place by flipping comment.highlighted, first loading the
 * replies through the comment loader when the comment is not synced. setAuthorId, setListener and
 * setCommentLoader are expected before bind and before any tap. Clicks and long clicks anywhere in
 * the cell, reply rows included, come back to this holder and are forwarded to the
 * CommentActionListener.
 */
package club.cynotor.app.ui.content_show.news;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.comment.Comment;
import club.cynotor.app.core.comment.CommentList;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.ui.content_show.ActivityComments;
import club.cynotor.app.ui.content_show.ActivityNews;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.widget.ViewPool;

import com.facebook.drawee.view.SimpleDraweeView;

public class CommentViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener, Comment.CommentListener {
    private TextView nameText, timeText, contentText;
    private SimpleDraweeView avatar;
    private Comment comment;
    private LinearLayout commentContainer;
    /**
     * Created on the first bind that has sub-comments and added to commentContainer, then kept and
     * only shown or hidden.
     */
    private LinearLayout subCommentsContainer = null;
    /**
     * The fold label and its container are built on first use in showFold and reused afterwards.
     */
    private TextView foldText = null;
    /**
     * How many replies are shown while collapsed: 1 inside ActivityNews, 2 elsewhere.
     */
    private int maxVisibleSubComments;
    private Resources resources;
    SimpleDraweeView foldArrow;
    private LinearLayout foldContainer;
    private LinearLayout.LayoutParams foldLayoutParams;
    private boolean isInNews = false;
    private Context context;
    private CommentActionListener listener;
    private CommentList commentLoader;
    private long authorId;
    private User userInfo;

    public CommentViewHolder(View v) {
        super(v);
        resources = v.getResources();
        contentText = (TextView) v.findViewById(R.id.label_content);
        nameText = (TextView) v.findViewById(R.id.label_name);
        timeText = (TextView) v.findViewById(R.id.label_time);
        avatar = (SimpleDraweeView) v.findViewById(R.id.img_avatar);

        v.setOnClickListener(this);
        nameText.setOnClickListener(this);
        avatar.setOnClickListener(this);

        commentContainer = (LinearLayout) v.findViewById(R.id.vg_comment_content_container);

        v.setOnLongClickListener(this);

        context = v.getContext();
        // Decided once from the inflating context, so it holds for the life of the holder.
        isInNews = context instanceof ActivityNews;

        foldArrow = new SimpleDraweeView(v.getContext());

        if (isInNews) {
            maxVisibleSubComments = 1;
        }else{
            maxVisibleSubComments = 2;
        }


    }

    public static CommentViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.cell_content_comment, parent, false);
        return new CommentViewHolder(v);
    }

    /**
     * Refills subCommentsContainer from scratch, so it first returns the previous rows to the
     * pool. When the comment is not highlighted, meaning collapsed, only the first
     * maxVisibleSubComments replies get rows; when highlighted, every loaded reply does.
     */
    private void bindSubComments() {
        ViewPool.recycleAll(subCommentsContainer);
        if (!comment.highlighted) {
            int countViews = 0;
            for (Comment subComment : comment.getSubComments()) {
                countViews++;
                // The counter is raised before this check, so with a limit of 2 the third reply
                // stops the loop and two rows are added.
                if (countViews > maxVisibleSubComments) {
                    break;
                }
                // create a view
                CommentTextView subCommentText = (CommentTextView) ViewPool.obtain(CommentTextView.class);
                // The pool may have no spare row, in which case a new one is made.
                if (subCommentText == null) {
                    subCommentText = new CommentTextView(itemView.getContext());
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Rows after the first get a 5 dp gap above them.
                if (countViews > 1) {
                    layoutParams.topMargin = ScreenUtils.dpToPx(5);
                }
                subCommentText.bind(subComment, authorId);
                // The row forwards plain clicks to this holder's onClick, which then reports the
                // row's own comment as the sub comment.
                subCommentText.setOnClickListener(this);
                subCommentText.setOnLongClickListener(this);
                subCommentsContainer.addView(subCommentText, layoutParams);
            }

            // The collapsed fold text counts from getSubCount(). With 5 replies and a limit of 2,
            // ActivityComments shows "还有3条回复" with a down arrow, while ActivityNews shows "共5条回复".
            // In any other context the fold row is left as it was.
            if (comment.getSubCount() > maxVisibleSubComments) {
                if (itemView.getContext() instanceof ActivityComments) {
                    showFold(true, false);
                }else if (itemView.getContext() instanceof ActivityNews) {
                    showFold(true, true);
                }
            } else {
                showFold(false, false);
            }

        } else {
            int countViews;
            countViews = 0;
            for (Comment subComment : comment.getSubComments()) {
                // create a view
                CommentTextView subCommentText = (CommentTextView) ViewPool.obtain(CommentTextView.class);
                if (subCommentText == null) {
                    subCommentText = new CommentTextView(itemView.getContext());
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subCommentText.bind(subComment, authorId);
                subCommentText.setOnClickListener(this);
                subCommentText.setOnLongClickListener(this);
                countViews++;
                if (countViews > 1) {
                    layoutParams.topMargin = ScreenUtils.dpToPx(5);
                }
                subCommentsContainer.addView(subCommentText, layoutParams);
            }

            // In the expanded state the check uses the loaded list size instead, and outside
            // ActivityNews the fold row reads "收起回复" with an up arrow.
            if (comment.getSubComments().size() > maxVisibleSubComments) {
                showFold(true, true);
            } else {
                showFold(false, false);
            }
        }

    }

    /**
     * With show set to false, this only hides the fold row. Otherwise collapse picks the label and
     * the arrow direction outside ActivityNews; inside it, the label is always the total count
     * with a blue right arrow.
     */
    private void showFold(boolean show, boolean collapse) {
        if (!show) {
            if (foldContainer != null) {
                foldContainer.setVisibility(View.GONE);
            }
            return;
        }

        if (foldText == null) {
            foldText = new TextView(itemView.getContext());
            // This id is what routes taps on the label to the bn_comment_fold case in onClick.
            foldText.setId(R.id.bn_comment_fold);
            if (!isInNews) {
                foldText.setTextColor(resources.getColor(R.color.black_99));
            }else{
                foldText.setTextColor(resources.getColor(R.color.main_blue));
            }
            foldText.setOnClickListener(this);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ScreenUtils.dpToPx(5);

        if (collapse && !isInNews) {
            foldText.setText("收起回复");
        }else if (!isInNews) {
            foldText.setText(String.format("还有%d条回复", comment.getSubCount() - maxVisibleSubComments));
        }else {
            foldText.setText(String.format("共%d条回复", comment.getSubCount()));
        }
        // The text and the arrow are added to the container only once, when it is first built.
        if (foldContainer == null) {
            foldContainer = new LinearLayout(itemView.getContext());
            foldLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            foldContainer.setOrientation(LinearLayout.HORIZONTAL);
            if(!isInNews) {
                foldLayoutParams.topMargin = ScreenUtils.dpToPx(3);
            }
            foldContainer.addView(foldText);
            foldContainer.addView(foldArrow);
        }
        if (!isInNews) {
            if (collapse) {
                foldArrow.setBackgroundResource(R.mipmap.arrow_small_up_grey);
            } else {
                foldArrow.setBackgroundResource(R.mipmap.arrow_small_down_grey);
            }
        }else {
            foldArrow.setBackgroundResource(R.mipmap.arrow_small_right_blue);
        }
        LinearLayout.LayoutParams arrowLayout;
        // The arrow is 12x8 dp when it points up or down, and 8x12 dp when it points right.
        if (!isInNews) {
            arrowLayout = new LinearLayout.LayoutParams(
                    ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(8));
        }else{
            arrowLayout = new LinearLayout.LayoutParams(
                    ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(12));
        }
        arrowLayout.setMargins(ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(5), 0, 0);
        foldArrow.setLayoutParams(arrowLayout);
        foldContainer.setVisibility(View.VISIBLE);
        // Appended after the reply rows, so the fold row sits below them.
        subCommentsContainer.addView(foldContainer, foldLayoutParams);
    }

    /**
     * Compares against the commenter loaded in bind, so it only gives a meaningful answer after
     * userInfo is set.
     */
    private boolean isAuthor(long uid) {
        return userInfo.uid == uid;
    }

    public void setAuthorId(long id) {
        authorId = id;// id of the content's author
    }

    /**
     * Needs the commenter in UserCache, and authorId set beforehand for the author tag. A null
     * sub-comment list returns the pooled rows and hides the box. Any list, an empty one included,
     * shows the box and rebuilds it.
     */
    public void bind(Comment c) {
        comment = c;
        userInfo = UserCache.getInstance().getUser(comment.userId);
        String name = userInfo.userName + (isAuthor(authorId) ? "(作者)" : "");
        nameText.setText(name);
        timeText.setText(TimeFormats.format(comment.createdAt));
        contentText.setText(comment.content);
        avatar.setImageURI(userInfo.avatarSmall);
        if (comment.getSubComments() != null) {
            if (subCommentsContainer == null) {
                subCommentsContainer = new LinearLayout(itemView.getContext());
                subCommentsContainer.setOrientation(LinearLayout.VERTICAL);
                subCommentsContainer.setBackgroundResource(R.drawable.shape_sub_comments);
                int paddingHorizontal = resources.getDimensionPixelSize(R.dimen.padding_w_sub_comments_container);
                int paddingVertical = resources.getDimensionPixelSize(R.dimen.padding_h_sub_comments_container);
                subCommentsContainer.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = ScreenUtils.dpToPx(10);
                commentContainer.addView(subCommentsContainer, layoutParams);
            } else {
                subCommentsContainer.setVisibility(View.VISIBLE);
            }
            bindSubComments();
        } else {
            // recycle those views in subCommentContainer
            if (subCommentsContainer != null) {
                ViewPool.recycleAll(subCommentsContainer);
                subCommentsContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResult(Comment comment, Response response) {
        // Replies may finish loading after the holder was rebound to another comment; the identity
        // check applies the result only to the comment still shown. On success the comment is
        // marked expanded and the cell is rebound.
        if (response.isSuccess() && comment == this.comment) {
            comment.highlighted = true;
            bind(comment); // information updated
        }
    }

    public void setCommentLoader(CommentList commentLoader) {
        this.commentLoader = commentLoader;
    }

    public void setListener(CommentActionListener cl) {
        listener = cl;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar:
            case R.id.label_name:
                Navigator.openPersonalCenter(itemView.getContext(), comment.userId);
                break;
            case R.id.bn_comment_fold:
                // Inside ActivityNews the fold row never toggles in place; it hands the comment id
                // to the listener.
                if(isInNews){
                    listener.onShowAllReplies(comment.commentId);
                }else if (!isInNews && comment.highlighted) {
                    comment.highlighted = false;
                    bind(comment);
                } else if (comment.isSynced()) {
                    comment.highlighted = true;
                    bind(comment);
                } else {
                    // sync
                    commentLoader.loadReplies(comment, this);
                }
                break;
            default:
                // Taps on the cell itself and on reply rows land here. A row supplies its own
                // comment as the reply target, while the cell passes null.
                if (v instanceof CommentTextView) {
                    Comment subComment = ((CommentTextView) v).getComment();
                    listener.onReplyClick(comment, subComment);
                } else {
                    listener.onReplyClick(comment, null);
                }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof CommentTextView) {
            listener.onCommentLongClick(((CommentTextView) v).getComment());
        } else {
            listener.onCommentLongClick(comment);
        }
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Implemented by the host screen; the holder only forwards user actions to it.
     */
    public interface CommentActionListener {

        void onReplyClick(Comment top, Comment sub);

        void onCommentLongClick(Comment c);

        void onShowAllReplies(long commentId);
    }
}
