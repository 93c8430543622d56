/*
 * Builds the recorder's bottom control bar in code: a LinearLayout holding the filter button, the
 * record button and the import button, with a toast TextView overlaid in this FrameLayout. Clicks
 * are forwarded to the RecorderControlListener given to setIRecorderViewImpl, and are ignored
 * until one is set. applyLayoutMode switches between a horizontal bottom bar (mode 1) and a
 * vertical side bar (mode 2). setAspectRatio swaps black or white icons and text colours. The
 * import button doubles as a delete button: resetRecordButton relabels it, setOptionVisibility
 * restores it, and onClick picks the action by asking the hosting ActivityVideoRecorder whether it
 * is recording.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.ActivityVideoRecorder;
import club.cynotor.app.content_creator.video.record.listener.RecordActionListener;
import club.cynotor.app.content_creator.video.record.listener.RecorderControlListener;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

/**
 * The bottom layout of video recorder, including a record button and two action buttons on each side
 */
public class RecorderBottomControllerLayout extends FrameLayout implements View.OnClickListener, RecordActionListener
{
	public RecorderBottomControllerLayout(Context context) {
		this(context, null);
	}
	
	public RecorderBottomControllerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The other two constructors delegate here with null attrs and style 0, so every instance
	 * builds its children immediately.
	 */
	public RecorderBottomControllerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * Mutates the view's existing layout params rather than creating new ones. The view must
	 * already have params, which means it was added to a parent or given params. For the children
	 * this holds after initViews, and for this layout it holds once it sits in its parent.
	 */
	private ViewGroup.LayoutParams resizeView(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
		return params;
	}
	
	private void initViews(Context context) {
		optionLayout = new LinearLayout(context);
		optionLayout.setGravity(Gravity.CENTER);
		// -1 is MATCH_PARENT: the option row spans the full width, is 176dp tall, and is pinned to
		// the bottom right.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,
				ScreenUtils.dpToPx(176));
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		addView(optionLayout, params);
		filterButton = new TextView(context);
		filterButton.setId(R.id.tv_video_filter_selector);
		filterButton.setText(context.getString(R.string.video_recorder_filter_selector));
		filterButton.setTextColor(context.getResources().getColor(R.color.black_99));
		filterButton.setTextSize(12);
		filterButton.setGravity(Gravity.CENTER);
		filterButton.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
		Drawable icon = context.getResources().getDrawable(R.mipmap.ic_video_filter_black);
		filterButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		filterButton.setOnClickListener(this);
		// Width MATCH_PARENT, height WRAP_CONTENT (-2), weight 1. Each of the three buttons uses
		// the same settings, so in horizontal mode they share the row equally.
		LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
		optionLayout.addView(filterButton, filterParams);
		recordButton = new RecordButtonView(context);
		recordButton.setListener(this);
		LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
		optionLayout.addView(recordButton, recordParams);
		importButton = new TextView(context);
		importButton.setId(R.id.tv_video_import_file);
		importButton.setText(context.getString(R.string.video_recorder_import_file));
		importButton.setTextColor(context.getResources().getColor(R.color.black_99));
		importButton.setTextSize(12);
		importButton.setGravity(Gravity.CENTER);
		importButton.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
		Drawable icon2 = context.getResources().getDrawable(R.mipmap.ic_export_black);
		importButton.setCompoundDrawablesWithIntrinsicBounds(null, icon2, null, null);
		importButton.setOnClickListener(this);
		LinearLayout.LayoutParams importParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
		optionLayout.addView(importButton, importParams);
		// The toast starts fully transparent, with toastVisible false; showToastTimed fades it in.
		toastView = new TextView(context);
		toastView.setBackgroundResource(R.drawable.shape_recorder_begin_toast);
		toastView.setAlpha(0);
		toastView.setTextColor(getResources().getColor(R.color.white));
		toastView.setTextSize(12);
		int size = ScreenUtils.dpToPx(10);
		int size2 = ScreenUtils.dpToPx(8);
		toastView.setPadding(size, size2, size, size2);
		toastView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2);
		toastParams.setMargins(0, 0, 0, 0);
		toastParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(toastView, toastParams);
		// Overrides the black icons and colours set above with the ratio-2 look (white icons plus
		// vertical padding), matching the field default aspectRatio = 2.
		setAspectRatio(2);
	}
	
	/**
	 * Turns the import slot into a delete button. The icon is black for aspect ratio 1 and white
	 * otherwise, the same split setAspectRatio uses for text colour.
	 */
	private void showDeleteOption() {
		importHidden = false;
		Drawable icon = null;
		if (aspectRatio == 1) {
			icon = getResources().getDrawable(R.mipmap.delete_black);
		} else {
			icon = getResources().getDrawable(R.mipmap.delete_white);
		}
		importButton.setVisibility(VISIBLE);
		importButton.setText(getContext().getString(R.string.video_recorder_back_delete));
		importButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
	}
	
	/**
	 * If the toast is already showing, it snaps to full alpha and restarts the 2-second hide
	 * timer, so the toast stays up 2 s after the latest message. Otherwise it fades in over 200ms
	 * and schedules the hide only once the fade ends.
	 */
	private void showToastTimed() {
		if (toastVisible) {
			toastView.setAlpha(1);
			if (toastAnimator != null) {
				// Animator.cancel() still invokes onAnimationEnd. Removing the listeners first
				// stops a cancelled fade-out from clearing toastVisible, and stops a cancelled
				// fade-in from posting a second hide.
				toastAnimator.removeAllListeners();
				toastAnimator.cancel();
			}
			// Drops the pending hide before re-posting, so only one hideToastTask is queued at a
			// time.
			ThreadUtils.removeCallbacks(hideToastTask);
			ThreadUtils.postDelayed(hideToastTask, 2000);
		} else {
			// toastVisible becomes true only when this fade-in ends, so this branch also runs for
			// calls made while a fade-in is still running.
			toastAnimator = ObjectAnimator.ofFloat(toastView, "alpha", 0f, 1f);
			toastAnimator.setDuration(200);
			toastAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					toastVisible = true;
					ThreadUtils.postDelayed(hideToastTask, 2000);
				}
			});
			toastAnimator.start();
		}
	}
	
	@Override
	public void onAction() {
		if (controller != null) {
			controller.onRecordClicked();
		}
	}
	
	/**
	 * Mode 2 makes a 243dp-wide, full-height side bar with the buttons stacked vertically. Mode 1
	 * makes a full-width bar 183dp tall with the buttons in a row. Any other value changes
	 * nothing.
	 */
	public void applyLayoutMode(int mode) {
		if (mode == 2) {
			resizeView(this, ScreenUtils.dpToPx(243), -1);
			resizeView(optionLayout, ScreenUtils.dpToPx(176), -1);
			resizeView(filterButton, -2, -1);
			resizeView(recordButton, -2, -1);
			resizeView(importButton, -2, -1);
			// The toast moves to the vertical centre on the right, with a 151dp right margin so it
			// sits clear of the 176dp option column.
			FrameLayout.LayoutParams toastParams = (FrameLayout.LayoutParams) toastView.getLayoutParams();
			toastParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			toastParams.setMargins(0, 0, ScreenUtils.dpToPx(151), 0);
			toastView.setLayoutParams(toastParams);
			optionLayout.setOrientation(LinearLayout.VERTICAL);
			// Integer arithmetic. For example, a 1920px screen at density 3 gives 1920/3 = 640,
			// minus 58dp = 174px, so 466. Half of that, 233px, goes above and below each side
			// button, spreading the three buttons over the height.
			int padding = ScreenUtils.getScreenHeight() / 3 - ScreenUtils.dpToPx(58);
			int paddingVertical = padding / 2;
			filterButton.setPadding(0, paddingVertical, 0, paddingVertical);
			importButton.setPadding(0, paddingVertical, 0, paddingVertical);
			// bringToFront moves a child to the end of its parent's child list, so these calls
			// leave the order import, record, filter from top to bottom.
			importButton.bringToFront();
			recordButton.bringToFront();
			filterButton.bringToFront();
		} else if (mode == 1) {
			resizeView(this, -1, ScreenUtils.dpToPx(183));
			resizeView(optionLayout, -1, ScreenUtils.dpToPx(176));
			resizeView(filterButton, -1, -2);
			resizeView(recordButton, -1, -2);
			resizeView(importButton, -1, -2);
			FrameLayout.LayoutParams toastParams = (FrameLayout.LayoutParams) toastView.getLayoutParams();
			toastParams.gravity = Gravity.CENTER_HORIZONTAL;
			toastParams.setMargins(0, 0, 0, 0);
			toastView.setLayoutParams(toastParams);
			optionLayout.setOrientation(LinearLayout.HORIZONTAL);
			filterButton.setPadding(0, 0, 0, 0);
			importButton.setPadding(0, 0, 0, 0);
			// The reverse sequence restores the order filter, record, import from left to right.
			filterButton.bringToFront();
			recordButton.bringToFront();
			importButton.bringToFront();
		}
	}
	
	/**
	 * TextUtils.isEmpty also covers null, so null or empty text leaves the toast untouched.
	 */
	public void showToastMessage(String text) {
		if (!TextUtils.isEmpty(text)) {
			toastView.setText(text);
			showToastTimed();
		}
	}
	
	/**
	 * INVISIBLE keeps the button's space in the weighted row, so the record button does not shift.
	 * The record button also switches to its recording look.
	 */
	public void hideImportOption() {
		importButton.setVisibility(INVISIBLE);
		importHidden = true;
		recordButton.showRecording();
	}
	
	/**
	 * Returns the record button to idle and turns the import slot into a delete button.
	 */
	public void resetRecordButton() {
		recordButton.showIdle();
		showDeleteOption();
	}
	
	/**
	 * Animates from the current alpha to 1 over 200ms; fadeOut mirrors this down to 0.
	 */
	public void fadeIn() {
		ObjectAnimator.ofFloat(this, "alpha", 1).setDuration(200).start();
	}
	
	public void fadeOut() {
		ObjectAnimator.ofFloat(this, "alpha", 0).setDuration(200).start();
	}
	
	/**
	 * The import button's meaning depends on state. While the activity reports recording, the
	 * click goes to onRecordTouched; otherwise it asks for a video to be picked. The context must
	 * be an ActivityVideoRecorder, or the cast throws ClassCastException.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_video_filter_selector) {
			if (controller != null) {
				controller.onFilterOpen();
			}
		} else if (v.getId() == R.id.tv_video_import_file) {
			if (controller != null) {
				ActivityVideoRecorder activity = (ActivityVideoRecorder) getContext();
				if (activity.isRecording()) {
					controller.onRecordTouched();
				} else {
					controller.onVideoSelectRequested();
				}
			}
		}
	}
	
	/**
	 * Ratio 1 gives black icons and text with no padding. Ratio 2 gives white with the same
	 * vertical padding applyLayoutMode mode 2 computes. Ratio 3 gives white with no padding. Any
	 * other value is only stored in aspectRatio.
	 */
	public void setAspectRatio(int ratio) {
		aspectRatio = ratio;
		switch (ratio) {
			case 1: {
				Drawable icon = getResources().getDrawable(R.mipmap.ic_video_filter_black);
				filterButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				filterButton.setPadding(0, 0, 0, 0);
				Drawable icon2 = getResources().getDrawable(R.mipmap.ic_export_black);
				importButton.setCompoundDrawablesWithIntrinsicBounds(null, icon2, null, null);
				importButton.setPadding(0, 0, 0, 0);
				filterButton.setTextColor(getResources().getColor(R.color.black_99));
				importButton.setTextColor(getResources().getColor(R.color.black_99));
				break;
			}
			case 2: {
				int padding = ScreenUtils.getScreenHeight() / 3 - ScreenUtils.dpToPx(58);
				int paddingVertical = padding / 2;
				Drawable icon = getResources().getDrawable(R.mipmap.ic_video_filter_white);
				filterButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				filterButton.setPadding(0, paddingVertical, 0, paddingVertical);
				Drawable icon2 = getResources().getDrawable(R.mipmap.ic_export_white);
				importButton.setCompoundDrawablesWithIntrinsicBounds(null, icon2, null, null);
				importButton.setPadding(0, paddingVertical, 0, paddingVertical);
				filterButton.setTextColor(getResources().getColor(R.color.white));
				importButton.setTextColor(getResources().getColor(R.color.white));
				break;
			}
			case 3: {
				Drawable icon = getResources().getDrawable(R.mipmap.ic_video_filter_white);
				filterButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				filterButton.setPadding(0, 0, 0, 0);
				Drawable icon2 = getResources().getDrawable(R.mipmap.ic_export_white);
				importButton.setCompoundDrawablesWithIntrinsicBounds(null, icon2, null, null);
				importButton.setPadding(0, 0, 0, 0);
				filterButton.setTextColor(getResources().getColor(R.color.white));
				importButton.setTextColor(getResources().getColor(R.color.white));
				break;
			}
		}
	}
	
	/**
	 * Until this is called, controller is null and every click or record action is ignored.
	 */
	public void setIRecorderViewImpl(RecorderControlListener impl) {
		controller = impl;
	}
	
	/**
	 * Shows or hides both side buttons, but only the filter button's clickability is toggled.
	 * Making them visible also reverts the import slot from the delete label back to the import
	 * label, with an icon matching aspectRatio.
	 */
	public void setOptionVisibility(int visibility) {
		filterButton.setVisibility(visibility);
		importButton.setVisibility(visibility);
		filterButton.setClickable(visibility == VISIBLE);
		if (visibility == VISIBLE) {
			Drawable icon;
			if (aspectRatio == 1) {
				icon = getResources().getDrawable(R.mipmap.ic_export_black);
			} else {
				icon = getResources().getDrawable(R.mipmap.ic_export_white);
			}
			importButton.setText(getContext().getString(R.string.video_recorder_import_file));
			importButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		}
	}
	
	/**
	 * Holds the most recent fade-in or fade-out, so showToastTimed can cancel it.
	 */
	private ObjectAnimator toastAnimator;
	private LinearLayout optionLayout;
	private TextView filterButton;
	private RecordButtonView recordButton;
	private TextView importButton;
	private RecorderControlListener controller;
	private TextView toastView;
	/**
	 * True only between the end of a fade-in and the end of the following fade-out.
	 */
	private boolean toastVisible;
	private boolean importHidden = false;
	/**
	 * The last value given to setAspectRatio. Value 1 selects black icons in showDeleteOption and
	 * setOptionVisibility; any other value selects white.
	 */
	private int aspectRatio = 2;
	/**
	 * Fades the toast from 1 to 0 over 200ms. When the fade ends, it clears toastVisible and drops
	 * any further queued copy of itself.
	 */
	private Runnable hideToastTask = new Runnable() {
		@Override
		public void run() {
			toastAnimator = ObjectAnimator.ofFloat(toastView, "alpha", 1, 0);
			toastAnimator.setDuration(200);
			toastAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					toastVisible = false;
					ThreadUtils.removeCallbacks(hideToastTask);
				}
			});
			toastAnimator.start();
		}
	};
}
