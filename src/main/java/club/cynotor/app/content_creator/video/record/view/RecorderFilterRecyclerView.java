/*
 * Filter picker panel: a RecyclerView of filter presets with thumbnails, plus a confirm image that
 * sits below the list or beside it. On construction it reads presets from FilterConfig, keeps
 * those that parse, and renders one thumbnail per kept preset by applying its filter to a default
 * bitmap. selectedIndex is shared by the holder click handler, getNextSTFilter/getPreSTFilter and
 * bind, and changes made by a click are reported through RecorderControlListener.onFilterChanged.
 * applyLayoutMode and the show/hide animations switch between a bottom strip and a right-side
 * panel.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.STGPUPhotoView;
import club.cynotor.app.content_creator.controllers.filter.FilterConfig;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.controllers.filter.FilterProcessor;
import club.cynotor.app.content_creator.video.record.listener.RecorderControlListener;
import club.cynotor.app.core.runtime.net.download.BatchDownloadListener;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecorderFilterRecyclerView extends LinearLayout implements View.OnClickListener
{
	public RecorderFilterRecyclerView(Context context) {
		this(context, null);
	}
	
	public RecorderFilterRecyclerView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}
	
	/**
	 * initViews must run before loadFilters, because loadFilters notifies the adapter that
	 * initViews creates.
	 */
	public RecorderFilterRecyclerView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initViews(context);
		loadFilters();
	}
	
	private void initViews(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		recyclerView = new RecyclerView(context);
		layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		addSizedView(recyclerView, -1, ScreenUtils.dpToPx(133));
		adapter = new FilterAdapter(getContext());
		recyclerView.setAdapter(adapter);
		confirmButton = new ImageView(context);
		confirmButton.setImageResource(R.mipmap.ic_confirm);
		confirmButton.setOnClickListener(this);
		addSizedView(confirmButton, -1, ScreenUtils.dpToPx(24));
	}
	
	private void addSizedView(View view, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		addView(view, params);
	}
	
	private void resizeView(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}
	
	/**
	 * Each config entry becomes a FilterPreset, and only those whose isOk is true are kept. The
	 * thumbnail list is then built in step, so thumbnails.get(i) always belongs to filters.get(i).
	 */
	private void loadFilters() {
		JSONArray array = FilterConfig.getFilterConfig();
		if (array != null && array.length() > 0) {
			int len = array.length();
			JSONObject obj;
			FilterPreset preset;
			for (int i = 0; i < len; i++) {
				obj = array.optJSONObject(i);
				preset = new FilterPreset(obj);
				if (preset.isOk()) {
					// Casting null selects the BatchDownloadListener overload of loadImages.
					preset.loadImages((BatchDownloadListener) null);
					filters.add(preset);
				}
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = options.outWidth = ScreenUtils.dpToPx(57);
		Bitmap thumbnail = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
				R.mipmap.ic_filter_default_3, options);
		// Index 0 gets the default bitmap as is. This entry is added even when no preset was kept.
		thumbnails.add(thumbnail);
		// Starts at 1 because slot 0 already holds the default bitmap. For example, with 4
		// presets, slots 1 to 3 receive filtered copies of it.
		for (int i = 1; i < filters.size(); i++) {
			Bitmap result = FilterProcessor.getInstance().applyFilter(filters.get(i).getFilter(),
					thumbnail, false);
			thumbnails.add(result);
		}
		adapter.notifyDataSetChanged();
		if (controller != null) {
			controller.onFilterChanged(filters.get(0), 0);
		}
	}
	
	/**
	 * Becomes visible first so the slide is drawn. Mode 2 slides in from the right, and every
	 * other mode slides up.
	 */
	public void showWithAnimation() {
		setVisibility(VISIBLE);
		Animation anim;
		if (layoutMode != 2) {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_translate_up);
		} else {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_translate_right_in);
		}
		startAnimation(anim);
	}
	
	/**
	 * Any mode other than 2 gives a 172dp-tall strip with a horizontal 133dp list and a 24dp
	 * confirm row below it. Mode 2 gives a 146dp-wide panel with a vertical 107dp list and a 24dp
	 * confirm column beside it. The adapter then rebinds so holders adopt the mode, and the list
	 * scrolls to keep the selection visible.
	 */
	public void applyLayoutMode(int mode) {
		layoutMode = mode;
		if (mode != 2) {
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			resizeView(this, -1, ScreenUtils.dpToPx(172));
			resizeView(recyclerView, -1, ScreenUtils.dpToPx(133));
			resizeView(confirmButton, -1, ScreenUtils.dpToPx(24));
			setOrientation(LinearLayout.VERTICAL);
		} else {
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			resizeView(this, ScreenUtils.dpToPx(146), -1);
			resizeView(recyclerView, ScreenUtils.dpToPx(107), -1);
			resizeView(confirmButton, ScreenUtils.dpToPx(24), -1);
			setOrientation(LinearLayout.HORIZONTAL);
		}
		adapter.setLayoutMode(mode);
		recyclerView.scrollToPosition(selectedIndex);
	}
	
	/**
	 * Visibility drops to INVISIBLE only when the animation ends, so isFilterListShown stays true
	 * while sliding out.
	 */
	public void hideWithAnimation() {
		Animation anim;
		if (layoutMode != 2) {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_translate_down);
		} else {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_translate_right_out);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			
			}
		});
		startAnimation(anim);
	}
	
	public boolean isFilterListShown() {
		return getVisibility() == VISIBLE;
	}
	
	/**
	 * Index 0, the first preset, counts as no selection.
	 */
	public boolean hasSelection() {
		return selectedIndex != 0;
	}
	
	/**
	 * Recycles every thumbnail and releases every preset, leaving both lists empty. After this,
	 * getNextSTFilter and getPreSTFilter would throw, since they index into filters.
	 */
	public void releaseThumbnails() {
		for (Bitmap bmp : thumbnails) {
			if (bmp != null) {
				bmp.recycle();
			}
		}
		thumbnails.clear();
		for (FilterPreset preset : filters) {
			if (preset != null) {
				preset.release();
			}
		}
		filters.clear();
	}
	
	/**
	 * Steps forward with wrap-around: with 5 presets, index 4 goes to 0. It needs at least one
	 * preset, or filters.get(0) throws. The listener is not notified here; only the returned
	 * preset reports the change.
	 */
	public FilterPreset getNextSTFilter() {
		if (selectedIndex < filters.size() - 1) {
			selectedIndex++;
		} else {
			selectedIndex = 0;
		}
		adapter.notifyDataSetChanged();
		recyclerView.scrollToPosition(selectedIndex);
		return filters.get(selectedIndex);
	}
	
	/**
	 * Steps backward with wrap-around: with 5 presets, index 0 goes to 4. An empty list would make
	 * the index -1.
	 */
	public FilterPreset getPreSTFilter() {
		if (selectedIndex > 0) {
			selectedIndex--;
		} else {
			selectedIndex = filters.size() - 1;
		}
		adapter.notifyDataSetChanged();
		recyclerView.scrollToPosition(selectedIndex);
		return filters.get(selectedIndex);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	
	/**
	 * The confirm image is the only view using this listener. Its click only informs the
	 * controller; hiding is left to the controller.
	 */
	@Override
	public void onClick(View v) {
		if (controller != null) {
			controller.onFilterDismissed();
		}
	}
	
	public void setIRecorderViewImpl(RecorderControlListener impl) {
		controller = impl;
	}
	
	/**
	 * Raw adapter over the outer filters list. createHolder is the only source of holders, which
	 * is why bindHolder can cast to FilterViewHolder. Its own layoutMode starts at 1 and is pushed
	 * to every holder on each bind.
	 */
	private class FilterAdapter extends RecyclerView.Adapter
	{
		FilterAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((FilterViewHolder) holder, position);
		}
		
		@Override
		public int getItemCount() {
			return filters.size();
		}
		
		public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
			View root = inflater.inflate(R.layout.holder_recorder_filter_selector, parent, false);
			return new FilterViewHolder(root);
		}
		
		void setLayoutMode(int mode) {
			layoutMode = mode;
			notifyDataSetChanged();
		}
		
		public void bindHolder(FilterViewHolder holder, int position) {
			holder.bind(filters.get(position), position);
			holder.updateLayoutMode(layoutMode);
		}
		
		private LayoutInflater inflater;
		private int layoutMode = 1;
	}
	
	private class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		FilterViewHolder(View itemView) {
			super(itemView);
			itemContainer = (FrameLayout) itemView.findViewById(R.id.ll_recorder_filter_holder);
			nameView = (TextView) itemView.findViewById(R.id.tv_video_filter_name);
			previewContainer = (FrameLayout) itemView.findViewById(R.id.fl_video_filter_pre);
			preview = (STGPUPhotoView) itemView.findViewById(R.id.iv_video_filter_pre);
			selectedMark = itemView.findViewById(R.id.view_filter_select);
			preview.setDispatchTouchEnable(false);
			previewContainer.setOnClickListener(this);
		}
		
		/**
		 * Mode 2 makes the item full width and wrap height, with a 10dp top margin on the name,
		 * which bringToFront leaves after the preview. Any other mode makes the item wrap width
		 * and full height, with a 10dp bottom margin on the name and the preview last. nameView's
		 * parent must be a LinearLayout for the cast to succeed.
		 */
		void updateLayoutMode(int mode) {
			if (mode == 2) {
				resizeView(itemContainer, -1, -2);
				((LinearLayout.LayoutParams) nameView.getLayoutParams()).setMargins(0, ScreenUtils.dpToPx(10), 0, 0);
				previewContainer.bringToFront();
				nameView.bringToFront();
			} else  {
				resizeView(itemContainer, -2, -1);
				((LinearLayout.LayoutParams) nameView.getLayoutParams()).setMargins(0, 0, 0, ScreenUtils.dpToPx(10));
				nameView.bringToFront();
				previewContainer.bringToFront();
			}
		}
		
		/**
		 * Stores the position for onClick. The selected item gets a bold, selected-state name and
		 * a visible mark; every other item has its mark hidden but keeps its space. The thumbnail
		 * is read by the same position, which relies on thumbnails matching filters.
		 */
		void bind(FilterPreset preset, int position) {
			this.position = position;
			nameView.setText(preset.presetName);
			if (position == selectedIndex) {
				nameView.setSelected(true);
				nameView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				selectedMark.setVisibility(View.VISIBLE);
			} else {
				nameView.setSelected(false);
				nameView.setTypeface(Typeface.DEFAULT);
				selectedMark.setVisibility(View.INVISIBLE);
			}
			preview.setImageBitmap(thumbnails.get(position));
		}
		
		/**
		 * Adapter position from the latest bind, read by onClick.
		 */
		int position;
		TextView nameView;
		FrameLayout itemContainer;
		FrameLayout previewContainer;
		STGPUPhotoView preview;
		View selectedMark;
		
		@Override
		public void onClick(View v) {
			// Makes this item the selection, then rebinds everything so both the old and the new
			// mark refresh before the controller hears of the change.
			selectedIndex = position;
			adapter.notifyDataSetChanged();
			if (controller != null) {
				controller.onFilterChanged(filters.get(selectedIndex), selectedIndex);
			}
		}
	}
	
	private RecyclerView recyclerView;
	private ImageView confirmButton;
	private FilterAdapter adapter;
	private LinearLayoutManager layoutManager;
	/**
	 * Starts at 0, which show and hide treat like any mode other than 2: the bottom strip.
	 */
	private int layoutMode;
	private RecorderControlListener controller;
	/**
	 * Starts at 0, the first preset, and indexes both filters and thumbnails.
	 */
	private int selectedIndex;
	private ArrayList<FilterPreset> filters = new ArrayList<>();
	/**
	 * Kept parallel to filters, one bitmap per preset index.
	 */
	private ArrayList<Bitmap> thumbnails = new ArrayList<>();
}
