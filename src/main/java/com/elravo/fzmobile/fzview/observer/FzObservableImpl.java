/*
 * Fans each view event out to every registered observer, one call at a time in the set's iteration
 * order. A throw from one observer is logged and the loop goes on, so one broken listener cannot
 * stop the rest. There are two exceptions to plain fan-out: the Facebook token request stops at
 * the first observer that returns normally, and the game call reports whether any observer took
 * it.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class FzObservableImpl {

    private final Logger logger = Logger.getLogger("FzObservableImpl");

    /**
     * Backed by a copy-on-write set, so observers can be added or removed while a notify loop is
     * running without breaking that iteration.
     */
    private ObserverSet<FzObserver> observers = new ObserverSet<FzObserver>();

    public void notifyHide(){
        for(FzObserver observer : observers.getObservers()){
            try {
                observer.onHide();
            } catch (Exception e){
                logger.log(Level.SEVERE, "Error on calling observer method onHide", e);
            }
        }
    }

    public void notifyNotification(FzNotification notification){
        for(FzObserver observer : observers.getObservers()){
            try {
                observer.onNotification(notification);
            } catch (Exception e){
                logger.log(Level.SEVERE, "Error on calling observer method onNotification", e);
            }
        }
    }

    public void addObserver(FzObserver observer){
        observers.addObserver(observer);
    }

    public void notifyUserReward(String msg, int points){
        for(FzObserver observer : observers.getObservers()){
            try {
                observer.onUserReward(msg, points);
            } catch (Exception e){
                logger.log(Level.SEVERE, "Error on calling observer method onUserReward", e);
            }
        }
    }

    /**
     * Only one observer answers a token request: the loop breaks after the first call that does
     * not throw, and moves on to the next observer only when one fails.
     */
    public void notifyFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector facebookConnector){
        for(FzObserver observer : observers.getObservers()){
            try {
                observer.onFacebookTokenRequested(appId, permissions, facebookConnector);
                break;
            } catch (Exception e){
                logger.log(Level.SEVERE, "Error on calling observer method onFacebookTokenRequested", e);
            }
        }
    }

    /**
     * Returns true when at least one observer's onGameCall returned without throwing, and false
     * when there are no observers or all of them threw.
     */
    public boolean notifyGameCall(String name, JSONArray args, GameCallCallback callback){
        boolean isCalled = false;

        for(FzObserver observer : observers.getObservers()){
            try {
                observer.onGameCall(name, args, callback);
                isCalled = true;
            } catch (Exception e){
                logger.log(Level.SEVERE, "Error on calling observer method onGameCall with name " + name, e);
            }
        }

        return isCalled;
    }

    public void notifyShow(){
        for(FzObserver observer : observers.getObservers()){
            try {
                observer.onShow();
            } catch (Exception e){
                logger.log(Level.SEVERE, "Error on calling observer method onShow", e);
            }
        }
    }

    public void removeObserver(FzObserver observer){
        observers.removeObserver(observer);
    }
}
