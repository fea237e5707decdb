/*
 * Answers the page with AppUtils.getDeviceId for the command's context, sent as a string to the
 * callback at argument index 0.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.AppUtils;

public final class GetTrackedDeviceIdCommand extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        callbackString(AppUtils.getDeviceId(getContext()), 0);
    }
}
