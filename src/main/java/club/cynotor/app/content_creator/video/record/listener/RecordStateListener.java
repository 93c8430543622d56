/*
 * Callbacks for the recording lifecycle. They cover start, progress, a pause that ends the current
 * segment, camera or microphone failure, and the final result as a Tencent UGC
 * TXRecordCommon.TXRecordResult.
 */
package club.cynotor.app.content_creator.video.record.listener;

import com.tencent.ugc.TXRecordCommon;

public interface RecordStateListener {

    /**
     * 录制开始
     */
    void onRecordStart();


    /**
     * 录制进度
     */
    void onProgress(long progress);

    /**
     * 摄像头打开失败
     */
    void onCameraUnavailable();

    /**
     * 录制暂停：当前片段结束
     */
    void onRecordPause();

    /**
     * 麦克风打开失败
     */
    void onMicrophoneUnavailable();

    /**
     * 录制完成
     */
    void onResult(TXRecordCommon.TXRecordResult result);

}
