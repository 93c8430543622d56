package club.cynotor.app.content_creator.video.music;

/**
 * 歌曲分组类
 */
public class MusicSection {

    private String title;

    /**
     * Marks a position that starts a group; the decoration reserves header space above it.
     */
    private boolean header;

    /**
     * Marks the group's last row: as it scrolls out, the floating header is pushed up with it.
     */
    private boolean lastInSection;

    public MusicSection(String title) {
        this.title = title;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isHeader() {
        return header;
    }

    public void setLastInSection(boolean lastInSection) {
        this.lastInSection = lastInSection;
    }

    public boolean isLastInSection() {
        return lastInSection;
    }

    public String getTitle() {
        return title;
    }
}
