/*
 * Holds the logo cell shown at the tail of a content list, and can push its container up from the
 * bottom edge.
 */
package club.cynotor.app.ui.content_show.news;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import club.cynotor.app.R;
import club.cynotor.base.util.ScreenUtils;

public class TailLogoViewHolder extends RecyclerView.ViewHolder {

    private FrameLayout container;

    public TailLogoViewHolder(View itemView) {
        super(itemView);
        container = (FrameLayout) itemView.findViewById(R.id.fl_container);
    }

    public static TailLogoViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.cell_content_list_tail_logo, parent, false);
        return new TailLogoViewHolder(itemView);
    }

    public void applyBottomMargin() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Left, top and right margins are reset to 0 and the bottom becomes 48 dp; the cast needs
        // the container's layout params to be FrameLayout ones.
        layoutParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(48.0F));
        container.setLayoutParams(layoutParams);
    }
}
