/*
 * Runs ExampleGameActivity end to end. A GameServer listens on the port of the library's
 * configured server URL and lists the sword at KRW 1000, while the store sells it for 1,990,000
 * micros, which is USD 1.99. The run then waits for the game's done flag. The finally block stops
 * the server even when the wait fails, which frees the port.
 */
package io.lorrerel.example;

import android.net.Uri;

import com.android.billingclient.api.BillingClient;

import io.lorrerel.TestSupport;
import io.lorrerel.common.R;
import io.lorrerel.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example game under Robolectric against the server stand-in: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.lorrerel_server_url);
        GameServer server = new GameServer(Uri.parse(url).getPort());
        server.addItem("sword", "Sword", "KRW", "1000");
        server.start();
        BillingClient.addSku("sword", "Sword", 1990000L, "USD");
        try {
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            TestSupport.await(() -> game.done);
        } finally {
            server.stop();
        }
    }
}
