/*
 * Shows a content author's avatar, name and linked topic, and a follow button that reflects and
 * changes the follow state. bind stores the user id, fills the views from UserCache and sets the
 * button from FriendManager, fetching the state when it is unknown. Every async callback, both the
 * status fetch and follow or unfollow, compares the id it started with to the holder's current
 * userId, so a holder rebound to another user ignores stale answers. Clicks open the user's page,
 * search the topic name, or follow and unfollow after a login check.
 */
package club.cynotor.app.ui.content_show.news;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.Topic;
import club.cynotor.app.core.user.FriendManager;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 用户信息
 */

public class UserInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, FriendManager.FriendStatusCallback {

    private TextView nameView, locationView;
    private SimpleDraweeView avatarView;
    private Button followButton;

    /**
     * Id of the user currently bound; the async callbacks compare against it and the avatar and
     * name clicks open its page.
     */
    private long userId;

    public UserInfoViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.label_user_name);
        avatarView = (SimpleDraweeView) itemView.findViewById(R.id.img_avatar);
        locationView = (TextView) itemView.findViewById(R.id.label_location);
        followButton = (Button) itemView.findViewById(R.id.bn_follow);

        followButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        locationView.setOnClickListener(this);
    }

    public static UserInfoViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.cell_content_user_info, parent, false);
        return new UserInfoViewHolder(itemView);
    }

    //更新关注按钮
    private void updateFollowButton(FriendManager.FriendStatus status) {
        // Any status other than kFollowed, including kNone, shows the "关注" (follow) state.
        followButton.setVisibility(View.VISIBLE);
        if (status == FriendManager.FriendStatus.kFollowed) {
            followButton.setText("已关注");
            // The selected flag records the followed state that onClick later reads to choose
            // between follow and unfollow.
            followButton.setSelected(true);
        } else {
            followButton.setText("关注");
            followButton.setSelected(false);
        }
    }

    /**
     * 绑定Topic
     * @param userId
     * @param topic
     */
    public void bind(long userId, Topic topic) {
        this.userId = userId;
        // The user must already be in UserCache, as the result is used without a null check.
        User user = UserCache.getInstance().getUser(userId);
        avatarView.setImageURI(user.avatarSmall);
        nameView.setText(user.userName);

        if (topic != null && !TextUtils.isEmpty(topic.topicName)) {//关联专题
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(topic.topicName);
        } else {
            locationView.setVisibility(View.GONE);
        }
        // The viewer's own posts get no follow button; INVISIBLE keeps the button's space in the
        // layout.
        if(userId == AppContext.getUserId()) {
            followButton.setVisibility(View.INVISIBLE);
        }else{
            FriendManager.FriendStatus status = AppContext.getFriendManager().getFriendStatus(userId);
            if (status == FriendManager.FriendStatus.kUnKnow) {
                // The button stays hidden until the fetched status arrives.
                followButton.setVisibility(View.INVISIBLE);

                final long boundId = userId;
                AppContext.getFriendManager().fetchFriendStatus(userId, new FriendManager.FriendStatusCallback() {
                    @Override
                    public void onStatus(boolean succ, FriendManager.FriendStatus status) {
                        // The holder may have been rebound while the fetch ran; the answer is
                        // applied only if it is still showing the same user.
                        if (boundId == UserInfoViewHolder.this.userId) {
                            UserInfoViewHolder.this.onStatus(succ, status);
                        }
                    }
                });
            } else {
                updateFollowButton(status);
            }
        }
    }

    @Override
    public void onStatus(boolean succ, FriendManager.FriendStatus status) {
        // A failed fetch changes nothing, so a button hidden for an unknown status stays hidden.
        if (succ) {
            updateFollowButton(status);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar://头像
            case R.id.label_user_name://用户名
                Navigator.openPersonalCenter(itemView.getContext(), userId);
                break;

            case R.id.label_location://专题
                // The shown topic name is used as the search query; a hidden row keeps the last
                // text, but its click cannot fire while GONE.
                String location = locationView.getText().toString();
                if (!TextUtils.isEmpty(location)) {
                    Navigator.openSearchResult(ToolbarActivity.getTopActivity(), location);
                }
                break;

            case R.id.bn_follow://关注用户
                if (ToolbarActivity.isLoggedInOrPrompt()) {
                    final long targetId = userId;
                    // Selected means followed, as set by updateFollowButton, so a selected button
                    // unfollows.
                    if (followButton.isSelected()) {
                        AppContext.getFriendManager().unfollow(userId, new ApiCallbacks.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                if (response.isSuccess() && targetId == UserInfoViewHolder.this.userId) {
                                    // The button changes only after the server reports success,
                                    // and only if the holder still shows the same user.
                                    updateFollowButton(FriendManager.FriendStatus.kNone);
                                }
                            }
                        });
                    } else {
                        AppContext.getFriendManager().follow(userId, new ApiCallbacks.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                if (response.isSuccess() && targetId == UserInfoViewHolder.this.userId) {
                                    updateFollowButton(FriendManager.FriendStatus.kFollowed);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

}
