/*
 * Writes the event name and its parameters as one log line through the controller; for example,
 * "buy {"id":1}".
 */
package com.elravo.fzmobile.fzview;

/**
 * trackEventWithParameters [name, parameters]: logs an event of the page with its parameters.
 */
public final class SendTrackEventWithParametersCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		Object params = getJsonObject(1);
		getController().logEvent(getString(0) + " " + params);
	}
}
