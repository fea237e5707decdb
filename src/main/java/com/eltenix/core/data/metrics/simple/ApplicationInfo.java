/*
 * Captures the host application's identity once, when the object is built: the SDK version, the
 * package name, the code and app versions, and the installation source when one is found. toJSON
 * then writes these values as a flat JSON object.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AppInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationInfo extends Metric {

	public ApplicationInfo(final Context _context) {
		super("ApplicationInfo", "ai");
		addParameter("sdkVersion", ElteNix.getSdkVersion());
		addParameter("bundleId", _context.getPackageName());
		addParameter("codeVersion", AppInfoUtils.getCodeVersion(_context));
		addParameter("appVersion", AppInfoUtils.getAppVersion(_context));

		// installationSource is stored only when it is non-null. toJSON handles it with
		// addValueIfConsist, while the other four keys are always put.
		String installSource = AppInfoUtils.getInstallationSource(_context);

		if (installSource != null) {
			addParameter("installationSource", installSource);
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("sdkVersion", getParameter("sdkVersion"));
			json.put("appVersion", getParameter("appVersion"));
			json.put("codeVersion", getParameter("codeVersion"));
			json.put("bundleId", getParameter("bundleId"));
			addValueIfConsist("installationSource", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
