// Stand-in for the RongCloud IM SDK: emoji handling. The stand-in has no emoji images, so text passes through.
package io.rong.imkit.util;

import android.text.Spannable;

public class AndroidEmoji {

	public static Spannable ensure(Spannable spannable) {
		return spannable;
	}
}
