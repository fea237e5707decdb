/*
 * Reports the view's size in density-independent units on callback index 0, as a JSON object with
 * width and height. Pixel sizes are divided by the display density, so a 1080-pixel-wide view at
 * density 3.0 gives width 360.
 */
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
        float density = getContext().getResources().getDisplayMetrics().density;
        try {
            JSONObject result = new JSONObject().put("width", getFzView().getWidth() / density)
                    .put("height", getFzView().getHeight() / density);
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
