/*
 * Stores the page's boolean in the controller, where isEventsAllowed later reads it back.
 */
package com.elravo.fzmobile.fzview;

/**
 * setAllowShowOffers [allowed]: whether the overlay may show its offers and events.
 */
public final class SetAllowShowOffersCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		getController().setEventsAllowed(getBoolean(0));
	}
}
