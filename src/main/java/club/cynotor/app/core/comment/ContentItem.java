/*
 * Holds a media type and title; only the title has a getter.
 */
package club.cynotor.app.core.comment;

import club.cynotor.base.net.download.DownloadTask;

public class ContentItem {
    protected MediaType type; // 媒体类型
    // 媒体标题
    protected String title;
    private DownloadTask data = null;

    public String getTitle() {
        return title;
    }
}
