/*
 * Registers an Amazon Device Messaging handler whose callbacks are all empty, so incoming messages
 * and registration results are dropped. The nested Receiver routes messaging broadcasts to this
 * handler class.
 */
package com.elravo.mycountry2020;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AmazonDMReceiver extends ADMMessageHandlerBase
{
	public static class Receiver extends ADMMessageReceiver
	{
		public Receiver() { super(AmazonDMReceiver.class); }
	}

	public AmazonDMReceiver() { super(AmazonDMReceiver.class.getName()); }

	@Override
	protected void onMessage(Intent intent) {}

	@Override
	protected void onRegistrationError(String errorId) {}

	@Override
	protected void onRegistered(String registrationId) {}

	@Override
	protected void onUnregistered(String registrationId) {}
}
