// Stand-in for Samsung In-App Purchase library (not served): OwnedProductVo, an owned purchase as its JSON.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;
    private final String jsonString;

    public OwnedProductVo(String itemId, String jsonString) {
        this.itemId = itemId;
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getJsonString() {
        return jsonString;
    }
}
