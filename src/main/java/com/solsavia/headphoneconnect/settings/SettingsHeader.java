/*
 * A settings group holding a title, a numeric id and the SettingsItems shown under it;
 * HeaderAdapter renders each group as a titled grid. It can travel in a Parcel, where the Parcel
 * constructor reads items, title and id in the order writeToParcel writes them, so both must
 * change together. Two headers are equal when their ids match, whatever their titles or items.
 */
package com.solsavia.headphoneconnect.settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SettingsHeader implements Parcelable
{
    public static final String TAG = SettingsHeader.class.getSimpleName();

    private int id;
    private String title;
    private ArrayList<SettingsItem> items;

    public SettingsHeader(String _title, int _id)
    {
        // Starting with an empty list means a header built in code never returns null from
        // getItems.
        items = new ArrayList<>();

        title = _title;
        id = _id;
    }

    public SettingsHeader(Parcel in)
    {
        // readArrayList needs a class loader to rebuild the SettingsItem elements; the one that
        // loaded SettingsHeader is used.
        items = in.readArrayList(SettingsHeader.class.getClassLoader());
        title = in.readString();
        id = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(items);
        dest.writeString(title);
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<SettingsHeader> CREATOR = new Parcelable.Creator<SettingsHeader>()
    {
        @Override
        public SettingsHeader createFromParcel(Parcel parcel)
        {
            return new SettingsHeader(parcel);
        }

        @Override
        public SettingsHeader[] newArray(int size)
        {
            return new SettingsHeader[size];
        }
    };

    // ------------------------ For the Adapter ------------------------

    //
    // Return the title
    //

    @Override
    public String toString()
    {
        // Returns the title so that an adapter printing objects shows the header's name.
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

        SettingsHeader other = (SettingsHeader) obj;

        // Only the id decides equality; title and items are never compared.
        if (id != other.id)
        {
            return false;
        }

        return true;
    }

    // ------------------------ Getters / Setters ------------------------

    public ArrayList<SettingsItem> getItems()
    {
        // Returns the live list, so changes made through it change this header.
        return items;
    }

    public void setItems(ArrayList<SettingsItem> items)
    {
        this.items = items;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
