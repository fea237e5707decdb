/* Stand-in for the ru.lenovo.banner_2 ad banner SDK, which is not to be had: it shows no banner. */
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
	public static void lenovo(Activity activity) {
	}
}
