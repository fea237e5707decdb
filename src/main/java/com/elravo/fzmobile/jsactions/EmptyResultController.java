/*
 * Answers the call at once with zero on callback index 0 and does nothing else.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;

@SuppressWarnings("unused")
public final class EmptyResultController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        callbackInt(0, 0);
    }
}
