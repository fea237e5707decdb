/*
 * Forwards a named game call from the page, with the parameter array from argument 1, to the host
 * view's observable. The game's answer goes back through the callback at argument index 2.
 */
package com.elravo.fzmobile.jsactions;

import android.text.TextUtils;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.fzview.observer.GameCallCallback;

import java.util.logging.Level;

import org.json.JSONArray;

@SuppressWarnings("unused")
public final class ProcessActionTriggerCommand extends JsCommand implements GameCallCallback {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        String method = getString(0);
        if (!TextUtils.isEmpty(method)) {
            JSONArray params = getArray(1);
            // A result is only sent back when a callback argument was given
            GameCallCallback callback = getArgCount() < 3 ? null : this;
            // When notifyGameCall returns false and a callback was requested, the page still gets
            // an answer: null.
            if (!getFzView().getObservable().notifyGameCall(method, params, callback) && callback != null) {
                callback.callbackResult(null);
            }
        } else {
            log(Level.SEVERE, "BaseFzViewController.gameCall error: Game call with empty method");
        }
    }

    @Override
    public void callbackResult(Object result) {
        callbackObject(result, 2);
    }
}
