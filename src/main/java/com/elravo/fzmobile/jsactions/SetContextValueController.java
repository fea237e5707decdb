/*
 * Stores the string in argument 1 under the key in argument 0. The shared store is used when an
 * optional third argument is true, and the plain store otherwise. Only the key is logged, and no
 * callback is sent.
 */
package com.elravo.fzmobile.jsactions;

import java.util.logging.Level;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.StreamUtils;

@SuppressWarnings("unused")
public final class SetContextValueController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 2;
    }

    @Override
    public void executeCommand() {
        String key = getString(0);
        String value = getString(1);
        log(Level.INFO, "Set " + key);
        if (getArgCount() > 2 && getBoolean(2)) {
            StreamUtils.setSharedValue(getFzView().getContext(), key, value);
        } else {
            StreamUtils.setValue(getFzView().getContext(), key, value);
        }
    }
}
