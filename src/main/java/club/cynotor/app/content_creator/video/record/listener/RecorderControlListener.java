package club.cynotor.app.content_creator.video.record.listener;

import club.cynotor.app.content_creator.controllers.filter.FilterPreset;

/**
 * What the recorder's views (preview and tip layer, top and bottom bars, filter list) ask of the
 * recording screen.
 */
public interface RecorderControlListener {

    /** Swipe to the left on the preview: the next filter. */
    void onNextFilter();

    /** Swipe to the right on the preview: the previous filter. */
    void onPreviousFilter();

    /** Pinch on the preview; percentage of the camera's zoom range, 0..1. */
    void onZoomChanged(float percentage);

    /** Tap on the preview, in its coordinates. */
    void focusAt(int x, int y);

    /** The masks finished moving to newRatio; switchCamera is true for a camera switch. */
    void onLayoutSwitch(int newRatio, boolean switchCamera);

    /** The new preview is capturing: animate the masks to this ratio. */
    void onAnimateAspectRatio(int ratio);

    /** The ratio animation ended; the argument is the ratio the view had before it. */
    void onAspectRatioSelected(int newRatio);

    /** A ratio was picked in the size popup: start the switch to it. */
    void onAspectRatioChanged(int newRatio);

    void onExitRequested();

    void onBeautyChanged(boolean enable);

    /** Front/back camera switch. */
    void onLayoutToggle();

    void onMusicRequested();

    /** The OK button: join the parts and go on. */
    void onFinishRequested();

    /** The record button: start, pause or go on recording. */
    void onRecordClicked();

    void onFilterOpen();

    /** The back-delete button: the first tap marks the last part, the second deletes it. */
    void onRecordTouched();

    /** The import button: choose a clip on the device instead. */
    void onVideoSelectRequested();

    void onFilterChanged(FilterPreset filter, int index);

    /** The filter list's confirm button. */
    void onFilterDismissed();
}
