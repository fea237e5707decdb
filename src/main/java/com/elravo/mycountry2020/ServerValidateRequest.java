/*
 * Carries a reason and three data integers from the constructor, plus public attempt, state and
 * result fields that all start at zero.
 */
package com.elravo.mycountry2020;

public class ServerValidateRequest
{
	public int mReason;
	public int mData1;
	public int mData2;
	public int mData3;
	
	public int mCheckAttempt;
	
	public int mState;
	
	public int mRequestResult;
	
	public ServerValidateRequest( int reason, int data1, int data2, int data3 )
	{
		mReason = reason;
		mData1 = data1;
		mData2 = data2;
		mData3 = data3;
		
		mCheckAttempt = 0;
		mState = 0;
		mRequestResult = 0;
	}
};
