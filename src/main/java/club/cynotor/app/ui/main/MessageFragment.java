/*
 * Shows the message tab as three fixed menu rows, for new followers, likes and comments, followed
 * by the official notifications held by NotifyCountManager. VgRefreshAbleRecyclerView drives the
 * list, with this fragment as its data source and the manager's list as its loader. Every row
 * sends clicks to onClick, which finds the row's ViewHolder through the view tag. Menu rows open
 * their screen and mark their category read, and notification rows open their skip URL. EventBus
 * registration lasts from onCreateView to onDestroyView, so a new-message event in that window
 * rebinds the menu rows.
 */
package club.cynotor.app.ui.main;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.notify.NotifyCountManager;
import club.cynotor.app.core.runtime.notify.OfficialNotifyListLoader.OfficialNotify;
import club.cynotor.app.core.runtime.event.NotifyType;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.recyclerview.VgRefreshAbleRecyclerView;
import club.cynotor.app.ui.sub.msg.ActivityNewComment;
import club.cynotor.app.ui.sub.msg.ActivityNewLike;
import club.cynotor.base.observable.Loader;

import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessageFragment extends BaseTabFragment implements View.OnClickListener, VgRefreshAbleRecyclerView.DataSource2 {
    /**
     * Kept so the adapter can inflate cells when it creates holders.
     */
    private LayoutInflater inflater;
    private VgRefreshAbleRecyclerView recyclerView;
    private MessageAdapter adapter;
    private NotifyCountManager messageManager;

    /**
     * Extra top gap above the first notification row, read from a dimension resource.
     */
    private int itemTopOffset;

    @Override
    public void onClick(View view) {
        RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
        if (viewHolder instanceof MessageFragment.JumpMenuViewHolder) {
            int type = ((JumpMenuViewHolder) viewHolder).type;
            // Nothing opens or is marked read when isLoggedInOrPrompt returns false.
            if (ToolbarActivity.isLoggedInOrPrompt()) {
                switch (type) {
                    case 0:
                        // Opens the friends list with the arguments given here, then marks
                        // "subscribe" read so the badge clears.
                        Navigator.openFriendsList(ToolbarActivity.getTopActivity(), -1L, 2, -1);
                        messageManager.markRead("subscribe");
                        break;
                    case 1:
                        startActivity(new Intent(getContext(), ActivityNewLike.class));
                        messageManager.markRead("like");
                        break;
                    case 2:
                        startActivity(new Intent(getContext(), ActivityNewComment.class));
                        messageManager.markRead("comment");
                        break;
                    default:
                        break;
                }
                // type is the position given to bindType, so this rebinds the clicked menu row and
                // redraws its count after markRead.
                this.adapter.notifyItemChanged(type);
            }
        } else if (viewHolder instanceof MessageFragment.BaseMessageViewHolder) {
            OfficialNotify item = ((BaseMessageViewHolder) viewHolder).item;
            // A notification with an empty or null skipUrl does nothing on click.
            if (!TextUtils.isEmpty(item.skipUrl)) {
                Navigator.openUrl(this.getContext(), item.skipUrl, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view =  inflater.inflate(R.layout.vg_tab_msg, container, false);

        messageManager = NotifyCountManager.getInstance();
        adapter = new MessageFragment.MessageAdapter();

        recyclerView = (VgRefreshAbleRecyclerView) view .findViewById(R.id.vg_refresh_recycler_view);
        recyclerView.setRefreshAble(true);
        recyclerView.setDataSource(this);
        recyclerView.getRecyclerView().addItemDecoration(new MessageFragment.SpaceDecoration());
        itemTopOffset = container.getResources().getDimensionPixelSize(R.dimen.space_menu_msg);
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(NotifyType type) {
        if (type == NotifyType.kNotifyNewMsg) {
            // Rows 0 to 2 are the menu rows. Rebinding them makes bindType read fresh counts from
            // the manager.
            adapter.notifyItemRangeChanged(0, 3);
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {
        // Asks the manager to load again each time the list reports loading has finished.
        NotifyCountManager.getInstance().load();
    }

    @Override
    public Loader getLoader() {
        return messageManager.getList();
    }

    @Override
    public VgRefreshAbleRecyclerView.BaseContentAdapter getAdapter() {
        return adapter;
    }

    // The first three rows are the follow, like and comment menus; system messages follow them.
    private class MessageAdapter extends VgRefreshAbleRecyclerView.BaseContentAdapter {

        @Override
        protected int getDataCount() {
            // The menu rows always exist. For example, 5 notifications give 8 rows.
            return 3 + messageManager.getList().getItems().size();
        }

        @Override
        protected int getDataItemViewType(int position) {
            int type;
            if (position >= 3) {
                OfficialNotify item = messageManager.getList().getItems().get(position - 3);
                if (item.imageUrl != null && item.text != null) {
                    type = 30;
                } else if (item.imageUrl != null) {
                    type = 28;
                } else {
                    type = 29;
                }
            } else {
                type = 27;
            }
            return type;
        }

        @Override
        protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            // The holder stays null for any other viewType, but getDataItemViewType only returns
            // these four.
            RecyclerView.ViewHolder holder = null;
            switch(viewType) {
                case 28:
                    View imageCell = inflater.inflate(R.layout.cell_sys_msg_image, parent, false);
                    imageCell.setOnClickListener(MessageFragment.this);
                    holder = new MessageFragment.ImageViewHolder(imageCell);
                    break;
                case 30:
                    View imageTextCell = inflater.inflate(R.layout.cell_sys_msg_image_text, parent, false);
                    imageTextCell.setOnClickListener(MessageFragment.this);
                    holder = new MessageFragment.ImageTextViewHolder(imageTextCell);
                    break;
                case 27:
                    View menuCell = inflater.inflate(R.layout.cell_msg_jump_menu, parent, false);
                    menuCell.setOnClickListener(MessageFragment.this);
                    holder = new MessageFragment.JumpMenuViewHolder(menuCell);
                    break;
                case 29:
                    View textCell = inflater.inflate(R.layout.cell_sys_msg_text, parent, false);
                    textCell.setOnClickListener(MessageFragment.this);
                    holder = new MessageFragment.TextViewHolder(textCell);
                    break;
            }
            return holder;
        }

        @Override
        protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Notification rows use position minus 3 as their index in the manager's list. Menu
            // rows pass their position as their type.
            if (position >= 3) {
                ((MessageFragment.BaseMessageViewHolder) holder).bind(messageManager.getList().getItems().get(position - 3));
            } else {
                ((MessageFragment.JumpMenuViewHolder) holder).bindType(position);
            }

        }

        @Override
        protected boolean hasData() {
            return !messageManager.getList().getItems().isEmpty();
        }
    }

    /**
     * Holds one menu row. type records which of the three categories it shows so onClick can act
     * on it.
     */
    private class JumpMenuViewHolder extends RecyclerView.ViewHolder {
        private View separator;
        private SimpleDraweeView icon;
        private TextView titleLabel;
        private TextView descLabel;
        private TextView countLabel;
        private int type;

        public JumpMenuViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.img_icon);
            titleLabel = (TextView) itemView.findViewById(R.id.label_title);
            descLabel = (TextView) itemView.findViewById(R.id.label_desc);
            countLabel = (TextView) itemView.findViewById(R.id.label_msg_count);
            separator = itemView.findViewById(R.id.separator);
        }

        public void bindType(int index) {
            type = index;
            // The last menu row, index 2, hides its separator. INVISIBLE keeps the row height
            // unchanged.
            if (index == 2) {
                this.separator.setVisibility(View.INVISIBLE);
            } else {
                this.separator.setVisibility(View.VISIBLE);
            }
            int iconRes = 0;
            int typeRes = 0;
            NotifyCountManager.Count count = null;
            // An index outside 0 to 2 leaves the resources at 0 and the count null.
            switch (index) {
                case 0:
                    iconRes = R.mipmap.icon_notify_follow;
                    typeRes = R.string.notify_title_new_follower;
                    count = messageManager.getCount("subscribe");
                    break;
                case 1:
                    iconRes = R.mipmap.icon_notify_like;
                    typeRes = R.string.notify_title_new_like;
                    count = messageManager.getCount("like");
                    break;
                case 2:
                    iconRes = R.mipmap.icon_notify_comment;
                    typeRes = R.string.notify_title_new_comment;
                    count = messageManager.getCount("comment");
            }
            icon.setImageResource(iconRes);
            titleLabel.setText(typeRes);
            String desc = "";
            int num = 0;
            // With no count entry, the description is hidden and the badge reads as 0.
            if (count != null) {
                desc = count.content;
                num = count.count;
            }
            if (TextUtils.isEmpty(desc)) {
                descLabel.setVisibility(View.GONE);
            } else {
                descLabel.setVisibility(View.VISIBLE);
                descLabel.setText(desc);
            }
            // A zero count hides the badge but keeps its space, because it uses INVISIBLE.
            if(num == 0){
                countLabel.setVisibility(View.INVISIBLE);
            } else {
                countLabel.setVisibility(View.VISIBLE);
                countLabel.setText(Integer.toString(num));
            }
        }
    }

    private class TextViewHolder extends MessageFragment.BaseMessageViewHolder {
        private TextView contentLabel;

        public TextViewHolder(View itemView) {
            super(itemView);
            contentLabel = (TextView) itemView.findViewById(R.id.label_content);
        }

        @Override
        public void bind(OfficialNotify notifyItem) {
            super.bind(notifyItem);
            contentLabel.setText(notifyItem.text);
        }
    }

    private class ImageTextViewHolder extends MessageFragment.BaseMessageViewHolder {
        private SimpleDraweeView image;
        private TextView contentLabel;
        private TextView titleLabel;

        public ImageTextViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.img_content);
            contentLabel = (TextView) itemView.findViewById(R.id.label_content);
            titleLabel = (TextView) itemView.findViewById(R.id.label_title);
        }

        @Override
        public void bind(OfficialNotify notifyItem) {
            super.bind(notifyItem);
            image.setImageURI(notifyItem.imageUrl);
            contentLabel.setText(notifyItem.text);
            titleLabel.setText(notifyItem.title);
            // Title and content are hidden when empty, so the cell shrinks to what the
            // notification has.
            titleLabel.setVisibility(TextUtils.isEmpty(notifyItem.title) ? View.GONE : View.VISIBLE);
            contentLabel.setVisibility(TextUtils.isEmpty(notifyItem.text) ? View.GONE : View.VISIBLE);
        }
    }

    private class ImageViewHolder extends MessageFragment.BaseMessageViewHolder {
        private SimpleDraweeView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.img_content);
        }

        @Override
        public void bind(OfficialNotify notifyItem) {
            super.bind(notifyItem);
            image.setImageURI(notifyItem.imageUrl);
        }
    }

    /**
     * Keeps the bound notification so onClick can read its skipUrl. It tags the view with itself,
     * as the menu holder does.
     */
    private class BaseMessageViewHolder extends RecyclerView.ViewHolder {
        private OfficialNotify item;
        private TextView timeLabel;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            timeLabel = (TextView) itemView.findViewById(R.id.label_time);
        }

        public void bind(OfficialNotify notifyItem) {
            item = notifyItem;
            timeLabel.setText(TimeFormats.format(notifyItem.createdAt));
        }
    }

    private class SpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Position 3 is the first row after the menu rows in this adapter's numbering. Only
            // that row gets the gap.
            if (position == 3) {
                outRect.top = itemTopOffset;
            }

        }
    }
}
