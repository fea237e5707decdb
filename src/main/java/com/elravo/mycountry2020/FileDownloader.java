/*
 * Fetches a URL on its own thread, reads the whole body into memory, and reports either the bytes
 * with the tag or a failure to DailyHelper.
 */
package com.elravo.mycountry2020;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads a URL in the background into a buffer ("output_buffer") and hands the bytes to DailyHelper
public class FileDownloader extends Thread
{
	private String url = "";
	private Object tag = null;

	/**
	 * The thread starts at once, so construction alone begins the download.
	 */
	public FileDownloader(String url, String output, Object tag)
	{
		this.url = url;
		this.tag = tag;
		start();
	}

	@Override
	public void run()
	{
		HttpURLConnection urlCon = null;
		byte[] data = null;

		try
		{
			urlCon = (HttpURLConnection) new URL(url).openConnection();
			urlCon.setConnectTimeout(10*1000);
			urlCon.setReadTimeout(10*1000);

			// Any status other than 200 leaves data null and ends in DailyFailed.
			if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = urlCon.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				// Reads 4096-byte chunks until read returns -1 at the end of the body.
				for (int n; (n = in.read(chunk)) > 0; )
					buffer.write(chunk, 0, n);
				in.close();
				data = buffer.toByteArray();
			}
		}
		catch (Exception ex)
		{
			IntLog.d("Daily", "download failed: " + ex);
		}
		finally
		{
			if (urlCon != null)
				urlCon.disconnect();
		}

		// Exactly one of the two callbacks runs per download, on this thread, after the connection
		// is closed.
		if (data != null)
			DailyHelper.ByteArrayLoaded(data, tag);
		else
			DailyHelper.DailyFailed();
	}
}
