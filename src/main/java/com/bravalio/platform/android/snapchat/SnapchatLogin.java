/*
 * Wraps the Snap Kit login for the platform's login listener as a single shared instance. The
 * first getInstance(Context) builds it and registers one login-state listener with Snap Kit. login
 * stores the caller's listener and starts the token grant. When Snap Kit reports success, the
 * listener fetches the user's externalId and logs it; each failure along the way goes to the
 * stored listener's onFail.
 */
package com.bravalio.platform.android.snapchat;

import android.content.Context;
import android.support.annotation.Nullable;

import com.snapchat.kit.sdk.SnapLogin;
import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.snapchat.kit.sdk.login.models.MeData;
import com.snapchat.kit.sdk.login.models.UserData;
import com.snapchat.kit.sdk.login.models.UserDataResponse;
import com.snapchat.kit.sdk.login.networking.FetchUserDataCallback;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.utility.XinydUtils;

public class SnapchatLogin {
    private Context context;
    private static SnapchatLogin instance = null;
    /**
     * Read by every callback below, so login must run before Snap Kit reports a result.
     */
    private  Xinyd.XydLoginListener loginListener;
    private SnapchatLogin(Context context) {
        this.context = context;

        // Registered once per instance, so later login calls reuse this same listener and only
        // swap the stored loginListener.
        LoginStateController.OnLoginStateChangedListener mLoginStateChangedListener =
                new LoginStateController.OnLoginStateChangedListener() {
                    @Override
                    public void onLoginSucceeded() {
                        //登录成功
                        String query = "{me{externalId}}";
                        SnapLogin.fetchUserData(SnapchatLogin.this.context, query, null,
                                new FetchUserDataCallback() {
                                    @Override
                                    public void onSuccess(@Nullable UserDataResponse userDataResponse) {
                                        // A missing response or missing data is reported with code
                                        // -1. The data is cast to UserData on the assumption that
                                        // a me query returns that type.
                                        if(userDataResponse!= null && userDataResponse.getData()!=null){
                                            MeData meData = ((UserData) userDataResponse.getData()).getMe();
                                            if(meData==null){
                                                loginListener.onFail(-1,"snapchat userDataResponse.data.me is null");
                                            }else{
                                                String externalId =
                                                        ((UserData) userDataResponse.getData()).getMe().getExternalId();
                                                XinydUtils.logE("snapchat external id:"+externalId);
                                            }
                                        }else{
                                            loginListener.onFail(-1,"snapchat userDataResponse or userDataResponse.data is null");
                                        }


                                    }
                                    @Override
                                    public void onFailure(boolean isNetworkError, int statusCode) {
                                        // The HTTP status code is passed through as the failure
                                        // code, and whether it was a network error goes into the
                                        // message.
                                        loginListener.onFail(statusCode,"snapchat fetchUserData failed,isNetworkError:"+ Boolean.toString(isNetworkError));
                                    }
                                });
                    }

                    @Override
                    public void onLoginFailed() {
                        loginListener.onFail(-1,"login through Snapchat failed");
                    }

                    @Override
                    public void onLogout() {
                        // Logout is only logged and is not passed to the login listener.
                        XinydUtils.logE("snapchat已登出！");
                    }
                };
        SnapLogin.getLoginStateController(context).addOnLoginStateChangedListener(mLoginStateChangedListener);
    }


    /**
     * Builds the instance only once. A context passed in on later calls is ignored, and the first
     * one is kept for all Snap Kit calls.
     */
    public static SnapchatLogin getInstance(Context context) {
        if(instance == null){
            instance = new SnapchatLogin(context);
        }
        return SnapchatLogin.getInstance();
    }

    /**
     * Logs and returns null if the context version has not run yet.
     */
    public static SnapchatLogin getInstance() {
        if(instance == null){
            XinydUtils.logE("需要先调用SnapchatLogin.getInstance(Context context)初始化！");
        }
        return instance;
    }

    /**
     * login
     */
    public void login(Xinyd.XydLoginListener listener) {
        // Replaces any earlier listener, so only the latest caller hears the result.
        this.loginListener = listener;
        SnapLogin.getAuthTokenManager(context).startTokenGrant();
    }
}
