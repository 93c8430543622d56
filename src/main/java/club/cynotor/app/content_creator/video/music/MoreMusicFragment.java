/*
 * Shows the online music catalogue in a paged, pull-to-refresh list and lets the user preview,
 * download and pick a track. On view creation it first shows the list cached in preferences, then
 * requests the first page of 20 tracks. Pull-to-refresh resets the offset to 0, and scrolling to
 * the end requests the next page starting at the current item count. onResult sends each page
 * either to showFirstPage, which replaces the list and saves the cache, or to appendPage. Each
 * page is merged with the player's current track and marked downloaded by looking for a matching
 * file in the music folder. A track that is not yet downloaded goes through a confirm dialog and
 * MusicDownloadDialog before the listener hears of it.
 */
package club.cynotor.app.content_creator.video.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.content.video.model.MusicList;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.net.ApiRequest;
import club.cynotor.app.core.runtime.net.JsonResponseHandler;
import club.cynotor.app.core.runtime.net.RequestSender;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.Params;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MoreMusicFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, MusicAdapter.OnMusicItemListener, MusicPlayer.PlayerCallback, RequestSender {

    private OnMusicSelectListener listener; // 针对音乐操作的回调

    private SwipeRefreshLayout refreshLayout;
    private ArrayList<MusicList.MusicTrack> musics = new ArrayList<>();
    private MusicAdapter musicAdapter;
    /**
     * The track whose row is expanded; onItemClick collapses it when another row is opened.
     */
    private MusicList.MusicTrack selectedMusic;
    private MusicPlayerManager musicManager;
    private Callback requestTask; // 当前的网络请求
    private int offset; // 加载数据偏移量
    /**
     * Cleared while a request is in flight and set again by onResult, so scroll events cannot
     * start a second page load.
     */
    private boolean canLoadMore = true; // 是否可加载更多
    /**
     * Becomes false once a page returns fewer than 20 tracks, which stops load-more until a
     * refresh brings back a full page.
     */
    private boolean hasMoreData = true; // 是否能继续加载更多

    public static MoreMusicFragment newInstance () {
        return new MoreMusicFragment();
    }

    private void initViews (View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_music);
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeResources(R.color.bn_blue_normal);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView musicRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_music);
        musicRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        musicAdapter = new MusicAdapter(getContext());
        musicAdapter.setListener(this);
        musicRecyclerView.setAdapter(musicAdapter);

        musicRecyclerView.addOnScrollListener(loadMoreListener); // 绑定上拉加载更多监听

        musicManager = MusicPlayerManager.getInstance();
        musicManager.addCallback(this);

        // Must come after the adapter is created, since loadCache fills it; the cached rows stay
        // on screen until the network reply replaces them.
        loadCache(); // 先加载缓存
        requestMusics(); // 再请求最新数据
    }

    @Override
    public void onRefresh () {
        // Offset 0 makes onResult() replace the list rather than append to it.
        offset = 0; // 重置偏移量
        requestMusics();
    }


    private void showFirstPage (ArrayList<MusicList.MusicTrack> items) {
        syncSelection(items);
        // The page list itself becomes the backing list, so later appendPage calls grow this
        // instance.
        musics = items;
        refreshDownloadState();
        musicAdapter.setItems(musics);
        // Only the first page is cached, so the next start shows at most 20 cached tracks.
        saveCache(musics);
    }

    private void appendPage (ArrayList<MusicList.MusicTrack> items) {
        syncSelection(items);
        musics.addAll(items);
        refreshDownloadState();
        musicAdapter.setItems(musics);
    }

    @Override
    public  <T extends JsonResponseHandler> void onResult(int rspCode, String rspMsg, T jsonResponseHandler,Callback task) {
        // Reset on every reply, success or failure, so a failed load can be retried by scrolling
        // or pulling again.
        canLoadMore = true;
        refreshLayout.setRefreshing(false);
        loadMoreListener.setLoading(false);
        if (rspCode == 0) {
            // This local shadows the musics field; the field changes only in showFirstPage or
            // appendPage.
            ArrayList<MusicList.MusicTrack> musics = ((MusicList)jsonResponseHandler).tracks;
            // A full page of 20 means more may follow; a reply with 13 tracks, for example, sets
            // it false.
            hasMoreData = musics.size() < 20 ? false : true;

            // offset is read when the reply arrives, so it reflects the value sent by the latest
            // requestMusics call.
            if (offset == 0) { // offset被重置,刷新第一页
                showFirstPage(musics);
            } else {
                appendPage(musics);
            }
        } else {
            ToolbarActivity.showToastShort(rspMsg);
        }
    }

    public void setListener (OnMusicSelectListener listener) {
        this.listener = listener;
    }

    private void requestMusics () {
        if (requestTask != null) {
            // The held task gets onDone before it is replaced, so requestTask always refers to the
            // newest request.
            requestTask.onDone();
        }
        canLoadMore = false;
        Params params = Params.obtain();
        params.addInt("offset", offset);
        // Must stay equal to the 20 used for hasMoreData in onResult().
        params.addInt("limit", 20);
        String url = ApiUrls.buildUrl("/content/travel_music");
        requestTask = new ApiRequest().execute(url,params,this,new MusicList());
    }

    @Override
    public void onPlayClick (MusicList.MusicTrack musicTrack) {

        // 将原来的Item设置为未播放状态
        MusicTrack oldPlayMusic = musicManager.getCurrentSong();
        // This identity comparison depends on syncSelection having swapped list entries for the
        // player's own track object.
        if (oldPlayMusic != null && oldPlayMusic != musicTrack) {
            oldPlayMusic.isLoading = false;
            oldPlayMusic.isPlaying = false;
            musicAdapter.refreshItem(oldPlayMusic);
        }

        // Only a track that is neither playing nor on disk shows a loading state; onProgress
        // clears it at the first progress above 0.
        if (!musicTrack.isPlaying && !musicTrack.isDownloaded) {
            musicTrack.isLoading = true;
            musicAdapter.refreshItem(musicTrack);
        }

        musicManager.selectSong(musicTrack);
    }

    @Override
    public void onProgress (MusicList.MusicTrack musicTrack, int progress) {
        if (progress > 0 && musicTrack != null && musicTrack.isLoading) {
            musicTrack.isLoading = false;
            musicAdapter.refreshItem(musicTrack);
        }
    }

    @Override
    public void onStateChanged (MusicList.MusicTrack music, MusicPlayer.PlayState state) {
        musicAdapter.refreshItem(music);
    }

    @Override
    public void onItemClick (MusicList.MusicTrack music) {
        // 更新Expanded状态
        if (music == selectedMusic) {
            music.isExpanded = !music.isExpanded;
            musicAdapter.refreshItem(music);
        } else {
            // Only one row stays expanded this way: the previous one is collapsed before the new
            // one opens.
            if (selectedMusic != null) {
                selectedMusic.isExpanded = false;
                musicAdapter.refreshItem(selectedMusic);
            }
            music.isExpanded = true;
            musicAdapter.refreshItem(music);
            selectedMusic = music;
        }
    }

    @Override
    public void onSelectClick (final MusicList.MusicTrack music) {
        if (music.isDownloaded) { // 已下载则直接选中
            if (listener != null) {
                listener.onMusicSelect(music);
            }
        } else {
            // The track is not on disk yet: the user confirms, then showDownloadDialog fetches the
            // file and selects the track only when the download succeeds.
            ToolbarActivity.createDialogBuilder(getContext())
                    .content(getString(R.string.video_music_download_dialog_title))
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (DialogAction.POSITIVE == which) {
                                dialog.dismiss();
                                showDownloadDialog(music);
                            } else if (DialogAction.NEGATIVE == which) {
                                dialog.dismiss();
                            }
                        }
                    }).show();
        }
    }

    private void showDownloadDialog (MusicList.MusicTrack music) {
        MusicDownloadDialog.show(getContext(), music, new MusicDownloadDialog.DownloadListener() {
            @Override
            public void onResult (boolean downloaded, MusicList.MusicTrack music) {
                if (downloaded) {
                    if (listener != null) {
                        listener.onMusicSelect(music);
                    }
                } else {
                    ToolbarActivity.showToastShortRes(R.string.video_music_download_failure);
                }
            }

            @Override
            public void onCancel () {
                ToolbarActivity.showToastShortRes(R.string.video_music_download_cancel);
            }
        }).show();
    }

    // 同步播放状态
    private void syncSelection (ArrayList<MusicTrack> items) {
        // Replaces any list entry whose id matches the player's current track with that same track
        // object. Its playing and loading flags then show in the new list, and the identity check
        // in onPlayClick matches. With no current track the list is unchanged.
        MusicTrack currentMusic = musicManager.getCurrentSong();
        if (currentMusic != null) {
            for (int i = 0; i < items.size(); i++) {
                MusicTrack musicTrack = items.get(i);
                if (musicTrack.id == currentMusic.id) {
                    items.set(i, currentMusic);
                }
            }
        }
    }

    // 更新下载状态
    private void refreshDownloadState () {
        // A track counts as downloaded when the music folder holds a file named title-author.mp3,
        // the same name MusicDownloadDialog writes; title "Rain" by "Band", for example, looks for
        // "Rain-Band.mp3".
        File folder = new File(StoragePaths.getMusicDir());
        List<String> names = new ArrayList<>();
        for (File file : folder.listFiles()) {
            names.add(file.getName());
        }
        for (MusicTrack music : musics) {
            String fileName = music.title + "-" + music.author + ".mp3";
            music.isDownloaded = names.contains(fileName);
            // path is set even when the file is absent, pointing to where a download would land.
            music.path = StoragePaths.getMusicDir() + "/" + fileName;
        }
    }

    private void saveCache (ArrayList<MusicTrack> items) {
        // Stored under the key that loadCache reads back.
        AppContext.getDefaultPreference().putString("last_musics", MusicList.toJson(items).toString());
    }

    private void loadCache () {
        String cachedItems = AppContext.getDefaultPreference().getString("last_musics", null);
        if (!TextUtils.isEmpty(cachedItems)) {
            try {
                JSONObject jsonValue = new JSONObject(cachedItems);
                MusicList list = new MusicList(jsonValue);
                musics = list.tracks;
                refreshDownloadState();
                musicAdapter.setItems(musics);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    // 上拉加载更多
    private EndlessScrollListener loadMoreListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore () {
            // canLoadMore blocks overlapping requests, and hasMoreData stops loading after a short
            // page.
            if (canLoadMore && hasMoreData) {
                // The next page starts after every row already shown; with 40 rows, for example,
                // the request asks for offset 40.
                offset = musicAdapter.getItemCount();
                requestMusics();
                Log.e("FragmentMoreMusic","loadMore");
            }
        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_music, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        if (requestTask != null) {
            requestTask.onDone();
            requestTask = null;
        }
        // musicManager is only set in initViews, so it is null if the view was never created.
        if(musicManager!=null)
            musicManager.stopPlayback();
    }
}
