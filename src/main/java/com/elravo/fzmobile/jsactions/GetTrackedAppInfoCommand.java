/*
 * Answers the page with the controller's provider value, delivered through the callback at
 * argument index 0.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;

@SuppressWarnings("unused")
public final class GetTrackedAppInfoCommand extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        callbackObject(getController().getProviderValue(), 0);
    }
}
