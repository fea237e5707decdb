/*
 * Checks daily bonus eligibility with the server and stores the outcome in game flag 502.
 * ValidateBonus sends a signed request through FileDownloader. ByteArrayLoaded sets flag 502 to 1
 * if the reply contains "1", otherwise to 2. DailyFailed sets it to 0.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.provider.Settings;

import java.net.URLEncoder;

public class DailyHelper {
	public static void ByteArrayLoaded(byte[] data, Object tag)
	{
		String req = new String(data);
		
		IntLog.d("Daily", "Got result: " + req);
		
		// Matches "1" anywhere in the reply, so "10" also counts.
		if (req.contains("1"))
		{
			IntLog.d("Daily", "Ok, got 1");
			SDLMain.mcSetFlags(502, 1);
		} else
		{
			IntLog.d("Daily", "No, can't = 0");
			SDLMain.mcSetFlags(502, 2);
		}
	}
	
	public static void DailyFailed()
	{
		IntLog.d("Daily", "daily failed");
		SDLMain.mcSetFlags(502, 0);
	}
	
	public static void ValidateBonus()
	{
		String guid = "";
        String sid = "";
		
		try
        {
            // If either lookup fails, the value stays empty and the request is still sent.
            sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e1)
        {
        }
		try
        {
            SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
            guid = SDLActivity.mSingleton.getGUID();
        } catch(Exception e)
        {
        	IntLog.d("MCdev3", "Can't get user GUID");
        }
		
		// The query string is encrypted, Base64-encoded and URL-encoded into the single parameter
		// "a".
		String preSign = "guid=" + guid + "&sid=" + sid;
		preSign += "&sanity=1";
		
		byte[] encrypted = SDLMain.encrypt(preSign, "YOUR_ENCRYPTION_KEY");
		String encodedStr = SDLMain.encode64(encrypted);

		String param = URLEncoder.encode(encodedStr);
		
		String reqData = "a=" + param;
		
		IntLog.d("Daily", "Started validating bonus: " + 
				"http://game-server.example//dailybonus.php?" + reqData);
		new FileDownloader("http://game-server.example//dailybonus.php?" + reqData, "output_buffer", "daily_check");
	}
}
