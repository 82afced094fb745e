/*
 * Drives the Galaxy store purchase flow against a fake IapHelper and the test server. IapHelper
 * seeds the products, the owned items and whether the next payment is paid, and the shared buy
 * helper calls LorreRel.purchase and waits for the game's purchase listener. The tests check that
 * extras survive the store as the pass-through param, and that an owned but unconsumed item is
 * replayed in place of a new payment. They also check that a server refusal with 405 still
 * consumes the item. owned() and server.purchaseCount() read back store and server state after
 * each flow.
 */
package io.lorrerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelPaymentType;
import io.lorrerel.common.LorreRelPurchaseDetailList;
import io.lorrerel.common.LorreRelPurchaseExtraBuilder;
import io.lorrerel.common.LorreRelPurchaseInfo;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The mcc qualifier sets the device's mobile country code for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc450")
public class GalaxyBillingTest extends StoreTestSupport {
    @Override
    protected void prepareStores() {
        // This is the only product the fake store knows, so the product list test expects exactly
        // one entry, priced "KRW 1000" with amount 1000.0.
        IapHelper.addProduct("sword", "Sword", 1000, "KRW");
    }

    /**
     * Builds the extras the same way buy prefixes its arguments, so extras("1") is what a buy with
     * extra "1" should send through the store.
     */
    static String extras(String extra) {
        return new LorreRelPurchaseExtraBuilder("u" + extra, "s" + extra, "p" + extra, "e" + extra).build();
    }

    int owned() {
        // Starts at -1 so the wait can tell "no answer yet" apart from an empty list of size 0.
        AtomicInteger count = new AtomicInteger(-1);
        IapHelper.getInstance(activity).getOwnedList("item", (error, list) -> count.set(list.size()));
        await(() -> count.get() >= 0);
        return count.get();
    }

    static String paymentId(LorreRelPurchaseInfo info) throws Exception {
        return new JSONObject(info.getOriginalJSONData()).getString("mPaymentId");
    }

    @Test
    public void productListHasTheStoresProducts() {
        // The product list fills in after setup has answered, so the test waits until it is
        // non-empty before reading it.
        await(() -> LorreRel.getInstance().getPurchaseDetailList().isEmpty() == false);
        LorreRelPurchaseDetailList list = LorreRel.getInstance().getPurchaseDetailList();
        assertEquals(1, list.size());
        assertEquals("sword KRW 1000 1000.0", list.get(0).getProductId() + " " + list.get(0).getPrice() + " " + list.get(0).getPriceAmount());
    }

    @Test
    public void paidPurchaseCarriesTheExtrasAndIsConsumed() throws Exception {
        login();
        // Without this the fake store has no paid payment to give, and the buy ends in a cancel,
        // as earlyPurchaseAndCancelFail shows.
        IapHelper.setNextPayment(true);
        LorreRelPurchaseInfo info = buy("sword", "1");
        assertExtras("1", info);
        assertEquals(extras("1"), new JSONObject(info.getOriginalJSONData()).getString("mPassThroughParam"));
        assertEquals(paymentId(info), info.getOrderId());
        assertEquals("sword 1000.0 KRW", info.getProductId() + " " + info.getPrice() + " " + info.getCurrency());
        assertEquals(1, server.purchaseCount());
        // Zero owned items means the item was consumed after the server accepted it.
        assertEquals(0, owned());
    }

    @Test
    public void ownedItemIsReplayedInsteadOfANewPaymentAndA405IsConsumed() throws Exception {
        login();
        // The item is left owned with extras "2" while the buy below passes "3", so getting "2"
        // back proves the owned item was replayed.
        PurchaseVo left = IapHelper.addOwned("sword", extras("2"));
        // no paid payment is set: only the replay can succeed, with the owned item's extras
        LorreRelPurchaseInfo info = buy("sword", "3");
        assertEquals(left.getPaymentId(), info.getOrderId());
        assertExtras("2", info);
        assertEquals(0, owned());

        // a purchase the server recorded before the app could consume it
        PurchaseVo recorded = IapHelper.addOwned("sword", extras("4"));
        Result before = new Result();
        // Reports the owned purchase's JSON straight to the server, so the server records it while
        // the store still holds the item.
        LorreRel.getInstance().doPurchase(LorreRelPaymentType.GALAXY, "u4", "", "sword", recorded.getJsonString(), "", "KRW", 1000, "", (LorreRelListener) before);
        await(before);
        // The replay of the already recorded purchase is refused with 405, so buy answers null,
        // yet owned() drops to 0.
        assertNull(buy("sword", "4"));
        purchase.assertFailure(405);
        assertEquals(0, owned());
        // Two purchases are recorded: the replay of the "2" item and the direct doPurchase. The
        // refused replay adds none.
        assertEquals(2, server.purchaseCount());
    }

    @Test
    public void ownedItemIsReplayedOnStart() throws Exception {
        // a returning member starts the game again with an item paid but not consumed
        login();
        IapHelper.addOwned("sword", extras("9"));
        // Running setup again after login replays the owned item without any purchase call, and
        // the purchase listener receives it.
        LorreRel.getInstance().setup(activity, purchase, new Result());
        await(purchase);
        assertExtras("9", (LorreRelPurchaseInfo) purchase.data);
        assertEquals(0, owned());
        assertEquals(1, server.purchaseCount());
    }

    @Test
    public void earlyPurchaseAndCancelFail() {
        assertPurchaseRightAfterSetupFails5005();
        login();
        // No paid payment is set, so the fake store cancels and the server records nothing.
        assertNull(buy("sword", "1"));
        purchase.assertCalled("onCancel");
        assertEquals(0, server.purchaseCount());
    }
}
