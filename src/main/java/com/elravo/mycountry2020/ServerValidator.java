/*
 * Queues integer validation requests, persists them in SharedPreferences and checks them against a
 * server from one background polling thread. Answers go back to native code through
 * SDLMain.mcServerValidateRes. Validate appends a request and saves it, and Load rebuilds the
 * queue at start-up. The loop started by StartValidator wakes every 30 seconds. When native init
 * is done and the app is online and focused, it sends the first waiting request; it then delivers
 * and removes the first answered one. A request's mState goes 0 (waiting), 1 (in flight), 2
 * (answered), 3 (delivered and dropped).
 */
package com.elravo.mycountry2020;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ServerValidator 
{
	public static String LOG_TAG = "MCValidator";
	/**
	 * Set only through SetOnline. While it is false nothing is sent, but answered requests are
	 * still delivered.
	 */
	public static boolean mOnline = false;
	/**
	 * Once true, StartValidator does nothing and a running loop exits after its next sleep. No
	 * code here sets it back to false.
	 */
	public static boolean mBlocked = false;
	public static List<ServerValidateRequest> mRequests = Collections.synchronizedList(new LinkedList<ServerValidateRequest>());
	public static Thread mValidator = null;
	public static boolean mKillValidator = false;
	
	/**
	 * Replaces the queue with the entries stored under "ReqCount" and the indexed req_* keys,
	 * restoring attempt count, result and state. If reading fails partway, the entries read so far
	 * stay in the new list.
	 */
	public static void Load()
	{
		mRequests = Collections.synchronizedList(new LinkedList<ServerValidateRequest>());

		try
		{					
			SharedPreferences sp = SDLActivity.mSingleton.getSharedPreferences("MCValidator", 0);
						
			int reqCount = sp.getInt("ReqCount", 0);
						
			IntLog.d(LOG_TAG, "Loading " + reqCount + " requests");
			
			for (int i=0;i<reqCount;i++)
			{	
				int mReason = sp.getInt("req_reas_" + i, 0);
				int mData1 = sp.getInt("req_d1_" + i, 0);
				int mData2 = sp.getInt("req_d2_" + i, 0);
				int mData3 = sp.getInt("req_d3_" + i, 0);
				int mCheckAttempt = sp.getInt("req_chk_" + i, 0);				
				int mRequestResult = sp.getInt("req_res_" + i, 0);
				int mState = sp.getInt("req_state_" + i, 0);
				
				IntLog.d(LOG_TAG, "Loaded req: " + mReason + " " + mData1 + " " + mData2 + " " + mData3 + " " + mCheckAttempt);
				ServerValidateRequest req = new ServerValidateRequest(mReason, mData1, mData2, mData3);
				req.mCheckAttempt = mCheckAttempt;
				req.mRequestResult = mRequestResult;
				req.mState = mState;
				
				mRequests.add(req);
			}			
		}
		catch (Exception ex)
		{
			IntLog.d(LOG_TAG, "Load param failed: " + ex.toString());
		}
	}
	
	/**
	 * Rewrites the whole queue as ReqCount plus req_*_i keys for i from 0 to size-1, then commits
	 * synchronously. Keys left from a longer earlier list are ignored, because Load reads only
	 * ReqCount entries. Because the method is synchronized on the class, two saves never run at
	 * once.
	 */
	public static synchronized void Save()
	{
		try
		{			
			SharedPreferences globalSp = SDLActivity.mSingleton.getSharedPreferences("MCValidator", 0);
			SharedPreferences.Editor globalEdit = globalSp.edit();
						
			IntLog.d(LOG_TAG, "Saving " + mRequests.size() + " requests");

			
			globalEdit.putInt("ReqCount", mRequests.size());
			
			for (int i=0;i<mRequests.size();i++)
			{
				globalEdit.putInt("req_reas_" + i, mRequests.get(i).mReason);
				globalEdit.putInt("req_d1_"   + i, mRequests.get(i).mData1);
				globalEdit.putInt("req_d2_"   + i, mRequests.get(i).mData2);
				globalEdit.putInt("req_d3_"   + i, mRequests.get(i).mData3);
				globalEdit.putInt("req_chk_"  + i, mRequests.get(i).mCheckAttempt);	
				globalEdit.putInt("req_res_"  + i, mRequests.get(i).mRequestResult);	
				globalEdit.putInt("req_state_"  + i, mRequests.get(i).mState);	
			}			
			
			globalEdit.commit();
		}
		catch (Exception ex)
		{
			IntLog.d(LOG_TAG, "Save param failed: " + ex.toString());
		}
	}
	
	public static void SetOnline(boolean online)
	{
		mOnline = online;
	}
		
	/**
	 * Starts at most one polling thread; if mValidator is already set, the running loop simply
	 * continues. A stop takes effect only when the thread wakes from its current sleep, which can
	 * be 30 seconds or a backoff of up to ten minutes.
	 */
	public static void StartValidator()
	{
		if (mBlocked) return;
		
		IntLog.d(LOG_TAG, "StartValidator");
		mKillValidator = false; // a stop that the sleeping thread has not seen yet is taken back
		
		if (mValidator == null)
		{
			IntLog.d(LOG_TAG, "Starting validator");
			mValidator = new Thread(new Runnable() 
			{
				@Override
				public void run()
				{	
					IntLog.d(LOG_TAG, "Validator started");
					// Any exception in a pass, including an interrupted sleep, is logged and the
					// loop goes on with the next pass.
					while (!mKillValidator)
					{
						try
						{
							Thread.sleep(30*1000);							
							
							// A blocked validator stops the thread without clearing mValidator
							if (mBlocked) return;
							
							if (mRequests.size() > 0)
							{
								IntLog.d(LOG_TAG, "Next step: " + SDLMain.mainInit + " " + mOnline + " " + SDLSurface.mHasFocusNow);
								if (SDLMain.mainInit)
								{
									if (mOnline && SDLSurface.mHasFocusNow)
									{										
										// Only the first request with mState 0 is sent per pass.
										// The break ends the scan whether or not the call
										// succeeded.
										for (int i=0;i<mRequests.size();i++) 
										{											
											ServerValidateRequest req = mRequests.get(i);
											if (req.mState == 0)
											{
												if (!ValidateRequest(req))
												{						
													// ValidateRequest increments the attempt count
													// before sending, so 1 means this was the first try.
													// Native code then gets result 0 once, while the
													// request stays queued for retry.
													if (req.mCheckAttempt == 1)
													{
														SDLMain.mcServerValidateRes(0, req.mReason, req.mData1, req.mData2, req.mData3);
													}
													IntLog.d(LOG_TAG, "Validate failed");													
													// Backoff grows one minute per attempt and caps at
													// ten: attempt 3 sleeps 180000 ms, attempt 12 sleeps
													// 600000 ms. This comes on top of the 30 second pass
													// delay.
													Thread.sleep(Math.min(req.mCheckAttempt*60*1000, 10*60*1000));
												}
												break;
											}				
										}					
									}
									
									// Runs even when offline or unfocused. At most one answered
									// request is delivered per pass, with its stored result of 1
									// or 2, and the shorter queue is saved.
									for (int i=0;i<mRequests.size();i++) 
									{											
										ServerValidateRequest req = mRequests.get(i);
										if (req.mState == 2)
										{
											SDLMain.mcServerValidateRes(req.mRequestResult, req.mReason, req.mData1, req.mData2, req.mData3);
											mRequests.remove(req);
											req.mState = 3;
											
											Save();										
											break;
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
							IntLog.d(LOG_TAG, "Request validated thrown exception: " + ex.toString());
						}
					}
					mValidator = null;
					mKillValidator = false;
					IntLog.d(LOG_TAG, "Validator ended");
				}
			});		
			mValidator.start();
		}
	}
	
	public static void StopValidator()
	{
		mKillValidator = true;
	}
	
	public static void Validate(int reason, int data1, int data2, int data3)
	{
		IntLog.d(LOG_TAG, "Got request to validate: " + reason + " " + data1 + " " + data2 + " " + data3);
		// Saved right away so the request survives a restart that comes before the server answers.
		mRequests.add(new ServerValidateRequest(reason, data1, data2, data3));
		Save();
	}
	
	/**
	 * Sends one request and records the outcome in req. It returns false with state 0 on a non-200
	 * reply or any exception, and true otherwise. A body of exactly "1" or "2" stores that result
	 * with state 2. Any other body leaves state 0, so the request is sent again on a later pass
	 * without the failure backoff.
	 */
	public static boolean ValidateRequest(ServerValidateRequest req)
	{
		req.mCheckAttempt++;
		req.mState = 1;
		
		IntLog.d(LOG_TAG, "Validating result: " + req.mReason);
		
		HttpURLConnection urlCon = null;
		
		try
		{
			String sa = "";
			sa = sa + "reason" + "=" + req.mReason;
			sa = sa + "&" + "d1" + "=" + req.mData1;
			sa = sa + "&" + "d2" + "=" + req.mData2;
			sa = sa + "&" + "d3" + "=" + req.mData3;
			sa = sa + "&" + "attempt" + "=" + req.mCheckAttempt;
			sa = sa + "&" + "guid" + "=" + SDLActivity.mSingleton.getGUID();
			sa = sa + "&" + "sanity" + "=" + "1";
														
			// The query string is encrypted by SDLMain.encrypt, Base64-encoded by encode64 and
			// URL-encoded into the single parameter "a".
			byte[] data = SDLMain.encrypt(sa, "ENCRYPTION_KEY_PLACEHOLDER");
			sa = "a=" + URLEncoder.encode(SDLMain.encode64(data));
							
			URL url = new URL("https://api.example/validate.php?" + sa);
						
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setRequestMethod( "GET" );
			urlCon.setConnectTimeout(10*1000);
			urlCon.setReadTimeout(10*1000);
			urlCon.connect();
			Object content = urlCon.getContent();
															
			int r_code = urlCon.getResponseCode();			
			if (r_code != HttpURLConnection.HTTP_OK) 
			{
				req.mState = 0;
				return false;
			}
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			InputStream is = urlCon.getInputStream();
			byte[] buffer = null;
			int len = 0;
			buffer = new byte[4096];
			while(true)
			{				
				// Reads in 4096-byte chunks until end of stream, so the whole body is collected
				// before it is compared.
				len = is.read(buffer, 0, 4096);
				if (len == -1) break;
				byteStream.write(buffer, 0, len);
			}
			
			byte [] result = null;
			
			result = byteStream.toByteArray();			
			// Decoded with the platform default charset. The comparisons below are exact, so a
			// trailing newline makes the answer count as unrecognized.
			String res = new String(result);
			
			IntLog.d(LOG_TAG, "Got validate result: " + res);
			
			req.mState = 0;

			if (res.equals("1"))
			{
				req.mState = 2;
				req.mRequestResult = 1;
			}
			
			if (res.equals("2"))
			{
				req.mState = 2;
				req.mRequestResult = 2;
			}
									
			return true;
		}
		catch (Exception ex)
		{
			req.mState = 0;
			return false;
		}
		finally
		{
			if (urlCon != null)
			{
				urlCon.disconnect();
			}
		}        
	}			
}
