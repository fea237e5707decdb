/*
 * No session is kept here. Every entry point reads the active one from the Twitter SDK's session
 * manager, and each network call builds a fresh MyTwitterApiClient for it. Results arrive through
 * the SDK's Callback, and each post path ends in one report to SDLMain. Login runs its sign-in on
 * the UI thread, and TryRetweetStart chains it before search and retweet.
 */
package com.elravo.mycountry2020;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import retrofit.mime.TypedByteArray;

/**
 * Bridge between the native game (SDLMain) and Twitter: sign-in through the Twitter SDK, posts through
 * MyTwitterApiClient. Results go back through SDLMain callbacks: TWDidSignIn (0 signed in, 1 not),
 * TWOnResponse for a screenshot post (0 posted, 1 failed, 4 not logged in, as FBInterface reports),
 * mcTwitterEvent for a retweet or an OG post (value 1 done, 0 failed).
 */
public class TwitFabric {
	public static String TAG = "twit";

	/**
	 * Event codes, passed as the first argument of mcTwitterEvent.
	 */
	public static final int EVENT_RETWEET = 1;
	public static final int EVENT_POST_OG = 2;

	/**
	 * Created on the first sign-in and kept, so OnActivityResult can hand the sign-in screen's
	 * result back to it.
	 */
	private static TwitterAuthClient mAuthClient = null;

	private static TwitterSession Session() {
		return TwitterCore.getInstance().getSessionManager().getActiveSession();
	}

	/**
	 * A new client per call, bound to whichever session is active at that moment.
	 */
	private static MyTwitterApiClient Api() {
		return new MyTwitterApiClient(Session());
	}

	public static int IsConnected() {
		return Session() != null ? 1 : 0;
	}

	/**
	 * Opens the sign-in screen unless a user is signed in. then, if not null, runs after the sign-in.
	 */
	public static void Login(final SDLActivity activity, final Callback<TwitterSession> then) {
		// Already signed in: reports success at once and calls then with the current session and
		// no response, without any UI.
		if (Session() != null) {
			SDLMain.TWDidSignIn(0);
			if (then != null)
				then.success(new Result<TwitterSession>(Session(), null));
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Created on the UI thread, inside this runnable.
				if (mAuthClient == null)
					mAuthClient = new TwitterAuthClient();
				mAuthClient.authorize(activity, new Callback<TwitterSession>() {
					@Override
					public void success(Result<TwitterSession> result) {
						IntLog.d(TAG, "Signed in as " + result.data.getUserName());
						// Stores the user id as text; for example, 12345 becomes "12345". Logout
						// and UpdateParams write the same setting.
						SDLMain.SetSetting_String("twid", "", "" + result.data.getUserId());
						ReferralHelper.OnLoginTwitter();
						SDLMain.TWDidSignIn(0);
						if (then != null)
							then.success(result);
					}

					@Override
					public void failure(TwitterException exception) {
						IntLog.d(TAG, "Sign in failed: " + exception.getMessage());
						SDLMain.TWDidSignIn(1);
						if (then != null)
							then.failure(exception);
						// Runs after TWDidSignIn(1) and then.failure, so those come before the
						// closed report.
						SDLMain.TwitterClosed();
					}
				});
			}
		});
	}

	public static void Logout() {
		// Clears the SDK session first, so IsConnected reports 0 right after.
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
		SDLMain.SetSetting_String("twid", "", "");
	}

	public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any sign-in there is no client, and the result is ignored.
		if (mAuthClient != null)
			mAuthClient.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tweets "action object"; explicit is only logged.
	 */
	public static void PostOG(final String action, final String object, boolean explicit) {
		IntLog.d(TAG, "PostOG: " + action + " / " + object + " / " + explicit);
		// With no session, reports failure at once; no sign-in is attempted.
		if (Session() == null) {
			SDLMain.mcTwitterEvent(EVENT_POST_OG, 0);
			return;
		}

		// Example: action "built" and object "a farm" tweet "built a farm".
		Api().getMyStatusService().tweet(action + " " + object, null, null, new Callback<JsonObject>() {
			@Override
			public void success(Result<JsonObject> result) {
				ReferralHelper.OnPostTwitter();
				SDLMain.mcTwitterEvent(EVENT_POST_OG, 1);
			}

			@Override
			public void failure(TwitterException exception) {
				IntLog.d(TAG, "PostOG failed: " + exception.getMessage());
				SDLMain.mcTwitterEvent(EVENT_POST_OG, 0);
			}
		});
	}

	/**
	 * Tweets status with the JPEG in data; id, if it is a tweet id, is the tweet replied to.
	 */
	public static void PostScreenshot(String status, String id, byte[] data, final int requestID) {
		if (Session() == null) {
			SDLMain.TWOnResponse(requestID, "Not LoggedIn", 4);
			return;
		}

		// Example: id "12345" replies to tweet 12345. A null, empty or non-numeric id throws
		// inside the try and leaves replyTo null, which makes a plain tweet.
		Long replyTo = null;
		try {
			replyTo = Long.valueOf(id);
		} catch (Exception ignored) {
		}

		// The bytes are sent as given, labelled image/jpeg.
		Api().getMyMediaService().upload(status, replyTo, new TypedByteArray("image/jpeg", data), new Callback<JsonObject>() {
			@Override
			public void success(Result<JsonObject> result) {
				IntLog.d(TAG, "Screenshot posted: " + result.data);
				ReferralHelper.OnPostTwitter();
				SDLMain.TWOnResponse(requestID, result.data.toString(), 0);
			}

			@Override
			public void failure(TwitterException exception) {
				IntLog.d(TAG, "Screenshot post failed: " + exception.getMessage());
				SDLMain.TWOnResponse(requestID, exception.getMessage(), 1);
			}
		});
	}

	/**
	 * Finds the newest tweet matching text and retweets it, signing in first if needed.
	 */
	public static void TryRetweetStart(final String text) {
		// Signs in first. On success the method calls itself, and that second call finds the
		// session and goes on to search.
		if (Session() == null) {
			Login(SDLActivity.mSingleton, new Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					TryRetweetStart(text);
				}

				@Override
				public void failure(TwitterException exception) {
					SDLMain.mcTwitterEvent(EVENT_RETWEET, 0);
				}
			});
			return;
		}

		final MyTwitterApiClient api = Api();
		api.getMySearchService().get(text, new Callback<JsonObject>() {
			@Override
			public void success(Result<JsonObject> result) {
				JsonArray statuses = result.data.getAsJsonArray("statuses");
				if (statuses == null || statuses.size() == 0) {
					IntLog.d(TAG, "Nothing to retweet for " + text);
					SDLMain.mcTwitterEvent(EVENT_RETWEET, 0);
					return;
				}
				// Takes the first status of the search result and its id_str, the id as a string;
				// retweet gets it both as a Long and as text.
				String tweetId = statuses.get(0).getAsJsonObject().get("id_str").getAsString();
				api.getMyStatusService().retweet(Long.valueOf(tweetId), tweetId, new Callback<JsonObject>() {
					@Override
					public void success(Result<JsonObject> result) {
						ReferralHelper.OnPostTwitter();
						SDLMain.mcTwitterEvent(EVENT_RETWEET, 1);
					}

					@Override
					public void failure(TwitterException exception) {
						IntLog.d(TAG, "Retweet failed: " + exception.getMessage());
						SDLMain.mcTwitterEvent(EVENT_RETWEET, 0);
					}
				});
			}

			@Override
			public void failure(TwitterException exception) {
				IntLog.d(TAG, "Search failed: " + exception.getMessage());
				SDLMain.mcTwitterEvent(EVENT_RETWEET, 0);
			}
		});
	}

	/**
	 * Keeps the "twid" setting (the signed-in user's id, or "") in step with the session.
	 */
	public static void UpdateParams() {
		TwitterSession session = Session();
		// An empty string when signed out.
		SDLMain.SetSetting_String("twid", "", session != null ? "" + session.getUserId() : "");
	}
}
