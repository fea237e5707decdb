/*
 * Forwards the page's first two arguments as strings to JsCommand.dispatchEvent, letting a page
 * script raise an event through the native command path.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;

/**
 * Passes the first two string arguments to dispatchEvent.
 */
public final class ExecuteJavaScriptCommand extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        // Only one argument is required; the first two are forwarded as strings.
        return 1;
    }

    @Override
    protected void executeCommand() {
        dispatchEvent(getString(0), getString(1));
    }
}
