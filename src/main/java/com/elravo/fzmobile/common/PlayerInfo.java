/*
 * Holds a player's id, name and score as mutable values and renders them as a JSON object string
 * through toString. Fields not set by the chosen constructor keep their defaults: "0", an empty
 * name and a zero score.
 */
package com.elravo.fzmobile.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player info.
 */
public class PlayerInfo {

    private String userId = "0";
    private String username = "";
    private long scores = 0;

    public PlayerInfo(String userId) {
        this.userId = userId;
    }

    public PlayerInfo(String userId, String username) {
        this.userId = userId;
        this.username = username;
    }

    public PlayerInfo(String userId, String username, long scores) {
        this.userId = userId;
        this.username = username;
        this.scores = scores;
    }

    @Override
    public String toString() {
        // Builds JSON with the keys id, username and scores. A put failure is only logged as a
        // warning, and whatever was added before it is still returned, so toString never throws
        // from here.
        JSONObject object = new JSONObject();
        try {
            object.put("id", userId);
            object.put("username", username);
            object.put("scores", scores);
        } catch (JSONException e) {
            Logger.getLogger(PlayerInfo.class.getCanonicalName()).log(Level.WARNING, "Error on json serialize player info " + e.getMessage(), e);
        }
        return object.toString();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getScores() {
        return scores;
    }

    public void setScores(long scores) {
        this.scores = scores;
    }
}
