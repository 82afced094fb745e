/*
 * A JUnit base class on Robolectric. Before each test it resets the static state of BillingClient,
 * IapHelper, OAuthLogin and Games, builds a game Activity, and starts a GameServer holding one
 * item on the port of the configured server URL. It then runs LorreRel.setup and fails unless
 * setup succeeds. After each test it destroys the channel and the SDK, then stops the server.
 * Tests wait for asynchronous answers with await, which pumps the main looper, and read them
 * through Result, which records the last callback of any of the SDK's listener types.
 */
package io.lorrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.nhn.android.naverlogin.OAuthLogin;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import io.lorrerel.channel.LorreRelAppStatusChannelListener;
import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelPurchaseListener;
import io.lorrerel.common.R;
import io.lorrerel.server.GameServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Base of the SDK tests: the server stand-in on the port of the setting lorrerel_server_url, fresh
 * stand-ins, a game Activity and LorreRel.setup done as a game does it.
 */
@Config(shadows = TestSupport.ShadowGoogleApiAvailability.class)
public abstract class TestSupport {
    protected GameServer server;
    protected Activity activity;
    /**
     * One Result for the whole test, passed to setup as the purchase listener, so tests read
     * purchase outcomes from it.
     */
    protected final Result purchase = new Result();

    @Before
    public void startSdk() throws Exception {
        // The resets come first so state left by an earlier test cannot carry into this setup.
        BillingClient.reset();
        IapHelper.reset();
        OAuthLogin.reset();
        Games.reset();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Taking the port from the lorrerel_server_url string lets the SDK, configured by that
        // setting, reach this server unchanged.
        server = new GameServer(Uri.parse(activity.getString(R.string.lorrerel_server_url)).getPort());
        server.addItem("sword", "Sword", "KRW", "1000");
        server.start();
        // Runs after the server starts and before setup, the point where a subclass can fill the
        // store catalogs that setup then loads.
        prepareStores();
        Result setup = new Result();
        LorreRel.getInstance().setup(activity, purchase, setup);
        await(setup);
        // A setup that answers onFailure or any other callback fails every test of the subclass
        // here, with the error in the message.
        setup.assertCalled("onSuccess");
    }

    /** Stores set their catalogs here, before setup loads them. */
    protected void prepareStores() {
    }

    @After
    public void stopSdk() {
        LorreRelChannel.getInstance().onDestroy();
        LorreRel.getInstance().onDestroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds; the server answers on another thread. */
    public static void await(BooleanSupplier done) {
        // Ten-second cap: a condition that is never met throws AssertionError "timed out" instead
        // of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (done.getAsBoolean() == false) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass idles the main looper so posted callbacks run, then sleeps 5 ms to give
            // the server thread time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything posted during the pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(Result result) {
        // Waits until any callback has set called; which callback it was is left to assertCalled.
        await(() -> result.called != null);
    }

    /** Runs the main looper a little, for calls that must answer nothing. */
    public static void settle() {
        // Reuses await with a clock condition, so the main looper is pumped for about 300 ms and
        // any callback that fires meanwhile is recorded for the test to catch.
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    /** A game's Activity: hands activity results on to the SDK. */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The channel gets the result before LorreRel, and both receive every request code.
            LorreRelChannel.getInstance().onActivityResult(this, requestCode, resultCode, data);
            LorreRel.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Records which callback of a listener ran, and with what. */
    public static class Result implements LorreRelAppStatusChannelListener<Object>, LorreRelCommonListener, LorreRelPurchaseListener<Object> {
        /**
         * Volatile and set last in each callback, so once await sees it, the data, error or status
         * written just before are visible too.
         */
        public volatile String called;
        public Object data;
        public LorreRelError error;
        public LorreRelAppStatus status;

        @Override
        public void onSuccess() {
            called = "onSuccess";
        }

        @Override
        public void onSuccess(Object data) {
            this.data = data;
            called = "onSuccess";
        }

        @Override
        public void onFailure(LorreRelError error) {
            this.error = error;
            called = "onFailure";
        }

        @Override
        public void onCancel() {
            called = "onCancel";
        }

        @Override
        public void onNeedUpdate(LorreRelAppStatus status) {
            this.status = status;
            called = "onNeedUpdate";
        }

        @Override
        public void onMainternance(LorreRelAppStatus status) {
            this.status = status;
            called = "onMainternance";
        }

        public void assertCalled(String expected) {
            // For example "expected onSuccess but was null" when no callback ran, with the error
            // appended when there is one.
            if (expected.equals(called) == false) {
                throw new AssertionError("expected " + expected + " but was " + called + (error != null ? " " + error : ""));
            }
        }

        public void assertFailure(int code) {
            // Checked first so a missing or different callback gives that message instead of a
            // NullPointerException on error.
            assertCalled("onFailure");
            if (error.getCode() != code) {
                throw new AssertionError("expected code " + code + " but was " + error);
            }
        }
    }

    /** A device with Play services: availability answers SUCCESS. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(android.content.Context context) {
            // Always SUCCESS, so code that checks for Play services behaves as on a device that
            // has them.
            return ConnectionResult.SUCCESS;
        }
    }
}
