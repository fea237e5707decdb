/*
 * The channel the game receives with a token request. It calls connect with the token, or passes
 * FzUserCanceledError as a value when the login was declined.
 */
package com.elravo.fzmobile.facebook;

/**
 * The game's answer to a token request of the page (FzObserver.onFacebookTokenRequested).
 */
public interface FacebookConnector {

    /**
     * The user declined the login.
     */
    class FzUserCanceledError extends Error {
        private static final long serialVersionUID = 1L;

        /**
         * As an Error subclass it is unchecked, so it is handed over as an argument rather than
         * declared or thrown.
         */
        public FzUserCanceledError(String message) {
            super(message);
        }
    }

    /**
     * @param token the access token; empty when the game has none, then the overlay logs in itself
     * @param error FzUserCanceledError when the user declined, else null
     */
    void connect(String token, Error error);
}
