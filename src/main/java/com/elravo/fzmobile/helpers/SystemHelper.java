/*
 * Static helpers that read device and environment facts on each call: locale, model, OS version,
 * carrier, Android and advertising IDs, and CPU word size. It also offers a UDID lookup that first
 * waits on FzUDID_manager, and a sleep that ignores interruption. No state is kept between calls.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SystemHelper {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getDeviceModel() {
        // Brand and model joined by one space.
        return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * IoHelper's fallback write thread relies on this waiting before the read. If the manager
     * still reports not ready, the exception is swallowed and null is returned.
     */
    public static String getFzUDID() {
    	FzUDID_manager.waitForData();	
		String fzudid = null;
		try {
			fzudid = FzUDID_manager.getFzUDID();
		} catch (FzNotReadyException e) {
		}
		return fzudid;
	}
    
    public static String getMobileOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Returns null when Play services is not SUCCESS, when info is null, or on any Exception or
     * Error. That includes the IllegalStateException that getAdvertisingIdInfo throws on the main
     * thread, so callers should run this off that thread.
     */
    public static String getAdvertisingId(Context context) {
        Logger logger = Logger.getLogger("AdvertisingClient");
        try {
        	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (status == ConnectionResult.SUCCESS ) {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null) {
                    return info.getId();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't get advertising info");
        } catch (Error e) {
            logger.log(Level.WARNING, "Can't get advertising info");
        }

        return null;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getArch() {
        String arch = System.getProperty("os.arch");
        // Only these exact strings count as 64-bit ("aarch64" is what a 64-bit ARM device reports).
        // Any other value, including null, gives 32.
        if ("arm64-v8a".equals(arch) || "aarch64".equals(arch) || "x86_64".equals(arch) || "mips64".equals(arch)) {
            return 64;
        }
        return 32;
    }

    /**
     * An interrupt ends the sleep early with no sign to the caller, and the thread's interrupt
     * flag is left cleared.
     */
    public static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // Just do nothing here
        }
    }
}
