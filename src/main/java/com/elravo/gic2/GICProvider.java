/*
 * GIC20.OnDeviceChange calls every getter each time and sends the results together, so each getter
 * should return the id as it currently stands.
 */
package com.elravo.gic2;

/**
 * Gives GIC20 the player's current ids; an id that is not known is "".
 */
public interface GICProvider {
	public String GetInstallReferrer();

	public String GetGoogleToken();

	public String GetGameID();

	public String GetFacebookID();

	public String GetAppsFlyerConversion();

	public String GetAppsFlyerID();

	public String GetTwitterID();

	public String GetPushToken();
}
