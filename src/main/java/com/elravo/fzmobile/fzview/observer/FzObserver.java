/*
 * Callbacks the game implements to follow the overlay: visibility changes, notifications to show,
 * rewards, Facebook token requests and calls into game code.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;

import org.json.JSONArray;

/**
 * What the game hears from the overlay.
 */
public interface FzObserver {

    void onHide();

    void onShow();

    /**
     * The game reports what it did with the notification through the notification's raiseEvent.
     */
    void onNotification(FzNotification notification);

    void onUserReward(String message, int points);

    /**
     * The page needs a Facebook token of another application; the game answers through the
     * connector (an empty token lets the overlay log in itself).
     */
    void onFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector connector);

    /**
     * The page calls a game method; a result, if any, goes to the callback (null when there is
     * none awaited).
     */
    void onGameCall(String method, JSONArray params, GameCallCallback callback);
}
