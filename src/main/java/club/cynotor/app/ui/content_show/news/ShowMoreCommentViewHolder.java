/*
 * Shows a "view all N comments" row and, on tap, calls ShowMoreListener.onShowMore, but only after
 * ToolbarActivity.isLoggedInOrPrompt returns true.
 */
package club.cynotor.app.ui.content_show.news;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;

/**
 * 显示全部评论
 */

public class ShowMoreCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ShowMoreListener listener;
    private TextView showMoreView;

    public ShowMoreCommentViewHolder(View itemView) {
        super(itemView);
        showMoreView = (TextView) itemView.findViewById(R.id.showMore);
        showMoreView.setOnClickListener(this);
    }

    public static ShowMoreCommentViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.cell_content_show_all_comment, parent, false);
        return new ShowMoreCommentViewHolder(itemView);
    }


    public void setCommentCount(int count) {
        // A count of 12 shows "查看全部12条评论".
        showMoreView.setText("查看全部" + count + "条评论");
    }

    public void setListener(ShowMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.showMore) {
            // The listener is not null-checked, so setListener must run before the row can be
            // tapped.
            if (ToolbarActivity.isLoggedInOrPrompt()) {
                listener.onShowMore();
            }
        }
    }

    public interface ShowMoreListener {
        void onShowMore();
    }
}
