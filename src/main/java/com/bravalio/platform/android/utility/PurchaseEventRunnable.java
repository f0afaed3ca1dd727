/*
 * Logs a purchase of the given amount in US dollars to Facebook on a new thread, after replacing
 * the shared Constant.fbAppEventsLogger with a new logger for Constant.activity.
 */
package com.bravalio.platform.android.utility;

import com.facebook.AppEventsLogger;
import com.bravalio.platform.android.Constant;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

/**
 * 廣告統計額外事件
 * 
 */
class PurchaseEventRunnable implements Runnable {

  private final BigDecimal purchaseAmount;

  PurchaseEventRunnable(BigDecimal amount) {
    this.purchaseAmount = amount;
  }

  @Override
  public void run() {

    Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);

    new Thread() {
      public void run() {

        // Any exception from logging is swallowed, so a failed event is dropped silently.
        try {
          Constant.fbAppEventsLogger.logPurchase(purchaseAmount, Currency.getInstance(Locale.US));
        } catch (Exception e) {
        }
        super.run();
      }
    }.start();

  }

}
