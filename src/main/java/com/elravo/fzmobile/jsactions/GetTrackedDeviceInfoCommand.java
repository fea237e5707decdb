/*
 * Answers the page with the string from DeviceInfo.getDeviceInfo, sent to the callback at argument
 * index 0.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.DeviceInfo;

public final class GetTrackedDeviceInfoCommand extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        callbackString(DeviceInfo.getDeviceInfo(getContext()), 0);
    }
}
