/*
 * Creates a platform order for a gift bag and then starts Google Play billing for it. run() posts
 * the OS, the current user, the server and the gift bag ids to the platform URL. On error_code 0
 * it reads the product SKU and the order number from "data" and initialises Google Play with them
 * on a new thread. Otherwise it toasts the server's message, or a fixed order-failed text.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class GiftbagPurchaseRunnable implements Runnable {

  private final String serverId;
  private final String giftbagId;

  GiftbagPurchaseRunnable(String serverId, String giftbagId){
    this.serverId = serverId;
    this.giftbagId = giftbagId;
  }
  
  @Override
  public void run() {
    try {
      Map<String, String> ps = new HashMap<String, String>();
      ps.put("os_type", "android");
      // Constant.CURRENT_USER must be set; a null user throws here and ends in the catch-all toast
      // below.
      ps.put("pay_user_id", Constant.CURRENT_USER.getUserId());
      ps.put("server_id", serverId);
      ps.put("platform_type", "google");
      ps.put("giftbag_id", giftbagId);
      String res = XinydUtils.makeRequest(Constant.platformURL, ps, "initial_platform_unique_order");
      XinydUtils.logE("doNewGooglePurchase res: " + res);
      JSONObject json = new JSONObject(res);
      // A reply without error_code counts as -1 and takes the failure branch.
      int errorCode = json.optInt("error_code", -1);
      if (errorCode == 0) {
        JSONObject data = json.getJSONObject("data");
        // Missing SKU or order fields become empty strings and are passed on unchanged.
        final String SKU = data.optString("third_product_id", "");
        final String orderId = data.optString("order_sn", "");
        new Thread() {
          public void run() {
            // 初始化google支付
            XinydGoogleUtils.initGooglePlay(Constant.activity, SKU, orderId, null, Constant.CURRENT_USER.getUserId(), true, false, true);
          }
        }.start();
      } else {
        XinydToastUtil.showMessage(Constant.activity, json.optString("error_msg", "創建訂單失敗"));
      }
    } catch (Exception e) {
      // Any failure, including a request error or an unparsable reply, shows the same fixed
      // order-failed text.
      e.printStackTrace();
      XinydToastUtil.showMessage(Constant.activity, "創建訂單失敗");
    }
    
  }

}
