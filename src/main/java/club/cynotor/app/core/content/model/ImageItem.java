/*
 * Describes one image file by name, path, byte size, pixel size, MIME type and add time, and
 * carries it through JSON, Parcel and Java serialization. Equality and hashing both go by path
 * alone, ignoring case, so two items for the same path match in sets and maps.
 */
package club.cynotor.app.core.content.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Desc: Image item entity.
 */

public class ImageItem implements Parcelable, Serializable {

    /**
     * Save data to json object.
     */
    public static JSONObject toJson(ImageItem imageItem) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", imageItem.name);
            object.put("path", imageItem.path);
            object.put("size", imageItem.size);
            object.put("width", imageItem.width);
            object.put("height", imageItem.height);
            // The key is "mine_type" both here and in the JSON constructor; the two must stay
            // matched or the MIME type is lost on a round trip.
            object.put("mine_type", imageItem.mimeType);
            object.put("add_time", imageItem.addTime);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }

    public String name;
    public String path;
    public long size;
    public int width;
    public int height;
    public String mimeType;
    public long addTime;

    public ImageItem() {
    }

    public ImageItem(JSONObject object) {
        if (object != null) {
            name = object.optString("name");
            path = object.optString("path");
            size = object.optLong("size");
            width = object.optInt("width");
            height = object.optInt("height");
            mimeType = object.optString("mine_type");
            addTime = object.optLong("add_time");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    protected ImageItem(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        width = in.readInt();
        height = in.readInt();
        mimeType = in.readString();
        addTime = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof ImageItem) {
            ImageItem other = (ImageItem) o;
            result = this.path.equalsIgnoreCase(other.path);
        } else {
            // For anything that is not an ImageItem, Object.equals compares identity and so
            // returns false.
            result = super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int h = 0;
        if (path != null) {
            for (int i = 0; i < path.length(); i++) {
                // Folding each char through upper then lower case matches how equalsIgnoreCase
                // compares chars, so paths equal under equals, such as "A.jpg" and "a.JPG", get
                // equal hashes.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
            }
        }
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(mimeType);
        dest.writeLong(addTime);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

}
