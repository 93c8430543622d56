package club.cynotor.app.ui.content_show.news;

/**
 * Actions of the media header on the detail screen (image browser or video player).
 */
public interface BrowserStateListener {
    /** the back button of the header */
    void onBackClick();

    /** the "more" button of the header */
    void onMoreClick();

    /** a double tap on the media, after its like animation */
    void onDoubleTapLike();
}
