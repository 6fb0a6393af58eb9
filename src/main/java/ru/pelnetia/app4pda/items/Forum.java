/*
 * A forum name with a nesting level and a list position, exposed through Node and passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package ru.pelnetia.app4pda.items;

import android.os.Parcel;
import android.os.Parcelable;

import ru.pelnetia.app4pda.util.AppUtils;

public class Forum implements Parcelable, Node {
    /**
     * Creator the Android framework uses to rebuild Forum objects from a Parcel; it delegates to
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Forum> CREATOR = new Parcelable.Creator<Forum>() {
        @Override
        public Forum createFromParcel(Parcel source) {
            return new Forum(source);
        }

        @Override
        public Forum[] newArray(int size) {
            return new Forum[size];
        }
    };
    private String name;
    private int position;
    private int level;

    public Forum(String name) {
        this(name, 0);
    }

    public Forum(String name, int level) {
        this(name, level, 0);
    }

    /**
     * Reads name, level and position in exactly the order writeToParcel writes them; swapping two
     * reads would silently mix up level and position.
     */
    protected Forum(Parcel in) {
        this.name = in.readString();
        this.level = in.readInt();
        this.position = in.readInt();
    }

    public Forum(String name, int level, int position) {
        this.name = name;
        this.level = level;
        this.position = position;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = AppUtils.identity(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.level);
        dest.writeInt(this.position);
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public boolean isValid() {
        // Only levels 1 through 5 are valid; level 0, which the one-argument constructor sets, is
        // not, and neither is 6 or above.
        return this.level > 0 && this.level < 6;
    }

    @Override
    public int getLevel() {
        // A non-positive level is reported as 6, one past the valid range. For example, new
        // Forum("x") gives getLevel() 6 while isValid() is false, and a level of 7 is returned
        // unchanged.
        return this.level > 0 ? this.level : 6;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public String getHint() {
        return null;
    }

    @Override
    public Object getValue() {
        return getName();
    }
}
