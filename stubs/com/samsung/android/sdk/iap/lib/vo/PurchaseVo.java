// Stand-in for Samsung In-App Purchase library (not served): PurchaseVo, a paid purchase read from its JSON.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unreadable JSON gives a purchase with empty fields.
 */
public class PurchaseVo {
    private final String jsonString;
    private JSONObject json = new JSONObject();

    public PurchaseVo(String jsonString) {
        this.jsonString = jsonString;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // stays empty
        }
    }

    public boolean getIsConsumable() {
        return "Y".equals(json.optString("mConsumableYN"));
    }

    public String getType() {
        return json.optString("mType");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice", 0.0D);
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getJsonString() {
        return jsonString;
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String dump() {
        return "PurchaseVo " + jsonString;
    }
}
