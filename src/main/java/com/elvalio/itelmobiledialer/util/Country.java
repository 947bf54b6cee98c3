/*
 * Immutable value type for one country entry, passed between Android components through a Parcel,
 * so writeToParcel and CREATOR must always stay in step.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the country table: ISO 3166 alpha-2 code, calling code digits, name and flag.
 */
public class Country implements Parcelable {
    public final String isoCode;
    public final String callingCode;
    public final String name;
    public final int flagRes;

    public Country(String isoCode, String callingCode, String name, int flagRes) {
        this.isoCode = isoCode;
        this.callingCode = callingCode;
        this.name = name;
        this.flagRes = flagRes;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in this order and createFromParcel reads them back in the same order;
        // adding or reordering a field means changing both places.
        out.writeString(isoCode);
        out.writeString(callingCode);
        out.writeString(name);
        out.writeInt(flagRes);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
