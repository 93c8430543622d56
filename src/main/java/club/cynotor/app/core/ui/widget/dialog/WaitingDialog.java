/*
 * A modal waiting dialog whose spinner view spins one full turn per second for as long as the
 * dialog is started. onCreate inflates the layout and builds the animation, onStart attaches it to
 * the spinner and onStop clears it, so the animation only runs while the dialog is showing.
 */
package club.cynotor.app.core.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import club.cynotor.app.core.R;

public class WaitingDialog extends AlertDialog {
    private View spinner;
    private RotateAnimation rotateAnimation;

    public WaitingDialog(Context ctx) {
        super(ctx, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.dlg_waiting, null);

        spinner = v.findViewById(R.id.icon_dlg_waiting_rotate);

        setContentView(v, new LinearLayout.LayoutParams(-1, -1));
        setCanceledOnTouchOutside(false);

        // Pivot at half the view's own width and height spins the spinner around its centre, from
        // 0 to 360 degrees.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Linear timing plus RESTART repeats gives an even spin with no slowdown at the end of
        // each turn.
        rotateAnimation.setInterpolator(new LinearInterpolator());

        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setDuration(1000);
    }

    @Override
    public void onStart() {

        // Safe to use spinner here because onCreate has already run before the dialog's first
        // onStart.
        spinner.startAnimation(rotateAnimation);

        super.onStart();
    }

    @Override
    protected void onStop() {
        spinner.clearAnimation();
        super.onStop();
    }
}
