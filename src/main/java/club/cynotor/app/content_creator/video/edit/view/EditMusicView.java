/*
 * Panel shown once a track is chosen. It shows the track name, enables a cut button, and hosts an
 * STProgressBar whose 0–100 percent is passed on as a 0–1 fraction to a registered
 * PercentageListener. Its change and cut buttons call back into the hosting ActivityEditVideo: one
 * reopens the music selector, the other switches the music tab. Child views are looked up in
 * onFinishInflate, so setMusicInfo and onSizeChanged depend on inflation having finished.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.filter.STProgressBar;
import club.cynotor.app.content_creator.video.edit.ActivityEditVideo;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;

public class EditMusicView extends LinearLayout implements View.OnClickListener {
    public EditMusicView(Context context) {
        super(context);
    }

    public EditMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMusicInfo(MusicTrack musicInfo, boolean updating) {
        // The progress bar's parent is hidden while updating is true and shown otherwise.
        findViewById(R.id.progress_bar_parent).setVisibility(updating ? GONE : VISIBLE);
        // With no track, the name is cleared and cutting is disabled. With a track, the bar is
        // also reset to the midpoint, 50.
        if (musicInfo == null) {
            musicNameView.setText("");
            cutButton.setEnabled(false);
        } else {
            musicNameView.setText(musicInfo.title);
            cutButton.setEnabled(true);
            progressBar.setPercent(50);
        }
    }

    /**
     * Receives the progress bar position as a fraction in 0..1.
     */
    public interface PercentageListener {
        void onPercentageChanged(float percentage);
    }

    private STProgressBar progressBar;
    private Button cutButton;
    private TextView changeView;
    private TextView musicNameView;

    public EditMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons cast the context to ActivityEditVideo, so this panel must live inside that
        // activity.
        if (id == R.id.change) {
            ((ActivityEditVideo) getContext()).openMusicSelector();
        } else if (id == R.id.cut) {
            ((ActivityEditVideo) getContext()).setMusicTab(2);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        musicNameView = (TextView) findViewById(R.id.music_name);
        cutButton = (Button) findViewById(R.id.cut);
        cutButton.setOnClickListener(this);
        changeView = (TextView) findViewById(R.id.change);
        changeView.setOnClickListener(this);
        progressBar = (STProgressBar) findViewById(R.id.progress_bar);
        // Cutting stays disabled until setMusicInfo supplies a track.
        cutButton.setEnabled(false);
        progressBar.setOnProgressChangedListener(new STProgressBar.OnProgressChangedListener() {
            @Override
            public void onPercentChanged(int percent) {
                // Maps the bar's integer percent to a fraction, e.g. 50 becomes 0.5. It expects
                // setOnPercentageChangedListener to have been called first.
                percentageListener.onPercentageChanged(percent * 1.0f / 100f);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change puts the bar back at 50 percent.
        progressBar.setPercent(50);
    }

    PercentageListener percentageListener;

    public void setOnPercentageChangedListener(PercentageListener listener) {
        percentageListener = listener;
    }
}
