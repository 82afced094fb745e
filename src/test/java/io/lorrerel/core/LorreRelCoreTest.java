/*
 * Tests the core account flows of LorreRelChannel and LorreRel against the test server, using the
 * guest channel, third-party SDK login and an added Naver channel. call() gives each request a
 * fresh Result and blocks until the listener answers, so every step finishes before the next one
 * starts. pref() reads the common preferences, where the last login type and the guest credentials
 * are stored. The tests cover logout and member deletion, and linking and unlinking with their
 * error codes 2004, 2005, 2006 and 4001. They also cover app status answers and refusal after a
 * failed setup or without a network.
 */
package io.lorrerel.core;

import static io.lorrerel.channel.LorreRelChannelType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import io.lorrerel.TestSupport;
import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.channel.naver.LorreRelNaver;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelSharedPref;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorreRelCoreTest extends TestSupport {
    private static LorreRelChannel ch() {
        return LorreRelChannel.getInstance();
    }

    private static Result call(Consumer<Result> request) {
        Result result = new Result();
        request.accept(result);
        await(result);
        return result;
    }

    private String login(LorreRelChannelType type) {
        Result result = call(r -> ch().login(activity, type, r));
        result.assertCalled("onSuccess");
        return ((LorreRelUserInfo) result.data).getMemberid();
    }

    private String pref(String key) {
        // The null default lets assertNull detect keys that have been removed.
        return LorreRelSharedPref.get(activity, "name_gamepotcommon", key, null);
    }

    private void addNaver() {
        ch().addChannel(activity, NAVER, new LorreRelNaver());
    }

    @Test
    public void guestLoginTwiceGivesTheSameMember() {
        String member = login(GUEST);
        assertEquals("guest", pref("key_lastlogintype"));
        assertEquals(member, login(GUEST));
        assertEquals(member, LorreRel.getInstance().getMemberId());
    }

    @Test
    public void thirdPartyLoginSignsInAndIsLinked() {
        Result result = call(r -> ch().loginByThirdPartySDK(activity, "player-7", r));
        result.assertCalled("onSuccess");
        // The test server answers this login with member id "1". The user info carries the same
        // token that LorreRel now holds.
        assertEquals("1", ((LorreRelUserInfo) result.data).getMemberid());
        assertEquals(LorreRel.getInstance().getToken(), ((LorreRelUserInfo) result.data).getToken());
        assertEquals("thirdpartysdk", pref("key_lastlogintype"));
        assertEquals("[{\"provider\":\"thirdpartysdk\"}]", ch().getLinkedList().toString());
    }

    @Test
    public void logoutEndsChannelAndSessionThenLoginComesBack() {
        addNaver();
        String member = login(NAVER);
        assertEquals("naver", pref("key_lastlogintype"));
        // Logout signs out of Naver, resets the last login type to NONE, clears the token and
        // unlinks Naver, as the checks below show.
        call(r -> ch().logout(activity, r)).assertCalled("onSuccess");
        assertEquals(OAuthLoginState.NEED_LOGIN, OAuthLogin.getInstance().getState(activity));
        assertEquals(NONE, ch().getLastLoginType());
        assertEquals("", LorreRel.getInstance().getToken());
        assertFalse(ch().isLinked(NAVER));
        // Logging back in with Naver reaches the same member, so logout removed nothing on the
        // server.
        assertEquals(member, login(NAVER));
    }

    @Test
    public void deleteMemberRemovesItOnTheServer() {
        String member = login(GUEST);
        // After deletion the member id is empty, and the still stored guest credentials make a new
        // member.
        call(r -> ch().deleteMember(activity, r)).assertCalled("onSuccess");
        assertEquals(NONE, ch().getLastLoginType());
        assertEquals("", LorreRel.getInstance().getMemberId());
        // the stored guest credentials now make a new member
        assertNotEquals(member, login(GUEST));
    }

    @Test
    public void linkingAndUnlinkingWithTheirRefusals() {
        addNaver();
        String member = login(GUEST);
        Result linked = call(r -> ch().createLinking(activity, NAVER, r));
        linked.assertCalled("onSuccess");
        assertEquals(member, ((LorreRelUserInfo) linked.data).getMemberid());
        assertEquals("naver", pref("key_lastlogintype"));
        // Linking drops the stored guest id and password, so from now on the member is reached
        // through Naver.
        assertNull(pref("key_guestmemberid"));
        assertNull(pref("key_guestpassword"));
        assertEquals("[{\"provider\":\"guest\"},{\"provider\":\"naver\"}]", ch().getLinkedList().toString());

        // The third-party login switches to another member, so linking Naver, already bound to the
        // first member, is refused with 2004 and the last login type stays thirdpartysdk.
        call(r -> ch().loginByThirdPartySDK(activity, "player-7", r)).assertCalled("onSuccess");
        call(r -> ch().createLinking(activity, NAVER, r)).assertFailure(2004);
        assertEquals("thirdpartysdk", pref("key_lastlogintype"));

        assertEquals(member, login(NAVER));
        // Unlinking the guest gives 2005, and unlinking Google, never added in this class, gives
        // 2006. Unlinking Naver succeeds and falls back to GUEST.
        call(r -> ch().deleteLinking(activity, GUEST, r)).assertFailure(2005);
        call(r -> ch().deleteLinking(activity, GOOGLE, r)).assertFailure(2006);
        call(r -> ch().deleteLinking(activity, NAVER, r)).assertCalled("onSuccess");
        assertEquals(GUEST, ch().getLastLoginType());
        assertEquals("[{\"provider\":\"guest\"}]", ch().getLinkedList().toString());
        assertEquals(OAuthLoginState.NEED_LOGIN, OAuthLogin.getInstance().getState(activity));
        call(r -> ch().deleteLinking(activity, NAVER, r)).assertFailure(2005);

        // a member linked to Naver alone has no linking left after the unlink
        assertNotEquals(member, login(NAVER));
        call(r -> ch().deleteLinking(activity, NAVER, r)).assertFailure(4001);
    }

    @Test
    public void appStatusUpdateAndMaintenanceReachTheLoginListener() {
        // The server reports an update status with a store URL, so the login answers onNeedUpdate.
        // The status payload still carries the logged-in user.
        server.setAppStatus("1.0", "update", "new version", "market://game");
        Result update = call(r -> ch().login(activity, GUEST, r));
        update.assertCalled("onNeedUpdate");
        assertEquals("market://game", update.status.getUrl());
        assertEquals("1", ((LorreRelUserInfo) update.status.getResultPayload()).getMemberid());

        server.setAppStatus("1.0", "maintenance", "back soon", "");
        Result maintenance = call(r -> ch().login(activity, GUEST, r));
        // The maintenance status reaches onMainternance, with the server's message.
        maintenance.assertCalled("onMainternance");
        assertEquals("back soon", maintenance.status.getMessage());
    }

    @Test
    public void loginRefusesAfterFailedSetupWith1AndOfflineWith3001() {
        // With the server stopped, setup fails with 3002 and LorreRel stays not ready, so the next
        // login is refused with 1.
        server.stop();
        call(r -> LorreRel.getInstance().setup(activity, purchase, r)).assertFailure(3002);
        assertFalse(LorreRel.getInstance().isReady());
        call(r -> ch().login(activity, GUEST, r)).assertFailure(1);

        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login fails with 3001.
        shadowOf(cm).setActiveNetworkInfo(null);
        call(r -> ch().login(activity, GUEST, r)).assertFailure(3001);
    }
}
