/*
 * Callback fired when the record button is pressed; RecorderBottomControllerLayout implements it
 * for its RecordButtonView.
 */
package club.cynotor.app.content_creator.video.record.listener;

public interface RecordActionListener {

    /**
     * 点击录制按钮
     */
    void onAction();

}
