package com.elravo.mycountry2020;

import com.amazon.device.messaging.ADMMessageReceiver;

public class AmazonDMReceiver
{
	public static class Receiver extends ADMMessageReceiver
	{
		public Receiver() { super(AmazonDMReceiver.class); }
	}
}
