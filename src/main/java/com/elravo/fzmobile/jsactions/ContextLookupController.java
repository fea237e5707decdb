/*
 * Returns the value stored under the key in argument 0 to callback index 1, with null as the
 * fallback.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.StreamUtils;

@SuppressWarnings("unused")
public final class ContextLookupController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 2;
    }

    @Override
    public void executeCommand() {
        String key = getString(0);
        Object result;
        // The optional third argument selects the shared store only when it is present and true;
        // otherwise the plain store is read.
        if (getArgCount() > 2 && getBoolean(2)) {
            result = StreamUtils.getSharedValue(getFzView().getContext(), key, null);
        } else {
            result = StreamUtils.getValue(getFzView().getContext(), key, null);
        }
        callbackObject(result, 1);
    }
}
