package com.norlavio.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.norlavio.interfaces.OnLogout;
import com.norlavio.request.RequestFailActions;
import com.norlavio.request.RequestManager;

/**
 * The Application: keeps the running instance and the screen in front, and creates the
 * RequestManager that every server call goes through.
 */
public class AppContext extends Application implements RequestFailActions {
    /**
     * The folder FileTools keeps user files in.
     */
    public static final String APP_USER_ID = "user";

    /**
     * Set in onCreate, so it is null before the Application has been created.
     */
    private static AppContext _instance;
    private Activity mCurrentActivity;

    public static AppContext getLoadedInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        // The app itself is passed as the RequestFailActions, so a failed login refresh comes back
        // to OnRefreshLoginFailed below.
        RequestManager.createInstance(this, this);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Hands over to the screen in front, as a server logout does.
     */
    @Override
    public void OnRefreshLoginFailed(Context activityContext) {
        // Nothing happens when no screen is in front or it is not an OnLogout. The context
        // argument is not read.
        if (mCurrentActivity instanceof OnLogout) {
            ((OnLogout) mCurrentActivity).OnServerLogout();
        }
    }
}
