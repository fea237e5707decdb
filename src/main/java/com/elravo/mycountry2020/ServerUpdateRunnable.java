/*
 * Polls the server on a background thread for bonus and present grants and passes them to SDLMain.
 * An optional wait of delay seconds comes before the request and ends early when
 * SDLMain.resetUpdateTime is set. With tillGotAny, SDLMain.isGlobalUpdateInProgress allows only
 * one polling chain at a time. A second chain sets resetUpdateTime and quits. When the active
 * chain receives no bonus, it schedules itself again through SDLMain.updateFromServer with a
 * doubled delay. The reply is Base64, is run through SDLMain.encrypt with the request key, and is
 * then read as "key=value" pairs separated by "|".
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.provider.Settings;

import com.elravo.mycountry2020.util.Base64;
import com.elravo.mycountry2020.util.Base64DecoderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ServerUpdateRunnable implements Runnable {
	
	/**
	 * When true, the run joins the single-chain guard and keeps rescheduling itself until a
	 * nonzero bonus arrives.
	 */
	protected boolean tillGotAny = false;
	/**
	 * Seconds to wait before the request; 0 skips the wait.
	 */
	protected int delay = 0;
	
	/**
	 * Returns this so the runnable can be set up and handed off in one expression.
	 */
	public Runnable SetParams(boolean tillGotAny, int delay) {
		this.tillGotAny = tillGotAny;
		this.delay = delay;
		return this;
	}

	public void run() { 
		try {
			// Random delay of up to one second before starting
			Thread.sleep((int)(Math.random() * 1000));
		} catch (Exception e) {}
		
		if(tillGotAny) {
			// Another chain is active; setting resetUpdateTime cuts that chain's wait short and
			// restarts its delay growth.
			if(SDLMain.isGlobalUpdateInProgress) {
				SDLMain.resetUpdateTime = true;
				return;
			}
			
			SDLMain.isGlobalUpdateInProgress = true;
		}
		
		if(delay > 0) {
			try {
				// The largest delay, the 36000-second cap, gives 36,000,000 ms, which still fits
				// in int arithmetic.
				long endTime = System.currentTimeMillis() + delay * 1000;
				
				while(true) {
					if(endTime <= System.currentTimeMillis())
						break;
			    	
					// The flag is checked once per second, so an early stop happens within about a
					// second.
					Thread.sleep(1000);
					
					if(SDLMain.resetUpdateTime)
						break;
				}
			} catch (Exception e) {
				// On interruption the guard is released so that a later chain can start.
				if(tillGotAny)
					SDLMain.isGlobalUpdateInProgress = false;
				return;
			}
		}
		
		// Integer division, so a delay of 90 seconds is logged as 1 min.
		IntLog.d("MCdev3", "Updating from server, waited: " + delay / 60 + " mins");
		
		String androidId = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID); 
		String sendString = "sid=" + androidId + "&sanity=1";
		
		try {
			SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			String guid = SDLActivity.mSingleton.getGUID();
			
			if(guid != null)
				sendString += "&have_guid=1&guid=" + guid;
		} catch(Exception e) {}
		
		byte[] text = SDLMain.encrypt(sendString, "ENCRYPTION_KEY_PLACEHOLDER");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("https://updates.example/update.php?a=" + URLEncoder.encode(SDLMain.encode64(text)));
		HttpResponse response;
		
		try {
			response = httpclient.execute(httpget);
			byte[] arr = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			response.getEntity().writeTo(stream);
			arr = stream.toByteArray();
			arr = Base64.decode(arr, 0, arr.length);
			arr = SDLMain.encrypt(arr, "ENCRYPTION_KEY_PLACEHOLDER");
			String str = new String();
			
			for(int i=0; i<arr.length ; i++) {
				str+=(char)arr[i];
			}
			
			int cbBonus = 0;
			int gdBonus = 0;
			IntLog.d("MCdev3", "Server out: " + str);
			
			try {
				// For example, "cb_add=5|present=3_1" gives cbBonus 5 and one mcAddPresent(3, 1).
				// A malformed number stops the rest of the parsing but keeps the values read so
				// far.
				String[] variables = str.split("\\|");
				
				for(int i = 0; i < variables.length; i++) {
					String[] pair = variables[i].split("=");
					
					if(pair.length != 2)
						continue;
					
					if(pair[0].equals("cb_add"))
						cbBonus = Integer.parseInt(pair[1]);
					else if(pair[0].equals("gd_add"))
						gdBonus = Integer.parseInt(pair[1]);
					else if(pair[0].equals("present")) {
						String[] parts = pair[1].split("\\_");
						// Value has the form "<a>_<b>"
						SDLMain.mcAddPresent(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
					}
				}
			} catch(Exception e) {}
			
			// Called even when both bonuses are 0.
			SDLMain.mcSetBonus(cbBonus, gdBonus);
			
			if(tillGotAny)
				SDLMain.isGlobalUpdateInProgress = false;
			
			// If we haven't got anything from server then update again later with a longer delay
			if(cbBonus == 0 && gdBonus == 0 && tillGotAny) {
				// After a reset the next delay is 30 seconds; otherwise it doubles, e.g. 60
				// becomes 120, up to 36000.
				if(SDLMain.resetUpdateTime)
					delay = 15; // Start from scratch
				
				// Double the delay, capped at 10 hours
				SDLMain.updateFromServer(true, Math.min(delay * 2, 10 * 60 * 60));
			}
			
			// Cleared after every successful reply so that the next chain's wait runs to its full
			// length.
			SDLMain.resetUpdateTime = false;
		} catch (ClientProtocolException e) {
			IntLog.w("SDL", "ClientProtocolException");
			// On errors only the guard is released; nothing is rescheduled, so the chain ends
			// here.
			if(tillGotAny)
				SDLMain.isGlobalUpdateInProgress = false;
		} catch (IOException e) {
			IntLog.w("SDL", "IOException");
			if(tillGotAny)
				SDLMain.isGlobalUpdateInProgress = false;
		} catch (Base64DecoderException e) {
			IntLog.w("SDL", "Base64DecoderException");
			if(tillGotAny)
				SDLMain.isGlobalUpdateInProgress = false;
		}
	}
}
