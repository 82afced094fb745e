/*
 * MyCard payment runs as an activity started for a result. pay() waits for that start in
 * Robolectric's shadow activity, answers it with a result JSON, waits for the purchase listener
 * and returns the auth code the app passed to the screen. The tests cover a paid purchase checked
 * against that code, a cancel, a refusal that carries the returned message, and an unknown product
 * failing with 404.
 */
package io.lorrerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelPurchaseInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import tw.com.mycard.paymentsdk.MyCardSDK;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc466")
public class MycardBillingTest extends StoreTestSupport {
    /** Waits for the payment screen, then answers it as MyCard's activity would; returns the auth code it got. */
    String pay(int resultCode, String returnCode, String payResult) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // The request code must be MyCardSDK's, or the result would not reach the payment handler.
        assertEquals(MyCardSDK.REQUEST_CODE, started[0].requestCode);
        // The tests answer with returnCode "1" and payResult "3" for the paid case and "1" with
        // "0" for the refusal. returnMsg becomes the refusal's error message.
        String result = new JSONObject().put("returnCode", returnCode).put("payResult", payResult).put("returnMsg", "card declined")
                .put("myCardTradeNO", "MC0001").put("amount", "150").put("currency", "TWD").toString();
        shadowOf(activity).receiveResult(started[0].intent, resultCode, new Intent().putExtra(MyCardSDK.EXTRA_PAY_RESULT, result));
        await(purchase);
        // The auth code is read from the started intent, so the paid test can match it against the
        // purchase info's signature.
        return started[0].intent.getStringExtra(MyCardSDK.EXTRA_AUTH_CODE);
    }

    @Test
    public void paidPurchaseIsVerifiedWithTheAuthCode() throws Exception {
        login();
        // Resets the recorded call, as buy does, so the wait below sees this purchase's answer.
        purchase.called = null;
        LorreRel.getInstance().purchase("sword", "u1", "s1", "p1", "e1");
        String authCode = pay(Activity.RESULT_OK, "1", "3");
        LorreRelPurchaseInfo info = (LorreRelPurchaseInfo) purchase.data;
        assertEquals("MC0001 150 TWD sword", info.getOrderId() + " " + info.getPrice() + " " + info.getCurrency() + " " + info.getProductId());
        assertEquals(authCode, info.getSignature());
        assertExtras("1", info);
        assertEquals(1, server.purchaseCount());
    }

    @Test
    public void cancelFailureAndRefusedAuthCode() throws Exception {
        // The product list is still null and nobody is logged in, yet the purchase below still
        // reaches the payment screen.
        assertNull(LorreRel.getInstance().getPurchaseDetailList());
        purchase.called = null;
        LorreRel.getInstance().purchase("sword", "u", "", "", "");
        pay(Activity.RESULT_CANCELED, "", "");
        purchase.assertCalled("onCancel");

        purchase.called = null;
        LorreRel.getInstance().purchase("sword", "u", "", "", "");
        pay(Activity.RESULT_OK, "1", "0");
        purchase.assertFailure(5000);
        assertTrue(purchase.error.getMessage().contains("card declined"));

        // buy answers without a payment screen being answered, and an unknown product fails with
        // 404.
        assertNull(buy("axe", "1"));
        purchase.assertFailure(404);
        assertEquals(0, server.purchaseCount());
    }
}
