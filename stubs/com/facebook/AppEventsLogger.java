/*
 * Stand-in for the Facebook SDK's ad-events logger (a sign-in and ad service, not rebuilt): it
 * keeps the events logged, so a caller can read them back.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
	/** Every event logged, as "name", "name:value" or "name:value:parameters". */
	public static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<String>());

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		LOGGED.add(eventName);
	}

	public void logEvent(String eventName, double valueToSum) {
		LOGGED.add(eventName + ":" + valueToSum);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		LOGGED.add(eventName + ":" + valueToSum + ":" + parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		LOGGED.add("purchase:" + purchaseAmount + ":" + currency.getCurrencyCode());
	}
}
