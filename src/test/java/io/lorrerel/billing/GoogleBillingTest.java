/*
 * Drives Google Play billing against a fake BillingClient that holds SKUs, owned purchases and the
 * result of the next purchase flow. Purchases are signed here with a test RSA key, so the SDK's
 * signature check either passes or fails on demand. The tests check that the product list is built
 * from the server's items, and that a signed purchase is verified, reported and consumed. They
 * also check that an unconsumed purchase is resubmitted and that a 405 still consumes it. Early
 * purchase, cancel and a bad signature are the failure cases.
 */
package io.lorrerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelPurchaseDetailList;
import io.lorrerel.common.LorreRelPurchaseInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest extends StoreTestSupport {
    @Override
    protected void prepareStores() {
        // Prices are given in micros, so 1990000 shows as "USD 1.99" with an amount of 1.99.
        BillingClient.addSku("sword", "Sword", 1990000, "USD");
        // The product list test still expects one entry, so a store SKU the server does not list
        // is left out.
        BillingClient.addSku("shield", "Shield", 2990000, "USD");
    }

    /** A purchase JSON signed with the test key's private half (or with a wrong signature). */
    static Purchase signed(String orderId, boolean valid) throws Exception {
        // The purchase token is derived from the order id, so each order gets its own token.
        String json = new JSONObject().put("productId", "sword").put("orderId", orderId).put("purchaseToken", "token-" + orderId).toString();
        try (InputStream in = GoogleBillingTest.class.getResourceAsStream("/google_test_key.txt")) {
            byte[] key = Base64.getMimeDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
            // For an invalid purchase the JSON is signed with a trailing space added. The
            // signature is well formed but no longer matches the JSON the Purchase carries.
            signer.update((valid ? json : json + " ").getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        }
    }

    static int owned() {
        // Builds a client on each call and counts the INAPP purchases the fake store still holds.
        return BillingClient.newBuilder(null).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size();
    }

    @Test
    public void productListIsTheServersItemsWithTheStoresDetails() {
        await(() -> LorreRel.getInstance().getPurchaseDetailList().isEmpty() == false);
        LorreRelPurchaseDetailList list = LorreRel.getInstance().getPurchaseDetailList();
        assertEquals(1, list.size());
        assertEquals("sword USD 1.99 1.99", list.get(0).getProductId() + " " + list.get(0).getPrice() + " " + list.get(0).getPriceAmount());
    }

    @Test
    public void signedPurchaseIsVerifiedConsumedAndReported() throws Exception {
        login();
        BillingClient.setNextPurchase(signed("GPA.1", true));
        LorreRelPurchaseInfo info = buy("sword", "1");
        assertEquals("GPA.1 1.99 USD sword", info.getOrderId() + " " + info.getPrice() + " " + info.getCurrency() + " " + info.getProductId());
        assertExtras("1", info);
        assertEquals(1, server.purchaseCount());
        assertEquals(0, owned());
    }

    @Test
    public void unconsumedPurchaseIsResubmittedAndA405IsStillConsumed() throws Exception {
        login();
        Purchase paid = signed("GPA.2", true);
        // No purchase flow is set, so only resubmitting this owned purchase can make buy succeed.
        BillingClient.addOwned(paid);
        // no paid flow is set: only the resubmission can succeed
        assertEquals("GPA.2", buy("sword", "2").getOrderId());
        assertEquals(0, owned());

        // The same purchase is owned again. The server already has GPA.2 and answers 405, yet the
        // purchase is consumed and the count stays at 1.
        BillingClient.addOwned(paid);
        assertNull(buy("sword", "3"));
        purchase.assertFailure(405);
        assertEquals(0, owned());
        assertEquals(1, server.purchaseCount());
    }

    @Test
    public void earlyPurchaseCancelAndBadSignatureFail() throws Exception {
        assertPurchaseRightAfterSetupFails5005();
        login();
        // No next purchase is set, so the fake flow cancels.
        buy("sword", "1");
        purchase.assertCalled("onCancel");

        // The signature check fails, giving 5000, and the purchase is reported neither now nor on
        // the following buy.
        BillingClient.setNextPurchase(signed("GPA.3", false));
        buy("sword", "1");
        purchase.assertFailure(5000);
        // the store keeps the bad purchase: the next purchase must not resubmit it either
        buy("sword", "1");
        purchase.assertFailure(5000);
        assertEquals(0, server.purchaseCount());
    }
}
