package com.elravo.fzmobile.fzview;

/**
 * getLastPopupData [callback]: the data of the notification the overlay holds (null if none).
 */
public final class GetLastPopupDataCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		FzNotification notification = getWebView2().getNotification();
		callbackObject(notification == null ? null : notification.getData(), 0);
	}
}
