/*
 * Saves the value in argument 1 under the key in argument 0 through GlobalStorageManager, scoped
 * by the current host string. An empty or null key is skipped, and no callback is sent.
 */
package com.elravo.fzmobile.jsactions;

import android.text.TextUtils;

import java.util.logging.Level;

import com.elravo.fzmobile.fzudid.GlobalStorageManager;

@SuppressWarnings("unused")
public final class SetGlobalController extends com.elravo.fzmobile.fzview.JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 2;
    }

    @Override
    protected void executeCommand() {
        final String key = getString(0);
        final String value = getString(1);
        if (!TextUtils.isEmpty(key)) {
            log(Level.INFO, "Set global " + key);
            GlobalStorageManager.setValue(getContext(), getFzView().getHost().toString(), key, value);
        }
    }
}
