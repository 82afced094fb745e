package io.lorrerel.billing;

import static org.junit.Assert.assertEquals;

import io.lorrerel.TestSupport;
import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelPurchaseInfo;

/** Helpers of the store tests: guest sign-in, a purchase as a game makes it, a purchase right after setup. */
abstract class StoreTestSupport extends TestSupport {
    void login() {
        Result r = new Result();
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GUEST, r);
        await(r);
        r.assertCalled("onSuccess");
    }

    /** Buys and awaits the game's purchase listener; answers the info of a success, else null. */
    LorreRelPurchaseInfo buy(String productId, String extra) {
        purchase.called = null;
        LorreRel.getInstance().purchase(productId, "u" + extra, "s" + extra, "p" + extra, "e" + extra);
        await(purchase);
        return purchase.data instanceof LorreRelPurchaseInfo && "onSuccess".equals(purchase.called) ? (LorreRelPurchaseInfo) purchase.data : null;
    }

    static void assertExtras(String extra, LorreRelPurchaseInfo info) {
        assertEquals("u" + extra + " s" + extra + " p" + extra + " e" + extra,
                info.getUniqueId() + " " + info.getServerId() + " " + info.getPlayerId() + " " + info.getEtc());
    }

    /** A game buying as soon as setup answers, before the store's products are in. */
    void assertPurchaseRightAfterSetupFails5005() {
        purchase.called = null;
        Result setup = new Result() {
            @Override
            public void onSuccess() {
                LorreRel.getInstance().purchase("sword", "u", "", "", "");
                super.onSuccess();
            }
        };
        LorreRel.getInstance().setup(activity, purchase, setup);
        await(setup);
        purchase.assertFailure(5005);
        await(() -> LorreRel.getInstance().getPurchaseDetailList().isEmpty() == false);
    }
}
