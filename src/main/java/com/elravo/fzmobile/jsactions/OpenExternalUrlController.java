/*
 * Opens the URL in argument 0 through AppUtils.openExternalUrl and logs it at fine level. An empty
 * or null URL is only logged as severe, and no callback is sent in either case.
 */
package com.elravo.fzmobile.jsactions;

import android.text.TextUtils;

import java.util.logging.Level;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.AppUtils;

@SuppressWarnings("unused")
public final class OpenExternalUrlController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        final String url = getString(0);
        if (TextUtils.isEmpty(url)) {
            log(Level.SEVERE, "Url is empty");
        } else {
            log(Level.FINE, "Open external url: " + url);
            AppUtils.openExternalUrl(getContext(), url);
        }
    }
}
