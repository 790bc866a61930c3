/*
 * Holds one developer message (title, subtitle, message text, id, payload, type and an optional
 * extras Bundle) so it can travel in a Bundle as a Parcelable. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so any new field must be added to both at
 * the same place. Two items count as equal when their ids match, whatever their other fields hold.
 */
package com.solsavia.headphoneconnect.settings.about.developer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DeveloperMessageItem implements Parcelable {
    /**
     * The payload value that makes the dialog's negative button open the store listing.
     */
    public static final String PAYLOAD_UPDATE = "message_update";
    public static final String TAG = DeveloperMessageItem.class.getSimpleName();
    /**
     * Parcelable requires this static creator to rebuild items from a Parcel, and it sizes typed
     * arrays through newArray.
     */
    public static final Creator<DeveloperMessageItem> CREATOR = new Creator<DeveloperMessageItem>() {
        @Override
        public DeveloperMessageItem createFromParcel(Parcel in) {
            return new DeveloperMessageItem(in);
        }

        @Override
        public DeveloperMessageItem[] newArray(int size) {
            return new DeveloperMessageItem[size];
        }
    };
    private Bundle extras;
    private String title;
    private String id;
    private String subTitle;
    private String message;
    private String payload;
    private String type;

    public DeveloperMessageItem(String title, String subTitle, String message, String id, String payload, String type, Bundle extras) {
        this.title = title;
        this.id = id;
        this.subTitle = subTitle;
        this.message = message;
        this.payload = payload;
        this.type = type;
        this.extras = extras;
    }

    /**
     * Sets every string to empty rather than null, so the getters return non-null values unless a
     * setter changes them; extras starts null.
     */
    public DeveloperMessageItem() {
        this.title = "";
        this.id = "";
        this.subTitle = "";
        this.message = "";
        this.payload = "";
        this.type = "";
        this.extras = null;
    }

    /**
     * The read order (title, id, subTitle, message, payload, type, extras) must match
     * writeToParcel exactly, or fields will land in the wrong places.
     */
    public DeveloperMessageItem(Parcel in) {
        this.title = in.readString();
        this.id = in.readString();
        this.subTitle = in.readString();
        this.message = in.readString();
        this.payload = in.readString();
        this.type = in.readString();
        // The class's own loader is given so the Bundle can rebuild any Parcelable values it
        // contains.
        this.extras = in.readBundle(getClass().getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes id second, right after title, which is the order the Parcel constructor expects.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(subTitle);
        dest.writeString(message);
        dest.writeString(payload);
        dest.writeString(type);
        dest.writeBundle(extras);
    }

    /**
     * Compares ids only: two items with id "7" but different titles are equal, and an item is
     * never equal to null or to an instance of another class.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        } else {
            DeveloperMessageItem that = (DeveloperMessageItem) obj;
            result = this.id.equals(that.id);
        }
        return result;
    }

    @Override
    public String toString() {
        // Returns the title as-is, which can be null when the full constructor was given a null
        // title.
        return title;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
