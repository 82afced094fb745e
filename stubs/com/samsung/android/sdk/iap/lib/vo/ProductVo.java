// Stand-in for Samsung In-App Purchase library (not served): ProductVo, a product read from its JSON.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductVo {
    private final String jsonString;
    private final JSONObject json;

    public ProductVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getType() {
        return json.optString("mType");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice", 0.0D);
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String dump() {
        return "ProductVo " + jsonString;
    }
}
