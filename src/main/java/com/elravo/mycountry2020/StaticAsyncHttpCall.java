/*
 * Sends a GET request on a new background thread; only the status code is checked. When waitAnswer
 * is set, the result goes to HandleOk or HandleFailed, which only log. The instance is itself a
 * Thread but runs as the Runnable of a separate Thread.
 */
package com.elravo.mycountry2020;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread
{
	private String url = "";
	private boolean waitAnswer = false; 
	
	private StaticAsyncHttpCall(String url, boolean waitAnswer)
	{
		this.url = url;
		this.waitAnswer = waitAnswer;
	}
	
	public static void Request(String url, boolean waitAnswer)
	{
		IntLog.d("MC", "EventCall: Request: " + url);
		
		// An empty URL starts no thread.
		if (!url.equalsIgnoreCase(""))
		{
			Thread t = new Thread(new StaticAsyncHttpCall(url, waitAnswer));		
			t.start();
		}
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
			// Any status other than 200 counts as failure, as does any exception from connecting
			// or reading.
			if (r_code != HttpURLConnection.HTTP_OK) 
			{				
				if (waitAnswer) HandleFailed();
				return;
			}
									
			if (waitAnswer) HandleOk();
		}
		catch (Exception ex)
		{			
			if (waitAnswer) HandleFailed();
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
