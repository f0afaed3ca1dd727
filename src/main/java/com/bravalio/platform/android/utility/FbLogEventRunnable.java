/*
 * Logs a named Facebook app event off the calling thread. run() first replaces the shared
 * Constant.fbAppEventsLogger with a new logger for Constant.activity. It then starts a worker
 * thread that picks a logEvent overload from the value and the parameters.
 */
package com.bravalio.platform.android.utility;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.bravalio.platform.android.Constant;

/**
 * 廣告統計額外事件
 * 
 */
class FbLogEventRunnable implements Runnable {

  private final String eventName;
  private final double valueToSum;
  private final Bundle parameters;

  FbLogEventRunnable(String name, double value, Bundle bundle) {
    this.eventName = name;
    this.valueToSum = value;
    this.parameters = bundle;
    
  }

  @Override
  public void run() {

    Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);
    new Thread(new Runnable() {
      public void run() {

        // A null or empty name logs nothing; the logger is still replaced because that step
        // happens before this thread starts.
        if (eventName == null || TextUtils.isEmpty(eventName))
          return;
        // A value of exactly 0.0 logs the name alone and drops any bundle. A nonzero value with a
        // null bundle logs the name and the value. For example, ("x", 0.0, bundle) becomes
        // logEvent("x").
        if (valueToSum == 0.0) {
          Constant.fbAppEventsLogger.logEvent(eventName);
        } else if (parameters == null) {
          Constant.fbAppEventsLogger.logEvent(eventName, valueToSum);
        } else {
          Constant.fbAppEventsLogger.logEvent(eventName, valueToSum, parameters);
        }
        
      }
    }).start();

  }

}
