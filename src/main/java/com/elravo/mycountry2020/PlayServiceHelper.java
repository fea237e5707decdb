/*
 * Connects the game to Google Play Games through one static GameHelper and offers static calls for
 * events, achievements, leaderboards, sign-in and auth tokens. Init must run first: it creates the
 * helper, registers a fresh instance of this class as its listener, and stores the activity used
 * by OnStart and the Show methods. Most calls return silently when the helper is missing or not
 * signed in. Sign-in results reach the native side through SDLMain settings and
 * SDLMain.mcSetFlags(1026, ...), which is set to 2 after success and to 1 after failure or
 * sign-out.
 */
package com.elravo.mycountry2020;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.elravo.gic2.GIC20;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

import java.io.IOException;

public class PlayServiceHelper
    implements GameHelper.GameHelperListener{ 
	
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_ALL = 11;
    
    private static SDLActivity mActivity;
    private static GameHelper mHelper;
    
    /**
     * Client mask passed to GameHelper in Init; changing it only has an effect before Init runs.
     */
    protected static int mRequestedClients = CLIENT_GAMES;
    
    
    public static int RC_SIGN_IN = 14318;
    
    /**
     * True from Init until the first OnStart that finds a helper.
     */
    public static boolean mFirstStart = true;
    
    public static boolean aReported = false;
    
    /**
     * Increments the event by 1; when not signed in, the increment is dropped.
     */
    public static void Event(String event_id)
    {
    	if (mHelper == null || !mHelper.isSignedIn())
    		return;
    	
    	IntLog.d("GPS","Event: " + event_id);
    	
    	Games.Events.increment(mHelper.getApiClient(), event_id, 1);
    }
    
    /**
     * Fetches an ID token for the account from SDLMain.jni_GetGoogleID on a new thread, because
     * GoogleAuthUtil.getToken blocks and may not run on the main thread. On success the token is
     * saved under gtok, GIC20.OnDeviceChange runs, and then SDLMain.GotUserAndToken receives the
     * name and token. Any exception instead sends empty strings to GotUserAndToken.
     */
    public static void GetActiveProfileToken()
    {
    	IntLog.d("GPS", "Trying to get user and token");
    	
    	new Thread(new Runnable() {
    	    public void run() {
    	    	String accountName = SDLMain.jni_GetGoogleID();
    			
    			IntLog.d("GPS", "Started thread for: " + accountName);
    			
    			try {
    				
    				String token = GoogleAuthUtil.getToken(SDLActivity.mSingleton, accountName, "audience:server:client_id:" + "WEB_CLIENT_ID_PLACEHOLDER");
    				
    				SDLMain.SetSetting_String("gtok", "", token);
    				GIC20.OnDeviceChange();
    				
    				SDLMain.GotUserAndToken(accountName, token);
    	    		
    	    		IntLog.d("GPS", "Trying to play with: " + accountName);
    			}
    			catch (Exception e) {
    				IntLog.d("GPS", "Can't get user - some exception: " + e.getMessage());
    	    		e.printStackTrace();
    	    		
    	    		SDLMain.GotUserAndToken("", "");
    	    		Report(-1,"");
    			}
    	    	
    	}
    	}).start();
    }
    
    /**
     * Synchronous variant that returns the token, or an empty string on the caught auth, I/O and
     * no-account errors. Because the call blocks, callers must be off the main thread.
     */
    public static String GetToken()
    {
    	try {
	    	return GoogleAuthUtil.getToken(SDLActivity.mSingleton, SDLMain.jni_GetGoogleID(), "audience:server:client_id:" + "WEB_CLIENT_ID_PLACEHOLDER");
    	}
    	catch (UserRecoverableAuthException e) {
            IntLog.d("GPS", "GetToken: UserRecoverableAuthException" + e.getMessage());
        } catch (IOException transientEx) {
            // network or server error
        	IntLog.d("GPS", "GetToken: IOException" + transientEx.getMessage());
        } catch (GoogleAuthException authEx) {
        	IntLog.d("GPS", "GetToken: GoogleAuthException" + authEx.getMessage());
        } catch (IllegalArgumentException noAccountEx) {
        	// no Google account chosen yet: the name is empty
        }
    	return "";
    }
    
    /**
     * Unlocks the achievement only when signed in; GiveAchivementNow behaves the same but logs the
     * case it skips.
     */
    public static void GiveAchivement(String what)
    {
    	if (mHelper == null || !mHelper.isSignedIn())
    		return;
    	
    	IntLog.d("GPS","Giving achivement: " + what);
    	
    	Games.Achievements.unlock(mHelper.getApiClient(), what);
    }
    
    
    public static void GiveAchivementNow(String what)
    {
    	if (mHelper == null)
    		return;
    		
    	if (!mHelper.isSignedIn()) {
    		IntLog.d("GPS","Giving achivement in future: " + what);
    		return;
    	}
    		
    	IntLog.d("GPS","Giving achivement now: " + what);
    	
    	Games.Achievements.unlock(mHelper.getApiClient(), what);
    }

    
    /**
     * Creates the GameHelper with mRequestedClients and zero automatic sign-in attempts, so
     * signing in waits for SignIn, SignInOut or StartSignin. Stats load right away only if the
     * helper already reports that it is signed in.
     */
    public static void Init(SDLActivity activity)
    {
    	IntLog.d("GPS","Starting google play services");
    	
    	mActivity = activity;
    	
    	mFirstStart = true;
    	
    	mHelper = new GameHelper(activity, mRequestedClients);
    	mHelper.enableDebugLog(false);
    	        		
		mHelper.setMaxAutoSignInAttempts(0);
        
        // The listener is a new instance, but its callbacks use only static state, so nothing here
        // needs to keep a reference to it.
        mHelper.setup(new PlayServiceHelper());
        
        IntLog.d("GPS","Started");
        
        if (IsSigned())
        	LoadStats();
    }
    
    public static boolean IsSigned() {
    	if (mHelper != null)
    		return mHelper.isSignedIn();
    	else
    		return false;
    }
	
	
	/**
	 * Requires Init, because it reads mHelper.mGoogleApiClient without a null check; the true
	 * argument forces a fresh load. Churn and spend probabilities are stored as text settings, so
	 * a churn of 0.25f is saved as 0.25.
	 */
	public static void LoadStats() {
	    IntLog.d("GPS","Loading Stats");
	    
	    Games.Stats.loadPlayerStats(mHelper.mGoogleApiClient, true).setResultCallback(
	            new ResultCallback<Stats.LoadPlayerStatsResult>() {
	                @Override
	                public void onResult(Stats.LoadPlayerStatsResult result) {
	                    Status status = result.getStatus();
	                    if (status.isSuccess()) {
	                        PlayerStats stats = result.getPlayerStats();
	                                
	                        if (stats != null) {
	                            IntLog.d("GPS","Player stats loaded");
	                            IntLog.d("GPS","getAverageSessionLength: " + stats.getAverageSessionLength());
	                            IntLog.d("GPS","getChurnProbability: " + stats.getChurnProbability());
	                            IntLog.d("GPS","getDaysSinceLastPlayed: " + stats.getDaysSinceLastPlayed());
	                            IntLog.d("GPS","getNumberOfPurchases: " + stats.getNumberOfPurchases());
	                            IntLog.d("GPS","getNumberOfSessions: " + stats.getNumberOfSessions());
	                            IntLog.d("GPS","getSessionPercentile: " + stats.getSessionPercentile());
	                            IntLog.d("GPS","getSpendPercentile: " + stats.getSpendPercentile());
	                            IntLog.d("GPS","getSpendProbability: " + stats.getSpendProbability());
	                            
	                            SDLMain.SetSetting_String("pchurn", "", Float.toString(stats.getChurnProbability()));
                            	SDLMain.SetSetting_String("pspend", "", Float.toString(stats.getSpendProbability()));
	                        } else {
	                            IntLog.d("GPS","Loaded ok, but no stats yet");
	                        }
	                    } else {
	                    	IntLog.d("GPS","Failed to fetch Stats Data status: "
	                               + status.getStatusMessage());
	                    }
	                }
	            }
	    );
	}
    
    /**
     * Passes activity results, including those from the Show methods, to the helper; before Init
     * they are ignored.
     */
    public static void OnActivityResult(int requestCode, int responseCode, Intent intent) {
    	if (mHelper != null)
    		mHelper.onActivityResult(requestCode, responseCode, intent);
    }
    
    /**
     * Sets mConnectOnStart before onStart so the helper connects on every start, then clears
     * mFirstStart; OnStop is its counterpart.
     */
    public static void OnStart()
    {
    	if (mHelper != null) {
    		mHelper.mConnectOnStart = true;
    		mHelper.onStart(mActivity);
    		
    		mFirstStart = false;
    	}
    }
    
    public static void OnStop()
    {
    	if (mHelper != null)
    		mHelper.onStop();
    }
    
    public static void PostToLB(int score)
    {
    	if (mHelper == null || !mHelper.isSignedIn())
    		return;
    	
    	Games.Leaderboards.submitScore(mHelper.getApiClient(), "LEADERBOARD_ID_PLACEHOLDER", score);
    }
    
    public static void Report(int gravity,String msg)
    {
    }
    
    public static void ShowAchievements() {
    	// Has no null check, so Init must have run; the result comes back with request code 10901
    	// through OnActivityResult.
    	mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),10901);
    }
    
    public static void ShowLeaderboards() {
    	mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), "LEADERBOARD_ID_PLACEHOLDER"),10900);
    }
    
    public static void SignIn() {
    	if (mHelper != null) {
    		if (!mHelper.isSignedIn())
    			StartSignin();
    	}
    }
    
    /**
     * Toggles the state: a signed-in user is signed out and flag 1026 is set to 1; otherwise an
     * interactive sign-in starts.
     */
    public static void SignInOut() {
    	if (mHelper != null) {
    		if (mHelper.isSignedIn()) {
    			mHelper.signOut();
    			SDLMain.mcSetFlags(1026,1);
    		}
    		else {
    			StartSignin();
    		}
    	}
    }
    
    public static void SignOut() {
    	if (mHelper != null && mHelper.isSignedIn()) {
			mHelper.signOut();
			SDLMain.mcSetFlags(1026,1);
		}
    }
    
    /**
     * Needs Init first, because unlike SignIn it uses mHelper without a null check.
     */
    public static void StartSignin()
    {
    	mHelper.beginUserInitiatedSignIn();
    }
    
    public void onSignInFailed()
    {
        IntLog.d("GPS","Sign in failed");
    	SDLMain.mcSetFlags(1026,1);
    }

    /**
     * The work runs on the UI thread. The account name is stored under gpgsid only when
     * GET_ACCOUNTS is granted; otherwise gpgsid is set to an empty string. The player id is always
     * stored under gpgsid_pl and SOCNETS_GPGS_NAME, and flag 1026 is set to 2 last, after the
     * settings are written and stats requested.
     */
    public void onSignInSucceeded()
    {
    	SDLActivity.mSingleton.runOnUiThread(new Runnable() {
		     public void run() {
		    	int permissionCheck = ContextCompat.checkSelfPermission(SDLActivity.mSingleton,
		    	        Manifest.permission.GET_ACCOUNTS);
		    	IntLog.d("GPS","Sign in success");
		    	
		    	IntLog.d("GPS","Playing with Name: " + Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName());
		    	
		    	if (permissionCheck == PackageManager.PERMISSION_DENIED) {
		    		IntLog.d("GPS","Playing with player id only");
		    		SDLMain.SetSetting_String("gpgsid", "", "");
		    	}
		    	else {
		    		IntLog.d("GPS","Playing with ID: " + Games.getCurrentAccountName(mHelper.getApiClient()));
			    	
			    	SDLMain.SetSetting_String("gpgsid", "", Games.getCurrentAccountName(mHelper.getApiClient()));
		    	}
		    	
		    	String id = Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId();
		    	IntLog.d("GPS","Player ID: " + id);
		    	
		    	SDLMain.SetSetting_String("gpgsid_pl", "", id);
		    	
		    	SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
		    	
		    	PlayServiceHelper.LoadStats();
		    	
		    	SDLMain.mcSetFlags(1026,2);
		    	
		    }
		});
    }
    
}
