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
    void onRecordStart();


    /**
     * 录制进度
     */
    void onProgress(long progress);

    /**
     * 录制暂停
     */
    void onRecordPause();

    /**
     * 录制停止
     */
    void onRecordStop();

    /**
     * 录制恢复
     */
    void onRecordResume();

    /**
     * 录制完成
     */
    void onResult(TXRecordCommon.TXRecordResult result);

}
