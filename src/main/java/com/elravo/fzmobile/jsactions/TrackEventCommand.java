/*
 * Logs the event name from argument 0 at FINE and hands it to every observer registered with the
 * controller, in the order getObservers returns them.
 */
package com.elravo.fzmobile.jsactions;

import java.util.logging.Level;

import com.elravo.fzmobile.fzview.EventListener;
import com.elravo.fzmobile.fzview.JsCommand;

@SuppressWarnings("unused")
public final class TrackEventCommand extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        final String name = getString(0);
        log(Level.FINE, name);
        for (EventListener listener : getController().getObservers().getObservers()) {
            listener.onJsMessage(name);
        }
    }
}
