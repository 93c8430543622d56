/*
 * Maps media kinds to integer codes. fromCode returns kImage for any code it doesn't match.
 */
package club.cynotor.app.core.comment;

public enum MediaType {
    /**
     * 图片
     */
    kImage(1),
    /**
     * 视频
     */
    kVideo(2);
    private int code;

    private MediaType(int code) {
        this.code = code;
    }

    public static MediaType fromCode(int code) {
        for (MediaType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Unmatched codes such as 0 or 3 yield kImage.
        return kImage;
    }

    public int getCode() {
        return code;
    }


}
