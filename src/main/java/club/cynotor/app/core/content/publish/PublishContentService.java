/*
 * Runs a background publish of a saved photo or video post. restoreState loads the pending
 * PublishData from preferences and starts one of two chains, each step posted as a message to
 * UploadHandler. The photo chain uploads each queued photo in turn, turns its labels into
 * MaterialData and posts every item once the queue is empty. The video chain fetches an upload
 * signature, uploads the video, then the cover gif, then posts. On success the saved state is
 * cleared and publish_flag is set to 2; on failure the current data is saved back with flag 0 so a
 * later restoreState can start again.
 */
package club.cynotor.app.core.content.publish;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.content.video.model.MaterialData;
import club.cynotor.app.core.content.video.model.Subtitle;
import club.cynotor.app.core.content.overlay.LabelList;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.TravelFootApi;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.runtime.net.upload.FileUploader;
import club.cynotor.app.core.runtime.net.upload.UploadCallback;
import club.cynotor.app.core.runtime.net.video.VideoUploadCallback;
import club.cynotor.app.core.runtime.net.video.VideoUploader;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishContentService extends Service implements ApiCallbacks.ResponseCallback {
    /**
     * Runs each step on the looper of the thread that built the service. The weak reference lets
     * the service be collected while messages are still queued, and a message that arrives after
     * that is dropped.
     */
    private static class UploadHandler extends Handler {
        private WeakReference<PublishContentService> serviceRef;

        UploadHandler(PublishContentService service) {
            serviceRef = new WeakReference<PublishContentService>(service);
        }

        @SuppressWarnings("incomplete-switch")
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            PublishContentService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // 1: next photo, 2: upload a photo, 3: upload the video, 4: upload the cover gif
            switch (msg.what) {
                case 1:
                    service.uploadNextPhoto();
                    break;
                case 2:
                    service.uploadPhoto((PhotoEditItem) msg.obj);
                    break;
                case 3:
                    service.uploadVideoToCloud();
                    break;
                case 4:
                    service.uploadCoverGif();
                    break;
            }
        }
    }

    /**
     * Each counter allows two retries after the first attempt. photoRetryCount is shared by every
     * photo of the publish.
     */
    private int photoRetryCount = 0;
    private int videoRetryCount = 0;
    private int coverRetryCount = 0;
    private PublishData publishContent;
    /**
     * Holds the photos still to upload; startPhotoPublish fills it and uploadNextPhoto drains it
     * one photo at a time.
     */
    private LinkedBlockingQueue<PhotoEditItem> pendingContents;
    /**
     * Holds upload results in completion order; buildPhotoArray turns them into the media list of
     * the post.
     */
    private ArrayList<MaterialData> publishItems = new ArrayList<MaterialData>();
    private UploadHandler handler;
    private UploadProgress.UploadProgressListener progressListener;
    private UploadProgress uploadProgressTracker;
    private FileUploader photoUploader;
    /**
     * Set by requestUploadSignature before message 3 runs uploadVideoToCloud, which passes it to
     * VideoUploader.
     */
    private String uploadSignature;

    /**
     * The handler binds to the looper of the constructing thread, which is the main thread for a
     * service the system creates.
     */
    public PublishContentService() {
        pendingContents = new LinkedBlockingQueue<PhotoEditItem>();
        handler = new UploadHandler(this);
        photoUploader = new FileUploader("user_photo");
    }

    /**
     * Runs only after the photo has a file id. It copies the id and crop ratio, and turns each
     * label group into a Subtitle: the lines keep each label's site id, name and type, and the
     * position is the group's percent coordinates. It then stores the item back at its index in
     * the photos list and reports that index to the tracker, so progress advances by one task per
     * photo.
     */
    private void buildPublishItem(PhotoEditItem item) {
        MaterialData data = new MaterialData();
        data.fileId = item.getFileId();
        data.size.aspectRatio = item.getCropConfig().getCropRatio();

        ArrayList<Subtitle> labelGroups = new ArrayList<Subtitle>();
        for (LabelList labels : item.getLabelGroups()) {
            Subtitle group = new Subtitle();
            ArrayList<Subtitle.SubtitleLine> lines = new ArrayList<Subtitle.SubtitleLine>();
            ArrayList<LabelList.Label> labelList = labels.getLabels();
            int labelLength = labelList.size();
            for (int i = 0; i < labelLength; i++) {
                LabelList.Label label = labelList.get(i);
                Subtitle.SubtitleLine line = new Subtitle.SubtitleLine();
                line.id = label.getSiteId();
                line.name = label.getName();
                line.type = label.getType();
                lines.add(line);
            }

            group.lines = lines;
            group.position.x = labels.getPercentX();
            group.position.y = labels.getPercentY();
            labelGroups.add(group);
        }
        data.labels = labelGroups;
        publishItems.add(data);
        publishContent.getPhotos().set(item.index, item);
        uploadProgressTracker.enqueueUpdate(item.index);
    }

    /**
     * Resends message 2 for the same item while the counter is 0 or 1. Because the counter is
     * shared, the third failure across all photos hands the response to onPhotoPublishFailed.
     */
    private void retryPhotoUpload(PhotoEditItem item, Response response) {
        if (photoRetryCount < 2) {
            photoRetryCount++;
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = item;
            handler.sendMessage(msg);
        } else {
            onPhotoPublishFailed(response);
        }
    }

    /**
     * Records what VideoUploader returned so buildVideoArray can send it, then moves on to the
     * cover gif step.
     */
    private void setVideoUploadResult(String fileId, String videoUrl, String coverUrl) {
        VideoClip video = publishContent.getVideo();
        video.setVideoFileId(fileId);
        video.setVideoPlayUrl(videoUrl);
        video.setCoverUrl(coverUrl);
        uploadCoverGif();
    }

    /**
     * Builds the post body and sends it; the reply comes back to onResponse on this service. A
     * JSON error is only logged, and the request still goes out with the keys set before the
     * error.
     */
    private void submitContent(String mediaType, JSONArray mediaList) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("uid", AppContext.getUserId());
            postParams.put("type", mediaType);
            postParams.put("content", publishContent.getContent());
            postParams.put("site_info", ItemList.Item.toJson(publishContent.getSite()));
            postParams.put("lat", publishContent.getLatitude());
            postParams.put("lng", publishContent.getLongitude());
            postParams.put("media", mediaList);
            postParams.put("random", publishContent.getRandomId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        TravelFootApi.postTravelFoot(postParams, this);
    }

    /**
     * A missing or empty path counts as a failed attempt with code -54 and goes through the retry
     * path. A photo that already carries a file id skips the upload and goes straight to
     * buildPublishItem.
     */
    private void uploadPhoto(final PhotoEditItem item) {
        String path = item.getPhotoApplyPath();
        if (TextUtils.isEmpty(path)) {
            retryPhotoUpload(item, new Response(-54, "文件不存在"));
            return;
        }
        final File photoFile = new File(path);
        if (!photoFile.exists()) {
            retryPhotoUpload(item, new Response(-54, "文件不存在"));
            return;
        }

        String fileId = item.getFileId();
        if (TextUtils.isEmpty(fileId)) {
            // On success the new id is stored on the item before buildPublishItem reads it; on
            // failure the same item is retried.
            photoUploader.start(photoFile, "user_photo", new UploadCallback() {
                @Override
                public void onUploaded(Response result, File file, String fileId) {
                    if (result.isSuccess()) {
                        item.setFileId(fileId);
                        buildPublishItem(item);
                        // The next photo starts once this one is uploaded.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        retryPhotoUpload(item, result);
                    }
                }

            });
        } else {
            buildPublishItem(item);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Handles the photo success path. It drops queued upload messages, then reports photos.size(),
     * the index of the tracker's last task, so UploadProgress finishes its steps and delivers the
     * result through onPhotoResult. For example, with 3 photos the tracker has 4 tasks, and update
     * 3 is the last one.
     */
    private void finishPublish(Response result) {
        handler.removeCallbacksAndMessages(null);
        if (uploadProgressTracker != null) {
            uploadProgressTracker.setResult(result);
            uploadProgressTracker.enqueueUpdate(publishContent.getPhotos().size());
        }
        Preferences preferences = AppContext.getDefaultPreference();
        // Clearing publish_content makes a later restoreState return without doing anything.
        preferences.putString("publish_content", "");
        preferences.putInt("publish_flag", 2);
    }

    public PublishData getPublishContent() {
        return publishContent;
    }

    /**
     * Stops pending upload messages and saves the current PublishData with flag 0 so restoreState
     * can start the publish again. The listener and the tracker are told only when a listener is
     * set.
     */
    private void onPhotoPublishFailed(Response result) {
        handler.removeCallbacksAndMessages(null);
        if (progressListener != null) {
            progressListener.onPhotoResult(result);
            if (uploadProgressTracker != null) {
                uploadProgressTracker.cancel();
            }
        }
        Preferences preferences = AppContext.getDefaultPreference();
        preferences.putInt("publish_flag", 0);
        preferences.putString("publish_content", PublishData.toJson(publishContent)
                .toString());
    }

    /**
     * Saves state the same way as onPhotoPublishFailed, but reports through onVideoResult and
     * leaves queued handler messages in place.
     */
    private void onVideoPublishFailed(Response result) {
        if (progressListener != null) {
            progressListener.onVideoResult(result);
            if (uploadProgressTracker != null) {
                uploadProgressTracker.cancel();
            }
        }
        Preferences preferences = AppContext.getDefaultPreference();
        preferences.putInt("publish_flag", 0);
        preferences.putString("publish_content", PublishData.toJson(publishContent)
                .toString());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every one of them returns this same service.
        return new LocalBinder();
    }

    /**
     * Handles the reply to the final post from submitContent. A video success goes straight to the
     * listener and clears the saved state here. A photo success goes through finishPublish so the
     * progress bar finishes first. A failure goes to the handler for its media type, and any other
     * type is ignored.
     */
    @Override
    public void onResponse(Response result) {
        if (result.isSuccess()) {
            if (publishContent.getMediaType() == MediaType.kVideo) {
                if (progressListener != null) {
                    progressListener.onVideoResult(result);
                }
                Preferences preferences = AppContext.getDefaultPreference();
                preferences.putString("publish_content", "");
                preferences.putInt("publish_flag", 2);
            } else {
                finishPublish(result);
            }
        } else {
            if (publishContent.getMediaType() == MediaType.kImage) {
                onPhotoPublishFailed(result);
            } else if (publishContent.getMediaType() == MediaType.kVideo) {
                onVideoPublishFailed(result);
            }
        }
    }

    /**
     * Starts a publish. Set the progress listener first, because the trackers created here copy
     * it. Nothing happens when no state is saved or the saved state cannot be parsed.
     */
    public void restoreState() {
        JSONObject json = null;
        try {
            Preferences preferences = AppContext.getDefaultPreference();
            String data = preferences.getString("publish_content", null);
            if (TextUtils.isEmpty(data)) {
                return;
            }
            json = new JSONObject(data);
            publishContent = new PublishData(json);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        if (publishContent.getMediaType() == MediaType.kVideo) {
            restoreVideoPublish();
        } else if (publishContent.getMediaType() == MediaType.kImage) {
            startPhotoPublish();
        }
    }

    /**
     * Progress is a single task of 100 steps. If the video already has a file id, the cover step
     * starts here; otherwise the signature request starts the upload.
     */
    private void restoreVideoPublish() {
        if (progressListener != null) {
            progressListener.onProgress(0);
        }
        if (publishContent.getVideo() != null) {
            uploadProgressTracker = new UploadProgress(1);
            uploadProgressTracker.setListener(progressListener);
            if (!TextUtils.isEmpty(publishContent.getVideo().getVideoFileId())) {
                uploadCoverGif();
            } else {
                requestUploadSignature();
            }
        }
    }

    /**
     * Resets both lists and numbers each photo by its position so buildPublishItem can write it
     * back and report progress for it. The tracker gets one task more than the photo count;
     * finishPublish reports that extra last task after the post succeeds. Message 1 then starts
     * the upload chain.
     */
    private void startPhotoPublish() {
        publishItems.clear();
        pendingContents.clear();
        if (progressListener != null) {
            progressListener.onProgress(0);
        }
        ArrayList<PhotoEditItem> photos = publishContent.getPhotos();
        int photoCount = photos.size();
        for (int i = 0; i < photoCount; i++) {
            PhotoEditItem item = photos.get(i);
            item.index = i;
            pendingContents.add(item);
        }
        uploadProgressTracker = new UploadProgress(photos.size() + 1);
        uploadProgressTracker.setListener(progressListener);
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    private JSONArray buildPhotoArray() {
        JSONArray array = new JSONArray();
        for (MaterialData item : publishItems) {
            array.put(MaterialData.toJson(item));
        }
        return array;
    }

    /**
     * Sends one object describing the video, its cover and its cover gif. A JSON error is logged
     * and yields an empty array, because the object is added only after every put succeeds.
     */
    private JSONArray buildVideoArray() {
        JSONArray array = new JSONArray();
        try {
            VideoClip videoClip = publishContent.getVideo();
            JSONObject obj = new JSONObject();
            obj.put("video_id", videoClip.getVideoFileId());
            obj.put("video_url", videoClip.getVideoPlayUrl());
            obj.put("video_cover_url", videoClip.getCoverUrl());
            obj.put("cover_gif_id", videoClip.getCoverGifFileId());
            obj.put("video_time", videoClip.getDuration());
            JSONObject coverSize = new JSONObject();
            coverSize.put("aspect_ratio", videoClip.getCoverAspectRatio());
            JSONObject videoSize = new JSONObject();
            videoSize.put("aspect_ratio", videoClip.getVideoAspectRatio());
            obj.put("cover_size", coverSize);
            obj.put("video_size", videoSize);
            array.put(obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Message 4 reruns uploadCoverGif. The third failure ends the video publish.
     */
    private void retryCoverUpload(Response response) {
        if (coverRetryCount < 2) {
            coverRetryCount++;
            Message msg = Message.obtain();
            msg.what = 4;
            handler.sendMessage(msg);
        } else {
            onVideoPublishFailed(response);
        }
    }

    /**
     * Message 3 reruns uploadVideoToCloud with the same signature; as with the other retries, the
     * third failure ends the publish.
     */
    private void retryVideoUpload(Response response) {
        if (videoRetryCount < 2) {
            videoRetryCount++;
            Message msg = Message.obtain();
            msg.what = 3;
            handler.sendMessage(msg);
        } else {
            onVideoPublishFailed(response);
        }
    }

    /**
     * Handles message 1. It passes the next photo to uploadPhoto through message 2, or posts every
     * collected item as a photo post when the queue is empty.
     */
    private void uploadNextPhoto() {
        PhotoEditItem item = pendingContents.poll();
        if (item != null) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = item;
            handler.sendMessage(msg);
        } else {
            submitContent("photo", buildPhotoArray());
        }
    }

    /**
     * Handles message 4 and runs after the video upload. A missing gif file goes through
     * retryCoverUpload. An existing cover gif file id skips the upload, so a restored publish
     * continues at submitVideo.
     */
    private void uploadCoverGif() {
        String path = publishContent.getVideo().getCoverGifPath();
        if (TextUtils.isEmpty(path)) {
            retryCoverUpload(new Response(-54, "文件不存在"));
            return;
        }
        File coverFile = new File(path);
        if (!coverFile.exists()) {
            retryCoverUpload(new Response(-54, "文件不存在"));
            return;
        }
        String coverFileId = publishContent.getVideo().getCoverGifFileId();
        if (TextUtils.isEmpty(coverFileId)) {
            photoUploader.start(coverFile, "user_photo", new UploadCallback() {
                @Override
                public void onUploaded(Response result, File file, String fileId) {
                    if (result.isSuccess()) {
                        publishContent.getVideo().setCoverGifFileId(fileId);
                        submitVideo();
                    } else {
                        retryCoverUpload(result);
                    }
                }

            });
        } else {
            submitVideo();
        }
    }

    private void submitVideo() {
        submitContent("video", buildVideoArray());
    }

    /**
     * Handles message 3. Byte progress is not forwarded; a failure retries through
     * retryVideoUpload and a success continues with setVideoUploadResult.
     */
    private void uploadVideoToCloud() {
        VideoClip video = publishContent.getVideo();
        VideoUploader uploader = new VideoUploader();
        uploader.start(uploadSignature, video.getVideoPath(), video.getCoverPath(),
                new VideoUploadCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                        ;
                    }

                    @Override
                    public void onFailed(Response result) {
                        retryVideoUpload(result);
                    }

                    @Override
                    public void onSuccess(String fileId, String videoUrl, String coverUrl) {
                        setVideoUploadResult(fileId, videoUrl, coverUrl);
                    }
                });
    }

    /**
     * Runs as the first video step and asks the server for a signature with empty params. A failed
     * request ends the publish at once, with no retry.
     */
    private void requestUploadSignature() {
        Params args = Params.obtain();
        AppApiClient client = AppApiClient.getInstance();
        String url = ApiUrls.buildUrl("/file_upload/tx_video");
        client.request(url, args, new ApiCallbacks.ResponseCallback() {
            @Override
            public void onResponse(Response result) {
                if (result.isSuccess()) {
                    uploadSignature = result.getJson().optString("signature");
                    Message msg = Message.obtain();
                    msg.what = 3;
                    handler.sendMessage(msg);
                } else {
                    onVideoPublishFailed(result);
                }
            }
        });
    }

    /**
     * Must be set before restoreState, or progress and results do not reach the caller.
     */
    public void setProgressListener(UploadProgress.UploadProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Gives clients in the same process a direct reference to the service.
     */
    public class LocalBinder extends Binder {
        public PublishContentService getService() {
            return PublishContentService.this;
        }
    }
}
