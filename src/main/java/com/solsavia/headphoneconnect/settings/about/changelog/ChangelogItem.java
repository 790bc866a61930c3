/*
 * Parcelable value object for one changelog entry: a version, link, date, summary and a list of
 * change lines. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, list first, so the two must change together. The no-argument constructor starts every
 * field as an empty string or empty list instead of null.
 */
package com.solsavia.headphoneconnect.settings.about.changelog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChangelogItem implements Parcelable {
    public static final String TAG = ChangelogItem.class.getSimpleName();

    private ArrayList<String> changes;

    private String version;
    private String link;
    private String date;
    private String summary;

    public ChangelogItem() {
        changes = new ArrayList<>();

        version = "";
        link = "";
        date = "";
        summary = "";
    }

    /**
     * Called by CREATOR to rebuild an item from a parcel; the class loader is passed so
     * readArrayList can restore the list elements.
     */
    public ChangelogItem(Parcel in) {
        changes = in.readArrayList(getClass().getClassLoader());

        version = in.readString();
        link = in.readString();
        date = in.readString();
        summary = in.readString();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(changes);

        dest.writeString(version);
        dest.writeString(link);
        dest.writeString(date);
        dest.writeString(summary);
    }

    @Override public String toString() {
        // Returns only the version, which is empty for an item made with the no-argument
        // constructor.
        return this.version;
    }

    @Override public boolean equals(Object obj) {
        boolean returnValue;

        if (this == obj) {
            returnValue = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            returnValue = false;
        } else {
            ChangelogItem mItem = (ChangelogItem)obj;

            // Two items count as equal when their links match, whatever their version, date or
            // changes; link must be non-null on this item, or this call throws.
            returnValue = this.link.equals(mItem.link);
        }

        return returnValue;
    }

    public ArrayList<String> getChanges() {
        return changes;
    }

    public void setChanges(ArrayList<String> changes) {
        this.changes = changes;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Raw Creator whose helper methods build the typed instance and array; newArray returns a
     * ChangelogItem[], so typed array reads get the right element type.
     */
    public static final Parcelable.Creator<ChangelogItem> CREATOR = new Parcelable.Creator() {
        @Override public Object createFromParcel(Parcel in) {
            return createItem(in);
        }

        @Override public Object[] newArray(int size) {
            return createItemArray(size);
        }

        public ChangelogItem createItem(Parcel in) {
            return new ChangelogItem(in);
        }

        public ChangelogItem[] createItemArray(int size) {
            return new ChangelogItem[size];
        }
    };
}
