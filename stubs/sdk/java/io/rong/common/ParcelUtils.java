// Stand-in for the RongCloud IM SDK: parcel helpers used by message contents.
package io.rong.common;

import android.os.Parcel;

public class ParcelUtils {

	/** Reads a String written by {@link #writeToParcel(Parcel, String)}; null stays null. */
	public static String readFromParcel(Parcel in) {
		return in.readString();
	}

	/** Writes a nullable String. */
	public static void writeToParcel(Parcel out, String value) {
		out.writeString(value);
	}
}
