/*
 * Fills the bottom info row of a content page: a "N人点赞" count, a time label and a row of
 * overlapping circular liker avatars. The avatars are laid out in a FrameLayout by left margins,
 * and the count label is pushed to the right of the row. Each bind removes the previous avatars
 * and rebuilds them; with no likes, a single placeholder icon takes their place. Tapping an avatar
 * reads the User stored in its tag and opens that user's personal center.
 */
package club.cynotor.app.ui.content_show.news;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.ui.navigation.Navigator;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class LikeAvatarsViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener{
    private FrameLayout container;
    private TextView likeCountText;
    private TextView timeText;
    private int avatarSize;
    /**
     * Horizontal distance between the left edges of neighbouring avatars: avatarSize minus
     * avatarOverlap.
     */
    private int avatarStep;
    private int avatarOverlap;
    private int textSpaceWithAvatar;

    public LikeAvatarsViewHolder(View v) {
        super(v);
        container = (FrameLayout) v.findViewById(R.id.container);
        timeText = (TextView) container.findViewById(R.id.label_time);
        likeCountText = (TextView) container.findViewById(R.id.label_like_count);
        Resources r = v.getResources();
        avatarSize = r.getDimensionPixelSize(R.dimen.content_like_avatar_size);
        avatarOverlap = r.getDimensionPixelSize(R.dimen.content_like_overlap_size);
        textSpaceWithAvatar = r.getDimensionPixelSize(R.dimen.content_like_count_text_space_with_avatar);

        avatarStep = avatarSize - avatarOverlap;
    }

    public static LikeAvatarsViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.cell_content_bottom_info, parent, false);
        return new LikeAvatarsViewHolder(v);
    }

    public void bind(List<User> likers, int likeCount, long time) {
        likeCountText.setText(String.format("%d人点赞", likeCount));
        timeText.setText(TimeFormats.format(time));
        // Avatars of an earlier bind are dropped; the two labels stay.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) != timeText && container.getChildAt(i) != likeCountText) {
                container.removeViewAt(i);
            }
        }
        // The branch is chosen by likeCount, not by the list size; with likes, the row is sized
        // from the likers actually passed in.
        if (likeCount > 0) {
            int iterate = likers.size();
            // More than five likers show five avatars plus a "more" icon, so six slots are laid
            // out.
            if (iterate > 5) {
                iterate = 6;// 因为要显示一个“多”+1
            }
            // Width of the overlapping row. Example: avatarSize 30 and overlap 10 with six slots
            // give 30*6 - 5*10 = 130, so the count label starts at 130 plus textSpaceWithAvatar.
            int width = avatarSize* iterate - (iterate-1) * avatarOverlap;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) likeCountText.getLayoutParams();
            lp.leftMargin = width + textSpaceWithAvatar;
            // Slots are filled from the right. The first view placed sits at width - avatarSize,
            // which is 100 in the example, and each next one moves left by avatarStep (20), ending
            // at 0.
            int marginLeft = width - avatarSize;
            // The "more" icon takes the rightmost slot; it is aligned to the bottom, while the
            // avatars are centered vertically.
            if (iterate==6) {
                //容器需要展示一个“多”+1
                FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(avatarSize,avatarSize);
                moreParams.gravity = Gravity.BOTTOM;
                moreParams.leftMargin = marginLeft;
                marginLeft -= avatarStep;
                SimpleDraweeView more = new SimpleDraweeView(container.getContext());
                more.setBackgroundResource(R.drawable.ic_favmore);
                container.addView(more, moreParams);
            }
            int showed = 0;
            for (User u : likers) {
                // showed counts passes only in the six-slot case and stops the loop on the sixth,
                // so five liker avatars are added; with five or fewer likers every one is added.
                if (iterate==6){
                    showed += 1;
                    if (showed>=iterate)
                        break;
                }

                // Avatars further left are added later, so where two overlap the later one is
                // drawn over its right neighbour.
                SimpleDraweeView avatar = new SimpleDraweeView(container.getContext());
                avatar.setPadding(2,2,2,2);//设置头像的内边距
                avatar.setBackgroundResource(R.drawable.shape_bg_like_avatar);
                RoundingParams roundingParams = RoundingParams.asCircle();
                avatar.getHierarchy().setRoundingParams(roundingParams);
                FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                        avatarSize, avatarSize);
                avatarParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                avatarParams.leftMargin = marginLeft;
                marginLeft -= avatarStep;
                avatar.setImageURI(u.avatarSmall);
                // The tag carries the user for onClick.
                avatar.setTag(u);
                avatar.setOnClickListener(this);
                container.addView(avatar, avatarParams);

            }

        }else {
            // With no likes, one placeholder icon with no click handler fills the first slot, and
            // the count label is placed after it.
            SimpleDraweeView avatar = new SimpleDraweeView(container.getContext());
            avatar.setPadding(2,2,2,2);
            RoundingParams roundingParams = RoundingParams.asCircle();
            avatar.getHierarchy().setRoundingParams(roundingParams);
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                    avatarSize, avatarSize);
            avatar.setImageResource(R.mipmap.icon_like_false_detail);
            container.addView(avatar, avatarParams);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) likeCountText.getLayoutParams();
            lp.leftMargin = avatarSize + textSpaceWithAvatar;
        }
    }

    @Override
    public void onClick(View v) {
        // Only liker avatars have this holder as their click listener, so the tag here is the User
        // set in bind.
        User u = (User) v.getTag();
        Navigator.openPersonalCenter(itemView.getContext(), u.uid);
    }
}
