/*
 * Keeps a queue of scheduled local notifications, turns it into AlarmManager alarms, saves it to a
 * private file and shows each notification when its alarm broadcast arrives. AddNotification
 * appends entries to mCurrentNotifs and moves past-due repeating ones forward. FlushNotifications
 * cancels the alarms from the last flush, registers one alarm per queued entry aimed at
 * BillingReceiver and then writes the queue to disk. LoadNotifications, also run through
 * OnRebooted, rebuilds the queue from that file, and OnReceive builds and posts the notification
 * from the broadcast's extras. All state lives in two static lists shared by every caller.
 */
package com.elravo.mycountry2020;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class StatusBarNotifications 
{
	/**
	 * Header values written as the first two characters of the save file; LoadNotifications
	 * ignores the file when either differs, so changing the record layout means changing VERSION.
	 */
	public static int 	MAGIC 	= 123;
	public static int 	VERSION = 2;
	public static String TAG = "notifbuf";
	/**
	 * PendingIntents registered by the last FlushNotifications, kept so they can be cancelled
	 * before the next flush or a clear.
	 */
	public static List<PendingIntent> mCurrentAlarms = new LinkedList<PendingIntent>();
	/**
	 * Queued entries in insertion order, which is also the order of records in the save file.
	 */
	public static LinkedList<StatusNotif> mCurrentNotifs = new LinkedList<StatusNotif>();
	
	/**
	 * Queues one entry due showIn seconds from now, but schedules nothing until FlushNotifications
	 * runs. repeat is 0 for once, 1 daily, 2 weekly, 3 every 30 days; a stackID above zero becomes
	 * the notification ID in OnReceive.
	 */
	public static void AddNotification(String text, int type, int showIn, int repeat, int sound, int stackID)
	{	
		StatusNotif noti = new StatusNotif();
		noti.mText		= text;
		noti.mType		= type;
		// The long multiplier keeps large showIn values from overflowing int.
		noti.mTime		= System.currentTimeMillis() + showIn*1000L;
		noti.mRepeat	= repeat;
		noti.mSound		= sound;
		noti.mStackID	= stackID;
		
		if(noti.mTime < System.currentTimeMillis())
		{
			long old = noti.mTime;
			IntLog.d(TAG, "Correcting time for notif");
			// A past-due one-shot entry is dropped rather than fired late.
			if(noti.mRepeat == 0)
			{
				IntLog.d(TAG, "Ignoring");
				return;
			}
			
			long diff = 0;
			if(noti.mRepeat == 1)
				diff += (86400 * 1000);
			if(noti.mRepeat == 2)
				diff += (86400 * 1000 * 7);
			// 30 days in milliseconds is about 2.59 billion, above the int range, hence the long
			// literal; the daily and weekly periods still fit in int.
			if(noti.mRepeat == 3)
				diff += (86400L * 1000 * 30);
			
			// Shift forward by whole repeat periods, giving up after 100 steps
			int counter = 0;
			// Example: a daily entry due 2.5 days ago moves forward three days and fires in half a
			// day. The cap is hit when more than 99 periods are needed, and for a repeat value
			// other than 1 to 3 the step is zero, so a past-due entry of that kind is dropped
			// here.
			while(noti.mTime < System.currentTimeMillis())
			{
				noti.mTime += diff;
				if(++counter >= 100)
				{
					IntLog.d(TAG, "Ignoring - too far");
					return;
				}
			}
			IntLog.d(TAG, "Corrected!");
		}
		
		// There is no duplicate check, so adding the same text twice queues two alarms.
		mCurrentNotifs.add(noti);
		IntLog.d(TAG, "Add notif: " + (noti.mTime - System.currentTimeMillis()) + " / " + noti.mStackID + " / " + noti.mType + " / " + noti.mRepeat + " / " + noti.mSound + " / " + noti.mText);
	}
	
	public static void ClearAlarmManager(Context parent)
	{
		AlarmManager manager = GetManager(parent);
		// Each cancel is tried on its own and failures are ignored, so one bad entry does not stop
		// the rest; the list is emptied regardless.
		for(PendingIntent pending: mCurrentAlarms)
			try {
				manager.cancel(pending);
				pending.cancel();				
			}
			catch(Exception e) { }
				
		mCurrentAlarms.clear();
		
		IntLog.d(TAG, "Cleared alarms");
	}
	
	public static void ClearNotifications(Context parent)
	{
		// Cancels the alarms this process registered as well as emptying the queue.
		ClearAlarmManager(parent);
		mCurrentNotifs.clear();
		
		IntLog.d(TAG, "Cleared notifs");
	}
	
	/**
	 * Shows a debug dialog listing queued entries, soonest first, with time left, stack ID and
	 * text.
	 */
	public static void DebugAlert()
	{
		// Sorting a shallow copy leaves the queue's insertion order, and so the save order,
		// unchanged.
		List<StatusNotif> copy = (List<StatusNotif>) mCurrentNotifs.clone();
		Collections.sort(copy, new Comparator<StatusNotif>() 
		{
            public int compare(StatusNotif f1, StatusNotif f2)
            {
                // Compares the longs directly instead of subtracting them, whose int cast could
                // flip the sign.
                return f1.mTime < f2.mTime ? -1 : f1.mTime > f2.mTime ? +1 : 0;
            }
        });
		
		String message = "";
		for(StatusNotif noti : copy)
		{
			message += FormatTime((noti.mTime - System.currentTimeMillis())/1000);
			message += "(";
			message += noti.mStackID;
			message += ") - ";
			message += noti.mText;
			message += "\n\n";
		}
		IntLog.d(TAG, message);
		
		final String notifs = message;
		Thread t = new Thread(new Runnable() 
        {
        	public void run() 
	    	{
	    		try 
	    		{
	    			IntLog.d(TAG, "Waiting 5 seconds");
	    			// The wait runs on its own thread; the dialog itself has to be created on the
	    			// UI thread, hence runOnUiThread.
	    			Thread.sleep(5000);
					IntLog.d(TAG, "Showing notif");
		    		
		    		SDLActivity.mSingleton.runOnUiThread(new Runnable()
			        {
			            public void run()
			            {
			            	IntLog.d(TAG, "Showing notif right thread");
			         			         
			        		// Built on the application context, which has no activity window, so
			        		// the window type is set to a system alert before show().
			        		AlertDialog alertDialog 	= new AlertDialog.Builder(SDLActivity.mSingleton.getApplicationContext()).setTitle("Notifications").setMessage(notifs).create();
			        		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			        		alertDialog.show();
			        		
			        		IntLog.d(TAG, "Showed");
			            }
			        });	    			
	    		}
	    		catch(Exception e)
	    		{
	    			IntLog.d(TAG, "Breaked");
	    		}
	    	}
	    });
		t.start();
	}
	
	@SuppressWarnings("deprecation")
	public static void	FlushNotifications(Context parent)
	{
		// Cancels the alarms from the last flush first, so entries no longer queued stop firing.
		if(mCurrentAlarms.size() > 0)
			ClearAlarmManager(parent);
		
		IntLog.d(TAG, "Flushing notifs: " + mCurrentNotifs.size());
		
		// With the sas_fix_notifs setting at 1, its default here, request codes run 102, 103 and
		// on, giving each entry a distinct PendingIntent; otherwise all use 101.
		int pendingID 		= 101;
		AlarmManager manager 		= GetManager(parent);
		for(StatusNotif noti : mCurrentNotifs)
		{
			// Alarms are delivered as broadcasts to BillingReceiver with ACTION_SEND_NOTIFICATION;
			// the extras carry what OnReceive reads back.
			Intent i = new Intent(parent, BillingReceiver.class);
			
			if(SDLMain.GetSetting_Int("sas_fix_notifs", "", 1) == 1)
				++pendingID;
			
			i.setAction(BillingReceiver.ACTION_SEND_NOTIFICATION);
			i.putExtra("notif", true);
			i.putExtra("notif_text", noti.mText);
			i.putExtra("notif_type", noti.mType);
			i.putExtra("notif_sound", noti.mSound);
			i.putExtra("notif_stack", noti.mStackID);
			// A repeating alarm sends its intent again each period, so only a single alarm's may be one-shot.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(parent, pendingID, i, (noti.mRepeat == 0 ? PendingIntent.FLAG_ONE_SHOT : 0) | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			long	time		= noti.mTime;
			
			// repeat 0 sets one alarm at the exact time; 1, 2 and 3 repeat every day, week or 30
			// days from that first time.
			if(noti.mRepeat == 0)
				manager.set(AlarmManager.RTC_WAKEUP, noti.mTime, pendingIntent);
			if(noti.mRepeat == 1)
				manager.setRepeating(AlarmManager.RTC_WAKEUP, time, (86400 * 1000), pendingIntent);
			if(noti.mRepeat == 2)
				manager.setRepeating(AlarmManager.RTC_WAKEUP, time, (86400 * 1000 * 7), pendingIntent);
			if(noti.mRepeat == 3)
				manager.setRepeating(AlarmManager.RTC_WAKEUP, time, (86400L * 1000 * 30), pendingIntent);
			
			IntLog.d(TAG, "Added exact notif at: " + noti.mRepeat + " / " + noti.mTime + " / " + System.currentTimeMillis() + " / " + (noti.mTime - System.currentTimeMillis()));
			
			mCurrentAlarms.add(pendingIntent);
		}
		
		// Saving after scheduling keeps the file in step with the alarms just set.
		SaveNotifications(parent);
	}
	
	/**
	 * Formats seconds as days, hours and minutes, leaving out leading units: 90061 gives "1d 1h
	 * 1m", 3700 gives "1h 1m", 59 gives "0m".
	 */
	public static String FormatTime(long seconds)
	{
		String result	= "";
		if(seconds > 86400)
			result += (seconds/86400 + "d ");
		if(seconds > 3600)
			result += ((seconds%86400)/3600 + "h ");
		result += ((seconds%3600)/60 + "m");
		return result;
	}
	
	public static AlarmManager GetManager(Context parent)
	{
		return (AlarmManager) parent.getSystemService(parent.ALARM_SERVICE);
	}
	
	/**
	 * Rebuilds the queue from notifications.bin, replacing whatever was queued; it sets no alarms
	 * itself, which come from the next FlushNotifications.
	 */
	public static void LoadNotifications(Context parent)
	{
		IntLog.d(TAG, "Loading notifs");
		
		// Clearing first cancels this process's alarms too, so a failed load leaves an empty
		// queue.
		ClearNotifications(parent);
		
		try
		{
			// A missing file throws and ends in the catch below.
			FileInputStream input 		= parent.openFileInput("notifications.bin");
			if(input == null)
			{
				IntLog.d(TAG, "Can't read notifications - can't open file");
				return;
			}
			
			BufferedReader reader		= new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8").newDecoder()));
			// The header is three single characters, as SaveNotifications writes them with
			// write(int): magic, version, then the entry count.
			int magic					= reader.read();
			if(magic != MAGIC)
			{
				IntLog.d(TAG, "Can't read notification queue - wrong magic");
				reader.close();
				return;
			}
			int version					= reader.read();
			if(version != VERSION)
			{
				IntLog.d(TAG, "Can't read notification queue - wrong version");
				return;
			}
			
			int count					= reader.read();
			IntLog.d(TAG, "Reading queue with " + count + " entities");
			// Six lines per entry, in the order SaveNotifications writes them; a parse error stops
			// the loop, but entries added before it stay queued.
			for(int t = 0; t < count; ++t)
			{	
				String text				= reader.readLine();
				int type				= Integer.parseInt(reader.readLine());
				int repeat				= Integer.parseInt(reader.readLine());
				int sound				= Integer.parseInt(reader.readLine());
				long time				= Long.parseLong(reader.readLine());
				int stack				= Integer.parseInt(reader.readLine());

				// AddNotification expects the delay in seconds
				int delay				= ((int)((time - System.currentTimeMillis()) / 1000));
				
				// Going through AddNotification reapplies its past-due handling: a one-shot entry
				// whose time has passed is dropped, a repeating one moves forward.
				AddNotification(text, type, delay, repeat, sound, stack);
			}
			
			IntLog.d(TAG, "Readed queue with " + mCurrentNotifs.size() + " entities");
			reader.close();
		}
		catch(Exception e)
		{
			IntLog.d(TAG, "Can't load notifs");
		}
	}
	
	public static void OnRebooted(Context parent)
	{
		IntLog.d(TAG, "Boot completed, loading notifs");
		
		LoadNotifications(parent);
	}
	
	/**
	 * Posts the notification for one alarm broadcast, using the extras FlushNotifications packed
	 * and the app's label as title.
	 */
	public static void OnReceive(Context parent, Intent intent)
	{
		// Read through the receiver's context: the alarm may fire while the game is not running.
		if(parent.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("local_notif", 1) == 0)
			IntLog.d(TAG, "Ignoring notif - notifications disabled");
		else
		{
			String title		= parent.getApplicationInfo().loadLabel(parent.getPackageManager()).toString();
			String mainText		= intent.getStringExtra("notif_text");
			int stackID			= intent.getIntExtra("notif_stack", -1);
			IntLog.d(TAG, "Showing text: " + System.currentTimeMillis() + " / " + mainText);
			

			int soundType		= intent.getIntExtra("notif_sound", 0);
			
			Intent showActivity = new Intent(Intent.ACTION_MAIN);
			showActivity.setClass(parent.getApplicationContext(), SDLActivity.class);
			// Tapping any of these notifications opens SDLActivity; request code 0 with
			// FLAG_UPDATE_CURRENT makes them all share one PendingIntent.
			PendingIntent callIntent = PendingIntent.getActivity(parent, 0, showActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			NotificationManager nM = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
			// The ID comes from text plus title, so a later notification with the same text
			// replaces the shown one; a stack ID above zero overrides it, so entries sharing that
			// ID replace each other.
			int id = new StringBuffer().append(mainText).append(title).toString().hashCode();
			if(stackID > 0)
				id = stackID;
			
			// Before API 11 there is no Notification.Builder, so the notification is filled in
			// field by field with a two-line system layout.
			if(Build.VERSION.SDK_INT < 11)
			{
				@SuppressWarnings("deprecation")
				Notification notif = new Notification(R.drawable.icon_notif, mainText, System.currentTimeMillis() + 1000);
				PackageManager pm = parent.getPackageManager();
				try
				{
					// Vibration is added only when the vibrate permission lookup succeeds; if it
					// throws, only lights are used.
					pm.getPermissionInfo(android.Manifest.permission.VIBRATE, PackageManager.GET_PERMISSIONS);
					notif.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
				} catch(Exception ex)
				{
					notif.defaults = Notification.DEFAULT_LIGHTS;
				}
				
				notif.contentIntent = callIntent;
				RemoteViews v = new RemoteViews(parent.getPackageName(), android.R.layout.two_line_list_item);
				v.setTextViewText(android.R.id.text1, title);
				v.setTextViewText(android.R.id.text2, mainText);
				notif.contentView = v;
				notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
				

				// Sound types 2 and 1 each pick their own raw resource; every other value gets the
				// third one.
				if(soundType == 2)
					notif.sound = Uri.parse("android.resource://" + parent.getPackageName() + "/2131165187");
				else if(soundType == 1)
					notif.sound = Uri.parse("android.resource://" + parent.getPackageName() + "/2131165186");
				else
					notif.sound = Uri.parse("android.resource://" + parent.getPackageName() + "/2131165185");


				nM.notify(id, notif);
			}
			else
			{
				
				Notification.Builder builder;
				builder = new Notification.Builder(parent).setSmallIcon(R.drawable.icon_notif).setContentText(mainText);
	
				builder.setContentTitle(title);
				
				
				PackageManager pm = parent.getPackageManager();
				try
				{
					pm.getPermissionInfo(android.Manifest.permission.VIBRATE, PackageManager.GET_PERMISSIONS);
					builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				} catch(Exception ex)
				{
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				}				
				
				
				builder.setContentIntent(callIntent);				
				builder.setAutoCancel(true);
				

				if(soundType == 2)
					builder.setSound(Uri.parse("android.resource://" + parent.getPackageName() + "/2131165187"));
				else if(soundType == 1)
					builder.setSound(Uri.parse("android.resource://" + parent.getPackageName() + "/2131165186"));
				else
					builder.setSound(Uri.parse("android.resource://" + parent.getPackageName() + "/2131165185"));

				// From API 26 a notification shows only on a channel, and the channel's sound is
				// the one played, so each sound gets its own channel.
				if(Build.VERSION.SDK_INT >= 26)
				{
					NotificationChannel channel = new NotificationChannel("notif_sound" + soundType, title, NotificationManager.IMPORTANCE_DEFAULT);
					// build() is called here only to read back the sound URI just set on the
					// builder.
					channel.setSound(builder.build().sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
					nM.createNotificationChannel(channel);
					builder.setChannelId(channel.getId());
				}
				
				// build() exists from API 16; older versions use getNotification().
				if(Build.VERSION.SDK_INT < 16)
				{
					Notification notification = builder.getNotification();
					nM.notify(id, notification);
				}
				else 
				{
					Notification notification = builder.build();
					nM.notify(id, notification);
				}
			}
		}
	}
	
	/**
	 * Writes the whole queue to notifications.bin, replacing the earlier file.
	 */
	public static void SaveNotifications(Context parent)
	{
		IntLog.d(TAG, "Saving notifs");
		
		try
		{
			BufferedWriter writer		= new BufferedWriter(new OutputStreamWriter(parent.openFileOutput("notifications.bin", parent.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder()));
			// Each write(int) here emits a single character, read back by reader.read() in
			// LoadNotifications.
			writer.write(MAGIC);
			writer.write(VERSION);
			writer.write(mCurrentNotifs.size());
			int count					= 0;
			for(StatusNotif noti : mCurrentNotifs)
			{	
				writer.write(noti.mText);
				writer.newLine();
				writer.write(Integer.toString(noti.mType));
				writer.newLine();
				writer.write(Integer.toString(noti.mRepeat));
				writer.newLine();
				writer.write(Integer.toString(noti.mSound));
				writer.newLine();
				// The due time is stored as an absolute millisecond value so a later load can work
				// out the remaining delay.
				writer.write(Long.toString(noti.mTime));
				writer.newLine();
				writer.write(Integer.toString(noti.mStackID));
				writer.newLine();
				++count;
			}
			IntLog.d(TAG, "Saved notifs: " + count);
			writer.close();
		}
		catch(Exception e)
		{
			// Errors are only logged; the queue in memory and the alarms stay as they were.
			IntLog.d(TAG, "Can't save notification queue: " + e.toString());
		}
	}
}
