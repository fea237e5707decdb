/*
 * Connects a native game layer, reached through static SDLMain calls, to the Facebook Android SDK
 * for login, permission re-requests, Graph API calls, game request dialogs and app event logging.
 * OnCreate must run before the other calls: it initializes the SDK, creates the callback manager
 * and logger, and registers the login callback. Login outcomes reach that callback only when the
 * host activity forwards results into onActivityResult, and every outcome funnels into
 * OnStateChange. Graph requests are built and started on the UI thread through
 * SDLActivity.mSingleton, and their callbacks report back to SDLMain with numeric status codes.
 * The pending re-auth flag and permission, and the pending request id, carry state from one call
 * into a later login callback.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FBInterface {
	public static String TAG = "FB_interface";
	
	/**
	 * Set by ReauthWithPermission2 just before it starts a login flow; OnStateChange reads it,
	 * reports the outcome for mPendingReauthPermission and clears both.
	 */
	private boolean pendingPublishReauthorization = false;
	private String mPendingReauthPermission = "";
	/**
	 * Holds the id given to OnCreate until the next OnStateChange while logged in, which fetches
	 * it once and then sets it to null so later login events skip it.
	 */
	private String mRequestID = "";
	
	private AppEventsLogger mLogger = null;
	/**
	 * Created in OnCreate; onActivityResult and ShowRequestDialog both dereference or register on
	 * it, so they need OnCreate to have run first.
	 */
	private CallbackManager mCallbackManager = null;
	private AccessTokenTracker mAccessTokenTracker = null;
	private ProfileTracker mProfileTracker = null;

	/**
	 * Runs after every login success, cancel or error. Reports 0 to FBDidSignIn when a token
	 * exists and 1 otherwise, then settles any pending re-auth: logged in with the permission
	 * granted gives 0, logged in without it gives 1, and logged out gives 3.
	 */
	private void OnStateChange() {

		IntLog.d(TAG, "OnStateChange state");

		if (this.IsLoggedIn()) {
			IntLog.d(TAG, "OnStateChange: IsLoggedIn");

			if ( mRequestID != null ){
				getRequestData(mRequestID);
				mRequestID = null;
			}

			IntLog.d(TAG, "Logged in to FB");
			SDLMain.FBDidSignIn(0);
			ReferralHelper.OnLoginFacebook();

		} else {
			IntLog.d(TAG, "OnStateChange: not IsLoggedIn");

			IntLog.d(TAG, "Logged out from FB");
			SDLMain.FBDidSignIn(1);

		}

		// Both branches clear the flag and the permission, so each re-auth request is reported
		// exactly once, by the first login callback that follows it.
		if (this.pendingPublishReauthorization && IsLoggedIn()) {
			IntLog.d(TAG, "OnStateChange: pendingPublishReauthorization");
			this.pendingPublishReauthorization = false;

			if (!hasPermission(mPendingReauthPermission)) {
				IntLog.d(TAG, "OnSessionStateChange haven't found permission "
						+ mPendingReauthPermission + " in session");
				SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
			} else {
				SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 0);
			}

			mPendingReauthPermission = "";
		} else if (this.pendingPublishReauthorization) {
			this.pendingPublishReauthorization = false;
			IntLog.d(TAG, "pendingPublishReauthorization completed");
			SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 3);
			mPendingReauthPermission = "";
		}
	}

	/**
	 * Sends a DELETE for the given Graph object id on the UI thread; the completion callback shows
	 * its toast without reading the response.
	 */
	private void deleteRequest(final String inRequestId)
	{
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {

				GraphRequest request = GraphRequest.newGraphPathRequest(
						AccessToken.getCurrentAccessToken(), inRequestId,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
										"Request deleted", Toast.LENGTH_SHORT).show();
	                    	}
	                    });
	                request.setHttpMethod(HttpMethod.DELETE);
	                request.executeAsync();
	            }
	        });
	}
	
	/**
	 * Fetches the Graph object with the given id on the UI thread and passes its "data" string
	 * field to SDLMain.FBIntentData.
	 */
	private void getRequestData(final String inRequestId)
	{
        IntLog.d("SOCNETS", "Loading request data for " + inRequestId);

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				GraphRequest request = GraphRequest.newGraphPathRequest(
						AccessToken.getCurrentAccessToken(), inRequestId,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								JSONObject graphObject = response.getJSONObject();
								IntLog.d("SOCNETS", "Completed request data: " + response.toString());
								if (graphObject != null)
								{
					                // A missing "data" key makes getString throw, and the empty
					                // catch then drops it, so nothing is forwarded; a null JSON
					                // body is skipped by the check above.
					                try {
										if (graphObject.getString("data") != null) {

											String data = graphObject.getString("data");
											IntLog.d("SOCNETS", "Loaded data: " + data);
											SDLMain.FBIntentData(data);
										}
					                } catch (Exception ignored) {							
					                }
								}
		                    }
		                });
		            request.setHttpMethod(HttpMethod.GET);
		            request.executeAsync();		
	        }
	    });
	}
	
    /**
     * Returns true when every element of subset is in superset, so an empty subset always gives
     * true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }    
	
	public String GetToken() {
		if (!this.IsLoggedIn()) {
			return "";
		}

		return AccessToken.getCurrentAccessToken().getToken();
	}

	public int GetTokenExpires() {
		if (!this.IsLoggedIn()) {
			return 0;
		}

		// getExpires gives milliseconds, and dividing by 1000 turns them into seconds, e.g. 5000
		// ms becomes 5; the int cast wraps for values past Integer.MAX_VALUE.
		return (int) (AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000);
	}
	
	public boolean IsLoggedIn() {
		// Only checks that a current token exists; it does not look at its expiry.
		return AccessToken.getCurrentAccessToken() != null;
	}
	
	/** for profiling **/
	public void Log(String textValueName) {
		IntLog.d(TAG, "Logging event: " + textValueName);
		
		if ( mLogger != null) {
			mLogger.logEvent(textValueName);
		}
	}
	
	public void Log(String textValueName, double val, Bundle parameters) {
		IntLog.d(TAG, "Logging event: " + textValueName + " / sum: " + val);
		
		if ( mLogger != null) {
			mLogger.logEvent(textValueName, val, parameters);
		}
	}
	
	public void Log(String textValueName, int val, Bundle parameters) {
		IntLog.d(TAG, "Logging event: " + textValueName + " / sum: " + val);
		
		if ( mLogger != null) {
			mLogger.logEvent(textValueName, val, parameters);
		}
	}
	
	public void Log(String textValueName, Bundle parameters) {
		// parameters.size() is evaluated before the logger check, so a null bundle throws here.
		IntLog.d(TAG, "Logging event: " + textValueName + " / params size: " + parameters.size());
		
		if ( mLogger != null) {
			mLogger.logEvent(textValueName, parameters);
		}
	}

	/**
	 * allowUI is only passed on to OpenSession, which logs it and does not act on it.
	 */
	public void Login(boolean allowUI) {
		if (this.IsLoggedIn()) {
			return;
		}

		IntLog.d(TAG, "Login");
		this.OpenSession(null, allowUI);
	}

	/**
	 * Logout does not trigger OnStateChange, because that method is wired only to the login
	 * callback; the token tracker only logs the change.
	 */
	public void Logout(int logout_status) {
		if (this.IsLoggedIn()) {
			LoginManager.getInstance().logOut();			
		}
	}
	
	/**
	 * The login check runs on the calling thread before anything is posted, so code 4 is reported
	 * synchronously.
	 */
	public void MakeAPICall(final String graphPath, final Bundle inParams, final String httpMethodString, final int requestID) {

		// ErrorCode: 0 Success
		// ErrorCode: 1 Fail
		// ErrorCode: 2 JSON conversion issue
		// ErrorCode: 4 Not logged in

		IntLog.d(TAG, "MakeAPICall with " + graphPath);
		
		if (!IsLoggedIn())
		{
			SDLMain.FBMakeRequestFinished("Not LoggedIn", requestID, 4);
			return;
		}

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				IntLog.d(TAG, "MakeAPICall RUN with " + graphPath);

				// Any string other than exactly "POST" or "DELETE" falls back to GET, so "post" in
				// lower case sends a GET.
				HttpMethod httpMethod = HttpMethod.GET;

				if (httpMethodString.equals("POST"))
				{
					httpMethod = HttpMethod.POST;
				}
				else if (httpMethodString.equals("DELETE"))
				{
					httpMethod = HttpMethod.DELETE;
				}

				GraphRequest request = GraphRequest.newGraphPathRequest(
						AccessToken.getCurrentAccessToken(), graphPath,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								IntLog.d(TAG, "MakeAPICall onCompleted " + response);
						 
								// Check for errors before proceeding
								FacebookRequestError error = response.getError();
								// A Graph error is reported as code 1, with the error's text as
								// the payload.
								if (error != null) {
									IntLog.d("SOCNETS", "Request failed with: " + error);
									SDLMain.FBMakeRequestFinished( error.toString(), requestID, 1);

								} else {

						 			try {
						                IntLog.d("SOCNETS", "Request fired with no error");
						                JSONObject graphObject = response.getJSONObject();

						                IntLog.d(TAG, "MakeAPICall [" + graphPath + "] with id " + requestID + " and params [" + inParams + "] -> JSON: " + graphObject);
						                // A null JSON body makes toString throw here, which the
						                // catch below reports as code 2.
						                SDLMain.FBMakeRequestFinished( graphObject.toString(), requestID, 0);

						                // Only the PublishPhoto path uses this graph path, so the
						                // toast appears after a successful photo upload, once the
						                // result is already reported.
						                if (graphPath.equals("me/photos")) {
													
						                    Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
						                            "Posted to Facebook", Toast.LENGTH_SHORT).show();
						                }
						            }
						            catch (Exception e) {
										SDLMain
												.FBMakeRequestFinished( "Failed to get JSON from resonse", requestID, 2);

										IntLog.d(TAG, "MakeAPICall failed to get JSON");
						            }
								}
							}
						});

				// Without params the request keeps the defaults built by newGraphPathRequest.
				if (inParams != null)
				{
					request.setParameters(inParams);
				}

					request.setHttpMethod(httpMethod);
					request.executeAsync();				
			}
		});
	}
	
	/**
	 * The SDK must be initialized before the callback manager and logger are created. All three
	 * login outcomes route to OnStateChange, so the native side hears about cancels and errors as
	 * sign-in state reports. The token and profile trackers only log changes and are stopped in
	 * OnDestroy.
	 */
	public void OnCreate(Bundle bundle, String requestId) {	
		IntLog.d(TAG, "OnCreate: " + bundle);

		FacebookSdk.sdkInitialize(SDLActivity.mSingleton.getApplicationContext());

		mCallbackManager = CallbackManager.Factory.create();
		mLogger = AppEventsLogger.newLogger(SDLActivity.mSingleton);

		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						IntLog.d(TAG,
								"FacebookCallback: LoginResult.onSuccess: with result = "
										+ loginResult);

						OnStateChange();
					}

					@Override
					public void onCancel() {
						IntLog.d(TAG,
								"FacebookCallback: LoginResult.onCancel");
						OnStateChange();
					}

					@Override
					public void onError(FacebookException e) {
						IntLog.d(TAG,
								"FacebookCallback: LoginResult.onError with error = "
										+ e);
						OnStateChange();
					}
				});

		mAccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				IntLog.d(TAG, "AccessTokenTracker: old = " + oldAccessToken + " new = " + currentAccessToken);
			}
		};

		mProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				IntLog.d(TAG, "ProfileTracker: old = " + oldProfile + " new = " + currentProfile);
			}
		};

		// Stored rather than fetched now; it is only loaded when a later login callback finds a
		// token.
		mRequestID = requestId;
	}
	
	/**
	 * Needs the trackers created by OnCreate.
	 */
	public void OnDestroy() {
		IntLog.d(TAG, "OnDestroy");
		mAccessTokenTracker.stopTracking();
		mProfileTracker.stopTracking();
	}

	/**
	 * The bundle and allowUI are only logged. The login flow asks for the public_profile and
	 * user_friends read permissions, and its result arrives through onActivityResult and the login
	 * callback.
	 */
	public void OpenSession(Bundle bundle, boolean allowUI) {
		IntLog.d(TAG, "OpenSession bundle = " + bundle + ", allowUI = "
				+ allowUI);
		IntLog.d(
				TAG,
				"OpenSession IsLoggedIn = " + IsLoggedIn() + ", session = "
						+ AccessToken.getCurrentAccessToken());

		if (IsLoggedIn()) {
			IntLog.d(TAG, "OpenSession Already loggedin");
			return;
		}

		IntLog.d(TAG, "OpenSession Calling logInWithReadPermissions");
		LoginManager.getInstance().logInWithReadPermissions(
				SDLActivity.mSingleton,
				Arrays.asList("public_profile", "user_friends"));
	}

	public void PublishPhoto(Bitmap bmp, Bundle params, int requestID) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 keeps the maximum JPEG quality; the bytes are sent as the "picture" field
		// with an empty message.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);

		byte[] jpeg = stream.toByteArray();

		Bundle photoParams = new Bundle();
		photoParams.putString("message", "");
		photoParams.putByteArray("picture", jpeg);

		MakeAPICall("me/photos", photoParams, "POST", requestID);

		// Called right after the upload is scheduled, before its result is known, and also when
		// MakeAPICall has just reported code 4 for a logged-out user.
		ReferralHelper.OnPostFacebook();
	}
	
	public void ReauthWithPermission(String permission) {
		ReauthWithPermission2(permission, 0);
	}

	/**
	 * Reports 3 when logged out and 0 when the permission is already granted, unless
	 * forcePermission is 1. Otherwise it records the permission as pending and starts a login flow
	 * whose callback lets OnStateChange report the result.
	 */
	public void ReauthWithPermission2(String permission, int forcePermission) {
		IntLog.d(TAG, "ReauthWithPermission with " + permission);
				
		if (!IsLoggedIn())
		{
			SDLMain.FBReauthWithPermissionFinished(permission, 3);
			return;
		}

		if ((hasPermission(permission)) && (forcePermission != 1)) {
			SDLMain.FBReauthWithPermissionFinished(permission, 0);
			return;
		}

		this.mPendingReauthPermission = permission;
		pendingPublishReauthorization = true;

		// Permissions requested as read permissions; anything else is a publish permission
		ArrayList<String> readPerms = new ArrayList<String>();
		readPerms.add("public_profile");
		readPerms.add("email");
		readPerms.add("user_friends");

		// The three names in readPerms go through the read-permission login, e.g. "email"; any
		// other string is requested as a publish permission.
		if (readPerms.contains(permission)) {
			LoginManager.getInstance().logInWithReadPermissions(
					SDLActivity.mSingleton, Arrays.asList(permission));
		} else {
			LoginManager.getInstance().logInWithPublishPermissions(
					SDLActivity.mSingleton, Arrays.asList(permission));
		}
	}
	
	/**
	 * Runs on a new thread because executeAndWait blocks until the response arrives, and the
	 * callback fires before that call returns.
	 */
	public void RequestUserID() {
		IntLog.d(TAG, "Requesting third party - thread creating");

		new Thread(new Runnable() {
			public void run() {
				GraphRequest request = GraphRequest
						.newCustomAudienceThirdPartyIdRequest(
								AccessToken.getCurrentAccessToken(),
								SDLActivity.mSingleton,
								new GraphRequest.Callback() {
									@Override
									public void onCompleted(GraphResponse response) {

										String id = null;
										JSONObject graphObject = response
												.getJSONObject();

										// A null body or a missing field leaves id null, which is
										// stored as "FAIL".
										if (graphObject != null) {
											try {
												id = graphObject
														.getString("custom_audience_third_party_id");
											} catch (Exception ignored) {
											}
										}

										if (id != null) {
											IntLog.d(TAG, "Got third party: "
													+ id);

											SDLMain.SetSetting_String(
													"CustomFPID", "", id);
											SDLMain.mcSetFlags(701, 1);
										} else {
											IntLog.d(TAG,
													"Got third party: null");
											
											SDLMain.SetSetting_String(
													"CustomFPID", "", "FAIL");
										}
									}
								});
				IntLog.d(TAG, "Requesting third party");
				request.executeAndWait();

			}
		}).start();
	}

	/**
	 * When logged out the id is dropped, not stored in mRequestID, so no later login fetches it.
	 */
	public void SetNewRequest(String requestId)
	{
		IntLog.d(TAG, "Set new request: " + requestId);

		if (this.IsLoggedIn()) {
			IntLog.d(TAG, "We are logged");

			if ( requestId != null ){
				IntLog.d(TAG, "Getting request data");
				getRequestData(requestId);
			}
		}
	}
	
	public void ShowFeedDialog(Bundle params, int requestID)	
	{	
		IntLog.d(TAG, "ShowFeedDialog");
	}
	
	/**
	 * Reads "message", "data" and "to" from the bundle on the UI thread. The dialog reports
	 * through mCallbackManager, so its results arrive only via onActivityResult. Codes: 0 sent, 1
	 * cancel or no request id, 2 FacebookOperationCanceledException, 3 any other error.
	 */
	public void ShowRequestDialog(final Bundle inParams, final int requestID)
	{
		if (!IsLoggedIn())
		{
			SDLMain.FBMakeRequestFinished("Not LoggedIn", requestID, 4);
			return;
		}
		
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {

				GameRequestContent content = new GameRequestContent.Builder()
						.setMessage(inParams.getString("message"))
						.setData(inParams.getString("data"))
						.setTo(inParams.getString("to")).build();

				GameRequestDialog requestDialog = new GameRequestDialog(
						SDLActivity.mSingleton);
				requestDialog.registerCallback(mCallbackManager,
						new FacebookCallback<GameRequestDialog.Result>() {
							@Override
							public void onSuccess(
									GameRequestDialog.Result result) {
								IntLog.d(
										TAG,
										"FacebookCallback: GameRequestDialog.onSuccess: with result = "
												+ result);

								if (result.getRequestId() != null) {
									Toast.makeText(
											SDLActivity.mSingleton.getApplicationContext(),
											"Request sent", Toast.LENGTH_SHORT)
											.show();

									// Gson encodes the string itself, so the payload is a quoted
									// JSON string literal: abc becomes "abc", with inner quotes
									// escaped.
									SDLMain.FBMakeRequestFinished(
											new Gson().toJson(result.toString()),
											requestID, 0);
									ReferralHelper.OnPostFacebook();
								}
								else
								{
									SDLMain
									.FBMakeRequestFinished
									("Canceled", requestID, 1);
								}
							}

							@Override
							public void onCancel() {
								IntLog.d(
										TAG,
										"FacebookCallback: GameRequestDialog.onCancel");
								
									SDLMain
									.FBMakeRequestFinished
									("Canceled", requestID, 1);
							}

							@Override
							public void onError(FacebookException e) {
								IntLog.d(
										TAG,
										"FacebookCallback: GameRequestDialog.onError with error = "
												+ e);

								if ( e instanceof FacebookOperationCanceledException ) {
									SDLMain
									.FBMakeRequestFinished
									(e.toString(), requestID, 2);
								}
								else
								{
									Toast.makeText(
											SDLActivity.mSingleton.getApplicationContext(),
											"Error sending request",
											Toast.LENGTH_SHORT).show();

									SDLMain
											.FBMakeRequestFinished
											("Generic error", requestID, 3);
								}
							}
						});
				requestDialog.show(content);
			}
		});
	}

	public void event_Activate(Context curContext) {
		Log("fb_mobile_activate_app");
		
		// Set the Facebook App ID
		AppEventsLogger.activateApp(curContext, "YOUR_FACEBOOK_APP_ID");	
	}
	
	public void event_Level(int new_level) {
		// The level is sent as text, e.g. 7 becomes "7".
		Bundle parameters = new Bundle();
		parameters.putString( "fb_level", "" + new_level );
		// Log the achieved level event
		Log( "fb_mobile_level_achieved", parameters );
	}
	
	public void event_Purchase( Map<String, String> extra, String signature ) {
		String sumVal = "";
		boolean isOffer = false;
		String dialog_type = "";
		String dialog_sku = "";
		
		String m_code = "";

		// Key order follows the map's iteration order, so when both "cents" and "amount" are
		// present the one visited last sets sumVal. The "offer" key sets isOffer by its presence
		// alone, whatever its value.
		for ( Map.Entry<String, String> el : extra.entrySet() ) {
			IntLog.d( TAG, "Additional params: " + el.getKey() + " = " + el.getValue() );
			
			if ( el.getKey().toString().equals("cents") ) sumVal = el.getValue().toString();
			if ( el.getKey().toString().equals("amount") ) sumVal = el.getValue().toString();			
			if ( el.getKey().toString().equals("offer") ) isOffer = true;
			if ( el.getKey().toString().equals("type") ) dialog_type = el.getValue().toString();
			if ( el.getKey().toString().equals("sku") ) dialog_sku = el.getValue().toString();
			if ( el.getKey().toString().equals("code") ) m_code = el.getValue().toString();
		}
		
		Bundle parameters = new Bundle();
				
		if (isOffer) {
			String content_type = "offer_";
			
			content_type += dialog_type;
			{
				// dialog_type must parse as an int, or this throws NumberFormatException; an empty
				// or missing "type" throws too. Types 0 to 5 get fixed names, and any other number
				// keeps the "offer_" prefix, e.g. 9 gives "offer_9".
				int cur_type = Integer.parseInt( dialog_type );
				if (cur_type == 0) content_type = "pack";
				if (cur_type == 1) content_type = "starterpack";
				if (cur_type == 2) content_type = "dailydeal";
				if (cur_type == 3) content_type = "gacha";
				if (cur_type == 4) content_type = "cb";
				if (cur_type == 5) content_type = "dollars";
			}
			
			String currency = "USD";
			int num_items = 1;
			
			IntLog.d( TAG, "Content id: " + dialog_sku + " type: " + content_type
					+ " num: " + num_items + " currency: " + currency);
			
			parameters.putString( "fb_content_id", dialog_sku );
			parameters.putString( "fb_content_type", content_type );
			parameters.putString( "fb_num_items", "" + num_items );
			parameters.putString( "fb_currency", currency );
			
		} else {
			String content_type = "cb";
			// Only a match after index 0 counts: "pack_dollar" gives "dollars", while
			// "dollar_pack" stays "cb".
			if ( dialog_sku.indexOf("dollar") > 0 ) content_type = "dollars";
			
			String currency = "USD";
			int num_items = 1;
			
			IntLog.d( TAG, "Content id: " + dialog_sku + " type: " + content_type
					+ " num: " + num_items + " currency: " + currency);
			
			parameters.putString( "fb_content_id", dialog_sku );
			parameters.putString( "fb_content_type", content_type );
			parameters.putString( "fb_num_items", "" + num_items );
			parameters.putString( "fb_currency", currency );		
		}
		
		// sumVal is read as cents and divided by 100, e.g. "499" logs 4.99; a missing value leaves
		// "" and parseInt throws.
		double fb_price = Integer.parseInt( sumVal );
		Log( "fb_mobile_purchase", fb_price/100, parameters );
	}	
	
	public void event_TutorialComplete() {
		this.Log("fb_mobile_tutorial_completion");
	}

	public boolean hasPermission(String permission) {
		if (!this.IsLoggedIn()) {
			return false;
		}

		// The permission is wrapped in a one-element list and checked against the permissions
		// granted to the current token; logged out always gives false.
		Set<String> permissions = AccessToken.getCurrentAccessToken()
				.getPermissions();

		return this.isSubsetOf(Arrays.asList(permission),
				permissions);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntLog.d(TAG, "onActivityResult with requestCode = " + requestCode + " and resultCode = " + resultCode);

		// Forwarding here is what fires the login and request dialog callbacks registered on
		// mCallbackManager.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
