/*
 * Wraps the Facebook SDK for platform login, account binding, token refresh, friend lists and link
 * sharing, as static methods that read and write shared state in Constant (activity, fbAppID,
 * fbAccessToken, CURRENT_USER, mode, callbackManager). Requests to the platform server run on new
 * background threads through XinydUtils.makeRequest, while Facebook SDK work that needs the UI is
 * posted to Constant.activity's UI thread. getInvitablefriends relies on getFbTokenFromServer and
 * updateFbToken either filling Constant.fbAccessToken or setting Constant.isUpdateFbTokenFailed,
 * and polls those fields before querying the Graph API. Several paths fall back to an interactive
 * Facebook login with the public_profile, user_friends and email read permissions. Every method
 * returns void, so results reach callers only through listener callbacks.
 */
package com.bravalio.platform.android.fb;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.NewAccessToken;
import com.facebook.graph.GraphRequest;
import com.facebook.graph.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {
    
    /**
     * Log tag passed to XinydDebug.log; it is public and not final, so other code can reassign it.
     */
    public static String TAG  = "FacebookUtils";
    
    /**
     * Get Facebook access token from server
     */
    public static void getFbTokenFromServer() {
        // The failure flag and message are cleared before the worker thread starts, so a caller
        // that polls them right after this call, as getInvitablefriends does, sees only the
        // outcome of this attempt rather than an earlier one.
        Constant.isUpdateFbTokenFailed = false;
        Constant.updateFbTokenMessage = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XinydDebug.log(TAG, "getFbToken:ready to load fb token from server", 2);
                    Map<String, String> params = new HashMap<String, String>();
                    // Constant.CURRENT_USER must already be set; a null user throws inside the try
                    // block and ends in the catch branch's interactive login.
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                    params.put("tp_app_id", Constant.fbAppID);
                    // The platform request is tagged with the "get_fb_token" mid; the reply must
                    // be a JSON object, otherwise the JSONObject constructor throws and control
                    // goes to the catch branch.
                    String r = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_fb_token"));
                    XinydUtils.logE("fb info r : " + r);
                    JSONObject rJsonObject = new JSONObject(r);
                    // getInt throws JSONException when error_code is absent, which also lands in
                    // the catch branch rather than being treated as a nonzero code.
                    int retcode = rJsonObject.getInt("error_code");
                    if(retcode==0) {
                        String token = rJsonObject.getString("access_token");
                        String userId = rJsonObject.getString("tp_user_id");
                        // Both the token and the Facebook user id must be non-empty before a token
                        // object is built; one empty field is enough to fall back to the login
                        // prompt.
                        if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
                            // Caches the server-issued token with three fixed permissions and
                            // passes the remaining four constructor arguments as null;
                            // getInvitablefriends's polling loop stops once this field becomes
                            // non-null.
                            Constant.fbAccessToken = new NewAccessToken(token, Constant.fbAppID, userId, Arrays.asList("public_profile",
                                    "user_friends", "email"), null, null, null, null);
                        } else {
                            // An empty token or user id, a nonzero error_code, or any exception
                            // all end in the same interactive login request with the same three
                            // read permissions, started from this worker thread.
                            LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile",
                                    "user_friends", "email"));
                        }
                    } else {
                        LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile",
                                "user_friends", "email"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile",
                            "user_friends", "email"));
                }
            }
        }).start();
    }
    
    /**
     * Get Facebook invitable friends 
     * @param listener callback listener for get invitable friends
     */
    public static void getInvitablefriends(Xinyd.OnGetInvitablefriendsListener listener) {

        // A final copy of the parameter is needed because the anonymous Thread below captures it,
        // and the parameter itself is not declared final.
        final Xinyd.OnGetInvitablefriendsListener l = listener;
        // Without a cached token, a server fetch is started and a second thread waits for its
        // outcome; with a cached token the Graph request is made at once.
        if(Constant.fbAccessToken==null) {
            getFbTokenFromServer();
            new Thread() {
                @Override
                public void run() {
                    // Checks every 500 ms and leaves the loop only when a token is present or the
                    // failure flag is set; no timeout or attempt count ends it otherwise.
                    while(true) {
                        try {
                            // An interrupt is printed and swallowed, so the loop simply runs its
                            // next check.
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(Constant.fbAccessToken!=null || Constant.isUpdateFbTokenFailed) {
                            break;
                        }
                    }
                    // The failure flag wins when both conditions hold, and the listener then gets
                    // code -4005 with whatever message updateFbToken stored.
                    if(Constant.isUpdateFbTokenFailed) {
                        if(l!=null) {
                            l.onFailed(-4005, Constant.updateFbTokenMessage);
                        }
                    } else {
                        // Called from the polling thread; getInvitablefriendsRequest moves its own
                        // work onto the UI thread, so this call does not need to.
                        getInvitablefriendsRequest(Constant.fbAccessToken, l);
                    }
                };
            }.start();
        } else {
            getInvitablefriendsRequest(Constant.fbAccessToken, l);
        }
        
    }
    
    /**
     * Installs accessToken as the SDK's current token and, on the UI thread, requests one page of
     * at most 50 people: /me/invitable_friends when Constant.isGetUninvitedFriends is true,
     * otherwise the my-friends request with id, name and picture fields. Each entry is reduced to
     * an object with picture URL, id and name and the array goes to listener.onComplete. An empty
     * array gives onFailed(-4004, ...), a non-200 HTTP status starts an interactive login and
     * calls no listener method, and JSON or IO errors go to onException.
     */
    public static void getInvitablefriendsRequest(final NewAccessToken accessToken

            , final Xinyd.OnGetInvitablefriendsListener listener) {
        // The Graph requests and token changes are posted to the UI thread because this method is
        // also reached from the background polling thread in getInvitablefriends.
        Constant.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewAccessToken.setCurrentAccessToken(accessToken);
                // The refresh runs asynchronously; the requests below are built with the
                // accessToken argument itself, not with any refreshed token.
                NewAccessToken.refreshCurrentAccessTokenAsync();
                if (Constant.isGetUninvitedFriends) {
                    GraphRequest request = GraphRequest.newGraphPathRequest(

                            accessToken, "/me/invitable_friends",
                            new GraphRequest.Callback() {

                                @Override
                                public void onCompleted(GraphResponse response) {

                                    try {
                                        XinydUtils.logE("response: "
                                                + response.toString());
                                        // Any HTTP status other than 200 is treated as an unusable
                                        // token: a login prompt is started and the method returns
                                        // without calling the listener.
                                        if (response.getConnection()
                                                .getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            LoginManager.getInstance()

                                                    .logInWithReadPermissions(
                                                            Constant.activity,
                                                            Arrays.asList(
                                                                    "public_profile",
                                                                    "user_friends",
                                                                    "email"));
                                            return;
                                        }
                                        // A response without a "data" array throws JSONException,
                                        // which reaches listener.onException.
                                        JSONArray jarray = response
                                                .getJSONObject().getJSONArray(
                                                        "data");
                                        JSONArray resultArray = new JSONArray();
                                        for (int i = 0; i < jarray.length(); i++) {
                                            JSONObject temp = jarray
                                                    .getJSONObject(i);
                                            // Each entry must contain picture.data.url, id and
                                            // name; if any one entry lacks one of them,
                                            // JSONException aborts the whole loop, so the listener
                                            // gets onException and no partial list.
                                            String pic_url = temp
                                                    .getJSONObject("picture")
                                                    .getJSONObject("data")
                                                    .getString("url");
                                            String id = temp.getString("id");
                                            String name = temp
                                                    .getString("name");
                                            JSONObject result = new JSONObject();
                                            result.put("picture", pic_url);
                                            result.put("id", id);
                                            result.put("name", name);
                                            resultArray.put(result);
                                        }
                                        // A successful but empty page is reported as a failure
                                        // with code -4004, not as an empty onComplete.
                                        if ( resultArray.length() == 0) {
                                            if ( listener != null) {
                                                listener.onFailed(
                                                        -4004, 
                                                        "no invitable friends");
                                            }
                                            return;
                                        }
                                        XinydUtils.logE("resultArray : " + resultArray.toString());
                                        XinydUtils.logE("resultArray len: " + resultArray.length());
                                        // The listener may be null; the Graph request still runs
                                        // and its results are only logged.
                                        if (listener != null) {
                                            listener.onComplete(resultArray);
                                        } 
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (listener != null) {
                                            listener.onException(e);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (listener != null) {
                                            listener.onException(e);
                                        }
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Only the first page of up to 50 results is requested; later pages are not
                    // followed.
                    parameters.putString("limit", "50");
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    // Same flow as the branch above, but the SDK hands over the parsed friends
                    // array directly, so no "data" lookup is needed.
                    GraphRequest request = GraphRequest.newMyFriendsRequest(
                            accessToken,
                            new GraphRequest.GraphJSONArrayCallback() {
        
                                @Override
                                public void onCompleted(JSONArray array , GraphResponse response) {
                                    try {
                                        XinydUtils.logE("response: " + response.toString());
                                        // Same rule as above: a non-200 status starts a login and
                                        // returns with no listener callback.
                                        if ( response.getConnection().getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            LoginManager
                                                    .getInstance()
                                                    .logInWithReadPermissions(
                                                            Constant.activity,
                                                            Arrays.asList(
                                                                    "public_profile",
                                                                    "user_friends",
                                                                    "email"));
                                            return;
                                        }
                                        JSONArray resultArray = new JSONArray();
                                        // The same per-entry rule applies: one entry missing
                                        // picture.data.url, id or name sends the whole result to
                                        // onException.
                                        for (int i = 0; i < array.length(); i++) {
                                                JSONObject temp = array
                                                        .getJSONObject(i);
                                                    String pic_url = temp
                                                            .getJSONObject(
                                                                    "picture")
                                                            .getJSONObject(
                                                                    "data")
                                                            .getString(
                                                                    "url");
                                                    String id = temp
                                                            .getString("id");
                                                    String name = temp
                                                            .getString("name");
                                                    JSONObject result = new JSONObject();
                                                    result.put("picture",
                                                            pic_url);
                                                    result.put("id",
                                                            id);
                                                    result.put("name",
                                                            name);
                                                    resultArray.put(
                                                            result);
                                            }
                                            // An empty friends list is also reported as -4004 with
                                            // the "no invitable friends" message.
                                            if ( resultArray
                                                    .length() == 0) {
                                                if ( listener != null) {
                                                    listener.onFailed(
                                                            -4004, 
                                                            "no invitable friends");
                                                }
                                                return;
                                            }
                                            XinydUtils.logE("resultArray : " + resultArray.toString());
                                            XinydUtils.logE("resultArray len: " + resultArray.length());
                                            if (listener != null) {
                                                listener.onComplete(resultArray);
                                            }
                                        } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (listener != null) {
                                            listener.onException(e);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (listener != null) {
                                            listener.onException(e);
                                        }
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // The fields are requested explicitly so each entry carries the picture object
                    // the loop reads; limit 50 caps this to one page.
                    parameters.putString("fields", "id,name,picture");
                    parameters.putString("limit", "50");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        });
    }
    
    /**
     * Send the Facebook access token to the server and keep it when the server accepts it
     * @param accessToken Facebook access token
     */
    public static void updateFbToken(final NewAccessToken accessToken) {
        
        new Thread() {
            @Override
            public void run() {
                // Reads the user id and token on the worker thread; accessToken must be non-null,
                // since only IOException and JSONException are caught below.
                String tp_user_id = accessToken.getUserId();
                String access_token = accessToken.getToken();
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", Constant.CURRENT_USER.getUserId());
                params.put("tp_user_id", tp_user_id);
                params.put("tp_app_id", Constant.fbAppID);
                params.put("tp_code", "fb");
                params.put("access_token", access_token);
                try {
                    // Sends the token to the platform with the "update_third_token" mid,
                    // identifying the provider as "fb" and the app by Constant.fbAppID.
                    String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("update_third_token"));
                    XinydUtils.logE("update third token res: " + res);
                    JSONObject json = new JSONObject(res);
                    // optInt defaults to -1, so a reply without error_code counts as a failure
                    // instead of throwing.
                    int error_code = json.optInt("error_code", -1);
                    if (error_code == 0) {
                        // The token is cached only after the server accepts it; that is the
                        // non-null value getInvitablefriends's polling loop waits for.
                        Constant.fbAccessToken = accessToken;
                    } else {
                        // A rejection stores the server's message, or "unknown error" when none is
                        // given, sets the failure flag, and logs the SDK session out.
                        String msg = json.optString("error_msg", "unknown error");
                        Constant.updateFbTokenMessage = msg;
                        Constant.isUpdateFbTokenFailed = true;
                        LoginManager.getInstance().logOut();
                    }
                } catch (IOException e) {
                    // A network failure sets the failure flag with the exception message, or ""
                    // when the message is empty, but unlike a server rejection it does not log
                    // out.
                    Constant.isUpdateFbTokenFailed = true;
                    Constant.updateFbTokenMessage = TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A malformed reply is treated as a failure as well, again without logging
                    // out.
                    Constant.isUpdateFbTokenFailed = true;
                    Constant.updateFbTokenMessage = e.getMessage().toString();
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Share information on Facebook
     * @param isToApp whether the shared page should use the app link
     * @param homePage homepage used to build the share page url
     * @param title share title
     * @param link share link
     * @param des share description
     * @param imgLink share image link
     * @param tag hashtag of the share
     * @param quote quote of the share
     * @param playerId player id recorded with the share result
     * @param shareId type recorded with the share result
     * @param listener callback listener for facebook share
     * 
     */
    public static void fbShare(boolean isToApp,final String homePage, final String title,
            final String link, final String des, final String imgLink,
            final String tag,final String quote,final String playerId,final String shareId,
            final Xinyd.OnFbShareWithHashTagListener listener) {
        XinydUtils.logE("title: " + title + " ,link: " + link + " ,des: "+ des + " ,img_link: " + imgLink);
        XinydUtils.logE("tag: " + tag + " ,quote: " + quote);
        
        // A null or empty link fails at once, before any dialog or callback is set up.
        if (TextUtils.isEmpty(link)) {
            if ( listener != null ) {
                listener.onFailed();
            }
            return;
        }
        ShareDialog shareDialog = new ShareDialog(Constant.activity);
        // Results arrive through Constant.callbackManager; success and error record the share with
        // playerId and shareId, while a cancel records nothing.
        shareDialog.registerCallback(Constant.callbackManager,
                new FacebookCallback<Sharer.Result>() {

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        XinydUtils.logE("fb share success , getPostId: "+ result.getPostId());
                        if ( listener != null ) {
                            listener.onSuccess();
                        }
                        // The listener is told first, then the successful share is recorded.
                        XinydUtils.recordShareData(true, playerId, shareId);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        XinydUtils.logE("onError: " + error.toString());
                        if ( listener != null ) {
                            listener.onFailed();
                        }
                        // Errors are recorded as unsuccessful shares with the same player and
                        // share ids.
                        XinydUtils.recordShareData(false, playerId, shareId);
                    }

                    @Override
                    public void onCancel() {
                        if ( listener != null ) {
                            listener.onCancel();
                        }
                    }
                });
        // When the SDK cannot show a link share, the listener gets onFailed and nothing is
        // recorded.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            try {
                ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
                // With an empty homePage the raw link is shared; otherwise homePage is joined
                // directly to "fb_share.php?", so it must already end with its separator. Example:
                // homePage "H/", isToApp true, title "A B" gives
                // "H/fb_share.php?use_app_link=1&title=A+B&..." with link encoded last as
                // redirect_url.
                String contentUrl = TextUtils.isEmpty(homePage)?link:homePage + "fb_share.php?"
                        + "use_app_link="+(isToApp?1:0)
                        + "&title=" + URLEncoder.encode(title, "utf-8")
                        + "&description=" + URLEncoder.encode(des, "utf-8")
                        + "&image=" + URLEncoder.encode(imgLink, "utf-8")
                        + "&app_id=" + URLEncoder.encode(Constant.fbAppID, "utf-8")
                        + "&redirect_url=" + URLEncoder.encode(link, "utf-8");
                XinydUtils.logE("contentUrl: " + contentUrl);
                linkContentBuilder.setContentUrl(Uri.parse(contentUrl));
                // Hashtag and quote are optional and are added only when non-empty.
                if (!TextUtils.isEmpty(tag)) {
                    linkContentBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(tag).build());
                }
                if (!TextUtils.isEmpty(quote)) {
                    linkContentBuilder.setQuote(quote);
                }
                ShareLinkContent linkContent = linkContentBuilder.build();
                shareDialog.show(linkContent);
            } catch (Exception e) {
                e.printStackTrace();
                if ( listener != null ) {
                    listener.onFailed();
                }
            }
        } else if ( listener != null ) {
            listener.onFailed();
        }
    }

    public static void bindFacebookUser(final Xinyd.TpBindListener listener) {
        // API level 15 and above uses NewFBFunction, older devices use FacebookFunction; both
        // paths report through the same kind of bind listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            XinydUtils.logE("use new facebook function: fb bind");
            // The current SDK session is logged out before binding, on this path without a try
            // block.
            NewFBFunction.getInstance(Constant.activity).logout();
            NewFBFunction.getInstance(Constant.activity).bind(1, new FacebookInterface.OnBindCompleteListener() {

                @Override
                public void onComplete(XinydResponse response) {
                    // The listener is called without a null check on every outcome, so callers
                    // must pass a non-null listener.
                    if (response.isSuccess()) {
                        // The local user record is changed to type 1 only when gameID is 109 or
                        // mode is "normal"; otherwise only the listener is told.
                        if (Constant.gameID == 109
                                || Constant.mode
                                .equals("normal")) {
                            XinydUtils.logE("bind success: update user table");
                            UserDBManager.updateUserType(Constant.activity, Constant.CURRENT_USER.getUserId(), 1);
                        }
                        listener.onComplete(response.getExtras());
                    } else {
                        // A failed bind passes the short error code, message and extras through
                        // unchanged.
                        listener.onFailed(response.getShortErrorCode(), response.getMsg(), response.getExtras());
                    }
                    
                }
                       
            });
        } else {
            XinydUtils.logE("use old facebook function: fb login");
            try {
                // On the older path a failing logout is printed and ignored so the bind can still
                // go ahead.
                FacebookFunction.getInstance(Constant.activity).logout(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FacebookFunction fbFunction = FacebookFunction.getInstance(Constant.activity);
            // The bind listener has to be set before login, since a login in bind mode reports
            // through this listener and not through a login callback.
            fbFunction.setBindListener(new FacebookInterface.OnBindCompleteListener() {
                
                @Override
                public void onComplete(XinydResponse response) {
                    if (response.isSuccess()) {
                        // Same rule as the newer path: the user type is updated only for gameID
                        // 109 or mode "normal".
                        if (Constant.gameID == 109
                                 || Constant.mode
                                        .equals("normal")) {
                            XinydUtils.logE("bind success: update user table");
                            UserDBManager.updateUserType(Constant.activity, Constant.CURRENT_USER.getUserId(), 1);
                        }
                        listener.onComplete(response.getExtras());
                    } else {
                        listener.onFailed(response.getShortErrorCode(), response.getMsg(), response.getExtras());
                    }
                }
            });
            // The null first argument means no login listener; the outcome arrives through the
            // bind listener set above.
            fbFunction.login(null, FacebookFunction.FacebookLoginMode.LOGIN_MODE_BIND);
        }
        
    }
    
    public static void fbLogin(final Xinyd.XydLoginListener xydLoginListener) {        
        final boolean isStartUpFinished = Constant.isStartUpFinished;
        // The listener is also stored in Constant.mXydLoginListener; each callback below checks
        // that field for null before reporting.
        Constant.mXydLoginListener = xydLoginListener;
        // The loading dialog is created on the calling thread and shown on the UI thread, except
        // in "anonymous_only" mode; any exception from showing it is ignored.
        final Dialog waitingDialog = XinydUtils.createLoadingDialog(Constant.activity, XinydUtils.getWords("loading"));
        Constant.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(waitingDialog!=null && !waitingDialog.isShowing() && !Constant.mode.equals("anonymous_only")) waitingDialog.show();
                } catch (Exception e) {}
            }
        });
        
        // With no app id yet, the package info is fetched first; this path always uses
        // FacebookFunction, whatever the API level.
        if ( Constant.fbAppID == null || "".equals(Constant.fbAppID)) { // fetch the fb app id from the server first
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("package_name", Constant.packageName);
                    try {
                        String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_game_package_info"));
                        XinydDebug.log(TAG,"重新获取fb app id", 5);
                        JSONObject json = new JSONObject(res);
                        XinydDebug.log(TAG,"error_code:"+String.valueOf(json.getInt("error_code")), 1);
                        // getInt throws when error_code is missing, which is handled by the catch
                        // below as an exception rather than as a failure code.
                        if(json.getInt("error_code")==0) {                    
                            JSONObject info = json.getJSONObject("package_info");                        
                            // Storing the fetched app id means later calls skip this fetch and
                            // take the version-based branch.
                            Constant.fbAppID = info.getString("fbAppId");
                            FacebookFunction.getInstance(Constant.activity).login(new FacebookInterface.FbLoginListener() {
                                @Override
                                public void onComplete(XinydResponse response) {
                                    XinydDebug.log(TAG, "facebook login result:error_code" + response.getErrorCodeHex(), 5);
                                    if (Constant.mXydLoginListener != null) {
                                        // This path calls the captured parameter, while the other
                                        // two paths call the stored Constant.mXydLoginListener;
                                        // they differ only if that field is replaced in the
                                        // meantime.
                                        xydLoginListener.onComplete(response, Constant.CURRENT_USER);
                                    }
                                    // The dialog is dismissed on every outcome: success here,
                                    // failure and exception below.
                                    if(waitingDialog!=null && waitingDialog.isShowing()) waitingDialog.dismiss();
                                }
                            }, FacebookFunction.FacebookLoginMode.LOGIN_MODE_NORMAL);
                        } else {
                            // A nonzero error_code is passed to onFail together with error_msg,
                            // which is "" when absent.
                            String msg = json.optString("error_msg");
                            if (Constant.mXydLoginListener != null) {
                                xydLoginListener.onFail(json.optInt("error_code", -1), msg);
                            }
                            if(waitingDialog!=null && waitingDialog.isShowing()) waitingDialog.dismiss();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        XinydDebug.log(TAG, "exception in network[get fbAppId]", 5);
                        if (Constant.mXydLoginListener != null) {
                            // Network and parsing errors are wrapped in XinydLoginException with
                            // the message, or "" when it is empty.
                            xydLoginListener.onException(new XinydLoginException( TextUtils.isEmpty(e.getMessage()) ? "":e.getMessage() ));
                        }
                        if(waitingDialog!=null && waitingDialog.isShowing()) waitingDialog.dismiss();
                        return;
                    }
                }
            }).start();
        } else {
            // With a known app id, API level 15 and above uses NewFBFunction and older devices use
            // FacebookFunction in normal login mode.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                XinydUtils.logE("use new facebook function: fb login");
                NewFBFunction.getInstance(Constant.activity).login(
                        0, new FacebookInterface.FbLoginListener() {
                            
                            @Override
                            public void onComplete(XinydResponse response) {
                                XinydDebug.log(TAG, "facebook login result:error_code" + response.getErrorCodeHex(), 5);
                                if (Constant.mXydLoginListener != null) {
                                    // The current user from Constant is passed along with the
                                    // response; it is read when the callback runs, not when login
                                    // starts.
                                    Constant.mXydLoginListener.onComplete(response, Constant.CURRENT_USER);
                                }
                                if(waitingDialog!=null && waitingDialog.isShowing()) waitingDialog.dismiss();
                            }
                        });
            } else {
                XinydUtils.logE("use old facebook function: fb login");
                FacebookFunction.getInstance(Constant.activity).login(new FacebookInterface.FbLoginListener() {
                    @Override
                    public void onComplete(XinydResponse response) {
                        XinydDebug.log(TAG, "facebook login result:error_code" + response.getErrorCodeHex(), 5);
                        if (Constant.mXydLoginListener != null) {
                            Constant.mXydLoginListener.onComplete(response, Constant.CURRENT_USER);
                        }
                        if(waitingDialog!=null && waitingDialog.isShowing()) waitingDialog.dismiss();
                    }
                }, FacebookFunction.FacebookLoginMode.LOGIN_MODE_NORMAL);
            }
        }
    }
    
    public static void fbLoginToUpdateToken(final Xinyd.OnUpdateFBTokenListener listener) {
        // Without a listener nothing is started at all, since its result would have nowhere to go.
        if (listener == null) {
            XinydUtils.logE("OnUpdateFBTokenListener is null");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            XinydUtils.logE("use new facebook function: update token");
            // Logs out first so the update always goes through a fresh login, then requests the
            // token update.
            NewFBFunction.getInstance(Constant.activity).logout();
            NewFBFunction.getInstance(Constant.activity).updateToken(3, new FacebookInterface.OnUpdateTokenListener() {
                
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }
                
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Only the message is passed on; the numeric error code is dropped.
                    listener.onError(errorMessage);
                }
                
                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        } else {
            XinydUtils.logE("use old facebook function: update token");
            // On the older path logout is called without a try block, unlike in bindFacebookUser.
            FacebookFunction.getInstance(Constant.activity).logout(null);
            // Runs the login in update-token mode; the three outcomes map one-to-one onto the
            // caller's listener.
            FacebookFunction.getInstance(Constant.activity).fbLoginToUpdateToken(FacebookFunction.FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN, new FacebookInterface.OnUpdateTokenListener() {
                
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }
                
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // As on the newer path, the caller receives only the error message.
                    listener.onError(errorMessage);
                }
                
                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }
}
