/*
 * Extends the Swrve GCM service so the intent it builds for a push also carries every extra from
 * the push bundle, each logged first.
 */
package com.elravo.mycountry2020;

import android.content.Intent;
import android.os.Bundle;

import com.swrve.sdk.gcm.SwrveGcmIntentService;

public class SwrveGCMIntentService extends SwrveGcmIntentService
{
	@Override
	public Intent createIntent(Bundle extras) {
		Intent sdlIntent = super.createIntent(extras);
		
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			IntLog.d("push", key + " = " + value.toString());
		}
		
		sdlIntent.putExtras(extras);
		return sdlIntent;
	}

}
