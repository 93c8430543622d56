/*
 * Marker line kinds, each tied to the string label used in the JSON.
 */
package club.cynotor.app.travel.note;

public enum TravelType {

    kSite("travel_site"),
    kTag("travel_tag")
    ;

    private TravelType(String label) {
        this.label = label;
    }

    /**
     * Unknown or null labels fall back to kTag. For example, "travel_site" gives kSite and any
     * other string gives kTag.
     */
    public static TravelType fromValue(String label) {
        for (TravelType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }

        return kTag;
    }

    String label;
    public String getLabel() { return label; }

}
