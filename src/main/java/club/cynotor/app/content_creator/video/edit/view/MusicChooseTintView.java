/*
 * Stacks three music panels (choose, edit and cut) and shows one at a time according to a mode
 * number. It relays the edit panel's percentage to a PercentageSelectedListener. It also relays
 * MusicChooseView's range to a RangeSelectedListener and writes that range as mm:ss into the start
 * and end time views. setMusicInfo hands the track to the edit panel, switches to edit mode, and
 * resets the chooser's scroll and length. setVideoDuration sets how long the chooser's selection
 * window is.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;

public class MusicChooseTintView extends FrameLayout implements EditMusicView.PercentageListener, MusicChooseView.RangedChangedListener {
    public interface PercentageSelectedListener {
        void onPercentageSelected(float percentage);
    }

    public interface RangeSelectedListener {
        void onRangeSelected(long start, long end);
    }

    private ChooseMusicTint chooseMusicTint;
    private EditMusicView editMusicView;
    private CutMusicView cutMusicView;

    PercentageSelectedListener percentageListener;
    RangeSelectedListener rangeListener;

    private MusicTrack musicInfo;

    private MusicChooseView musicChooseView;
    private TextView startTimeView;
    private TextView endTimeView;

    public MusicChooseTintView(Context context) {
        super(context);
    }

    public MusicChooseTintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns milliseconds into mm:ss, padding minutes and seconds to two digits. For example, 75500
     * becomes 75 s, which gives "01:15", and 5000 gives "00:05". Minutes of 10 or more print as
     * they are, so 600000 gives "10:00". The fraction of a second is dropped.
     */
    private String formatTime(long time) {
        StringBuilder builder = new StringBuilder();
        long seconds = (long) (time / 1000f);
        long minute = seconds / 60;
        long second = seconds % 60;
        if (minute == 0) {
            builder.append("00");
        } else if (minute < 10) {
            builder.append('0').append(minute);
        } else {
            builder.append(minute);
        }
        builder.append(":");
        if (second < 10) {
            builder.append('0');
        }
        builder.append(second);
        return builder.toString();
    }

    @Override
    public void onPercentageChanged(float percentage) {
        // The call has no null check, so setOnPercentageChangedListener must come before the edit
        // panel reports.
        percentageListener.onPercentageSelected(percentage);
    }

    public void showMode(int mode) {
        // INVISIBLE rather than GONE keeps the hidden panels' space, so the frame's size does not
        // jump between modes. Values other than 0–2 change nothing.
        if (mode == 0) {
            chooseMusicTint.setVisibility(VISIBLE);
            editMusicView.setVisibility(INVISIBLE);
            cutMusicView.setVisibility(INVISIBLE);
        } else if (mode == 1) {
            chooseMusicTint.setVisibility(INVISIBLE);
            editMusicView.setVisibility(VISIBLE);
            cutMusicView.setVisibility(INVISIBLE);
        } else if (mode == 2) {
            chooseMusicTint.setVisibility(INVISIBLE);
            editMusicView.setVisibility(INVISIBLE);
            cutMusicView.setVisibility(VISIBLE);
            // Entering cut mode restores the chooser's saved scroll position and reports the range
            // at once, so the time labels are filled.
            musicChooseView.notifyRangeChanged(true);
        }
    }

    @Override
    public void onRangeChanged(long start, long end) {
        // The start and end times are in milliseconds, the unit formatTime expects.
        rangeListener.onRangeSelected(start, end);
        startTimeView.setText(formatTime(start));
        endTimeView.setText(formatTime(end));
    }

    public void setMusicInfo(MusicTrack musicInfo, boolean updating){
        this.musicInfo = musicInfo;
        editMusicView.setMusicInfo(musicInfo, updating);
        // A null track only updates the edit panel; the mode and chooser stay as they were.
        if(musicInfo != null){
            showMode(1);
            musicChooseView.resetScrollOffset();
            // The track's time is multiplied by 1000 into the millisecond scale that
            // MusicChooseView uses for its lengths.
            musicChooseView.setMusicLength(musicInfo.time * 1000L);
            postInvalidate();
        }
    }

    public MusicChooseView getMusicChooseView() {
        return musicChooseView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        chooseMusicTint = (ChooseMusicTint) findViewById(R.id.chooseMusicTint);
        editMusicView = (EditMusicView) findViewById(R.id.edit_music);
        cutMusicView = (CutMusicView) findViewById(R.id.cut_music_view);
        // In a FrameLayout this moves the choose panel to the top of the drawing order.
        chooseMusicTint.bringToFront();
        chooseMusicTint.setVisibility(VISIBLE);
        editMusicView.setVisibility(INVISIBLE);
        cutMusicView.setVisibility(INVISIBLE);

        // This view listens to both child panels, so their events reach the outer listeners
        // through onPercentageChanged and onRangeChanged.
        editMusicView.setOnPercentageChangedListener(this);
        ((MusicChooseView) findViewById(R.id.music_choose)).setOnRangedChangedListener(this);
        // The same music_choose view is kept here for showMode, setMusicInfo and setVideoDuration.
        musicChooseView = (MusicChooseView) findViewById(R.id.music_choose);
        endTimeView = (TextView) findViewById(R.id.end_time);
        startTimeView = (TextView) findViewById(R.id.start_time);
    }

    public void setOnPercentageChangedListener(PercentageSelectedListener listener) {
        percentageListener = listener;
    }

    public void setOnRangeSelectedListener(RangeSelectedListener listener) {
        rangeListener = listener;
    }

    public void setVideoDuration(long duration) {
        musicChooseView.setVideoLength(duration);
    }
}
