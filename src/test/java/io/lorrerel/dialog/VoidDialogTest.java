/*
 * Robolectric tests for the void dialog, the list of a logged-in user's purchases that the server
 * has marked voided. Each test drives LorreRel against the in-memory store and the server and
 * fixtures that TestSupport provides. showVoidedSword logs in as a guest, buys the sword with a
 * signed store purchase, has the server mark it voided and opens the dialog. The tests then click
 * rows or buttons and check the dialog's views, the `done` listener and the server's purchase
 * count.
 */
package io.lorrerel.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import io.lorrerel.TestSupport;
import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelVoidBuilder;
import io.lorrerel.common.LorreRelVoidDialog;
import io.lorrerel.common.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoidDialogTest extends TestSupport {
    /**
     * Listener given to every void dialog in a test. It is a field, so JUnit makes a fresh one per
     * test, and `called` stays null until a callback arrives.
     */
    private final Result done = new Result();

    @Override
    protected void prepareStores() {
        // Priced in micros: 1,000,000,000 / 1,000,000 = 1000, so the store's price text for the
        // sword is "KRW 1000".
        BillingClient.addSku("sword", "Sword", 1000000000L, "KRW");
    }

    @Test
    public void tappingTheVoidedRowRestoresItAndEndsInSuccess() throws Exception {
        ListView list = showVoidedSword();
        // One voided sword gives a count of 2, because position 0 is an extra row ahead of the
        // purchase rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sword - KRW 1000", row(list, 1));
        // Clears the earlier purchase's onSuccess so the last assertNull can show the repurchase
        // did not report to that listener.
        purchase.called = null;
        // Order o2 carries token "t-o2". The store only answers OK here if the o1 sword is no
        // longer owned; otherwise it answers ITEM_ALREADY_OWNED.
        BillingClient.setNextPurchase(paid("o2"));
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        await(done);
        done.assertCalled("onSuccess");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the restore, only the extra row at position 0 is left.
        assertEquals(1, list.getAdapter().getCount());
        // The server has now seen o1 and o2.
        assertEquals(2, server.purchaseCount());
        assertNull(purchase.called);
    }

    @Test
    public void cancelledRepurchaseClearsLoadingAndKeepsTheRow() throws Exception {
        ListView list = showVoidedSword();
        // Looked up before the click so its visibility can be checked the moment the click
        // returns.
        View bar = ShadowDialog.getLatestDialog().findViewById(0x13);
        // No next purchase is set, so the store answers USER_CANCELED.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // The store posts its answer to the main looper, so loading is still shown right after the
        // click.
        assertEquals(View.VISIBLE, bar.getVisibility());
        await(() -> bar.getVisibility() == View.INVISIBLE);
        // A cancelled repurchase neither closes the dialog nor calls the listener.
        assertNull(done.called);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sword - KRW 1000", row(list, 1));
        // Only o1 ever reached the server.
        assertEquals(1, server.purchaseCount());
    }

    @Test
    public void noVoidedPurchasesSucceedAtOnce() {
        login();
        // No purchase was made, so nothing is voided.
        LorreRel.getInstance().showVoidDialog(activity, new LorreRelVoidBuilder(), done);
        await(done);
        done.assertCalled("onSuccess");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void previewShowsSevenSampleRows() {
        // Built directly, with no login or purchase. It still shows sample rows and reports
        // nothing.
        LorreRelVoidDialog dialog = new LorreRelVoidDialog(activity, new LorreRelVoidBuilder(), done);
        ListView list = (ListView) dialog.findViewById(0x11);
        assertEquals(8, list.getAdapter().getCount());
        // Checks both ends of the samples: position p shows "itemname p-1" at p × 1000 KRW, from 1
        // → 1000 to 7 → 7000.
        assertEquals("itemname 0 - KRW 1000", row(list, 1));
        assertEquals("itemname 6 - KRW 7000", row(list, 7));
        assertTrue(dialog.isShowing());
        assertNull(done.called);
    }

    @Test
    public void footerButtonOpensTheCustomerServicePage() {
        new LorreRelVoidDialog(activity, new LorreRelVoidBuilder(), done).findViewById(0x100).performClick();
        // The click opened a second dialog, so the latest one is now the page's dialog, not the
        // void dialog.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        assertEquals(activity.getString(R.string.lorrerel_cs_url), shadowOf(web).getLastLoadedUrl());
    }

    private void login() {
        Result login = new Result();
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GUEST, login);
        await(login);
        login.assertCalled("onSuccess");
    }

    // A guest buys the sword, the server marks it voided, and the dialog shows it; answers its list.
    private ListView showVoidedSword() throws Exception {
        login();
        // The store answers the next flow with order o1, which then stays owned in the store.
        BillingClient.setNextPurchase(paid("o1"));
        LorreRel.getInstance().purchase("sword", "u1", "s1", "p1", "");
        await(purchase);
        purchase.assertCalled("onSuccess");
        // The server must answer true, or the dialog would have no voided sword to list.
        assertTrue(server.markVoided("sword"));
        LorreRel.getInstance().showVoidDialog(activity, new LorreRelVoidBuilder(), done);
        // The dialog appears later, so this waits until the latest dialog is a void dialog rather
        // than any other dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof LorreRelVoidDialog);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(0x11);
    }

    private static String row(ListView list, int position) {
        // Builds the row's view fresh (no view to reuse) and reads its item text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.voideditem)).getText().toString();
    }

    // A paid sword purchase signed with the store key's private half.
    private static Purchase paid(String order) throws Exception {
        // For example, paid("o1") gives orderId "o1" and purchaseToken "t-o1". Distinct tokens
        // keep o1 and o2 apart in the store's owned map.
        String json = "{\"orderId\":\"" + order + "\",\"productId\":\"sword\",\"purchaseToken\":\"t-" + order + "\"}";
        byte[] key;
        try (InputStream in = VoidDialogTest.class.getResourceAsStream("/google_test_key.txt")) {
            // The MIME decoder skips line breaks in the key file. The bytes must be a PKCS#8 RSA
            // private key.
            key = Base64.getMimeDecoder().decode(in.readAllBytes());
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        // The signature covers exactly these UTF-8 bytes, so a verifier must check getOriginalJson
        // unchanged.
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }
}
