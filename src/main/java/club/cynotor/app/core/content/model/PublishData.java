/*
 * Bundles what is posted together: text content, an optional site, either a video clip or a list
 * of edited photos chosen by media type, share targets, a random id and coordinates. toJson writes
 * each part under a fixed key, and the JSON constructor reads the same keys back, building
 * PhotoEditItem and VideoClip from their nested objects. The media type defaults to image and
 * decides which of the video or photo branches is used on both sides.
 */
package club.cynotor.app.core.content.model;

import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.comment.MediaType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Desc: Publish data.
 */

public class PublishData {

    /**
     * Save data to json object.
     */
    public static JSONObject toJson(PublishData publishData) {
        // publishData must not be null. Only the video or the photo list is written, chosen by
        // media type.
        JSONObject object = new JSONObject();
        try {
            object.put("content", publishData.getContent());
            object.put("site", ItemList.Item.toJson(publishData.getSite()));
            ArrayList<PhotoEditItem> photos = publishData.getPhotos();
            // The type is stored as its numeric code, which the JSON constructor turns back with
            // MediaType.fromCode.
            object.put("media_type", publishData.getMediaType().getCode());
            if (publishData.getMediaType() == MediaType.kVideo) {
                object.put("publish_video", VideoClip.toJson(publishData.getVideo()));
            } else {
                // Each photo's full edit state, crop and labels included, is nested in order.
                JSONArray items = new JSONArray();
                int size = photos.size();
                for (int i = 0; i < size; i++) {
                    JSONObject itemObj = PhotoEditItem.toJson(photos.get(i));
                    items.put(itemObj);
                }
                object.put("publish_photos", items);
            }
            ArrayList<String> shareList = publishData.getShareList();
            JSONArray shareArr = new JSONArray();
            // Strings are added one by one to a new array, so an empty share list writes an empty
            // array.
            for (String shareStr : shareList) {
                shareArr.put(shareStr);
            }
            object.put("share_list", shareArr);
            object.put("random", publishData.getRandomId());
            object.put("lat", publishData.getLatitude());
            object.put("lng", publishData.getLongitude());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }

    private MediaType mediaType;
    private ItemList.Item site;
    private String content;
    /**
     * photos and shareList start empty, so a new object saves empty arrays; video and site start
     * null.
     */
    private ArrayList<PhotoEditItem> photos = new ArrayList<>();
    private ArrayList<String> shareList = new ArrayList<>();
    private VideoClip video;
    private long randomId;
    private double longitude;
    private double latitude;

    public PublishData() {
        mediaType = MediaType.kImage;
    }

    public PublishData(JSONObject object) {
        // This is set before the null check, so a null object still yields an image-type item with
        // empty lists.
        mediaType = MediaType.kImage;
        if (object != null) {
            mediaType = MediaType.fromCode(object.optInt("media_type"));
            if (mediaType == MediaType.kVideo) {
                JSONObject videoObj = object.optJSONObject("publish_video");
                // A VideoClip is built even when the nested object is absent, in which case it
                // receives null.
                video = new VideoClip(videoObj);
            } else {
                // The photo array is read only for non-video types, matching what toJson writes.
                JSONArray array = object.optJSONArray("publish_photos");
                if (array != null && array.length() > 0) {
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject photoObj = array.optJSONObject(i);
                        PhotoEditItem photoEditItem = new PhotoEditItem(photoObj);
                        photos.add(photoEditItem);
                    }
                }
            }
            content = object.optString("content");
            JSONObject siteObj = object.optJSONObject("site");
            // Without a site object the field stays null, and toJson then passes null to
            // ItemList.Item.toJson.
            if (siteObj != null) {
                site = new ItemList.Item(siteObj);
            }
            JSONArray array = object.optJSONArray("share_list");
            if (array != null && array.length() > 0) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    shareList.add(array.optString(i));
                }
            }
            // A missing random id reads as 0.
            randomId = object.optLong("random");
            // Missing coordinates read as 0 through the explicit default, not as NaN.
            latitude = object.optDouble("lat", 0);
            longitude = object.optDouble("lng", 0);
        }
    }

    public ArrayList<String> getShareList() {
        return shareList;
    }

    public void setShareList(ArrayList<String> shareList) {
        this.shareList = shareList;
    }

    public long getRandomId() {
        return randomId;
    }

    public void setRandomId(long randomId) {
        this.randomId = randomId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setPhotos(ArrayList<PhotoEditItem> photos) {
        this.photos = photos;
    }

    public void setSite(ItemList.Item site) {
        this.site = site;
    }

    public void setVideo(VideoClip video) {
        this.video = video;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public ItemList.Item getSite() {
        return site;
    }

    public ArrayList<PhotoEditItem> getPhotos() {
        return photos;
    }

    public VideoClip getVideo() {
        return video;
    }
}
