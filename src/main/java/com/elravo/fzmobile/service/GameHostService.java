/*
 * A wrapper around another GameValuesProvider that overrides only the host. A non-null host given
 * at construction wins; otherwise every call, including getHost, goes to the wrapped provider.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * The game's values with the host replaced (or the game's own host when none is given).
 */
public class GameHostService implements GameValuesProvider {

	private final URI host;
	private final GameValuesProvider provider;

	public GameHostService(GameValuesProvider provider) {
		// Without a host, this wrapper behaves exactly like the provider it wraps.
		this(null, provider);
	}

	public GameHostService(URI host, GameValuesProvider provider) {
		this.host = host;
		this.provider = provider;
	}

	@Override
	public URI getHost() {
		return host != null ? host : provider.getHost();
	}

	@Override
	public boolean isGcmEnabled() {
		return provider.isGcmEnabled();
	}

	@Override
	public String getCustomGcmSenderID() {
		return provider.getCustomGcmSenderID();
	}

	@Override
	public String getConsumerKey() {
		return provider.getConsumerKey();
	}

	@Override
	public String getConsumerSecret() {
		return provider.getConsumerSecret();
	}

	@Override
	public String getSupportId() {
		return provider.getSupportId();
	}

	@Override
	public String getGameVersion() {
		return provider.getGameVersion();
	}

	@Override
	public String getPlayerLevel() {
		return provider.getPlayerLevel();
	}
}
