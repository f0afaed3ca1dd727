/*
 * Wraps the Facebook SDK and the SimpleFacebook helper to log a player in, bind a Facebook account
 * to the current platform user, look up a player's game info by Facebook id, refresh the
 * server-side token, invite friends, share feeds and read a page's fan count. One shared instance
 * is kept per Context by getInstance. Callers store a mode and a callback, then call login; the
 * shared login listener routes each outcome by login_mode, usually on to getProfile, whose profile
 * listener talks to the platform server on a worker thread. Server calls go through
 * XinydUtils.makeRequest with a parameter map and an operation id from XinydMid.mid, and most
 * results return as XinydResponse objects whose code is that id shifted left 16 bits, OR'd with a
 * low code. The last access token and a cached app id live in a private SharedPreferences file,
 * and the callback listeners are static fields that each new call overwrites.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.NewAccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Navigate;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.zombie.ZombieNavigate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation silences the warnings raised where static listener fields are assigned through
 * this, as in setBindListener and setUnbindFriendListener.
 */
@SuppressWarnings("static-access")
public class FacebookFunction{
	private static final String TAG = "FacebookFunction";

	/**
	 * Shared instance returned by both getInstance overloads; the Context overload replaces it
	 * when it is asked for a different Context.
	 */
	private static FacebookFunction mFacebookFunction = null;

	/**
	 * Every use of this context in the class casts it to Activity, starting with the constructor's
	 * SimpleFacebook setup, so it must be an Activity or those casts throw ClassCastException.
	 */
	private final Context fb_context;

    // Permission
    private final Permission[] permissions;

    // Listener,for canceling or get info of the player after login
    private final OnLoginListener onLoginListener;

    /**
     * Created by the bind-mode profile step and by bind(); the check-info step only shows a dialog
     * that already exists, so before any bind it shows nothing.
     */
    private Dialog waitingDialog;
    /**
     * JSON with tp_user_id, tp_code and tp_nickname, built in the bind-mode profile step and
     * returned as the data of a successful bind response; it stays empty until that step has run
     * once.
     */
    private String bindInfo = "";
    /**
     * Read by both the login and the profile listener to pick a branch; set by login, fbCheckInfo
     * and fbLoginToUpdateToken and reset to normal by logout, so a mode set later also steers
     * callbacks that are still pending from an earlier call.
     */
    private int login_mode = FacebookLoginMode.LOGIN_MODE_NORMAL;

    /**
     * Transmit login data to outside callback, using in logging in , binding
     */
    private final OnProfileListener onProfileListener;

    /**
     * Forwards each invite outcome to invite_complete_listener, and only when that listener is
     * non-null.
     */
    private final OnInviteListener onInviteListener;

    /**
     * Name of the preferences file; LAST_USER holds the last access token and FB_APP_ID holds the
     * cached app id, both read and written only through this class's helpers.
     */
    private static final String LAST_USER_DATA_FILE = "FB_ACCESSTOKEN";
    private static final String LAST_USER = "LAST_USER";
    private static final String FB_APP_ID = "FB_APP_ID";

    /**
     * Fields asked for by getProfile: id, email, name and gender, which the profile listener then
     * reads.
     */
    private Profile.Properties request_properties;
    /**
     * Set to null by logout and fetched again by setInstance, so login, inviteFriends, getProfile
     * and onActivityResult call setInstance before touching it.
     */
    private SimpleFacebook mSimpleFacebook;

    /**
     * Login window to close after a successful normal login; when it is set the zombie listener is
     * not notified, and each is cleared after its close call.
     */
    private Navigate.OnWindowEventListener mOnWindowEventListener;
    //僵尸
    private ZombieNavigate.OnZombieWindowEventListener mOnZombieWindowEventListener;
    // Listener,for canceling or get info of the player after login like facebook
    private static FacebookInterface.FbLoginListener fb_login_listener;
    /**
     * Stored by logout and handed back to logout when getInstance replaces the instance for a new
     * Context.
     */
    private static FacebookInterface.FbLogoutListener fb_logout_listener;
    private static FacebookInterface.FbIsBindListener fb_is_bind_listener;
    private static FacebookInterface.InviteCompleteListener invite_complete_listener;
    private static FacebookInterface.OnCheckInfoListener fb_check_info_listener;
    private static FacebookInterface.OnUpdateTokenListener fb_update_token_listener;

    /**
     * Passed to XinydUtils.recordShareData after a publish; share sets both values and the publish
     * listener turns a null into an empty string.
     */
    private String player_id = "";
    private String type = "";

    /**
     * Receives the publish result from SimpleFacebook and reports it to publish_listener.
     */
    private OnPublishListener onPublishListener;

    /**
     * Caller's share callback; share only stores it when the callback is non-null.
     */
    private static FacebookInterface.OnFbPublishListener publish_listener;

    /**
     * Receives every bind outcome, from both the bind-mode profile step and bind(); set through
     * setBindListener.
     */
    private static FacebookInterface.OnBindCompleteListener fb_on_bind_listener;
    /**
     * Receives the list built by getUnbindFriends; getUnbindFriends calls it without a null check,
     * so setUnbindFriendListener must run first.
     */
    private static FacebookInterface.OnUnbindFriendListener unbind_friend_listener;

    // Login modes
    public class FacebookLoginMode {
        /**
         * Values for login_mode. Normal, bind, check info and update token go on to fetch the
         * profile after login, while share reports success straight from onLogin without any
         * profile or server call.
         */
        public final static int LOGIN_MODE_NORMAL = 0;
        public final static int LOGIN_MODE_BIND = 1;
        public final static int LOGIN_MODE_SHARE = 2;

        public final static int LOGIN_MODE_CHECK_INFO = 3;
        public final static int LOGIN_MODE_UPDATE_TOKEN = 4;
    }
    /**
     * Server id for the check-info lookup, set by fbCheckInfo; the value "-1" leaves server_id out
     * of the request map.
     */
    private String serverId;

    /**
     * Builds the four callback objects first, then fills an empty Constant.fbAppID from the cached
     * value before passing it to the Facebook and SimpleFacebook setup, so a cached id is used
     * when none was supplied.
     */
    public FacebookFunction(Context context){
        // Every callback except onThinking sets Constant.isIntoFbListener before switching on
        // login_mode, so each outcome goes to the listener of the flow that started the login.
        onLoginListener = new OnLoginListener() {

    	    // Each mode reports failure to its own listener; share mode reports to
    	    // fb_login_listener, which share() has set to its own wrapper that turns a failure
    	    // into a publish failure.
    	    @Override
    	    public void onFail(String reason) {
    	    	Constant.isIntoFbListener= true;
                switch (login_mode){
                    case FacebookLoginMode.LOGIN_MODE_NORMAL:
                        XinydUtils.logE("fb login failed:login failed");
                        SDKLog.writeLogTOFile("old facebook login onFail: "+reason,0);
                        // The code joins the operation id and a low code, for example an id of
                        // 0x12 gives 0x12<<16|0x111d = 0x12111d.
                        fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x111d,XinydUtils.getWords("exception"),null));
                        break;
                    case FacebookLoginMode.LOGIN_MODE_BIND:
                        XinydUtils.logE("fb bind failed:login failed");
                        SDKLog.writeLogTOFile("old facebook bind onFail: "+reason,0);
                        fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x113d,XinydUtils.getWords("exception"),null));
                        break;
                    case FacebookLoginMode.LOGIN_MODE_SHARE:
                        SDKLog.writeLogTOFile("old facebook share onFail: "+reason,0);
                        XinydUtils.logE("fb share failed:login failed");
                        // Share-mode codes are plain numbers without the shifted operation id; the
                        // share wrapper only branches on isSuccess.
                        fb_login_listener.onComplete(new XinydResponse(4478,XinydUtils.getWords("exception"),null));
                        break;
                    case FacebookLoginMode.LOGIN_MODE_CHECK_INFO:
                        SDKLog.writeLogTOFile("old facebook check info onFail: "+reason,0);
                        XinydUtils.logE("check facebook info failed:login failed");
                        // Check-info failures pass a null response, the message, a negative code
                        // and a null exception, the same shape the profile step uses.
                        fb_check_info_listener.onComplete(null,XinydUtils.getWords("exception"),-101,null);
                        break;
                    case FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN:
                        SDKLog.writeLogTOFile("old facebook update token onFail: "+reason,0);
                        XinydUtils.logE("update facebook token failed: login failed");
                        // Update-token failures go through onError; -101 is also the code the
                        // update-token thread uses for exceptions.
                        fb_update_token_listener.onError(-101,XinydUtils.getWords("exception"));
                        break;
                }
    	    }

    	    // Same routing as onFail with different low codes; check info and update token report
    	    // -233 here instead of -101.
    	    @Override
            public void onException(Throwable throwable) {
    	    	 Constant.isIntoFbListener= true;
                 switch (login_mode){
                     case FacebookLoginMode.LOGIN_MODE_NORMAL:
                         throwable.printStackTrace();
                         XinydUtils.logE("fb login failed:login exception: "+throwable.getMessage());
                         SDKLog.writeLogTOFile("old facebook login onException",0);
                         fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x111e,XinydUtils.getWords("exception"),null));
                         break;
                     case FacebookLoginMode.LOGIN_MODE_BIND:
                         XinydUtils.logE("fb bind failed:login exception");
                         SDKLog.writeLogTOFile("old facebook bind onException",0);
                         fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x113e,XinydUtils.getWords("exception"),null));
                         break;
                     case FacebookLoginMode.LOGIN_MODE_SHARE:
                         XinydUtils.logE("fb share failed:login exception");
                         SDKLog.writeLogTOFile("old facebook share onException",0);
                         fb_login_listener.onComplete(new XinydResponse(4478,XinydUtils.getWords("exception"),null));
                         break;
                     case FacebookLoginMode.LOGIN_MODE_CHECK_INFO:
                         XinydUtils.logE("check facebook info failed:login exception");
                         SDKLog.writeLogTOFile("old facebook check info onException",0);
                         fb_check_info_listener.onComplete(null,XinydUtils.getWords("exception"),-233,null);
                         break;
                     case FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN:
                         XinydUtils.logE("update facebook token failed: login exception");
                         SDKLog.writeLogTOFile("old facebook update token onException",0);
                         fb_update_token_listener.onError(-233,XinydUtils.getWords("exception"));
                         break;
                 }
    	    }

    	    // Only logs; no listener is notified and isIntoFbListener is not set, since a result
    	    // callback always follows.
    	    @Override
    	    public void onThinking() {
    	          // show progress bar or something to the user while login is happening
    	          XinydDebug.log(TAG, "login on thinking", 2);
                  switch (login_mode){
                      case FacebookLoginMode.LOGIN_MODE_NORMAL:
                          SDKLog.writeLogTOFile("old facebook login on thinking because login",0);
                          break;
                      case FacebookLoginMode.LOGIN_MODE_BIND:
                          SDKLog.writeLogTOFile("old facebook login on thinking because bind",0);
                          break;
                      case FacebookLoginMode.LOGIN_MODE_SHARE:
                          SDKLog.writeLogTOFile("old facebook login on thinking because share",0);
                          break;
                      case FacebookLoginMode.LOGIN_MODE_CHECK_INFO:
                          SDKLog.writeLogTOFile("old facebook login on thinking because check info",0);
                          break;
                      case FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN:
                          SDKLog.writeLogTOFile("old facebook login on thinking because update token",0);
                          break;
                  }

    	    }

    	    // Update-token mode treats a refused permission as a cancel rather than an error; the
    	    // other modes report the fb_like_auth_error text.
    	    @Override
    	    public void onNotAcceptingPermissions(Permission.Type type) {
    	    	 Constant.isIntoFbListener= true;
                 switch (login_mode){
                     case FacebookLoginMode.LOGIN_MODE_NORMAL:
                         XinydUtils.logE("fb login failed:permission " + type.name() + " not allowed");
                         SDKLog.writeLogTOFile("old facebook login onNotAcceptingPermissions",0);
                         // Low codes here are 0x11c for login and 0x13c for bind, distinct from
                         // the 0x111x values used by the other failure paths.
                         fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x11c,XinydUtils.getWords("fb_like_auth_error"),null));
                         break;
                     case FacebookLoginMode.LOGIN_MODE_BIND:
                         XinydUtils.logE("fb bind failed:permission " + type.name() + " not allowed");
                         SDKLog.writeLogTOFile("old facebook bind onNotAcceptingPermissions",0);
                         fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x13c,XinydUtils.getWords("fb_like_auth_error"),null));
                         break;
                     case FacebookLoginMode.LOGIN_MODE_SHARE:
                         XinydUtils.logE("fb share failed:permission " + type.name() + " not allowed");
                         SDKLog.writeLogTOFile("old facebook share onNotAcceptingPermissions",0);
                         fb_login_listener.onComplete(new XinydResponse(284,XinydUtils.getWords("fb_like_auth_error"),null));
                         break;
                     case FacebookLoginMode.LOGIN_MODE_CHECK_INFO:
                         XinydUtils.logE("check facebook info failed:permission " + type.name() + " not allowed");
                         SDKLog.writeLogTOFile("old facebook check info onNotAcceptingPermissions",0);
                         fb_check_info_listener.onComplete(null,XinydUtils.getWords("fb_like_auth_error"),-5001,null);
                         break;
                     case FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN:
                         XinydUtils.logE("update facebook token failed: permission " + type.name() + " not allowed");
                         SDKLog.writeLogTOFile("old facebook update token onNotAcceptingPermissions",0);
                         fb_update_token_listener.onCancel();
                         break;
                 }
    	    }

    	    // Share mode completes at once with code 0; every other mode continues in getProfile,
    	    // whose result arrives at onProfileListener with login_mode unchanged.
    	    @Override
    	    public void onLogin() {
               Constant.isIntoFbListener= true;
    	       XinydDebug.log(TAG, "登录", 2);
               switch (login_mode){
                   case FacebookLoginMode.LOGIN_MODE_NORMAL:
                       getProfile();
                       break;
                   case FacebookLoginMode.LOGIN_MODE_BIND:
                       getProfile();
                       break;
                   case FacebookLoginMode.LOGIN_MODE_SHARE:
                       fb_login_listener.onComplete(new XinydResponse(0,"login success",null));
                       break;
                   case FacebookLoginMode.LOGIN_MODE_CHECK_INFO:
                       getProfile();
                       break;
                   case FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN:
                       getProfile();
                       break;
               }
    	    }
        };

        // No dialog exists until bind() or the bind-mode profile step creates one.
        waitingDialog = null;
        // Second step for every mode except share. Each branch first saves the active session's
        // token, then validates the profile and sends a mode-specific request to the platform
        // server on a new thread.
        onProfileListener = new OnProfileListener() {

            @Override
            public void onComplete(Profile profile) {
               switch (login_mode){
                   case FacebookLoginMode.LOGIN_MODE_NORMAL:
                       // Read from the session the login has just opened; saved here even when the
                       // profile turns out to be null.
                       final String token=Session.getActiveSession().getAccessToken();
                       // Saved before the server call and again after success, so the token is
                       // kept even when the server login fails.
                       saveLastUserToken(token);
                       if(profile!=null){
                          final String id=profile.getId();
                          final String username=profile.getName();
                          final String email=profile.getEmail();
                          final String gender=profile.getGender();
                          // The request runs on its own thread, so fb_login_listener and the
                          // window listeners are called from that thread, not the UI thread.
                          Thread login=new Thread (new Runnable(){
                           public void run() {
                               try{
                                   // tp_data is this name, email and gender JSON; the same string
                                   // is stored in the local Facebook record of the new user.
                                   JSONObject jsonobj = new JSONObject();
                                   jsonobj.put("name", username);
                                   jsonobj.put("email", email);
                                   jsonobj.put("gender", gender);
                                   Map<String,String> tparam = new HashMap<String, String> ();
                                   tparam.put("tp_code", "fb");
                                   tparam.put("tp_data", jsonobj.toString());
                                   tparam.put("tp_user_id", id);

                                   tparam.put("game_id", String.valueOf(Constant.gameID));

                                   tparam.put("tp_app_id", Constant.fbAppID);
                                   tparam.put("access_token",token);

                                   // Cleared before the request, so if the server login fails
                                   // CURRENT_USER is still the previous user, but with its session
                                   // cleared.
                                   Constant.CURRENT_USER.getSession().clearSession();
                                   String ret_msg = XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("tp_user_login"));

                                   JSONObject responsejson = new JSONObject(ret_msg);
                                   // getInt throws JSONException when error_code is missing, which
                                   // reaches the catch below and reports low code 0x111e.
                                   int error_code = responsejson.getInt("error_code");
                                   if (error_code == 0) {
                                       SDKLog.writeLogTOFile("old facebook login success, result: "+responsejson.toString(),0);
                                       XinydDebug.log(TAG,"facebook normal login success",2);
                                       String uid = responsejson.getString("uid");
                                       XinydUser fb_user = new XinydUser();
                                       fb_user.setUserId(uid);
                                       fb_user.setSession(XinydUtils.getLoginSession(tparam, XinydMid.mid("tp_user_login"), 0));
                                       fb_user.setLastLoginTime(System.currentTimeMillis()/1000);
                                       // User type 1 and third-party slot 1 mean Facebook
                                       // throughout this class; bind() later reads slot 1 through
                                       // getTpUser(1).
                                       fb_user.setUserType(1);
                                       fb_user.addTpUser(1, id, jsonobj.toString());
                                       // update CURRENT_USER
                                       Constant.CURRENT_USER = fb_user;
                                       // save user
                                       UserDBManager.insertUser(fb_context, fb_user);
                                       saveLastUserToken(token);
                                       // tracking
                                       if (responsejson.optInt("is_reg", -1) == 1) {
                                           XinydTracking.registerTracking(fb_user);
                                       } else {
                                           XinydTracking.loginTracking(fb_user);
                                       }
                                       //关闭登录窗口
                                       if(mOnWindowEventListener != null){
                                           mOnWindowEventListener.onWindowClose(3,"fb login success",null);
                                           mOnWindowEventListener = null;
                                       }else if (mOnZombieWindowEventListener != null){
                                           mOnZombieWindowEventListener.onWindowClose(3,"fb login success",null);
                                           mOnZombieWindowEventListener = null;
                                       }

                                       // Success carries the shifted operation id with zero low
                                       // bits, for example 0x12 gives 0x120000, and no data.
                                       fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16,"login success",null));

                                   } else {
                                       SDKLog.writeLogTOFile("old facebook login failed, result: "+responsejson.toString(),0);
                                       XinydUtils.logE("fb login error_code != 0");
                                       // The server's error_msg is passed on, with "login fail"
                                       // when it is absent.
                                       String error_msg = responsejson.optString("error_msg", "login fail");
                                       XinydDebug.log(TAG, "error_code != 0", 2);
                                       fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x111b,error_msg,null));

                                   }

                               }catch(IOException e){
                            	   // Network and parse errors share low code 0x111e with
                            	   // onException, so callers cannot tell them apart.
                            	   SDKLog.writeLogTOFile("old facebook login failed ioexception",0);
                                   XinydDebug.log(TAG, "facebook normal login get a exception", 2);
                                   fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x111e,XinydUtils.getWords("exception"),null));
                               }catch(JSONException e){
                            	   SDKLog.writeLogTOFile("old facebook login failed jsonexception",0);
                                   XinydDebug.log(TAG, "facebook normal login get a exception", 2);
                                   fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x111e,XinydUtils.getWords("exception"),null));
                               }

                               }
                          });
                        login.start();
                       }else{
                           // Without a profile no thread starts and the caller gets low code
                           // 0x111f.
                           SDKLog.writeLogTOFile("old facebook login failed profile is null",0);
                           fb_login_listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")<<16|0x111f,"no profile response",null));
                       }
                       break;
                   case FacebookLoginMode.LOGIN_MODE_BIND:
                       // Profile fields fall back to null when the profile is null; a null id ends
                       // below with code 0x2130 and no network call.
                       saveLastUserToken(Session.getActiveSession().getAccessToken());
                       final String id=profile==null?null:profile.getId();
                       final String username=profile==null?null:profile.getName();
                       final String email=profile==null?null:profile.getEmail();
                       final String gender=profile==null?null:profile.getGender();
                       try{
                           // Built before the id check; org.json's put with a null value removes
                           // the key, so a null id leaves bindInfo without tp_user_id.
                           JSONObject bindInfoJSON = new JSONObject();
                           bindInfoJSON.put("tp_user_id", id);
                           bindInfoJSON.put("tp_code", "fb");
                           bindInfoJSON.put("tp_nickname", username);
                           bindInfo = bindInfoJSON.toString();
                       }catch(Exception e){
                           e.printStackTrace();
                       }

                       if(id !=null){
                           // Runs the account check on a worker thread; the final bind() call is
                           // posted back to the UI thread.
                           Thread getTpUser = new Thread (new Runnable(){

                               public void run() {

                                   try {
                                       ((Activity)fb_context).runOnUiThread(new Runnable() {
                                           public void run() {
                                               try {
                                                   waitingDialog =  XinydUtils.createLoadingDialog(fb_context,XinydUtils.getWords("loading"));
                                                   if(waitingDialog!=null && !(waitingDialog.isShowing())){
                                                       waitingDialog.show();
                                                   }
                                               } catch (Exception e) {
                                               }
                                           }
                                       });
                                   } catch (Exception e) {
                                   }
                                   // 如果sdk启动时已有用户
                                   if(!Constant.CURRENT_USER.getUserId().equals("")){
                                       // Only a platform user with a non-empty uid can bind; an
                                       // empty uid takes the else branch and reports code 0x2130
                                       // without a request.
                                       Map<String,String> tparam = new HashMap<String, String> ();
                                       tparam.put("uid", Constant.CURRENT_USER.getUserId());
                                       tparam.put("tp_code", "fb");
                                       tparam.put("tp_app_id", Constant.fbAppID);
                                       try{
                                           JSONObject jsonobj = new JSONObject();
                                           jsonobj.put("name", username);
                                           jsonobj.put("email", email);
                                           jsonobj.put("gender", gender);
                                           // get_user_tp_info with uid, tp_code and tp_app_id;
                                           // error_code 0 continues to bind, and any other value
                                           // reports 0x2130 with the server's message and raw JSON
                                           // as data.
                                           String r = XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("get_user_tp_info"));
                                           JSONObject rJsonObject = new JSONObject(r);
                                           int retcode = rJsonObject.getInt("error_code");
                                           if(retcode==0){//用户账户正确
                                        	   SDKLog.writeLogTOFile("old facebook get_user_tp_info success, result: "+rJsonObject.toString(), 0);
                                               XinydDebug.log(TAG, "用户账户正确，准备绑定", 2);
                                               //不额外调用tp_user_login，直接使用本地数据以提高速度
                                               Constant.CURRENT_USER.addTpUser(1, id, jsonobj.toString());
                                               UserDBManager.updateUserTpAccount(fb_context, Constant.CURRENT_USER.getUserId(), String.valueOf(1), Constant.CURRENT_USER.getTpUser(1));
                                               Constant.CURRENT_USER.show();
                                               if(waitingDialog!=null && waitingDialog.isShowing()){
                                                   waitingDialog.dismiss();
                                               }
                                               // 在UI线程中执行绑定
                                               ((Activity)fb_context).runOnUiThread(new Runnable() {
                                                   public void run() {
                                                       bind();
                                                   }
                                               });

                                           }else{ //账户不存在需要登录或注册
                                               SDKLog.writeLogTOFile("old facebook get_user_tp_info failed, result: "+rJsonObject.toString(), 0);
                                               String msg=rJsonObject.optString("error_msg", "user not exists");
                                               XinydDebug.log(TAG, "用户uid不存在",2);
                                               if(waitingDialog!=null && waitingDialog.isShowing()){
                                                   waitingDialog.dismiss();
                                               }
                                               XinydUtils.logE("fb bind failed: uid not exist");
                                               fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x2130,msg,rJsonObject.toString()));
                                           }
                                       }catch(IOException e){
                                    	   SDKLog.writeLogTOFile("old facebook get_user_tp_info failed io exception", 0);
                                           XinydDebug.log(TAG, "facebook bind get a exception", 2);
                                           fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x113e,XinydUtils.getWords("exception"),null));
                                           e.printStackTrace();
                                       } catch (JSONException e) {
                                    	   SDKLog.writeLogTOFile("old facebook get_user_tp_info failed json exception", 0);
                                    	   XinydDebug.log(TAG, "facebook bind get a exception", 2);
                                           fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x113e,XinydUtils.getWords("exception"),null));
                                           e.printStackTrace();
                                       } finally{
                                           if(waitingDialog!=null && waitingDialog.isShowing()){
                                               waitingDialog.dismiss();
                                           }
                                       }
                                   }else{
                                	   // Reached when CURRENT_USER has an empty uid, so there is
                                	   // no platform account to bind to.
                                	   SDKLog.writeLogTOFile("old facebook get_user_tp_info failed: no uid", 0);
                                       XinydDebug.log(TAG, "用户uid不存在",2);
                                       if(waitingDialog!=null && waitingDialog.isShowing()){
                                           waitingDialog.dismiss();
                                       }
                                       XinydUtils.logE("fb bind failed: uid not exist");
                                       fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x2130,"uid not exist",null));
                                   }
                               }

                           });
                           // 开启新的线程去做网络通信
                           getTpUser.start();
                       }else{
                    	   SDKLog.writeLogTOFile("old facebook get_user_tp_info failed: no profile", 0);
                           XinydDebug.log(TAG, "用户fb id不存在",2);
                           XinydUtils.logE("fb bind failed: uid not exist");
                           fb_on_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x2130,"facebook id not exist",null));
                       }
                       break;
                   case FacebookLoginMode.LOGIN_MODE_CHECK_INFO:
                       // Looks up the player's game data by Facebook id; without a profile no
                       // thread starts and the listener gets -1.
                       saveLastUserToken(Session.getActiveSession().getAccessToken());
                       if(profile!=null){
                           final String tp_user_id=profile.getId();
                           Thread checkInfoThread = new Thread (new Runnable(){
                               public void run() {
                                   try {
                                       ((Activity)fb_context).runOnUiThread(new Runnable() {
                                           public void run() {
                                               // Shows only a dialog that already exists, and never
                                               // in "anonymous_only" mode; no dialog is created
                                               // here.
                                               if(waitingDialog!=null && !(waitingDialog.isShowing()) && !Constant.mode.equals("anonymous_only")){
                                                   waitingDialog.show();
                                               }
                                           }
                                       });
                                       Map<String,String> tparam = new HashMap<String, String> ();
                                       tparam.put("tp_code", "fb");
                                       // serverId is non-empty here because fbCheckInfo checks it
                                       // first; "-1" sends the query without server_id.
                                       if(!serverId.equals("-1")){
                                           tparam.put("server_id", serverId);
                                       }
                                       tparam.put("tp_user_id", tp_user_id);
                                       String res = XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("get_player_info_by_tp_user_id"), false);
                                       XinydUtils.logE("get_player_info_by_tp_user_id : "+res);
                                       JSONObject json=new JSONObject(res);
                                       // A missing error_code reads as -1 and falls to the generic
                                       // failure branch with a null response.
                                       final int errorCode = json.optInt("error_code", -1);
                                       // Code 0 passes player_info as the response data; code 9
                                       // also passes player_info, with the server message; any
                                       // other code passes a null response.
                                       if (errorCode == 0){
                                           SDKLog.writeLogTOFile("old facebook check info success, result: "+json.toString(), 0);
                                           String playerInfo = json.optString("player_info","");
                                           XinydUtils.logE("facebook check info success");
                                           fb_check_info_listener.onComplete(new XinydResponse(0,"",playerInfo),"check info success",errorCode,null);
                                       }else if(errorCode==9){
                                           SDKLog.writeLogTOFile("old facebook check info failed, result: "+json.toString(), 0);
                                           String playerInfo=json.optString("player_info","");
                                           String error_msg=json.optString("error_msg","");
                                           fb_check_info_listener.onComplete(new XinydResponse(errorCode,error_msg,playerInfo),error_msg,errorCode,null);
                                       }else{
                                           SDKLog.writeLogTOFile("old facebook check info fialed, result: "+json.toString(), 0);
                                           XinydUtils.logE("getTpUserGameInfo failed, errorCode ！= 0");
                                           fb_check_info_listener.onComplete(null,json.optString("error_msg",""),errorCode,null);
                                       }
                                   }catch (Exception e){
                                	   SDKLog.writeLogTOFile("old facebook check info failed exception", 0);
                                       XinydUtils.logE("getTpUserGameInfo failed, Exception");
                                       fb_check_info_listener.onComplete(null,"check info failed",-1,e);
                                       e.printStackTrace();
                                   }finally{
                                       // Posted after the show above, so the dialog is dismissed even
                                       // when the request ends before the show has run.
                                       ((Activity)fb_context).runOnUiThread(new Runnable() {
                                           public void run() {
                                               if(waitingDialog!=null && waitingDialog.isShowing()){
                                                   waitingDialog.dismiss();
                                               }
                                           }
                                       });
                                   }
                               }
                           });
                           checkInfoThread.start();
                       }else{
                    	   SDKLog.writeLogTOFile("old facebook check info failed : profile is null", 0);
                           XinydUtils.logE("getTpUserGameInfo failed, profile is null");
                           fb_check_info_listener.onComplete(null,"profile is null",-1,null);
                       }

                       break;
                   case FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN:
                       // The token is captured before the thread starts, so the value sent and
                       // stored matches the one saved here.
                       final String accessToken=Session.getActiveSession().getAccessToken();
                       XinydUtils.logE("accssssss token received");
                       saveLastUserToken(accessToken);
                       // With a null profile nothing is sent and the update-token listener gets an
                       // error.
                       if(profile!=null){
                           final String tp_user_id=profile.getId();
                           new Thread() {
                               @Override
                               public void run() {
                                   Map<String,String> tparam = new HashMap<String, String> ();
                                   tparam.put("uid", Constant.CURRENT_USER.getUserId());
                                   tparam.put("tp_user_id", tp_user_id);
                                   tparam.put("tp_app_id", Constant.fbAppID);
                                   tparam.put("tp_code", "fb");
                                   tparam.put("access_token",accessToken);
                                   try{
                                       // update_third_token links this token to the current uid
                                       // and Facebook id on the server.
                                       String res=XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("update_third_token"));
                                       XinydUtils.logE("update fb token res:"+res);
                                       JSONObject json=new JSONObject(res);
                                       int errorCode=json.optInt("error_code",-1);
                                       if(errorCode==0){
                                    	   SDKLog.writeLogTOFile("old facebook update token success, result: "+json.toString(), 0);
                                           // On success the token is wrapped in a NewAccessToken
                                           // with a fixed permission list and stored in
                                           // Constant.fbAccessToken.
                                           Constant.fbAccessToken =new NewAccessToken(accessToken, Constant.fbAppID,tp_user_id, Arrays.asList("public_profile","user_friends","email"),null, null, null, null);
                                           fb_update_token_listener.onSuccess();
                                       }else{
                                    	   SDKLog.writeLogTOFile("old facebook update token failed, result: "+json.toString(), 0);
                                           String msg=json.optString("error_msg", "unknown error");
                                           // On a server rejection the session is logged out
                                           // before onError; logout(null) also resets login_mode
                                           // to normal and replaces fb_logout_listener with null.
                                           logout(null);
                                           fb_update_token_listener.onError(errorCode,msg);
                                       }
                                   }catch (Exception e) {
                                       // Network and parse failures report -101, the same code as
                                       // a failed login in this mode.
                                       fb_update_token_listener.onError(-101,XinydUtils.getWords("exception"));
                                       e.printStackTrace();
                                   }
                               }
                           }.start();
                       }else{
                           fb_update_token_listener.onError(-1,"profile is null");
                       }

                       break;
               }
            }

        };


        // Each invite outcome becomes a XinydResponse; only success carries the invited ids, as
        // text and as the raw list.
        onInviteListener = new OnInviteListener() {

            @Override
            public void onCancel() {
                XinydDebug.log(TAG, "facebook invite cancel", 2);
                if (invite_complete_listener != null) {
                    // A cancel is reported with code 0x15a and a null list.
                    invite_complete_listener.onComplete(new XinydResponse(0x15a, "user cancel",null),null);
                }
            }

            @Override
            public void onComplete(List<String> arg0, String arg1) {
                XinydDebug.log(TAG, "facebook invite success", 2);
                // Recipient ids are joined with commas, for example ["11","22"] gives "11,22"; a
                // null or empty list leaves the string empty.
                String invite_fb_uids="";
                if(arg0!=null && arg0.size()>0){
                	invite_fb_uids = TextUtils.join(",", arg0);
                }

                // Tracking runs even when no invite listener is set; a null list is reported as
                // count "0".
                XinydTracking.inviteTracking(Constant.CURRENT_USER.getUserId(), arg0==null?"0":String.valueOf(arg0.size()) );
                if (invite_complete_listener != null) {
                    invite_complete_listener.onComplete(new XinydResponse(0,"invite success",invite_fb_uids),arg0);
                }
            }

            @Override
            public void onException(Throwable arg0) {
                XinydUtils.logE("onException ---->  "+arg0.getMessage()+"******"+arg0.getClass().toString());
                XinydDebug.log(TAG, "facebook invite exception", 2);
                if (invite_complete_listener != null) {
                    invite_complete_listener.onComplete(new XinydResponse(0x115e, "invite exception",null),null);
                }
            }

            @Override
            public void onFail(String arg0) {
                XinydUtils.logE("onfail ---->  "+arg0);
                XinydDebug.log(TAG, "facebook invite fail", 2);
                if (invite_complete_listener != null) {
                    invite_complete_listener.onComplete(new XinydResponse(0x115d, "invite fail",null),null);
                }
            }
        };

        // A non-null post id means success and null means failure with code 0x017f; the share is
        // recorded either way, even when no listener is set.
        onPublishListener=new OnPublishListener(){

            @Override
            public void onComplete(String arg0) {
                if(arg0!=null){
                    if (publish_listener!=null) {
                        XinydUtils.logE("facebook publish success");
                        publish_listener.onComplete(new XinydResponse(0,"success",null));
                    }
                }else{
                    if(publish_listener!=null){
                        XinydUtils.logE("fb share failed:fb_publish_error");
                        publish_listener.onComplete(new XinydResponse(0x017f,"failed",null));
                    }
                }

                // share() may have stored nulls, which are replaced so recordShareData always gets
                // strings.
                if (player_id==null) {
                    player_id="";
                }
                if (type==null) {
                    type="";
                }
                XinydUtils.recordShareData(arg0==null ? false : true, player_id, type);
            }
        };

        // Stored before checkFbAppId and the SDK setup below, which read it through the Activity
        // cast.
        fb_context = context;
        // Permissions
        request_properties=new Profile.Properties.Builder().add("id").add("email").add("name").add("gender").build();
        // Passed to the SimpleFacebook configuration; logout and checkSession rebuild tokens with
        // their own permission lists instead.
        permissions = new Permission[] {
                Permission.EMAIL,
                Permission.USER_FRIENDS,
                Permission.PUBLISH_ACTION,
                Permission.PUBLIC_PROFILE
        };

        // Must run before the app id is handed to Facebook and SimpleFacebook so an empty
        // Constant.fbAppID is filled from the cache first.
        checkFbAppId();
        Facebook.setResPackageName(Constant.resPackageName);
        Facebook.setDefaultFacebookAppId(Constant.fbAppID);
        // initialize the singleton
        SimpleFacebook.initialize((Activity)context);
        //set configuration
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(Constant.fbAppID)
                .setPermissions(permissions)
                .build();
        // Configuration is set before getInstance so the helper uses this app id and permission
        // list.
        SimpleFacebook.setConfiguration(configuration);
        //singleton FB entity
        mSimpleFacebook = SimpleFacebook.getInstance((Activity)context);
    }

    /**
     * Login the player using Facebook. Requires network connectivity.
     */
    public void login(final FacebookInterface.FbLoginListener facebookLoginListener,final int loginMode) {
        // Login to your facebook account
        fb_login_listener=facebookLoginListener;
        // The mode is stored before the login starts because every login and profile callback
        // reads it.
        login_mode=loginMode;
        Constant.isIntoFbLogin= true;
        // logout may have set mSimpleFacebook to null, so it is fetched again before use.
        setInstance();
        XinydDebug.log(TAG, "facebook ready to login,mode:"+loginMode,  2);
        // The result arrives at onLoginListener, which needs onActivityResult to be forwarded from
        // the Activity.
        mSimpleFacebook.login(onLoginListener);
    }

    /**
     * Logout the current Facebook account and clear its token information.
     */
    public void logout(final FacebookInterface.FbLogoutListener callback) {
        // Closes the Facebook session and clears its token; the saved LAST_USER value in
        // preferences is kept.
        XinydDebug.log(TAG, "登出fb的账户", 2);
        fb_logout_listener=callback;
        try{
            // Reset first so a later login starts in normal mode unless the caller sets another.
            login_mode=FacebookLoginMode.LOGIN_MODE_NORMAL;
            // With a saved token a session is reopened from it, so the close below acts on that
            // token's session; without one the close acts on whatever session is active, and a
            // null session throws into the catch.
            SharedPreferences spref = ((Activity)fb_context).getSharedPreferences(LAST_USER_DATA_FILE, Context.MODE_PRIVATE);
            if(spref != null) {
                String token = spref.getString(LAST_USER,null);
                if(token != null)
                {
                    AccessToken accesstoken = AccessToken.createFromExistingAccessToken(token, null, null, null,Arrays.asList("user_friends","email","public_profile","publish_action"));
                    Session.openActiveSessionWithAccessToken(fb_context, accesstoken, null);
                    XinydDebug.log(TAG, "create session and clear it", 2);
                }
            }

            Session.getActiveSession().closeAndClearTokenInformation();
            // Cleared so the next setInstance fetches a fresh helper after the session is gone.
            mSimpleFacebook = null;
        }
        catch(Exception e){
            // Any failure, such as a missing active session, is only logged and the caller gets no
            // callback.
            XinydDebug.log(TAG, "fb logout fail", 2);
            e.printStackTrace();
        }
    }

    /**
     * This method checks if the uid and Facebook login are bound or not
     */
    public void isUidBindToFb(String uid, FacebookInterface.FbIsBindListener is_bond_listener) {
        // The listener is stored before any check, so every branch below reports to it when it is
        // non-null.
        fb_is_bind_listener = is_bond_listener;
        checkFbAppId();
            // A user already of Facebook type with a Facebook id is answered at once, on the
            // caller's thread, with code 0 and that id as data.
            if (!Constant.CURRENT_USER.getFacebookUserId().equals("") && Constant.CURRENT_USER.getUserType() == 1) {
                if (fb_is_bind_listener != null) {
                    XinydDebug.log(TAG, "fb user already logged on", 2);
                    fb_is_bind_listener.onComplete(new XinydResponse (0, "is bind",Constant.CURRENT_USER.getFacebookUserId()));
                }
            } else if (Constant.fbAppID != null
                    && !"".equals(Constant.fbAppID)) {
                    // The server check needs an app id and runs on a worker thread, so results
                    // arrive off the calling thread.
                    Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                    if (!Constant.CURRENT_USER.getUserId().equals("")) { //用户是xinyd账户，可以绑定
                            // A non-empty uid is required; an empty uid reports
                            // mid<<16|0x2000|0x140, that is low bits 0x2140.
                            Map<String, String> tparam = new HashMap<String, String>();
                            tparam.put("uid", Constant.CURRENT_USER.getUserId());
                            tparam.put("tp_code", "fb");
                            tparam.put("tp_app_id", Constant.fbAppID);
                            try {
                                    String r = XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("get_user_tp_info"));
                                    JSONObject rJsonObject = new JSONObject(r);
                                    int retcode = rJsonObject.getInt("error_code");
                                    // error_code 1 means the server holds a Facebook id for this
                                    // uid; it is stored in slot 1 with empty data and written to
                                    // the user database through Constant.activity.
                                    if (retcode == 1) {//第三方账户已经绑定
                                            String data = rJsonObject.getString("tp_user_id");
                                                if (data != null) {
                                                    Constant.CURRENT_USER.addTpUser(1, data, "");
                                                    UserDBManager.updateUserTpAccount(Constant.activity, Constant.CURRENT_USER.getUserId(), String.valueOf(1), Constant.CURRENT_USER.getTpUser(1));
                                                }
                                                if (fb_is_bind_listener != null) {
                                                    fb_is_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16,"is bind", data));
                                                }
                                                // The return skips the exception report below, which
                                                // is reached only when the request or parse throws.
                                                return;
                                        } else {  //facebook账户没绑定
                                                if (fb_is_bind_listener != null) {
                                                        // Any other error_code is reported as unbound with
                                                        // low bits 0xb|0x140, that is 0x14b.
                                                        fb_is_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0xb|0x140,"un bind",null));
                                                }
                                                return;
                                        }
                                } catch (Exception e) {
                                    e.printStackTrace();
                            }
                            if(fb_is_bind_listener != null){
                                // Low bits 0xe|0x1000|0x140 give 0x114e, the same code used when
                                // there is no app id.
                                fb_is_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0xe|0x1000|0x140,"failed(with exception)",null));
                            }
                    } else {  //当前是游客
                            if(fb_is_bind_listener != null){
                                fb_is_bind_listener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")<<16|0x2000|0x140,"failed(user not exists)",null));
                            }
                    }
                }
            });
            thread.start();
        } else {
            if (fb_is_bind_listener != null) {
                    fb_is_bind_listener.onComplete(new XinydResponse (XinydMid.mid("get_user_tp_info")<<16|0xe|0x1000|0x140,"failed(no fbAppId)",null));
            }
        }
    }
    /**
    * A User can invite friends by their user ids
    * The inviteMessage will be displayed to the app’s users in the selector
    */
    public void inviteFriends(String []user_id,FacebookInterface.InviteCompleteListener callback,String inviteMessage) {
        // The callback is stored statically, so an invite started later replaces the one that
        // receives this result.
        invite_complete_listener = callback;
        // let`s open the invite dialog
        setInstance();
        // checkSession only starts fetching a token when no session is open, so the invite may run
        // before that session exists.
        checkSession();
        XinydDebug.log(TAG, "fackbook ready to invite friends", 2);
        mSimpleFacebook.invite(user_id, inviteMessage,onInviteListener,null);
    }

    /**
     * Stores the login window that a successful normal login closes.
     */
    public void setWindowEventListener(Navigate.OnWindowEventListener onWindowEventListener){
        mOnWindowEventListener = onWindowEventListener;
    }
            
    /**
     * Stores the zombie login window, closed only when no normal window listener is set.
     */
    public void setZombieWindowEventListener(ZombieNavigate.OnZombieWindowEventListener onWindowEventListener){
        mOnZombieWindowEventListener = onWindowEventListener;
    }

    /**
     * Graph GET of the current Facebook user's invitable friends; each entry needs name, id and
     * picture.data.url, and one missing field sends the whole parse to the catch with no listener
     * call.
     */
    public void getUnbindFriends() {
        checkSession();
        // Built against the active session right after checkSession, which does not wait for a
        // token fetched from the server.
        Request request = new Request(Session.getActiveSession(),
                "/" + Constant.CURRENT_USER.getFacebookUserId()+ "/invitable_friends",
                null,
                HttpMethod.GET,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                        if(response!=null){
                            FacebookRequestError fb_error = response.getError();
                            // A Graph error is only logged as raw response, message and type; the
                            // listener is not called.
                            if (fb_error != null) {
                                String message = response.getRawResponse();
                                XinydDebug.log(TAG, message, 2);
                                message = fb_error.getErrorMessage();
                                XinydDebug.log(TAG, message, 2);
                                message = fb_error.getErrorType();
                                XinydDebug.log(TAG, message, 2);
                            } else {
                                try {
                                    JSONObject jsonobject = new JSONObject(
                                            response.getRawResponse());
                                    String name;
                                    String id;
                                    String img;
                                    ArrayList<FacebookUser> friends = new ArrayList<FacebookUser>();
                                    if (jsonobject != null) {
                                        JSONArray array = jsonobject.getJSONArray("data");
                                        if (array != null) {
                                            int friendCount = array.length();
                                            XinydDebug.log(TAG, "friends num" + String.valueOf(friendCount), 2);
                                            for (int j = 0; j < friendCount; j++) {
                                                JSONObject jsonobj = array.getJSONObject(j);
                                                name = jsonobj.getString("name");
                                                id = jsonobj.getString("id");
                                                JSONObject jsonData = jsonobj.getJSONObject("picture");
                                                img = jsonData.getJSONObject("data").getString("url");
                                                friends.add(new FacebookUser(name, id, img));
                                            }
                                        }
                                    }
                                    // Called with code 0 even when the list is empty;
                                    // unbind_friend_listener must be set beforehand.
                                    unbind_friend_listener.onComplete(new XinydResponse(0,"get fb unbind friends",null),friends);
                                } catch (Exception e) {
                                    XinydDebug.log(TAG, "GET unbind friend exception", 2);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }
    /*
    * @Use the current Facebook Login Account to bind the game user
    * the current user must login facebook before
    */
    public void bind() {
        // Sends tp_user_bind with the active session token and the locally stored Facebook data of
        // the current user.
        XinydDebug.log(TAG, "bind 操作开始", 2);
        Constant.CURRENT_USER.show();
        // The current user's Facebook id is required; when it is empty the failure code is
        // mid<<16|0xe|0x1000|0x130, low bits 0x113e.
        final String user_app_id=Constant.CURRENT_USER.getFacebookUserId();
        if (user_app_id==null || "".equals(user_app_id)) {
        	SDKLog.writeLogTOFile("old facebook bind(), user has no app id", 0);
            XinydDebug.log(TAG, "user app id 为空！！", 2);
            XinydUtils.logE("fb bind failed: user has no app id");
            if (fb_on_bind_listener != null) {
                fb_on_bind_listener.onComplete(new XinydResponse (XinydMid.mid("tp_user_bind")<<16|0xe|0x1000|0x130,XinydUtils.getWords("exception"),null));
            }
        } else {
            // The dialog is created and shown on the calling thread, so bind() must be called from
            // the UI thread, as the bind-mode profile step does.
            waitingDialog = XinydUtils.createLoadingDialog(fb_context,XinydUtils.getWords("loading"));
            if(waitingDialog!=null && !(waitingDialog.isShowing())){
                waitingDialog.show();
            }
            Thread bindThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> tparam = new HashMap<String, String>();
                    String data = null;
                    Constant.CURRENT_USER.getUserType();
                    // The token is read from the active session on the worker thread, after the
                    // login that opened it.
                    tparam.put("access_token", Session.getActiveSession().getAccessToken());
                    tparam.put("uid", Constant.CURRENT_USER.getUserId());
                    tparam.put("tp_code", "fb");
                    // Slot 1 tp data is the name, email and gender JSON stored by the bind-mode
                    // profile step.
                    data = Constant.CURRENT_USER.getTpUser(1).getTpData();
                    tparam.put("tp_data", data);
                    tparam.put("tp_user_id",user_app_id);
                    tparam.put("tp_app_id", Constant.fbAppID);
                    XinydDebug.log(TAG, "tp_data:" + data, 1);
                    try {
                        String r = XinydUtils.makeRequest(
                                Constant.platformURL, tparam, XinydMid.mid("tp_user_bind"));
                        XinydDebug.log(TAG, "reponsefrom server:" + r, 1);
                        JSONObject rJsonObject = new JSONObject(r);
                        int retcode = rJsonObject.getInt("error_code");
                        // Success returns bindInfo as data; any other code returns low bits
                        // 0x130|0xb, that is 0x13b, with the server's player_info as data.
                        if (retcode == 0) {
                        	SDKLog.writeLogTOFile("old facebook bind(), result: "+rJsonObject.toString(), 0);
                            if (fb_on_bind_listener != null) {
                                XinydUtils.logE("facebook bind success");
                                fb_on_bind_listener.onComplete(new XinydResponse (XinydMid.mid("tp_user_bind")<<16,"bind success",bindInfo));
                            }
                        } else {
                        	SDKLog.writeLogTOFile("old facebook bind(), result: "+rJsonObject.toString(), 0);
                            String msg=rJsonObject.optString("error_msg");
                            XinydUtils.logE("fb bind failed: error_code != 0");
                            if(fb_on_bind_listener != null){
                                fb_on_bind_listener.onComplete(new XinydResponse (XinydMid.mid("tp_user_bind")<<16|0x130|0xb,msg,rJsonObject.optString("player_info")));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        SDKLog.writeLogTOFile("old facebook bind(), io exception", 0);
                        XinydUtils.logE("fb bind failed: network error");
                        if (fb_on_bind_listener != null) {
                            fb_on_bind_listener.onComplete(new XinydResponse (XinydMid.mid("tp_user_bind")<<16|0xe|0x1000|0x130,XinydUtils.getWords("exception"),null));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SDKLog.writeLogTOFile("old facebook bind(), json exception", 0);
                        XinydUtils.logE("fb bind failed: network error");
                        if (fb_on_bind_listener != null) {
                            fb_on_bind_listener.onComplete(new XinydResponse (XinydMid.mid("tp_user_bind")<<16|0xe|0x1000|0x130,XinydUtils.getWords("exception"),null));
                        }
                    }
                    finally{
                        // Dismissed in finally so every outcome closes the dialog.
                        if(waitingDialog!=null && waitingDialog.isShowing()){
                            waitingDialog.dismiss();
                        }
                    }
                }
            });
            // 开启新的线程去做网络通信
            bindThread.start();
        }
    }
    public void initFacebookFunction() {
    }
    /**
     * Fetches the SimpleFacebook helper only when logout or nothing has cleared it, leaving an
     * existing one in place.
     */
    public void setInstance(){
        if(mSimpleFacebook==null){
            mSimpleFacebook = SimpleFacebook.getInstance((Activity)fb_context);
        }
    }
    /*
    * 如果session还未创建或先用token从server端获取
    */
    private void getTokenFromServer(final onGetTokenListener listener){
        // Asks the server for the stored token of the current uid on a new thread; the listener
        // always gets exactly one call, with the token or with null on any error code or
        // exception.
        Thread loadTokenThread =new Thread(new Runnable() {
            public void run() {
                try {
                    XinydDebug.log(TAG, "getFbToken:ready to load fb token from server", 2);
                    Map<String, String> tparam = new HashMap<String, String>();
                    tparam.put("uid", Constant.CURRENT_USER.getUserId());
                    tparam.put("tp_app_id", Constant.fbAppID);
                    String r = XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("get_fb_token"));
                    JSONObject rJsonObject = new JSONObject(r);
                    int retcode = rJsonObject.getInt("error_code");
                    if (retcode == 0) {
                        String token = rJsonObject.getString("access_token");
                        if(token!=null){
                            XinydDebug.log(TAG, "get token from server", 2);
                            listener.onGetToken(token);
                        }else{
                            XinydDebug.log(TAG, "from server get token ==null", 2);
                            listener.onGetToken(null);
                        }
                    }else{
                        XinydDebug.log(TAG, "from server get token error,error code"+String.valueOf(retcode), 2);
                        listener.onGetToken(null);
                    }
                } catch (Exception e) {
                    XinydDebug.log(TAG, "get fb token exception", 2);
                    e.printStackTrace();
                    listener.onGetToken(null);
                }
            }
        });
        loadTokenThread.start();
    }
    /*
     *判断session是否还存在
     */
    private void checkSession(){
        try {
            // Acts only when there is no open session; the token fetch is asynchronous, so this
            // returns before any new session is opened.
            Session preSession=Session.getActiveSession();
            if(preSession==null || !preSession.isOpened()){
            	//Token在Server端
            	getTokenFromServer(new onGetTokenListener() {
					
					@Override
					public void onGetToken(String token) {
						try {
                            // A null token is not written by saveLastUserToken; an empty one is
                            // written but opens no session.
                            saveLastUserToken(token);
                          if(token!=null && !token.equals("")){
                              XinydDebug.log(TAG, "create a new fb session", 2);
                              AccessToken accesstoken = AccessToken.createFromExistingAccessToken(token, null, null, null,Arrays.asList("user_friends","email","public_profile","publish_action"));
                              // Opens a session from the fetched token with a fixed permission
                              // list, on the fetch thread.
                              Session.openActiveSessionWithAccessToken(fb_context, accesstoken, null);
                          }
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
					}
				});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot callback for getTokenFromServer, called on its worker thread.
     */
    private interface onGetTokenListener {
        void onGetToken(String token);
    }

    /**
     * A null token is ignored and any failure is swallowed; apply writes the value asynchronously.
     */
    private void saveLastUserToken(String accessToken){
        if (accessToken != null){
            try {
                SharedPreferences spref = ((Activity)fb_context).getSharedPreferences(LAST_USER_DATA_FILE, Context.MODE_PRIVATE);
                spref.edit().putString(LAST_USER, accessToken).apply();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
    * Handle Facebook Login, Invite box and Publish dialog result.
    * @param requestCode
    * @param resultCode
    * @param data
    */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the hosting Activity's onActivityResult, or login, invite and
        // publish dialogs never deliver their results.
        XinydDebug.log(TAG, "facebook deal activity result", 2);
        setInstance();
        mSimpleFacebook.onActivityResult((Activity)fb_context, requestCode, resultCode,data);
    }

    /**
     * This function retrieves the logged in player information like
     * email, username, gender
     */
    private void getProfile() {
        // Send a server request to get user profile
        setInstance();
        // The result goes to onProfileListener, which branches on login_mode.
        mSimpleFacebook.getProfile(request_properties,onProfileListener);
        XinydDebug.log(TAG, "try to get user\'profile ", 2);
    }
    /**
     * Sends the request on the calling thread and only logs the result. It is reached from a
     * thread that the permission callback starts.
     */
    private void updateFbToken(){
        // Blocks on the calling thread and only logs the outcome; updateTokenCallback runs it on a
        // new thread.
        Map<String, String> tparam = new HashMap<String, String>();
        tparam.put("uid", Constant.CURRENT_USER.getUserId());
        tparam.put("tp_user_id",Constant.CURRENT_USER.getFacebookUserId());
        tparam.put("tp_code", "fb");
        String token=Session.getActiveSession().getAccessToken();
        tparam.put("access_token", token);
        try {
            String ret_msg = XinydUtils.makeRequest(Constant.platformURL, tparam, XinydMid.mid("update_third_token"));
            JSONObject responsejson = new JSONObject(ret_msg);
            int error_code = responsejson.getInt("error_code");
            if (error_code == 0) {
                XinydDebug.log(TAG, "update token success", 2);
            } else {
                XinydDebug.log(TAG, "update token with server error", 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            XinydDebug.log(TAG, "update token with error", 2);
        }
    }
    /**
     * The same Context returns the existing instance; a different one logs the old instance out,
     * reusing the stored logout listener, and builds a new instance, which reconfigures the SDK.
     * Activity inherits Object.equals, so the comparison is by identity.
     */
    public static FacebookFunction getInstance(Context context)
    {
        if (mFacebookFunction == null) {
            mFacebookFunction = new FacebookFunction(context);
        }else if(mFacebookFunction.getContext().equals(context)){
        	//nothing
        } else if(!mFacebookFunction.getContext().equals(context)){
            mFacebookFunction.logout(fb_logout_listener);
            mFacebookFunction = null;
            mFacebookFunction = new FacebookFunction(context);

        }
        return mFacebookFunction;
    }
    /**
     * Returns null until the Context overload has built an instance.
     */
    public static  FacebookFunction getInstance(){
        return mFacebookFunction;
    }

    public Context getContext(){
        return fb_context;
    }

    /*
     * 获取权限
	*/
    public void getPermissionsList(){
        // Needs a Facebook id; the Graph permissions request sorts each entry by status, and a
        // declined user_friends or email also goes into need_perm.
        if(Constant.CURRENT_USER!=null && !Constant.CURRENT_USER.getFacebookUserId().equals("")){
            checkSession();
            final String fb_id=Constant.CURRENT_USER.getFacebookUserId();
            XinydDebug.log(TAG,"FB ID:"+fb_id,2);
            Request req_permissions= new Request(
                    Session.getActiveSession(),
                    "/"+fb_id+"/permissions",
                    null,
                    HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                            if(response!=null){
                                FacebookRequestError error=response.getError();
                                if(error!=null){
                                    XinydDebug.log(TAG,"ERROR_CODE:"+String.valueOf(error.getErrorCode()),2);
                                    XinydDebug.log(TAG,"ERROR_TITLE:"+(error.getErrorUserTitle()==null ? "":error.getErrorUserTitle()),2);
                                    XinydDebug.log(TAG,"ERROR_MSG:"+(error.getErrorMessage()==null ? "":error.getErrorMessage()),2);
                                }
                                else{
                                    try {
                                        // A malformed entry is skipped by the inner catch while
                                        // the loop goes on with the rest.
                                        JSONArray data_array = (JSONArray) response.getGraphObject().getProperty("data");
                                        XinydDebug.log(TAG, "RAW RESPONSE:"+(response.getRawResponse()==null ? "":response.getRawResponse()), 2);
                                        ArrayList<String> granted_perm=new ArrayList<String>();
                                        ArrayList<String> declined_perm=new ArrayList<String>();
                                        ArrayList<String> need_perm=new ArrayList<String>();
                                        for(int i=0;i<data_array.length();i++){
                                            try {
                                                JSONObject permission_json = data_array.getJSONObject(i);
                                                String status=permission_json.getString("status");
                                                XinydDebug.log(TAG,"status:"+status,2);
                                                String permission=permission_json.getString("permission");
                                                XinydDebug.log(TAG, "permission:"+permission, 2);
                                                if(status.equals("granted")){
                                                    granted_perm.add(permission);
                                                }else if(status.equals("declined")){
                                                    declined_perm.add(permission);
                                                    if(permission.equals("user_friends")){
                                                        need_perm.add(permission);
                                                    }
                                                    if(permission.equals("email")){
                                                        need_perm.add(permission);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        XinydDebug.log(TAG, "getPermissionsList:exception", 2);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
            );
            req_permissions.executeAsync();
        }else{
            XinydDebug.log(TAG,"FB user not exist",2);
        }
    }
    /*
    * 申请读取权限
    */
    public void askPermission(List<String> permissions){
        // Asks for extra read permissions on the active session; when the token is updated,
        // updateTokenCallback sends it to the server.
        checkSession();
        Session session = Session.getActiveSession();
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest((Activity)fb_context, permissions);
        newPermissionsRequest.setCallback(updateTokenCallback);
        session.requestNewReadPermissions(newPermissionsRequest);
    }
    
    
    /**
     * Acts only on OPENED_TOKEN_UPDATED; every other state is ignored apart from the first log
     * line.
     */
    private Session.StatusCallback updateTokenCallback = new Session.StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			XinydDebug.log(TAG,"申请权限操作回调",2);
			if (state == SessionState.OPENED_TOKEN_UPDATED) {
				if (session!=null) {
					XinydDebug.log(TAG,"新token",2);
				}
				XinydDebug.log(TAG,"更新fb token",2);
				// The callback runs on the UI thread, where the request would fail.
				new Thread(new Runnable() {
					public void run() {
						updateFbToken();
					}
				}).start();
			}
		}
	};
    /**
     * The callback function after performing the binding process
     */
    public void setBindListener(FacebookInterface.OnBindCompleteListener onBindCompleteListener){
        // Assigns a static field through this, so the listener is shared by every instance.
        this.fb_on_bind_listener = onBindCompleteListener;
    }
    
    public void setUnbindFriendListener(FacebookInterface.OnUnbindFriendListener onUnbindFriendListener){
        this.unbind_friend_listener= onUnbindFriendListener;
    }

    /**
    * The callback function after performing post result dialog
    */
    public void share(String des, final String link, String msg, String img_link,String player_id,String type,boolean withDialog,boolean canChangeAccount,FacebookInterface.OnFbPublishListener callback){
        // With a null callback nothing happens; otherwise the share identifiers and callback are
        // stored before any login.
        if (callback!=null) {
            this.player_id=player_id;
            this.type=type;
            publish_listener=callback;
            
            checkFbAppId();
            setInstance();
            XinydUtils.logE("fackbook ready to share");
            // When the account may change, the current session is logged out so the check below
            // forces a fresh login; otherwise checkSession tries to restore a session from the
            // server token.
            if(canChangeAccount){
            	try {
                    // getInstance with Constant.activity replaces the shared instance when that
                    // Activity differs from the one it was built with.
                    FacebookFunction.getInstance(Constant.activity).logout(null);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else{
            	 checkSession();
            }
            XinydDebug.log(TAG, "fackbook ready to share", 2);
            // Logs in in share mode when there is no Facebook id or no open session; a session
            // that checkSession is still opening counts as not open.
            if("".equals(Constant.CURRENT_USER.getFacebookUserId()) || Session.getActiveSession()==null || !Session.getActiveSession().isOpened()){
                XinydDebug.log(TAG, "FB share--fb login", 2);
                login(new FacebookInterface.FbLoginListener() {
    				
    				@Override
    				public void onComplete(XinydResponse loginResponse) {
    					if(loginResponse.isSuccess()){
                            XinydDebug.log(TAG, "FB share--fb login successed", 2);
                            XinydUtils.logE("fb share login successed");
                            shareDialog(des, link, msg, img_link,withDialog,callback);
                        }else{
                            if (publish_listener!=null) {
                                // A failed login is reported with code 0x17d and the share is not
                                // attempted.
                                publish_listener.onComplete(new XinydResponse(0x17d,"login failed",null));
                            }
                        }
    				}
    			}, FacebookLoginMode.LOGIN_MODE_SHARE);
            }else{
                XinydDebug.log(TAG, "FB share directly", 2);
                shareDialog(des, link, msg, img_link,withDialog,callback);
            }
        }
    }
    
	/**
	 * Publishes on the UI thread of Constant.activity, so when that is null nothing is posted and
	 * no callback fires.
	 */
	public void shareDialog( String des,  String link,  String msg,  String img_link,boolean withDialog,FacebookInterface.OnFbPublishListener callback){
        final Feed feed = new Feed.Builder ()
                .setDescription(des)
                .setLink(link)
                .setName(msg)
                .setPicture(img_link)
                .build();
        XinydUtils.logE("des:"+des);
        XinydUtils.logE("link:"+link);
        XinydUtils.logE("msg:"+msg);
        XinydUtils.logE("img_link:"+img_link);
        if(Constant.activity!=null){
        	Constant.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					 mSimpleFacebook.publish(feed,withDialog,onPublishListener);
				}
			});
        }
    }

	/**
	 * Static, so it can run before an instance exists; it writes only a non-empty id that differs
	 * from the cached one, and any error is swallowed.
	 */
	public static final void cacheFbAppId(Context context,String app_id){
        if(context!=null && app_id!=null){
            try {
                SharedPreferences spref = ((Activity) context).getSharedPreferences(LAST_USER_DATA_FILE, Context.MODE_PRIVATE);
                if(spref != null) {
                    String fb_app_id = spref.getString(FB_APP_ID,"");
                    if(!app_id.equals(fb_app_id)&& !"".equals(app_id)){
                        spref.edit().putString(FB_APP_ID, app_id).apply();
                    }
                }
                // Built after the cache write on every call, even when the id is unchanged.
                new Facebook(app_id, Constant.resPackageName);
            }catch (Exception e){
            }

        }
    }

    /**
     * Fills an empty Constant.fbAppID from the cache; with no cached value it becomes "", and any
     * error is swallowed.
     */
    private void checkFbAppId() {
        try {
            if (Constant.fbAppID==null || "".equals(Constant.fbAppID)) {
                XinydDebug.log(TAG, "fb app id为空，使用缓存app id", 2);
                SharedPreferences spref = ((Activity) fb_context).getSharedPreferences(LAST_USER_DATA_FILE, Context.MODE_PRIVATE);
                if (spref != null) {
                    Constant.fbAppID = spref.getString(FB_APP_ID, "");
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Posts a like of the given URL as the current Facebook user and only logs the outcome.
     */
    private void facebookLike(final String url){
        XinydDebug.log(TAG,"start fb like",2);
        checkSession();
        final String fb_id= Constant.CURRENT_USER.getFacebookUserId();
        Bundle params = new Bundle();
        params.putString("object", url);
        XinydDebug.log(TAG,"fb_id:"+fb_id,2);
        Request req_like= new Request(
                Session.getActiveSession(),
                "/"+fb_id+"/og.likes",
                params,
                HttpMethod.POST,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                        XinydDebug.log(TAG,"fb like onComplete",2);
                        if(response!=null){
                            XinydDebug.log(TAG,response.getRawResponse(),2);
                            XinydDebug.log(TAG, response.getError().getErrorMessage(), 2);
                        }
                    }
                });
        req_like.executeAsync();
    }

    /**
     * Does nothing when the listener or page id is null; otherwise checks for an open session on a
     * new thread and logs in first when there is none.
     */
    public void getFacebookLikedAmount(final String pageId, final FacebookInterface.OnPublicCompleteListener listener){
        if(listener!=null && pageId!=null){
            Thread thread_like = new Thread(new Runnable() {
                public void run() {
                    // checkSession only starts a token fetch, so the check below sees the session
                    // as it was before that fetch.
                    checkSession();
                    Session session = Session.getActiveSession();
                    if (session != null && session.isOpened()){
                        getFacebookLikeRequest(pageId, listener);
                    }else{
                        // Share mode makes the login report success straight from onLogin, then
                        // the fan count is requested.
                        login(new FacebookInterface.FbLoginListener() {
            				@Override
            				public void onComplete(XinydResponse loginResponse) {
            					if(loginResponse.isSuccess()){
                                    XinydDebug.log(TAG, "FB Like--fb login successed", 2);
                                    getFacebookLikeRequest(pageId, listener);
                                }else if(listener!=null){
                                    // A failed login returns code 0x19d with data "-1".
                                    listener.onComplete(new XinydResponse(0x19d,"login failed","-1"));
                                }
            				}
            			}, FacebookLoginMode.LOGIN_MODE_SHARE);
                    }
                }
            });
            thread_like.start();
        }
    }
    /**
     * Graph GET of the page with fields=fan_count, built on the UI thread. A count of 0 or more
     * succeeds with it as text, for example 120 gives "120"; a missing count or any exception
     * retries once.
     */
    private void getFacebookLikeRequest(final String pageId,final FacebookInterface.OnPublicCompleteListener listener){
        
        Constant.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                Bundle params = new Bundle();
                // request the page's fan count
                params.putString("fields", "fan_count");
                // Uses whichever session is active when this runs on the UI thread.
                Request req_num_like = new Request(Session.getActiveSession(),"/" + pageId, params, HttpMethod.GET, new Request.Callback() {
                    public void onCompleted(Response response) {
                    	XinydUtils.logE("111111----->"+response.toString());
                        XinydDebug.log(TAG, "fb get likes onComplete", 2);
                        if(response!=null){
                            XinydDebug.log(TAG, response.getRawResponse(),  2);
                        }

                        try{
                            String data= response.getRawResponse();
                            JSONObject object = new JSONObject(data);
                            // A missing fan_count reads as -1, which sends this path to the single
                            // retry.
                            int likes = object.optInt("fan_count", -1);
                            if(likes >= 0){
                                listener.onComplete(new XinydResponse(0,"fb get likes amount success",String.valueOf(likes)));
                            }else{
                                // retry the same request once
                                Bundle params = new Bundle();
                                params.putString("fields", "fan_count");
                                Request	likenum	=	new Request(Session.getActiveSession(),	"/"+pageId,params,HttpMethod.GET,new Request.Callback() {
                                    @Override
                                    public void onCompleted(Response response) {
                                        XinydDebug.log(TAG,	"fb get likes onComplete",	2);
                                        if(response!=null){
                                            XinydDebug.log(TAG,	response.getRawResponse(),	2);
                                        }	
                                        try{
                                            String data= response.getRawResponse();
                                            JSONObject object =	new JSONObject(data);
                                            int	likes =	object.optInt("fan_count",	-1);
                                            if(likes >= 0){
                                                listener.onComplete(new	XinydResponse(0,"fb get likes amount success",String.valueOf(likes)));
                                            }else{
                                                // A missing count on the retry reports 0x1190 with
                                                // "-1"; an exception on the retry reports 0x100E and
                                                // shows a toast.
                                                listener.onComplete(new	XinydResponse(0x1190,"fb get likes amount failed","-1"));
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                            listener.onComplete(new	XinydResponse(0x100E,"",	"-1"));
                                            XinydToastUtil.showMessage(Constant.activity,XinydUtils.getWords("fb_like_auth_error"));
                                        }
                                    }	
                                });
                                likenum.executeAsync();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            // retry the same request once
                            Bundle params = new Bundle();
                            params.putString("fields", "fan_count");
                            Request	likenum	=	new Request(Session.getActiveSession(),	"/"+pageId,params,HttpMethod.GET,new Request.Callback() {
                                @Override
                                public void onCompleted(Response response) {
                                    XinydDebug.log(TAG,	"fb get likes onComplete",	2);
                                    if(response!=null){
                                        XinydDebug.log(TAG,	response.getRawResponse(),	2);
                                    }
                                    try{
                                        String data= response.getRawResponse();
                                        JSONObject object =	new JSONObject(data);
                                        int	likes =	object.optInt("fan_count",	-1);
                                        if(likes >= 0){
                                            listener.onComplete(new	XinydResponse(0,"fb get likes amount success",String.valueOf(likes)));
                                        }else{
                                            listener.onComplete(new	XinydResponse(0x1190,"fb get likes amount failed","-1"));
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        listener.onComplete(new	XinydResponse(0x100E,"",	"-1"));
                                        XinydToastUtil.showMessage(Constant.activity,XinydUtils.getWords("fb_like_auth_error"));
                                    }
                                }
                            });
                            likenum.executeAsync();
                        }
                    }
                });
                req_num_like.executeAsync();
            }
		});
    }

    /**
     * With a null listener nothing happens; an empty serverId fails at once with -1, otherwise
     * login starts in the given mode and results reach fb_check_info_listener.
     */
    public void fbCheckInfo(String serverId, int loginMode, FacebookInterface.OnCheckInfoListener onCheckInfoListener){
        if (onCheckInfoListener!=null) {
            // Stored before login because the profile step reads serverId on its worker thread.
            this.serverId=serverId;
            fb_check_info_listener=onCheckInfoListener;
            login_mode=loginMode;
            XinydUtils.logE("loginMode:"+loginMode);
            if(!TextUtils.isEmpty(serverId))
                login(null,loginMode);
            else{
                XinydUtils.logE("check facebook info failed: serverId is null");
                fb_check_info_listener.onComplete(null,"check facebook info failed: serverId is null",-1,null);
            }
        }

    }
    
    /**
     * With a null callback nothing happens; otherwise the login's results reach
     * fb_update_token_listener, and login(null, ...) replaces fb_login_listener with null.
     */
    public void fbLoginToUpdateToken(int loginMode, FacebookInterface.OnUpdateTokenListener callback){
        if (callback!=null) {
            fb_update_token_listener=callback;
            login_mode=loginMode;
            XinydUtils.logE("facebook login mode:"+login_mode);
            
            login(null,loginMode);
        }
    }
}
