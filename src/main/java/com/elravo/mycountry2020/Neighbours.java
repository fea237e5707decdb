/*
 * Exchanges a player's city save and blessing data with the game server over HTTP, using only
 * static state. Each outgoing request is a key=value query string that goes through
 * SDLMain.encrypt and SDLMain.encode64, is URL-encoded, and is sent as the single a= parameter.
 * SaveMapToServer uploads the local save_online.bin file on a background thread and records
 * lastSaveTime through SaveSettings. LoadMapFromServer downloads and parses another player's city
 * and hands it to SDLMain.MapLoaded. Blessings are either sent one at a time by SetBlessing, or
 * queued by SendBlessing in three parallel arrays and sent together by FlushBlessing, which
 * empties the queue.
 */
package com.elravo.mycountry2020;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Neighbours {
	
	/**
	 * Seconds since the epoch of the last upload the server did not answer with FAIL; it is 0
	 * until an upload succeeds or LoadSettings reads a stored value.
	 */
	protected static long lastSaveTime = 0;
	
	/**
	 * Number of queued blessings, which is also the index of the next free slot in blessX, blessY
	 * and blessGUID; it stays within 0..99 because SendBlessing stops adding at 99 and
	 * FlushBlessing resets it to 0.
	 */
	protected static int blessNow = 0;
	/**
	 * Parallel queue arrays: entry i of blessX, blessY and blessGUID together describe one
	 * blessing, and only indexes below blessNow hold current entries.
	 */
	protected static int[] blessX = new int[99];
	protected static int[] blessY = new int[99];
	protected static long[] blessGUID = new long[99];
	/**
	 * When true, uploads add zip=1 to the request parameters; SaveMapToServer still sends the file
	 * bytes unchanged.
	 */
	public static boolean ENABLED_ZIP = true;
	
	
	/**
	 * Sends all queued blessings in one request and empties the queue. With two entries the plain
	 * query reads cnt=2&x1=..&y1=..&g1=..&x2=..&y2=..&g2=..&guid=..&sanity=1; the parameter names
	 * are numbered from 1 while the arrays are indexed from 0.
	 */
	public static void FlushBlessing()
	{
		// If the preferences lookup throws, guid stays empty; if the key is absent, getString
		// returns null and the query carries the text null.
		String guid = "";
		try {
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", SDLActivity.mSingleton.MODE_PRIVATE);
			guid = prefs.getString("MC_guid",null);	
		}
		catch(Exception e) {
			IntLog.d("MCdev3", "Can't get user GUID");			
		}
		
		String url = "http://api.game.example/setblessleft.php";
		
		String temp = "cnt=" + blessNow +
				"&";
		
		for (int i =0; i < blessNow; i++) {			
		
			temp = temp + 
			"x" + (i + 1) + "=" + blessX[i] + "&" +
			"y" + (i + 1) + "=" + blessY[i] + "&" + 
			"g" + (i + 1) + "=" + blessGUID[i] + "&";
			
		}
		
		temp = temp + 
			"guid=" + guid + "&" +
			"sanity=1";
		
		IntLog.d("MCdev3", "Sending known blesses: " + temp);
		
		// The encrypted bytes are Base64-encoded and then URL-encoded, so characters such as + and
		// / survive inside the single a parameter.
		String params = SDLMain.encode64(SDLMain.encrypt(temp,"ENCRYPTION_KEY_PLACEHOLDER"));
				    		
		String realurl = url + "?a=" + URLEncoder.encode(params);
    	
		StaticAsyncHttpCall.Request(realurl, false);
		
		// The counter is reset as soon as the request is handed to StaticAsyncHttpCall, without
		// waiting for a reply, so later SendBlessing calls overwrite the old slots.
		blessNow = 0;
	}
	
	/**
	 * Downloads the city of player guid_thread on a new thread. Every path ends in one
	 * SDLMain.MapLoaded call, with null data and zero values when no save exists or any step
	 * throws.
	 */
	public static void LoadMapFromServer(final long guid_thread)
	{
		new Thread(new Runnable() {
		    public void run() {
		    	
		    	try {

		    		String temp = "ts=" + new Date().getTime() + "&sanity=1&likeinfo=true&likecount=true" + "&action=load";
		    		
		    			temp = temp + "&guid=" + guid_thread;
		    			IntLog.d("MCdev3", "Loading with GUID: " + guid_thread);
		    		
		    		// Also send the GUID of the current user
		    		try {
		    			SDLActivity context = SDLActivity.mSingleton;
		        		
		                SharedPreferences settings = context.getSharedPreferences("MyCountry_guid",
		                        SDLActivity.mSingleton.MODE_PRIVATE);

		                String guid = settings.getString("MC_guid", null);
		        		// The requesting player's GUID is optional; when it is missing or the
		        		// lookup throws, the request is sent without current_guid.
		        		if (guid != null) {
		        			temp = temp + "&current_guid=" + guid;
		        			IntLog.d("MCdev3", "Saving with GUID: " + guid);
		        		}
		                
		    		}
		    		catch (Exception e) {      				
		        		
		        	}
		    		
		    		byte[] encrypted = SDLMain.encrypt(temp,"ENCRYPTION_KEY_PLACEHOLDER");
				    		
					HttpClient client = new DefaultHttpClient();
			    	HttpPost httppost = new HttpPost("http://api.game.example/online_friends.php?a=" + URLEncoder.encode(SDLMain.encode64(encrypted)));
							
		    		HttpResponse response = client.execute(httppost);
		    		
		    		// The response is read in DataInputStream big-endian order: an int body size,
		    		// a one-byte name length, the name bytes, the invite and like bytes, stars and
		    		// likes through AutoUpgrade.ReadIntBack, a byte bless count with three ints
		    		// per bless, and finally size bytes of save data.
		    		DataInputStream stream = new DataInputStream(response.getEntity().getContent());
		    		
		    		// size counts only the trailing save body, not the header fields read before
		    		// it.
		    		int size = stream.readInt();
		    		
		    		if (size <= 0) {
		    			IntLog.d("MCdev3", "Loading map because no save was found, size : " + size);
		    			SDLMain.MapLoaded(null, "", 0, 0, 0, 0);
		    			
		    			return;
		    		}
		    		
		    		IntLog.d("MCdev3", "Loaded map, size : " + size);	
		    		
		    		byte len = stream.readByte();
		    		
		    		// Java bytes are signed, so a name length of 128 or more arrives negative and
		    		// is rejected here; names can be at most 127 bytes.
		    		if (len < 0) {
		    			throw new IOException("Invalid city name size: " + len);
		    		}
		    		
		    		byte[] name = new byte[len];
		    		
		    		stream.readFully(name);
		    		
		    		byte invite = stream.readByte();
		    		byte like = stream.readByte();
		    		
		    		int stars = AutoUpgrade.ReadIntBack(stream);
		    		int likes = AutoUpgrade.ReadIntBack(stream);
		    		
		    		IntLog.d("gauth", "Friend info: invite: " + invite + " like: " + like + " stars: " + stars + " likse: " + likes);
		    		
		    		// The name bytes are decoded with the platform default charset.
		    		String cityName = new String(name);
		    		
		    		boolean zipped = false;
		    		// A zip: prefix on the name marks a gzip-compressed body; for example zip:Rome
		    		// yields the name Rome with zipped set to true.
		    		if (cityName.startsWith("zip:")) {
		    			zipped = true;
		    			cityName = cityName.substring("zip:".length());
		    		}
		    		
		    		IntLog.d("MCdev3", "City name size: " + len + " readed name: " + cityName);
		    		
		    		final boolean bless_protocol_enabled = true;
		    		
		    		if (bless_protocol_enabled) {    			
		    			//Reading blesses count
		    			byte count = stream.readByte();
		    			SDLMain.SetCurrentCityBlessCount(count);
		    			IntLog.d("MCdev3", "Got bless count: " + count);
		    			
		    			for (int i = 0 ; i < count; i++) {
		    				int x_b = stream.readInt();
		    				int y_b = stream.readInt();
		    				long guid_b = stream.readInt(); // GUID is sent as a 32-bit int
		    				IntLog.d("MCdev3", "Got bless x: " + x_b + " y: " + y_b + " guid: " + guid_b);
		    				SDLMain.SetCurrentCityBlesses(x_b, y_b, guid_b);
		    			}
		    		}
		    		
		    		ByteArrayOutputStream body = new ByteArrayOutputStream();
		    		byte[] chunk = new byte[8192];
		    		
		    		int ready = 0;
		    		
		    		// Reads exactly size bytes in chunks of at most 8192 and throws EOFException
		    		// if the stream ends first. For size 20000 the reads ask for 8192, 8192 and
		    		// 3616 bytes, though each read may return fewer, which the loop absorbs.
		    		while (ready < size) {
		    			int read = stream.read(chunk, 0, Math.min(chunk.length, size - ready));
		    			
		    			if (read < 0) {
		    				throw new EOFException("Save data ended after " + ready + " of " + size + " bytes");
		    			}

		    			IntLog.d("MCdev3", "Readed size: " + read + " left: " + (size - ready - read));
		    			
		    			body.write(chunk, 0, read);
		    			ready = ready + read;	    			
		    		}  		
		    		
		    		byte[] saveData = body.toByteArray();
		    		
		    		// Decompression runs only after the whole body is buffered, so only the size
		    		// bytes of save data are fed to the gzip reader.
		    		if (zipped) {
		    			IntLog.d("MCdev3", "Unzipping save, had: " + saveData.length);
		    			
		    			GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(saveData));
		                ByteArrayOutputStream os = new ByteArrayOutputStream();

		                int bytesRead;
		                byte[] data = new byte[512];
		                // GZIPInputStream returns -1 at the end of the data, which ends this loop.
		                while ((bytesRead = zipStream.read(data)) > 0) {
		                    os.write(data, 0, bytesRead);
		                }
		                saveData = os.toByteArray();

		                if (zipStream != null) {
		    				zipStream.close();
		    			}
		    			if (os != null) {
		    				os.close();
		    			}
		    			
						IntLog.d("MCdev3", "Unzipped now have: " + saveData.length);
		    		}
		    		
		    		IntLog.d("MCdev3", "Loaded map fully");
		    		
		    		// The values are passed as like, invite, likes, stars, an order that differs
		    		// from the order in which they were read.
		    		SDLMain.MapLoaded(saveData, cityName, like, invite, likes, stars);
				} catch (Exception e) {
					IntLog.d("MCdev3", "Loading map failed due to: " + e);
					SDLMain.MapLoaded(null, "", 0, 0, 0, 0);
				}
		    }
		  }).start();
	}
	
	/**
	 * Reads lastSaveTime from the Neighbours_Save preferences with a default of 0; if reading
	 * fails, it logs the error and leaves the current value in place.
	 */
	protected static void LoadSettings() {

        try {
        	SDLActivity context = SDLActivity.mSingleton;
    		
            SharedPreferences settings = context.getSharedPreferences("Neighbours_Save",
            		SDLActivity.mSingleton.MODE_PRIVATE);

            lastSaveTime = settings.getLong("LastSaveTime", 0);
            
        } catch (Exception e) {
            IntLog.d("MCdev3", "Failed to load params: " + e.toString());
        }
    }
	
	/**
	 * Uploads save_online.bin as the request body on a new thread. LoadSettings runs first, on the
	 * caller's thread, so lastSaveTime holds the stored value before any update. Only a reply
	 * other than FAIL updates lastSaveTime, persists it and deletes the file; a rejected or failed
	 * upload leaves the file for the next call.
	 */
	public static void SaveMapToServer()
	{
		LoadSettings();
		
		IntLog.d("MCdev3", "Saving map to server");
		
		new Thread(new Runnable() {
		    public void run() {
				Date date = new Date();
				
				File save = SDLActivity.mSingleton.getFileStreamPath("save_online.bin");
				
				try {					
					// A missing or empty file is not uploaded; SDLMain.mcAskToSaveOnline is called
					// instead and the thread ends.
					if ((save == null || save.length() <= 0)) {
						IntLog.d("MCdev3", "No save to upload");
						SDLMain.mcAskToSaveOnline();
						return;
					}
				}
				catch (Exception e) {
					IntLog.d("MCdev3", "Save exception while upload: " + e.toString());
					return;
				}
				
				// size is the file length in bytes at this moment, the same file that is attached
				// as the body below.
				String temp = "ts=" + date.getTime() + "&size=" + save.length() + "&sanity=1&action=store";
				
		    	if (ENABLED_ZIP)
		    	{
		    		temp = temp + "&zip=1";
		    	}
				
				try {
					
					SDLActivity context = SDLActivity.mSingleton;
		    		
			        SharedPreferences settings = context.getSharedPreferences("MyCountry_guid",
			                SDLActivity.mSingleton.MODE_PRIVATE);

			        String guid = settings.getString("MC_guid", null);
			        String secret = settings.getString("MC_secret", null);
			        
			        // Without a stored GUID the upload is abandoned. If the lookup throws instead,
			        // the empty catch below lets the upload go ahead without guid and secret.
			        if (guid == null)
			        {
			        	IntLog.d("MCdev3", "No GUID to save with");
			        	
			        	return;
			        	
			        }
			        
			        temp = temp + "&guid=" + guid;
			        temp = temp + "&secret=" + secret;
			        
			        IntLog.d("MCdev3", "Saving with GUID: " + guid);
				}
				catch (Exception e) {      				
	        		
	        	}
		    		
		    		byte[] encrypted = SDLMain.encrypt(temp,"ENCRYPTION_KEY_PLACEHOLDER");
				    		
					HttpClient client = new DefaultHttpClient();
			    	HttpPost httppost = new HttpPost("http://api.game.example/online_friends.php?a=" + URLEncoder.encode(SDLMain.encode64(encrypted)));
			    	
			    	// The file is streamed as the POST body, while the parameters travel in the
			    	// URL.
			    	FileEntity reqEntity = new FileEntity(save, "application/octet-stream");
				        		    		
		    		httppost.setEntity(reqEntity);
		    		
		    		HttpResponse response = null;
					try {
						
						response = client.execute(httppost);
			    		
			    		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			    		response.getEntity().writeTo(ostream);
			    		
			    		byte[] bytes = ostream.toByteArray();
			    		
			    		
			    		String str = new String();
			    		
			    		int i = 0;
			    		// Each response byte becomes one char, which matches ASCII replies such as
			    		// FAIL.
			    		while (i < bytes.length) {
			    			str = str + (char)bytes[i];
			    			
			    			i++;
			    		}
			    		
			    		// Only an exact FAIL counts as rejection; any other body, including an
			    		// empty one, is treated as success.
			    		if (str.equals("FAIL")) {
			    			IntLog.d("MCdev3", "SaveMapToServer Failed");
			    			
			    		}
			    		else {
			    			long time = System.currentTimeMillis();
					    	// The time is stored in seconds, so 12,345,678 ms becomes 12,345.
					    	lastSaveTime = time / 1000;
					    	
					    	SaveSettings();
			    			
			    			// After the file is deleted, the next call finds no save and asks for
			    			// one through mcAskToSaveOnline.
			    			save.delete();
			    		}
					} catch (ClientProtocolException e) {
						// On protocol or I/O errors, both the file and lastSaveTime stay
						// unchanged.
						IntLog.w("MCdev3", "ClientProtocolException" + e);
					} catch (IOException e) {
						IntLog.w("MCdev3", "IOException" + e);
					}
		    }
		  }).start();
	}
	
	/**
	 * Writes lastSaveTime to the Neighbours_Save preferences; commit blocks until the write
	 * finishes, and SaveMapToServer calls it from its background thread.
	 */
	protected static void SaveSettings() {
        
    	try {
    		SDLActivity context = SDLActivity.mSingleton;
    		
            SharedPreferences settings = context.getSharedPreferences("Neighbours_Save",
            		SDLActivity.mSingleton.MODE_PRIVATE);
            
            SharedPreferences.Editor ed = settings.edit();
            ed.putLong("LastSaveTime", lastSaveTime);
            
            ed.commit();
            
        } catch (Exception e) {
            IntLog.d("MCdev3", "Save param failed: " + e.toString());
        }
    }
	
	/**
	 * Queues one blessing for FlushBlessing; once 99 are queued, further calls are ignored until
	 * the queue is flushed.
	 */
	public static void SendBlessing(int x, int y, long guid) {
		
		if (blessNow < 99) {
			
			blessX[blessNow] = x;
			blessY[blessNow] = y;
			blessGUID[blessNow] = guid;
			
			blessNow++;
		}
	}
	
	/**
	 * Sends one blessing immediately instead of queueing it. The target guid picks the endpoint:
	 * values from 500 to 1000 inclusive go to dracula_bless.php with only the user GUID and the
	 * target value as holliday_id. So 750 takes that branch, while 499 and 1001 go to setbless.php
	 * with the coordinates.
	 */
	public static void SetBlessing(int x, int y, long guid) {
		
		String guid_real = "";
		try {
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", SDLActivity.mSingleton.MODE_PRIVATE);
			guid_real = prefs.getString("MC_guid",null);	
		}
		catch(Exception e) {
			IntLog.d("MCdev3", "Can't get user GUID");			
		}
		
		String url = "http://api.game.example/" + "setbless.php";
		
		String temp = "x=" + x +
			"&y=" + y + 
			"&userid=" + guid_real +
			"&useridtarget=" + guid +
			"&sanity=1";
		
		if (guid >= 500 && guid <= 1000) {
			url = "http://api.game.example/" + "dracula_bless.php";
			temp = "guid=" + guid_real +			
			"&holliday_id=" + guid + 
			"&sanity=1";
		}
		
		String params = SDLMain.encode64(SDLMain.encrypt(temp,"ENCRYPTION_KEY_PLACEHOLDER"));
				    		
		String realurl = url + "?a=" + URLEncoder.encode(params);
    	
		StaticAsyncHttpCall.Request(realurl, false);
		
		IntLog.d("MCdev3", "Sent bless to: " + realurl);
		
		IntLog.d("MCdev3", "Sent bless to decoded: " + temp);
	}
	
}
