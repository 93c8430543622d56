/*
 * Holds a time of day as hour, minute and second, with comparison, hashing, AM/PM switching and
 * Parcel support so it can travel in a Bundle or Intent. The int constructors wrap each field into
 * range with modulo, the Parcel constructor reads the three ints back in the same order
 * writeToParcel wrote them, and compareTo orders two times by their difference in seconds.
 */
package club.cynotor.app.core.ui.widget.timepicker.time;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 代表一天内的时间，可切换为上午/下午。
 */
public class TimeOfDay implements Parcelable, Comparable {


    /**
     * Kept in 0..23 by the int constructors and by toAm/toPm; AM/PM is derived from this value,
     * not stored separately.
     */
    private int hour;

    private int minute;
    private int second;

    public TimeOfDay(int hour) {
        this(hour, 0);
    }

    public TimeOfDay(int hour, int minute) {
        this(hour, minute, 0);
    }


    public TimeOfDay(int hour, int minute, int second) {
        // Values past the range wrap around rather than being rejected, e.g. hour 25 becomes 1 and
        // minute 75 becomes 15; the overflow is not carried into the next field.
        this.hour = hour % 24;
        this.minute = minute % 60;
        this.second = second%60;
    }

    public TimeOfDay(TimeOfDay time) {
        this(time.hour, time.minute,time.second);
    }

    public int getHour() {
        return this.hour;
    }

    /**
     * Signed difference in seconds, negative when this time is earlier. Each field is subtracted
     * on its own and then weighted, e.g. 10:00:00 since 09:59:30 is 3600 - 59*60 - 30 = 30.
     */
    public int secondsSince(TimeOfDay other) {
        int hourSeconds = hour - other.hour;
        int minuteSeconds = minute - other.minute;
        int seconds = this.second - other.second;

        return (hourSeconds * 3600) + (minuteSeconds * 60) +
                seconds;
    }

    public int getMinute() {
        return this.minute;
    }
    public int getSecond() {
        return this.second;
    }

    @Override
    public int compareTo(Object object) {

        TimeOfDay other = (TimeOfDay) object;
        // The sign of the seconds difference gives the ordering; any argument that is not a
        // TimeOfDay throws ClassCastException from the cast.
        return  secondsSince(other);
    }

    /**
     * 是否上午
     * @return true if this time is before 12 PM (noon)
     */
    public boolean isAm() {
        return this.hour < 12;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 是否下午
     * @return true if this time is at or after 12 PM (noon) and before midnight
     */
    public boolean isPm() {
        return this.hour >= 12 && this.hour < 24;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null) {
            return false;
        }
        // A non-TimeOfDay argument fails the cast and leaves result false instead of throwing.
        try {
            TimeOfDay time = (TimeOfDay) o;
            result = time.getHour() == this.hour &&
                    time.getMinute() == this.minute&&time.getSecond()==this.second;
        } catch (ClassCastException ignore) {
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Seconds since midnight, e.g. 01:02:03 gives 62*60+3 = 3723, so times equal under equals
        // get equal hashes.
        return (hour * 60 + minute) * 60 + second;
    }

    /**
     * 切换为上午
     */
    public void toAm() {
        if (this.hour >= 12) {
            // 12 becomes 0 and 13 becomes 1; times already before noon are left as they are.
            this.hour = this.hour % 12;
        }
    }

    /**
     *切换为下午
     */
    public void toPm() {
        if (this.hour < 12) {
            // Only hours 0..11 reach here, so adding 12 gives 12..23, e.g. 0 becomes 12.
            this.hour = (this.hour + 12) % 24;
        }
    }

    @Override
    public String toString() {
        return hour + "h" + " " + minute + "m"+ " "+second+"s";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(hour);
        out.writeInt(minute);
        out.writeInt(second);
    }

    public static final Creator<TimeOfDay> CREATOR = new Creator<TimeOfDay>() {

        @Override
        public TimeOfDay createFromParcel(Parcel source) {
            return new TimeOfDay(source);
        }

        @Override
        public TimeOfDay[] newArray(int size) {
            return new TimeOfDay[size];
        }

    };

    /**
     * Field order must match writeToParcel; values are taken as written, without the modulo
     * applied by the other constructors.
     */
    public TimeOfDay(Parcel in) {
        hour = in.readInt();
        minute = in.readInt();
        second = in.readInt();
    }

    public enum TimeField {
        HOUR, MINUTE,SECOND

    }
}
