/*
 * Returns the values passed to its constructor unchanged, while GCM settings keep the base-class
 * defaults.
 */
package com.elravo.fzmobile.service;

import java.net.URI;
import java.net.URISyntaxException;

public class SimpleGameValuesProvider extends GameValuesProviderBase {

	private String host;
	private String consumerKey;
	private String consumerSecret;
	private String supportId;
	private String gameVersion;
	private String playerLevel;

	public SimpleGameValuesProvider(String consumerKey, String consumerSecret,
			String host, String gameVersion, String playerLevel,
			String supportId) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.host = host;
		this.gameVersion = gameVersion;
		this.playerLevel = playerLevel;
		this.supportId = supportId;
	}

	/**
	 * Parses host again on every call. A malformed string prints the stack trace and returns null,
	 * so callers must handle a null URI.
	 */
	@Override
	public URI getHost() {
		URI uri = null;
		try {
			uri = new URI(host);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			uri = null;
		}
		return uri;
	}

	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	@Override
	public String getSupportId() {
		return supportId;
	}

	@Override
	public String getGameVersion() {
		return gameVersion;
	}

	@Override
	public String getPlayerLevel() {
		return playerLevel;
	}

	@Override
	public String getConsumerSecret() {
		return consumerSecret;
	}

}
