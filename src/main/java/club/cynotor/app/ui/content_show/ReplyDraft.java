/*
 * Holds the state of a comment box: the comment being replied to and the hint label that goes with
 * it. Sends are forwarded to the requester together with that reply target.
 */
package club.cynotor.app.ui.content_show;

import okhttp3.Call;

import club.cynotor.app.core.comment.Comment;
import club.cynotor.app.core.comment.CommentRequester;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.base.net.ApiCallbacks;

public class ReplyDraft {

    public String content;
    public String label = "说点什么吧";
    public Comment reply;
    private CommentRequester repository;

    public ReplyDraft(CommentRequester repository) {
        this.repository = repository;
    }

    public Call send(String content, ApiCallbacks.ResponseCallback callback) {
        return repository.send(content, reply, callback);
    }

    /**
     * Keeps label in step with reply; passing null resets the hint to the default text.
     */
    public void setReply(Comment comment) {
        this.reply = comment;
        if (comment != null) {
            label = "回复" + UserCache.getInstance().getUser(comment.userId).userName;
        } else {
            label = "说点什么吧";
        }
    }
}
