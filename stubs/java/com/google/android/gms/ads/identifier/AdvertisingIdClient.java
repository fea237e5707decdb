/* Stand-in for Google Play Services: the advertising id. It answers as a device whose user opted out of
 * ad tracking: the all-zero id with limit-ad-tracking on. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// A fixed answer that never throws, even on the main thread, where the Play Services call
		// throws.
		return new Info("00000000-0000-0000-0000-000000000000", true);
	}
}
