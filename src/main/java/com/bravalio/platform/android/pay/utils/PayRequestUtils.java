/*
 * Turns a chosen pay method and giftbag into a platform pay order, then runs the payment flow that
 * matches the method's trigger mode: web page, Alipay, card, bank, virtual bank, Google Pay link,
 * Google Play store or Amazon store. Most flows call initialPayOrder, which posts the order on a
 * worker thread and hands the raw response to an onCreateOrderResultListener. Each callback hides
 * the loading dialog, parses error_code and data, and switches to the UI thread through
 * Constant.activity before it shows windows. Web and Alipay payments then poll query_order_status
 * up to three times, 5 s apart, and show a PayResultWindow once order_status is true. WeChat Pay
 * keeps static state: initWXPay sets api and req, and wechatPayMode stores the listener and order
 * id that checkWXOrder later polls.
 */
package com.bravalio.platform.android.pay.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.amazon.AmazonPurchasing;
import com.bravalio.platform.android.pay.PayConstant;
import com.bravalio.platform.android.pay.PayConstant.onPayResultListener;
import com.bravalio.platform.android.pay.model.AliPayResult;
import com.bravalio.platform.android.pay.model.Giftbag;
import com.bravalio.platform.android.pay.model.Invoice;
import com.bravalio.platform.android.pay.model.PayMethod;
import com.bravalio.platform.android.pay.model.PayOrder;
import com.bravalio.platform.android.pay.model.VirtualBalance;
import com.bravalio.platform.android.pay.widget.PayResultWindow;
import com.bravalio.platform.android.pay.widget.WebPayView;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.weixin.WeixinFunction;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and reads shared state from Constant (activity, current user, platform
 * URL, package name) and from PayConstant.serverId, so that state must be set before any payment
 * starts.
 */
public class PayRequestUtils {

    // WeChat API instance used for WeChat Pay
    private static IWXAPI api;

    /**
     * A single request object, created by initWXPay and refilled field by field for each WeChat
     * payment.
     */
    private static PayReq req;

    /**
     * Set by wechatPayMode and read by checkWXOrder when it builds the result window, so only the
     * most recent WeChat listener is kept.
     */
    static onPayResultListener wechatPayListener;

    /**
     * Builds the pay order and dispatches it to the handler for the method's trigger mode.
     */
    public static void pay(PayMethod payMethod, Giftbag giftbag, String payMethodData, onPayResultListener listener) {
        // The order copies the currency, giftbag id, price and name, plus the method and pay type
        // ids. use_virtual stays unset unless the balance loop below finds a balance that covers
        // the price.
        PayOrder payOrder = new PayOrder();
        payOrder.setCurrencyId(giftbag.getCurrencyId());
        payOrder.setGiftbagId(giftbag.getGiftbagId());
        payOrder.setMethodId(payMethod.getMethodId());
        payOrder.setPayAmount(giftbag.getGiftbagPrice());
        payOrder.setPayMethodData(payMethodData);
        payOrder.setPayTypeId(payMethod.getPayTypeId());
        payOrder.setGiftbagName(giftbag.getGiftbagName());

        // Use the virtual balance when it covers the giftbag price in the same currency
        ArrayList<VirtualBalance> virtualBalanceList = payMethod.getVirtualBalanceList();
        // Only a balance in the giftbag's own currency counts, and the first one that is at least
        // the price marks the order. For example, a price of "30" with a matching balance of "50"
        // sets use_virtual to "1", while a balance of "20" leaves it unset. Amounts go through
        // Double.parseDouble, so a non-numeric amount throws NumberFormatException out of pay
        // before any request is made.
        if (virtualBalanceList.size() != 0) {
            for (int i = 0; i < virtualBalanceList.size(); i++) {
                VirtualBalance virBalance = virtualBalanceList.get(i);
                String virCurrencyId = virBalance.getCurrencyId();
                if (virCurrencyId.equals(giftbag.getCurrencyId())) {
                    double virtualAmount = Double.parseDouble(virBalance.getVirtualAmount());
                    if (virtualAmount >= Double.parseDouble(giftbag.getGiftbagPrice())) {
                        payOrder.setUseVitual("1");
                        break;
                    }
                }
            }
        }

        // Modes match by exact string. An unknown mode falls to default and does nothing, and a
        // null mode throws NullPointerException from the string switch.
        String triggerMode = payMethod.getTriggerMode();
        switch (triggerMode) {
            // url and url_post share one handler. Whether the page is loaded or posted depends on
            // whether the server returns pay_infos, not on which mode was chosen.
            case "url":
            case "url_post":
                URLPayMode(payOrder, payMethod.getMethodName(), listener);
                break;

            case "alipay":
                aliPayMode(payOrder, listener);
                break;

            case "wechat":
            {
                AmazonPurchasing.amazonPay(PayConstant.serverId, payOrder
                        .getGiftbagId());
            }
            break;

            case "bank":
                bankPayMode(payOrder, listener);
                break;

            case "virtual_bank":
                virtualBankPayMode(payOrder, listener);
                break;

            case "card":
                cardPayMode(payOrder, giftbag.getGiftbagName(), listener);
                break;

            case "google_pay":
                // No listener is passed, so the only visible result of this mode is the browser
                // opening the returned link.
                googlePayMode(payOrder);
                break;

            case "google_store":
                // This mode creates its own platform-unique order instead of going through
                // initialPayOrder, and then starts Google Play billing.
                googleStorePayMode(payOrder, listener);
                break;
            case "amazon_store":
                // The giftbag id and server id go straight to AmazonPurchasing. No platform order
                // is created here and the listener is not used.
                AmazonPurchasing.amazonPay(PayConstant.serverId, payOrder
                        .getGiftbagId());
                break;
            default:
                break;
        }
    }

    /**
     * Polls the order status after the web pay view is closed.
     */
    static void afterCloseWebPay(final String orderSn, final onPayResultListener listener) {

        // URLPayMode calls this when a WebPayView closes. The dialog is shown on the caller's
        // thread, and the worker below hides it on each way out of the loop.
        PayUtils.showLoadingDialog(PayUtils.getWords("recharge_search"));
        new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                // Up to three queries run. After an unpaid or failed reply, count 0 and count 1
                // sleep 5 s and count 2 gives up with a toast, so an order that is never paid
                // gives up after about 10 s plus request time. Unlike the Alipay and WeChat loops,
                // any exception ends polling at once and shows the exception message.
                while (count < 3) {
                    try {

                        String res = queryOrderStatus(orderSn);

                        JSONObject json = new JSONObject(res);
                        int errorCode = json.optInt("error_code", -1);
                        String errorMsg;
                        // The server's error_msg is preferred. An empty one falls back to the
                        // localized "search_recharge_failed" text, which is also what the window
                        // shows when giftbag_name is missing.
                        if (TextUtils.isEmpty(json.optString("error_msg", ""))) {
                            errorMsg = PayUtils.getWords("search_recharge_failed");
                        } else {
                            errorMsg = json.optString("error_msg", "");
                        }

                        if (errorCode == 0) {
                            // If data is absent, optJSONObject returns null and the next line
                            // throws NullPointerException, which the catch turns into a toast and
                            // the end of polling.
                            JSONObject data = json.optJSONObject("data");
                            final String virtualAmount = data.optString("virtual_amount", "0");
                            boolean orderStatus = data.optBoolean("order_status", false);
                            final String giftbagName = data.optString("giftbag_name", "");

                            if (orderStatus) {
                                PayUtils.hideLoadingDialog();

                                // The window is built on the UI thread. With an empty giftbag_name
                                // it shows errorMsg instead of a name, still together with
                                // virtual_amount, which defaults to "0".
                                Constant.activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (TextUtils.isEmpty(giftbagName)) {
                                            new PayResultWindow("", errorMsg, virtualAmount, listener).showWindow();
                                        } else {
                                            new PayResultWindow(giftbagName, "", virtualAmount, listener).showWindow();
                                        }
                                    }
                                });
                                // Success leaves the loop before count++, so no further query is
                                // made.
                                break;
                            } else {
                                if (count == 2) {
                                    PayUtils.hideLoadingDialog();
                                    XinydToastUtil.showMessage(Constant.activity, errorMsg);
                                } else {
                                    Thread.sleep(5000);
                                }
                            }
                        } else {
                            if (count == 2) {
                                PayUtils.hideLoadingDialog();
                                XinydToastUtil.showMessage(Constant.activity, errorMsg);
                            } else {
                                Thread.sleep(5000);
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions land here, including the JSONException raised when
                        // queryOrderStatus returns "" after an IOException.
                        PayUtils.hideLoadingDialog();
                        XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                        break;
                    }
                    count++;
                }
            }
        }).start();
    }

    /**
     * Creates the pay order on the platform and passes the raw response to the listener.
     */
    private static void initialPayOrder(final PayOrder payOrder, final onCreateOrderResultListener listener) {
        // The request runs on a new thread, so onComplete is always called off the UI thread, and
        // callbacks must use runOnUiThread before they touch views. A failed request or any
        // exception gives onComplete(""). Most callers then fail to parse it and catch the error;
        // URLPayMode skips it by checking for an empty string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    // Fields come from the order and from shared Constant state. If
                    // Constant.CURRENT_USER is null, the NullPointerException goes to the outer
                    // catch and the listener receives "".
                    params.put("os_type", "android");
                    params.put("pay_user_id", Constant.CURRENT_USER.getUserId());
                    params.put("server_id", PayConstant.serverId);
                    params.put("pay_type_id", payOrder.getPayTypeId());
                    params.put("method_id", payOrder.getMethodId());
                    params.put("pay_method_data", payOrder.getPayMethodData());
                    params.put("use_virtual", payOrder.getUseVitual());
                    params.put("platform_type", PayConstant.PAY_PLATFORM_TYPE);
                    params.put("pay_amount", payOrder.getPayAmount());
                    params.put("currency_id", payOrder.getCurrencyId());
                    params.put("giftbag_id", payOrder.getGiftbagId());
                    params.put("package_name", Constant.packageName);
                    // extra_data is sent as a JSON string holding sdk_id, taken from the channel
                    // id, and Constant.purchaseExtra when that is non-empty, e.g.
                    // {"sdk_id":"3","extra":"x"}.
                    JSONObject game_data = new JSONObject();
                    try {
                        game_data.put("sdk_id", String.valueOf(Constant.channelID));
                        if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
                            game_data.put("extra", Constant.purchaseExtra);
                        }
                    } catch (JSONException e) {
                        XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                        if (listener != null) {
                            listener.onComplete("");
                        }
                    }
                    params.put("extra_data", game_data.toString());

                    // The request is sent with the action "initial_pay_order". The response text
                    // is logged and passed on unparsed, so each flow does its own parsing.
                    String res = XinydUtils.makeRequest(Constant.platformURL, params, "initial_pay_order");
                    XinydUtils.logE("initial_pay_order: " + res);
                    if (listener != null) {
                        listener.onComplete(res);
                    }
                } catch (Exception e) {
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                    if (listener != null) {
                        listener.onComplete("");
                    }
                }

            }
        }).start();
    }

    /**
     * Queries the status of an order; returns an empty string when the request fails.
     */
    static String queryOrderStatus(String orderSn) {
        // The request runs on the calling thread and the method returns only when the reply is in.
        // Every caller here calls it from a worker thread.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", Constant.CURRENT_USER.getUserId());
        params.put("order_sn", orderSn);
        // An IOException leaves "" as the result, which callers' JSONObject parsing turns into a
        // JSONException. Other exception types propagate to the caller.
        String res = "";
        try {
            res = XinydUtils.makeRequest(Constant.platformURL, params, "query_order_status");
        } catch (IOException e) {
            e.printStackTrace();
        }

        XinydUtils.logE("query_order_status:  " + res);
        return res;
    }

    /**
     * Google Play store purchase.
     */
    private static void googleStorePayMode(final PayOrder payOrder, final onPayResultListener listener) {
        // A smaller request than initialPayOrder is posted here, with platform_type "google" and
        // the action "initial_platform_unique_order". The server answers with the store product id
        // and an order number.
        PayUtils.showLoadingDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("os_type", "android");
                    params.put("pay_user_id", Constant.CURRENT_USER.getUserId());
                    params.put("server_id", PayConstant.serverId);
                    params.put("platform_type", "google");
                    params.put("giftbag_id", payOrder.getGiftbagId());
                    params.put("package_name", Constant.packageName);
                    JSONObject game_data = new JSONObject();
                    try {
                        game_data.put("sdk_id", String.valueOf(Constant.channelID));
                        if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
                            game_data.put("extra", Constant.purchaseExtra);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put("extra_data", game_data.toString());
                    String res = XinydUtils.makeRequest(Constant.platformURL, params, "initial_platform_unique_order");
                    XinydUtils.logE("doNewGooglePurchase res: " + res);
                    // The dialog is hidden as soon as the reply arrives, before parsing, so
                    // neither the success path nor the error path keeps it. The catch hides it
                    // again for exceptions thrown earlier.
                    PayUtils.hideLoadingDialog();
                    JSONObject json = new JSONObject(res);
                    int errorCode = json.optInt("error_code", -1);

                    if (errorCode == 0) {
                        JSONObject data = json.getJSONObject("data");
                        // third_product_id is used as the store SKU handed to Google Play billing.
                        String SKU = data.optString("third_product_id", "");
                        String orderId = data.optString("order_sn", "");
                        // The listener gets onSuccessed("") as soon as the platform order exists,
                        // before billing has started or finished.
                        if (listener != null) {
                            listener.onSuccessed("");
                        }

                        // Billing setup runs on yet another thread with the SKU, the order number
                        // and the user id. The meaning of the boolean flags is defined by
                        // XinydGoogleUtils.
                        new Thread() {
                            @Override
                            public void run() {
                                XinydGoogleUtils.initGooglePlay(Constant.activity, SKU, orderId, null, Constant.CURRENT_USER.getUserId(), true, false, true);
                            }
                        }.start();
                    } else {
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", "創建訂單失敗"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PayUtils.hideLoadingDialog();
                    XinydToastUtil.showMessage(Constant.activity, "創建訂單失敗");
                }
            }
        }).start();
    }

    /**
     * Web page payment, either by plain URL or by posting the pay infos.
     */
    private static void URLPayMode(PayOrder payOrder, final String payMethodName, final onPayResultListener listener) {

        // The dialog is hidden first thing in the callback. An empty result, meaning the order
        // request failed, then ends the flow with no message at all.
        PayUtils.showLoadingDialog();

        initialPayOrder(payOrder, new onCreateOrderResultListener() {
            @Override
            public void onComplete(String result) {

                PayUtils.hideLoadingDialog();

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int errorCode = json.optInt("error_code", -1);
                        if (errorCode == 0) {
                            JSONObject data = json.getJSONObject("data");
                            // order_sn is recorded locally and is also the order that
                            // afterCloseWebPay polls once the web view is closed.
                            final String orderSn = data.optString("order_sn", "");

                            Constant.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(orderSn)) {
                                        ExtraOrderDBManager.insertExtraOrder(orderSn);
                                    }
                                    String url = data.optString("url", "");
                                    JSONObject payInfos = data.optJSONObject("pay_infos");

                                    // Without pay_infos the server's url is simply loaded. With
                                    // pay_infos, post_url is opened by POST, with the other fields
                                    // sent as a form body.
                                    if (payInfos == null) {
                                        new WebPayView(url, payMethodName, new PayResultInterface() {

                                            @Override
                                            public void afterCloseWebPay() {
                                                PayRequestUtils.afterCloseWebPay(orderSn, listener);
                                            }
                                        }).showWindow();
                                    } else {
                                        try {
                                            String postURL = payInfos.optString("post_url", "");
                                            String postData = "";
                                            // The body is built as "&key=value" pairs. For
                                            // example, {"post_url":"u","a":"1 2","b":""} gives
                                            // "&a=1+2": post_url and the empty b are skipped, and
                                            // the leading "&" is cut below to give "a=1+2". Only
                                            // values are URL-encoded, and the field order follows
                                            // JSONObject key iteration.
                                            Iterator<String> iterator = payInfos.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String value = payInfos.optString(key, "");
                                                if (!key.equals("post_url") && !TextUtils.isEmpty(value)) {
                                                    postData += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                                                }
                                            }
                                            // If no field is left, postData is empty, and
                                            // substring(1, 0) throws
                                            // StringIndexOutOfBoundsException, which the catch
                                            // below shows as a toast.
                                            postData = postData.substring(1, postData.length());

                                            XinydUtils.logE("postData: " + postData);
                                            // The form body is passed as UTF-8 bytes, and closing
                                            // the view starts the same status polling as the plain
                                            // URL branch.
                                            new WebPayView(postURL, payMethodName, EncodingUtils.getBytes(postData, "UTF-8"), new PayResultInterface() {

                                                @Override
                                                public void afterCloseWebPay() {
                                                    PayRequestUtils.afterCloseWebPay(orderSn, listener);
                                                }
                                            }).showWindow();
                                        } catch (Exception e) {
                                            XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                                        }

                                    }

                                }
                            });
                        } else {
                            XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", ""));
                        }
                    } catch (Exception e) {
                        XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Card payment.
     */
    private static void cardPayMode(final PayOrder payOrder, final String giftbagName, final onPayResultListener listener) {
        // The card is charged by the order request itself, so the reply already carries the
        // outcome and no polling follows.
        PayUtils.showLoadingDialog();

        initialPayOrder(payOrder, new onCreateOrderResultListener() {

            @Override
            public void onComplete(String result) {
                PayUtils.hideLoadingDialog();
                try {
                    // A failed request gives "" here, which throws JSONException, and the catch
                    // toasts its message.
                    JSONObject json = new JSONObject(result);
                    final int errorCode = json.optInt("error_code", -1);
                    final String errorMsg = json.optString("error_msg", "");
                    JSONObject data = json.optJSONObject("data");
                    // Without data, only error_msg is toasted, whatever the code. With data, the
                    // window shows the giftbag name on code 0 or the error message otherwise, plus
                    // virtual_amount, which defaults to "0".
                    if (data == null) {
                        XinydToastUtil.showMessage(Constant.activity, errorMsg);
                    } else {
                        final String virtualAmount = data.optString("virtual_amount", "0");
                        final String orderSn = data.optString("order_sn", "");

                        Constant.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (errorCode == 0) {
                                    // Only a successful card order is recorded locally.
                                    if (!TextUtils.isEmpty(orderSn)) {
                                        ExtraOrderDBManager.insertExtraOrder(orderSn);
                                    }
                                    new PayResultWindow(giftbagName, "", virtualAmount, listener).showWindow();
                                } else {
                                    new PayResultWindow("", errorMsg, virtualAmount, listener).showWindow();
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }
        });
    }

    /**
     * Google Pay, opened in the browser through the returned SDK URL.
     */
    private static void googlePayMode(final PayOrder payOrder) {
        // No listener is involved. On success the returned sdk_url is opened with an ACTION_VIEW
        // intent, which normally hands it to a browser.
        PayUtils.showLoadingDialog();

        initialPayOrder(payOrder, new onCreateOrderResultListener() {

            @Override
            public void onComplete(String result) {
                PayUtils.hideLoadingDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    int errorCode = json.optInt("error_code", -1);

                    if (errorCode == 0) {
                        // If data is missing, optJSONObject returns null, and the next line throws
                        // NullPointerException, which the outer catch toasts.
                        JSONObject data = json.optJSONObject("data");
                        final String orderSn = data.optString("order_sn", "");
                        final String url = data.optString("sdk_url");

                        Constant.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(orderSn)) {
                                    ExtraOrderDBManager.insertExtraOrder(orderSn);
                                }
                                // Failures to start the activity, such as no app handling the URL,
                                // are only printed, so the user sees no message.
                                try {
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    Constant.activity.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else {
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }
        });
    }

    /**
     * Bank payment.
     */
    private static void bankPayMode(PayOrder payOrder, final onPayResultListener listener) {
        // The bank flow ends once the order exists; it does not poll and shows no result window.
        PayUtils.showLoadingDialog();

        initialPayOrder(payOrder, new onCreateOrderResultListener() {

            @Override
            public void onComplete(String result) {
                PayUtils.hideLoadingDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    int errorCode = json.optInt("error_code", -1);

                    if (errorCode == 0) {
                        JSONObject data = json.optJSONObject("data");
                        // Unlike the card, URL and Google Pay flows, this one records the order on
                        // the worker thread that delivered the response.
                        String orderSn = data.optString("order_sn", "");
                        if (!TextUtils.isEmpty(orderSn)) {
                            ExtraOrderDBManager.insertExtraOrder(orderSn);
                        }
                        // On success with no listener, the server's error_msg text is toasted, and
                        // it may be empty. With a listener, onSuccessed("") is the whole result.
                        if (listener == null) {
                            XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg"));
                        } else {
                            listener.onSuccessed("");
                        }

                    } else {
                        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                }
            }
        });
    }

    /**
     * Virtual bank account payment; the listener gets the account digits.
     */
    private static void virtualBankPayMode(PayOrder payOrder, final onPayResultListener listener) {
        // The order reply carries the virtual account details, which are shown and passed on
        // instead of starting any payment screen.
        PayUtils.showLoadingDialog();

        initialPayOrder(payOrder, new onCreateOrderResultListener() {

            @Override
            public void onComplete(String result) {
                PayUtils.hideLoadingDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    final int errorCode = json.optInt("error_code", -1);
                    final String errorMsg = json.optString("error_msg", "");

                    if (errorCode == 0) {
                        JSONObject data = json.getJSONObject("data");
                        // initial_res is toasted in full, and only its digits go to the listener.
                        // For example, "Account 0123-456" gives "0123456".
                        final String initialRes = data.optString("initial_res", "");
                        final String orderSn = data.optString("order_sn", "");
                        Constant.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(orderSn)) {
                                    ExtraOrderDBManager.insertExtraOrder(orderSn);
                                }
                                XinydToastUtil.showMessage(Constant.activity, initialRes);
                                if (listener != null) {
                                    listener.onSuccessed(getVirtualAccount(initialRes));
                                }
                            }
                        });
                    } else {
                        // Failures use long toasts here and in the catch, unlike the default
                        // length used by most other flows.
                        XinydToastUtil.showMessage(Constant.activity, errorMsg, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Alipay payment, followed by polling the order status on success.
     */
    private static void aliPayMode(PayOrder payOrder, final onPayResultListener listener) {
        // After the order is created, the Alipay SDK runs with the server's initial_res as the
        // order string. Only a success status leads to status polling.
        PayUtils.showLoadingDialog();

        initialPayOrder(payOrder, new onCreateOrderResultListener() {

            @Override
            public void onComplete(String result) {
                PayUtils.hideLoadingDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    final int errorCode = json.optInt("error_code", -1);
                    final String errorMsg = json.optString("error_msg", "");

                    if (errorCode == 0) {
                        JSONObject data = json.getJSONObject("data");
                        final String initialRes = data.optString("initial_res", "");
                        final String orderSn = data.optString("order_sn", "");
                        // payV2 returns only when the Alipay flow ends, so it runs on its own
                        // thread instead of the callback thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(Constant.activity);
                                Map<String, String> result = alipay.payV2(initialRes, true);

                                // AliPayResult wraps the returned map, and only resultStatus
                                // decides what happens next.
                                AliPayResult payResult = new AliPayResult(result);

                                String resultInfo = payResult.getResult();
                                // Any status other than "9000" ends the flow here with log output
                                // only: no toast is shown and the listener is not called.
                                String resultStatus = payResult.getResultStatus();
                                XinydUtils.logE("resultStatus: " + resultStatus + ",resultInfo: " + resultInfo);
                                XinydUtils.logE("memo ----> " + payResult.getMemo());
                                // "9000" means the payment succeeded
                                if (resultStatus.equals("9000")) {
                                    PayUtils.showLoadingDialog(PayUtils.getWords("recharge_search"));
                                    new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        int count = 0;
                                        // Same three-query, 5 s schedule as afterCloseWebPay. Here
                                        // an exception counts as a used attempt with no wait; a
                                        // failed third attempt ends the loop with the failure text.
                                        while (count < 3) {
                                            try {
                                                // The loop polls the orderSn from the created order.
                                                // The dialog shown above is hidden on each way out:
                                                // on success, on the third unpaid or failed reply,
                                                // or on a third exception.
                                                String res = queryOrderStatus(orderSn);

                                                JSONObject json = new JSONObject(res);
                                                int errorCode = json.optInt("error_code", -1);
                                                String errorMsg;
                                                if (TextUtils.isEmpty(json.optString("error_msg", ""))) {
                                                    errorMsg = PayUtils.getWords("search_recharge_failed");
                                                } else {
                                                    errorMsg = json.optString("error_msg", "");
                                                }

                                                if (errorCode == 0) {
                                                    // A missing data object makes the next line throw
                                                    // NullPointerException, which the catch counts as a
                                                    // used attempt.
                                                    JSONObject data = json.optJSONObject("data");

                                                    final String virtualAmount = data.optString("virtual_amount", "0");
                                                    boolean orderStatus = data.optBoolean("order_status", false);
                                                    final String giftbagName = data.optString("giftbag_name", "");

                                                    if (orderStatus) {
                                                        PayUtils.hideLoadingDialog();

                                                        Constant.activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (TextUtils.isEmpty(giftbagName)) {
                                                                    new PayResultWindow("", errorMsg, virtualAmount, listener).showWindow();
                                                                } else {
                                                                    new PayResultWindow(giftbagName, "", virtualAmount, listener).showWindow();
                                                                }
                                                            }
                                                        });
                                                        // Leaving on success skips both count++ lines, so no
                                                        // further query is made.
                                                        break;
                                                    } else {
                                                        if (count == 2) {
                                                            PayUtils.hideLoadingDialog();
                                                            XinydToastUtil.showMessage(Constant.activity, errorMsg);
                                                        } else {
                                                            Thread.sleep(5000);
                                                        }
                                                    }
                                                } else {
                                                    if (count == 2) {
                                                        PayUtils.hideLoadingDialog();
                                                        XinydToastUtil.showMessage(Constant.activity, errorMsg);
                                                    } else {
                                                        Thread.sleep(5000);
                                                    }
                                                }
                                                // The count advances here for parsed replies and in
                                                // the catch for exceptions, so each query counts
                                                // exactly once.
                                                count++;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (count == 2) {
                                                    PayUtils.hideLoadingDialog();
                                                    // A third exception shows the generic failure text
                                                    // rather than the exception message.
                                                    XinydToastUtil.showMessage(Constant.activity, PayUtils.getWords("search_recharge_failed"));
                                                }
                                                count++;
                                            }
                                        }
                                    }
                                    }).start();
                                }
                            }
                        }).start();
                    } else {
                        XinydToastUtil.showMessage(Constant.activity, errorMsg, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Initializes WeChat Pay when the WeChat SDK is present.
     */
    public static void initWXPay() {
        // This must run before wechatPayMode, which uses api and req directly. Class.forName
        // probes for the WeChat SDK; if the class is missing, the exception is printed and api and
        // req keep their previous values.
        try {
            Class.forName("com.tencent.mm.opensdk.modelpay.PayReq");

            api = WXAPIFactory.createWXAPI(Constant.activity, null);
            // The app is registered with WeixinFunction.APP_ID, and wechatPayMode also sets that
            // id as appId on every request.
            api.registerApp(WeixinFunction.APP_ID);
            req = new PayReq();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * WeChat payment.
     */
    public static void wechatPayMode(PayOrder payOrder, final onPayResultListener listener) {

        // When WeChat is not installed, a fixed toast is shown and no order is created, so the
        // listener is not stored.
        if (!api.isWXAppInstalled()) {
            XinydToastUtil.showMessage(Constant.activity, "请先安装微信");
        } else {

            // The listener is kept statically for checkWXOrder, which builds the result window. A
            // later call replaces it.
            wechatPayListener = listener;

            PayUtils.showLoadingDialog();

            initialPayOrder(payOrder, new onCreateOrderResultListener() {

                @Override
                public void onComplete(String res) {
                    PayUtils.hideLoadingDialog();
                    try {
                        // Any parse failure, or a missing data object, ends the flow in the catch
                        // below, which shows the exception text.
                        JSONObject json = new JSONObject(res);
                        int errorCode = json.optInt("error_code", -1);
                        if (errorCode == 0) {
                            JSONObject data = json.optJSONObject("data");
                            String orderSn = data.optString("order_sn", "");

                            // Constant.WxOrderId is the id that checkWXOrder polls. It is stored
                            // and recorded locally before the prepay id is checked, so an order
                            // with no prepay id is still recorded.
                            Constant.WxOrderId = orderSn;
                            ExtraOrderDBManager.insertExtraOrder(Constant.WxOrderId);

                            String prepayId = data.optString("prepayid");
                            XinydUtils.logE("prepayId: " + prepayId);
                            if (TextUtils.isEmpty(prepayId)) {
                                // This one message goes to Constant.purchaseActivity rather than
                                // Constant.activity.
                                XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
                            } else {
                                req.appId = WeixinFunction.APP_ID;
                                req.partnerId = data.optString("partnerid");
                                req.prepayId = prepayId;
                                // "Sign=WXPay" is the fixed package value of the WeChat app-pay
                                // request. partnerid, noncestr, timestamp and sign are copied
                                // unchanged from the server's data.
                                req.packageValue = "Sign=WXPay";
                                req.nonceStr = data.optString("noncestr");
                                req.timeStamp = data.optString("timestamp");
                                req.sign = data.optString("sign");

                                // sendReq hands the request to the WeChat app, and this method
                                // does not wait for the payment result.
                                api.sendReq(req);
                            }
                        } else {
                            XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg"));
                        }
                    } catch (Exception e) {
                        XinydToastUtil.showMessage(Constant.activity, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Polls the status of the last WeChat order.
     */
    public static void checkWXOrder() {
        // This reads Constant.WxOrderId and wechatPayListener, both set by wechatPayMode, so it
        // only makes sense after that call. The dialog is hidden on each way out of the loop.
        PayUtils.showLoadingDialog();
        new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                // Three queries 5 s apart on whatever Constant.WxOrderId holds when each query
                // runs. Toasts are posted to the UI thread from this worker. An exception counts
                // as an attempt, with no wait before the next one; on the third it ends the
                // polling with the failure text.
                while (count < 3) {
                    try {
                        String res = queryOrderStatus(Constant.WxOrderId);
                        JSONObject json = new JSONObject(res);
                        int errorCode = json.optInt("error_code", -1);
                        String errorMsg;
                        if (TextUtils.isEmpty(json.optString("error_msg", ""))) {
                            errorMsg = PayUtils.getWords("search_recharge_failed");
                        } else {
                            errorMsg = json.optString("error_msg", "");
                        }

                        if (errorCode == 0) {
                            // A missing data object throws NullPointerException on the next line,
                            // which the catch counts as an attempt.
                            JSONObject data = json.optJSONObject("data");
                            final String virtualAmount = data.optString("virtual_amount", "0");
                            boolean orderStatus = data.optBoolean("order_status", false);
                            final String giftbagName = data.optString("giftbag_name", "");

                            if (orderStatus) {
                                PayUtils.hideLoadingDialog();

                                Constant.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (TextUtils.isEmpty(giftbagName)) {
                                            // The result window gets the listener stored by the
                                            // last wechatPayMode call, not one passed to this
                                            // method.
                                            new PayResultWindow("", errorMsg, virtualAmount, wechatPayListener).showWindow();
                                        } else {
                                            new PayResultWindow(giftbagName, "", virtualAmount, wechatPayListener).showWindow();
                                        }
                                    }
                                });
                                break;
                            } else {
                                if (count == 2) {
                                    PayUtils.hideLoadingDialog();
                                    Constant.activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            XinydToastUtil.showMessage(Constant.activity, errorMsg);

                                        }
                                    });
                                } else {
                                    Thread.sleep(5000);
                                }
                            }
                        } else {
                            if (count == 2) {
                                PayUtils.hideLoadingDialog();
                                Constant.activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        XinydToastUtil.showMessage(Constant.activity, errorMsg);

                                    }
                                });
                            } else {
                                Thread.sleep(5000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (count == 2) {
                            PayUtils.hideLoadingDialog();
                            XinydToastUtil.showMessage(Constant.activity, PayUtils.getWords("search_recharge_failed"));
                        }
                    }
                    // The count advances after the try, so exceptions use up an attempt too, while
                    // the success break skips it.
                    count++;
                }
            }
        }).start();
    }

    // Keeps only the digits of the initial result, i.e. the virtual account number
    static String getVirtualAccount(String initial_res) {
        // Every character that is not a digit is removed. For example, "No. 12 34" gives "1234",
        // and a string with no digits gives "".
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        return p.matcher(initial_res).replaceAll("").trim();
    }

    /**
     * Sends the invoice details to the platform and shows its reply.
     */
    public static void recordInvoiceInfo(final Invoice invoice) {

        // The request runs on a new thread. Only a toast reports the outcome, and nothing is
        // returned to the caller.
        PayUtils.showLoadingDialog();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The invoice type, bank account, real name, address and area code are sent
                    // under the current user's uid with the action "record_invoice_info".
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("os_type", "android");
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                    params.put("invoice_type", invoice.getInvoiceType());
                    params.put("invoice_bank_account", invoice.getBankAccount());
                    params.put("invoice_name", invoice.getRealName());
                    params.put("invoice_address", invoice.getAddress());
                    params.put("invoice_area_code", invoice.getAreaCode());

                    String res = XinydUtils.makeRequest(Constant.platformURL, params, "record_invoice_info");

                    XinydUtils.logE("record_invoice_info:  " + res);
                    // The dialog is hidden once the reply arrives, before parsing. Exceptions,
                    // including a failed request, hide it in the catch without any toast.
                    PayUtils.hideLoadingDialog();

                    JSONObject json = new JSONObject(res);
                    // error_msg is toasted whatever error_code is. Exceptions are printed and hide
                    // the dialog.
                    String errorMsg = json.optString("error_msg");

                    XinydToastUtil.showMessage(Constant.activity, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    PayUtils.hideLoadingDialog();
                }
            }
        }).start();
    }

    /**
     * Receives initialPayOrder's raw response text, or "" when the request failed, always on that
     * method's worker thread.
     */
    public interface onCreateOrderResultListener {

        void onComplete(String result);

    }
}
