/*
 * Declares sending comment text, optionally as a reply to a parent comment.
 */
package club.cynotor.app.core.comment;

import club.cynotor.base.net.ApiCallbacks.ResponseCallback;

public interface CommentRequester {
    public okhttp3.Call send(String text, Comment parent, ResponseCallback callback);
}
