/*
 * Loads and holds the full detail of one travel note, then exposes it through getters. A load runs
 * as a chain inside NoteDetailLoader. First comes the detail request, then the liked-users list
 * when likeCount is above zero, then a batch fetch of the collected user ids, then a comment-list
 * refresh, and finally one delivery to the caller's callback. A failed step delivers its response
 * at once and ends the chain. The loader is also the Callback returned to the caller, and its
 * onDone cancels the request in flight and drops the callback.
 */
package club.cynotor.app.travel.note;

import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.comment.CommentList;
import club.cynotor.app.core.comment.ContentItem;
import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.core.comment.LikeTask;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.comment.Topic;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Loader;

import okhttp3.Call;

import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteDetail extends LikeTask {

    public NoteDetail(long travelId) {
        super(travelId, ContentType.kNews);
        // The comment list is keyed by the same content type and target id as the like state.
        comments = new CommentList(ContentType.kNews, travelId, 0L);
    }

    /**
     * A call with no load in flight creates the loader and sends a request. Calls made while a load
     * is in flight just swap in the new callback, which then receives that result.
     */
    public Callback load(ApiCallbacks.ResponseCallback callback) {

        // A finished loader is replaced rather than reused, so a call made after delivery starts a
        // fresh request.
        if (loader == null || loader.finished) {
            loader = new NoteDetailLoader();
            loader.callback = callback;
            loader.loadDetail();
        }
        else {
            loader.callback = callback;
        }

        return loader;
    }

    /**
     * Copies the detail fields into this object. It adds to userIds the ids of the listed like
     * users and of the author, so that fetchUsersByIds can load them in one batch.
     */
    private void parseDetail(JSONObject obj, HashSet<Long> userIds) {
        this.userId=obj.optLong("uid");
        this.content=obj.optString("content", null);
        this.likeCount=obj.optInt("like_cnt", 0);
        this.createdAt = obj.optLong("created_at");
        this.good = obj.optInt("good");

        JSONArray likeUsers = obj.optJSONArray("like_users");
        if (likeUsers!=null && likeUsers.length()>0) {
            int n = likeUsers.length();
            for (int i=0; i!=n; i++) {
                userIds.add(likeUsers.optLong(i));
            }
        }

        // site info
        JSONObject siteJson = obj.optJSONObject("site_info");
        this.siteInfo = new Topic(siteJson);

        JSONArray mediaJson = obj.optJSONArray("media");
        // media is reset on every parse and stays null when the array is missing or empty.
        media = null;

        mediaType = MediaType.fromCode(obj.optInt("media_type"));

        if (mediaJson!=null) {
            int n = mediaJson.length();
            if (n>0) {
                media = new LinkedList<ContentItem>();
                // Entries are built by the note-level media type, not by a type on each entry. For
                // example, media_type image with three entries gives three ImageMedia objects. A
                // type that is neither image nor video leaves an empty list.
                for (int i=0; i!=n; i++) {
                    if (mediaType == MediaType.kImage) {
                        ImageMedia im = new ImageMedia(mediaJson.optJSONObject(i));
                        media.add(im);
                    }
                    else if (mediaType == MediaType.kVideo) {
                        VideoMedia vm = new VideoMedia(mediaJson.optJSONObject(i));
                        media.add(vm);
                    }
                }
            }
        }

        userIds.add(this.userId);
    }

    /**
     * Each loader serves one load chain. request holds whichever call of the chain is in flight,
     * so that onDone can cancel it.
     */
    private class NoteDetailLoader implements Callback, ApiCallbacks.ResponseCallback {

        private Call request;
        private HashSet<Long> userIds;
        /**
         * Set once the result is delivered or onDone runs. load() then builds a new loader.
         */
        private boolean finished;

        void loadDetail() {
            String url  = ApiUrls.buildUrl("/content/travel_foot");

            url = url + "/" + targetId;

            request = AppApiClient.getInstance().get(url, null, this);
        }

        @Override
        public void onResponse(Response response) {
            // A null request means onDone already ran, so a late response is ignored.
            if (request!=null) {
                request = null;
                if (response.isSuccess()) {
                    userIds = new HashSet<Long>();
                    // On success the body must hold an "item" object. shareUrl is overwritten from
                    // the same body.
                    JSONObject obj = response.getJson().optJSONObject("item");
                    shareUrl = response.getJson().optString("share_url");
                    parseDetail(obj, userIds);
                    // Liked users are fetched only when the parsed count is positive. Otherwise
                    // the chain goes straight to the user batch fetch.
                    if (likeCount>0) {
                        fetchLikedUsers();
                    }
                    else {
                        fetchUsersByIds();
                    }
                }
                else {
                    deliverResult(response);
                }
            }
        }

        private void fetchLikedUsers() {

            Params params = Params.obtain();
            // The path is the like task's type path followed by the note id, so for note 42 it
            // ends in /42.
            String url = ApiUrls.buildUrl(String.format("/content/user_likes/%s/%d", type.path, targetId));

            request = AppApiClient.getInstance().get(url, params,
                    new ApiCallbacks.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (request!=null) {
                                if (response.isSuccess()) {
                                    UserCache cache = UserCache.getInstance();
                                    JSONArray items = response.getJson().optJSONArray("items");
                                    // Walks the array backwards, so likeUsers is filled in
                                    // reverse response order. The list is cleared first.
                                    likeUsers.clear();
                                    for (int i=items.length()-1; i>=0; i--) {
                                        JSONObject item = items.optJSONObject(i);
                                        User user = cache.parseUser(item.optJSONObject("user_info"));
                                        likeUsers.add(user);
                                        // liked is only ever set to true here. It keeps its
                                        // earlier value when the current user is not among the
                                        // returned likers.
                                        if (user.uid==AppContext.getUserId()) {
                                            liked = true;
                                        }
                                    }

                                    // Continues the chain, so the user batch fetch and the comment
                                    // refresh still run after the likers are loaded.
                                    fetchUsersByIds();
                                }
                                else {
                                    deliverResult(response);
                                }
                            }
                        }
                    }
            );
        }

        /**
         * Loads every id gathered by parseDetail through the shared UserCache before the comments
         * are refreshed.
         */
        private void fetchUsersByIds() {
            UserCache.getInstance().fetchUsers(userIds,
                    new ApiCallbacks.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.isSuccess()) {
                                loadComments();
                            }
                            else {
                                deliverResult(response);
                            }
                        }
                    }
            );
        }

        /**
         * A successful comment-list load turns needsLoad off. The response is delivered whether
         * or not it succeeded.
         */
        private void loadComments() {
            comments.refresh(
                    new Loader.LoadedCallback() {
                        @Override
                        public void onLoaded(Loader loader, boolean fromCache, Response response) {
                            if (response.isSuccess()) {
                                needsLoad = false;
                            }
                            deliverResult(response);
                        }
                    }
            );
        }

        /**
         * The caller's callback. load() may replace it while the chain runs, so the newest
         * callback gets the result.
         */
        private ApiCallbacks.ResponseCallback callback;

        @Override
        public void onDone() {
            // Cancels only the step in flight. Clearing request also makes the detail and liker
            // handlers ignore any later responses.
            if (request!=null) {
                request.cancel();
            }

            request = null;
            callback = null;
            finished = true;
        }

        /**
         * Delivers at most once per loader. The callback is cleared after use, and finished lets
         * load() start over.
         */
        private void deliverResult(Response response) {
            finished = true;
            if (callback!=null) {
                callback.onResponse(response);
                callback = null;
            }
        }
    }


    public String getShareUrl() {
        return shareUrl;
    }

    @Override
    public void onLikeChanged(boolean liked) {
        // Only a real change updates the list and the count, so repeated calls with the same value
        // do not count twice.
        if (this.liked!=liked) {
            this.liked = liked;
            if (liked) {
                likeUsers.add(AppContext.getAccount().getUser());
                likeCount ++;
            }
            else {
                likeUsers.remove(AppContext.getAccount().getUser());
                likeCount --;
            }

            cancelable.cancel();
        }
    }

    public CommentList getComments() {
        return comments;
    }

    public LinkedList<User> getLikeUsers() {
        return likeUsers;
    }

    public int getLikeCount() { return likeCount; }

    public MediaType getMediaType() { return mediaType; }

    public LinkedList<ContentItem> media;

    public boolean isLiked() {
        return liked;
    }

    public String getContent() {
        return content;
    }

    public Topic getSiteInfo() {
        return siteInfo;
    }

    public long getUserId() {
        return userId;
    }

    public long getCreatedAt() { return createdAt; }

    public int getGood() {
        return good;
    }

    public boolean needsLoad() {
        return needsLoad;
    }

    private String content;
    private int likeCount;
    private MediaType mediaType;
    private CommentList comments;
    private boolean liked;
    private long userId;
    private long createdAt;
    private LinkedList<User> likeUsers;
    private Topic siteInfo;
    private int good;
    private boolean needsLoad;
    /**
     * Replaced by the share_url of each successful detail response.
     */
    private String shareUrl = "http://www.travelnotes.example";

    private NoteDetailLoader loader;

    {
        // Defaults until a load succeeds: no like users, image media, a load needed.
        likeUsers = new LinkedList<User>();
        mediaType = MediaType.kImage;
        liked = false;
        loader = null;
        needsLoad = true;
    }
}
