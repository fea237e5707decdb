/*
 * Holds a static reference ID, empty by default, that GetRef returns.
 */
package com.elravo.mycountry2020;

public class EventCall {
	protected static String REF_ID = "";
	
	public static String GetRef()
	{
		return REF_ID;
	}
}
