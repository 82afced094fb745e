// Stand-in for Google Play Billing Library 1.x (not served): BillingClient, an in-memory store that answers unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store lives in statics: a catalog of SkuDetails and the owned, unconsumed purchases by
 * token. A purchase flow answers USER_CANCELED unless a test set the next purchase or response.
 * Every callback is posted to the main looper.
 */
public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<SkuDetails> catalog = new ArrayList<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase nextPurchase;
    private static Integer nextResponse;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Test/example only: adds an inapp product to the catalog; the price text is "<currency> <amount>".
    public static synchronized void addSku(String sku, String title, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", SkuType.INAPP);
            json.put("price", currencyCode + " " + BigDecimal.valueOf(priceAmountMicros, 6).stripTrailingZeros().toPlainString());
            json.put("price_amount_micros", priceAmountMicros);
            json.put("price_currency_code", currencyCode);
            json.put("title", title);
            json.put("description", "");
            catalog.add(new SkuDetails(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Test only: the next purchase flow answers OK with this purchase, which then stays owned.
    public static synchronized void setNextPurchase(Purchase paid) {
        nextPurchase = paid;
    }

    // Test only: the next purchase flow answers this response code with no purchase.
    public static synchronized void setNextResponse(int responseCode) {
        nextResponse = responseCode;
    }

    // Test only: a paid purchase that is owned and not yet consumed.
    public static synchronized void addOwned(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    // Test only: empties the catalog and the owned purchases and forgets the next answers.
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        nextPurchase = null;
        nextResponse = null;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The answer reaches the PurchasesUpdatedListener; the same code is returned.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode;
        List<Purchase> purchases = null;

        synchronized (BillingClient.class) {
            if (findSku(params.getSku()) == null) {
                responseCode = BillingResponse.ITEM_UNAVAILABLE;
            } else if (ownsSku(params.getSku())) {
                responseCode = BillingResponse.ITEM_ALREADY_OWNED;
            } else if (nextPurchase != null) {
                responseCode = BillingResponse.OK;
                purchases = new ArrayList<>();
                purchases.add(nextPurchase);
                owned.put(nextPurchase.getPurchaseToken(), nextPurchase);
            } else if (nextResponse != null) {
                responseCode = nextResponse;
            } else {
                responseCode = BillingResponse.USER_CANCELED;
            }
            nextPurchase = null;
            nextResponse = null;
        }

        final int code = responseCode;
        final List<Purchase> answer = purchases;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(code, answer);
            }
        });
        return responseCode;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(skuType)) {
                list.addAll(owned.values());
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : catalog) {
                if (params.getSkusList().contains(details.getSku()) && details.getType().equals(params.getSkuType())) {
                    list.add(details);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, list);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        final int code;
        synchronized (BillingClient.class) {
            code = owned.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static SkuDetails findSku(String sku) {
        for (SkuDetails details : catalog) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    private static boolean ownsSku(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
