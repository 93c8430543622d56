/*
 * Holds the top-level comments of one content item and loads them in pages of 50 through
 * PageLoader. Latest mode replaces the list, older mode appends after the last comment's id, and
 * newer mode inserts before, starting from cursorId. For each non-empty page, the ids of users
 * seen so far are sent to UserCache, and the list changes and observers are notified only after
 * that fetch succeeds. The loading flag allows one page request at a time. CommentApi add and
 * remove notifications keep the list, reply lists and totalCount in step.
 */
package club.cynotor.app.core.comment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Loader;

/**
 * 评论列表
 */
public class CommentList extends Loader<Comment> implements CommentRequester, CommentApi.CommentChangeListener {
    /**
     * 内容类型
     */
    public final ContentType contentType;
    /**
     * 内容ID
     */
    public final long contentId;
    /**
     * 评论起始ID, 向上加载更新评论时使用
     */
    private long cursorId;
    /**
     * 评论列表
     */
    private ArrayList<Comment> comments;
    /**
     * 评论总数
     */
    private int totalCount;

    /**
     * 是否还有更多评论
     */
    private boolean hasMore = false;

    /**
     * 是否还有最新评论
     */
    private boolean hasNewer = false;

    /**
     * 是否正在加载
     */
    private boolean loading = false;
    /**
     * One PageLoader serves all three modes, so they share its per-request state.
     */
    private PageLoader loader;
    /**
     * Gathers user ids across every page and reply load and is never cleared, so each user fetch
     * receives the whole set.
     */
    private HashSet<Long> loadedIds;

    public CommentList(ContentType contentType, long contentId, long newerThan) {
        loader = new PageLoader();
        this.loadedIds = new HashSet<>();
        this.comments = new ArrayList<>();
        this.contentType = contentType;
        this.contentId = contentId;
        // A positive newerThan enables loadNewer; 0 leaves hasNewer false.
        this.cursorId = newerThan;
        if(newerThan > 0) {
            hasNewer = true;
        }
    }

    /**
     * Adds each comment's own user id and those of its direct replies.
     */
    private void markStates(List<Comment> comments) {
        for(Comment comment : comments) {
            comment.collectIds(loadedIds);
        }
    }

    /**
     * 获取评论总数
     * @return 评论总数
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * 删除评论
     * @param comment 删除的评论
     * @param callback 结果监听
     * @return 请求任务
     */
    public okhttp3.Call deleteComment(Comment comment, ResponseCallback callback) {
        // Passing this as the listener means onRemoved runs on success before the callback.
        return CommentApi.getInstance().deleteComment(contentType, contentId, comment, this, callback);
    }

    /**
     * 评论发送
     * @param text 评论内容
     * @param parent 被回复的评论, 可空
     * @param callback 结果监听
     * @return 请求任务
     */
    @Override
    public okhttp3.Call send(String text, Comment parent, ResponseCallback callback) {
        return CommentApi.getInstance().addComment(contentType, contentId, parent, text, this, callback);
    }

    /**
     * 加载评论的子评论
     * @param comment 父评论
     * @param listener 加载失败时的回调监听
     * @return 请求任务
     */
    public Callback loadReplies(Comment comment, final Comment.CommentListener listener) {
        // kNews is passed whatever contentType is; the reply path Comment builds does not use the
        // type.
        return comment.loadReplies(ContentType.kNews, contentId, new Comment.CommentListener() {
            @Override
            public void onResult(Comment comment, Response response) {
                // Failures are forwarded at once, without a user fetch.
                if(!response.isSuccess()) {
                    listener.onResult(comment, response);
                    return;
                }

                // getSubComments is non-null here because Comment.loadReplies creates the list
                // before loading.
                markStates(comment.getSubComments());
                UserCache.getInstance().fetchUsers(loadedIds, new ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        // The caller receives the user fetch's response, not the reply load's.
                        listener.onResult(comment, response);
                    }
                });
            }
        });
    }
    /**
     * 删除通知
     * @param comment 被删除的评论
     */
    @Override
    public void onRemoved(Comment comment) {
        // The total drops by one for top-level comments and replies alike.
        totalCount--;
        if(comment.parent == null) {
            int index = comments.indexOf(comment);
            comments.remove(index);
            notifyRemoved(index);
        } else {
            Comment parent = comment.parent;
            parent.getSubComments().remove(comment);
            // The parent's row is signalled through notifyMoved at the parent's index.
            notifyMoved(comments.indexOf(parent));
        }
    }

    /**
     * 添加评论通知
     * @param parent 被回复的评论
     * @param comment 被添加的评论
     */
    @Override
    public void onAdded(Comment parent, Comment comment) {
        totalCount ++;
        if(parent != null) {
            // For a reply to a reply, the new comment is added to both the direct parent and the
            // top-level comment. Its parent ends up as the top-level one because addReply
            // re-parents it last.
            parent.addReply(comment);

            if(parent.parent != null) {
                parent.parent.addReply(comment);
                notifyMoved(comments.indexOf(parent.parent));
            } else {
                notifyMoved(comments.indexOf(parent));
            }

        } else {
            // A new top-level comment goes to the front at index 0, matching the newest-first
            // order.
            comments.add(0, comment);
            notifyInserted(0);
        }
    }

    /**
     * Refreshing is the same as loading the latest page.
     */
    public void refresh(LoadedCallback callback) {
        loadLatest(callback);
    }

    /**
     * 加载比起始ID更新的评论
     * @param callback 加载状态回调监听
     */
    public void loadNewer(LoadedCallback callback) {
        // Newer mode pages upward from cursorId.
        loader.request(true, false, callback);
    }

    /**
     * 加载最新评论
     * @param callback 加载状态回调监听
     */
    public void loadLatest(LoadedCallback callback) {
        loader.request(false, false, callback);
    }

    /**
     * 加载更多评论
     */
    @Override
    public void loadMore(LoadedCallback callback) {
        // Older mode pages downward from the last held comment.
        loader.request(false, true, callback);
    }

    @Override
    public void onDone() {
        loader.onDone();
    }

    public boolean canLoadNewer() {
        return hasNewer && !loading;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public List<Comment> getItems() {
        return comments;
    }

    private class PageLoader implements Callback, ResponseCallback {
        /**
         * The callback and mode fields are overwritten by each accepted request.
         */
        private LoadedCallback callback;
        private LinkedList<Comment> pageItems = new LinkedList<>();
        private boolean newer;
        private boolean older;
        private String path;
        private okhttp3.Call call;

        private void onPageLoaded(final int count, Response response) {
            // An empty page clears the flag for its direction without fetching users. Latest mode
            // counts as not-newer here, so it clears hasMore.
            if(count == 0) {
                if(newer) {
                    hasNewer = false;
                } else {
                    hasMore = false;
                }
                loading = false;
                callback.onLoaded(CommentList.this, older, response);
                return;
            }

            UserCache.getInstance().fetchUsers(loadedIds, new ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    // If the user fetch fails, the parsed page is not applied; loading is cleared
                    // and the callback gets the failure.
                    if(response.isSuccess()) {
                        if (newer) {
                            if (count > 0) {
                                comments.addAll(0, pageItems);
                                // cursorId becomes the first item's id, so the next newer request
                                // continues from it.
                                cursorId = pageItems.get(0).commentId;
                                notifyRangeChanged(0, count);
                            }

                            // A short page means nothing newer remains; e.g. 30 items clear
                            // hasNewer.
                            if (count == 0 || count < 50) {
                                hasNewer = false;
                            }
                        } else {
                            // Latest mode discards the current list and turns off newer loading.
                            if (!older) {
                                comments.clear();
                                hasNewer = false;
                            }
                            comments.addAll(pageItems);
                            if (older) {
                                notifyChange(count);
                            } else {
                                notifyReset();
                            }

                            // Only a full page of 50 keeps hasMore true; 49 items end it.
                            hasMore = (count == 50);
                        }
                    }
                    loading = false;
                    callback.onLoaded(CommentList.this, older, response);
                }
            });
        }

        @Override
        public void onResponse(Response response) {
            // Cleared once the page is fully handled so the next request is not dropped.
            if(response.isSuccess()) {
                // totalCount is refreshed from count on every successful page.
                totalCount = response.getJson().optInt("count");
                int count = response.getJson().optJSONArray("items").length();
                if(count > 0) {
                    // pageItems is cleared only for a non-empty page; for an empty one,
                    // onPageLoaded returns before using it.
                    pageItems.clear();
                    Comment.parseComments(response.getJson().optJSONArray("items"), pageItems, null);
                    markStates(pageItems);
                }

                onPageLoaded(count, response);
            } else {
                loading = false;
                callback.onLoaded(CommentList.this, older, response);
            }
        }

        /**
         * 从网络加载评论
         */
        private void request(boolean newer, boolean older, LoadedCallback callback) {
            // While a request is in flight, a new one is dropped and its callback is never called.
            if(!loading) {
                loading = true;
                // The path is built once, e.g. /content/travel_foot/12/comments for kNews.
                if(path == null) {
                    path = ApiUrls.buildUrl(String.format("/content/%s/%d/comments",
                            contentType.path, contentId));
                }

                this.callback = callback;
                this.older = older;
                this.newer = newer;
                Params params = Params.obtain();
                if(newer) {
                    params.addLong("index_id", cursorId);
                    params.put("direction", "up");
                } else if(older) {
                    // Older mode needs at least one held comment; it pages from the last comment's
                    // id.
                    params.addLong("index_id", comments.get(comments.size() - 1).commentId);
                    params.put("direction", "down");
                }

                params.addInt("limit", 50);
                // The response comes back to this loader's onResponse.
                this.call = AppApiClient.getInstance().get(path, params, PageLoader.this);
            }
        }

        @Override
        public void onDone() {
            if (call != null) {
                call.cancel();
                call = null;
            }
        }
    }
}
