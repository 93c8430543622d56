/*
 * Joins recorded MP4 parts into one MPEG-4 file on a background thread by copying compressed
 * samples, with no re-encoding. compose drops paths that are empty or missing, setupMuxer adds the
 * first video and first audio formats found across the parts and starts a MediaMuxer, and
 * writeSamples copies each part's samples with timestamps shifted past the previous parts. The
 * muxer, its track indices and the success flag are fields shared by these steps; success starts
 * true and is only ever set to false. The listener receives that flag and the output path.
 */
package club.cynotor.app.content_creator.video.record;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import club.cynotor.base.util.ThreadUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoComposer {
    private final String tag = "VideoComposer";
    private boolean  success = true;
    private MediaMuxer muxer;
    /**
     * Muxer-side track indices from addTrack, distinct from the per-file extractor track ids that
     * findTrack returns.
     */
    private int videoTrackIndex;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int audioTrackIndex;
    /**
     * Each sample is read whole into this 1 MiB buffer, which is reused for every sample.
     */
    private ByteBuffer sampleBuffer = ByteBuffer.allocate(1024 * 1024);


    public interface CompositionListener {
        void onFinished(boolean success,String path);
    }


    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 when none does.
     */
    private int findTrack(MediaExtractor extractor, String mimePrefix) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    // interleaved
    private void writeSamples(List<String> pathList) {
        long biggestPtsSoFar = 0;
        for (String path : pathList) {
            boolean workingInVideoTrn = true;
            MediaExtractor videoExtractor = new MediaExtractor();
            try {
                videoExtractor.setDataSource(path);
            }catch (Throwable e){
                e.printStackTrace();
                success = false;
            }
            int videoTrackId = findTrack(videoExtractor, "video/");
            if (videoTrackId < 0) workingInVideoTrn = false;
            else videoExtractor.selectTrack(videoTrackId);
            MediaExtractor audioExtractor = new MediaExtractor();
            try {
                audioExtractor.setDataSource(path);
            }catch (Throwable e){
                e.printStackTrace();
            }
            boolean workingInAudioTrn = true;
            int audioTrackId = findTrack(audioExtractor, "audio/");
            if (audioTrackId < 0) workingInAudioTrn = false;
            else audioExtractor.selectTrack(audioTrackId);


            long lastVideoPts = 0;
            long lastAudioPts = 0;

            try {
            while (workingInVideoTrn || workingInAudioTrn) {
                MediaExtractor currentExt;
                int currentTrackId;
                int currentTrackIdx;
                if ((workingInVideoTrn &&
                        ((lastAudioPts - lastVideoPts) > 50000)) ||
                        !workingInAudioTrn) {
                    currentExt = videoExtractor;
                    currentTrackIdx = videoTrackId;
                    currentTrackId = videoTrackIndex;
                } else {
                    currentExt = audioExtractor;
                    currentTrackIdx = audioTrackId;
                    currentTrackId = audioTrackIndex;
                }

                ((Buffer) sampleBuffer).rewind();

                // Possibly -1
                int sampleSize = currentExt.readSampleData(sampleBuffer, 0);
                // A negative size means this track of the part is exhausted; the loop ends once
                // both are.
                if (sampleSize < 0) {
                    if (currentTrackIdx == videoTrackId) {
                        workingInVideoTrn = false;
                    } else if (currentTrackIdx == audioTrackId) {
                        workingInAudioTrn = false;
                    }
                } else {
                    // A sample from an unexpected track is only logged and still written.
                    if (currentExt.getSampleTrackIndex() != currentTrackIdx) {
                        Log.e(tag, "WEIRD: got sample from track " +
                                currentExt.getSampleTrackIndex() + ", expected " +
                                currentTrackIdx);
                    }
                    long pts = currentExt.getSampleTime();
                    if (currentTrackIdx == videoTrackId) {
                        lastVideoPts = pts;
                    } else {
                        lastAudioPts = pts;
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                    info.offset = 0;
                    info.size = sampleSize;
                    // Shifts the part's timestamp by the end of all earlier parts, so the output
                    // timeline keeps increasing.
                    info.presentationTimeUs = pts + biggestPtsSoFar;

                    // The sync flag is carried over so key frames remain key frames in the output.
                    if ((currentExt.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        info.flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                    }
                    ((Buffer) sampleBuffer).rewind();
                    muxer.writeSampleData(currentTrackId, sampleBuffer, info);
                    currentExt.advance();
                }
            }
            } catch (Throwable e) {
                e.printStackTrace();
                success = false;
            }

            // The offset grows by the later of the last video and audio timestamps plus 10000 µs;
            // e.g. a part ending at 3000000 video and 2990000 audio makes the next one start at
            // 3010000.
            if (lastVideoPts > lastAudioPts) {
                biggestPtsSoFar += lastVideoPts;
            } else {
                biggestPtsSoFar += lastAudioPts;
            }

            biggestPtsSoFar += 10000;
            videoExtractor.release();
            audioExtractor.release();
        }
    }

    /**
     * Scans the parts until both a video and an audio format are found, taking each from the first
     * part that has it; only found tracks are added to the muxer.
     */
    private void setupMuxer(List<String> pathList, String outputPath) {
        boolean videoFinished = false;
        boolean audioFinished = false;
        for (String path : pathList) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
            }catch (Throwable e){
                e.printStackTrace();
            }
            if (!videoFinished) {
                int videoCandidate = findTrack(extractor, "video/");

                if (videoCandidate < 0) {
                    Log.e(tag, "No video track found in " + path);
                } else {
                    extractor.selectTrack(videoCandidate);
                    videoFormat = extractor.getTrackFormat(videoCandidate);
                    videoFinished = true;
                }
            }

            if (!audioFinished) {
                int audioCandidate = findTrack(extractor, "audio/");
                if (audioCandidate < 0) {
                    Log.e(tag, "No audio track found in " + path);
                } else {
                    extractor.selectTrack(audioCandidate);
                    audioFormat = extractor.getTrackFormat(audioCandidate);
                    audioFinished = true;
                }
            }

            extractor.release();
            if (videoFinished && audioFinished) {
                break;
            }
        }

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (videoFinished) {
                videoTrackIndex = muxer.addTrack(videoFormat);
            }
            if (audioFinished) {
                audioTrackIndex = muxer.addTrack(audioFormat);
            }

            // On failure the muxer is released and left null.
            muxer.start();
        }catch (Throwable e){
            e.printStackTrace();
            success = false;
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        }



    }

    /**
     * A null or empty list reports failure synchronously on the caller's thread; otherwise the
     * work runs on a new thread.
     */
    public void compose(final List<String> pathList, final String outputPath, final CompositionListener listener) {
        if (pathList == null || pathList.isEmpty()) {
            if (listener != null) listener.onFinished(false,outputPath);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> filteredPathList = new ArrayList<>();
                    for (String path : pathList) {
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            filteredPathList.add(path);
                        }
                    }

                    // When no path exists on disk, the failure is reported directly on the worker
                    // thread, not posted.
                    if (filteredPathList.isEmpty()) {
                        if (listener != null) listener.onFinished(false,outputPath);
                    } else {
                        setupMuxer(filteredPathList, outputPath);
                        if (muxer != null) writeSamples(filteredPathList);

                        // stop writes out the file; an exception there marks failure, and the
                        // muxer is cleared either way.
                        if (muxer != null) {
                            try {
                                muxer.stop();
                                muxer.release();
                            } catch (Throwable e) {
                                Log.e(tag,"MediaMuxer close error. No data was written");
                                success = false;
                            }
                            muxer = null;
                        }
                        // The result is delivered through ThreadUtils.post rather than on the
                        // worker thread, carrying the accumulated success flag.
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onFinished(success,outputPath);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
