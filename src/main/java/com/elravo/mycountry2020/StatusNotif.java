/*
 * Plain record for one queued notification: text, kind, due time in milliseconds, repeat and sound
 * codes, stack ID.
 */
package com.elravo.mycountry2020;

public class StatusNotif 
{
	public String 	mText;
	public int		mType;
	public long 	mTime;
	public int		mRepeat;
	public int		mSound;
	public int		mStackID;
}
