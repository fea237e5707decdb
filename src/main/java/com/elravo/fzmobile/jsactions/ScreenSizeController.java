package com.elravo.fzmobile.jsactions;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import com.elravo.fzmobile.fzview.JsCommand;

public final class ScreenSizeController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        float density = getContext2().getResources().getDisplayMetrics().density;
        try {
            JSONObject result = new JSONObject().put("width", getWebView2().getWidth() / density)
                    .put("height", getWebView2().getHeight() / density);
            callbackObject(result, 0);
        } catch (JSONException e) {
            logWithError(Level.SEVERE, "JSON serialization error", e);
        }
    }

    @Override
    protected boolean isAsync() {
        return true;
    }
}
