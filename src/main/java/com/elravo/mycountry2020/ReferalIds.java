/*
 * Only fixed strings, one per analytics service; the class holds no state and has no methods.
 */
package com.elravo.mycountry2020;

/**
 * Application ids of the analytics services (placeholders).
 */
public class ReferalIds {
	public static final String ID_MELNENOR_APPID = "MELNENOR_APPID_PLACEHOLDER";
	public static final String ID_MELNENOR_SECRET = "MELNENOR_SECRET_PLACEHOLDER";
	public static final String ID_APPSFLY = "APPSFLYER_DEV_KEY_PLACEHOLDER";
	public static final String ID_FLURRY = "FLURRY_API_KEY_PLACEHOLDER";
}
