/*
 * A static wrapper around SwrveSDK for analytics and push handling. Init creates the SDK instance
 * on the EU stack and registers a listener that logs push payloads. The lifecycle methods forward
 * activity callbacks, and onPause and onResume first send the player stats read from the
 * "settings" shared preferences. Every method catches any Exception and only logs it, so SDK
 * errors are not thrown to the caller. flushResources hands each key and value of the server's
 * "settings" resource to SDLMain.GotFlagFromServer.
 */
package com.elravo.mycountry2020;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.swrve.sdk.ResourceAccesser;
import com.swrve.sdk.SwrveLogger;
import com.swrve.sdk.SwrveResource;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.config.SwrveStack;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

import java.util.HashMap;
import java.util.Map;

public class SwrveHelper
{
    /**
     * APP_ID and API_KEY are read only when Init runs, so any change must be made before Init is
     * called.
     */
    public static int APP_ID = 0;
    public static String API_KEY = "YOUR_SWRVE_API_KEY";
    public static String TAG = "swrve";
	
	public static void Init(Application theApp)
	{
		try
		{
			IntLog.d(TAG, "Initing SWRVE");
			// The SDK's own logging is switched off whenever debug logging is disabled in IntLog.
			if (IntLog.logEnabled[IntLog.LOG_D] == false)
				SwrveLogger.setActive(false);
			SwrveConfig config = new SwrveConfig();
			config.setSelectedStack(SwrveStack.EU);
			// All the other methods call SwrveSDK and depend on this instance having been created.
			SwrveSDK.createInstance(theApp, APP_ID, API_KEY, config);
            SwrveSDK.setPushNotificationListener(new ISwrvePushNotificationListener() {
                @Override
                public void onPushNotification(Bundle payload) {
                    IntLog.d(TAG, "Got custom data in swrve push");
                    for (String key : payload.keySet()) {
                        Object value = payload.get(key);
                        // Null values are skipped because calling toString on them would throw.
                        if (value != null) {
                            IntLog.d(TAG, key + " = " + value.toString());
                        }
                    }
                }
            });
			IntLog.d(TAG, "Inited SWRVE");
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed to init SWRVE: " + ex.getMessage());
		}
	}
	
    public static void onCreate(SDLActivity activity)
    {
    	try
    	{
	    	IntLog.d(TAG, "- onCreate");
	    	SwrveSDK.onCreate(activity);
    	}
    	catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
    }

    public static void onPause()
    {
    	try
    	{
	    	IntLog.d(TAG, "- onPause");
	    	// sendUserStats has its own try/catch, so a failure there does not stop
	    	// SwrveSDK.onPause from running.
	    	sendUserStats();
	    	SwrveSDK.onPause();
    	}
    	catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
    }

    public static void onResume(SDLActivity activity)
    {
    	try
    	{
	    	IntLog.d(TAG, "- onResume");
	    	sendUserStats();
	    	SwrveSDK.onResume(activity);
    	}
    	catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
    }

    public static void onDestroy(SDLActivity activity)
    {
    	try
    	{
	    	IntLog.d(TAG, "- onDestroy");
	    	SwrveSDK.onDestroy(activity);
    	}
    	catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
    }

    public static void onLowMemory()
    {
    	try
    	{
	    	IntLog.d(TAG, "- onLowMemory");
	    	SwrveSDK.onLowMemory();
    	}
    	catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
    }

    public static void onNewIntent(Intent intent)
    {
    	try
    	{
	    	IntLog.d(TAG, "- onNewIntent");
	    	SwrveSDK.onNewIntent(intent);
    	}
    	catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
    }
    
	public static void onIAPEvent(String theSKU,
								  double theCents,
								  String theReceipt,
								  String theSign)
	{
		try
		{
			IntLog.d(TAG, "- onIAPEvent");
			// The currency is always sent as "USD", and theCents is passed through unchanged as
			// the amount.
			SwrveSDK.iapPlay(theSKU, theCents, "USD", theReceipt, theSign);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
	
	public static void currenyGiven(String theCurrency, int theAmount)
	{
		try
		{
			IntLog.d(TAG, "- currenyGiven: " + theAmount + " " + theCurrency);
			SwrveSDK.currencyGiven(theCurrency, theAmount);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}

	public static void currencySpent(String theReason, String theCurrency, int thePrice, int theQuantity)
	{
		try
		{
			IntLog.d(TAG, "- currencySpent: " + thePrice + " " + theCurrency + " for " + theQuantity + " " + theReason);
			// The spend is reported as a purchase, with theReason as the item, theCurrency as the
			// currency, thePrice as the cost and theQuantity as the quantity.
			SwrveSDK.purchase(theReason, theCurrency, thePrice, theQuantity);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
	
	public static void event(String theEvent, int theID)
	{
		try
		{
			IntLog.d(TAG, "- event: " + theEvent + " payload: " + theID);
			Map<String, String> args = new HashMap<String, String>();
			// The number is sent as a string under the key "id"; for example, event("x", 42) sends
			// {"id": "42"}.
			args.put("id", Integer.toString(theID));
			SwrveSDK.event(theEvent, args);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
	
	public static void event(String theEvent)
	{
		try
		{
			IntLog.d(TAG, "- event: " + theEvent);
			SwrveSDK.event(theEvent);
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
	
	public static void flushResources()
	{
		try
		{
			IntLog.d(TAG, "- flushing resources");
			// Only the resource named "settings" is read; if it is absent, that is logged and
			// nothing is forwarded.
			SwrveResource sres = SwrveSDK.getResourceManager().getResource("settings");
			if (sres != null)
			{
				Map<String,String> resources = ResourceAccesser.GetResources(sres);
				for(Map.Entry<String,String> entry : resources.entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					IntLog.d(TAG, key + " = " + value);
					SDLMain.GotFlagFromServer(key, value);
				}
			}
			else
				IntLog.d(TAG, "- no settings resource");
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "failed to flush resources: " + ex.getMessage());
		}
	}
	
	/**
	 * Reads four counters from shared preferences, each 0 when missing, and sends them to Swrve as
	 * string user attributes, along with the GUID when there is one. It then stores the Swrve user
	 * id as the "swrve_id" setting.
	 */
	public static void sendUserStats()
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("settings", SDLActivity.MODE_PRIVATE);
			
			int level = settings.getInt("MC_GAME_LEVEL", 0);
			int xp = settings.getInt("MC_GAME_EXPERIENCE", 0);
			int gd = settings.getInt("MC_GAME_GD", 0);
			int cb = settings.getInt("MC_GAME_CB", 0);
			
			IntLog.d(TAG, "- user stats: " + level + " / " + xp + " / " + gd + " / " + cb);
			
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("level", Integer.toString(level));
			attributes.put("gameplay.xp", Integer.toString(xp));
			attributes.put("monetization.cb_balance", Integer.toString(cb));
			attributes.put("monetization.gd_balance", Integer.toString(gd));
			
			String guid = SDLActivity.mSingleton.getGUID();
			// The GUID attribute is added only when the GUID is neither null nor empty; otherwise
			// it is left out.
			if(guid != null && !"".equals(guid))
			{
				attributes.put("player.guid", guid);
			}
			
			SwrveSDK.userUpdate(attributes);
			
			// Saves Swrve's user id through SDLMain under the "swrve_id" key, with an empty string
			// as the second argument.
			SDLMain.SetSetting_String("swrve_id", "", SwrveSDK.getUserId());
		}
		catch (Exception ex)
		{
			IntLog.d(TAG, "Failed SWRVE: " + ex.getMessage());
		}
	}
}
