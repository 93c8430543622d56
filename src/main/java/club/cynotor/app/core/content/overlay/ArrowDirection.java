package club.cynotor.app.core.content.overlay;

/**
 * Where a label bubble sits against its point: LEFT_* bubbles extend to the left of the point,
 * RIGHT_* to the right; TOP/CENTER/BOTTOM place it above, beside or below. The int value is what
 * a Label stores.
 */
public enum ArrowDirection {
    LEFT_TOP(0),
    LEFT_CENTER(1),
    LEFT_BOTTOM(2),
    RIGHT_TOP(3),
    RIGHT_CENTER(4),
    RIGHT_BOTTOM(5);

    private final int value;

    ArrowDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The direction stored as value; RIGHT_TOP for an unknown one.
     */
    public static ArrowDirection fromValue(int value) {
        for (ArrowDirection direction : values()) {
            if (direction.value == value) {
                return direction;
            }
        }
        return RIGHT_TOP;
    }

    public boolean isLeft() {
        return this == LEFT_TOP || this == LEFT_CENTER || this == LEFT_BOTTOM;
    }
}
