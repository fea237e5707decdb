/*
 * Uploads a game save file to the server on a background thread, sending either the current save
 * or the newest numbered backup. It builds a query string of device and player data from Settings,
 * Build and SharedPreferences. That string is encrypted, Base64-encoded and put into the URL,
 * while the raw file is posted as the body. A "FAIL" reply waits two seconds and asks
 * SDLMain.sendSave for another attempt with the try ID raised by one; any other reply restarts the
 * game if SDLActivity.mRestartAfterTransfer was set.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

final class SaveSendRunnable implements Runnable {
	/**
	 * Attempt counter carried from retry to retry; a new attempt starts only while it is below 3,
	 * so a chain starting at 0 makes at most four uploads.
	 */
	final int tryIDThread;
	final boolean latestThread;

	SaveSendRunnable(boolean latest, int tryID) {
		latestThread = latest; 
		tryIDThread = tryID;
	}

	public void run() {
			String androidId = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID); 
			File saveFile = null;
			Date now = new Date();
			
			if(!latestThread) {
				// Look for the newest existing backup
				int maxVer = 20;
				
				// Scans from save_v20.bin down to save_v4.bin and stops at the first file that
				// exists, so the highest-numbered backup wins.
				for(int i = maxVer; i > 3; i--) {
					String bakSave = "save_v" + i + ".bin";
					saveFile = SDLActivity.mSingleton.getFileStreamPath(bakSave);
					
					if(saveFile.exists())
						break; // All good, send it out
					else
						IntLog.v("SDL", "sendSave(false) cannot find backup " + bakSave);
				}
			} else
				saveFile = SDLActivity.mSingleton.getFileStreamPath("save1.bin"); // This's latest version
			
			if(saveFile == null)
				return;
						
			// ts is milliseconds since the epoch and size is the file length in bytes.
			String sendString = "sid=" + androidId + "&ts=" + (now.getTime()) + "&size=" + saveFile.length() + "&sanity=1";
			sendString += "&MANUFACTURER="+Build.MANUFACTURER+"&MODEL="+Build.MODEL+"&BOARD="+Build.BOARD+"&BRAND="+Build.BRAND;
			
			if(!latestThread)
				sendString += "&backup=1";
			
			// The preference lookups are wrapped so that a failure here still lets the upload go
			// ahead with the fields added so far.
			try {
				SharedPreferences guidRef = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
				String guid = SDLActivity.mSingleton.getGUID();
				String secret = guidRef.getString("MC_secret", null);
				
				if(guid != null)
					sendString += "&guid=" + guid;
				
				sendString += "&secret=" + secret;
				
				SharedPreferences levelRef = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
				int level = levelRef.getInt("MC_level", 0);
				sendString += "&level=" + level;
			} catch(Exception e) {}
			
			// Keep the secret out of the log
			IntLog.d("gauth", "Sending save: " + sendString.replaceAll("&secret=[^&]*", "&secret=***"));
			
	        // The whole query string becomes the single "a" parameter: encrypted with
	        // SDLMain.encrypt, Base64-encoded, then URL-encoded.
	        byte[] text = SDLMain.encrypt(sendString, "ENCRYPTION_KEY_PLACEHOLDER");
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://updates.example/save.php?a="+URLEncoder.encode(SDLMain.encode64(text)));
			FileEntity reqEntity = new FileEntity(saveFile, "application/octet-stream");
			httppost.setEntity(reqEntity);          	            
	                        
			try {
				HttpResponse response = httpclient.execute(httppost);
				byte[] arr = null;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				response.getEntity().writeTo(stream);
				arr = stream.toByteArray();
				String str = new String();
				
				// Each response byte is turned into one char, so the "FAIL" comparison works only
				// on single-byte text.
				for(int i=0; i<arr.length ; i++) {
					str+=(char)arr[i];
				}
				
				IntLog.i("gauth", "sendSave Received responce from server: " + str);
				
				if(str.equals("FAIL")) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					
					// For example, a failure at try ID 2 calls sendSave(latest, 3), and a failure
					// at 3 ends the chain.
					if(tryIDThread < 3) {
						IntLog.v("SDL", "sendSave() Failed to send save, trying again");
						SDLMain.sendSave(latestThread, tryIDThread+1);
					}
				} else {					
					// The flag is cleared after the restart so that a later successful upload does
					// not restart the game again.
					if(SDLActivity.mRestartAfterTransfer) {
						SDLActivity.mSingleton.RestartGame();
						SDLActivity.mRestartAfterTransfer = false;
					}
				}
			} catch (ClientProtocolException e) {
				IntLog.w("SDL", "ClientProtocolException");
			} catch (IOException e) {
				IntLog.w("SDL", "IOException");
			}
		
	}
};
