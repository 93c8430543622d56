/*
 * Shows music tracks in a RecyclerView, one row per MusicTrack, and forwards taps on a row to an
 * OnMusicItemListener. Each row is drawn from flags on the track itself, so callers change a
 * track's fields and then call refreshItem or setItems to redraw it. Each view holder copies the
 * listener when it is created, so setListener has to run before the first rows are made.
 */
package club.cynotor.app.content_creator.video.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;

/**
 * 歌曲列表
 */
public class MusicAdapter extends RecyclerView.Adapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Starts empty so getItemCount is 0 before setItems; setItems then keeps the caller's list
     * object rather than a copy, so later changes to it show on the next redraw.
     */
    private ArrayList<MusicTrack> items = new ArrayList<>();

    private OnMusicItemListener listener;

    public MusicAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMusicViewHolder(parent, viewType);
    }

    /**
     * Always builds the single row type from holder_music, whatever viewType is.
     */
    public MusicViewHolder createMusicViewHolder(ViewGroup parent, int viewType) {
        MusicViewHolder holder = new MusicViewHolder(context, inflater.inflate(R.layout.holder_music, parent, false));
        holder.setListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MusicViewHolder) holder, position);
    }

    public void bindViewHolder(MusicViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void setListener(OnMusicItemListener listener) {
        this.listener = listener;
    }

    /**
     * indexOf matches by equals on MusicTrack; a track not in the list gives -1 and nothing is
     * redrawn.
     */
    public void refreshItem(MusicTrack item) {
        int position = items.indexOf(item);
        if (position > -1 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Redraws every row, since the new list may differ at any position.
     */
    public void setItems(ArrayList<MusicTrack> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds one row's views and the track last bound to it; one click handler serves the row, the
     * play switch and the select label, told apart by view id.
     */
    static class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;

        MusicTrack song;

        ImageView playSwitch;

        ImageView loadingIcon;

        TextView nameView;

        TextView authorView;

        TextView durationView;

        TextView selectView;

        OnMusicItemListener listener;

        MusicViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            this.playSwitch = (ImageView) itemView.findViewById(R.id.iv_music_play_switch);
            this.loadingIcon = (ImageView) itemView.findViewById(R.id.iv_music_loading);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_music_name);
            this.authorView = (TextView) itemView.findViewById(R.id.tv_music_author);
            this.durationView = (TextView) itemView.findViewById(R.id.tv_music_duration);
            this.selectView = (TextView) itemView.findViewById(R.id.tv_select_music);
            this.selectView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_video_music_use, 0, 0, 0);
            // Centres the label's content in a 93 dp band: with a 1080-pixel screen and 93 dp
            // converting to 279 pixels, each side gets (1080 - 279) / 2 = 400 pixels after integer
            // division.
            int padding = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(93.0F)) / 2;
            this.selectView.setPadding(padding, 0, padding, 0);

            itemView.findViewById(R.id.holder_item_view).setOnClickListener(this);
            playSwitch.setOnClickListener(this);
            selectView.setOnClickListener(this);
        }

        void setListener(OnMusicItemListener listener) {
            this.listener = listener;
        }

        /**
         * Rows are recycled, so each state-driven property is set on both branches. An empty title
         * or author clears that view's text.
         */
        void bind(MusicTrack song) {
            // Kept so onClick reports the track this row shows now, not one it showed before being
            // recycled.
            this.song = song;
            playSwitch.setSelected(song.isPlaying);
            // isExpanded shows the select label; isLoading swaps the play switch for the loading
            // icon.
            selectView.setVisibility(song.isExpanded ? View.VISIBLE : View.GONE);
            playSwitch.setVisibility(song.isLoading ? View.GONE : View.VISIBLE);
            loadingIcon.setVisibility(song.isLoading ? View.VISIBLE : View.GONE);
            if (song.isLoading) {
                // A new animation is loaded on each bind while loading, repeating without end at a
                // constant rate; clearAnimation on the other branch stops a spinner left over from
                // the row's earlier track.
                Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.anim_loading);
                loadingAnim.setInterpolator(new LinearInterpolator());
                loadingAnim.setRepeatMode(Animation.RESTART);
                loadingAnim.setRepeatCount(Animation.INFINITE);
                loadingIcon.startAnimation(loadingAnim);
            } else {
                loadingIcon.clearAnimation();
            }
            if (!TextUtils.isEmpty(song.title)) {
                nameView.setText(song.title);
            } else {
                nameView.setText("");
            }
            if (!TextUtils.isEmpty(song.author)) {
                authorView.setText(song.author);
            } else {
                authorView.setText("");
            }
            // time is in seconds and is shown as two-digit minutes and seconds, so 125 gives
            // 02:05.
            durationView.setText(String.format("%02d", song.time / 60) + ":" + String.format("%02d", song.time % 60));
        }

        @Override
        public void onClick(View v) {
            // A click is forwarded only when a listener is set, and carries the track last bound
            // to this row.
            int id = v.getId();
            if (id == R.id.tv_select_music) {
                if (listener != null) {
                    listener.onSelectClick(song);
                }
            } else if (id == R.id.holder_item_view) {
                if (listener != null) {
                    listener.onItemClick(song);
                }
            } else if (id == R.id.iv_music_play_switch) {
                if (listener != null) {
                    listener.onPlayClick(song);
                }
            }
        }
    }

    /**
     * Callbacks for the three tappable parts of a row, each given the row's track.
     */
    public interface OnMusicItemListener {

        void onItemClick(MusicTrack song);

        void onPlayClick(MusicTrack song);

        void onSelectClick(MusicTrack song);
    }
}
