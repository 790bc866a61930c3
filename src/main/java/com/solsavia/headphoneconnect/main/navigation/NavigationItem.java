/*
 * Value type for one navigation drawer entry, holding its title text, drawable resource id and
 * Navigation item constant, and able to travel through a Parcel. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, string, icon, then id, so both must
 * change together.
 */
package com.solsavia.headphoneconnect.main.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class NavigationItem implements Parcelable {

    public static final String TAG = NavigationItem.class.getSimpleName();

    private String title;
    private int icon, id;

    public NavigationItem(String title, int icon, int id) {

        this.title = title;
        this.icon = icon;
        this.id = id;

    }

    public NavigationItem(Parcel parcel) {

        title = parcel.readString();
        icon = parcel.readInt();
        id = parcel.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeInt(icon);
        dest.writeInt(id);
    }

    /**
     * Required by the Parcelable contract to rebuild single instances and arrays from parcels.
     */
    public static final Parcelable.Creator<NavigationItem> CREATOR
            = new Parcelable.Creator<NavigationItem>() {
        public NavigationItem createFromParcel(Parcel in) {
            return new NavigationItem(in);
        }

        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };

    @Override
    public String toString() {

        // Appends the title to Object's default class name and hash string.
        return super.toString() + title;
    }

    /**
     * Equality depends only on id, so two items with different titles or icons but the same
     * Navigation constant are equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null)
            return false;

        if (getClass() != o.getClass())
            return false;

        NavigationItem other = (NavigationItem) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
