/*
 * A single settings entry holding a display title, the drawable resource id of its icon, and an id
 * that SettingsFragment uses to choose what a click opens. It is Parcelable: the Parcel
 * constructor reads title, id and icon in the order writeToParcel writes them. Equality depends on
 * the id alone, so two items with the same id but different titles or icons are equal.
 */
package com.solsavia.headphoneconnect.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsItem implements Parcelable
{
    public final static String TAG = SettingsItem.class.getSimpleName();

    private int id;
    private String title;
    private int icon;

    public SettingsItem(String _title, int _icon, int _id)
    {
        title = _title;
        id = _id;
        icon = _icon;
    }

    public SettingsItem(Parcel in)
    {
        // Reads must follow writeToParcel's order of title, id, icon; swapping the two ints would
        // put the icon resource into id.
        title = in.readString();
        id = in.readInt();
        icon = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeInt(id);
        dest.writeInt(icon);
    }

    public static final Parcelable.Creator<SettingsItem> CREATOR = new Parcelable.Creator<SettingsItem>()
    {
        @Override
        public SettingsItem createFromParcel(Parcel parcel)
        {
            return new SettingsItem(parcel);
        }

        @Override
        public SettingsItem[] newArray(int size)
        {
            return new SettingsItem[size];
        }
    };

    // ------------------------ General Stuff ------------------------

    //
    // Return the title
    //

    @Override
    public String toString()
    {
        return title;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        SettingsItem other = (SettingsItem) obj;

        // As in SettingsHeader, items that differ only in title or icon still count as equal here.
        if (id != other.id)
        {
            return false;
        }

        return true;
    }

    // ------------------------ Getter / Setter Stuff ------------------------

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getIcon()
    {
        return icon;
    }

    public void setIcon(int icon)
    {
        this.icon = icon;
    }

    public int getId()
    {
        // SettingsFragment handles ids 13 and 14 itself and passes any other id to
        // PreferenceActivity as its index.
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
