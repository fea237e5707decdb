/*
 * Sends one analytics event to either or both of two networks, chosen by whether the nets string
 * contains "swrve" or "d2d". Each event merges the query parameters parsed from the path with a
 * cached list of global name/value pairs read from settings. Log reloads those globals only when
 * the global ID it is given differs from the cached one, so every call shares the same static
 * lists.
 */
package com.elravo.mycountry2020;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import com.elravo.gistat2.MelneNorStat;
import com.elravo.gistat2.customevent.CustomEventParams;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GlobalLog {
	/**
	 * Parallel to mListValues: entry i of each list comes from the settings keys GC_i_name and
	 * GC_i_val.
	 */
	public static List<String> mListNames = new LinkedList<String>();
	public static List<String> mListValues = new LinkedList<String>();
	/**
	 * Starts at -1 so that the first Log call with any other ID loads the globals, while an ID of
	 * -1 keeps the initially empty lists.
	 */
	public static int mGlobalID = -1;

	public static void LoadGlobals() {
		mListNames = new LinkedList<String>();
		mListValues = new LinkedList<String>();
		// A count of 0 leaves both lists empty.
		int aCount = SDLMain.GetSetting_Int("GC_count", "", 0);
		for (int i = 0; i < aCount; i++) {
			String aName = SDLMain.GetSetting_String("GC_" + i + "_name", "", "");
			String aVal = SDLMain.GetSetting_String("GC_" + i + "_val", "", "");
			mListNames.add(aName);
			mListValues.add(aVal);
		}
	}
	
	public static void Log(String theNets, String theEvent, String thePath, int theGlobalID) {
		// Reload the global parameters when the global set changes
		if (theGlobalID != mGlobalID) {
			LoadGlobals();
			mGlobalID = theGlobalID;
		}
		
		// Parse parameters
		int aIdx = thePath.indexOf('?');
		Bundle aBundle = new Bundle();
		if (aIdx >= 0) {
			// The substring keeps the '?', so prefixing a base URL gives the sanitizer a full URL;
			// for example "shop/buy?x=1" yields the path "shop/buy" and x=1.
			String aParams = thePath.substring(aIdx);
			thePath = thePath.substring(0, aIdx);
			UrlQuerySanitizer aSan = new UrlQuerySanitizer("http://a.bc/"+aParams);
			for (UrlQuerySanitizer.ParameterValuePair aPair : aSan.getParameterList())
				aBundle.putString(aPair.mParameter, aPair.mValue);
		}
		
		int aPriority = thePath.hashCode();
		if (aPriority < 0) aPriority = -aPriority;
		
		if (theNets.contains("swrve")) {
			Map<String, String> aParams = new HashMap<String, String>();
			for (String aParamName : aBundle.keySet()) {
				aParams.put(aParamName, aBundle.getString(aParamName));
			}
			// Globals are added after the path parameters, so a global with the same name replaces
			// a path parameter, and "button" replaces both.
			for (int i = 0; i < mListNames.size(); i++) {
				aParams.put(mListNames.get(i), mListValues.get(i));
			}
			aIdx = thePath.indexOf('/');
			String aButtonName = thePath;
			String aScreenName = theEvent;
			aParams.put("button", aButtonName);
			
			SwrveSDK.event(aScreenName, aParams);
		}
		
		if (theNets.contains("d2d")) {
			CustomEventParams aParams = new CustomEventParams();

			for (String aParamName : aBundle.keySet()) {
				String aParam = aBundle.getString(aParamName);
				aParams.putString(aParamName, aParam);
			}
			for (int i = 0; i < mListNames.size(); i++) {
				aParams.putString(mListNames.get(i), mListValues.get(i));
			}
			
			aIdx = thePath.indexOf('/');
			String aButtonName = thePath;
			String aScreenName = theEvent;
			
			aParams.putString("button", aButtonName);			
			MelneNorStat.onCustomEvent(aScreenName, aParams);

            // Debug output has the form "event [k=v, ]".
            if (IntLog.logEnabled[IntLog.LOG_D]) {
                String aParamsString = " [";
                for (Map.Entry<String, String> aParamName : aParams.getStringParams().entrySet()) {
                    String aNameStr = aParamName.getKey();
                    Object aValueStr = aParamName.getValue();
                    aParamsString += aNameStr + "=" + aValueStr + ", ";
                }
                aParamsString += "]";
                IntLog.d("gllog", aScreenName + aParamsString);
            }
		}
	}	
}
