/*
 * Writes each startup step to the "loadstep" file, so a crash during loading leaves the last step
 * on disk. GameBeforeInit runs on the next launch: if the recorded step is not the final one, it
 * reports that step with version and GUID, then deletes the file. If the file is missing, the
 * thrown exception skips everything silently.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CrashStats {

	protected static FileOutputStream os = null;
	/**
	 * Writing this step marks loading as finished and closes the stream.
	 */
	protected static int LAST_LOAD_STEP = 1024;
	
	public static void GameBeforeInit()
	{
		try
		{
			FileInputStream fis = SDLActivity.mSingleton.openFileInput("loadstep");
			
			int lastStep = 0;
			try 
			{
				// Reads ints until the file is exhausted, so lastStep ends up as the last complete
				// value written.
				while(fis.available() > 0)
				{
					lastStep = AutoUpgrade.ReadInt(fis);
				}
			} catch (Exception e)
			{
			}
			fis.close();
			
			// A report is sent only for a positive step that is neither the final step nor 62.
			if ((lastStep != LAST_LOAD_STEP) && (lastStep > 0) && (lastStep != 62))
			{
				// send error...
				
				IntLog.d("OFFER", "Failed at step: " + lastStep);
				
				String ver = "unk";
				try
				{
					ver = SDLActivity.mSingleton.getPackageManager().
							getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionName;
				} catch(Exception e)
				{
				}
				
				String thisUserGUID = "";
				try
		        {
		            SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
		            thisUserGUID = SDLActivity.mSingleton.getGUID();
		        } catch(Exception e)
		        {
		        }
				
				String reportApiUrl = "http://game-server.example/loading_step.php?step=" + 
						lastStep + "&ver=" + ver + "&guid=" + thisUserGUID;
				
				StaticAsyncHttpCall2.Request(reportApiUrl);
				IntLog.d("OFFER", "Reported crash at: " + reportApiUrl);
				// Blocks the calling thread for four seconds before the record is deleted.
				Thread.sleep(4000);
				
				// clear error
				SDLActivity.mSingleton.deleteFile("loadstep");
			}
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Synchronized so concurrent steps share the one lazily opened stream. Each value is flushed
	 * right away so it survives a crash.
	 */
	synchronized public static void LoadStepNow(int step)
	{
		try
		{
			if (os == null)
			{
				os = SDLActivity.mSingleton.openFileOutput("loadstep", Context.MODE_PRIVATE);
			}
			AutoUpgrade.WriteInt(os, step);
			os.flush();
	    } catch (Exception e)
	    {
	    	IntLog.d("OFFER", e.toString());
	    }
		
		if (step == LAST_LOAD_STEP)
		{
			try
			{
				os.close();
				os = null;
			} catch (Exception e)
			{
			}
		}
	}
}
