/*
 * Static payment helpers that read and write shared lists in Constant. setPaymentMethods and
 * GetResourceTip fetch from the platform URL on new threads. They fill
 * Constant.paymentMethodsList, Constant.paymentAreaList and Constant.firstChargeTip, which the
 * lookup and display helpers read later. getFirstChargeIdList parses Constant.firstChargeId into
 * Constant.firstChargeIdList. showFirstDouble checks that list and removeChargeID shrinks it.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.PaymentMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XinydPurchaseUtils {
  public static final String TAG = "PurchaseUtils";

  /**
   * return an arraylist of Goods with given payment and goods type
   * 
   * @param paymentMethod
   * @param goodType
   * @return ArrayList<Goods>
   */
  public static ArrayList<Goods> getGoodsListWithPaymentMethodAndGoodType(PaymentMethod paymentMethod, String goodType) {
    ArrayList<Goods> goodsList = new ArrayList<Goods>();
    // A goods entry matches when its payment id equals the method's id and its product class
    // equals goodType. The order of Constant.goodsList is kept, and a null goodType yields an
    // empty list.
    for (Goods goods : Constant.goodsList) {
      if (goods.getPayment_id() == paymentMethod.getPayment_id()) {
        if (goods.getProduct_class().equals(goodType)) {
          goodsList.add(goods);
        }
      }
    }
    return goodsList;
  }

  /**
   * 当玩家点开充值银行图片时，显示的提示文字
   * 
   * @param identifierName
   *          bank identifier string
   * @return the tip text, or identifierName if no tip is found
   */
  public static String getBankTips(String identifierName) {
    String banktips = null;

    // A missing table for the platform, or no entry in it, falls back to identifierName.
    try {
      banktips = Constant.banktips.get(Constant.platformID).get(identifierName);
      if (banktips == null) {
        banktips = identifierName;
      }
    } catch (Exception e) {
      banktips = identifierName;
    }
    return banktips;
  }

  /**
   * 设置Constant.paymentMethodsList
   */
  public static void setPaymentMethods() {
    new Thread() {
      public void run() {
        Map<String, String> params = new HashMap<String, String>();
        // os_type is "amazon", "onestore" or "android", as chosen by getOsType.
        params.put("os_type", getOsType());
        if (!TextUtils.isEmpty(Constant.packageName)) {
          params.put("package_name", Constant.packageName);
        }
        if(!TextUtils.isEmpty(Constant.channel)){
          params.put("channel", Constant.channel);
        }
        try {
          // The list is replaced with an empty one before the request, so readers see it empty
          // during the fetch and after an IOException. It is then filled in place as entries
          // parse.
          Constant.paymentMethodsList = new ArrayList<PaymentMethod>();
          String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_payment_method_list"));
          try {
            JSONObject json = new JSONObject(res);
            XinydUtils.logE("payment method res:" + res);
            // A missing error_code throws into the JSONException catch. A nonzero code leaves the
            // list empty.
            if (json.getInt("error_code") == 0) {
              JSONArray jarray = json.getJSONArray("payment_method_list");
              for (int i = 0; i < jarray.length(); ++i) {
                PaymentMethod temp = new PaymentMethod(jarray.getJSONObject(i).toString());
                // Entries that failed to initialise are skipped. When Constant.noGoogle is set,
                // payment type 1 is skipped too.
                if (temp.isInitSuccess()) {
                  if(Constant.noGoogle && temp.getPayment_type() == 1){
                    // 设置了不支持google支付，不添加
                  }else{
                    try {
                      Constant.paymentMethodsList.add(temp);
                      // 预先加载图片缓存
                      XinydPictureUtils.getDrawableWithPaymentMethod(temp);
                    } catch (Exception e) {
                    }
                  }
                }
              }

              // Areas are applied only after all methods are added, because setPaymentArea tags
              // methods already in the list. A missing payment_area throws here, which also skips
              // the sort below and leaves the list filled but unsorted.
              JSONObject payment_area = json.getJSONObject("payment_area");
              XinydUtils.logE("payment_area:" + payment_area.toString());
              setPaymentArea(payment_area);
            }

            // Sorting uses PaymentMethod's natural ordering.
            Collections.sort(Constant.paymentMethodsList);
          } catch (JSONException e) {
            XinydUtils.logE(e.getMessage());
          }
        } catch (IOException e) {
          XinydUtils.logE("IOException");
        }
      }
    }.start();
  }

  /**
   * 设置 Constant.paymentMethodsList 节点内的 payment_area 内容
   * 
   * @param payment_area
   */
  public static void setPaymentArea(JSONObject payment_area) {
    try {
      // For each area key, every listed method whose id appears in that key's array gains the key.
      // A method can gain several keys, and it gains the same key twice if its id repeats. For
      // example, {"TW":[3,5]} tags methods 3 and 5 with "TW".
      Iterator<String> jsonIter = payment_area.keys();
      while (jsonIter.hasNext()) {
        String key = jsonIter.next();
        JSONArray array = payment_area.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
          for (int j = 0; j < Constant.paymentMethodsList.size(); j++) {
            PaymentMethod paymentMethod = Constant.paymentMethodsList.get(j);
            if (paymentMethod.getPayment_id() == array.getInt(i)) {
              paymentMethod.getPayment_area().add(key);
            }
          }
        }
        // The area list is created once, with the "allPurchaseArea" word as its first entry, and
        // each new key is appended once after it. An empty payment_area leaves the list null. Any
        // exception stops processing silently and keeps what was already added.
        if (Constant.paymentAreaList == null) {
          Constant.paymentAreaList = new ArrayList<String>();
          Constant.paymentAreaList.add(XinydUtils.getWords("allPurchaseArea"));
        }
        if (!Constant.paymentAreaList.contains(key))
          Constant.paymentAreaList.add(key);
      }
    } catch (Exception e) {
    }
  }

  /**
   * 根据支付方法ID查找支付方法
   * 
   * @param payment_id
   *          支付方法ID
   * @return 支付方法，找不到时为null
   */
  public static PaymentMethod getPaymentMethodWithPaymentID(int payment_id) {
    if (Constant.paymentMethodsList == null || Constant.paymentMethodsList.size() == 0)
      return null;
    // Returns the first match in list order.
    for (PaymentMethod p : Constant.paymentMethodsList) {
      if (p.getPayment_id() == payment_id) {
        return p;
      }
    }
    return null;
  }

  /**
   * pop a alertdialog to complain something to user
   * 
   * @param activity
   * @param msg
   */
  public static void complain(Activity activity, String msg) {
    // The dialog is shown only when the given activity differs from Constant.activity; otherwise
    // nothing happens. Any error from building or showing it is swallowed.
    if (activity != Constant.activity) {
      try {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg).setNeutralButton(XinydUtils.getWords("ok"), null).setCancelable(false).show();
      } catch (Exception e) {
      }
    }
  }


  /**
   * 获取首次充值的充值id队列
   */
  public static void getFirstChargeIdList() {
    // The list is replaced even when parsing fails. Invalid JSON leaves it empty, and non-integer
    // elements are skipped, so "[1,\"a\",3]" gives [1, 3].
    Constant.firstChargeIdList = new ArrayList<Integer>();
    try {
      JSONArray temp_jsonarray = new JSONArray(Constant.firstChargeId);
      for (int i = 0; i < temp_jsonarray.length(); i++) {
        try {
          Constant.firstChargeIdList.add(temp_jsonarray.getInt(i));
        } catch (JSONException e) {
        }
      }
    } catch (JSONException e) {
    }
  }

  /**
   * 删除充值id在队列中的id
   */
  public static void removeChargeID(Goods goods) {
    int chargeID = goods.getChargeID();
    if (Constant.firstChargeIdList != null && Constant.firstChargeIdList.size() > 0) {
      if (Constant.firstChargeIdList.contains(chargeID)) {
        // Integer.valueOf makes this call remove(Object) rather than remove by index. Only the
        // first occurrence is removed.
        Constant.firstChargeIdList.remove(Integer.valueOf(chargeID));
      }
    }
  }

  /**
   * 显示首次双倍显示
   */
  public static void showFirstDouble(Goods goods, TextView doubleTextView,TextView detail) {
    int chargeID = goods.getChargeID();
    // Ids still in the first-charge list show the event name and the tip line; all others show the
    // product name and hide the detail view.
    if (Constant.firstChargeIdList != null && Constant.firstChargeIdList.size() > 0
        && Constant.firstChargeIdList.contains(chargeID)) {
      doubleTextView.setText(goods.getGoods_event_name());
      detail.setVisibility(View.VISIBLE);
      detail.setText(getTotlegood(goods));
    } else {
      doubleTextView.setText(goods.getProduct_name());
      detail.setVisibility(View.GONE);
    }
  }
  
  public static String getTotlegood(Goods goods){
    String totle = "";
    if (goods.getProductTipsArray() != null && goods.getProductTipsArray().length > 0) {
      // Every "%@" in Constant.firstChargeTip becomes the first tip value. For example, "Get %@
      // bonus" with tips [100] gives "Get 100 bonus". With no tips, "" is returned.
      totle = Constant.firstChargeTip.replace("%@", String.valueOf(goods.getProductTipsArray()[0]));
      }
    XinydUtils.logE("totle:"+totle);
    return totle;
    
  }
  

  /**
   * 获取首次充值提示文字
   */
  public static void GetResourceTip() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          Map<String, String> params = new HashMap<String, String>();
          // The resource name is the game id plus "_product_tips", so game 12 asks for
          // "12_product_tips".
          params.put("resource_name", String.valueOf(Constant.gameID) + "_product_tips");
          String response = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_resource"));
          JSONObject result = new JSONObject(response);
          XinydUtils.logE("getresourcetip response:" + response);
          int retcode = result.getInt("error_code");
          // A nonzero code clears the tip to "". An exception leaves the previous value unchanged.
          if (retcode == 0) {
            Constant.firstChargeTip = result.getString("resource");
            XinydUtils.logE("GetResourceTip" + Constant.firstChargeTip);
          } else {
            Constant.firstChargeTip = "";
            XinydUtils.logE("have_no_tip" + Constant.firstChargeTip);
          }
        } catch (Exception e) {
          XinydUtils.logE("GetResourceTip_error" + e.getMessage());
        }
      }
    }).start();
  };
  
  
  public static String getOsType(){
    // The Amazon flag is checked first, so it wins when both flags are set.
    if(Constant.isInstalledByAmazon){
      return "amazon";
    }else if(Constant.isOneStore){
      return "onestore";
    }
    return "android";
  }
}
