/*
 * Runs MyCard payments over three asynchronous steps. purchase asks the server for an auth code
 * and starts the MyCard SDK with it. onActivityResult hands the SDK result to the manager. A
 * returned receipt is verified on the server in doPurchase and then reported by sendChargeInfo.
 * productId, authCode and builder carry state between these steps, so a second purchase overwrites
 * the first one's values. Voided purchases, SKU details and pending-purchase queries do nothing
 * here.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import io.lorrerel.billing.mycard.LorreRelMycardManager;

import org.json.JSONObject;

public class LorreRelBillingMycard implements LorreRelBillingInterface {

    private LorreRelGraphQLRequest request;
    private String projectid;
    private Activity activity;
    private LorreRelPurchaseListener listener;

    private boolean isBilling = false;

    /**
     * Null when the MyCard classes are absent; onActivityResult then logs and returns.
     */
    private LorreRelMycardManager manager;
    /**
     * productId, authCode and builder describe the purchase in progress and are read back in
     * doPurchase and sendChargeInfo.
     */
    private String productId;
    private String authCode;
    private LorreRelPurchaseExtraBuilder builder;

    public LorreRelBillingMycard(LorreRelGraphQLRequest request, Activity activity, String projectid, @NonNull LorreRelPurchaseListener listener) {

        // Both classes are checked before LorreRelMycardManager is touched. If either is missing,
        // every field stays null, so purchase returns early without notifying anyone, since
        // listener is unset too.
        if(LorreRelUtils.hasClass("tw.com.mycard.paymentsdk.MyCardSDK")
                && LorreRelUtils.hasClass("io.lorrerel.billing.mycard.LorreRelMycardManager")) {

            Log.i("version", "LorreRelMycard : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_mycard_version));

            this.request = request;
            this.projectid = projectid;
            this.activity = activity;
            this.listener = listener;
            this.manager = new LorreRelMycardManager();
        } else{
            LorreRelLog.w("Not found Mycard library. Did you import AAR?");
            LorreRel.getInstance().safetyToast("Not found Mycard library. Did you import a billing-mycard.arr file?");
        }
    }

    @Override
    public boolean isBilling() {
        return isBilling;
    }


    @Override
    public LorreRelPurchaseDetailList getDetails() {
        LorreRelLog.i("Mycard is not support");
        return null;
    }

    @Override
    public void queryPurchases() {
        LorreRelLog.i("Mycard is not support");
    }

    @Override
    public void setPurchaseVoidedListener(@NonNull LorreRelPurchaseListener listener) {
        // mycard 는 구현하지 않음
    }

    @Override
    public void purchaseVoided(@NonNull String voidedId, @NonNull String productId) {
        // mycard 는 구현하지 않음
    }

    @Override
    public void purchase(@NonNull String productId, @Nullable String uniqueId,  @Nullable String serverId,  @Nullable String playerId, @Nullable String etc) {

        if(request == null) {
           if(listener != null)
               listener.onFailure(new LorreRelError(5000, "request is null."));
           return;
        }

        this.productId = productId;

        // Raised before the auth code request, so the failure callback and every later outcome are
        // responsible for lowering it.
        isBilling = true;
        request.createAuthCode(projectid, productId, new LorreRelNetworkListener<CreateAuthCodeMutation.Data>() {
            @Override
            public void onSuccess(CreateAuthCodeMutation.Data result) {

                // With no auth code in the result the callback returns without notifying a
                // listener, and isBilling stays true.
                if(result == null || result.createAuthCode() == null || result.createAuthCode().authcode() == null )
                    return;

                // builder is created only after an auth code arrives, which is why doPurchase and
                // sendChargeInfo must handle it being null.
                builder = new LorreRelPurchaseExtraBuilder(uniqueId, serverId,  playerId,  etc);
                authCode = result.createAuthCode().authcode().authcode();
                manager.start(activity, LorreRel.getInstance().isSandbox(), authCode);
            }

            @Override
            public void onFailure(LorreRelError error) {

                isBilling = false;
                if(listener != null)
                    listener.onFailure(error);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(manager == null) {
            LorreRelLog.e("onActivityResult - managet is null.");
            return;
        }

        // The onNothing outcome is reported to the listener as a cancel, like onCancel.
        manager.isPurchaseSuccessfully(requestCode, resultCode, data, new LorreRelMycardManager.PurchaseResultListener() {
            @Override
            public void onSuccess(JSONObject receipt) {
                doPurchase(receipt);
            }

            @Override
            public void onFail(String msg) {
                isBilling = false;
                if(listener != null)
                    listener.onFailure(new LorreRelError(5000, msg));
            }

            @Override
            public void onCancel() {
                isBilling = false;
                if(listener != null)
                    listener.onCancel();
            }

            @Override
            public void onNothing() {
                isBilling = false;
                if(listener != null)
                    listener.onCancel();
            }
        });
    }

    @Override
    public void onDestroy() {
        isBilling = false;
    }


    /**
     * Checks the receipt, authCode and productId first, each failing with 5000. It then reads
     * amount and currency from the receipt, defaulting to 0.0 and "" when missing, and passes
     * authCode in the position where the Google backend passes the signature.
     */
    private void doPurchase(JSONObject receipt) {
        LorreRelLog.d("purchase - " + receipt);

        if(receipt == null) {
            isBilling = false;
            if(listener != null)
                listener.onFailure(new LorreRelError(5000, "receipt is empty. something wrong!"));
        } else if(TextUtils.isEmpty(authCode) || TextUtils.isEmpty(productId)) {
            isBilling = false;
            if(listener != null)
                listener.onFailure(new LorreRelError(5000, "data insufficient!"));
        } else {
            double amount = 0.0D;
            String currency = "";

            if (receipt.has("amount"))
                amount = receipt.optDouble("amount");
            if (receipt.has("currency"))
                currency = receipt.optString("currency");

            String uniqueId = "";
            String userdata = "";
            if(builder != null) {
                uniqueId = builder.getUniqueId();
                userdata = builder.toJSONString();
            } else{
                try {
                    LorreRelSendLog.custom(LorreRelBillingMycard.class.getSimpleName(), "builder is null! something wrong. 1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                        // isBilling stays true until the server replies: success clears it inside
                        // sendChargeInfo, and failure clears it here.
                        LorreRel.getInstance().doPurchase(LorreRelPaymentType.MYCARD, uniqueId, authCode, productId, receipt.toString(), "", currency, amount, userdata, new LorreRelListener<String>() {
                @Override
                public void onSuccess(String data) {
                    sendChargeInfo(receipt);
                }

                @Override
                public void onFailure(LorreRelError error) {

                    isBilling = false;
                    if(listener != null)
                        listener.onFailure(error);
                }
            });
        }
    }

    private void sendChargeInfo(JSONObject receipt) {

        // Cleared first so it is lowered even when the receipt or listener is null and the method
        // returns early.
        isBilling = false;

        if(receipt == null) {
            LorreRelLog.e("sendChargeInfo - receipt is null.");
            return;
        }
        if(listener == null)
            return;

        LorreRelPurchaseInfo chargeInfo = new LorreRelPurchaseInfo(builder != null ?  builder.getUniqueId() : "", authCode, receipt.toString());
        // The order id falls back to authCode when the receipt has no "myCardTradeNO".
        chargeInfo.setOrderId(receipt.optString("myCardTradeNO", authCode));
        chargeInfo.setProductId(productId);

        // Unlike the Google backend, the price is the receipt's "amount" taken as a string, with
        // no micros conversion.
        if (receipt.has("amount"))
            chargeInfo.setPrice(receipt.optString("amount"));
        if (receipt.has("currency"))
            chargeInfo.setCurrency( receipt.optString("currency"));


        if(builder != null) {
            chargeInfo.setServerId(builder.getServerId());
            chargeInfo.setPlayerId(builder.getPlayerId());
            chargeInfo.setEtc(builder.getEtc());
        } else{
            try {
                LorreRelSendLog.custom(LorreRelBillingMycard.class.getSimpleName(), "builder is null! something wrong. 2");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        listener.onSuccess(chargeInfo);
    }
}
