/*
 * Declares one callback, onMusicSelect, that receives a MusicTrack.
 */
package club.cynotor.app.content_creator.video.music;

import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;

/**
 * 歌曲选中的事件监听
 */
public interface OnMusicSelectListener {

    void onMusicSelect(MusicTrack song);
}
