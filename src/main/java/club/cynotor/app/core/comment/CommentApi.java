/*
 * Singleton that sends comment, like and content-deletion requests. Each method builds a path and
 * params and sends them through the app's API client. When a listener is given, the caller's
 * callback is wrapped in one that first notifies the listener on success and then forwards the
 * response on both success and failure. Without a listener, the callback is passed straight
 * through. For adding and deleting, only kNews maps to a path; other types leave the path null.
 */
package club.cynotor.app.core.comment;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

/**
 * 评论相关接口调用
 */
public class CommentApi {
    private static CommentApi instance;

    protected CommentApi() {}

    /**
     * 获取实例
     * @return 接口调用对象
     */
    public static CommentApi getInstance() {
        // The instance is created on the first call and reused afterwards.
        if(instance == null) {
            instance = new CommentApi();
        }
        return instance;
    }

    /**
     * 添加评论
     *
     * @return 请求任务
     */
    public okhttp3.Call addComment(ContentType type, final long contentId, final Comment parent, String text, final CommentChangeListener listener, final ResponseCallback callback) {
        String path = null;
        Params params = Params.obtain();

        switch (type) {
            case kNews:
                path = ApiUrls.buildUrl(String.format("/content/travel_foot/%d/comments", contentId));
                // The comment text is sent under the content key.
                params.put("content", text);

                // parent_id is sent only for replies; top-level comments omit it.
                if(parent != null) {
                    params.addLong("parent_id", parent.commentId);
                }
                break;
            default:
                break;
        }

        return AppApiClient.getInstance()
                .post(path, params, listener != null ? new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isSuccess()) {
                    // The new comment is built with the replied-to comment's own parent, so a
                    // reply to a top-level comment starts with a null parent. A listener's
                    // addReply calls later re-parent it.
                    listener.onAdded(parent,
                            new Comment(response.getJson().optJSONObject("item"),
                                    parent != null ? parent.parent : null));
                }

                // The callback runs after the listener, on both success and failure.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        } : callback);
    }

    /**
     * 删除评论
     *
     * @return 请求任务
     */
    public okhttp3.Call deleteComment(ContentType type, final long contentId, final Comment comment, final CommentChangeListener listener, final ResponseCallback callback) {
        String path = null;
        Params params = Params.obtain();

        switch (type) {
            case kNews:
                // The path targets one comment, e.g. comment 5 under content 12 becomes
                // /content/travel_foot/12/comments/5.
                path = ApiUrls.buildUrl(String.format("/content/travel_foot/%d/comments/%d",
                        contentId, comment.commentId));
                break;
            default:
                break;
        }

        return AppApiClient.getInstance().delete(path, params, listener != null ? new ResponseCallback() {
            @Override
            public void onResponse(Response response) {

                if(response.isSuccess()) {
                    // The listener hears of the removal only on success; the callback still runs
                    // on failure.
                    listener.onRemoved(comment);
                }

                if (callback != null) {
                    callback.onResponse(response);
                }

            }
        } : callback);
    }

    /**
     * 点赞
     *
     * @return 请求任务
     */
    public okhttp3.Call like(ContentType type, final long id, final LikeStateListener listener, final ResponseCallback callback) {
        Params params = Params.obtain();
        // The numeric type id is sent, e.g. 6 for kNews, together with the current user's id.
        params.addInt("type", type.typeId);
        params.addLong("item_id", id);
        params.addLong("uid", AppContext.getUserId());

        // Likes go through ApiCallbacks as a POST; unlike sends the same params as a DELETE.
        return ApiCallbacks.getInstance().post(ApiUrls.buildUrl("/content/user_likes"), params, listener != null ? new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isSuccess()) {
                    listener.onLikeChanged(true);
                }

                if(callback != null) {
                    callback.onResponse(response);
                }
            }
        } : callback);
    }

    /**
     * 删除内容
     *
     * @return 请求任务
     */
    public okhttp3.Call deleteItem(ContentType type, final long contentId, ResponseCallback callback) {
        String path = null;

        switch (type) {
            case kNews:
                // The path is built by string concatenation, e.g. /content/travel_foot/12.
                path = ApiUrls.buildUrl("/content/travel_foot/" + contentId);
                break;
            default:
                break;

        }

        // No params are sent; only the path identifies the item.
        return AppApiClient.getInstance().delete(path, null, callback);
    }

    /**
     * 取消点赞
     *
     * @return 请求任务
     */
    public okhttp3.Call unlike(ContentType type, final long id, final LikeStateListener listener, final ResponseCallback callback) {
        Params params = Params.obtain();
        params.addInt("type", type.typeId);
        params.addLong("item_id", id);
        params.addLong("uid", AppContext.getUserId());

        // The same params as like are sent, and a success reports false to the listener.
        return ApiCallbacks.getInstance().delete(ApiUrls.buildUrl("/content/user_likes"), params,
                listener != null ? new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    listener.onLikeChanged(false);
                }

                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        } : callback);
    }

    /**
     * Told of a like-state change only after a like or unlike request succeeds.
     */
    public interface LikeStateListener {
        /**
         * 当前点赞状态改变通知
         */
        public void onLikeChanged(boolean liked);
    }

    /**
     * Told when a comment add or delete request succeeds, before the caller's callback runs.
     */
    public interface CommentChangeListener {
        /**
         * 评论删除通知
         * @param comment 被删除的评论
         */
        public void onRemoved(Comment comment);

        /**
         * 评论增加通知
         * @param parent 被回复的评论
         * @param comment 新增的评论
         */
        public void onAdded(Comment parent, Comment comment);
    }
}
