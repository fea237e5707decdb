/*
 * Receives GCM callbacks and passes them on: message intents go to PushMessager for display, a
 * registration clears the stored registered-on-server flag, and errors are only logged. The sender
 * id used for registration is read from stored preferences under the GCM sender key.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.utils.StreamUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private final Logger logger = Logger.getLogger("GCMIntentService");

	public GCMIntentService() {
        super("");
    }

	@Override
	protected String[] getSenderIds(Context context) {
	    // Returns a one-element array holding whatever sender id was last stored in preferences.
	    return new String[] { StreamUtils.getPreference(context, Constants.GCM_SENDER_ID, "") };
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {}

    @Override
    public void onError(Context context, String errorId) {
        logger.log(Level.INFO, "Received error: " + errorId);
    }

	@Override
    protected void onMessage(Context context, Intent intent) {
        PushMessager.onMessageHandler(context, intent);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        logger.log(Level.INFO, "Received recoverable error: " + errorId);
        // Logs the error but keeps the base class's decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Every new registration clears the registered-on-server flag, whether or not it was set
        // before.
        PushRegistrar.setRegisteredOnServer(context, false);
        logger.log(Level.FINE, "Device registered in GCM with id " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        logger.log(Level.FINE, "Device unregistered in GCM");
    }

}
