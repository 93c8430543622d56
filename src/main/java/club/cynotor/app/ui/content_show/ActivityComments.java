/*
 * Shows the comment list for one piece of content, with a header holding the content's text and
 * first media image, loaded through a NoteDetail. canShowList takes the CommentList from the
 * static cachedModel or builds one from the launching intent (URI query parameters or extras),
 * then creates the ReplyDraft and the adapter and starts the content load. When that load ends,
 * the overridden hideLoading scrolls once to the requested comment (or its parent) and makes it
 * the reply target. Taps on other users' comments fill the shared ReplyDraft and open
 * ActivityDoComment. Taps on the user's own comments open a copy/delete menu, and long presses
 * offer removal or a report.
 */
package club.cynotor.app.ui.content_show;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.Comment;
import club.cynotor.app.core.comment.CommentList;
import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.core.comment.ReportSender;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.base.RefreshListActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.dialog.MultiSelectDialog;
import club.cynotor.app.core.ui.widget.recyclerview.VgRefreshAbleRecyclerView;
import club.cynotor.app.travel.note.NoteDetail;
import club.cynotor.app.ui.content_show.news.CommentViewHolder;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Loader;
import club.cynotor.base.widget.AutoLoadSizeSimpleDraweeView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityComments extends RefreshListActivity<Comment> implements View.OnClickListener ,
VgRefreshAbleRecyclerView.DataSource<Comment> ,
CommentViewHolder.CommentActionListener
        {
    /**
     * When non-null, canShowList adopts this list instead of building one and resets it to null,
     * so it serves a single launch.
     */
    private static CommentList cachedModel=null;

    /**
     * Zero means the target comment is top-level; otherwise it is the top-level comment to scroll
     * to, read from the parent_comment_id query parameter.
     */
    public int parentCommentId=0;

    /**
     * Backs the adapter rows, paging (loadNewer/canLoadNewer) and deletion, and is handed to every
     * row's view holder.
     */
    private CommentList commentModel;
    /**
     * Built on commentModel in canShowList; holds the current reply target and is passed to
     * ActivityDoComment.start, which shares it statically.
     */
    private ReplyDraft replyHelper;
    private CommentAdapter adapter;
    /**
     * Created in loadContent; its text and first media title fill the header, and its user id
     * marks the content author in every bound row.
     */
    private NoteDetail contentLoader;
    private AutoLoadSizeSimpleDraweeView avatarView;
    private TextView footerText;
    private LinearLayout newsContainer;

    /**
     * Stays true until the first hideLoading after content loads has scrolled to the requested
     * comment, so later loads leave the scroll position alone.
     */
    public boolean pendingScroll=true;

    /**
     * Every row uses one view type and maps to a top-level comment; sub-comments are rendered by
     * the holder itself.
     */
    private class CommentAdapter extends VgRefreshAbleRecyclerView.BaseContentAdapter {

        @Override
        protected int getDataCount() {
            return commentModel.getItems().size();
        }

        @Override
        protected int getDataItemViewType(int position) {
            return 1;
        }

        @Override
        protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets the comment list and this activity as listener, so row taps arrive
            // in onReplyClick, onCommentLongClick and onShowAllReplies.
            CommentViewHolder viewHolder = CommentViewHolder.create(parent,LayoutInflater.from(parent.getContext()));
            viewHolder.setCommentLoader(commentModel);
            viewHolder.setListener(ActivityComments.this);
            return viewHolder;
        }

        /**
         * The author id comes from contentLoader, so binding relies on loadContent having run in
         * canShowList.
         */
        @Override
        protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CommentViewHolder)holder).setAuthorId(contentLoader.getUserId());
            ((CommentViewHolder)holder).bind(commentModel.getItems().get(position));
        }
    }

    /**
     * Checks each top-level comment, then one level of its sub-comments, and returns the first
     * match or null. For example, id 7 held only as a reply under comment 3 is found on the inner
     * pass over comment 3's replies.
     */
    private Comment findCommentById(long commentId){
        for(Comment comment:commentModel.getItems()){
            if(comment.commentId == commentId){
                return comment;
            }else if(comment.getSubComments() != null){
                for(Comment sub:comment.getSubComments()){
                    if(sub.commentId == commentId){
                        return sub;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shown when the user taps one of their own comments: a copy entry and a delete entry.
     */
    private void showCommentMenu(final Comment comment){

        ArrayList<MultiSelectDialog.Item> menuItems = new ArrayList<>();
        menuItems.add(MultiSelectDialog.createEditItem(getString(R.string.activity_news_copy_comment)));
        menuItems.add(MultiSelectDialog.createDeleteItem(getString(R.string.activity_news_delete_comment)));

        MultiSelectDialog dlg = new MultiSelectDialog(ActivityComments.this,menuItems);
        dlg.setOnItemSelectedListener(new MultiSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MultiSelectDialog.Item item) {
                switch (item.id){
                    case MultiSelectDialog.ID_DELETE:
                        commentModel.deleteComment(comment, new ApiCallbacks.ResponseCallback() {
                            @Override
                            public void onResponse(Response r) {
                                // The list is refreshed only after the server confirms the delete;
                                // on failure the server message is shown and the row stays.
                                if(r.isSuccess()){
                                    showToastRes(R.string.toast_destroy_success);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    showToast(r.getMessage());
                                }
                            }
                        });
                        break;
                    // copy item
                    case 103:
                        copyToClipboard(comment.content);
                        break;
                }
            }
        });
        dlg.show();

    }

    /**
     * Cancelling the loading dialog finishes the activity, since the page has no content to show
     * without it.
     */
    private void loadContent(long contentId){
        contentLoader = new NoteDetail(contentId);
        showCancelableLoading(new Callback() {
            @Override
            public void onDone() {
                finish();
            }
        });
        contentLoader.load(new CommentLoadCallback());
    }

    private class CommentLoadCallback implements ApiCallbacks.ResponseCallback {

        @Override
        public void onResponse(Response r) {
            // hideLoading runs first on both outcomes; it also performs the one-time scroll to the
            // requested comment.
            hideLoading();
            if(r.isSuccess()){
                try {
                    footerText.setText(contentLoader.getContent());
                    // The header image is the title of the first media item, and only when media
                    // exists.
                    if(contentLoader.media != null && !contentLoader.media.isEmpty()){
                        avatarView.setImageURI(contentLoader.media.get(0).getTitle());
                    }
                    adapter.notifyDataSetChanged();
                }catch (Throwable e){}
            }else{
                // A failed content load closes the page after showing the server message.
                showToast(r.getMessage());
                finish();
            }
        }
    }

    /**
     * A null target is ignored, so the button label and the draft keep their previous reply
     * target. Otherwise the button reads "回复" followed by the cached user name, and the draft is
     * pointed at this comment.
     */
    private void setReplyTarget(Comment toComment){
        if(toComment != null){
            String userName =  UserCache.getInstance().getUser(toComment.userId).userName;
            TextView btnToComment = (TextView)(findViewById(R.id.bn_to_comment));
            btnToComment.setText("回复" + userName);
            replyHelper.setReply(toComment);
        }
    }

    @Override
    public void onShowAllReplies(long commentId) {

    }

    private void openNewsDetail(){
        // Always opens the detail as news, using the sourceId read in canShowList.
        Navigator.openContentDetail(ActivityComments.this,ContentType.kNews,sourceId);
    }

    // Without a parent comment the target comment itself is searched, else its parent.
    private int findCommentPosition(){
        List<Comment>comments = commentModel.getItems();
        if(comments != null){
            int size = comments.size();
            for(int i=0;i<size;++i){
                // With a parent set, only top-level ids are compared, because replies do not have
                // rows of their own.
                if(parentCommentId == 0){
                    if(commentId ==  comments.get(i).commentId){
                        return i;
                    }
                }else{
                    if(comments.get(i).commentId == parentCommentId){
                        return i;
                    }
                }
            }
        }
        // Returns 0 when the list is null or nothing matches, so the scroll lands on the first
        // row.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The reply button opens the editor only after a login check; the header container opens
        // the content detail.
        int viewId = v.getId();
        if(viewId == R.id.bn_to_comment){
            if(isLoggedInOrPrompt()){
                ActivityDoComment.start(this,replyHelper);
            }
        }else if(viewId == R.id.news_contrainer){
            openNewsDetail();
        }
    }

    @Override
    public void onCommentLongClick(Comment comment){
        // For the user's own comment, any choice in the removal list deletes it with no callback.
        // For other users' comments, any choice in the report list sends a report for that
        // comment; the selected index is not read.
        if(comment.userId == AppContext.getUserId()){
            createDialogBuilder(ActivityComments.this)
                    .items(R.array.choice_remove)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            commentModel.deleteComment(comment,null);
                        }
                    })
                    .show();
        }else{
            createDialogBuilder(ActivityComments.this)
                    .title(UserCache.getInstance().getUser(comment.userId).userName + "的评论")
                    .items(R.array.choice_illegal_report)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            ReportSender.report(commentModel.contentType,commentModel.contentId,
                                    comment.commentId,comment.userId,null);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onReplyClick(Comment toPane,Comment toComment){
        // Not logged in stops everything here, including the menu for the user's own comments.
        if(!isLoggedInOrPrompt()){
            return;
        }
        // A non-null toComment takes precedence over toPane. Either one owned by the current user
        // opens the copy/delete menu instead of the editor. If both are null, the editor opens
        // with whatever reply target the draft already holds.
        if(toPane != null && toComment == null){
            if(toPane.userId == AppContext.getUserId()){
                showCommentMenu(toPane);
                return;
            }else{
                replyHelper.setReply(toPane);
                setReplyTarget(toPane);
            }
        }else if(toComment != null){
            if(toComment.userId  == AppContext.getUserId()){
                showCommentMenu(toComment);
                return;
            }else{
                replyHelper.setReply(toComment);
                setReplyTarget(toComment);
            }
        }
        ActivityDoComment.start(ActivityComments.this,replyHelper);
    }

    /**
     * A pull for earlier items maps onto the list's loadNewer; hasPrevious mirrors canLoadNewer.
     */
    @Override
    public void loadPrevious(Loader.LoadedCallback callback) {
        commentModel.loadNewer(callback);
    }

    @Override
    public VgRefreshAbleRecyclerView.BaseContentAdapter getAdapter() {
        return adapter;
    }

    private long commentId=0;
    private long sourceId=0;

    /**
     * A deep-link URI supplies source_type, source_id, comment_id and an optional
     * parent_comment_id. Plain extras supply id, type and comment_id, and leave parentCommentId at
     * 0.
     */
    @Override
    protected boolean canShowList() {
        if(cachedModel != null){
            commentModel = cachedModel;
            cachedModel = null;
        }else{

            Intent intent = getIntent();

            ContentType contentType=null;
            Uri uri = intent.getData();
            // On the URI path, source_id and comment_id must be present and numeric, and
            // parent_comment_id numeric when present; Long.parseLong and Integer.parseInt throw
            // NumberFormatException otherwise.
            if(uri != null){
                contentType = ContentType.fromPath(uri.getQueryParameter("source_type"));
                sourceId = Long.parseLong(uri.getQueryParameter("source_id"));
                commentId = Long.parseLong(uri.getQueryParameter("comment_id"));
                String parentId = uri.getQueryParameter("parent_comment_id");
                parentCommentId = parentId == null ? 0 : Integer.parseInt(parentId);
            }else{
                sourceId = intent.getLongExtra("id",0);
                contentType = ContentType.fromPath(intent.getStringExtra("type"));
                commentId = intent.getLongExtra("comment_id",0);
            }


            // A missing or zero source id (extras default to 0) makes the base class skip the
            // list.
            if(sourceId <= 0){
                return false;
            }

            commentModel = new CommentList(contentType,sourceId,commentId);

        }

        // Draft and adapter are built only after commentModel is settled, because both read it.
        replyHelper = new ReplyDraft(commentModel);
        adapter = new CommentAdapter();

        loadContent(sourceId);
        return true;
    }



    @Override
    public boolean hasPrevious() {
        return commentModel.canLoadNewer();
    }

    @Override
    protected VgRefreshAbleRecyclerView createRecyclerView() {
        // Returns the view already in the layout rather than a new one, which lets hideLoading
        // call this again to reach the same list.
        return (VgRefreshAbleRecyclerView)findViewById(R.id.vg_refresh_recycler_view);
    }

    @Override
    protected boolean usesCustomRecyclerView() {
        // Inflates the layout and caches the header views; createRecyclerView and
        // CommentLoadCallback depend on the views looked up here.
        setContentView(R.layout.activity_content_comments);
        findViewById(R.id.bn_to_comment).setOnClickListener(ActivityComments.this);
        avatarView =(AutoLoadSizeSimpleDraweeView)findViewById(R.id.img_avatar);
        footerText =(TextView)findViewById(R.id.foot_content);
        newsContainer=(LinearLayout)findViewById(R.id.news_contrainer);
        newsContainer.setOnClickListener(ActivityComments.this);
        return true;
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        // After the first load, scroll to the requested comment and make it the reply target.
        if(pendingScroll && !isFinishing()){
            int pos = findCommentPosition();
            // The list is assumed to use a LinearLayoutManager; offset 0 puts the row at the top
            // edge.
            VgRefreshAbleRecyclerView vg = this.createRecyclerView();
            LinearLayoutManager layoutManager = (LinearLayoutManager)vg.getRecyclerView().getLayoutManager();
            layoutManager.scrollToPositionWithOffset(pos,0);
            pendingScroll=false;
            // commentId may name a reply, which findCommentById also searches; if nothing matches,
            // the reply target is left unchanged.
            Comment comment = findCommentById(commentId);
            setReplyTarget(comment);
        }
    }

    @Override
    public Loader<Comment> getLoader() {
        return commentModel;
    }
}
