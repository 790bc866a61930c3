/*
 * Holds a single display name that can be written to and read from a Parcel, copied from another
 * header, and compared by name. The parcel constructor reads back exactly the one string
 * writeToParcel writes, so the two must change together.
 */
package com.solsavia.headphoneconnect.app;

import android.os.Parcel;
import android.os.Parcelable;

public class AppHeader implements Parcelable {
    public static final Creator<AppHeader> CREATOR = new Creator<AppHeader>() {
        @Override
        public AppHeader createFromParcel(Parcel source) {
            return new AppHeader(source);
        }

        @Override
        public AppHeader[] newArray(int size) {
            // Asking the Creator for an array throws, so only single headers can be created from a
            // Parcel.
            throw new UnsupportedOperationException();
        }
    };

    private final String TAG = AppHeader.class.getSimpleName();

    private String name;

    public AppHeader(){
        name = "";
    }

    public AppHeader(Parcel source){
        name = source.readString();
    }

    public AppHeader(String name){
        this.name = name;
    }

    /**
     * Overwrites this header's name in place with the other header's name reference.
     */
    public void copy(AppHeader item) { name = item.name; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppHeader header = (AppHeader) o;

        return name.equals(header.name);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
