/*
 * Logs the user out of both Facebook helpers, then runs a Google login helper in "check_info" mode
 * for one server and relays the result to a GetTpUserGameInfoListener. A failure with an exception
 * goes to onException, and any other failure goes to onFailed. A completed response goes to
 * onSuccess or onFailed, depending on its short error code and message. Every listener call is
 * skipped when the listener is null.
 */
package com.bravalio.platform.android.utility;

import android.os.Build;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.XinydUser;

import java.util.concurrent.Executors;

class GoogleCheckInfoRunnable implements Runnable {

  private final String serverId;
  private final Xinyd.GetTpUserGameInfoListener listener;
  GoogleCheckInfoRunnable(String serverId, Xinyd.GetTpUserGameInfoListener listener){
    this.serverId = serverId;
    this.listener = listener;
  }
  
  @Override
  public void run() {

    // Logout errors are printed and ignored, so the Google check still runs.
    try {
      FacebookFunction.getInstance(Constant.activity).logout(null);
      NewFBFunction.getInstance(Constant.activity).logout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    
    GoogleLoginHelper mGoogleLoginHelper = GoogleLoginHelper.getNewInstance(Constant.activity, "check_info", new GoogleLoginHelper.GoogleLoginListener() {
      
      @Override
      public void onFailed(int errorCode, String error, Exception e) {

        if(e != null){
          if(listener != null)
            listener.onException(e);
        }else{
          if(listener != null)
            listener.onFailed(null, errorCode, error);
        }
        
      }
      
      @Override
      public void onComplete(XinydResponse response, XinydUser user) {

        try{        
          String res = response.getExtras();
          int errorCode = response.getShortErrorCode();
          String errorMsg = response.getMsg();
          
          XinydUtils.logE("google check Info errorCode: " + errorCode + " , errorMsg: " + errorMsg);
          
          // Failure is reported only for a nonzero code with a nonempty message, and success only
          // for code 0 with an empty message. Other pairs call nothing. For example, code 3 with
          // an empty message, or code 0 with a message, reaches neither callback.
          if(listener != null && errorCode !=0 && !TextUtils.isEmpty(errorMsg)){
            listener.onFailed(res, errorCode, errorMsg);
          }
          
          if(listener != null && errorCode ==0 && TextUtils.isEmpty(errorMsg)){
            listener.onSuccess(res);
          }
          
        }catch(Exception e){
          if(listener != null){
            listener.onException(e);
          }
        }
        
      }
    });
    
    // When no helper is returned, nothing runs and the listener is never called.
    if(mGoogleLoginHelper != null){
      mGoogleLoginHelper.setServerId(serverId);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // Each call creates a new cached thread pool just for this helper.
        mGoogleLoginHelper.executeOnExecutor(Executors.newCachedThreadPool());
      }else{
        mGoogleLoginHelper.execute();
      }
    }
    
  }

}
