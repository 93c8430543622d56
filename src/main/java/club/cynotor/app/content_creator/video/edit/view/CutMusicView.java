/*
 * A LinearLayout container for the music cutting panel, with no behavior of its own beyond the
 * three standard constructors.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CutMusicView extends LinearLayout {
    public CutMusicView(Context context) {
        super(context);
    }

    public CutMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CutMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
