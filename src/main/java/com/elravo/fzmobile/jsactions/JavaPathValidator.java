package com.elravo.fzmobile.jsactions;

import android.text.TextUtils;

import com.elravo.fzmobile.utils.AppUtils;
import com.elravo.fzmobile.fzview.JsCommand;

import java.util.logging.Level;

/**
 * Starts the application given by a java path and logs when it is not found.
 */
public final class JavaPathValidator extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        // Only logs: there is no callback, and an empty or unknown path is reported just to the
        // log.
        String javaPath = getString(0);
        if (TextUtils.isEmpty(javaPath)) {
            log(Level.SEVERE, "Javapath is empty");
        } else if (!AppUtils.startApplication(getContext(), javaPath)) {
            log(Level.SEVERE, "Application not found: " + javaPath);
        }
    }
}
