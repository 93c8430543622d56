/*
 * Holds four integer image adjustment values (brightness, contrast, saturation, sharpness) and
 * converts them to and from a flat JSON object whose keys match the field names. toJson and the
 * JSON constructor use the same four keys, so an object written by one is read back unchanged by
 * the other.
 */
package club.cynotor.app.core.content.model;

import org.json.JSONObject;

/**
 * Desc: Image color adjust style.
 */

public class ColorAdjust {

    /**
     * Save data to json object.
     */
    public static JSONObject toJson(ColorAdjust colorAdjust) {
        JSONObject object = new JSONObject();
        // A null model gives an empty JSON object rather than an exception.
        if (colorAdjust != null) {
            try {
                object.put("brightness", colorAdjust.getBrightness());
                object.put("contrast", colorAdjust.getContrast());
                object.put("saturation", colorAdjust.getSaturation());
                object.put("sharpness", colorAdjust.getSharpness());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    private int brightness = 0;
    private int contrast = 0;
    private int saturation = 0;
    private int sharpness = 0;

    public ColorAdjust() {

    }

    public ColorAdjust(JSONObject object) {
        if (object != null) {
            // optInt yields 0 for a missing or non-numeric key, the same value the fields start
            // with, and no range is enforced on any of the four values.
            brightness = object.optInt("brightness");
            contrast = object.optInt("contrast");
            saturation = object.optInt("saturation");
            sharpness = object.optInt("sharpness");
        }
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public int getSharpness() {
        return sharpness;
    }

    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }
}
