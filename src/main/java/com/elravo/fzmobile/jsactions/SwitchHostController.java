/*
 * Reloads the view against a new game host, given as a URI string in argument 0, while reusing the
 * current game values provider. An empty string or a missing provider does nothing, and a
 * malformed URI is only logged.
 */
package com.elravo.fzmobile.jsactions;

import android.text.TextUtils;
import android.view.KeyEvent;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.json.JSONArray;

import com.elravo.fzmobile.service.GameHostService;

public final class SwitchHostController extends com.elravo.fzmobile.fzview.JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        String hostString = getString(0);
        if (TextUtils.isEmpty(hostString) || getFzView().getGameValuesProvider() == null) {
            return;
        }
        try {
            URI newHost = new URI(hostString);
            GameHostService newProvider = new GameHostService(newHost,
                    getFzView().getGameValuesProvider());
            // The current view first receives a simulated Back key press and then a hideView
            // event. Only after both does init load the new provider.
            getFzView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            new JsEventDispatcher().dispatch(getController(), "hideView", new JSONArray());
            getFzView().init(newProvider);
        } catch (URISyntaxException e) {
            log(Level.SEVERE, MessageFormat.format("Uri {0} for switching host is wrong.", hostString));
        }
    }

    @Override
    protected boolean isAsync() {
        return true;
    }
}
