/*
 * The contract through which the game supplies the overlay's host, push settings, API key and
 * secret, and player values; GameHostService wraps one to replace the host.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * Values the game gives the overlay: its host, keys and the player's data.
 */
public interface GameValuesProvider {

	URI getHost();

	boolean isGcmEnabled();

	/**
	 * @return GCM sender id of the game, or null to use the overlay's own
	 */
	String getCustomGcmSenderID();

	String getConsumerKey();

	String getConsumerSecret();

	String getSupportId();

	String getGameVersion();

	String getPlayerLevel();
}
