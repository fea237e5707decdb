/*
 * Builds a query of device, account and progress data, then encrypts and Base64-encodes it and
 * sends it as one GET parameter. It decodes and decrypts the reply and applies each key=value pair
 * in it. Before the request, run raises or clears flag 506 depending on
 * SDLMain.WaitForServerSettings, and a helper thread clears the flag again later. Most reply
 * values are written to the MyCountry_flags preferences, and some go straight to SDLMain fields or
 * flags. After the loop, stored preferences are read back to push derived settings into the game,
 * and SDLMain.mUpdating is cleared on success and on each caught network or decoding failure.
 */
package com.elravo.mycountry2020;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.elravo.mycountry2020.util.Base64;
import com.elravo.mycountry2020.util.Base64DecoderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Has no fields of its own: every input comes from SDLMain, LocalSettings, shared preferences and
 * SDLActivity.mSingleton, which is used without a null check and so must already be set when run
 * is called.
 */
final class SettingsUpdateRunnable implements Runnable {
	@Override
	public void run() {
		if (SDLMain.WaitForServerSettings()) {
			// Flag 506 is raised only while the game is initialized and only on the first such
			// pass. updatedAlreadyToday is set either way, so later runs never raise it again.
			if(SDLMain.mainInit && !SDLMain.updatedAlreadyToday){
				SDLMain.mcSetFlags(506, 1);
			}
			SDLMain.updatedAlreadyToday = true;
			// The helper thread keeps flag 506 up for at least nine seconds. It then polls every
			// 500 ms until SDLMain.mainInit is true before clearing it, so the clear also lands
			// when the game was not yet initialized.
			new Thread(new Runnable(){ public void run(){
				
				try {
					// An interrupted sleep is ignored, so interruption shortens the wait but never
					// cancels the clear.
					Thread.sleep(9000);
				} catch (Exception e) {
				}
				
				while(SDLMain.mainInit == false){
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}

				SDLMain.mcSetFlags(506, 0);
			}}).start();
		}
		else {
			// When server settings are not awaited, the flag is cleared at once, but only if the
			// game is already initialized.
			if(SDLMain.mainInit){
				SDLMain.mcSetFlags(506, 0);
			}
		}

		// Read here, but appended to the query near the end.
		int game_type = SDLMain.GetGameType();

		final String android_id = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		// Values are joined with '&' and are not URL-encoded one by one. Only the final encrypted,
		// Base64-encoded string is URL-encoded.
		String res = "sid="+android_id;
		SharedPreferences sp_reg_send = SDLActivity.mSingleton.getSharedPreferences("MyCountry_reg_send", SDLActivity.mSingleton.MODE_PRIVATE);
		String param = sp_reg_send.getString("extended_info", null);
		// DPI is reported only while the extended_info marker is absent. A reply carrying cb_add
		// writes that marker as "done", after which DPI is no longer sent.
		if(param == null){
			DisplayMetrics dm = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			float xdpi = dm.xdpi;
			float ydpi = dm.ydpi;
			
			res += "&xdpi="+xdpi+"&ydpi="+ydpi;
		}
		// GetSetting_String is given "" as its default, so fbid is usually non-null and the key is
		// sent, possibly with an empty value.
		String fbid = SDLMain.GetSetting_String("fbid", "", "");
		if(fbid != null){
			res += "&fbid="+fbid;
		}

		String version = "";
		try {
			// If the package lookup throws, the stack trace is printed and the version key is left
			// out of the query.
			version = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0 ).versionName;

			res += "&version="+version;
		} catch (Exception e) {
	
			e.printStackTrace();
		}
		try {
			// Kept in its own try so that a failure here does not drop the version name already
			// appended.
			int versionCode = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0 ).versionCode;
			res += "&version_code="+Integer.toString(versionCode);
		} catch (Exception e) {
	
			e.printStackTrace();
		}
		
		
		SharedPreferences save = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", SDLActivity.mSingleton.MODE_PRIVATE);
		int MC_level = save.getInt("MC_level", 0);
		int MC_exp = save.getInt("MC_exp", 0);
		int MC_gd = save.getInt("MC_gd", 0);
		int MC_cb = save.getInt("MC_cb", 0);
		int MC_dm = save.getInt("MC_dm", 0);
		int MC_hr = save.getInt("MC_hr", 0);
		int MC_cc = save.getInt("MC_cc", 0);

		// Each pair is sent together or not at all. For example, level 5 with exp 0 sends neither
		// value; gold and cb balances follow the same rule.
		if(MC_level != 0 && MC_exp != 0){
			res += "&level="+MC_level+"&exp="+MC_exp;
		}
		if(MC_gd != 0 && MC_cb != 0){
			res += "&balance_gd="+MC_gd+"&balance_cb="+MC_cb;
		}
		if(MC_dm != 0){
			res += "&dm="+MC_dm;
		}
		if(MC_hr != 0){
			res += "&"+"stars="+MC_hr;
		}
		if(MC_cc != 0){
			res += "&"+"cc="+MC_cc;
		}

		// Only presence flags are sent for the guid and the secret. The secret's value never
		// enters the query, while the guid is appended in full when present.
		SharedPreferences mcSave = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", SDLActivity.mSingleton.MODE_PRIVATE);
		String guid = SDLActivity.mSingleton.getGUID();

		String secret = mcSave.getString("MC_secret", null);
		int have_guid = 0;
		int have_secret = 0;

		if(secret != null){
			have_secret = 1;
		}
		if(guid != null){
			have_guid = 1;
		}

		res += "&have_guid="+have_guid;
		res += "&have_secret="+have_secret;

		if(guid != null){
			res += "&guid="+guid;
		}

		String lang = "??";

		// If the locale lookup throws, the lang key is omitted rather than sent with the "??"
		// default.
		try {
			lang = Locale.getDefault().getLanguage();
			res += "&lang="+lang;
		} catch (Exception e) {

		}

		// Seconds since the epoch, using integer division of the millisecond clock.
		res += "&client_ts="+System.currentTimeMillis()/1000;

		res += "&game_type="+game_type;

		res += "&reset_num="+SDLMain.GetResetCount();
		
		// Sends the counter's current value and then increments it, so the first run reports
		// whatever mUpdateNum started at.
		res += "&update_num="+SDLMain.mUpdateNum;
		SDLMain.mUpdateNum++;

		// 999 is the "not set" sentinel for both billing values, and sentinel values are left out
		// of the query.
		int bill_support = LocalSettings.GetSetting("bill_support", 999);
		if(bill_support != 999){
			res += "&bill_support="+bill_support;
		}
		int bill_failed = LocalSettings.GetSetting("bill_failed", 999);
		if(bill_failed != 999){
			res += "&bill_failed="+bill_failed;
			// bill_failed is reset to the sentinel before the request is made. It therefore
			// appears in at most one query, even if that request fails.
			LocalSettings.SetSetting("bill_failed", 999);
		}

		res += "&sanity=1";
		
		// The whole query is encrypted as one string and logged in plain form just below.
		byte[] res_crypt = SDLMain.encrypt(res, "<encryption-key>");

		IntLog.d("MCdev3", "Sent to server: "+res);
		
		HttpClient httpclient = new DefaultHttpClient();
		// The encrypted bytes are Base64-encoded and then URL-encoded, so the single parameter a
		// carries the whole query.
		HttpGet httpget = new HttpGet("https://update.example/update.php?a="+URLEncoder.encode(SDLMain.encode64(res_crypt)));
		// The same encoded query is also passed to StaticAsyncHttpCall2.Request as a relative
		// path, before the direct request below is executed.
		StaticAsyncHttpCall2.Request("update.php?a="+URLEncoder.encode(SDLMain.encode64(res_crypt)));
		try {
			HttpResponse response;
			response = httpclient.execute(httpget);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The whole response body is buffered in memory before decoding.
			response.getEntity().writeTo(stream);
			byte[] response_bytes = stream.toByteArray();
			
			// The body is Base64 text. It is decoded and then passed through the same
			// SDLMain.encrypt call with the same key used for the request to recover the reply
			// bytes. A malformed body throws Base64DecoderException, which is handled at the end
			// of run.
			byte[] result = SDLMain.encrypt(Base64.decode(response_bytes, 0, response_bytes.length), "<encryption-key>");

			String ans = new String();
			int i;
			// Each byte becomes one char. Bytes of 0x80 or above are sign-extended into chars from
			// 0xFF80 up, so only single-byte ASCII comes through unchanged.
			for(i = 0; i < result.length; ++i){
					ans += (char)result[i];
			}

			// These locals collect results across the loop and are applied only after it. When a
			// key repeats, the last occurrence wins.
			boolean have_to_send_wt = false;
			int mcSetBonus_cb = 0;
			int mcSetBonus_gd = 0;
			// 0 means no forced update. 1 comes from force_update, and only while the value is
			// still 0. 2 comes from force_update_blocker and overrides 1 whatever the line order.
			int toCheckForce112Update = 0;

			// the answer can carry a new secret, so only its size is logged
			Log.d("MCdev3", "Got from server: "+ans.length()+" chars");
			try {
				// A single editor is shared by the branches, and each branch commits its own
				// write.
				SharedPreferences sp = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", SDLActivity.mSingleton.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();

				// The reply is a '|'-separated list of key=value entries, for example
				// "flag4=3|level_pay=1".
				String[] lines = ans.split("\\|");

				for(i = 0; i < lines.length; ++i){
					// Entries with no '=' or with more than one are skipped. split also drops
					// trailing empty strings, so an entry like "key=" gives one part and is
					// skipped too.
					String[] vals = lines[i].split("=");
					if(vals.length != 2){
						continue;
					}

					if(vals[0].equals("cb_add")){
						// A non-numeric value throws here and ends the loop through the outer
						// catch. The same holds for every parseInt in the branches below.
						int cb_add = Integer.parseInt(vals[1]);
						mcSetBonus_cb = cb_add;
						have_to_send_wt = true;
						SharedPreferences sp_reg = SDLActivity.mSingleton.getSharedPreferences("MyCountry_reg_send", SDLActivity.mSingleton.MODE_PRIVATE);
						SharedPreferences.Editor editor_reg = sp_reg.edit();
						// Each of the three registration markers is written as "done" only if it
						// is missing. After that, DPI is no longer added to the query.
						String reg_sended = sp_reg.getString("MyCountry_reg_send", null);
						if(reg_sended == null){
							editor_reg.putString("MyCountry_reg_send", "done");
						}
						reg_sended = sp_reg.getString("extended_info", null);
						if(reg_sended == null){
							editor_reg.putString("extended_info", "done");
						}
						reg_sended = sp_reg.getString("extended_info_version", null);
						if(reg_sended == null){
							editor_reg.putString("extended_info_version", "done");
						}
						editor_reg.commit();
					}
					else if(vals[0].equals("gd_add")){
						int gd_add = Integer.parseInt(vals[1]);
						mcSetBonus_gd = gd_add;
					}
					else if(vals[0].equals("flag4")){
						int flags = Integer.parseInt(vals[1]);
						editor.putInt("flag4", flags);
						editor.commit();
					}
					else if(vals[0].equals("url_game")){
						// A raw '=' inside a value would make the entry split into more than two
						// parts and be skipped, so these values arrive with '(' in its place. For
						// example, "a(1" becomes "a=1".
						SDLMain.URL_TO_CURRENT = vals[1].replace('(', '=');
					}
					else if(vals[0].equals("url_main")){
						SDLMain.URL_TO_MAIN = vals[1].replace('(', '=');
					}
					else if(vals[0].equals("url_sport")){
						SDLMain.URL_TO_SPORT = vals[1].replace('(', '=');
					}
					else if(vals[0].equals("debug_params")){
						SDLMain.sendSavedParams();
					}
					else if(vals[0].equals("log_level")){
						editor.putString("log_level", vals[1]); 
						editor.commit();
					}
					else if(vals[0].equals("level_pay")){
						editor.putInt("level_pay", Integer.parseInt(vals[1]));
						editor.commit();
					}
					else if(vals[0].startsWith("perk_cost_")){
						// Any key starting with perk_cost_ or perk_time_ is stored under its own
						// full name. For example, perk_cost_3=50 stores the int 50 under
						// "perk_cost_3".
						int val = Integer.parseInt(vals[1]);
						editor.putInt(vals[0], val);
						editor.commit();
					}
					else if(vals[0].startsWith("perk_time_")){
						int val = Integer.parseInt(vals[1]);
						editor.putInt(vals[0], val);
						editor.commit();
					}
					else if(vals[0].equals("flag20")){
						int flags = Integer.parseInt(vals[1]);
						editor.putInt("flag20", flags);
						editor.commit();
					}
					else if(vals[0].equals("sapphire_enable")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("sapphire_enable", flag);
						editor.commit();
					}
					else if(vals[0].equals("save")){
						int flag = Integer.parseInt(vals[1]);
						if(flag == 1){
							SDLMain.sendSave(false, 0);
						}
					}
					else if(vals[0].equals("notifications_enabled")){
						if(Integer.parseInt(vals[1]) == 0){
							SDLMain.SetNotificationEnabled(false);
						}
						else {
							SDLMain.SetNotificationEnabled(true);
						}
					}
					else if(vals[0].equals("server_ts")){
						SDLMain.SetServerTS(Integer.parseInt(vals[1]));
					}
					else if(vals[0].equals("transfer_save_to_server")){
						if(Integer.parseInt(vals[1]) == 1){
							IntLog.i("SDL", "transfer_save_to_server");
							SDLMain.sendSave(true, 0);
						}
					}
					else if(vals[0].equals("transfer_save_from_server")){
						if(Integer.parseInt(vals[1]) == 1){
							IntLog.i("SDL", "transfer_save_from_server");
							SDLMain.getSave(0);
						}
					}
					else if(vals[0].equals(("force_update"))){
						// Takes effect only while toCheckForce112Update is still 0, so it cannot
						// lower a 2 set by an earlier force_update_blocker.
						if(Integer.parseInt(vals[1]) == 1 && toCheckForce112Update == 0){
							toCheckForce112Update = 1;
						}
					}
					else if(vals[0].equals(("force_update_blocker"))){
						if(Integer.parseInt(vals[1]) == 1){
							toCheckForce112Update = 2;
						}
					}
					else if(vals[0].equals("new_guid")){
						// The new guid is written both to the MyCountry_guid preferences and
						// through SetSetting_String, and guidHas is then set.
						SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", SDLActivity.mSingleton.MODE_PRIVATE);
						SharedPreferences.Editor edit = settings.edit();
						edit.putString("MC_guid", vals[1]);
						edit.commit();
						SDLMain.SetSetting_String("MC_GAME_GUID", "", vals[1]);
						SDLMain.guidHas = true;
					}
					else if(vals[0].equals("new_secret")){
						SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", SDLActivity.mSingleton.MODE_PRIVATE);
						SharedPreferences.Editor edit = settings.edit();
						edit.putString("MC_secret", vals[1]);
						edit.commit();
					}
					else if(vals[0].equals("present")){
						// The value is two integers joined by '_', for example "4_10" gives 4 and
						// 10. A missing second part throws ArrayIndexOutOfBoundsException, which
						// ends the loop.
						String[] params = vals[1].split("\\_");
						SDLMain.mcAddPresent(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
					}
					else if(vals[0].equals("max_res_version4") || vals[0].equals("max_res_version_queit2")){
						// ignored
					}
					else if(vals[0].equals("bad_updates")){
						try {
							IntLog.d("MCdev2", "Ignoring version: "+vals[1]);
							
							// Empty entries leave 0 in their slot. For example, "12,,15" gives
							// {12, 0, 15}, while "12,15," gives a two-slot array because split
							// drops the trailing empty entry.
							String[] versions = vals[1].split("\\,");
							SDLMain.failedUpdateVersions = new int[versions.length];
							
							for(int j=0;j<versions.length;j++){
								if(!"".equals(versions[j])){
									SDLMain.failedUpdateVersions[j] = Integer.parseInt(versions[j]);
									IntLog.d("MCdev2", "Ignoring version: "+SDLMain.failedUpdateVersions[j]);
								}
							}
							
							// The raw string is also persisted as failed_versions. This runs only
							// if every entry parsed, since a bad entry jumps to the local catch
							// first.
							editor.putString("failed_versions", vals[1]);
							editor.commit();
							
							IntLog.d("MCdev2", "Ignoring version: "+vals[1]);
						}
						catch(Exception e){
							IntLog.d("MCdev2", "Ignoring version: "+e.toString());
						}
					}
					else if(vals[0].equals("sapphire_enable")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("sapphire_enable", flag);
						editor.commit();
					}
					else if(vals[0].equals("max_blog_version")){
						// The previous value is read before it is overwritten. Flag 130 is raised
						// only when the version grows; for example, stored 3 and received 5 sets
						// flag 130 to 1.
						int curr_val = sp.getInt("max_blog_version", 0);
						
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("max_blog_version", flag);
						editor.commit();
						
						if(curr_val < Integer.parseInt(vals[1])){
							SDLMain.mcSetFlags(130, 1);
						}
					}
					else if(vals[0].equals("special_window_transfer_save")){
						// Skipped while SDLActivity.mRestartAfterTransfer is set, and so is the
						// special_window branch below.
						if(!SDLActivity.mRestartAfterTransfer){
							IntLog.d("MCres", "got flag: special_window_transfer_save");
							SDLMain.mcSetFlags(130, 2);
						}
					}
					else if(vals[0].equals("special_window")){
						if(!SDLActivity.mRestartAfterTransfer){
							IntLog.d("MCres", "got flag: special_window");
							SDLMain.mcSetFlags(130, Integer.parseInt(vals[1]));
						}
					}
					else if(vals[0].equals("offerwall_enable")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("offerwall_enable", flag);
						editor.commit();
					}
					else if(vals[0].equals("more_games")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("more_games", flag);
						editor.commit();
					}
					else if(vals[0].equals("bless")){
						IntLog.d("MCdev3", "bless arrived");
						String[] vals_lower = vals[1].split("\\,");
						int x = Integer.parseInt(vals_lower[0]);
						int y = Integer.parseInt(vals_lower[1]);
						// The value is "x,y,guid,name". Only the low 32 bits of the guid are
						// passed on, split into two 16-bit halves.
						long blessGuid = Long.parseLong(vals_lower[2]);
						String name = vals_lower[3];
						// For example, guid 0x12345678 gives lo 0x5678 and hi 0x1234.
						IntLog.d("MCdev3", "Got new bless: "+vals[1]+" guid: "+blessGuid+" name: "+name+" lo/hi: "+(int)(blessGuid & 0xFFFF)+"/"+(int)((blessGuid >> 16) & 0xFFFF));
						SDLMain.mcSetBless(x, y, (int)(blessGuid & 0xFFFF), (int)((blessGuid >> 16) & 0xFFFF), name);
					}
					else if(vals[0].equals("pay_disable")){
						SDLMain.mcSetBillingDisabled(Integer.parseInt(vals[1]));
					}
					else if(vals[0].equals("server_message")){
						SDLMain.SendMessageToClient(vals[1]);
					}
					else if(vals[0].equals("gem_step")){
						editor.putInt("gem_step", Integer.parseInt(vals[1]));
						editor.commit();
					}
					else if(vals[0].equals("gem_step_info")){
						editor.putString("gem_step_info", vals[1]);
						editor.commit();
					}
					
					else if(vals[0].equals("bad_updates")){
						try {
							IntLog.d("MCdev2", "Ignoring version: "+vals[1]);
							
							String[] versions = vals[1].split("\\,");
							SDLMain.failedUpdateVersions = new int[versions.length];
							
							for(int j=0;j<versions.length;j++){
								if(!"".equals(versions[j])){
									SDLMain.failedUpdateVersions[j] = Integer.parseInt(versions[j]);
									IntLog.d("MCdev2", "Ignoring version: "+SDLMain.failedUpdateVersions[j]);
								}
							}
							
							editor.putString("failed_versions", vals[1]);
							editor.commit();
							
							IntLog.d("MCdev2", "Ignoring version: "+vals[1]);
						}
						catch(Exception e){
							IntLog.d("MCdev2", "Ignoring version: "+e.toString());
						}
					}
					else if(vals[0].equals("reset_gem_task")){
						SDLMain.mcSetFlags(129, Integer.parseInt(vals[1]));
					}
					else if(vals[0].equals("long_time_no_see")){
						SDLMain.mcSetFlags(131, Integer.parseInt(vals[1]));
					}
					else if(vals[0].equals("neighbours_enabled")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("neighbours_enabled", flag);
						editor.commit();
					}
					else if(vals[0].equals("mystery_enabled")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("mystery_enabled", flag);
						editor.commit();
					}
					else if(vals[0].equals("pay_chests")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("pay_chests", flag);
						editor.commit();
					}
					else if(vals[0].equals("timed_enabled")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("timed_enabled", flag);
						editor.commit();
					}
					else if(vals[0].equals("boxes_enabled")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("boxes_enabled", flag);
						editor.commit();
					}
					else if(vals[0].equals("tbuild_enabled")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("tbuild_enabled", flag);
						editor.commit();
					}
					else if(vals[0].equals("mystery_step_m")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("mystery_step_m", flag);
						editor.commit();
					}
					else if(vals[0].equals("timed_time_out")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("timed_time_out", flag);
						editor.commit();
					}
					else if(vals[0].equals("timed_time")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("timed_time", flag);
						editor.commit();
					}
					else if(vals[0].equals("timed_xp_mult")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("timed_xp_mult", flag);
						editor.commit();
					}
					else if(vals[0].equals("drop_last_item")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("drop_last_item", flag);
						editor.commit();
					}
					else if(vals[0].equals("drop_common")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("drop_common", flag);
						editor.commit();
					}
					else if(vals[0].equals("sport_expire")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("sport_expire", flag);
						editor.commit();
					}	
					else if(vals[0].equals("calendar_block")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("calendar_block", flag);
						editor.commit();
					}
					else if(vals[0].equals("christmas_gem")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("christmas_gem", flag);
						editor.commit();
					}
					else if(vals[0].equals("ruby_tasks")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("ruby_tasks", flag);
						editor.commit();
					}	
					else if(vals[0].equals("sdl_delay")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("sdl_delay", flag);
						editor.commit();
					}	
					else if(vals[0].equals("gem_active")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("gem_active", flag);
						editor.commit();
					}
					else if(vals[0].equals("foolsday_effects")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("foolsday_effects", flag);
						editor.commit();
					}
					else if(vals[0].equals("foolsday_effects_force")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("foolsday_effects_force", flag);
						editor.commit();
					}
					else if(vals[0].equals("notif_url")){
						// ignored
					}
					else if(vals[0].equals("kc")){
						SDLMain.mcSetFlags(735, 1);
					}
					else if(vals[0].equals("semail")){
						LocalSettings.SetSetting("send_email", vals[1]);
					}
					else if(vals[0].equals("friend_reqs_incoming")){
						int cnt = Integer.parseInt(vals[1]);
						// The count is parsed even when the game is not initialized, but it is
						// forwarded only when it is.
						if(SDLMain.mainInit){
							SDLMain.mcSet91Notif(cnt);
						}
					}
					else if(vals[0].equals("car_counters")){
						SDLMain.PushCarsCount(vals[1]);
					}
					else if(vals[0].equals("validator")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("validator", flag);
						editor.commit();
					}
					else if(vals[0].equals("block_save_send")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("block_save_send", flag);
						editor.commit();
					}
					else if(vals[0].equals("rewrite_user")){
						SDLMain.mRewriteUser = true;
					}
					else if(vals[0].equals("force_112")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("force_112", flag);
						editor.commit();
					}
					else if(vals[0].equals("ruby_x3")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("ruby_x3", flag);
						editor.commit();
					}	
					else if(vals[0].equals("filler_diff")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("filler_diff", flag);
						editor.commit();
					}
					else if(vals[0].equals("filler_en")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("filler_en", flag);
						editor.commit();
					}
					else if(vals[0].equals("filler_clear")){
						SDLMain.mcSetFlags(455, 1);
					}
					else if(vals[0].equals("relogin")){
						MCAccountManager.getInst().LogOut();
					}										
					else if(vals[0].equals("new_friends")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("new_friends", flag);
						editor.commit();
					}	
					else if(vals[0].equals("new_wt")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("new_wt", flag);
						editor.commit();
					}	
					else if(vals[0].equals("city_likes")){
						editor.putString("city_likes", vals[1]);
						editor.commit();
					}	
					else if(vals[0].equals("friend_bless_limit")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("friend_bless_limit", flag);
						editor.commit();
					}	
					else if(vals[0].equals("friend_bless_timeout")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("friend_bless_timeout", flag);
						editor.commit();
					}
					else if(vals[0].equals("reset_bless")){
						if(SDLMain.mainInit)
							SDLMain.mcSetFlags(950, 1);
					}
					else if(vals[0].equals("dis_lang")){
						editor.putString("dis_lang", vals[1]);
						editor.commit();
					}
					else if(vals[0].equals("quality_btn")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("quality_btn", flag);
						editor.commit();
					}
					else if(vals[0].equals("holliday_bless")){
						IntLog.d("MCdev3", "Got holliday bless: "+vals[1]);
						String[] params = vals[1].split("\\,");
						// This branch has its own try, so a bad holiday bless is logged and the
						// loop carries on with the next entry.
						try {
						SDLMain.mcPushHollidayBless(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
						}
						catch(Exception e){
							IntLog.d("MCdev3", "Exception on parsing holliday bless: "+e.getMessage());
						}
					}
					else if(vals[0].equals("dracula_bless_cnt")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("dracula_bless_cnt", flag);
						editor.commit();
					}
					else if(vals[0].equals("taipei_end")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("taipei_end", flag);
						editor.commit();
					}
					else if(vals[0].equals("dracula_time_diff")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("dracula_time_diff", flag);
						editor.commit();
					}
					else if(vals[0].equals("xmas_chest")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("xmas_chest", flag);
						editor.commit();
					}
					else if(vals[0].equals("perks_enabled2")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("perks_enabled2", flag);
						editor.commit();
					}
					else if(vals[0].equals("perks_delta")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("perks_delta", flag);
						editor.commit();
					}
					else if(vals[0].equals("max_level")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("max_level", flag);
						editor.commit();
					}
					else if(vals[0].equals("shnd_url")){
						editor.putString("shnd_url", vals[1]);
						editor.commit();
					}
					else if(vals[0].equals("dailycb_disabled")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("dailycb_disabled", flag);
						editor.commit();
					}
					else if(vals[0].equals("daily_friends")){
						SDLMain.mcSetFlags(503, Integer.parseInt(vals[1]));
						Log.d("fr_count", "mcSetFriendCount update: "+Integer.parseInt(vals[1]));
					}
					else if(vals[0].equals("daily_last_ts")){
						SDLMain.mcSetFlags(505, Integer.parseInt(vals[1]));
					}
					else if(vals[0].equals("dracula_drop_special")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("dracula_drop_special", flag);
						editor.commit();
					}
					else if(vals[0].equals("black_friday")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("black_friday", flag);
						editor.commit();
					}
					else if(vals[0].equals("day_now")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("day_now", flag);
						editor.commit();
					}
					else if(vals[0].equals("pack_1")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("pack_1", flag);
						editor.commit();
					}
					else if(vals[0].equals("pack_2")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("pack_2", flag);
						editor.commit();
					}
					else if(vals[0].equals("pack_3")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("pack_3", flag);
						editor.commit();
					}
					else if(vals[0].equals("pack_4")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("pack_4", flag);
						editor.commit();
					}
					else if(vals[0].equals("dracula_drop")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("dracula_drop", flag);
						editor.commit();
					}
					else if(vals[0].equals("save_online")){
						Neighbours.SaveMapToServer();
					}
					else if(vals[0].equals("no_task")){
						editor.putString("no_task", vals[1]);
						editor.commit();
					}
					else if(vals[0].equals("op")){
						editor.putString("op", vals[1]);
						editor.commit();
					}
					
					else if(vals[0].equals("snow_end")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("snow_end", flag);
						editor.commit();
					}
					else if(vals[0].equals("days_offset")){
						int flag = Integer.parseInt(vals[1]);
						editor.putInt("days_offset", flag);
						editor.commit();
					}
					else if(vals[0].equals("cal_upd")){
						editor.putString("cal_upd", vals[1]);
						editor.commit();
					}
					else if(vals[0].equals("payProcessBlock")){
						SDLActivity.processPayments = false;
					}
					else if(vals[0].equals("force_restart_game") && vals[1].equals("1")){
						SDLActivity.mSingleton.RestartGame();
					}
					
				}

				IntLog.d("MCdev", "updated settings from server");
				// Reached only when every entry was handled without throwing. Otherwise, values
				// already committed stay, the remaining entries are dropped, and the update time
				// is not recorded.
				SDLMain.SetLastSettingsUpdate(System.currentTimeMillis());
			}
			catch(Exception e){
				IntLog.d("MCdev3", e.toString());
				e.printStackTrace();
			}
			
			// The money log is sent only when the reply carried cb_add and the log holds records.
			if(have_to_send_wt && SDLActivity.moneyLog.HasRecords()){
				SDLMain.sendMoneyLog();
			}
			
			// Called even when no bonus arrived, in which case both amounts are 0.
			SDLMain.mcSetBonus(mcSetBonus_cb, mcSetBonus_gd);
			SDLMain.updateGameParameters();
			
			// The settings below are read back from storage rather than from this reply, so values
			// kept from earlier replies still apply when this one omits them.
			SharedPreferences sp = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", SDLActivity.mSingleton.MODE_PRIVATE);
			int payments = sp.getInt("level_pay", 0);
			// offerwall_enable defaults to enabled (1) when it was never stored, while more_games
			// defaults to 0.
			SDLMain.enableOfferwallMoney = SDLMain.GetSetting_Int("offerwall_enable", "MyCountry_flags", 1) == 1;
			SDLMain.enableMoreGames = (1 == sp.getInt("more_games", 0)) ? true : false;

			final int have_to_update = toCheckForce112Update;
			// Any stored level_pay other than 1, including a missing one, disables level payments.
			if(payments == 1){
				SDLMain.levelPaymentEnabled = true;
			}
			else {
				SDLMain.levelPaymentEnabled = false;
			}

			// Always sent, so a reply without either force key sets flag 255 back to 0.
			SDLMain.mcSetFlags(255, have_to_update);

			// gem_step_info is forwarded only when a value was stored at some point, while
			// gem_step always goes to flag 451, with 0 when it is missing.
			String gem_step = sp.getString("gem_step_info", null);
			if(gem_step != null){
				SDLMain.SendGemStep(gem_step);
			}
			int gem_step_int = sp.getInt("gem_step", 0);
			SDLMain.mcSetFlags(451, gem_step_int);
			Log.d("MCdev3", "Pushing params to game");

				SDLMain.PushOverrideParams();

			// mUpdating is cleared here on success and in each catch below. An exception of
			// another type skips all of these resets.
			SDLMain.mUpdating = false;
		}
		catch (ClientProtocolException e) {
			IntLog.w("MCdev3", "ClientProtocolException");
			e.printStackTrace();
			SDLMain.mUpdating = false;
		}
		catch (IOException e) {
			IntLog.w("MCdev3", "IOException");
			e.printStackTrace();
			// Unlike the other failures, a network IOException also resets the server timestamp to
			// 0.
			SDLMain.SetServerTS(0);
			SDLMain.mUpdating = false;
		}
		catch (Base64DecoderException e) {
			// A malformed reply body leaves every setting untouched, because decoding fails before
			// any entry is parsed.
			IntLog.w("MCdev3", "Base64DecoderException");
			SDLMain.mUpdating = false;
		}
	}
}
