/*
 * Publish modes, with the integer codes 0 and 1.
 */
package club.cynotor.app.core.content.publish;

public enum PublishMode {
    publish(0), rePublish(1);
    public int code;

    private PublishMode(int code) {
        this.code = code;
    }

}
