/*
 * Wraps LINE SDK login, auto-login, logout and friend fetching, and reports each result to native
 * code through SDLMain calls. Init must set up LineSdkContextManager, because every other SDK path
 * reaches it through getSdkContext(). Login runs on the UI thread and sets mIsLogging, which its
 * completion listener clears. GotFocus reads mIsLogging and mIsLogged to report a failure when a
 * login seems stuck. Friends gathered by GetFriends collect in mFriendList until FlushFriends
 * turns them into JSON, hands it to SDLMain.mcLineFriends and empties the list.
 */
package com.elravo.mycountry2020;

import android.app.Application;

import java.util.LinkedList;
import java.util.List;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.exception.LineSdkLoginError;
import jp.line.android.sdk.exception.LineSdkLoginException;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;
import jp.line.android.sdk.login.OnAccessTokenChangedListener;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

import org.json.JSONObject;

public class LineHelper {
    public static final String TAG = "line2020";
    /**
     * Becomes true in Autologin when a token exists, or in Login once the profile arrives; Logout
     * resets it. IsLogged and GotFocus read it.
     */
    public static boolean mIsLogged = false;
    /**
     * Holds users between GetFriends callbacks and the next FlushFriends.
     */
    public static List<User> mFriendList = new LinkedList<User>();
    public static boolean mIsLogging = false;

    public static void AddFriend(User user)
    {
        mFriendList.add(user);
    }

    public static void FlushFriends()
    {
        // The JSON is built by concatenation. Only the display name goes through JSONObject.quote,
        // which quotes and escapes it; id and url are placed between literal quotes unchanged. An
        // empty list yields { "data": []}.
        String friendsJson = "{ \"data\": [";
        boolean isFirst = true;
        for(User user : mFriendList) {
            // Puts a comma before every entry except the first.
            if (!isFirst) friendsJson += ",";
            isFirst = false;
            friendsJson += "{";
            friendsJson += "\"id\": \""+user.mid+"\", ";
            friendsJson += "\"name\": "+JSONObject.quote(user.displayName)+", ";
            friendsJson += "\"url\": \""+user.pictureUrl+"\" ";
            friendsJson += "}";
        }
        friendsJson += "]}";
        SDLMain.mcLineFriends(friendsJson);
        // Swaps in a fresh list so the next fetch starts empty.
        mFriendList = new LinkedList<User>();
    }

    public static void GetFriends()
    {
        IntLog.d(TAG, "Trying to get friends");
        // Only one request is issued here; the listener handles both success and failure.
        LineSdkContextManager.getSdkContext().getApiClient().getFriends( 1, 100,new ApiRequestFutureListener<Users>() {
            @Override
            public void requestComplete(ApiRequestFuture<Users> future) {
                IntLog.d(TAG, "Friends result");
                switch (future.getStatus()) {
                    case SUCCESS:
                        Users users = future.getResponseObject();
                        int count = users.count;
                        int total = users.total;
                        int start = users.start;
                        String display = users.display;
                        IntLog.d(TAG, "Friends ok: " + count + " / " + total + " / " + start + " / " + display);
                        for(User user : users.userList) {
                            AddFriend(user);
                        }
                        // Flushes when start+total reaches count; for example, start 1, total 50,
                        // count 30 gives 51 >= 30. Otherwise no further request is made here, and
                        // the users stay in mFriendList until a later flush.
                        if ((start+total) >= count) {
                            FlushFriends();
                        }
                        break;
                    default:
                        Throwable cause = future.getCause();
                        IntLog.d(TAG, "Friends result failed: " + cause.getMessage());
                        // A failure still flushes, so native code receives whatever was gathered,
                        // possibly an empty list.
                        FlushFriends();
                        break;
                }
            }
        });
    }

    public static void GotFocus()
    {
        IntLog.d(TAG, "Got focus: "+mIsLogging+" / "+mIsLogged);
        // Only acts while a login is pending and not yet marked logged.
        if (mIsLogging && !mIsLogged) {
            IntLog.d(TAG, "Got focus while logging - checking for sdk bug");
            (new Thread(new Runnable() {
                public void run()
                {
                    try {
                        // Sleeps on a separate thread so the caller is not blocked, and ignores
                        // interruption. The flags are checked again afterwards, so if the login
                        // listener finished in the meantime nothing is reported.
                        Thread.sleep(3000);
                    } catch (Exception e) {}
                    if (mIsLogging && !mIsLogged) {
                        IntLog.d(TAG, "Yep, looks like bug, reporting login fail");
                        SDLMain.mcSetFlags(1027, 6);
                    }
                }
            })).start();
        }
    }

    public static void Autologin()
    {
        IntLog.d(TAG, "Trying to get auto login");
        LineAuthManager manager = LineSdkContextManager.getSdkContext().getAuthManager();
        // A stored token counts as logged in without any network call; its mid is saved under
        // SOC_LINE_ID.
        if (manager.getAccessToken() != null) {
            IntLog.d(TAG, "Token exists");
            SDLMain.SetSetting_String("SOC_LINE_ID", "", manager.getAccessToken().mid);
            mIsLogged = true;
            SDLMain.mcSetFlags(1027, 5);
        } else {
            IntLog.d(TAG, "Failed to autologin");
        }
    }

    public static void Login()
    {
        // manager.login is given SDLActivity.mSingleton and is started from inside runOnUiThread.
        SDLActivity.mSingleton.runOnUiThread(new Runnable()
        {
            public void run()
            {
                IntLog.d(TAG, "Logging to line");
                // Set before login starts so that GotFocus can tell a login is pending.
                mIsLogging = true;
                LineAuthManager manager = LineSdkContextManager.getSdkContext().getAuthManager();
                LineLoginFuture future = manager.login(SDLActivity.mSingleton);
                future.addFutureListener(new LineLoginFutureListener()
                {
                    @Override
                    public void loginComplete(LineLoginFuture future)
                    {
                        IntLog.d(TAG, "Login completed");
                        switch (future.getProgress()) {
                            case SUCCESS:
                                IntLog.d(TAG, "Successfull login");
                                // A successful login alone does not set mIsLogged; a second
                                // request fetches the profile, and only its success stores id and
                                // name and sends 5.
                                LineSdkContextManager.getSdkContext().getApiClient().getMyProfile(new ApiRequestFutureListener() {
                                    @Override
                                    public void requestComplete(ApiRequestFuture future) {
                                        switch (future.getStatus()) {
                                            case SUCCESS:
                                                Profile profile = (Profile) future.getResponseObject();
                                                IntLog.d(TAG, "Logged and got profile: " + profile.mid);
                                                SDLMain.SetSetting_String("SOC_LINE_ID", "", profile.mid);
                                                SDLMain.SetSetting_String("SOC_LINE_NAME", "", profile.displayName);
                                                mIsLogged = true;
                                                SDLMain.mcSetFlags(1027, 5);
                                                break;
                                            default:
                                                IntLog.d(TAG, "Failed to get profle");
                                                SDLMain.mcSetFlags(1027, 6);
                                                break;
                                        }
                                    }
                                });
                                break;
                            case CANCELED:
                                IntLog.d(TAG, "Cancelled login");
                                SDLMain.mcSetFlags(1027, 6);
                                break;
                            default:
                                IntLog.d(TAG, "Error login");
                                Throwable cause = future.getCause();
                                // The error subtype is only logged; every error path ends by
                                // sending 6.
                                if (cause instanceof LineSdkLoginException)
                                {
                                    LineSdkLoginError lineError = ((LineSdkLoginException) cause).error;
                                    switch (lineError)
                                    {
                                        case FAILED_START_LOGIN_ACTIVITY:
                                            IntLog.d(TAG, "Failed launching LINE application or WebLoginActivity (Activity may be null)");
                                            break;
                                        case FAILED_A2A_LOGIN:
                                            IntLog.d(TAG, "Failed LINE login");
                                            break;
                                        case FAILED_WEB_LOGIN:
                                            IntLog.d(TAG, "Failed Web login");
                                            break;
                                        case UNKNOWN:
                                            IntLog.d(TAG, "Un expected error occurred");
                                            break;
                                    }
                                }
                                else
                                {
                                    IntLog.d(TAG, "Some other exception: "+cause.getMessage());
                                }
                                SDLMain.mcSetFlags(1027, 6);
                                break;
                        }
                        // Runs after every outcome, including SUCCESS before the profile reply
                        // arrives, so GotFocus does not fire while the profile is still loading.
                        mIsLogging = false;
                    }
                });
                // A new listener is added on every Login call, so repeated logins register
                // repeated listeners that each rewrite SOC_LINE_ID.
                manager.addOnAccessTokenChangedListener(new OnAccessTokenChangedListener()
                {
                    @Override
                    public void onAccessTokenChanged(AccessToken token)
                    {
                        IntLog.d(TAG, "New token");
                        SDLMain.SetSetting_String("SOC_LINE_ID", "", token.mid);
                    }
                });
            }
        });
    }

    public static boolean IsLogged()
    {
        return mIsLogged;
    }

    /**
     * Clears the flag and sends 6 without checking the SDK result; SOC_LINE_ID and SOC_LINE_NAME
     * are left as stored.
     */
    public static void Logout()
    {
        LineAuthManager manager = LineSdkContextManager.getSdkContext().getAuthManager();
        manager.logout();
        mIsLogged = false;
        SDLMain.mcSetFlags(1027, 6);
    }

    /**
     * Initializes the SDK context with the application, which the other methods then fetch through
     * getSdkContext().
     */
    public static void Init(Application app)
    {
        IntLog.d(TAG, "Initing line");
        LineSdkContextManager.initialize(app);
    }
}
