/* Stand-in for the Facebook SDK: the game request dialog. show() opens the (stand-in) dialog activity for a result;
 * RESULT_OK sends the request (kept in GraphRequest.OBJECTS under its new id), RESULT_CANCELED cancels, or fails with
 * the result's LoginManager.EXTRA_ERROR ("canceled" fails as an operation the user cancelled). */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONObject;

public class GameRequestDialog {
	public static final int REQUEST_CODE = 0xFB02;
	public static final String ACTION_DIALOG = "com.facebook.standin.GAME_REQUEST";

	private static int requests = 0;

	private final Activity activity;
	private GameRequestContent shown;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			public void onActivityResult(int resultCode, Intent data) {
				finish(resultCode, data, callback);
			}
		});
	}

	public void show(GameRequestContent content) {
		shown = content;
		Intent intent = new Intent(ACTION_DIALOG);
		intent.putExtra("message", content.getMessage());
		intent.putExtra("data", content.getData());
		intent.putExtra("to", content.getTo());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void finish(int resultCode, Intent data, FacebookCallback<Result> callback) {
		String error = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ERROR);
		if (error != null) {
			callback.onError(error.equals("canceled") ? new FacebookOperationCanceledException(error) : new FacebookException(error));
		} else if (resultCode != Activity.RESULT_OK || shown == null) {
			callback.onCancel();
		} else {
			// Request ids count up from 1001 within the process, so the first request sent gets
			// "1001".
			String id = "" + (1000 + (++requests));
			try {
				GraphRequest.OBJECTS.put(id, new JSONObject().put("id", id).put("message", shown.getMessage())
						.put("data", shown.getData()).put("to", shown.getTo()));
			} catch (Exception ignored) {
			}
			callback.onSuccess(new Result(id, shown.getTo()));
		}
	}

	/**
	 * Holds one recipient string; the SDK's result gives a list of recipients through
	 * getRequestRecipients.
	 */
	public static final class Result {
		private final String requestId;
		private final String to;

		Result(String requestId, String to) {
			this.requestId = requestId;
			this.to = to;
		}

		public String getRequestId() {
			return requestId;
		}

		@Override
		public String toString() {
			return "{request: " + requestId + ", to: " + to + "}";
		}
	}
}
