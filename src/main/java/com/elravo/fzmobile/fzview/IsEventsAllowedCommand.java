/*
 * Answers with the controller's flag, the same one setAllowShowOffers changes.
 */
package com.elravo.fzmobile.fzview;

/**
 * isEventsAllowed [callback]: whether the overlay may show its offers and events.
 */
public final class IsEventsAllowedCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		callbackBoolean(getController().isEventsAllowed(), 0);
	}
}
