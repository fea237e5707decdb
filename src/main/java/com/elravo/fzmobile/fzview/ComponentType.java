/*
 * Names of the game-side events; each constant's text is exactly what the page's dispatcher
 * receives.
 */
package com.elravo.fzmobile.fzview;

/**
 * Events sent from the game side to the page through FZ.Events.Dispatcher.trigger. toString()
 * is pasted into the script, so it gives the event name as a quoted JavaScript string.
 */
public enum ComponentType {
	NATIVE_BACK,
	NATIVE_CALL,
	NATIVE_CHANGE_ALLOW_OFFERS,
	NATIVE_CHANGE_CONNECTION_STATE,
	NATIVE_FILE_DOWNLOAD_PROGRESS,
	NATIVE_SAVE_PAYMENT,
	NATIVE_SDK_INIT,
	NATIVE_SDK_PAUSE,
	NATIVE_SDK_RESUME,
	NATIVE_SDK_START,
	NATIVE_SET_IS_CHEATER,
	NATIVE_SET_PLAYER_LEVEL,
	NATIVE_SHOW_FUNZAY,
	NATIVE_SHOW_NOTIFICATION,
	NATIVE_SOFT_KEYBOARD,
	NATIVE_UPDATE_PUSH_TOKEN,
	NATIVE_VIDEO_PLAYER;

	@Override
	public String toString() {
		// For example, NATIVE_BACK prints as 'NATIVE_BACK'. Renaming a constant renames the event,
		// while name() stays unquoted.
		return "'" + name() + "'";
	}
}
