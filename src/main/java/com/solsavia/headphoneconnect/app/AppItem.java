/*
 * Models one app entry: stored fields (name, index, package, system flag, size, time, version code
 * and name) plus per-view state for sort key, direction and the checked, selected, recommended and
 * header flags. Entries are built from a database cursor, written back through getContentValues,
 * and passed between components as a Parcel. compareTo puts recommended entries first, then orders
 * by the entry's own sort key and direction; compare delegates to it so an instance can also serve
 * as a Comparator. Equality is by package name, or by app name when either package name is empty.
 */
package com.solsavia.headphoneconnect.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.solsavia.headphoneconnect.settings.Settings;

import java.util.Comparator;

public class AppItem implements Parcelable, Comparable<AppItem>, Comparator<AppItem> {
    public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator<AppItem>() {
        @Override
        public AppItem createFromParcel(Parcel source) {
            return new AppItem(source);
        }

        @Override
        public AppItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    private final String TAG = AppItem.class.getSimpleName();

    private String appName;
    private int index;
    private String packagename;
    private boolean system;
    private long size;
    private long time;
    private int versionCode;
    private String versionName;
    private int sort;
    private int direction;
    private boolean header;
    private boolean checked;
    private boolean recommended;
    private boolean selected;

    /**
     * -1 and empty strings mark values not yet known; sort -1 matches no case in compareTo, so
     * such entries compare equal unless one is recommended.
     */
    public AppItem(){
        appName = "";
        index = -1;
        packagename = "";
        system = false;
        size = -1;
        time = -1;
        versionCode = -1;
        versionName = "";
        sort = -1;
        direction = -1;
        header = false;
        checked = false;
        recommended = false;
        selected = false;
    }

    /**
     * Reads columns by position 0 to 7 as name, index, package, system, size, time, version code,
     * version name, so the query must select them in that order; system is true only for the value
     * 1, and the sort and flag fields start at their defaults.
     */
    public AppItem(Cursor cursor){
        appName = cursor.getString(0);
        index = cursor.getInt(1);
        packagename = cursor.getString(2);
        system = cursor.getInt(3) == 1;
        size = cursor.getLong(4);
        time = cursor.getLong(5);
        versionCode = cursor.getInt(6);
        versionName = cursor.getString(7);
        sort = -1;
        direction = -1;
        recommended = false;
        header = false;
        checked = false;
        selected = false;
    }

    /**
     * Must read values in exactly the order writeToParcel writes them; system comes from the
     * boolean array, whose slots are checked, system, selected, recommended, header.
     */
    public AppItem(Parcel source){
        appName = source.readString();
        index = source.readInt();
        packagename = source.readString();
        size = source.readLong();
        time = source.readLong();
        versionCode = source.readInt();
        versionName = source.readString();
        sort = source.readInt();
        direction = source.readInt();
        boolean[] booleans = new boolean[5];
        source.readBooleanArray(booleans);
        checked = booleans[0];
        system = booleans[1];
        selected = booleans[2];
        recommended = booleans[3];
        header = booleans[4];
    }

    public void copy(AppItem item) {
        appName = item.appName;
        index = item.index;
        packagename = item.packagename;
        size = item.size;
        time = item.time;
        versionCode = item.versionCode;
        versionName = item.versionName;
        sort = item.sort;
        direction = item.direction;
        checked = item.checked;
        system = item.system;
        selected = item.selected;
        recommended = item.recommended;
        header = item.isHeader();
    }

    /**
     * Keys must match the table columns the cursor constructor reads by position; only the eight
     * stored fields are written, never sort, direction or the flags.
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put("name", appName);
        values.put("key_index", index);
        values.put("pname", packagename);
        values.put("is_system", system ? 1 : 0);
        values.put("key_size", size);
        values.put("key_time", time);
        values.put("key_version_code", versionCode);
        values.put("key_version_name", versionName);

        return values;
    }

    @Override
    public int compareTo(@NonNull AppItem another) {
        int compared = 0;

        // Recommended entries sort before all others whatever the sort key or direction; two
        // recommended entries fall through to the normal comparison.
        if (this.recommended && !another.isRecommended()) return -1;

        if (another.isRecommended() && !this.recommended) return 1;

        // sort: 0 name, 1 package, 2 size, 3 time, 4 index
        switch (sort) {
            case Settings.SELECT_ENTRIES_SORT_NAME:
                compared = appName.compareToIgnoreCase(another.appName);
                break;

            case Settings.SELECT_ENTRIES_SORT_PACKAGE:
                compared = packagename.compareToIgnoreCase(another.packagename);
                break;

            case Settings.SELECT_ENTRIES_SORT_SIZE:
                compared = Long.compare(size, another.size);
                break;

            case Settings.SELECT_ENTRIES_SORT_TIME:
                compared = Long.compare(time, another.time);
                break;

            case Settings.SELECT_ENTRIES_SORT_INDEX:
                // Index order returns at once, so direction never reverses it.
                return Integer.compare(index, another.index);
        }

        // direction 1 reverses the order
        if (direction == Settings.SELECT_ENTRIES_DIRECTION_ASCENDING) compared *= -1;

        // An unmatched sort value leaves compared at 0. Example: sorting by name with the
        // ascending constant set, "Alpha" against "beta" compares negative, is negated to
        // positive, and "Alpha" goes after "beta".
        return compared;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeInt(index);
        dest.writeString(packagename);
        dest.writeLong(size);
        dest.writeLong(time);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(sort);
        dest.writeInt(direction);
        // Flags travel as one five-slot array; the parcel constructor reads into an array of the
        // same size and order.
        dest.writeBooleanArray(new boolean[]{checked, system, selected, recommended, header});
    }

    @Override
    public String toString() {
        return appName + " : " + packagename;
    }

    @Override
    public int compare(AppItem lhs, AppItem rhs) {
        return lhs.compareTo(rhs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppItem item = (AppItem) o;

        // Example: two entries with empty package names and name "Mail" are equal, and an entry
        // with package "a.b" against one with an empty package is also matched by app name.
        if (packagename.isEmpty() || item.getPackagename().isEmpty()){
            return appName.equals(item.getAppName());
        }

        return packagename.equals(item.getPackagename());
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {

        this.versionName = versionName;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {

        this.checked = checked;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
