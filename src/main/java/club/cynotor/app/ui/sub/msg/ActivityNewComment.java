/*
 * Lists comment notifications on top of RefreshListActivity. canShowList creates the "comment"
 * message list from NotifyCountManager and the adapter, and getLoader and getAdapter hand these to
 * the base class. Each row shows the sender's avatar and name from UserCache, the comment text,
 * the time and an optional cover. Each row also registers as a UserCache listener, so a later user
 * update redraws its title. Taps open the sender's page, the content, or the reply screen.
 */
package club.cynotor.app.ui.sub.msg;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.core.runtime.notify.NotifyCountManager;
import club.cynotor.app.core.runtime.notify.NotifyListLoader;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.ui.base.RefreshListActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.recyclerview.VgRefreshAbleRecyclerView;
import club.cynotor.base.observable.Loader;
import club.cynotor.base.util.ScreenUtils;

import com.facebook.drawee.view.SimpleDraweeView;

public class ActivityNewComment extends RefreshListActivity<NotifyListLoader.NotifyMessage> {

    /**
     * Both stay null until canShowList runs, so getLoader and getAdapter return null before then.
     */
    private NotifyListLoader commentList;
    private CommentAdapter adapter;

    @Override
    public Loader<NotifyListLoader.NotifyMessage> getLoader() {
        return commentList;
    }

    @Override
    public VgRefreshAbleRecyclerView.BaseContentAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected boolean canShowList() {
        adapter = new CommentAdapter();
        commentList = NotifyCountManager.getInstance().createMessageList("comment");
        return true;
    }

    private class CommentAdapter extends VgRefreshAbleRecyclerView.BaseContentAdapter {

        /**
         * The count and the items come straight from the loader's current list, and every row uses
         * view type 0.
         */
        @Override
        protected int getDataCount() {
            return commentList.getItems().size();
        }

        @Override
        protected int getDataItemViewType(int position) {
            return 0;
        }

        @Override
        protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_msg_new_comment, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            viewHolder.bind(commentList.getItems().get(position));
        }
    }

    /**
     * The holder stays registered with UserCache for the sender of item, the message it last
     * bound.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, UserCache.UserListener {
        private SimpleDraweeView avatarView;
        private SimpleDraweeView coverView;
        private TextView titleView;
        private NotifyListLoader.NotifyMessage item;
        private TextView timeView;
        private TextView contentView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.img_avatar);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.img_cover);
            titleView = (TextView) itemView.findViewById(R.id.label_title);
            timeView = (TextView) itemView.findViewById(R.id.label_time);
            contentView = (TextView) itemView.findViewById(R.id.label_content);
            itemView.setOnClickListener(this);
            avatarView.setOnClickListener(this);
            coverView.setOnClickListener(this);
        }

        /**
         * Builds the title from the sender's name plus a suffix chosen by subType. The bold span
         * covers just the name because the format starts with it: for "Ann" the text is "Ann 评论了你"
         * and bold runs over 0..3. Colour and the 14 dp size cover the whole string.
         */
        private void bindNotice(User user) {
            avatarView.setImageURI(user.avatarSmall);
            String str = null;
            if (item.subType == ContentType.kNews) {
                str = String.format("%s 评论了你", user.userName);
            } else if (item.subType == ContentType.kNewsComment){
                str = String.format("%s 回复了你", user.userName);
            }
            int pos = user.userName.length();
            SpannableString sp = new SpannableString(str);
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#474747")), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(ScreenUtils.dpToPx(14.0F)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(sp);
        }

        public void bind(NotifyListLoader.NotifyMessage notifyMessage) {
            // When a recycled holder now shows a different sender, it drops its listener for the
            // old uid, so that user's updates stop redrawing this row. With the same uid the
            // registration is kept.
            if (this.item != null && this.item.fromUid != notifyMessage.fromUid) {
                UserCache.getInstance().removeListener(item.fromUid, this);
            }
            item = notifyMessage;
            // Returns the user for immediate binding and registers this holder, which then
            // receives onUserUpdated.
            User user = UserCache.getInstance().getUserWithListener(notifyMessage.fromUid, this);

            // With no cover the view is INVISIBLE, so it keeps its space. Its image is cleared so
            // a recycled row does not show the previous cover.
            if (TextUtils.isEmpty(notifyMessage.coverUrl)) {
                coverView.setVisibility(View.INVISIBLE);
                coverView.setImageURI((String) null);
            } else {
                coverView.setVisibility(View.VISIBLE);
                coverView.setImageURI(notifyMessage.coverUrl);
            }
            contentView.setText(notifyMessage.content);
            timeView.setText(TimeFormats.format(notifyMessage.createdAt));
            bindNotice(user);
        }

        @Override
        public void onUserUpdated(User user) {
            // Ignores updates that arrive before the first bind or that concern any user other
            // than the current sender.
            if (item != null && user.uid == item.fromUid) bindNotice(user);
        }

        @Override
        public void onClick(View v) {
            // The avatar opens the sender's page and the cover opens the content. Any other tap,
            // which is the row itself, opens the reply screen with the message's ids.
            switch (v.getId()) {
                case R.id.img_avatar:
                    Navigator.openPersonalCenter(ActivityNewComment.this, item.fromUid);
                    break;
                case R.id.img_cover:
                    Navigator.openContentDetail(ActivityNewComment.this, item.subType, item.footId);
                    break;
                default:
                    Navigator.openCommentReply(ActivityNewComment.this, item.subType, item.footId, item.itemId, item.subId);
            }
        }
    }
}
