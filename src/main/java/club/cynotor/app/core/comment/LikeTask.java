/*
 * Abstract like task for one target id and content type. submit sends a like or an unlike through
 * CommentApi with this task as the listener, so the subclass's onLikeChanged gets true or false on
 * success before the callback runs. The Cancelable is only stored.
 */
package club.cynotor.app.core.comment;

import club.cynotor.base.net.ApiCallbacks.ResponseCallback;

/**
 * 点赞任务
 */
public abstract class LikeTask implements CommentApi.LikeStateListener {
    /**
     * 目标ID
     */
    public final long targetId;
    /**
     * 目标类型
     */
    public final ContentType type;
    /**
     * 可取消任务
     */
    protected Cancelable cancelable;

    public LikeTask(long targetId, ContentType type) {
        this.targetId = targetId;
        this.type = type;
    }

    /**
     * 设置可取消任务
     * @param cancelable 可取消任务
     */
    public void setCancelable(Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * 提交点赞请求
     * @param like true 点赞, false 取消点赞
     * @param callback 点赞结果回调, 可无
     */
    public void submit(boolean like, ResponseCallback callback) {
        if(like) {
            CommentApi.getInstance().like(type, targetId, this, callback);
        } else {
            CommentApi.getInstance().unlike(type, targetId, this, callback);
        }
    }

    public interface Cancelable {
        public void cancel();
    }
}
