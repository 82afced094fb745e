/*
 * Connects to the Play Billing service when constructed and routes purchase events back through a
 * BillingUpdatesListener. Purchases arrive in onPurchasesUpdated, either from the store after
 * initiatePurchaseFlow or from queryPurchases replaying owned items. Each purchase is checked by
 * verifyPurchase against the base64 RSA key before it is handed on, and a purchase that fails the
 * check is reported as BillingResponse.ERROR. queryPurchasesOnCharge filters the same way but
 * returns its result instead of calling the listener. onBillingClientSetupFinished fires only when
 * setup answers OK, so a failed setup shows only through getBillingClientResponseCode.
 */
package io.lorrerel.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.lorrerel.common.LorreRelLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for LorreRelBillingGoogle. Purchases the store reports are handed
 * on only when their signature verifies against the store's public key.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Callbacks the manager makes. onBillingError receives both the store's non-OK response codes
     * and BillingResponse.ERROR for a purchase whose signature fails.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * result is the raw consume response code, whether OK or not.
         */
        void onConsumeFinished(Purchase purchase, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingError(int responseCode);
    }

    private final Activity activity;
    /**
     * Base64 of an X.509-encoded RSA public key. An empty or null key makes every purchase fail
     * verification.
     */
    private final String base64PublicKey;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;

    /**
     * -1 until the connection answers; then the setup's response code.
     */
    private int billingClientResponseCode = -1;

    public BillingManager(Activity activity, String base64PublicKey, BillingUpdatesListener listener) {
        LorreRelLog.d("Creating Billing client.");
        this.activity = activity;
        this.base64PublicKey = base64PublicKey;
        this.listener = listener;

        // This manager is the purchases listener, so store updates re-enter through
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // startConnection answers asynchronously, and billingClientResponseCode stays -1 until it
        // does.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                LorreRelLog.d("Setup finished. Response code: " + responseCode);
                // The code is recorded for every answer, not only OK, so callers can tell a failed
                // setup from one still pending.
                billingClientResponseCode = responseCode;
                if (responseCode == BillingResponse.OK) {
                    BillingManager.this.listener.onBillingClientSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. The connection is not restarted here, and
                // billingClientResponseCode keeps its earlier value.
                LorreRelLog.w("Billing service disconnected.");
            }
        });
    }

    public void destroy() {
        LorreRelLog.d("Destroying the manager.");
        // endConnection is called only on a ready client. A client that is still connecting or is
        // disconnected is left as it is.
        if (billingClient.isReady() == true) {
            billingClient.endConnection();
        }
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * Only owned purchases whose signature verifies are answered, as they are resubmitted to the server.
     */
    public Purchase.PurchasesResult queryPurchasesOnCharge() {
        // This is a query of in-app items only; subscriptions are not included.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : result.getPurchasesList()) {
            if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()) == true) {
                verified.add(purchase);
            }
        }
        // The store's response code is kept while the list shrinks to verified purchases. For
        // example, 3 owned purchases with 1 bad signature give OK with 2 purchases. No error is
        // reported for the dropped one, unlike in onPurchasesUpdated.
        return new Purchase.PurchasesResult(result.getResponseCode(), verified);
    }

    /**
     * The store's answer arrives in onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(String skuId, String accountId, String billingType) {
        LorreRelLog.d("Launching in-app purchase flow - " + skuId);
        // billingType is passed as the SKU type, and accountId is sent to the store with the
        // purchase.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(skuId)
                .setType(billingType)
                .setAccountId(accountId)
                .build();
        // The launch response code is only logged and not returned. Outcomes reach the caller
        // through onPurchasesUpdated.
        int responseCode = billingClient.launchBillingFlow(activity, params);
        LorreRelLog.d("launchBillingFlow - response code: " + responseCode);
    }

    /**
     * Owned, unconsumed purchases go through onPurchasesUpdated like new ones, so only verified
     * ones are handed on.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // A failed query is only logged, so the listener hears nothing: neither a purchase update
        // nor onBillingError.
        if (result.getResponseCode() != BillingResponse.OK) {
            LorreRelLog.w("queryPurchases - response code: " + result.getResponseCode());
            return;
        }
        // Replaying with OK makes owned purchases take the same verify-and-notify path as a fresh
        // purchase.
        onPurchasesUpdated(BillingResponse.OK, result.getPurchasesList());
    }

    public void consumeAsync(final Purchase purchase) {
        billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // This is called for every response code. purchaseToken is ignored, and the
                // Purchase given by the caller is echoed back.
                listener.onConsumeFinished(purchase, responseCode);
            }
        });
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType)
                .build();
        // Results go straight to the caller's listener, not to BillingUpdatesListener, and no
        // signature check applies to them.
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any non-OK code, user cancellation included, reaches onBillingError.
        if (responseCode != BillingResponse.OK) {
            LorreRelLog.w("onPurchasesUpdated - response code: " + responseCode);
            listener.onBillingError(responseCode);
            return;
        }
        // An OK update with no list notifies nobody.
        if (purchases == null) {
            return;
        }

        // A purchase whose signature does not verify is reported as an error, not handed on.
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()) == false) {
                LorreRelLog.w("Got a purchase with an invalid signature: " + purchase.getOriginalJson());
                // There is one error call per bad purchase. Two bad purchases in a batch give two
                // onBillingError calls, while the good ones still go on together afterwards.
                listener.onBillingError(BillingResponse.ERROR);
                continue;
            }
            verified.add(purchase);
        }
        // The listener is skipped when nothing verified, for example with an empty list or when
        // every signature is bad.
        if (verified.isEmpty() == false) {
            listener.onPurchasesUpdated(verified);
        }
    }

    /**
     * SHA1withRSA signature (base64) of the purchase JSON, checked with the base64 X.509 public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty or null key, data or signature fails before any key parsing.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LorreRelLog.w("verifyPurchase - missing key, data or signature");
            return false;
        }
        try {
            // The key is decoded and parsed on every call. Bad base64 or a malformed key throws,
            // lands in the catch and yields false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The data is hashed as its UTF-8 bytes, so it must be the exact JSON string the
            // signature was made over.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LorreRelLog.e("verifyPurchase error", e);
            return false;
        }
    }
}
