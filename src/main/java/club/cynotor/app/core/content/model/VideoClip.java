/*
 * Holds one video clip's local paths, remote ids and URLs, cover data, aspect ratios, selection
 * and filter state, and attached music track, and converts it to and from a flat JSONObject. The
 * JSON constructor and the static toJson use the same snake_case keys, so output from toJson can
 * be read back by the constructor. The music track is nested through MusicTrack's own toJson and
 * JSON constructor rather than field by field.
 */
package club.cynotor.app.core.content.model;

import android.text.TextUtils;

import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoClip {
	private String videoFileId;
	private String videoPath;
	private String oriVideoPath;
	private String videoName;
	private String coverPath;
	private String coverGifPath;
	private String coverGifFileId;
	private String videoPlayUrl;
	private String coverUrl;
	private float coverAspectRatio;
	private float videoAspectRatio;
	private boolean isSelected = false;
	private boolean hasUseFilter = false;
	// 视频时长
	private long duration;
	// 滤镜百分比
	private int filterPercent = 100;
	// 滤镜名称
	private String filterName;
	// 音乐信息
	private MusicTrack musicItem;

	public VideoClip() {
	}

	/**
	 * Every key is optional. A missing string becomes an empty string and a missing ratio becomes
	 * NaN through optDouble. Missing booleans become false, and a missing duration or
	 * filter_percent becomes 0, which replaces the field's default filterPercent of 100.
	 */
	public VideoClip(JSONObject jsonObject) {
		videoFileId = jsonObject.optString("video_field_id");
		videoPath = jsonObject.optString("video_path");
		oriVideoPath = jsonObject.optString("ori_video_path");
		videoName = jsonObject.optString("video_name");
		coverPath = jsonObject.optString("cover_path");
		coverGifPath = jsonObject.optString("cover_gif_path");
		coverGifFileId = jsonObject.optString("cover_gif_file_id");
		videoPlayUrl = jsonObject.optString("video_play_url");
		coverUrl = jsonObject.optString("cover_url");
		coverAspectRatio = (float) jsonObject.optDouble("cover_aspect_ratio");
		videoAspectRatio = (float) jsonObject.optDouble("video_aspect_ratio");
		isSelected = jsonObject.optBoolean("is_selected");
		hasUseFilter = jsonObject.optBoolean("has_use_filter");
		duration = jsonObject.optInt("duration");
		filterPercent = jsonObject.optInt("filter_percent");
		filterName = jsonObject.optString("filter_name");

		// toJson stores music_item as a nested object, and optString returns its JSON text, which
		// is parsed again here. A null musicItem is written as {} by MusicTrack.toJson; that
		// parses to an empty object, so the length check keeps musicItem null.
		String musicItemJsonString = jsonObject.optString("music_item");
		if (!TextUtils.isEmpty(musicItemJsonString)) {
			try {
				JSONObject musicItemJsonObject =  new JSONObject(musicItemJsonString);
				if (musicItemJsonObject.length() > 0) {
					musicItem = new MusicTrack(musicItemJsonObject);
				}
			} catch (JSONException e) {
				// Malformed text, such as a plain string under music_item, is only logged, and the
				// clip is still built with musicItem null.
				e.printStackTrace();
			}
		}
	}

	public String getVideoFileId() {
		return videoFileId;
	}

	public void setVideoFileId(String videoFileId) {
		this.videoFileId = videoFileId;
	}

	public void setVideoAspectRatio(float videoAspectRatio) {
		this.videoAspectRatio = videoAspectRatio;
	}

	public void setCoverAspectRatio(float coverAspectRatio) {
		this.coverAspectRatio = coverAspectRatio;
	}

	public void setFilterPercent(int filterPercent) {
		this.filterPercent = filterPercent;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setMusicItem(MusicTrack musicItem) {
		this.musicItem = musicItem;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String path) {
		this.videoPath = path;
	}

	public void setHasUseFilter(boolean hasUseFilter) {
		this.hasUseFilter = hasUseFilter;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public boolean isHasUseFilter() {
		return hasUseFilter;
	}

	public void setOriVideoPath(String oriVideoPath) {
		this.oriVideoPath = oriVideoPath;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverGifPath(String coverGifPath) {
		this.coverGifPath = coverGifPath;
	}

	public long getDuration() {
		return duration;
	}

	public void setCoverGifFileId(String coverGifFileId) {
		this.coverGifFileId = coverGifFileId;
	}

	public String getOriVideoPath() {
		return oriVideoPath;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getCoverGifPath() {
		return coverGifPath;
	}

	public void setVideoPlayUrl(String videoPlayUrl) {
		this.videoPlayUrl = videoPlayUrl;
	}

	public String getCoverGifFileId() {
		return coverGifFileId;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getVideoPlayUrl() {
		return videoPlayUrl;
	}

	public float getCoverAspectRatio() {
		return coverAspectRatio;
	}

	public float getVideoAspectRatio() {
		return videoAspectRatio;
	}

	public int getFilterPercent() {
		return filterPercent;
	}

	public String getFilterName() {
		return filterName;
	}

	public MusicTrack getMusicItem() {
		return musicItem;
	}

	/**
	 * Writes the keys the JSON constructor reads. Android's put removes a key whose value is null,
	 * so a null string field comes back as an empty string after a round trip.
	 */
	public static JSONObject toJson(VideoClip videoClip) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("video_field_id", videoClip.getVideoFileId());
			jsonObject.put("video_path", videoClip.getVideoPath());
			jsonObject.put("ori_video_path", videoClip.getOriVideoPath());
			jsonObject.put("video_name", videoClip.getVideoName());
			jsonObject.put("cover_path", videoClip.getCoverPath());
			jsonObject.put("cover_gif_path", videoClip.getCoverGifPath());
			jsonObject.put("cover_gif_file_id", videoClip.getCoverGifFileId());
			jsonObject.put("video_play_url", videoClip.getVideoPlayUrl());
			jsonObject.put("cover_url", videoClip.getCoverUrl());
			// put rejects a NaN or infinite ratio with a JSONException, for example one read from
			// JSON that lacked cover_aspect_ratio. The catch below then returns the object holding
			// only the keys written before this point.
			jsonObject.put("cover_aspect_ratio", videoClip.getCoverAspectRatio());
			jsonObject.put("video_aspect_ratio", videoClip.getVideoAspectRatio());
			jsonObject.put("is_selected", videoClip.isSelected());
			jsonObject.put("has_use_filter", videoClip.isHasUseFilter());
			jsonObject.put("duration", videoClip.getDuration());
			jsonObject.put("filter_percent", videoClip.getFilterPercent());
			jsonObject.put("filter_name", videoClip.getFilterName());
			jsonObject.put("music_item", MusicTrack.toJson(videoClip.getMusicItem()));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}

}
