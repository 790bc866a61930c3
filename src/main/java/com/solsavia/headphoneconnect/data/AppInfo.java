/*
 * Holds one app's label, package name, icon and sort data, and passes it between components as a
 * Parcelable. A BitmapDrawable can't be parceled, so writeToParcel re-encodes icon as PNG and
 * writes the decoded Bitmap. The Parcel constructor restores it into tempIcon, and
 * writeTempIconToIcon must then be called with a Context to rebuild icon. compareTo orders apps by
 * the chosen sort mode, or by index for isMain entries.
 */
package com.solsavia.headphoneconnect.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class AppInfo implements Comparable<AppInfo>, Parcelable {

	private final String TAG = AppInfo.class.getSimpleName();
	
	public String appname = "";
	public String pname = "";
	public BitmapDrawable icon = null;
	public long size = 0;
	public String sizeString = "";
	public String date = "";
	public boolean checked = false;
	/**
	 * Sort mode read by compareTo: 0/1 name, 2/3 time, 4/5 size, with odd values descending; any
	 * other value makes every pair compare equal.
	 */
	public int sort = -1;
	public long time = 0;
	public int id = -1;
	public int index = -1;
	public boolean isMain = false;
	public boolean isSystem = false;
	public Bitmap tempIcon;

	public AppInfo (Parcel in) {
		this.appname = in.readString();
		this.pname = in.readString();
		this.tempIcon = in.readParcelable(AppInfo.class.getClassLoader());
		this.size = in.readLong();
		this.sizeString = in.readString();
		this.date = in.readString();
		// The flags arrive in the order writeToParcel packs them (checked, isMain, isSystem), so
		// indexes 0, 1 and 2 map back to those fields.
		boolean[] myBooleans = new boolean[3];
		in.readBooleanArray(myBooleans);
		this.isMain = myBooleans[1];
		this.checked = myBooleans[0];       
		this.isSystem = myBooleans[2];
		this.sort = in.readInt();
		this.time = in.readLong();
		this.id = in.readInt();
		this.index = in.readInt();
	}

	public AppInfo() { }

	@Override
	public int compareTo(AppInfo another) {

		int value = 0;

		// The mode is picked from this object's isMain and sort only, not from the other object's.
		if (!isMain) {
			switch (sort) {
			case 0: //Name
				// Upper-casing makes the order ignore case: "alpha" against "Beta" compares
				// "ALPHA" to "BETA" and gives a negative value, which case 1 flips to positive.
				value = appname.toUpperCase().compareTo(another.appname.toUpperCase());
				break;
			case 1: //Name (Desc)
				value = appname.toUpperCase().compareTo(another.appname.toUpperCase())*-1;
				break;
			case 2: //Date
				value = Long.compare(time, another.time);
				break;
			case 3: //Date (Desc)
				value = Long.compare(time, another.time)*-1;
				break;
			case 4: //Size
				value = Long.compare(size, another.size);
				break;
			case 5: //Size (Desc)
				value = Long.compare(size, another.size)*-1;
				break;

			}
		} else {

			Integer x = new Integer(index);
			Integer y = new Integer(another.index);
			// Ascending by index: 2 against 5 gives a negative result, so index 2 sorts first.
			value = x.compareTo(y);
		}

		return value;
	}
	
	public void writeTempIconToIcon(Context context) {
		icon = new BitmapDrawable(context.getResources(), tempIcon);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * icon must be set first; the result is a PNG of its bitmap, which DatabaseHandler stores in
	 * the icon column.
	 */
	public byte[] getIconByteArray() {
		Bitmap bitmap = icon.getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public Drawable convertByteArrayToBitmap(Context context, byte[] byteArrayToBeCOnvertedIntoBitMap){
		Bitmap b = BitmapFactory.decodeByteArray(byteArrayToBeCOnvertedIntoBitMap, 0, byteArrayToBeCOnvertedIntoBitMap.length);
		icon = new BitmapDrawable(context.getResources(), b);
		return icon;
	}
	
	/**
	 * Returns a fresh Bitmap decoded from the PNG bytes, not icon's own bitmap.
	 */
	public Bitmap convertByteArrayToBitmapForSave(){
		byte[] iconBytes = getIconByteArray();
		return BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
	}

	public static final Parcelable.Creator<AppInfo> CREATOR
	= new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in); 
		}
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(appname);
		dest.writeString(pname);
		
		// Needs icon to be set, since the bitmap is re-encoded from it; the reader gets it back in
		// tempIcon.
		dest.writeParcelable(convertByteArrayToBitmapForSave(), 0);

		dest.writeLong(size);
		dest.writeString(sizeString);
		dest.writeString(date);
		boolean[] myBooleans = new boolean[]{checked, isMain, isSystem};
		dest.writeBooleanArray(myBooleans);
		dest.writeInt(sort);
		dest.writeLong(time);
		dest.writeInt(id);
		dest.writeInt(index);
	}

}
