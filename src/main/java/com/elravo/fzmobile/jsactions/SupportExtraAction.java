/*
 * Reads the stored value under "supportExtra", passing the string "null" as the fallback argument,
 * and hands it to callbackObject with index 0.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.StreamUtils;

public final class SupportExtraAction extends JsCommand {

    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    public void executeCommand() {
        Object result = StreamUtils.getStoredValue(getFzView().getContext(), "supportExtra", "null");
        this.callbackObject(result, 0);
    }

}
