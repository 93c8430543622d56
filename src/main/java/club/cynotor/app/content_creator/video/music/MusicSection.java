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
     * When set, the group's header sticks to the top while its rows scroll.
     */
    private boolean pinned;

    public MusicSection(String title) {
        this.title = title;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isHeader() {
        return header;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getTitle() {
        return title;
    }
}
