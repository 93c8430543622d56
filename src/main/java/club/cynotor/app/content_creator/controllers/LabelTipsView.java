/*
 * Dims the screen with a translucent black layer, shows a 60dp three-circle graphic in the centre
 * with the hint text under it, and removes itself on a tap after writing the flag that keeps it
 * from returning.
 */
package club.cynotor.app.content_creator.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.photos.tips.TipsThreeCircle;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.base.util.ScreenUtils;

/**
 * First-run overlay of the photo editor telling that a tap on the photo adds a label. A tap on it
 * dismisses it for good (pref activity_add_label_tips = 0).
 */
public class LabelTipsView extends FrameLayout implements View.OnClickListener {

    public LabelTipsView(Context context) {
        super(context);
        // Alpha 160 out of 255 darkens the photo but keeps it visible under the hint.
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        TipsThreeCircle circle = new TipsThreeCircle(context);
        int size = ScreenUtils.dpToPx(60.0f);
        addView(circle, new LayoutParams(size, size, Gravity.CENTER));
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(R.string.photo_edit_label_tips);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Under centre gravity a top margin moves the text's centre down by the full 60dp, while
        // the circle reaches only 30dp below the centre, so the text lands under the circle.
        params.topMargin = size;
        addView(text, params);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AppContext.getDefaultPreference().putInt("activity_add_label_tips", 0);
        // The parent check lets a second tap arrive after removal without a cast of null.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
