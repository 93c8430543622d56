/*
 * Lists music found on the device in two titled sections and lets the user preview and pick a
 * track. MusicLoader starts on view creation and calls onLoaded with the folders, whose first two
 * folders' tracks are joined into one list. getSection tells SectionHeaderDecoration which section
 * each row belongs to and where headers and section ends fall. Preview goes through the shared
 * MusicPlayerManager, whose state changes refresh rows, and a pick goes straight to the listener.
 * When both folders are empty, the activity switches to the online page.
 */
package club.cynotor.app.content_creator.video.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.video.model.MusicList;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;

import java.util.ArrayList;

public class MyMusicFragment
        extends Fragment
        implements View.OnClickListener, MusicAdapter.OnMusicItemListener,
        MusicPlayer.PlayerCallback, MusicLoader.OnMusicLoadedListener, SectionHeaderDecoration.SectionProvider {

    private OnMusicSelectListener listener; // 音乐选择回调
    private ArrayList<MusicTrack> musics = new ArrayList<>();

    private LinearLayout emptyTips;
    private RecyclerView recyclerView;
    private MusicAdapter musicAdapter;
    private MusicList.MusicFolder firstGroup;
    private MusicList.MusicFolder secondGroup;
    /**
     * Holds the expanded row, not necessarily the one playing; onItemClick uses it to collapse the
     * previous row.
     */
    private MusicTrack playingMusic;
    private MusicPlayerManager musicManager;

    public static MyMusicFragment newInstance () {
        return new MyMusicFragment();
    }

    private void initViews (View rootView) {
        emptyTips = (LinearLayout) rootView.findViewById(R.id.ll_no_music_tips);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_music);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        musicAdapter = new MusicAdapter(getContext());
        musicAdapter.setListener(this);
        recyclerView.setAdapter(musicAdapter);

        rootView.findViewById(R.id.tv_more_music).setOnClickListener(this);

        musicManager = MusicPlayerManager.getInstance();
        musicManager.addCallback(this);

        // The loader reports back through onLoaded; the instance is not kept.
        new MusicLoader(this);
    }

    public void setListener (OnMusicSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPlayClick (MusicList.MusicTrack music) {
        // No loading flag is set here, unlike on the online page.
        musicManager.selectSong(music);
    }

    @Override
    public void onProgress (MusicList.MusicTrack music, int percent) {
        // ignore
    }

    @Override
    public void onStateChanged (MusicList.MusicTrack music, MusicPlayer.PlayState state) {
        musicAdapter.refreshItem(music);
    }


    @Override
    public void onItemClick (MusicList.MusicTrack music) {
        // 更新Expanded状态
        if (music == playingMusic) {
            music.isExpanded = !music.isExpanded;
            musicAdapter.refreshItem(music);
        } else {
            if (playingMusic != null) {
                playingMusic.isExpanded = false;
                musicAdapter.refreshItem(playingMusic);
            }
            music.isExpanded = true;
            musicAdapter.refreshItem(music);
            playingMusic = music;
        }
    }

    @Override
    public void onSelectClick (MusicList.MusicTrack music) {
        // Local tracks are passed on without a download check.
        if (listener != null) {
            listener.onMusicSelect(music);
        }
    }

    @Override
    public void onLoaded (ArrayList<MusicList.MusicFolder> folderList) {
        // Expects at least two folders: the first becomes the upper section and the second the
        // lower.
        firstGroup = folderList.get(0);
        secondGroup = folderList.get(1);

        musics.clear();
        musics.addAll(firstGroup.tracks);
        musics.addAll(secondGroup.tracks);

        // With an empty local list, the tips are shown and the pager moves to the online page.
        if (musics.isEmpty()) {
            emptyTips.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            ((ActivityMusicSelector) getActivity()).showPage(1); // 切换到"更多音乐"
        } else {
            musicAdapter.setItems(musics);
            // Added on each non-empty load; the decoration reads sections through getSection.
            recyclerView.addItemDecoration(new SectionHeaderDecoration(getContext(), this));
            emptyTips.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public MusicSection getSection (int position) {
        // A negative position gives no section.
        if (position < 0) {
            return null;
        }
        MusicTrack music = musics.get(position);
        MusicSection section = null;
        // Membership decides the section. For example, with 3 tracks in the first group and 2 in
        // the second: row 0 is the first header, row 2 ends the first section, row 3 is the second
        // header and row 4 ends the second section.
        if (firstGroup.tracks.contains(music)) {
            section = new MusicSection(firstGroup.name);
            section.setHeader(position == 0); // 首个section
            section.setLastInSection(position == firstGroup.tracks.size() - 1); // 当前section的最后一首歌曲

        } else if (secondGroup.tracks.contains(music)) {
            section = new MusicSection(secondGroup.name);
            section.setHeader(position == firstGroup.tracks.size()); // 第二个section
            section.setLastInSection(position == musics.size() - 1); // 当前section的最后一首歌曲
        }
        // A track found in neither group gives null.
        return section;
    }

    @Override
    public void onClick (View view) {
        int id = view.getId();
        if (id ==R.id.tv_more_music) {
            ((ActivityMusicSelector) getActivity()).showPage(1);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_music, container, false);
        initViews(rootView);
        return rootView;
    }
}
