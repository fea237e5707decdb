/*
 * Makes the controller's WebViewAdapter visible, gives it focus and notifies the observers through
 * FzView.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.cache.WebViewAdapter;

/**
 * showUrl: shows the overlay page over the game (also "showView" of JsEventDispatcher).
 */
public final class ShowUrlCommand extends JsCommand {

	@Override
	protected boolean isAsync() {
		return true;
	}

	@Override
	protected void executeCommand() {
		WebViewAdapter adapter = getController().getWebViewAdapter();
		// Only a real change from hidden to shown notifies, so repeated calls send notifyShow
		// once. Focus lets the page take key input.
		if (adapter != null && adapter.getVisibility() != View.VISIBLE) {
			adapter.setVisibility(View.VISIBLE);
			adapter.requestFocus(View.FOCUS_DOWN);
			getFzView().getObservable().notifyShow();
		}
	}
}
