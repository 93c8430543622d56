/*
 * Shows a news text block with an optional marker image beside it. The text view gets a
 * highlighter once in the constructor, and updateIndicator decides from the mark and the text
 * currently set whether the marker, the text or both are visible.
 */
package club.cynotor.app.ui.content_show.news;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.text.TextHelper;

/**
 * 新闻文本显示
 */

public class TextContentViewHolder extends RecyclerView.ViewHolder {

    private TextView contentView;
    private ImageView indicatorView;

    public TextContentViewHolder(View itemView) {
        super(itemView);
        contentView = (TextView) itemView.findViewById(R.id.label_content);
        indicatorView = (ImageView) itemView.findViewById(R.id.goodIndicator);
        // The highlighter is attached once per holder, so recycled holders reuse it for each new
        // text.
        TextHelper.TextHighlighter textHighlighter = new TextHelper.TextHighlighter(contentView);
        textHighlighter.highlight();
    }

    public static TextContentViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.cell_content_text, parent, false);
        return new TextContentViewHolder(itemView);
    }

    /**
     * 更新标识
     * @param mark
     */
    public void updateIndicator(int mark) {
        // Only a mark of 1 shows the marker; any other value hides it and always shows the text.
        indicatorView.setVisibility(mark == 1 ? View.VISIBLE : View.GONE);
        contentView.setVisibility(View.VISIBLE);
        // A marked item with no text hides the empty text view so only the marker shows; the check
        // reads the text already set, so setContent must run before this.
        if (mark == 1 && TextUtils.isEmpty(contentView.getText().toString())) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void setContent(String content) {
        // The text view is made non-focusable before its text is set.
        contentView.setFocusable(false);
        contentView.setText(content);
    }
}
