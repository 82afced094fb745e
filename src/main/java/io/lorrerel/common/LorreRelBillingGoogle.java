/*
 * Runs Google Play in-app purchases in two phases: UpdateListener loads SKU details once the
 * billing client is set up, and only then does purchaseInternal accept requests. Every purchase,
 * whether newly bought, found unconsumed, or delivered through onPurchasesUpdated, passes through
 * doPurchase. Results then flow on to consumeAsync, onConsumeFinished and sendChargeInfo. Normal
 * and voided purchases share this path and differ only in which listener hears the result. Before
 * the server call, that listener is picked by the voidedId field; after it, by the voided id saved
 * in the extras. The isBilling flag is raised when a flow starts and lowered when consumption
 * finishes or a step fails.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.lorrerel.billing.BillingManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play billing backend. A purchase runs as: check for an unconsumed purchase, start the
 * purchase flow, verify it on the LorreRel server in doPurchase, consume it, then report it through
 * sendChargeInfo. The caller's extra fields are kept in shared preferences under "iap_" plus the
 * product id between flow start and consumption, because later steps only receive the Purchase.
 */
public class LorreRelBillingGoogle implements LorreRelBillingInterface {

    private Activity activity;
    /**
     * listener receives results of normal purchases and, when null, makes onConsumeFinished show a
     * dialog instead; listenerVoided receives results of purchases that carry a non-empty voided
     * id.
     */
    private LorreRelPurchaseListener listener, listenerVoided;

    private final String SHARED_PREFIX = "iap_";

    /**
     * Becomes true only after SKU details load with response OK. Until then every purchase fails
     * with 5005 and getDetails logs a warning.
     */
    private boolean standby = false;
    /**
     * Set true when a new flow starts or an unconsumed purchase is handed to doPurchase. Cleared
     * in onConsumeFinished on either outcome, on a non-405 server failure, and in onBillingError
     * only when listener is non-null.
     */
    private boolean isBilling = false;

    /**
     * Carries a 405 server error from doPurchase's failure callback to sendChargeInfo, so that the
     * purchase is still consumed but reported as that failure instead of success; it is reset to
     * null once handed to a listener.
     */
    private LorreRelError createPurchase405Error;


    private BillingManager billingManager;
    /**
     * Copy of the SKU details from the last OK query, null before then; both getDetails and the
     * price lookups read it.
     */
    private List<SkuDetails> inventory;
    private final UpdateListener updateListener;

    /**
     * Set by purchaseVoided and reset to "" by purchase, so it reflects the most recent call;
     * pre-flow failures, consume errors and billing errors use it to pick a listener.
     */
    private String voidedId;

    /**
     * Cached result of getDetails, rebuilt from inventory only when the sizes differ.
     */
    private LorreRelPurchaseDetailList detailList;


    /**
     * Setup is asynchronous: BillingManager reports back through updateListener, and purchases are
     * refused until its SKU query succeeds.
     */
    public LorreRelBillingGoogle(Activity activity, String key, @NonNull LorreRelPurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;

        updateListener = new UpdateListener();

        billingManager = new BillingManager(activity,key, updateListener);

        detailList = new LorreRelPurchaseDetailList();
    }

    @Override
    public boolean isBilling() {
        return isBilling;
    }

    @Override
    public void onDestroy() {
        LorreRelLog.d("onDestroy");
        billingManager.destroy();
    }

    /**
     * Works even before standby: with inventory still null it returns the existing detailList,
     * which is empty unless an earlier call filled it.
     */
    @Nullable
    @Override
    public LorreRelPurchaseDetailList getDetails() {
        if(!standby)
            LorreRelLog.w("google store is not standby yet. return will null");
        try {
            if (inventory != null) {

                LorreRelLog.i("inventory - " + inventory.toString());

                // The cache is reused by size alone, so 3 inventory items against 3 cached items
                // returns the cache without comparing contents.
                if(inventory.size() == detailList.size()) {
                    LorreRelLog.i("old detailList - " + detailList.toString());
                    return detailList;
                }
                // Cleared before refilling so items from an earlier inventory are not kept
                // alongside the new ones.
                detailList.clear();

                for (SkuDetails item : inventory) {
                    detailList.add(new LorreRelPurchaseDetailList.NChargeItem(item.getSku(), item.getType(), item.getPrice(), item.getPriceAmountMicros(), item.getPriceCurrencyCode(), item.getTitle(), item.getDescription()));
                }
                LorreRelLog.i("new detailList - " + detailList.toString());
            }
        } catch (Exception e){
            LorreRelLog.e("getDetails error occurs", e);
        }
        return detailList;
    }

    @Override
    public void setPurchaseVoidedListener(@NonNull LorreRelPurchaseListener listener) {
        this.listenerVoided = listener;
    }


    @Override
    public void purchaseVoided(@NonNull String voidedId, @NonNull String productId) {
        // Stored before purchaseInternal so that failures go to listenerVoided and the id is
        // written into the saved extras; the caller's extra fields are sent as empty strings.
        this.voidedId = voidedId;
        purchaseInternal(productId, "", "", "", "");
    }



    @Override
    public void purchase(@NonNull String productId, @Nullable String uniqueId,  @Nullable String serverId,  @Nullable String playerId, @Nullable String etc) {
        // Clears a voided id left by an earlier purchaseVoided call, otherwise this purchase would
        // be saved and reported as voided.
        voidedId = "";
        purchaseInternal(productId, uniqueId, serverId, playerId, etc);
    }

    private void purchaseInternal(@NonNull String productId, @Nullable String uniqueId,  @Nullable String serverId,  @Nullable String playerId, @Nullable String etc) {
        LorreRelLog.d("purchaseInternal - " + productId + ", " + uniqueId + ", isBilling = " + isBilling + ", voidedId = " + voidedId);

         // Until SKU details have loaded, the request fails with 5005 on the listener chosen by
         // voidedId and no flow starts.
         if(!standby){
             if(!TextUtils.isEmpty(voidedId)) {
                 if (listenerVoided != null)
                     listenerVoided.onFailure(new LorreRelError(5005, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_get_billinginfo)));
             } else {
                 if (listener != null)
                     listener.onFailure(new LorreRelError(5005, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_get_billinginfo)));
             }
             LorreRelLog.w("google store is not standby yet. ignore");
            return;
        }

        try {
            // Looks for an unconsumed purchase of the same product before buying again. If one is
            // found, doPurchase uses the extras saved by the earlier flow, not the arguments of
            // this call.
            Purchase.PurchasesResult remainPurchaseList = billingManager.queryPurchasesOnCharge();
            if (remainPurchaseList != null) {
                boolean bFound = false;
                for (Purchase purchase : remainPurchaseList.getPurchasesList()) {
                    LorreRelLog.d("remain purchase - " + purchase);
                    if (productId.equals(purchase.getSku())) {
                        LorreRelLog.d("found remained purchase! try to consume");
                        doPurchase(purchase);
                        bFound = true;
                        break;
                    }
                }

                if (bFound) {
                    isBilling = true;
                    return;
                }
            }

            // Set before the extras are saved and the flow starts, so an exception below leaves it
            // true.
            isBilling = true;

            LorreRelLog.d("don't have remain purchase. try new flow.");

            String value = new LorreRelPurchaseExtraBuilder(uniqueId, serverId, playerId, etc)
                    .setVoidedId(voidedId)
                    .build();

            LorreRelLog.d("LorreRelPurchaseExtraBuilder built value - " + value);


            // Saved before the flow starts because doPurchase and sendChargeInfo can only look the
            // extras up by SKU; this overwrites any value still stored for the same product.
            LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + productId, value);

            // The second argument is LorreRelUtils.getSHA256 computed with the member id passed as
            // both of its parameters.
            billingManager.initiatePurchaseFlow(productId, LorreRelUtils.getSHA256(LorreRel.getInstance().getMemberId(), LorreRel.getInstance().getMemberId()), SkuType.INAPP);

        } catch (Exception e) {
            // Any exception in the steps above becomes a 5000 failure, again sent to the listener
            // picked by voidedId.
            LorreRelLog.e("purchase error", e);

            if(!TextUtils.isEmpty(voidedId)) {
                if (listenerVoided != null)
                    listenerVoided.onFailure(new LorreRelError(5000, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_unknown_error)));
            } else {
                if (listener != null)
                    listener.onFailure(new LorreRelError(5000, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_unknown_error)));
            }
        }
    }

    /**
     * Google results do not arrive here; they come through UpdateListener.onPurchasesUpdated and
     * onBillingError.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Pending purchases are queried only while the billing client response code is OK.
     */
    @Override
    public void queryPurchases() {
        if (billingManager != null
                && billingManager.getBillingClientResponseCode() == BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    /**
     * Sends a purchase to the LorreRel server for verification. The purchase is consumed only on
     * server success or a 405 error. The voided or normal call is chosen by the voided id saved in
     * the extras, not by the voidedId field.
     */
    private void doPurchase(Purchase purchase) {
        LorreRelLog.d("purchase - " + purchase.getOriginalJson());
        LorreRelLog.d("signature - " + purchase.getSignature());

        // Defaults to "" when nothing was stored under the SKU, for example a purchase picked up
        // by queryPurchases with no saved extras.
        String value = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku(), "");
        LorreRelPurchaseExtraBuilder builder = new LorreRelPurchaseExtraBuilder(value);

        LorreRelLog.d("getUniqueId : " + builder.getUniqueId());
        LorreRelLog.d("getServerId : " + builder.getServerId());
        LorreRelLog.d("getPlayerId : " + builder.getPlayerId());
        LorreRelLog.d("getEtc: " + builder.getEtc());
        LorreRelLog.d("getVoidedId : " + builder.getVoidedId());

        String strCurrency = "";
        double dPrice = 0.0D;

        try {
            // getDetails is called here to rebuild detailList, but the price is taken from
            // inventory. Micros are converted to currency units, so 1990000 is sent as 1.99. If the
            // SKU is not found, the currency is "" and the price is 0.0.
            if (getDetails() != null && inventory != null) {

                for (SkuDetails item : inventory) {
                    if (item.getSku().equals(purchase.getSku())) {
                        strCurrency = item.getPriceCurrencyCode();
                        dPrice = (double) item.getPriceAmountMicros() / 1000000;
                        break;
                    }
                }
            }
        } catch (Exception e){
            LorreRelLog.e("doPurchase error", e);
        }

        // Success consumes the purchase. A 405 stores the error and still consumes, so
        // onConsumeFinished reports the failure. Any other error reports directly and leaves the
        // purchase unconsumed, so a later purchaseInternal for the same product finds it again.
        LorreRelListener<String> doPurchaseListener = new LorreRelListener<String>() {
            @Override
            public void onSuccess(String data) {
                billingManager.consumeAsync(purchase);
            }

            @Override
            public void onFailure(LorreRelError error) {
                if (error.getCode() == 405) {
                    LorreRelLog.w("provide item was failed in server. Consume the purchase in client because of processing it in server.");

                    createPurchase405Error = new LorreRelError(error.getCode(), error.getMessage());
                    billingManager.consumeAsync(purchase);

                } else {
                    if(!TextUtils.isEmpty(builder.getVoidedId())) {
                        if (listenerVoided != null)
                            listenerVoided.onFailure(error);
                    }else {
                        if (listener != null)
                            listener.onFailure(error);
                    }
                    isBilling = false;
                }
            }
        };

        if(!TextUtils.isEmpty(builder.getVoidedId())){
            LorreRel.getInstance().doPurchaseVoided(LorreRelPaymentType.GOOGLE, builder.getVoidedId(), builder.getUniqueId(), purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(),  "", strCurrency, dPrice, builder.toJSONString(), doPurchaseListener);
        }else {
            LorreRel.getInstance().doPurchase(LorreRelPaymentType.GOOGLE, builder.getUniqueId(), purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(), "", strCurrency, dPrice, builder.toJSONString(), doPurchaseListener);
        }
    }

    /**
     * Called from onConsumeFinished before the stored extras are removed, which is why it can
     * still read them back by SKU. If the SKU is missing from inventory, currency and product name
     * stay "" and no price is set.
     */
    private void sendChargeInfo(Purchase purchase){

        String strCurrency = "";
        String strProductName = "";
        long priceAmountMicros = 0L;

        try {
            if (getDetails() != null && inventory != null) {
                for (SkuDetails item : inventory) {
                    if (item.getSku().equals(purchase.getSku())) {
                        strCurrency = item.getPriceCurrencyCode();
                        strProductName = item.getTitle();
                        priceAmountMicros = item.getPriceAmountMicros();
                        break;
                    }
                }
            }
        } catch (Exception e){
            LorreRelLog.e("sendChargeInfo error", e);
        }


        String value = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku(), "");
        LorreRelPurchaseExtraBuilder builder = new LorreRelPurchaseExtraBuilder(value);

        LorreRelPurchaseInfo chargeInfo = new LorreRelPurchaseInfo(builder.getUniqueId(), purchase.getSignature(), purchase.getOriginalJson());
        chargeInfo.setOrderId(purchase.getOrderId());
        chargeInfo.setCurrency(strCurrency);
        chargeInfo.setProductName(strProductName);

        // The price is formatted with up to six decimals, so 1990000 micros becomes "1.99" and
        // 1000000 becomes "1".
        if(priceAmountMicros != 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            chargeInfo.setPrice(df.format((double) priceAmountMicros / 1000000));
        }

        chargeInfo.setProductId(purchase.getSku());

        chargeInfo.setServerId(builder.getServerId());
        chargeInfo.setPlayerId(builder.getPlayerId());
        chargeInfo.setEtc(builder.getEtc());

        // The listener is picked from the saved voided id, and the 405 error takes precedence over
        // the success report.
        if(!TextUtils.isEmpty(builder.getVoidedId())) {
            if (listenerVoided != null) {
                if (createPurchase405Error != null) { // 405 에러인경우
                    listenerVoided.onFailure(createPurchase405Error);
                    createPurchase405Error = null;
                } else {
                    listenerVoided.onSuccess(chargeInfo);
                }
            }
        }else {
            if (listener != null) {
                if (createPurchase405Error != null) { // 405 에러인경우
                    listener.onFailure(createPurchase405Error);
                    createPurchase405Error = null;
                } else {
                    listener.onSuccess(chargeInfo);
                }
            }
        }
    }


    /**
     * Receives BillingManager callbacks for setup, purchase updates, consumption and errors, and
     * drives the rest of the flow from them.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            LorreRelLog.d("onBillingClientSetupFinished");

            try {

                List<String> skuList = new ArrayList<>();
                // Product ids come from the google item list in LorreRel's initialization data; if
                // reading it throws, the catch below logs the error and standby stays false.
                for (InitializeV2Query.Google item : LorreRel.getInstance().initializeData.initializeV2().itemlist().google())
                    skuList.add(item.store_item_id());

                LorreRelLog.d("skuList - " + skuList.toString());

                billingManager.querySkuDetailsAsync(SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // On a non-OK response or a null list nothing changes, so standby stays
                        // false and every purchase keeps failing with 5005.
                        if (responseCode == BillingResponse.OK && skuDetailsList != null) {
                            inventory = new ArrayList<>(skuDetailsList);
                            LorreRelLog.d(inventory.toString());

                            // Pending purchases are requested before standby is set.
                            billingManager.queryPurchases();
                            standby = true;
                        }
                    }
                });
            } catch (Exception e) {
                LorreRelLog.e("query sku error!", e);
            }

        }


        @Override
        public void onConsumeFinished(Purchase purchase, int result) {
            LorreRelLog.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // On success, the order is: optional dialog, then sendChargeInfo, then removal of the
            // extras it needs.
            if (result == BillingResponse.OK) {
                LorreRelLog.d("Consumption successful. Provisioning.");

                // Without a purchase listener, tell the user directly
                if(listener == null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                                bld.setMessage(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_reconsume))
                                        .setPositiveButton(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            } catch (Exception e){
                                LorreRelLog.e("", e);
                            }
                        }
                    });
                }

                sendChargeInfo(purchase);

                // Removed only after sendChargeInfo has read the extras; on a consume error the
                // entry is left in place.
                LorreRelSharedPref.remove(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku());

            } else {
                // Handle error
                if(!TextUtils.isEmpty(voidedId)) {
                    // Unlike sendChargeInfo, this failure path picks its listener by the voidedId
                    // field, not by the saved extras.
                    if (listenerVoided != null)
                        listenerVoided.onFailure(new LorreRelError(5003, "comsume error. code(" + result + ")"));
                } else{
                    if(listener != null)
                        listener.onFailure(new LorreRelError(5003, "comsume error. code(" + result + ")"));
                }
            }

            // Cleared on both outcomes so a new purchase can start.
            isBilling = false;
            LorreRelLog.d("End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            LorreRelLog.d("onPurchasesUpdated");
            // Each updated purchase is sent to the server separately; an empty list does nothing.
            for (Purchase purchase : purchaseList) {
                LorreRelLog.d("try consume");
                isBilling = true;
                doPurchase(purchase);
            }
        }

        @Override
        public void onBillingError(int resultCode){
            LorreRelLog.d("onBillingError - " + resultCode);

            // With listener null the whole method is skipped, including the voided branch and the
            // reset of isBilling.
            if(listener != null) {

                String msg;

                // Four codes get their own messages; any other code n gets the generic message
                // followed by " code(n)".
                switch (resultCode){
                    case BillingResponse.USER_CANCELED:
                        msg = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_usercancel);
                        break;
                    case BillingResponse.ITEM_UNAVAILABLE:
                        msg = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_itam_unavailable);
                        break;
                    case BillingResponse.ITEM_NOT_OWNED:
                        msg = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_item_not_owned);
                        break;
                    case BillingResponse.ITEM_ALREADY_OWNED:
                        msg = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_item_alreay_owned);
                        break;
                    default:
                        msg = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_etc) + " code(" + resultCode + ")";
                        break;
                }

                if(!TextUtils.isEmpty(voidedId)) {
                    if (listenerVoided != null) {
                        // USER_CANCELED maps to onCancel. Every other code becomes a 5000 error
                        // carrying the mapped message.
                        if (resultCode == BillingResponse.USER_CANCELED) {
                            listenerVoided.onCancel();
                        } else {
                            listenerVoided.onFailure(new LorreRelError(5000, msg));
                        }
                    }
                } else {
                    // This path uses the same mapping as the voided branch: cancel goes to
                    // onCancel and anything else becomes a 5000 failure.
                    if (resultCode == BillingResponse.USER_CANCELED) {
                        listener.onCancel();
                    } else {
                        listener.onFailure(new LorreRelError(5000, msg));
                    }
                }
                isBilling = false;
            }
        }

    }


}
