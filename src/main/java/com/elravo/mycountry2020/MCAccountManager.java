/*
 * Works out which Google account the app uses, gets auth tokens for it, and keeps the logged-in
 * user name in private SharedPreferences. On API 23 and later, GetPrefferedGoogleAccountID tries a
 * saved account name on a background thread. If that fails, it opens the system account chooser,
 * whose result comes back through onActivityResult. Older APIs take the first "com.google" account
 * straight from AccountManager. Token requests share mActiveAccount, mCurrentListener and
 * mStateNow with GetAuthTokenCallback. That callback either finishes the login, launches a consent
 * screen that OnResume follows up, or reports failure with empty strings.
 */
package com.elravo.mycountry2020;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * One lazily created instance is shared through getInst, and its fields are read and written from
 * the UI thread, background threads and AccountManager callbacks.
 */
public class MCAccountManager
{
	protected static MCAccountManager mInstance = null;
	
	/**
	 * Values for mStateNow during a token request; GetAuthTokenCallback launches the consent
	 * intent only while the state is STATE_REQUESTED_KEY.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_REQUESTED_KEY = 1;
	public static int STATE_STARTED_INTENT = 2;
	public static int STATE_INVALID_TOKEN = 3;
	
	public MCAccountManager()
	{
        // SDLActivity.mSingleton must already exist, because it is the context for AccountManager.
        mAccountManager = AccountManager.get(SDLActivity.mSingleton);
	}
	
	protected AccountManager mAccountManager = null;
	
	protected Account mActiveAccount = null;
	protected MCAccountListener mCurrentListener = null;
	protected int mStateNow = STATE_NONE;
	/**
	 * Token from the last successful getAuthToken; InvalidateToken passes it to AccountManager,
	 * and it is empty until a token is granted.
	 */
	protected String mActiveToken = "";

	public String AUTH_TOKEN_TYPE = "ah";
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static MCAccountManager getInst()
	{
		if(mInstance == null)
			mInstance = new MCAccountManager();
		return mInstance;
	}
	
	/**
	 * Reads the "UserID" value that SaveLoggedUser writes; returns an empty string if none was
	 * saved or if reading throws.
	 */
	public String GetLoggedUser()
	{
		String outValue = "";
		try
		{
			SharedPreferences sharePrefs = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
	        outValue = sharePrefs.getString("UserID", "");
		}
        catch (Exception e)
        {
            IntLog.d("gauth", "Cannot get logged user");
        }
		return outValue;
	}
	
	/**
	 * Full account name chosen on API 23 and later; empty until a saved account is resumed or the
	 * chooser returns one, and it can be set from background threads.
	 */
	public String mSelectedGoogleID = "";
	
	/**
	 * Tags the chooser launch so onActivityResult can tell its result apart, which only works if
	 * the activity forwards its results here.
	 */
	public int ACCOUNT_SELECT_REQUEST_CODE = 64174;
	
	/**
	 * Returns the account name, or only the text before the first '@' when addDomain is false. On
	 * API 23 and later with nothing selected yet, this call only starts the async selection and
	 * returns the current, still empty, value; later calls see the result.
	 */
	public String GetPrefferedGoogleAccountID(boolean addDomain)
	{
		String outval = "";
		if(android.os.Build.VERSION.SDK_INT >= 23)
		{
			//6.0 Marshmallow access
			if(mSelectedGoogleID.equalsIgnoreCase(""))
			{
				// "AccountUsed" is written by onActivityResult after a successful pick, so a
				// returning user skips the chooser.
				String aSaved = SDLMain.GetSetting_String("AccountUsed", "", "");
				
				if(aSaved != null && !aSaved.equalsIgnoreCase(""))
				{
					final String aSavedConst = aSaved;
					// GoogleAuthUtil.getToken blocks and may not run on the main thread, so the
					// check runs on its own thread.
					Thread accountThread = new Thread(new Runnable()
					{  
						public void run()
						{
							boolean showDialog = false;
							try
							{
								String token = GoogleAuthUtil.getToken(SDLActivity.mSingleton, aSavedConst,
										"audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
								
								IntLog.d("AND60", "Got token");
								
								// An empty token while online means the account can no longer be
								// reached, so the chooser is shown; offline, the saved account is
								// accepted without a token.
								if((token == null || token.equalsIgnoreCase("")) && SDLMain.jni_checkInternet() == true)
								{
									//cannot grab token while online - probably no more account access
									showDialog = true;
								}
								else
								{
									//account usable (token granted or offline)
									mSelectedGoogleID = aSavedConst;
									IntLog.d("AND60", "Resumed user: " + mSelectedGoogleID);
									
									// Reports the same flag value that onActivityResult sends
									// after a successful pick.
									SDLMain.mcSetFlags(0x402, 3);
								}
							}
							catch (Exception e2)
							{
								// Any failure to get the token, such as revoked access, falls back
								// to the chooser.
								showDialog = true;
							}
							
							if(showDialog == true)
							{
								// The chooser activity has to be started from the UI thread.
								SDLActivity.mSingleton.runOnUiThread(new Runnable()
								{
									public void run()
									{
										// Lists only "com.google" accounts, with no account
										// preselected.
										Intent intentChoosen = AccountManager.newChooseAccountIntent(
												null, null, new String[]{"com.google"}, 
												null, null, null, null);
										SDLActivity.mSingleton.startActivityForResult(intentChoosen, ACCOUNT_SELECT_REQUEST_CODE);
									}
								});
							}
						}
					});
					accountThread.start();
				}
				else
				{
					// No saved account, so the user is asked to pick one straight away.
					SDLActivity.mSingleton.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Intent intentChoosen = AccountManager.newChooseAccountIntent(
									null, null, new String[]{"com.google"}, 
									null, null, null, null);
							SDLActivity.mSingleton.startActivityForResult(intentChoosen, ACCOUNT_SELECT_REQUEST_CODE);
						}
					});
				}
				
				//the selection result arrives in onActivityResult
			}
			
			// split takes the part before the first '@'; a name with no '@' comes back whole.
			if(!addDomain && !mSelectedGoogleID.equalsIgnoreCase(""))
			{
				String[] allAcc = mSelectedGoogleID.split("\\@");
				outval = allAcc[0];
			}
			else
			{
				outval = mSelectedGoogleID;
			}
		}
		else
		{
			// Before API 23, the accounts can be listed directly, and only the first one is used.
			Account acc[] = mAccountManager.getAccountsByType("com.google");
			if(acc.length <= 0)
			{
				// Reports -2 when no Google account exists, or else the number of accounts found.
				PlayServiceHelper.Report(-2, "");
				//no id number
				outval = "";
			}
			else
			{
				String nameResult = "";
				
				if(addDomain)
				{
					nameResult = acc[0].name;
				}
				else
				{
					String[] parts = acc[0].name.split("\\@");
					nameResult = parts[0];
				}
				
				PlayServiceHelper.Report(acc.length, "");
				outval = nameResult;
			}
		}
		
		return outval;
	}
	
	public String GetSelectedGoogleID()
	{
		return mSelectedGoogleID;
	}
	
	/**
	 * Removes the last granted token from AccountManager's cache so the next getAuthToken cannot
	 * reuse it; if no token was granted, the empty string is passed.
	 */
	public void InvalidateToken()
	{
		mAccountManager.invalidateAuthToken("com.google", mActiveToken);
	}
	
	/**
	 * Receives the result of getAuthToken calls made by SelectProfileDialog and OnResume, and
	 * always either completes or resets the request state except when it launches the consent
	 * screen.
	 */
	private class GetAuthTokenCallback implements AccountManagerCallback
	{
		public void run(AccountManagerFuture result)
		{
			Bundle bundle;
			
			IntLog.d("AND60", "Got auth token callback");

			try
			{
				// getResult throws when the request was cancelled or authentication failed, and
				// that path is handled by the catch below.
				bundle = (Bundle) result.getResult();

				// A returned intent means the user must grant access before a token can be issued.
				Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
				if(intent == null)
				{
					//token handled
					String tokenStr = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					
					IntLog.d("AND60", "Got auth token, authentication succeeded");
					// mActiveAccount must be set before the request; the user is saved, the
					// listener and native side are told, and then the state is cleared so the next
					// request starts fresh.
					SaveLoggedUser(mActiveAccount.name);
					
					if(mCurrentListener != null)
						mCurrentListener.GotGoogleID(mActiveAccount.name,tokenStr);
					
					SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser ? 1 : 0);
					mActiveToken = tokenStr;
					mCurrentListener = null;
					mActiveAccount = null;
					mStateNow = STATE_NONE;
				}
				else
				{
					//will need to catch the user input to allow us access
					if(mStateNow == STATE_REQUESTED_KEY)
					{
						// Moves to STATE_STARTED_INTENT so that OnResume asks again once the
						// consent screen closes; a second intent after that is treated as a
						// refusal.
						mStateNow = STATE_STARTED_INTENT;
						SDLActivity.mSingleton.startActivity(intent);
						IntLog.d("gauth", "Requesting user input");
					}
					else
					{
						//failed to get token
						if(mCurrentListener != null)
							mCurrentListener.GotGoogleID("","");
						mCurrentListener = null;
						mActiveAccount = null;
						mStateNow = STATE_NONE;
						
						IntLog.d("AND60", "Failed to get user token - probably he denied");
					}
				}
			}
			catch (Exception e)
			{
				// Any exception is reported to the listener as a failure with empty strings, and
				// the request state is reset.
				if(mCurrentListener != null)
					mCurrentListener.GotGoogleID("","");
				mCurrentListener = null;
				mActiveAccount = null;
				mStateNow = STATE_NONE;
				IntLog.d("AND60", "Got exception: " + e.getMessage());
			}
		}
		 
 	}
	
	/**
	 * Clears the cached token and the saved user, so GetLoggedUser then returns an empty string;
	 * mSelectedGoogleID and "AccountUsed" stay as they were.
	 */
	public void LogOut()
	{
		InvalidateToken();
		SaveLoggedUser("");
	}
	
	/**
	 * commit writes synchronously; a failure is only logged.
	 */
	public void SaveLoggedUser(String userID)
	{
		try
		{
			SharedPreferences sharePrefs = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
	        SharedPreferences.Editor sPEdit = sharePrefs.edit();
	        sPEdit.putString("UserID", userID);
	        sPEdit.commit();
		}
        catch (Exception e)
        {
            IntLog.d("gauth", "Cannot save logged user: " + userID);
        }
	}
	
	/**
	 * Shows each account name as a TextView with text size 20; getItem returns null and getItemId
	 * returns 0 for every row.
	 */
	public class MCAccountAdapter extends BaseAdapter
	{
	    private Context mContext;
	    private Account[] mAccounts;

	    public MCAccountAdapter(Context c, Account[] accounts)
	    {
	        mContext = c;
	        mAccounts = accounts;
	    }

	    @Override
	    public int getCount()
	    {
            return mAccounts.length;
	    }
	    
	    @Override
	    public Object getItem(int arg0)
	    {
	        return null;
	    }
	    
	    @Override
	    public long getItemId(int pos)
	    {
	        return 0;
	    }
	    
	    @Override
	    public View getView(int pos, View view, ViewGroup group) {
	        View resultView;
	        // A recycled view is reused as is and cast to TextView, so only views created here may
	        // be passed back in.
	        if (view == null)
	        {
	            resultView = new TextView(mContext);
	        }
	        else
	            resultView = view;

            ((TextView)resultView).setText(mAccounts[pos].name);
            ((TextView)resultView).setTextSize(20);
	        return resultView;
	    }
	}
	
	/**
	 * Should be called from the activity's onResume; after the consent screen returns, it requests
	 * the token again for mActiveAccount, but only while a listener is set and the state is
	 * STATE_STARTED_INTENT.
	 */
	public void OnResume()
    {
        if(mCurrentListener != null)
        {
            if(mStateNow == STATE_STARTED_INTENT)
               mAccountManager.getAuthToken(mActiveAccount, AUTH_TOKEN_TYPE ,true, new GetAuthTokenCallback(), null); //will bring Callback
        }
    }
	
	/**
	 * Gets the account name and token on success, or two empty strings on failure, denial or
	 * cancel.
	 */
	public interface MCAccountListener
	{
		public void GotGoogleID(String authName, String authKEY);
	};
	
	
    /**
     * Shows the given accounts as radio buttons; confirming a choice sets mActiveAccount and
     * requests its token.
     */
    public class SelectProfileDialog extends Dialog
    {
        private ScrollView mScroll;
        private Account mAccounts[];
        private LinearLayout mContent;
        
        public final FrameLayout.LayoutParams FILL =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        public SelectProfileDialog(Context context, Account accounts[])
        {
            super(context);
            mAccounts = accounts;
        }
        
        protected void onCreate(Bundle savedInstance)
        {

            mContent = new LinearLayout(getContext());
            mContent.setOrientation(LinearLayout.VERTICAL);
            mContent.setPadding(0, 0, 0, 0);
            
            setTitle("Select your active profile:");
            
            int presetHeight = 0;
           
            final RadioGroup group = new RadioGroup(getContext());
            for(int i=0;i<mAccounts.length;i++)
            {
                RadioButton button = new RadioButton(getContext());
                button.setTag(mAccounts[i]);
                button.setText(mAccounts[i].name);
                group.addView(button);
                presetHeight += 90;
            }
            mContent.addView(group);
            
            Button button = new Button(getContext());
            button.setText("Select profile");
            button.setTextSize(15);
            final SelectProfileDialog aDialog = this;
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getCheckedRadioButtonId returns -1 when nothing is checked, so an alert is
                    // shown and the dialog stays open.
                    int selectedId = group.getCheckedRadioButtonId();
                    IntLog.d("gauth", "Selected id: " + selectedId);
                    
                    //not selected
                    if(selectedId == -1)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Select at least one profile");
                        builder.setNeutralButton("OK", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                    //get position of selection
                    RadioButton radioButton = (RadioButton) group.findViewById(selectedId);
                    // The group holds only these buttons, added in array order, so the child index
                    // matches the position in mAccounts.
                    int selectedPos = group.indexOfChild(radioButton);

                    if(selectedPos >= 0)
                    {
                        //if position is valid -> request the token for the selected account
                        Account selectedAccount = mAccounts[selectedPos];
                        
                        mActiveAccount = selectedAccount;
                        // With a null handler, AccountManager runs GetAuthTokenCallback on the
                        // main thread.
                        mAccountManager.getAuthToken(mActiveAccount, AUTH_TOKEN_TYPE ,true, new GetAuthTokenCallback(), null); //will bring Callback 
                    }
                    // The dialog closes whether or not a token was requested.
                    aDialog.dismiss();
                }
            });
            
            LinearLayout.LayoutParams laySettings = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            
            laySettings.gravity = Gravity.CENTER_HORIZONTAL;

            button.setLayoutParams(laySettings);
            presetHeight += 60;
            
            mContent.addView(button);
            
            // A ScrollView keeps long account lists reachable.
            mScroll = new ScrollView(SDLActivity.mSingleton);
            mScroll.addView(mContent);
            
            setContentView(mScroll);
        }
        
        /**
         * Back counts as a cancel: the listener gets empty strings and the request state is reset.
         */
        public void onBackPressed()
        {
            //when back button is pressed close this dialog
            this.dismiss();
            
            if(mCurrentListener != null)
            	mCurrentListener.GotGoogleID("","");
            mCurrentListener = null;
            mActiveAccount = null;
            mStateNow = STATE_NONE;
            
            IntLog.d("gauth", "Dialog dismissed");
        }
    }
    
    /**
     * Must be forwarded from the activity. On RESULT_OK, the chosen name is stored and a token is
     * fetched on a background thread; any other result reports flag value 4.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //google account selection result
        if (requestCode == ACCOUNT_SELECT_REQUEST_CODE)
        {
             if (resultCode == Activity.RESULT_OK) {
                 String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                 IntLog.d("AND60", "Got account name: " + accountName);
                 
                 mSelectedGoogleID = accountName;
                 
                 Thread accountThread = new Thread(new Runnable() {

     				@Override
     				public void run()
     				{
     					try
     					{
     						// The returned token is not kept; a failure is only logged, and the
     						// account stays selected.
     						GoogleAuthUtil.getToken(SDLActivity.mSingleton, mSelectedGoogleID,
     								"audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
     				        IntLog.d("AND60", "Got token");
     					}
     					catch(Exception e2)
     					{
     						IntLog.d("AND60", "Failed to get token: " + e2.getMessage());
     					}
				        
				        // Only a non-empty name is saved, so a later GetPrefferedGoogleAccountID
				        // can resume it without showing the chooser.
				        if(!mSelectedGoogleID.equalsIgnoreCase(""))
				        {
				        	SDLMain.SetSetting_String("AccountUsed", "", mSelectedGoogleID);
				        }
				        
				        SDLMain.mcSetFlags(0x402, 3);
     				}
     			 });
     			accountThread.start();
             }
             else
             {
            	 IntLog.d("AND60", "No account found");
            	 SDLMain.mcSetFlags(0x402, 4);
             }
        }
    }

}
