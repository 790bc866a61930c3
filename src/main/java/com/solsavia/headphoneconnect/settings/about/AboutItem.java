/*
 * Holds one about entry: a title, a subtitle, an intent string, a header flag and a map of extra
 * attributes, and it can be written to and rebuilt from a Parcel. The parcel constructor must read
 * fields in the order writeToParcel writes them: extras map, title, subtitle, intent, then the
 * header flag as a one-element boolean array.
 */
package com.solsavia.headphoneconnect.settings.about;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AboutItem implements Parcelable {
    public static final String TAG = AboutItem.class.getSimpleName();

    public static final Parcelable.Creator<AboutItem> CREATOR
            = new Parcelable.Creator<AboutItem>() {
        public AboutItem createFromParcel(Parcel in) {
            return new AboutItem(in);
        }

        public AboutItem[] newArray(int size) {
            return new AboutItem[size];
        }
    };

    private Map extras;
    private String title, subTitle, intent;
    private boolean isHeader;

    /**
     * Fields start as empty strings and an empty map, so a fresh item holds no nulls. The setters
     * still store null as given, which happens when the parser meets a missing attribute.
     */
    public AboutItem() {
        extras = new HashMap();
        title = "";
        subTitle = "";
        intent = "";
        isHeader = false;
    }

    public AboutItem(Parcel source) {
        extras = source.readHashMap(AboutItem.class.getClassLoader());
        title = source.readString();
        subTitle = source.readString();
        intent = source.readString();

        // Read as a one-element array to match how writeToParcel writes the flag.
        boolean[] b = new boolean[1];
        source.readBooleanArray(b);
        isHeader = b[0];
    }


    //Override methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(extras);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(intent);

        boolean[] booleanArray = {isHeader};
        dest.writeBooleanArray(booleanArray);
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Two items are equal when their titles match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        AboutItem about = (AboutItem) obj;

        return title.equals(about.title);
    }


    //Setters and getters
    public Map getExtras() {
        return extras;
    }

    public void setExtras(Map extras) {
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

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }
}
