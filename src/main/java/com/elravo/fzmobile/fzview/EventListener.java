/*
 * One callback per broadcast message string from the page.
 */
package com.elravo.fzmobile.fzview;

/**
 * Receives the messages the page broadcasts (FzView.FZCLIENT_READY_MESSAGE,
 * FzView.FZCLIENT_LOADED_MESSAGE, confirmation ids).
 */
public interface EventListener {

	void onJsMessage(String message);
}
