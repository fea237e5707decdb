/*
 * Maps a command name to a JsCommand class and runs a new instance of it against the given
 * controller. Two names are aliases fixed here; every other name is looked up in
 * JsCommand.getCommands(). Unknown names, and classes that cannot be instantiated, are logged at
 * SEVERE and dropped, so the caller never gets an error back.
 */
package com.elravo.fzmobile.jsactions;

import com.elravo.fzmobile.fzview.CloseOverlayCommand;
import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.fzview.ShowUrlCommand;
import com.elravo.fzmobile.fzview.WebViewController;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Runs a command from the native side by name, as if the page had called it: "showView" and
 * "hideView" show and hide the overlay, other names are those of JsCommand.getCommands().
 */
public final class JsEventDispatcher {

    public void dispatch(WebViewController controller, String name, JSONArray args) {
        Class<? extends JsCommand> commandClass;
        if ("showView".equals(name)) {
            commandClass = ShowUrlCommand.class;
        } else if ("hideView".equals(name)) {
            commandClass = CloseOverlayCommand.class;
        } else {
            Map<String, Class<? extends JsCommand>> commands = JsCommand.getCommands();
            commandClass = commands.get(name);
        }
        if (commandClass == null) {
            Logger.getLogger("JsEventDispatcher").log(Level.SEVERE, "Command not found " + name);
            return;
        }
        try {
            // newInstance needs an accessible no-argument constructor. Every dispatch gets its own
            // instance, so no command state carries over between calls. The name as received,
            // alias included, is what execute gets.
            commandClass.newInstance().execute(controller, name, args);
        } catch (InstantiationException | IllegalAccessException e) {
            Logger.getLogger("JsEventDispatcher").log(Level.SEVERE, "Can't instantiate command " + name, e);
        }
    }
}
