/*
 * Wraps a GameValuesProvider and forwards host lookups to it. The provider is either passed in or
 * built as a SimpleGameValuesProvider from raw consumer credentials, host, game version, player
 * level and a push flag.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.SimpleGameValuesProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * Game library settings.
 */
public class Settings implements Serializable {
	
    private static final long serialVersionUID = 4725585270278730860L;
    private final GameValuesProvider gameValuesProvider;

    public Settings(GameValuesProvider gameValuesProvider) {
        this.gameValuesProvider = gameValuesProvider;
    }

	/**
	 * Initializes settings.
	 * @param consumerKey
	 *            consumer key.
	 * @param consumerSecret
	 * 			  consumer secret.
	 * @param host
	 * 			  game host.
     */
	public Settings(String consumerKey,
				    String consumerSecret,
                    String host,
                    String gameVersion,
                    String playerLevel,
                    boolean isGCMEnabled) {
        // All six arguments pass through unchanged. The field is final, so the provider chosen
        // here cannot be replaced after construction.
        gameValuesProvider = new SimpleGameValuesProvider(consumerKey, consumerSecret, host, gameVersion, playerLevel, isGCMEnabled);
	}

	/**
	 * Gets game host.
	 *
	 * @return URI
	 */
	public URI getHost() {
		// Delegates without a null check, so the first constructor must receive a non-null
		// provider.
		return gameValuesProvider.getHost();
	}

	public GameValuesProvider getGameValuesProvider() {
		return gameValuesProvider;
	}
}
