/*
 * Lists content kinds, each pairing an API path segment with a numeric type id. fromPath returns
 * the constant whose path equals the string, or null.
 */
package club.cynotor.app.core.comment;

/**
 * 内容类型
 */
public enum ContentType {
    /**
     * 新闻
     */
    kNews("travel_foot", 6),
    /**
     * Its path is the kNews path plus _comment.
     */
    kNewsComment("travel_foot_comment", -1001);

    /**
     * 类型对应API路径标识
     */
    public final String path;
    /**
     * 类型ID
     */
    public final int typeId;

    private ContentType(String path, int typeId) {
        this.path = path;
        this.typeId = typeId;
    }

    /**
     * 根据路径获取类型
     * @param path 类型路径
     * @return 类型枚举类, 未找到时为null
     */
    public static ContentType fromPath(String path) {
        for(ContentType type : values()) {
            if(type.path.equals(path)) {
                return type;
            }
        }
        return null;
    }
}
