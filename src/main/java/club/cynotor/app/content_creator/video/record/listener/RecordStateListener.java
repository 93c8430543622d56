package club.cynotor.app.content_creator.video.record.listener;

import com.tencent.ugc.TXRecordCommon;

/**
 * Recording lifecycle callbacks; onResult carries the final TXRecordResult when recording
 * completes.
 */
public interface RecordStateListener {

    /**
     * 录制开始
     */
    void onStart2();


    /**
     * 录制进度
     */
    void onProgress(long progress);

    /**
     * 录制暂停
     */
    void onPause2();

    /**
     * 录制停止
     */
    void onStop2();

    /**
     * 录制恢复
     */
    void onResume2();

    /**
     * 录制完成
     */
    void onResult(TXRecordCommon.TXRecordResult result);

}
