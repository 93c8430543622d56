/*
 * Lists like notifications the same way as the comment list, using the "like" message list from
 * NotifyCountManager. Each row shows the liker's avatar and name from UserCache, the time and an
 * optional cover. A tap on the avatar opens the liker's page, and a row tap opens the liked
 * content.
 */
package club.cynotor.app.ui.sub.msg;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.notify.NotifyCountManager;
import club.cynotor.app.core.runtime.notify.NotifyListLoader;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.ui.base.RefreshListActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.recyclerview.VgRefreshAbleRecyclerView;
import club.cynotor.base.observable.Loader;

import com.facebook.drawee.view.SimpleDraweeView;

public class ActivityNewLike extends RefreshListActivity<NotifyListLoader.NotifyMessage>  {
    private NotifyListLoader likeList;
    private LikeAdapter adapter;
    /**
     * Adds nothing to the base onCreate; the loader and the adapter are created in canShowList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Loader<NotifyListLoader.NotifyMessage> getLoader() {
        return likeList;
    }

    @Override
    public VgRefreshAbleRecyclerView.BaseContentAdapter getAdapter() {
        return adapter;
    }

    /**
     * Creates the adapter and the "like" list; until this runs, getLoader and getAdapter return
     * null.
     */
    @Override
    protected boolean canShowList() {
        adapter = new LikeAdapter();
        likeList = NotifyCountManager.getInstance().createMessageList("like");
        return true;
    }

    private class LikeAdapter extends VgRefreshAbleRecyclerView.BaseContentAdapter {

        @Override
        protected int getDataCount() {
            return likeList.getItems().size();
        }

        @Override
        protected int getDataItemViewType(int position) {
            return 0;
        }

        @Override
        protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_msg_new_like, parent, false);
            return new LikeViewHolder(view);
        }

        @Override
        protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            LikeViewHolder viewHolder = (LikeViewHolder) holder;
            viewHolder.bind(likeList.getItems().get(position));
        }
    }

    /**
     * Unlike the comment row, this row has no content text, and only the avatar and the row itself
     * get click listeners.
     */
    private class LikeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, UserCache.UserListener {

        private TextView titleView;
        private TextView timeView;
        private SimpleDraweeView coverView;
        private SimpleDraweeView avatarView;
        private NotifyListLoader.NotifyMessage item;

        public LikeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.label_title);
            timeView = (TextView) itemView.findViewById(R.id.label_time);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.img_cover);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.img_avatar);
            avatarView.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        /**
         * The title is the bare user name, since formatting with "%s" leaves it as it is; a null
         * name would show as "null".
         */
        private void bindUser(User user) {
            avatarView.setImageURI(user.avatarSmall);
            String str = String.format("%s", user.userName);
            titleView.setText(str);
        }

        void bind(NotifyListLoader.NotifyMessage notifyMessage) {
            // When the holder is reused for a different liker, the listener for the old uid is
            // removed, so that user's updates no longer reach this row.
            if (item != null && item.fromUid != notifyMessage.fromUid) {
                UserCache.getInstance().removeListener(item.fromUid, this);
            }
            item = notifyMessage;
            User user = UserCache.getInstance().getUserWithListener(notifyMessage.fromUid, this);
            // With no cover the view is hidden but keeps its space, and the image left from a
            // previous bind is cleared.
            if (TextUtils.isEmpty(notifyMessage.coverUrl)) {
                coverView.setVisibility(View.INVISIBLE);
                coverView.setImageURI((String) null);
            } else {
                coverView.setVisibility(View.VISIBLE);
                coverView.setImageURI(notifyMessage.coverUrl);
            }
            timeView.setText(TimeFormats.format(notifyMessage.createdAt));
            bindUser(user);
        }

        @Override
        public void onUserUpdated(User user) {
            // Only the avatar is refreshed, read back through getUserWithListener rather than
            // taken from the user passed in. The title keeps the name from the last bind.
            if (item != null && user.uid == item.fromUid) {
                avatarView.setImageURI(UserCache.getInstance().getUserWithListener(item.fromUid, this).avatarSmall);
            }

        }

        @Override
        public void onClick(View v) {
            // Only the avatar and the row are registered, so any click that is not the avatar is a
            // row click and opens the content detail.
            if (v.getId() == R.id.img_avatar) {
                Navigator.openPersonalCenter(ActivityNewLike.this, item.fromUid);
            } else {
                Navigator.openContentDetail(ActivityNewLike.this, item.subType, item.footId);
            }
        }
    }
}
