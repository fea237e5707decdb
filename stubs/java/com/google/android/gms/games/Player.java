/* Stand-in for Google Play Games: a player. */
package com.google.android.gms.games;

/**
 * A class with two fields, whereas the library's Player is an interface.
 */
public class Player {
	private final String displayName;
	private final String playerId;

	public Player(String displayName, String playerId) {
		this.displayName = displayName;
		this.playerId = playerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPlayerId() {
		return playerId;
	}
}
