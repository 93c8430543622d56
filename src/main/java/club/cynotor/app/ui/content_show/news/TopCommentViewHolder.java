/*
 * Binds the header above the comment list. It shows the signed-in user's avatar, or a fixed
 * resource image when no user is signed in, along with a comment-count title, a prompt to write a
 * comment and a link to all comments. Taps on the prompt and on the link go to the
 * TopCommentListener, which must be set before they happen.
 */
package club.cynotor.app.ui.content_show.news;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;

import com.facebook.drawee.view.SimpleDraweeView;

public class TopCommentViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    private TextView descText;
    private TextView allCommentsText;
    private SimpleDraweeView avatar;
    private TextView toText;

    private TopCommentListener listener;

    public TopCommentViewHolder(View v) {
        super(v);
        descText = (TextView) v.findViewById(R.id.label_comment_desc);
        allCommentsText = (TextView) v.findViewById(R.id.label_to_all_comments);
        avatar = (SimpleDraweeView) v.findViewById(R.id.img_avatar);
        toText = (TextView) v.findViewById(R.id.label_comment_to);

        toText.setOnClickListener(this);
        allCommentsText.setOnClickListener(this);
    }

    public static TopCommentViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.cell_content_comment_top, parent, false);
        return new TopCommentViewHolder(v);
    }

    /**
     * The link to all comments is visible only from 2 comments up, and INVISIBLE keeps its space.
     * Example: 1 gives "共1条评论" with the link hidden. 0 gives "评论" and the prompt "快来占领评论第一位". A
     * negative count also gives "评论", but since it is not 0 it gets the other prompt.
     */
    public void bind(int commentCount) {
        if (AppContext.getAccount().getUser() != null) {
            avatar.setImageURI(AppContext.getAccount().getUser().avatarSmall);
        } else {
            avatar.setImageURI("res:///2130903099");
        }
        if (commentCount > 0) {
            descText.setText(String.format("共%d条评论", commentCount));
            if (commentCount < 2) {
                allCommentsText.setVisibility(View.INVISIBLE);
            } else {
                allCommentsText.setVisibility(View.VISIBLE);
            }
        } else {
            descText.setText("评论");
            allCommentsText.setVisibility(View.INVISIBLE);
        }
        if (commentCount == 0) {
            toText.setText("快来占领评论第一位");
        } else {
            toText.setText("喜欢就说几句吧");
        }
    }

    public void setListener(TopCommentListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.label_comment_to:
                listener.onCommentToClick();
                break;
            case R.id.label_to_all_comments:
                listener.onViewAllClick();
                break;

        }
    }

    public interface TopCommentListener {
        void onCommentToClick();

        void onViewAllClick();
    }
}
