package io.lorrerel.common;

import android.content.Intent;

/**
 * One store backend. LorreRel creates it in setup and hands every store call on to it.
 */
public interface LorreRelBillingInterface {
    boolean isBilling();

    void onDestroy();

    LorreRelPurchaseDetailList getDetails();

    void setPurchaseVoidedListener(LorreRelPurchaseListener listener);

    void purchaseVoided(String voidedId, String productId);

    void purchase(String productId, String uniqueId, String serverId, String playerId, String etc);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void queryPurchases();
}
