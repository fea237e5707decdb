/*
 * Same background GET as StaticAsyncHttpCall, but with no empty-URL check, and HandleOk or
 * HandleFailed is always called afterwards; both only log. A 200 status is success, and any other
 * status or exception is failure.
 */
package com.elravo.mycountry2020;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall2 extends Thread
{
	private String url = "";	
	
	private StaticAsyncHttpCall2(String url)
	{
		this.url = url;
	}
	
	public static void Request(String url)
	{
		IntLog.d("MC", "EventCall: Request: " + url);
		
		// The instance is passed as a Runnable to a new Thread instead of being started directly.
		Thread t = new Thread(new StaticAsyncHttpCall2(url));		
		t.start();
	}
	
	protected void HandleFailed()
	{
		IntLog.d("MC", "EventCall: HandleFailed");
	}
	
	protected void HandleOk()
	{
		IntLog.d("MC", "EventCall: HandleOk");
	}
	
	@Override
	public void run()
	{						
		IntLog.d("MC", "EventCall: Run ok!");
		
		HttpURLConnection urlCon = null;
		
		try
		{
			URL urlUrl = new URL(url);
						
			urlCon = (HttpURLConnection) urlUrl.openConnection();
			urlCon.setRequestMethod( "GET" );
			urlCon.setConnectTimeout(10*1000);
			urlCon.setReadTimeout(10*1000);
			urlCon.connect();
			urlCon.getContent();
															
			int r_code = urlCon.getResponseCode();			
			if (r_code != HttpURLConnection.HTTP_OK) 
			{				
				HandleFailed();
				return;
			}
									
			HandleOk();
		}
		catch (Exception ex)
		{			
			HandleFailed();
		}
		finally
		{
			// Disconnect runs on every path, including the early return after a non-200 status.
			if (urlCon != null)
			{
				urlCon.disconnect();
			}
		}        
	}
}
