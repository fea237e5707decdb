/*
 * Default GameValuesProvider values: the production host, GCM enabled, and no custom sender id, so
 * request falls back to its fixed id.
 */
package com.elravo.fzmobile.service;

import com.elravo.fzmobile.Constants;

import java.net.URI;

public abstract class GameValuesProviderBase implements GameValuesProvider {
	@Override
	public URI getHost() {
		return Constants.HOST_URI_PRODUCTION;
	};

	@Override
	public boolean isGcmEnabled() {
		return true;
	}

	@Override
	public String getCustomGcmSenderID() {
		return null;
	}
}
