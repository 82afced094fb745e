/*
 * Base of the social channel tests. Before each test it clears the stored Google sign-in and
 * registers the Google, Naver and Google Play channels, and it clears the sign-in again after each
 * test. login() starts a channel login without waiting, so a Google test can answer the sign-in
 * screen with hub() before it awaits. started() waits for the activity the SDK starts for a
 * result, and user() returns the user info once success has been checked.
 */
package io.lorrerel.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import io.lorrerel.TestSupport;
import io.lorrerel.channel.google.signin.LorreRelGoogleSignin;
import io.lorrerel.channel.googleplay.LorreRelGooglePlay;
import io.lorrerel.channel.naver.LorreRelNaver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;

/** The three social channels added as a game adds them; Google's sign-in screen played by hub(). */
public abstract class ChannelTestBase extends TestSupport {
    @Before
    public void addChannels() {
        // Runs the same step as the @After method first, so a sign-in left by an earlier test
        // cannot let a login skip the screen.
        signOutGoogle();
        ch().addChannel(activity, LorreRelChannelType.GOOGLE, new LorreRelGoogleSignin());
        ch().addChannel(activity, LorreRelChannelType.NAVER, new LorreRelNaver());
        ch().addChannel(activity, LorreRelChannelType.GOOGLEPLAY, new LorreRelGooglePlay());
    }

    @After
    public void signOutGoogle() {
        zbn.zbc(activity).zbd();
    }

    static LorreRelChannel ch() {
        return LorreRelChannel.getInstance();
    }

    /**
     * Returns without awaiting, because a Google login only finishes after hub answers its screen.
     */
    Result login(LorreRelChannelType type) {
        Result r = new Result();
        ch().login(activity, type, r);
        return r;
    }

    static LorreRelUserInfo user(Result r) {
        r.assertCalled("onSuccess");
        return (LorreRelUserInfo) r.data;
    }

    /** The next activity started for a result, once it is: checks its request code. */
    ShadowActivity.IntentForResult started(int requestCode) {
        // Peeking leaves the intent in place while waiting; the get then removes it, so the next
        // call sees the next started activity.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Google's sign-in screen for the type's channel answers: id null = cancelled, "" = failed, else signed in as id. */
    void hub(LorreRelChannelType type, String id) throws Exception {
        // The expected request code is offset by the type's ordinal, so each channel's sign-in
        // screen has its own code.
        ShadowActivity.IntentForResult started = started(39720 + type.ordinal());
        Intent data = new Intent();
        int resultCode = Activity.RESULT_OK;
        if (id == null) {
            resultCode = Activity.RESULT_CANCELED;
        } else if (id.isEmpty()) {
            // An OK result with a failed status; SocialLoginTest expects failure 2003 with the
            // status code 12500 as its message.
            data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED));
        } else {
            boolean games = type == LorreRelChannelType.GOOGLEPLAY;
            JSONArray scopes = new JSONArray().put("profile").put("email");
            if (games) {
                // Only the Google Play channel's account is granted the games scope on top of
                // profile and email.
                scopes.put(Games.SCOPE_GAMES_LITE.getScopeUri());
            }
            // expirationTime is in seconds and lies one hour ahead, so the account does not count
            // as expired during the test.
            GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", id).put("displayName", "Player " + id)
                    .put("email", id + "@gmail.com").put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                    .put("obfuscatedIdentifier", "o" + id).put("grantedScopes", scopes).toString());
            // Records the account under the options the channel uses, so
            // GoogleSignIn.getLastSignedInAccount returns it afterwards, as GooglePlayTest checks.
            zbn.zbc(activity).zbe(games ? GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN : GoogleSignInOptions.DEFAULT_SIGN_IN, account);
            data.putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }
}
