/*
 * Pairs a name with a date so both can cross a Parcel together.
 */
package ru.pelnetia.app4pda.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class NamedDate implements Parcelable {

    private String name;
	private Date date;

    private NamedDate(Parcel in) {
        // Reads in the order writeToParcel writes: the name, then the milliseconds.
        name = in.readString();
        date = new Date(in.readLong());
    }

    public NamedDate(String name, Date date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

	public Date getDate() {
		return date;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        // The date travels as epoch milliseconds, and the private constructor rebuilds an equal
        // Date from them. The date must be non-null when this runs.
        parcel.writeLong(date.getTime());
    }

    public final static Creator<NamedDate> CREATOR =
            new Creator<NamedDate>() {
                public NamedDate createFromParcel(Parcel source) {
                    return new NamedDate(source);
                }

                public NamedDate[] newArray(int size) {
                    return new NamedDate[size];
                }
            };

}
