/*
 * Answers with the data object of the notification that FzView holds, exactly as the page sent it.
 */
package com.elravo.fzmobile.fzview;

/**
 * getLastPopupData [callback]: the data of the notification the overlay holds (error CODE_NOT_FOUND if none).
 */
public final class GetLastPopupDataCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		FzNotification notification = getFzView().getNotification();
		if (notification == null) {
			callbackError(CODE_NOT_FOUND, "No notification", 0);
		} else {
			callbackObject(notification.getData(), 0);
		}
	}
}
