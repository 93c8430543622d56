/*
 * A layout for the empty "add music" state. Once inflated, it sends clicks on its clickToAddMusic
 * child to the hosting ActivityEditVideo to open the music selector.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.ActivityEditVideo;

public class ChooseMusicTint extends LinearLayout implements View.OnClickListener {
    public ChooseMusicTint(Context context) {
        super(context);
    }

    public ChooseMusicTint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChooseMusicTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
        // Only the clickToAddMusic child is registered with this listener, so other ids are
        // ignored.
        if (v.getId() == R.id.clickToAddMusic)
            ((ActivityEditVideo)getContext()).openMusicSelector();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Wiring happens here because the children exist only after inflation ends.
        findViewById(R.id.clickToAddMusic).setOnClickListener(this);
    }
}
