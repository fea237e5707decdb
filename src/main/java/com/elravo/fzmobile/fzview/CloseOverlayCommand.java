/*
 * Hides the controller's WebViewAdapter and notifies the observers through FzView.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.cache.WebViewAdapter;

/**
 * closeOverlay: hides the overlay page and gives the game back (also "hideView" of
 * JsEventDispatcher).
 */
public final class CloseOverlayCommand extends JsCommand {

	@Override
	protected boolean isAsync() {
		return true;
	}

	@Override
	protected void executeCommand() {
		WebViewAdapter adapter = getController().getWebViewAdapter();
		// Acting only on a visible adapter makes repeated closes harmless and sends notifyHide
		// once per real hide. INVISIBLE keeps the view's layout space.
		if (adapter != null && adapter.getVisibility() == View.VISIBLE) {
			adapter.setVisibility(View.INVISIBLE);
			getFzView().getObservable().notifyHide();
		}
	}
}
