/*
 * Models one comment parsed from a JSON object, with a parent link and an optional list of direct
 * replies. loadReplies fetches more replies starting at the number already held and appends them
 * to the list. It then calls syncStates, which asks UserCache for the users of this comment and
 * its replies. The listener gets one result per load and is then cleared. If replies were parsed
 * but the user fetch failed, pendingSync makes the next loadReplies retry only the user fetch.
 * onDone cancels the request, and any response that arrives after that is ignored.
 */
package club.cynotor.app.core.comment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

/**
 * 评论定义
 */
public class Comment implements Callback, ResponseCallback {
    /**
     * 父级评论
     */
    public Comment parent;
    /**
     * 评论ID
     */
    public final long commentId;
    /**
     * 用户ID
     */
    public final Long userId;
    /**
     * 发布时间
     */
    public final long createdAt;
    /**
     * 内容
     */
    public final String content;

    /**
     * Read from parent_uid; it is 0 when the key is absent.
     */
    public final long parentUid;
    /**
     * Read from parent_id with a default of 0; unlike the other ids it is not final.
     */
    public long parentId;
    /**
     * 子评论列表
     */
    private ArrayList<Comment> subComments;
    /**
     * 子评论总数
     */
    private int subCount;

    /**
     * Set by loadReplies and cleared once a result is delivered or onDone runs.
     */
    private CommentListener listener;
    /**
     * Holds the reply request while it is in flight; onResponse acts only while this is non-null.
     */
    private okhttp3.Call call;
    public boolean highlighted = false;
    /**
     * True from the moment replies are parsed until the user fetch for them succeeds.
     */
    private boolean pendingSync = false;
    private boolean synced = false;

    public Comment(JSONObject data, Comment parent) {
        this.parent = parent;
        commentId = data.optLong("id");
        // optLong gives 0 when uid is missing; the value is boxed into a Long.
        userId = data.optLong("uid");
        createdAt = data.optLong("created_at");
        content = data.optString("content", null);
        parentUid = data.optLong("parent_uid", 0L);
        parentId = data.optLong("parent_id", 0L);
        // Only top-level comments read sub_count and embedded replies; nested comments start with
        // a count of 0.
        if(parent == null) {
            subCount = data.optInt("sub_count", 0);
            if(subCount > 0) {
                // subComments is created only when sub_count > 0. Otherwise it stays null until
                // addReply or loadReplies creates it.
                this.subComments = new ArrayList<>();
                // Each embedded reply gets this comment as its parent.
                parseComments(data.optJSONArray("sub_comments"), subComments, this);
            }
        } else {
            subCount = 0;
        }
    }

    /**
     * 解析评论列表
     * @param comments JSON格式评论数组
     * @param list 解析结果容器
     * @param parent 父级评论
     */
    public static void parseComments(JSONArray comments, List<Comment> list, Comment parent) {
        // The array must be non-null. Each element is appended in array order as a Comment with
        // the given parent.
        int n = comments.length();
        for(int i = 0; i < n; i++) {
            list.add(new Comment(comments.optJSONObject(i), parent));
        }
    }

    /**
     * 同步评论相关用户信息
     */
    private void syncStates() {
        // The set removes duplicates, so a user who wrote several replies is requested once.
        HashSet<Long> userIdList = new HashSet<>();
        collectIds(userIdList);

        UserCache.getInstance().fetchUsers(userIdList, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                // Only success clears pendingSync; on failure it stays true so the next
                // loadReplies retries just this fetch.
                if(response.isSuccess()) {
                    pendingSync = false;
                    synced = true;
                }
                if(listener != null) {
                    listener.onResult(Comment.this, response);
                }
                // Both fields are cleared whatever the outcome, so each load reports at most once.
                call = null;
                listener = null;
            }
        });
    }

    /**
     * 加载评论的子评论, 目前只支持新闻类评论
     * @param type 评论类型
     * @param contentId 内容ID
     * @param listener 加载结果回调监听
     * @return 请求任务
     */
    public Callback loadReplies(ContentType type, long contentId, CommentListener listener) {
        // This replaces any earlier listener, so an unfinished earlier load no longer reports to
        // its caller.
        this.listener = listener;
        if(pendingSync) {
            syncStates();
        } else {
            final String path = ApiUrls.buildUrl(String.format("/content/travel_foot/%d/comments/%d/sub_comments",
                    contentId, commentId));

            if(subComments == null) {
                subComments = new ArrayList<>();
            }
            Params params = Params.obtain();
            // The offset is the number of replies already held, so with 3 held the request starts
            // at 3. Replies added through addReply count toward it too.
            params.addInt("offset", subComments.size());
            params.addInt("limit", 56536);

            // The response comes back to this object's onResponse.
            call = AppApiClient.getInstance().get(path, params, this);
        }
        // Returning this lets the caller cancel the load through onDone.
        return this;
    }

    /**
     * 添加子评论
     * @param comment 被添加的子评论
     */
    public void addReply(Comment comment) {
        if(subComments == null) {
            subComments = new ArrayList<>();
        }
        subComments.add(comment);
        // This re-parents the comment, overwriting whatever parent it was built with.
        comment.parent = this;
        // The count grows by one for every reply added, whatever depth the reply came from.
        subCount++;
    }

    /**
     * 收集评论相关用户ID列表
     * @param list 用户ID容器
     */
    public void collectIds(HashSet<Long> list) {
        // Only this comment's id and its direct replies' ids are collected; deeper levels are not
        // walked.
        list.add(userId);

        if(subComments != null) {
            for(Comment comment : subComments) {
                list.add(comment.userId);
            }
        }
    }

    /**
     * 是否已同步
     * @return true 是, false 否
     */
    public boolean isSynced() {
        return synced;
    }

    /**
     * 当前评论是否从属于某条评论
     * @param commentId 指定评论的ID
     * @return 是否从属
     */
    public boolean isChildOf(long commentId) {
        // Only the immediate parent is compared, not any earlier ancestor.
        return parent != null && parent.commentId == commentId;
    }

    /**
     * 取消
     */
    @Override
    public void onDone() {
        // Clearing call makes onResponse drop any response that still arrives.
        if(call != null) {
            call.cancel();
            call = null;
        }
        listener = null;
    }

    /**
     * 获取子评论总数
     * @return 子评论总数
     */
    public int getSubCount() {
        return subCount;
    }

    public ArrayList<Comment> getSubComments() {
        return subComments;
    }

    @Override
    public void onResponse(Response response) {
        // A null call means the load was cancelled or already finished, so the response is
        // dropped.
        if(call != null) {
            if (response.isSuccess()) {
                // The flag is set before parsing, so a later user-fetch failure can be retried
                // without reloading.
                pendingSync = true;
                // New replies go after the existing ones, which matches the offset sent.
                // subComments is non-null because loadReplies created it.
                parseComments(response.getJson().optJSONArray("items"), subComments, this);
                syncStates();
            } else {
                if(listener != null) {
                    listener.onResult(this, response);
                }
                call = null;
                listener = null;
            }
        }
    }

    /**
     * 评论加载及状态同步结果监听器
     */
    public interface CommentListener {
        /**
         * 当前评论同步结果回调
         * @param comment 同步的评论
         * @param response 请求结果
         */
        public void onResult(Comment comment, Response response);
    }
}
