/*
 * Launches the MyCard payment activity and later turns that activity's result into one of four
 * listener outcomes: not this request, cancelled, failed or paid. start and isPurchaseSuccessfully
 * share no state, so the hosting activity must forward its onActivityResult arguments to
 * isPurchaseSuccessfully.
 */
package io.lorrerel.billing.mycard;

import android.app.Activity;
import android.content.Intent;

import io.lorrerel.common.LorreRelLog;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;

/**
 * Opens MyCard's payment page and reads its answer in onActivityResult.
 */
public class LorreRelMycardManager {

    /**
     * Exactly one of these is called for each isPurchaseSuccessfully call. onNothing means the
     * result belongs to some other request.
     */
    public interface PurchaseResultListener {
        void onSuccess(JSONObject receipt);

        void onFail(String msg);

        void onCancel();

        void onNothing();
    }

    public void start(Activity activity, boolean sandbox, String authCode) {
        LorreRelLog.d("mycard start - sandbox = " + sandbox + ", authCode = " + authCode);
        // sandbox and authCode go straight to the SDK. The result is recognised later only when it
        // carries MyCardSDK.REQUEST_CODE.
        new MyCardSDK(activity).startPayActivityForResult(sandbox, authCode);
    }

    /**
     * Paid means returnCode "1" and payResult "3" in the SDK's result JSON. The receipt keeps
     * the trade number, amount and currency of that result.
     */
    public void isPurchaseSuccessfully(int requestCode, int resultCode, Intent data, PurchaseResultListener listener) {
        if (requestCode != MyCardSDK.REQUEST_CODE) {
            listener.onNothing();
            return;
        }
        // Any result code other than RESULT_OK counts as a cancel, not only RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            LorreRelLog.d("mycard canceled - resultCode = " + resultCode);
            listener.onCancel();
            return;
        }

        // A missing intent and a missing extra both end in the same empty-result failure.
        String result = data == null ? null : data.getStringExtra(MyCardSDK.EXTRA_PAY_RESULT);
        LorreRelLog.d("mycard result - " + result);
        if (result == null) {
            listener.onFail("mycard result is empty");
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            // optString gives an empty string for absent keys, so missing fields fail the check
            // instead of throwing. For example, returnCode 1 with payResult 0 fails and carries
            // returnMsg.
            if ("1".equals(json.optString("returnCode")) == false || "3".equals(json.optString("payResult")) == false) {
                listener.onFail("mycard payment failed - " + json.optString("returnMsg"));
                return;
            }

            // Only three fields are copied. Absent ones become empty strings, so a success
            // callback does not guarantee a trade number.
            JSONObject receipt = new JSONObject();
            receipt.put("myCardTradeNO", json.optString("myCardTradeNO"));
            receipt.put("amount", json.optString("amount"));
            receipt.put("currency", json.optString("currency"));
            listener.onSuccess(receipt);
        } catch (JSONException e) {
            LorreRelLog.e("mycard result error", e);
            listener.onFail("mycard result is not readable");
        }
    }
}
